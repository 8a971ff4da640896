/*
 * Keeps process-wide session state in static fields and wraps one private SharedPreferences file
 * with typed setters and getters. The setters use apply, which updates the in-memory copy at once
 * and writes to disk in the background. A later get in the same process therefore already sees the
 * new value. The getters return "", 0 or false for a missing key.
 */
package com.mironor.stb;

import android.content.Context;
import android.content.SharedPreferences;

public class GlobalVars {
    static String authkey = "";
    static int user_id;
    static String access_token;
    static long expires_in;
    static String refresh_token;
    static boolean adult_enable;
    static String parent_pass;
    static String myDeviceID;
    static int uiOptions = 67111942;
    public static String OFF = "off";
    // The portal's address; the system property stb.portal points it at another host.
    static String portal = System.getProperty("stb.portal", "http://203.0.113.10");


    public enum localApps {MAIN, TV, VIDEOCLUB, RADIO}

    public enum Aspect {ORIGINAL, CROP, FILL}

    /**
     * Shared, mutable current aspect mode; it starts at ORIGINAL.
     */
    public static Aspect CurAspect = Aspect.ORIGINAL;

    public static void setPref(Context context, String name, String string) {
        SharedPreferences.Editor e = context.getSharedPreferences("PremiraAfricaPrefix", Context.MODE_PRIVATE).edit();
        e.putString(name, string).apply();
    }

    public static void setPref(Context context, String name, int intt) {
        SharedPreferences.Editor e = context.getSharedPreferences("PremiraAfricaPrefix", Context.MODE_PRIVATE).edit();
        e.putInt(name, intt).apply();
    }

    public static void setPref(Context context, String name, boolean bool) {
        SharedPreferences.Editor e = context.getSharedPreferences("PremiraAfricaPrefix", Context.MODE_PRIVATE).edit();
        e.putBoolean(name, bool).apply();
    }

    /**
     * A missing key yields an empty string, which is why LoginActivity tests the length of the
     * stored device id instead of checking for null.
     */
    public static String getString(Context context, String name) {
        SharedPreferences s = context.getSharedPreferences("PremiraAfricaPrefix", Context.MODE_PRIVATE);
        return s.getString(name, "");
    }

    public static int getInt(Context context, String name) {
        SharedPreferences s = context.getSharedPreferences("PremiraAfricaPrefix", Context.MODE_PRIVATE);
        return s.getInt(name, 0);
    }

    public static boolean getBoolean(Context context, String name) {
        SharedPreferences s = context.getSharedPreferences("PremiraAfricaPrefix", Context.MODE_PRIVATE);
        return s.getBoolean(name, false);
    }

    /**
     * Stores the enum constant's name, e.g. MAIN for localApps.MAIN, under the key APP;
     * localApps.valueOf turns it back into the constant.
     */
    public static void setCurApp(Context context, localApps app) {
        setPref(context, "APP", app.name());
    }
}
