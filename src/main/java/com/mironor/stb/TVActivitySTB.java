/*
 * Runs the set-top-box TV screen, driven by remote-control keys. onCreate sets the layouts, timer
 * period and activity classes the base TVActivity works with, then wires a number field that only
 * remote digit keys can fill. Key handling is split between two methods: onKeyDown swallows arrow
 * presses and jumps the list by nine on the channel keys, while onKeyUp acts on arrows, digits,
 * Enter, guide and media keys. Shared state such as fullPreview, inputNumberVisible and the
 * selected and playing channel indices decides which branch runs, and onBackPressed closes one
 * visible layer per press.
 */
package com.mironor.stb;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextClock;

public class TVActivitySTB extends TVActivity {


    /**
     * Holds the channel number typed with the remote's digit keys; it is shown only while
     * inputNumberVisible is true.
     */
    private EditText inputNumber;
    private TextClock textClock;

    /**
     * Records whether inputNumber is on screen. onBackPressed, Enter and the digit keys branch on
     * it, so every path that shows or hides the field also updates it.
     */
    private boolean inputNumberVisible = false;

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Closes one layer per press, in a fixed order: the parent code prompt first, then full-screen
     * preview, then the number field with its text cleared. The default back handling runs only
     * when none of these is open.
     */
    @Override
    public void onBackPressed() {

        if (parentCodeVisible())
        {
            showParentCodeInput(false);

        }else
            if (fullPreview){
                showParentCodeInput(false);
                showFullScreen(false);
            }else
        if (inputNumberVisible){
            inputNumber.setText("");
            inputNumber.setVisibility(View.GONE);
            inputNumberVisible = false;
        }else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // These are assigned before super.onCreate, so any use of them during the base onCreate
        // sees the set-top-box layouts and classes.
        res_layout = R.layout.activity_tv_stb;
        tvLayoutRes = R.layout.tv_channel_item_layout;
        videoActivityClass = VideoActivitySTB.class;
        curEpgLayoutRes = R.layout.epg_current_layout;
        epgHeaderRes = R.layout.epgheader;
        genresLayoutRes = R.layout.genres_list_layout;
        timerPeriod = 400;
        tvPlayerClass = TVPlayerSTB.class;

        super.onCreate(savedInstanceState);

        inputNumber = findViewById(R.id.inputNumber);
        textClock = findViewById(R.id.textClock2);

        // Returning true consumes every touch, so the field cannot be tapped into. With the soft
        // keyboard disabled below, its text can come only from remote digit keys.
        inputNumber.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        inputNumber.setShowSoftInputOnFocus(false);
        inputParentCode.setShowSoftInputOnFocus(false);
        // The parent code field starts out unfocusable; the digit branch in onKeyUp can make it
        // focusable again.
        inputParentCode.setFocusable(false);

    }



    /**
     * Passes the id and archive flag of the channel at selectedChannelInList to EPGActivitySTB,
     * and releases the player before the new activity starts.
     */
    @Override
    public void startEPGActivity(){

        Intent intent = new Intent(mContext, EPGActivitySTB.class);
        intent.putExtra("prg_id", tvListArr.get(selectedChannelInList).id);

        customPlayer.release();

        intent.putExtra("archive", tvListArr.get(selectedChannelInList).archive);

        startActivity(intent);

    }



