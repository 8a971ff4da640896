/*
 * Set-top-box variant of the video screen, driven by remote-control keys. Remote keys move focus
 * along a fixed row of four elements: power button, genre list, movie list and description. Left
 * and right step along this row, while up and down fall through to default handling. Arrow keys
 * are consumed on key down, so focus moves only in onKeyUp.
 */
package com.mironor.stb;

import android.os.Bundle;
import android.view.KeyEvent;

public class VideoActivitySTB extends VideoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These values are assigned before super.onCreate so the shared setup already sees the STB
        // layout, player and menu item layout.
        res_layout = R.layout.activity_videoclub_stb;
        videoPlayerClass = VideoPlayerSTB.class;
        menu_item_res = R.layout.menu_list_item_layout;
        TVActivityClass = TVActivitySTB.class;
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Navigation acts on key release. ESCAPE behaves like Back, and SOFT_LEFT and SOFT_RIGHT like
     * left and right.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // The menu key opens the shared menu with the menu title.
                createMenu(R.string.menuTitle); return true;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                onBackPressed(); return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                // onUpPressed and onDownPressed always return false here, so these branches exist
                // as hooks, and the key falls through to the default handling.
                if (onUpPressed()) {
                    return true;
                }
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (onDownPressed()) {
                    return true;
                }
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_SOFT_LEFT:
                if (onLeftPressed()) {
                    return true;
                }
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_SOFT_RIGHT:
                if (onRightPressed()) {
                    return true;
                }
                return super.onKeyUp(keyCode, event);
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Arrow presses and ESCAPE that no view handled are consumed on key down. This way the
     * framework does not move focus on its own, and focus changes only through onKeyUp. Back,
     * SOFT_LEFT and SOFT_RIGHT are not consumed here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // consume key presses here
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_ESCAPE:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Steps focus one place left along the row: description to movies, movies to genres, genres to
     * power button. At the power button it returns false, so the key falls through to default
     * handling.
     */
    public boolean onLeftPressed() {

        if (videoShortDesc.isFocused()) {
            videoMoviesList.requestFocus();
            // The remembered row is set again after requestFocus so the list shows the user's
            // earlier position rather than the framework's default.
            videoMoviesList.setSelection(selectedMovieinList);
            return true;
        }

        if (videoMoviesList.isFocused()) {
            videoGenreList.requestFocus();
            videoGenreList.setSelection(selectedCategoryInList);
            return true;
        }

        if (videoGenreList.isFocused()) {
            powerBtn.requestFocus();
            return true;
        }

        return false;
    }

    /**
     * Mirror of onLeftPressed: power to genres, genres to movies, movies to description. It
     * returns false at the description.
     */
    public boolean onRightPressed() {
        if (powerBtn.isFocused()) {
            videoGenreList.requestFocus();
            videoGenreList.setSelection(selectedCategoryInList);
            return true;
        }

        if (videoGenreList.isFocused()) {
            videoMoviesList.requestFocus();
            videoMoviesList.setSelection(selectedMovieinList);
            return true;
        }

        if (videoMoviesList.isFocused()) {
            videoShortDesc.requestFocus();
            return true;
        }

        return false;

    }

    public boolean onDownPressed() {
        return false;
    }

    public boolean onUpPressed() {
        return false;
    }

}
