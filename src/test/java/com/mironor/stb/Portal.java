package com.mironor.stb;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.BindException;
import java.time.Duration;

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

    /** Lets ms of the app's time pass: worker threads run, the main looper's clock advances. */
    static void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
