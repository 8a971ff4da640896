/*
 * Checks the account screen against the portal. Each test logs in, builds the activity, then lets
 * 500 ms of app time pass so the request can finish and the main looper can deliver its answer
 * before the text views are read.
 */
package com.mironor.stb;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountInfoActivityTest {

    /**
     * Reads a TextView's current text by id; the cast fails if the id names another kind of view.
     */
    String text(AccountInfoActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAccountFromThePortal() throws Exception {
        Portal.login();
        AccountInfoActivity activity = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
        Portal.pass(500);
        assertEquals("100101", text(activity, R.id.accountID));
        assertEquals("John Smith", text(activity, R.id.accountFname));
        assertEquals("Full HD", text(activity, R.id.accountTariff));
        assertEquals("+1 555 0101", text(activity, R.id.accountPhone));
        assertEquals(true, text(activity, R.id.supportContactsFormatted).contains("Support"));
    }

    @Test
    public void unreachablePortalShowsCommunicationError() throws Exception {
        Portal.login();
        String portal = GlobalVars.portal;
        // GlobalVars.portal is static and shared by every test in the JVM, so the finally block
        // restores it even when an assertion fails.
        GlobalVars.portal = "http://127.0.0.1:1";
        try {
            AccountInfoActivity activity = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
            Portal.pass(500);
            assertEquals(activity.getString(R.string.communicationError), ShadowToast.getTextOfLatestToast());
            assertEquals("", text(activity, R.id.accountFname));
        } finally {
            GlobalVars.portal = portal;
        }
    }
}
