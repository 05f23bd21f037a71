/*
 * Tests the overlay that DoubleTapService adds when it is created. The tests check that destroying
 * the service removes the overlay. They check that two touches within 200 ms lock the keyguard
 * only while this app or the home launcher was the most recently used package. They also check
 * that the first touch opens AdsActivity at most once per six hours. Setup registers a launcher
 * for the home intent and advances the clock seven hours before creating the service. Touches are
 * built with MotionEvent and dispatched straight to the overlay view.
 */
package com.evbelor.doubletap.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/** Instrumenting the app's package makes the service's System.currentTimeMillis follow Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evbelor.doubletap.screenlock")
public class DoubleTapServiceTest {
    /**
     * Registered in setup as the package that resolves the home intent, so usage by it exercises
     * the launcher case.
     */
    private static final String LAUNCHER = "com.example.launcher";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<DoubleTapService> controller;
    private View overlay;

    /** Makes pkg the most recently used package, so that usage access also counts as granted. */
    static void addUsage(String pkg) {
        // Static and also called from MainActivityTest. The entry's time range runs from 0 to
        // Long.MAX_VALUE so it falls inside any query window, and its last-used time is the
        // current uptime, which makes it newer than earlier entries.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(0)
                        .setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(SystemClock.uptimeMillis()).build());
    }

    private List<View> overlays() {
        // The shadow window manager lists the views added through addView, which is how the
        // overlay is found and later shown to be removed.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    @Before
    public void startService() {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = LAUNCHER;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        // The ad activity opens at most once per six hours, counted from time 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(7));
        controller = Robolectric.buildService(DoubleTapService.class).create();
        // Creating the service must add exactly one window view; that view receives every
        // synthetic touch.
        assertEquals(1, overlays().size());
        overlay = overlays().get(0);
    }

    private void touch(int action) {
        // Every event carries time 0, so the 200 ms window can only come from the clock the
        // service reads, which the instrumented package ties to Robolectric's clock.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private KeyguardManager keyguard() {
        return (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
    }

    @Test
    public void overlayIsRemovedOnDestroy() {
        controller.destroy();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void doubleTapLocksOnlyOverThisAppOrALauncher() {
        addUsage(app.getPackageName());
        // An outside touch followed at once by a down touch locks, so both actions count as taps.
        touch(MotionEvent.ACTION_OUTSIDE);
        assertFalse(keyguard().isKeyguardLocked());
        touch(MotionEvent.ACTION_DOWN);
        assertTrue(keyguard().isKeyguardLocked());

        // The shadow keyguard is unlocked by hand so that the next pair of taps has a visible
        // effect; the looper then moves on 10 ms before the next case.
        shadowOf(keyguard()).setKeyguardLocked(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        addUsage(LAUNCHER);
        touch(MotionEvent.ACTION_OUTSIDE);
        touch(MotionEvent.ACTION_OUTSIDE);
        assertTrue(keyguard().isKeyguardLocked());

        shadowOf(keyguard()).setKeyguardLocked(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // A package that is neither this app nor the launcher is the most recent one, so the same
        // double tap must not lock.
        addUsage("com.example.other");
        touch(MotionEvent.ACTION_OUTSIDE);
        touch(MotionEvent.ACTION_OUTSIDE);
        assertFalse(keyguard().isKeyguardLocked());
    }

    @Test
    public void tapsMoreThan200msApartDoNotLock() {
        addUsage(app.getPackageName());
        touch(MotionEvent.ACTION_OUTSIDE);
        // Worked times: the first tap is at 0 and the second at 201 ms, a 201 ms gap, so no lock.
        // The third tap at 401 ms is 200 ms after the second and locks, so a gap of exactly 200 ms
        // still counts and the second tap started a new pair.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(201));
        touch(MotionEvent.ACTION_OUTSIDE);
        assertFalse(keyguard().isKeyguardLocked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        touch(MotionEvent.ACTION_OUTSIDE);
        assertTrue(keyguard().isKeyguardLocked());
    }

    @Test
    public void firstTouchOpensTheAdActivityOncePerSixHours() {
        // No usage is added here, so the tap cannot lock, and it is the first touch since the
        // clock reached seven hours, so it opens the ad activity.
        touch(MotionEvent.ACTION_OUTSIDE);
        Intent ad = shadowOf(app).getNextStartedActivity();
        assertEquals(AdsActivity.class.getName(), ad.getComponent().getClassName());
        // The second touch comes 5 hours after the ad opened, under the 6-hour spacing, so no
        // activity is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(5));
        touch(MotionEvent.ACTION_OUTSIDE);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
