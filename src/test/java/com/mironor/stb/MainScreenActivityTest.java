/*
 * Checks the main menu: each of the four buttons starts its own screen, and back opens a one-item
 * dialog whose item finishes the activity.
 */
package com.mironor.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenActivityTest {

    @Test
    public void buttonsOpenTheirScreens() {
        MainScreenActivity activity = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        int[] buttons = {R.id.mainMenuTVBtn, R.id.mainMenuVideoClubBtn, R.id.mainMenuRadioBtn, R.id.mainMenuSupportBtn};
        Class<?>[] screens = {TVActivitySTB.class, VideoActivitySTB.class, RadioActivity.class, AccountInfoActivity.class};
        // buttons[i] and screens[i] must stay paired. getNextStartedActivity consumes each intent,
        // so each pass of the loop sees only its own button's start.
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void backOpensLogoMenuWhoseExitClosesTheApp() {
        MainScreenActivity activity = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        activity.onBackPressed();
        // The back dialog's items are read through the AlertDialog's own ListView.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, menu.getCount());
        menu.performItemClick(null, 0, 0);
        assertTrue(activity.isFinishing());
    }
}
