/*
 * On any broadcast it receives, starts DoubleTapService, but only if the stored tap-service status
 * is true.
 */
package com.evbelor.doubletap.screenlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {        
        if (SharedPrefsClass.getTapServiceStatus(context))
            context.startService(new Intent(context, DoubleTapService.class));
    }
}
