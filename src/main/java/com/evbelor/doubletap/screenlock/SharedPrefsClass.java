/*
 * Reads and writes a few app settings in one private SharedPreferences file: a rated flag, a
 * rating counter, a tap-service flag and a millisecond value. Each setting has a static setter and
 * getter that share the file name and a key constant. A null context makes every method do
 * nothing, and the getters then return false or zero, the same as for a key that was never
 * written. Setters call commit, so the write is finished before the call returns.
 */
package com.evbelor.doubletap.screenlock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsClass {

    /**
     * Name of the single preferences file that every getter and setter opens; renaming it would
     * leave previously stored values behind in the old file.
     */
    private static final String APP_PREFS = "DoubleTap_ScreenLock_Appz";

    private static final String IS_APP_RATED = "IS_APP_RATED";
    private static final String IS_APP_RATED_COUNT = "IS_APP_RATED_COUNT";
    private static final String IS_TAP_SERVICE_ENABLED = "IS_TAP_SERVICE_ENABLED";
    private static final String IS_ACTION_SHOWN = "IS_ACTION_SHOWN";

    /**
     * A null context skips the write without error; commit blocks until the value is stored, and
     * its boolean success result is discarded.
     */
    public static void setAppRateStatus(Context context, boolean is_app_rated) {
        if (context != null) {
            SharedPreferences aPreferences = context.getSharedPreferences(APP_PREFS, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = aPreferences.edit();
            editor.putBoolean(IS_APP_RATED, is_app_rated);
            editor.commit();
        }
    }

    /**
     * This getter takes an Activity rather than a Context, so a Context-only caller can set the
     * flag but not read it here; it returns false when unset or when activity is null.
     */
    public static boolean getAppRateStatus(Activity activity) {
        boolean is_app_rated = false;
        if (activity != null) {
            SharedPreferences aPreferences = activity.getSharedPreferences(APP_PREFS, Activity.MODE_PRIVATE);
            is_app_rated = aPreferences.getBoolean(IS_APP_RATED, false);
        }
        return is_app_rated;
    }

    public static void setTapServiceStatus(Context context, boolean servce_status) {
        if (context != null) {
            SharedPreferences aPreferences = context.getSharedPreferences(APP_PREFS, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = aPreferences.edit();
            editor.putBoolean(IS_TAP_SERVICE_ENABLED, servce_status);
            editor.commit();
        }
    }

    public static boolean getTapServiceStatus(Context context) {
        boolean servce_status = false;
        if (context != null) {
            SharedPreferences aPreferences = context.getSharedPreferences(APP_PREFS, Activity.MODE_PRIVATE);
            servce_status = aPreferences.getBoolean(IS_TAP_SERVICE_ENABLED, false);
        }
        return servce_status;
    }

    /**
     * Always returns true; the context argument is never read and nothing is looked up in
     * preferences.
     */
    public static boolean getTapHomeFromScreen(Context context) {
        return true;
    }

    public static void setAppRateCount(Context context, int count) {
        if (context != null) {
            SharedPreferences aPreferences = context.getSharedPreferences(APP_PREFS, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = aPreferences.edit();
            editor.putInt(IS_APP_RATED_COUNT, count);
            editor.commit();
        }
    }

    /**
     * Returns 0 both for a missing key and for a null activity, so callers cannot tell those two
     * cases apart.
     */
    public static int getAppRateCount(Activity activity) {
        int count = 0;
        if (activity != null) {
            SharedPreferences aPreferences = activity.getSharedPreferences(APP_PREFS, Activity.MODE_PRIVATE);
            count = aPreferences.getInt(IS_APP_RATED_COUNT, 0);
        }
        return count;
    }

    /**
     * Stores a long millisecond value under IS_ACTION_SHOWN; despite the key's wording it is not a
     * boolean.
     */
    public static void setActionShowed(Context context, long action_millis) {
        if (context != null) {
            SharedPreferences aPreferences = context.getSharedPreferences(APP_PREFS, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = aPreferences.edit();
            editor.putLong(IS_ACTION_SHOWN, action_millis);
            editor.commit();
        }
    }

    /**
     * Returns 0 for a null context or when no value was ever written.
     */
    public static long getActionShowed(Context context) {
        long action_milis = 0;
        if (context != null) {
            SharedPreferences aPreferences = context.getSharedPreferences(APP_PREFS, Activity.MODE_PRIVATE);
            action_milis = aPreferences.getLong(IS_ACTION_SHOWN, 0);

        }
        return action_milis;
    }

    public final static String AD_Interstitial = "ca-app-pub-0000000000000000/0000000000";
    public final static String AD_Interstitial1 = "ca-app-pub-0000000000000000/0000000000";

}
