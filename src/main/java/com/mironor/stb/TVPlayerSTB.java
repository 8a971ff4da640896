/*
 * Adapts the player activity to remote-control keys. It chooses the layouts before the base setup
 * runs and maps media and D-pad key releases to pause, info display and seeks of two sizes.
 */
package com.mironor.stb;

import android.os.Bundle;
import android.view.KeyEvent;

public class TVPlayerSTB extends TVPlayer {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both layout fields are assigned before super.onCreate, so they already hold these values
        // during the inherited setup.
        res_layout = R.layout.player_activity;
        info_layout_res = R.layout.program_info_layout;
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The pause keys are consumed on press so that their action happens only once, on release
        // in onKeyUp.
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
        // Every seek key updates the readout, moves the player and reopens the info panel. Up and
        // down jump by 5 minutes, left, right, rewind and fast-forward by 30 seconds.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                customMediaPlayer.pause();
                return true;
            case KeyEvent.KEYCODE_INFO:
            case KeyEvent.KEYCODE_ENTER:
                delayedInfo();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                seekTimeOSD(seek_ffwd_delta);
                archivePlayer.seekDelta(seek_ffwd_delta);
                delayedInfo();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                seekTimeOSD(-seek_ffwd_delta);
                archivePlayer.seekDelta(-seek_ffwd_delta);
                delayedInfo();
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                seekTimeOSD(-seek_fwd_delta);
                archivePlayer.seekDelta(-seek_fwd_delta);
                delayedInfo();
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                seekTimeOSD(seek_fwd_delta);
                archivePlayer.seekDelta(seek_fwd_delta);
                delayedInfo();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                delayedInfo();
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }
}