    /**
     * While the parent code prompt is shown, no key is handled here and every key goes to the base
     * class. Cases that return true end the event; cases that break also reach super.onKeyUp.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (!parentCodeVisible())
            switch (keyCode){

                case KeyEvent.KEYCODE_SOFT_LEFT:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left and right navigation runs on key up because onKeyDown swallows the
                    // arrow presses. A false result from the helper lets the base class handle the
                    // key.
                    if (onLeftPressed())
                        return true;

                    break;

                case KeyEvent.KEYCODE_SOFT_RIGHT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (onRightPressed())
                        return true;

                    break;

                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:

                    if (parentCodeVisible())
                    {
                        inputParentCode.setFocusable(true);
                        inputParentCode.requestFocus();
                    }
                    else{
                        // Only the first digit opens the field, seeded with that digit. KEYCODE_0
                        // to KEYCODE_9 are consecutive, so KEYCODE_7 minus KEYCODE_0 gives 7.
                        // setSelection(1) puts the cursor after that digit. Later digits, while
                        // the field is open, break to the base class.
                        if (!inputNumberVisible) {
                            inputNumberVisible = true;
                            inputNumber.setVisibility(View.VISIBLE);
                            inputNumber.setText(String.valueOf(keyCode - KeyEvent.KEYCODE_0));
                            inputNumber.requestFocus();
                            inputNumber.setSelection(1);
                        }
                    }
                    break;

                case KeyEvent.KEYCODE_INFO:
                    // The info key refreshes the program overlay only in full-screen preview.
                    if(fullPreview)
                        delayedInfo();

                    break;

                case KeyEvent.KEYCODE_MENU:
                    createMenu(R.string.menuTitle);
                    return true;

                case KeyEvent.KEYCODE_MEDIA_STOP:

                    if (customPlayer.isPlaying())
                        customPlayer.stop();
                    break;

                // Channel up moves down the list and channel down moves up, sharing the arrow
                // handlers. Outside full-screen preview those handlers return false.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_CHANNEL_UP:
                    if (onDownPressed())
                        return true;
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    if (onUpPressed())
                        return true;
                    break;

                case KeyEvent.KEYCODE_F9:
                    // F9 shows or hides the number field without clearing its text.
                    if (inputNumberVisible){

                        inputNumber.setVisibility(View.GONE);
                        inputNumberVisible = false;
                    }else{

                        inputNumber.setVisibility(View.VISIBLE);
                        inputNumber.requestFocus();

                        inputNumberVisible = true;
                    }
                    return true;

                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:

                    // The checks run in order. A pending number wins first. Next, an open parent
                    // prompt is left to the base class. Then, if the channel list is hidden, Enter
                    // only shows info. Only in full-screen preview does Enter also restart
                    // curChannelID when the player is stopped.
                    if (inputNumberVisible)
                    {
                        inputNumberSwitchChannel();
                        return true;
                    }

                    if (parentCodeVisible())
                        break;

                    if (tvLinearChannels.getVisibility() == View.GONE)
                    {
                        delayedInfo();
                        return true;
                    }

                    if (fullPreview)
                    {
                        delayedInfo();

                        if (!customPlayer.isPlaying())
                            mpStart(curChannelID);

                        return true;
                    }
                    break;

            // F10 switches the aspect ratio in full-screen preview, and the key is consumed
            // whether or not preview is on.
            case KeyEvent.KEYCODE_F10:
                if (fullPreview){

                    switchAspect();
                }
                return true;

            // The key is consumed after calling onBackPressed, so the base key handling does not
            // start a second back action.
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                onBackPressed();
                return true;

                // With the number field hidden, Guide or F2 shows the current EPG outside
                // full-screen preview, and F1 does nothing. With the field open, both fall through
                // to the play/pause case, which starts playback if the player is stopped.
                case KeyEvent.KEYCODE_F2:
                case KeyEvent.KEYCODE_GUIDE:
                        if (!inputNumberVisible)
                        {
                            if (!fullPreview)
                                makeCurrentEPG(selectedChannel, tvCurEPGList);

                            return true;
                        }
                        // falls through

                case KeyEvent.KEYCODE_F1:
                        if (!inputNumberVisible)
                            return true;
                        // falls through

                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (!customPlayer.isPlaying())
                        mpStart(curChannelID);
                    break;
            }


        return super.onKeyUp(keyCode, event);
    }


    /**
     * Arrow presses return true here, so the window's default focus search does not move focus on
     * key down; movement happens in onKeyUp instead. Center on an open number field switches the
     * channel at once.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!parentCodeVisible())
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:

                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (inputNumberVisible)
                    {
                        inputNumberSwitchChannel();
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_CHANNEL_UP:
                    if (!fullPreview) {
                        // Jumps nine rows down and wraps to the top near the end. With 20
                        // channels, index 10 becomes 19, but index 11 fails 11 < 11 and becomes 0.
                        if (selectedChannel < tvListArr.size() - 9)
                            selectedChannel += 9;
                        else
                            selectedChannel = 0;

                        tvChannelsList.requestFocus();
                        tvChannelsList.setSelection(selectedChannel);
                    }
                    break;

                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    if (!fullPreview)
                    {
                        // Jumps nine rows up and wraps to the bottom. Index 10 becomes 1, while
                        // index 9 or below becomes the last channel.
                        if (selectedChannel > 9)
                            selectedChannel -= 9;
                        else
                            selectedChannel = tvListArr.size()-1;

                        tvChannelsList.requestFocus();
                        tvChannelsList.setSelection(selectedChannel);
                    }
                    break;

                    // Consumed here and acted on in onKeyUp, so one press closes one layer.
                    case KeyEvent.KEYCODE_ESCAPE :
                    return true;
            }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Converts the typed one-based number to a zero-based index. For example, "12" becomes 11 and
     * plays if tvFullListArr has more than 11 entries. Empty or non-numeric text leaves n at 0,
     * which gives -1, so nothing plays. playingChannel takes the index whether or not it is in
     * range, and the list is then redrawn and scrolled to it.
     */
    private void inputNumberSwitchChannel() {

        inputNumber.clearFocus();

        int n = 0;

        try {

            n = Integer.parseInt(inputNumber.getText().toString());

        }catch (Exception e){ }

        n = n - 1;

        playingChannel = n;

        if (n >= 0 && n < tvFullListArr.size())
            startPlayChannel(playingChannel);

        inputNumber.setText("");

        if (inputNumberVisible) {

            inputNumberVisible = false;

            inputNumber.clearFocus();
            inputNumber.setVisibility(View.GONE);
        }

        setChannelsView(tvChannelsList, 0);

        tvChannelsList.setSelection(playingChannel);

    }



