/*
 * Drives the video screen's menu dialog: a MENU key-up opens it, and the tests click its rows by
 * position, row 0 logging out and row 1 exiting. The logout test first stores credentials through
 * GlobalVars, so it can check they are cleared, LoginActivity is started and the video screen
 * finishes.
 */
package com.mironor.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppMenuTest {

    /**
     * Only onKeyUp is called, with no down event. The dialog is read as Robolectric's latest one
     * and must be showing, or the assertion stops the test before any click.
     */
    ListView openMenu(VideoActivitySTB activity) {
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        return menu.findViewById(R.id.menuListView);
    }

    @Test
    public void logoutClearsSavedCredentialsAndOpensLogin() throws Exception {
        Portal.login();
        VideoActivitySTB activity = Robolectric.buildActivity(VideoActivitySTB.class).setup().get();
        GlobalVars.setPref(activity, "SAVESETTINGS", true);
        GlobalVars.setPref(activity, "LOGIN", "demo");
        GlobalVars.setPref(activity, "PASSWORD", "demo123");
        // performItemClick with a null view still reaches the list's item click listener; position
        // 0 is the logout row.
        openMenu(activity).performItemClick(null, 0, 0);
        assertFalse(GlobalVars.getBoolean(activity, "SAVESETTINGS"));
        assertEquals("", GlobalVars.getString(activity, "LOGIN"));
        assertEquals("", GlobalVars.getString(activity, "PASSWORD"));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitClosesTheApp() throws Exception {
        Portal.login();
        VideoActivitySTB activity = Robolectric.buildActivity(VideoActivitySTB.class).setup().get();
        openMenu(activity).performItemClick(null, 1, 1);
        assertTrue(activity.isFinishing());
    }
}
