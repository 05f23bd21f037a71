/*
 * Checks three lifecycle paths under Robolectric: AdsActivity closing itself when its ad load
 * fails, the boot broadcast restarting DoubleTapService according to the on/off flag kept in
 * SharedPrefsClass, and the crash handler that exists once the service has been created. Each test
 * idles the main looper so that posted callbacks and broadcast delivery run before it asserts.
 */
package com.evbelor.doubletap.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void adsActivityFinishesWhenNoAdFills() {
        AdsActivity activity = Robolectric.buildActivity(AdsActivity.class).setup().get();
        // InterstitialAd.loadAd posts its no-fill failure to the main looper after it returns, so
        // the activity can only see the failure and finish once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bootRestartsTheServiceOnlyWhenItWasLeftOn() {
        // No status has been stored yet, so this boot broadcast must start nothing; the null check
        // also leaves the started-service queue empty for the next check.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // With the flag stored as true, the same broadcast must now start DoubleTapService.
        SharedPrefsClass.setTapServiceStatus(app, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DoubleTapService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Turns System.exit into an exception that carries the status. */
    private static class ExitException extends SecurityException {
        /**
         * The code passed to System.exit; the crash test expects 1.
         */
        final int status;

        ExitException(int status) {
            this.status = status;
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void crashHandlerTurnsTheServiceOffAndExits() {
        SharedPrefsClass.setTapServiceStatus(app, true);
        // The default uncaught-exception handler is read only after the service is created,
        // because the test expects the service to have installed it by then.
        Robolectric.buildService(DoubleTapService.class).create();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // checkPermission allows everything, including the later reset to null, while checkExit
        // throws so System.exit returns control to the test instead of ending the JVM;
        // SecurityManager is deprecated for removal, hence the suppression.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitException(status);
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new RuntimeException("crash"));
            // Reached only if the handler returns without calling System.exit.
            throw new AssertionError("the handler did not exit");
        } catch (ExitException exit) {
            assertEquals(1, exit.status);
        } finally {
            // The manager is removed in every case so that later tests in the same JVM are not
            // affected by it.
            System.setSecurityManager(null);
        }
        // The handler clears the flag and stops the service before exiting, so the boot receiver,
        // which restarts only when the flag is true, will not restart it.
        assertFalse(SharedPrefsClass.getTapServiceStatus(app));
        assertEquals(DoubleTapService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
