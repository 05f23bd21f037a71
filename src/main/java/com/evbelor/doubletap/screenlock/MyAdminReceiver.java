package com.evbelor.doubletap.screenlock;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin that MainActivity asks for; its force-lock policy lets DoubleTapService lock the
 * screen.
 */
public class MyAdminReceiver extends DeviceAdminReceiver {
}
