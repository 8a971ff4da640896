/*
 * Runs the app interactively under Robolectric. It starts the portal server on portal.port
 * (default 8089), launches the package's launcher activity, then reads one command per line from
 * standard input until input ends or no activity is left. Activities sit on a stack of
 * ActivityControllers: after each command 400 ms of app time pass in 50 ms steps, and after each
 * step follow() pushes a newly started activity or pops a finished one. Each dialog belongs to the
 * activity that was current when it first appeared, and keys, view lookups and screenshots go to
 * that activity's newest dialog, else to its window.
 */
package com.mironor.stb;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.BindException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.List;

/**
 * The app's start here: runs LoginActivity, the launcher, under Robolectric and reads remote
 * commands from standard input, one a line (see README). Started by `mvn -q test-compile exec:java`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land", shadows = Remote.AffinityShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Remote {

    /** Marks finishAffinity, which closes the whole task, apart from finish. */
    @Implements(Activity.class)
    public static class AffinityShadow extends ShadowActivity {
        /**
         * Set once any activity calls finishAffinity and never cleared; follow() then tears down
         * every remaining activity instead of resuming the one below.
         */
        static boolean closed;

        @Implementation
        protected void finishAffinity() {
            closed = true;
            super.finishAffinity();
        }
    }

    /**
     * The head of the deque is the current activity; push, peek and pop all work on the head.
     */
    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Keyed by identity, and entries are never removed, so a dialog keeps its first owner.
     */
    final Map<Dialog, Activity> owners = new IdentityHashMap<>();

    public static void main(String[] args) {
        // JUnitCore runs the single test run() under RobolectricTestRunner, which sets up the
        // Android environment; the exit code is 0 only when it passes.
        Result result = JUnitCore.runClasses(Remote.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        try {
            // A BindException means the port is taken, and the session goes on with whatever
            // server already listens there.
            portal.PortalStub.start(Integer.getInteger("portal.port", 8089));
        } catch (BindException e) {
            System.out.println("(using the portal stand-in already on port " + Integer.getInteger("portal.port", 8089) + ")");
        }
        // A set-top box has a remote, not a touch screen.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // As a user who allows the radio's visualizer to listen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The launch intent comes from the manifest, as a device launcher would use it, rather
        // than naming an activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(launch);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The loop stops once the stack is empty, so no more commands are read after the app
        // closes.
        for (String line; !stack.isEmpty() && (line = in.readLine()) != null; ) {
            // Splitting into at most three words keeps the spaces in TEXT: "type search hello
            // world" gives {type, search, hello world}.
            String[] w = line.trim().split("\\s+", 3);
            // Blank lines and lines starting with # are skipped, with no echo and no wait.
            if (w[0].isEmpty() || w[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            try {
                command(w);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            // Every command, failed ones included, is followed by 400 ms so the app's threads and
            // posted work can react before the next line.
            pass(400);
        }
        System.out.println(stack.isEmpty() ? "the app is closed" : "end of input");
    }

    void command(String[] w) throws Exception {
        switch (w[0]) {
            // Without a third word the field is cleared.
            case "type":
                ((TextView) view(w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "click":
                view(w[1]).performClick();
                break;
            case "item": {
                AdapterView<?> list = (AdapterView<?>) view(w[1]);
                int n = Integer.parseInt(w[2]);
                // getChildAt takes an index among laid-out rows, so the first visible position is
                // subtracted: item 12 with row 10 first visible is child 2. A row not laid out is
                // built from the adapter instead.
                View row = list.getChildAt(n - list.getFirstVisiblePosition());
                if (row == null) row = list.getAdapter().getView(n, null, list);
                list.performItemClick(row, n, list.getItemIdAtPosition(n));
                break;
            }
            case "select": {
                AdapterView<?> list = (AdapterView<?>) view(w[1]);
                // The list takes focus before the selection is set, so it ends focused with row N
                // selected, as with a remote.
                list.requestFocus();
                list.setSelection(Integer.parseInt(w[2]));
                break;
            }
            case "key":
                // Key names are given without the prefix: "key DPAD_DOWN" becomes
                // KEYCODE_DPAD_DOWN.
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + w[1]);
                if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("no key " + w[1]);
                key(code);
                break;
            case "wait":
                pass(Long.parseLong(w[1]));
                break;
            case "screen":
                screen();
                break;
            case "shot": {
                View root = top();
                // The bitmap takes the window's current size; a window not yet laid out has zero
                // width or height, createBitmap then throws, and the error is printed as a command
                // error.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(w[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + w[1]);
                break;
            }
            default:
                // Any unknown command prints the usage.
                System.out.println("commands: type ID TEXT, click ID, item ID N, select ID N, key NAME, wait MS, screen, shot FILE");
        }
    }

    /** Lets ms of the app's time pass: its threads and timers in real time, the main looper's clock alongside. */
    void pass(long ms) throws InterruptedException {
        // Stops early once the app closes, since follow() needs a current activity.
        for (long t = 0; t < ms && !stack.isEmpty(); t += 50) {
            Portal.pass(50);
            follow();
        }
    }

    /** Moves to the activity that the current one started, or back to the one below when it finished. */
    void follow() {
        // Called first, so dialogs shown since the last step are recorded against the activity
        // that is still current before any switch.
        dialog();
        Activity current = stack.peek().get();
        Intent next = shadowOf(current).getNextStartedActivity();
        // An intent without a component, such as an implicit action, cannot be built here, so it
        // is only reported.
        if (next != null && next.getComponent() == null) {
            System.out.println("(asked the system: " + next.getAction() + ")");
        } else if (next != null) {
            // The old activity is paused before the new one is set up; open() then stops it unless
            // it is finishing.
            stack.peek().pause();
            open(next);
            if (current.isFinishing()) {
                // After open() the finishing activity is no longer on top, so it is found by
                // identity and removed from wherever it sits.
                ActivityController<? extends Activity> done = stack.stream().filter(c -> c.get() == current).findFirst().get();
                stack.remove(done);
                done.stop().destroy();
            }
        } else if (current.isFinishing()) {
            // A finished top activity is destroyed and the one below is restarted and resumed,
            // unless finishAffinity closed the task, in which case every remaining activity is
            // stopped and destroyed.
            stack.pop().pause().stop().destroy();
            if (AffinityShadow.closed) {
                while (!stack.isEmpty()) stack.pop().stop().destroy();
            } else if (!stack.isEmpty()) {
                stack.peek().restart().start().resume();
            }
        }
    }

    void open(Intent intent) {
        try {
            // Only intents with a component reach here; the named class is loaded and must be an
            // Activity.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> prev = stack.peek();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            // Pushed before setup, so the stack already names the new activity as current while it
            // is created.
            stack.push(c);
            c.setup();
            // A previous activity that is finishing is left alone here, and follow() destroys it.
            if (prev != null && !prev.get().isFinishing()) prev.stop();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Delivers a key as the window would: to the dialog or activity, then D-pad focus moves if nothing took it. */
    void key(int code) {
        // Keys go to the current activity's newest showing dialog when there is one, otherwise to
        // the activity.
        Dialog dialog = dialog();
        Window.Callback target = dialog != null ? dialog : stack.peek().get();
        View root = top();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            // An event the target consumed needs nothing more, and an unconsumed up event is
            // dropped, so focus moves at most once per press, on the down event.
            if (target.dispatchKeyEvent(new KeyEvent(now, now, action, code, 0)) || action == KeyEvent.ACTION_UP) continue;
            // Codes other than the four D-pad directions map to 0 and move nothing.
            int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                    : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
            View focus = root.findFocus();
            // focusSearch picks the neighbour of the focused view in that direction; with nothing
            // focused, nothing moves.
            View next = direction == 0 || focus == null ? null : focus.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
    }

    View top() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : stack.peek().get().getWindow().getDecorView();
    }

    /** The newest dialog that the current activity shows: a dialog belongs to the activity current when it first showed. */
    Dialog dialog() {
        // Every shown dialog gets an owner the first time it is seen. Scanning newest first
        // returns the first dialog still showing that belongs to the current activity, so dialogs
        // left by a lower activity are ignored.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (Dialog d : shown) owners.putIfAbsent(d, stack.peek().get());
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && owners.get(shown.get(i)) == stack.peek().get()) return shown.get(i);
        return null;
    }

    View view(String name) {
        View v = find(top(), name);
        // Falls back to the activity's own views when the dialog has no view of that name.
        if (v == null) v = find(stack.peek().get().getWindow().getDecorView(), name);
        if (v == null) throw new IllegalArgumentException("no view " + name);
        return v;
    }

    static View find(View v, String name) {
        // Views match by resource entry name, such as "login" for R.id.login. The search is
        // depth-first and the first match wins, so with duplicate ids the earliest in tree order
        // is found.
        if (v.getId() != View.NO_ID && name(v).equals(name)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), name);
                if (found != null) return found;
            }
        return null;
    }

    void screen() {
        Activity a = stack.peek().get();
        System.out.println("screen: " + a.getClass().getSimpleName());
        dump(a.getWindow().getDecorView(), "  ");
        View focus = a.getWindow().getDecorView().findFocus();
        System.out.println("  focus: " + (focus == null ? "none" : name(focus)));
        if (ShadowToast.getLatestToast() != null) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("  dialog:");
            dump(dialog.getWindow().getDecorView(), "    ");
        }
    }

    void dump(View v, String indent) {
        // Invisible and gone views are skipped together with their children.
        if (v.getVisibility() != View.VISIBLE) return;
        // A list prints a summary and the text of its laid-out rows, numbered by adapter position,
        // and is not descended into further.
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            System.out.println(indent + name(v) + " list, " + list.getCount() + " rows, selected " + list.getSelectedItemPosition() + (v.isFocused() ? " (focused)" : ""));
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(list.getChildAt(i), row);
                System.out.println(indent + "  " + (list.getFirstVisiblePosition() + i) + ": " + row.toString().trim());
            }
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // TextViews with no text and no hint are left out.
            if (t.getText().length() > 0 || t.getHint() != null)
                System.out.println(indent + name(v) + ": \"" + t.getText() + "\"" + (t.getHint() != null ? " hint \"" + t.getHint() + "\"" : "") + (v.isFocused() ? " (focused)" : ""));
        } else if (v instanceof ImageButton || v.isFocused()) {
            // Any other view is printed only when it is an ImageButton or focused, but its
            // children are still walked.
            System.out.println(indent + name(v) + (v.getContentDescription() != null ? " [" + v.getContentDescription() + "]" : "") + (v.isFocused() ? " (focused)" : ""));
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent);
    }

    static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        // Texts of visible views are joined with two spaces, and the caller trims the trailing
        // ones.
        if (v instanceof TextView) out.append(((TextView) v).getText()).append("  ");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    static String name(View v) {
        try {
            // A view without an id prints its class name; an id with no resource entry throws,
            // which falls back to the class name as well.
            return v.getId() == View.NO_ID ? v.getClass().getSimpleName() : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return v.getClass().getSimpleName();
        }
    }
}
