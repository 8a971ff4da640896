package com.mironor.stb;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.google.common.util.concurrent.Uninterruptibles;

import java.net.BindException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** Test helper: the portal stand-in on the port that surefire names, and time passing for the app. */
final class Portal {

    static void start() throws Exception {
        try {
            portal.PortalStub.start(Integer.getInteger("portal.port"));
        } catch (BindException alreadyRunning) {
            // started by an earlier test in this JVM
        }
    }

    /** Starts the stand-in and logs in as demo. */
    static void login() throws Exception {
        start();
        new StalkerAPI().LogOn("demo", "demo123");
    }

    /** Sends a key down and up as the window does to the activity or dialog. */
    static void key(android.view.Window.Callback target, int code) {
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Hands back a request's answer 300 ms late, however the asking thread is interrupted. */
    static <T> T late(T answer) {
        Uninterruptibles.sleepUninterruptibly(300, TimeUnit.MILLISECONDS);
        return answer;
    }

    /** Lets ms of the app's time pass: worker threads run, the main looper's clock advances. */
    static void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
