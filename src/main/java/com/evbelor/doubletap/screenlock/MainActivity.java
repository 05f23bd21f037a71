/*
 * Runs the main screen, which turns the double-tap lock on and off and offers rate, share,
 * feedback and admin-removal actions. The lock is on only while the device-admin component is
 * active and usage access is not required. init and the enable_Status methods read both, then
 * store the tap-service status, start or stop DoubleTapService and recolour the buttons.
 * NavigationCheck opens the system screens for any missing permission, and their results return
 * through onActivityResult and enable_Status to NavigationCheck until both are granted. Back
 * presses feed a stored counter that periodically shows a rating prompt.
 */
package com.evbelor.doubletap.screenlock;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;

public class MainActivity extends Activity implements OnClickListener {
    private ImageView  im_share, im_rate, im_feedback, im_uninstall_info;

    private static boolean activityOnTop = false;
    private TextView tv_enable, tv_disable;
    private DevicePolicyManager mDevicePolicyManager;
    private ComponentName mComponentName;

    /**
     * quitInterstitialAd is shown when quitting from the rate dialog. statusInterstitialAd is
     * shown after enabling, disabling or removing admin.
     */
    InterstitialAd quitInterstitialAd,statusInterstitialAd;
    AdRequest quitAdRequest,statusAdRequest;
    /**
     * Back-press counter mirrored from storage; it cycles from 0 to 5, and the rating prompt
     * appears when it reads 5.
     */
    int rateCount = 0;
    /**
     * Last read permission state; NavigationCheck refreshes these fields, while the enable_Status
     * methods use locals of the same names.
     */
    private boolean isAdmin = false, is_usage_stats = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        init();
    }

    private void init() {

        tv_enable = findViewById(R.id.textView_enable);
        tv_disable = findViewById(R.id.textView_disable);

        // Both ads start loading here, so one may be ready by the time a button asks for it.
        quitInterstitialAd=new InterstitialAd(this);
        quitInterstitialAd.setAdUnitId(SharedPrefsClass.AD_Interstitial);
        quitAdRequest = new AdRequest.Builder().build();
        quitInterstitialAd.loadAd(quitAdRequest);

        statusInterstitialAd=new InterstitialAd(this);
        statusInterstitialAd.setAdUnitId(SharedPrefsClass.AD_Interstitial1);
        statusAdRequest = new AdRequest.Builder().build();
        statusInterstitialAd.loadAd(statusAdRequest);
        
        mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        mComponentName = new ComponentName(this, MyAdminReceiver.class);



        im_share = findViewById(R.id.share_im);
        im_rate = findViewById(R.id.rate_im);
        im_feedback = findViewById(R.id.feedback_im);
        im_uninstall_info = findViewById(R.id.im_uninstall);

        // Reconciles with the permissions as they are now, so a grant revoked while the app was
        // away turns the service off and stores the status as false.
        isAdmin = mDevicePolicyManager.isAdminActive(mComponentName);
        is_usage_stats = StatsUtils.IsUsageStatsRequired(this);
        if (isAdmin && !is_usage_stats) {
            tv_disable.setEnabled(true);
            tv_enable.setEnabled(false);

            // The stored status is what BootReciever reads to decide whether to start the service.
            SharedPrefsClass.setTapServiceStatus(this, true);
            startService(new Intent(this, DoubleTapService.class));
            tv_enable.setBackgroundResource(R.drawable.oval_enable_light_green);
            tv_disable.setBackgroundResource(R.drawable.oval_disable_dark_red);
        } else {
            tv_enable.setEnabled(true);
            tv_disable.setEnabled(false);

            SharedPrefsClass.setTapServiceStatus(this, false);
            stopService(new Intent(this, DoubleTapService.class));
            tv_enable.setBackgroundResource(R.drawable.oval_enable_dark_green);
            tv_disable.setBackgroundResource(R.drawable.oval_disable_light_red);
        }
        im_rate.setOnClickListener(this);
        im_feedback.setOnClickListener(this);
        im_share.setOnClickListener(this);

        im_uninstall_info.setOnClickListener(this);
        tv_enable.setOnClickListener(this);
        tv_disable.setOnClickListener(this);

    }

    /**
     * 111 is the device-admin request and 222 the usage-access settings request, both started in
     * NavigationCheck.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful admin grant counts; cancelling the admin screen leaves the state as it
        // was.
        if (requestCode == 111 && resultCode == RESULT_OK) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.admin_active), Toast.LENGTH_SHORT).show();
            enable_Status();
        }
        // The usage-access screen always returns RESULT_CANCELED, so the grant is read from the stats.
        if (requestCode == 222 && !StatsUtils.IsUsageStatsRequired(this))
            enable_Status();
    }

    /**
     * Re-reads both permissions, sets the buttons and the service to match, then calls
     * NavigationCheck to request whatever is still missing.
     */
    void enable_Status() {

        boolean isAdmin = mDevicePolicyManager.isAdminActive(mComponentName);
        boolean is_usage_stats = StatsUtils.IsUsageStatsRequired(this);
        if (isAdmin && !is_usage_stats) {

            tv_disable.setEnabled(true);

            SharedPrefsClass.setTapServiceStatus(this, true);
            tv_enable.setEnabled(false);

            startService(new Intent(this, DoubleTapService.class));
            tv_enable.setBackgroundResource(R.drawable.oval_enable_light_green);
            tv_disable.setBackgroundResource(R.drawable.oval_disable_dark_red);
        } else {

            SharedPrefsClass.setTapServiceStatus(this, false);

            tv_enable.setEnabled(true);

            tv_disable.setEnabled(false);

            stopService(new Intent(this, DoubleTapService.class));
            tv_enable.setBackgroundResource(R.drawable.oval_enable_dark_green);
            tv_disable.setBackgroundResource(R.drawable.oval_disable_light_red);

        }
        // Called even after a successful enable; in that case NavigationCheck finds nothing
        // missing and goes on to enable_StatusWithAd.
        NavigationCheck();
    }

    private void NavigationCheck() {
        isAdmin = mDevicePolicyManager.isAdminActive(mComponentName);
        is_usage_stats = StatsUtils.IsUsageStatsRequired(this);
        // There is no early return, so if both permissions are missing, both settings screens are
        // started one after the other.
        if (!isAdmin) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.description));
            startActivityForResult(intent, 111);
        }

        if (is_usage_stats) {
            startActivityForResult(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS), 222);
        }

        // Reached only when nothing had to be requested; once a request is pending, the state is
        // updated later from onActivityResult.
        if (isAdmin && !is_usage_stats)
            enable_StatusWithAd();
    }

    /**
     * Same state update as enable_Status, plus an interstitial when enabling. It does not call
     * NavigationCheck, so it cannot lead back here.
     */
    void enable_StatusWithAd() {

        boolean isAdmin = mDevicePolicyManager.isAdminActive(mComponentName);
        boolean is_usage_stats = StatsUtils.IsUsageStatsRequired(this);
        if (isAdmin && !is_usage_stats) {

            tv_disable.setEnabled(true);

            SharedPrefsClass.setTapServiceStatus(this, true);
            tv_enable.setEnabled(false);

            startService(new Intent(this, DoubleTapService.class));
            tv_enable.setBackgroundResource(R.drawable.oval_enable_light_green);
            tv_disable.setBackgroundResource(R.drawable.oval_disable_dark_red);

             // Shown only if isLoaded reports a finished load at this moment; otherwise nothing is
             // displayed.
             statusInterstitialAd.loadAd(statusAdRequest);
             if(statusInterstitialAd.isLoaded())
                 statusInterstitialAd.show();
        } else {

            SharedPrefsClass.setTapServiceStatus(this, false);
            tv_enable.setEnabled(true);
            tv_disable.setEnabled(false);
            stopService(new Intent(this, DoubleTapService.class));
            tv_enable.setBackgroundResource(R.drawable.oval_enable_dark_green);
            tv_disable.setBackgroundResource(R.drawable.oval_disable_light_red);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.im_uninstall:
                show_PopUp_uninstall(this);
                break;
            case R.id.textView_enable:
                // Enable goes through NavigationCheck, so missing permissions are requested before
                // the service starts.
                NavigationCheck();
                break;

            // Disabling only stops the service and stores the status as false; the device-admin
            // grant stays active until it is removed through the uninstall dialog.
            case R.id.textView_disable:
                SharedPrefsClass.setTapServiceStatus(this, false);
                tv_enable.setEnabled(true);

                tv_disable.setEnabled(false);
                stopService(new Intent(this, DoubleTapService.class));
                tv_enable.setBackgroundResource(R.drawable.oval_enable_dark_green);
                tv_disable.setBackgroundResource(R.drawable.oval_disable_light_red);

                statusInterstitialAd.loadAd(statusAdRequest);
                if(statusInterstitialAd.isLoaded())
                    statusInterstitialAd.show();
                break;

            // Opening the store page marks the app as rated, which stops onBackPressed from
            // showing the rating prompt.
            case R.id.rate_im:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.evbelor.doubletap.screenlock&hl=en"));
                startActivity(intent);
                SharedPrefsClass.setAppRateStatus(this, true);

                break;
            case R.id.share_im:
                // Sends plain text with the app name and store link, offered through a chooser
                // titled with the how_share string.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                i.putExtra(Intent.EXTRA_TEXT, "Install " + getResources().getString(R.string.app_name) +" app:https://play.google.com/store/apps/details?id=com.evbelor.doubletap.screenlock&hl=en");
                startActivity(Intent.createChooser(i, getResources().getString(R.string.how_share)));
                break;
            case R.id.feedback_im:
                SendEmail();
                break;
        }
    }

    /**
     * Builds a title-less dialog from upgrade_account_popup with its default texts; its confirm
     * button removes this app as device admin and turns the service off. Any exception while
     * building it is swallowed, so the dialog simply does not appear.
     */
    private void show_PopUp_uninstall(Context context) {

        try {

            Rect displayRectangle = new Rect();
            // The cast requires context to be an Activity; the only caller passes this.
            Window window = ((Activity) context).getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            final Dialog customDialog = new Dialog(context);

            customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            customDialog.setCancelable(true);

            View dialogView = LayoutInflater.from(context).inflate(R.layout.upgrade_account_popup, null);
            TextView tv_message = dialogView.findViewById(R.id.tv_upgrade_account);
            TextView btn_cancel = dialogView.findViewById(R.id.btn_cancel);

            TextView btn_upgrade = dialogView.findViewById(R.id.btn_upgrade);
            LinearLayout ll_upper = dialogView.findViewById(R.id.buttons_layout);

            ll_upper.setPadding(20,0,20,25);
            btn_cancel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                }
            });
            btn_upgrade.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    statusInterstitialAd.loadAd(statusAdRequest);
                    if(statusInterstitialAd.isLoaded())
                        statusInterstitialAd.show();

                    // Once the admin is removed, lockNow is no longer permitted, so the service is
                    // stopped and the status is stored as false.
                    mDevicePolicyManager.removeActiveAdmin(mComponentName);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.disableadmin), Toast.LENGTH_SHORT).show();
                    SharedPrefsClass.setTapServiceStatus(MainActivity.this, false);
                    tv_enable.setEnabled(true);
                    tv_disable.setEnabled(false);
                    stopService(new Intent(MainActivity.this, DoubleTapService.class));
                    tv_enable.setBackgroundResource(R.drawable.oval_enable_dark_green);
                    tv_disable.setBackgroundResource(R.drawable.oval_disable_light_red);
                    customDialog.dismiss();

                }
            });

            customDialog.setContentView(dialogView);
            // The dialog is 90% of the visible display width; for example, a 1080 px frame gives
            // (int)(1080 * 0.9) = 972 px, and the height wraps its content.
            customDialog.getWindow().setLayout((int) (displayRectangle.width() * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
            customDialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * Opens an email chooser whose subject reports the Android release, the matching VERSION_CODES
     * name and SDK level, and the app's versionName; on a device at SDK 29 the middle part reads "
     * , Q , sdk=29".
     */
    private void SendEmail() {
        Intent send = new Intent(Intent.ACTION_SENDTO);
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String Appversion = pInfo.versionName;
        StringBuilder sb=new StringBuilder();
        sb.append("android : " + Build.VERSION.RELEASE);
        // Every public constant of Build.VERSION_CODES is read by reflection and compared with
        // SDK_INT; a field that cannot be read keeps -1, which never equals a real SDK level.
        Field[] fields =Build.VERSION_CODES.class.getFields();

        // Find the code name matching the running SDK level
        for (Field field : fields) {
            String fieldName = field.getName();
            int fieldValue=-1 ;

            try {
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            if (fieldValue == Build.VERSION.SDK_INT) {
                sb.append(" , "+fieldName+" , ");
                sb.append("sdk="+fieldValue);

            }
        }
        sb.append(" ; App Version : " + Appversion);
        // Uri.encode escapes the spaces and punctuation in the subject so the mailto URI parses;
        // ACTION_SENDTO with a mailto URI offers only apps that handle such links.
        String uriText = "mailto:" + Uri.encode("developer@mail.example") + "?subject=" + Uri.encode(sb.toString());
        Uri uri = Uri.parse(uriText);
        send.setData(uri);
        startActivity(Intent.createChooser(send, "Send mail..."));
    }

    @Override

    public void onBackPressed() {
        // The counter steps 0, 1 … 5 across back presses that simply finish; at 5 an unrated app
        // shows the prompt instead. Example: a stored 4 becomes 5 and the activity finishes, then
        // the next back press reads 5 and shows the dialog.
        boolean isRated = SharedPrefsClass.getAppRateStatus(this);
        rateCount = SharedPrefsClass.getAppRateCount(this);
        if (rateCount == 5) {
            if (!isRated) {
                Rect displayRectangle = new Rect();
                Window window = MainActivity.this.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                final Dialog customDialog = new Dialog(MainActivity.this);

                customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                customDialog.setCancelable(true);

                View dialogView = LayoutInflater.from(MainActivity.this).inflate(R.layout.upgrade_account_popup, null);
                TextView tv_message = dialogView.findViewById(R.id.tv_upgrade_account);
                TextView btn_cancel = dialogView.findViewById(R.id.btn_cancel);

                TextView btn_upgrade = dialogView.findViewById(R.id.btn_upgrade);
                LinearLayout ll_upper = dialogView.findViewById(R.id.buttons_layout);

                // Same layout as the uninstall dialog, relabelled as Quit and Rate Us, with its
                // own message.
                btn_cancel.setText(getResources().getString(R.string.Quit));
                btn_upgrade.setText(getResources().getString(R.string.RateUs));
                tv_message.setText(getResources().getString(R.string.ratetxt1));
                ll_upper.setPadding(20, 0, 20, 25);
                btn_cancel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        customDialog.dismiss();

                        // Quit moves the count from 5 to 6, which wraps to 0, so the prompt
                        // returns only after five more back presses that just finish.
                        rateCount++;
                        if (rateCount > 5)
                            rateCount = 0;
                        SharedPrefsClass.setAppRateCount(MainActivity.this, rateCount);
                        quitInterstitialAd.loadAd(quitAdRequest);
                        if(quitInterstitialAd.isLoaded())
                            quitInterstitialAd.show();
                        finish();
                    }
                });
                // Rating does not finish the activity and leaves the count at 5; the rated flag
                // then makes the next back press finish directly.
                btn_upgrade.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.evbelor.doubletap.screenlock&hl=en"));
                        startActivity(intent);
                        SharedPrefsClass.setAppRateStatus(MainActivity.this, true);
                        customDialog.dismiss();


                    }
                });

                customDialog.setContentView(dialogView);
                customDialog.getWindow().setLayout((int) (displayRectangle.width() * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
                customDialog.show();
            } else {
                finish();
            }
        } else {

            // Counts this back press; a value above 5 wraps to 0.
            rateCount++;
            if (rateCount > 5)
                rateCount = 0;
            SharedPrefsClass.setAppRateCount(this, rateCount);
            finish();
        }
    }
}
