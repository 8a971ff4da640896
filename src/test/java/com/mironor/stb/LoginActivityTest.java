/*
 * Covers the launcher login screen. Typing into the login and password fields and clicking sign-in
 * sends the request off the main thread, and Portal.pass lets it finish. A good login starts
 * MainScreenActivity and stores SAVESETTINGS, LOGIN and PASSWORD, so a later launch fills the
 * fields and signs in by itself. A refused login or a missing network shows a toast and starts
 * nothing.
 */
package com.mironor.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Portal.start ignores a BindException, so this can run before each test while a server from
     * an earlier test still holds the port.
     */
    @Before
    public void portal() throws Exception {
        Portal.start();
    }

    LoginActivity launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mironor.stb");
        // Building from the package's launch intent also checks that the manifest makes
        // LoginActivity the launcher.
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        Portal.pass(300);
        return activity;
    }

    void signIn(LoginActivity activity, String login, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login_sign_in_button).performClick();
        Portal.pass(300);
    }

    @Test
    public void loginOpensMainScreenAndNextStartLogsInByItself() throws Exception {
        LoginActivity activity = launch();
        signIn(activity, "demo", "demo123");
        assertEquals(MainScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(GlobalVars.getBoolean(activity, "SAVESETTINGS"));
        assertEquals("demo", GlobalVars.getString(activity, "LOGIN"));
        assertEquals("demo123", GlobalVars.getString(activity, "PASSWORD"));

        // Preferences written by the first login persist within the test, so the second launch
        // signs in without a click.
        LoginActivity next = launch();
        assertEquals("demo", ((EditText) next.findViewById(R.id.login)).getText().toString());
        assertEquals(MainScreenActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongOrEmptyPasswordShowsPortalMessageAndStays() throws Exception {
        LoginActivity activity = launch();
        signIn(activity, "demo", "wrong");
        assertEquals("Wrong login or password", ShadowToast.getTextOfLatestToast());
        // Clearing the recorded toasts means the next assertion sees a toast made for the empty
        // password, not the earlier one.
        ShadowToast.reset();
        signIn(activity, "demo", "");
        assertEquals("Wrong login or password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(!GlobalVars.getBoolean(activity, "SAVESETTINGS"));
    }

    @Test
    public void noNetworkShowsInternetProblem() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removes the active network from the shadow ConnectivityManager, so the app sees no
        // connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity activity = launch();
        signIn(activity, "demo", "demo123");
        assertEquals(activity.getString(R.string.InternetProblem), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void screenStaysFreeWhileThePortalAnswers() throws Exception {
        String portal = GlobalVars.portal;
        // Port 0 lets the system pick a free port. The socket accepts connections but never
        // answers, so the login request hangs.
        ServerSocket silent = new ServerSocket(0);
        try {
            GlobalVars.portal = "http://127.0.0.1:" + silent.getLocalPort();
            LoginActivity activity = launch();
            long start = System.nanoTime();
            signIn(activity, "demo", "demo123");
            // Sign-in, including its 300 ms pass, must return within two seconds, which holds only
            // while the request runs off the main thread.
            assertTrue(System.nanoTime() - start < 2_000_000_000L);
            // Closing the socket makes the pending request fail, after which the app shows the
            // ERROR toast.
            silent.close();
            Portal.pass(300);
            assertEquals("ERROR", ShadowToast.getTextOfLatestToast());
        } finally {
            silent.close();
            GlobalVars.portal = portal;
        }
    }
}
