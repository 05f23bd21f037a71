/*
 * Locks the screen when the user taps twice quickly anywhere on the display. onCreate adds a 2 by
 * 2 transparent window that watches touches outside itself. Each touch reaches onTouch and then
 * onTap, which counts taps against a 200 ms window and calls lockNow on the second tap. When the
 * tap-home setting is on, canHandleTouch limits this to times when this app or a home launcher is
 * in the foreground. onTap also starts AdsActivity at most once per six hours.
 */
package com.evbelor.doubletap.screenlock;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class DoubleTapService extends Service implements View.OnTouchListener {
    /**
     * Taps counted in the current pair, 0 or 1 between events; last_Touch_Time holds the
     * wall-clock millisecond time of the counted tap.
     */
    private volatile int num_taps = 0;
    private volatile long last_Touch_Time = 0;
    /**
     * Longest gap in milliseconds between two taps that still counts as a double tap.
     */
    private static final int TOUCH_DELAY = 200;

    private WindowManager wm;
    private WindowManager.LayoutParams view_Params;
    private ImageView hidden_View;

    private List<String> exclusionsList;
    private boolean is_Foreground;

    /**
     * True from onCreate to onDestroy; the application's crash handler reads it to decide whether
     * to stop the service.
     */
    public static volatile boolean is_Enabled = false;

    private boolean canHandleTouch() {
        if (SharedPrefsClass.getTapHomeFromScreen(this)) {
            // Only handle taps while this app or a launcher is in the foreground
            String foregroundPackage = StatsUtils.getPackageRunning(this, DateUtils.HOUR_IN_MILLIS);
            System.out.println(foregroundPackage);
            if (foregroundPackage == null) {
                return false;
            } else {
                return exclusionsList.contains(foregroundPackage);
            }
        }
        return true;
    }

    /**
     * Built once in onCreate from this package plus every package that has a home-screen activity,
     * so a launcher installed later is not recognised until the service is recreated.
     */
    private List<String> getExclusionsList() {
        List<String> list = new ArrayList<>();
        list.add(getPackageName());
        Intent in = new Intent(Intent.ACTION_MAIN);
        in.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> res = getPackageManager().queryIntentActivities(in, 0);
        for (int i = 0; i < res.size(); i++) {
            list.add(res.get(i).activityInfo.packageName);
        }
        return list;
    }

    private void hideHidden_View() {
        hidden_View.setVisibility(View.GONE);
        wm.removeView(hidden_View);
        hidden_View = null;
    }

    private void lockScreen() {
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // lockNow is only permitted while the app is an active device admin; MainActivity starts
        // the service only in that state.
        mDevicePolicyManager.lockNow();
    }

    private void onTap(MotionEvent event) {
        boolean is_down = false;
        long currrent_millis, last_millis;
        currrent_millis = System.currentTimeMillis();
        last_millis = SharedPrefsClass.getActionShowed(this);
        // This six-hour check runs before the action filter, so any touch event can launch
        // AdsActivity; the time is saved first, so the next launch waits another six hours.
        if ((currrent_millis - last_millis) >
                6 * DateUtils.HOUR_IN_MILLIS) {
            SharedPrefsClass.setActionShowed(this, System.currentTimeMillis());
            Intent intent = new Intent();
            intent.setClass(this, AdsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        }

        // Because of FLAG_WATCH_OUTSIDE_TOUCH, taps elsewhere on screen arrive as ACTION_OUTSIDE
        // and taps on the tiny view arrive as ACTION_DOWN; both count as one tap.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE
                || event.getAction() == MotionEvent.ACTION_DOWN) {
            is_down = true;
        }
        if (is_down && canHandleTouch()) {

            if (num_taps == 0) {
                num_taps++;
                last_Touch_Time = System.currentTimeMillis();
            } else {
                long current_time = System.currentTimeMillis();
                // Example: a first tap at 1000 ms and a second at 1150 ms give 150, which is not
                // over 200, so the count resets and the screen locks; a second tap at 1300 ms
                // gives 300 and becomes a new first tap.
                if (current_time - last_Touch_Time > TOUCH_DELAY) {
                    num_taps = 1;
                    last_Touch_Time = current_time;
                } else {
                    num_taps = 0;
                    last_Touch_Time = 0;

                    lockScreen();
                }
            }
        }
    }

    private void showHiddenView() {
        // A 2 by 2 pixel window in the top-left corner; FLAG_NOT_FOCUSABLE and
        // FLAG_NOT_TOUCH_MODAL let input reach the apps underneath while the service still hears
        // about outside touches.
        view_Params = new WindowManager.LayoutParams(
                2, 2,
                WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        view_Params.gravity = Gravity.TOP | Gravity.LEFT;
        wm.addView(hidden_View, view_Params);
        hidden_View.setVisibility(View.VISIBLE);
    }

    private void stopForegroundService() {
        if (is_Foreground) {
            stopForeground(true);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        is_Enabled = false;
        if (hidden_View != null) {
            hideHidden_View();
        }
        stopForegroundService();

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        onTap(event);
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        is_Enabled = true;
        wm = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);

        // Filled before the overlay is shown, since canHandleTouch reads it on the first touch.
        exclusionsList = getExclusionsList();
        hidden_View = new ImageView(this) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return false;
            }
        };
        hidden_View.setBackgroundColor(Color.TRANSPARENT);

        hidden_View.setOnTouchListener(this);


        showHiddenView();
    }

}