    /**
     * In preview mode the channel list, EPG list and clock are hidden, and delayedInfo shows the
     * program overlay for a while. Leaving preview restores them and hides the overlay at once.
     */
    @Override
    public void showFullScreenVideo(boolean preview) {
        if (preview) {

            tvLinearChannels.setVisibility(View.GONE);
            tvCurEPGList.setVisibility(View.GONE);
            tvLinearChannels.setVisibility(View.GONE);

            textClock.setVisibility(View.GONE);

            delayedInfo();

        } else {
            tvLinearChannels.setVisibility(View.VISIBLE);
            tvCurEPGList.setVisibility(View.VISIBLE);
            tvLinearChannels.setVisibility(View.VISIBLE);

            textClock.setVisibility(View.VISIBLE);

            tvCurProgramLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the info for playingChannel on every call, but starts the hide timer only when the
     * overlay was hidden. Repeated calls while it is visible therefore queue no extra timers.
     */
    @Override
    public void delayedInfo(){
        makeInfo(playingChannel);

        if (tvCurProgramLayout.getVisibility() == View.GONE) {

            tvCurProgramLayout.setVisibility(View.VISIBLE);
            // hide the program info again after 10 seconds
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    tvCurProgramLayout.setVisibility(View.GONE);
                }
            }, 10000);
        }
    }

    /**
     * Moves focus one step left along the chain EPG button, channel list, genre list, power
     * button, and returns true when a step is taken. In full-screen preview it leaves preview but
     * still returns false. While the parent prompt is up, it returns true without acting. It
     * returns false when the number field is focused or nothing matches.
     */
    public boolean onLeftPressed(){
        if (!inputNumber.isFocused()) {
            if (parentCodeVisible())
                return true;

            if (fullPreview) {
                showFullScreen(false);
            }
            else
            {
                // Leaving the EPG button hides it and brings back the current EPG list, restoring
                // the channel list's selection and top position.
                if (tvEPGBtn.isFocused() || tvEPGBtn.getVisibility() == View.VISIBLE) {

                    tvEPGBtn.setVisibility(View.GONE);
                    tvCurEPGList.setVisibility(View.VISIBLE);

                    tvChannelsList.requestFocus();
                    tvChannelsList.requestFocusFromTouch();
                    tvChannelsList.setSelection(selectedChannelInList);
                    tvChannelsList.setTop(firstVisibleChannel);
                    return true;

                } else if (tvChannelsList.isFocused()) {

                    tvGenreList.requestFocus();
                    tvGenreList.requestFocusFromTouch();
                    tvGenreList.setSelection(selectedGenreInList);
                    return true;

                } else if (tvGenreList.isFocused()) {
                    tvPowerBtn.requestFocus();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Mirrors onLeftPressed in the other direction: power button, genre list, channel list, then
     * the EPG button, which replaces the current EPG list. In full-screen preview it does nothing
     * and returns false.
     */
    public boolean onRightPressed(){
        if (!inputNumber.isFocused()) {

            if (parentCodeVisible())
                return true;

            if (!fullPreview) {

                if (tvPowerBtn.isFocused()) {

                    tvGenreList.requestFocus();
                    tvGenreList.requestFocusFromTouch();
                    tvGenreList.setSelection(selectedGenreInList);
                    return true;

                } else if (tvGenreList.isFocused()) {

                    tvChannelsList.requestFocus();
                    tvChannelsList.requestFocusFromTouch();
                    tvChannelsList.setTop(firstVisibleChannel);
                    tvChannelsList.setSelection(selectedChannelInList);
                    return true;

                } else if (tvChannelsList.isFocused()) {

                    tvCurEPGList.setVisibility(View.GONE);
                    tvEPGBtn.setVisibility(View.VISIBLE);
                    tvEPGBtn.requestFocus();
                    tvEPGBtn.requestFocusFromTouch();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * In full-screen preview, steps to the previous channel and plays it, wrapping from 0 to the
     * last index; with 30 channels, 0 becomes 29. It returns false outside preview so the base
     * class handles the key, and true while the parent prompt is shown so the key is swallowed.
     */
    public boolean onUpPressed(){
        if (!parentCodeVisible()) {
            if (fullPreview) {
                if (selectedChannelInList > 0)
                    selectedChannelInList--;
                else
                    selectedChannelInList = tvListArr.size()-1;

                tvChannelsList.setSelection(selectedChannelInList);
                startPlayChannel(selectedChannelInList);
            } else
                return false;
        }
        return true;
    }

    /**
     * Works like onUpPressed in the other direction, wrapping from the last index back to 0.
     */
    public boolean onDownPressed(){
        if (!parentCodeVisible())
        {

            if (fullPreview) {
                if (selectedChannelInList < tvListArr.size()-1)
                    selectedChannelInList++;
                else
                    selectedChannelInList = 0;

                tvChannelsList.setSelection(selectedChannelInList);
                startPlayChannel(selectedChannelInList);
            } else return false;
        }

        return true;
    }


}
