/*
 * Installs a default handler for uncaught exceptions as the application process starts.
 */
package com.evbelor.doubletap.screenlock;

import android.app.Application;
import android.content.Intent;

public class DoubleTapScreenLockApplication extends Application
{



    @Override
    public void onCreate() {

        CatchExceptionApp();

        super.onCreate();
    }

    private void CatchExceptionApp() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {

                // The status is stored as off first, so the receiver that reads it will not
                // restart the service after the crash; the static is_Enabled flag tells whether
                // the service is running in this process.
                SharedPrefsClass.setTapServiceStatus(DoubleTapScreenLockApplication.this,false);
                if (DoubleTapService.is_Enabled){
                    stopService(new Intent(DoubleTapScreenLockApplication.this,DoubleTapService.class));

                }
                System.exit(1); // kill off the crashed app
            }
        });}
}
