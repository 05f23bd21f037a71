/*
 * Uses the usage-stats system service to check whether this app can see recent app usage and to
 * find the package used most recently within a given window. getPackageRunning first calls
 * IsUsageStatsRequired, which probes the last hour, and returns an empty string when that probe
 * finds nothing. Otherwise it queries its own window and picks the entry with the newest last-used
 * time. usageStatsCheckAllowed instead asks the app-ops service whether usage-stats access is
 * granted.
 */
package com.evbelor.doubletap.screenlock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.text.format.DateUtils;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class StatsUtils {


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean IsUsageStatsRequired(Context context) {

        // The usage-stats API does not exist below Lollipop, so access is reported as not needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        boolean result = true;

        try {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();

            // A null or empty list for the past hour is read as lacking access; a
            // SecurityException also leaves result true.
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, time - DateUtils.HOUR_IN_MILLIS, time);

            result = (appList == null || appList.isEmpty());
        } catch (SecurityException ignore) {

        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static String getPackageRunning(Context context, long milisecond) {

        String curRunningPackageName = "";

        if (IsUsageStatsRequired(context)) {
            return curRunningPackageName;
        }

        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();

        // The window reaches milisecond back from now; for example, 5000 covers the last five
        // seconds.
        List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, time - milisecond, time);

        if (appList != null) {
            // sorted by last time used, so the last entry is the most recent package
            SortedMap<Object, UsageStats> mySortedMap = new TreeMap<Object, UsageStats>();

            for (int k = 0; k < appList.size(); k++) {
                UsageStats usageStats = appList.get(k);
                // Entries with identical last-used times overwrite each other, so the one later in
                // the list is kept.
                mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
            }

            if (mySortedMap != null && !mySortedMap.isEmpty()) {
                curRunningPackageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
            }
        }

        return curRunningPackageName;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean usageStatsCheckAllowed(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                // Only MODE_ALLOWED counts as granted; any other mode returns false.
                return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
            } catch (SecurityException ignore) {

            }
        }
        // Reached below Lollipop or after a SecurityException, and both cases are reported as
        // allowed.
        return true;
    }
}
