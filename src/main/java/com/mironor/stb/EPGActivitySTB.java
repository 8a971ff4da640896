/*
 * Adapts the programme guide screen to remote-control keys. onCreate fills in the layout ids and
 * the player class, then hands over to the parent's setup. Left and Right walk focus along a fixed
 * chain: TV button, day calendar, programme list. They act on key up, while key down only swallows
 * them. Back and Escape end the screen, and so does Left from the TV button.
 */
package com.mironor.stb;

import android.os.Bundle;
import android.view.KeyEvent;

public class EPGActivitySTB extends EPGActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These three are set before super.onCreate so they are already in place when the parent's
        // onCreate runs.
        res_layout = R.layout.activity_epg_stb;
        epg_activity_layout = R.layout.epg_current_layout;
        playerActivity = TVPlayerSTB.class;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return true;
            // When onLeftPressed or onRightPressed returns false, because none of the chained
            // views has focus, the key falls through to super.onKeyUp.
            case KeyEvent.KEYCODE_SOFT_LEFT:
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                if (onLeftPressed())
                    return true;
                break;
            }
            case KeyEvent.KEYCODE_SOFT_RIGHT:
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                if (onRightPressed())
                    return true;
                break;
            }
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SOFT_RIGHT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_SOFT_LEFT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Returning true reports the horizontal keys as handled on key down, so the
                // activity acts on them only once, in onKeyUp.
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    public boolean onLeftPressed() {
        if (epgDayList.isFocused()) {
            epgCalendarList.requestFocus();
            // requestFocusFromTouch also takes focus while the device is in touch mode;
            // setSelection then moves the list to the row held in selectedday.
            epgCalendarList.requestFocusFromTouch();
            epgCalendarList.setSelection(selectedday);
            return true;
        } else if (epgCalendarList.isFocused()) {
            epgTVbtn.requestFocus();
            epgTVbtn.requestFocusFromTouch();
            return true;
        } else if (epgTVbtn.isFocused()) {
            onBackPressed();
            return true;
        }
        return false;
    }

    public boolean onRightPressed() {
        if (epgTVbtn.isFocused()) {
            epgCalendarList.requestFocus();
            epgCalendarList.requestFocusFromTouch();
            epgCalendarList.setSelection(selectedday);
            return true;
        } else if (epgCalendarList.isFocused()) {
            epgDayList.requestFocus();
            epgDayList.requestFocusFromTouch();
            epgDayList.setSelection(selectedprograminlist);
            return true;
        }
        return false;
    }
}
