/*
 * Set-top-box version of the video player. It chooses the activity and info layouts before running
 * the inherited setup. Play/pause key presses are consumed without any action. D-pad, Enter and
 * Info keys first open the info overlay; once it is open, they restart its hide timer and pass on.
 */
package com.mironor.stb;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

public class VideoPlayerSTB extends VideoPlayer {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both resource fields are set before super.onCreate, so the inherited setup already sees
        // them.
        res_layout = R.layout.player_activity;
        info_layout_res = R.layout.program_info_layout;
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        Log.d(TAG, "onKeyUp: " + KeyEvent.keyCodeToString(keyCode));

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_INFO:

                // When the overlay is hidden, the first press only opens it and is consumed; when
                // it is visible, the countdown restarts.
                if (archiveInfoProgramLayout.getVisibility() != View.VISIBLE) {
                    delayedInfo();
                    return true;
                } else
                    setTimerInfo();
                // falls through to the default handling

            default:
                return super.onKeyUp(keyCode, event);
        }
    }
}
