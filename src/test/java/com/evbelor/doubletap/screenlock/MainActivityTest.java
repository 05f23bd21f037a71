/*
 * Drives MainActivity under Robolectric. The tests cover starting the service once device admin
 * and usage access are both granted, stopping it, removing admin, the rate, share and feedback
 * intents, and the back-press counter that leads to a rate dialog. Permissions are granted through
 * the DevicePolicyManager shadow and through DoubleTapServiceTest.addUsage. Results of settings
 * screens come back through ShadowActivity.receiveResult. State is checked through the
 * SharedPrefsClass flags and the enabled state of the enable and disable views.
 */
package com.evbelor.doubletap.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected as the data of the rate intent and inside the share text.
     */
    private static final String STORE_LINK =
            "https://play.google.com/store/apps/details?id=com.evbelor.doubletap.screenlock&hl=en";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The admin component the activity must name in its add-admin request and check with
     * isAdminActive.
     */
    private final ComponentName admin = new ComponentName(app, MyAdminReceiver.class);

    private DevicePolicyManager policyManager() {
        return (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private void grantAdminAndUsageAccess() {
        shadowOf(policyManager()).setActiveAdmin(admin);
        // Usage access counts as granted once this package is the most recently used one in usage
        // stats.
        DoubleTapServiceTest.addUsage(app.getPackageName());
    }

    private MainActivity start() {
        // setup() runs the activity through create, start and resume, so any permission checks
        // made there have already run when it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static TextView view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private void assertIsTheService(Intent intent) {
        assertEquals(DoubleTapService.class.getName(), intent.getComponent().getClassName());
    }

    /**
     * The disabled state means the flag is false, the enable view can be clicked and the disable
     * view cannot.
     */
    private void assertDisabledState(Activity activity) {
        assertFalse(SharedPrefsClass.getTapServiceStatus(app));
        assertTrue(view(activity, R.id.textView_enable).isEnabled());
        assertFalse(view(activity, R.id.textView_disable).isEnabled());
    }

    @Test
    public void startWithoutPermissionsLeavesTheServiceOff() {
        MainActivity activity = start();
        assertDisabledState(activity);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startWithBothPermissionsStartsTheService() {
        grantAdminAndUsageAccess();
        MainActivity activity = start();
        assertTrue(SharedPrefsClass.getTapServiceStatus(app));
        assertFalse(view(activity, R.id.textView_enable).isEnabled());
        // With both grants in place before launch, the activity starts the service without any
        // click.
        assertIsTheService(shadowOf(app).getNextStartedService());
    }

    @Test
    public void enableAsksForBothPermissionsThenStartsTheService() {
        MainActivity activity = start();
        click(activity, R.id.textView_enable);
        ShadowActivity shadow = shadowOf(activity);
        // getNextStartedActivityForResult returns requests in launch order, so the usage-access
        // request (code 222) must be launched before the admin request (code 111).
        ShadowActivity.IntentForResult usageRequest = shadow.getNextStartedActivityForResult();
        assertEquals(222, usageRequest.requestCode);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, usageRequest.intent.getAction());
        ShadowActivity.IntentForResult adminRequest = shadow.getNextStartedActivityForResult();
        assertEquals(111, adminRequest.requestCode);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, adminRequest.intent.getAction());
        assertEquals(admin, adminRequest.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(app.getString(R.string.description),
                adminRequest.intent.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));

        // Both grants are made before the result is delivered, because the result handler checks
        // them before starting the service.
        grantAdminAndUsageAccess();
        // receiveResult matches the intent to the admin request, so the activity gets code 111
        // with RESULT_OK.
        shadow.receiveResult(adminRequest.intent, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.admin_active), ShadowToast.getTextOfLatestToast());
        assertTrue(SharedPrefsClass.getTapServiceStatus(app));
        assertIsTheService(shadowOf(app).getNextStartedService());
    }

    @Test
    public void usageAccessGrantedInSettingsStartsTheServiceOnReturn() {
        shadowOf(policyManager()).setActiveAdmin(admin);
        MainActivity activity = start();
        click(activity, R.id.textView_enable);
        ShadowActivity.IntentForResult usageRequest = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(222, usageRequest.requestCode);
        DoubleTapServiceTest.addUsage(app.getPackageName());
        // The result is RESULT_CANCELED, yet the service starts, so on return the activity
        // rechecks usage access rather than relying on the result code.
        shadowOf(activity).receiveResult(usageRequest.intent, Activity.RESULT_CANCELED, null);
        assertTrue(SharedPrefsClass.getTapServiceStatus(app));
        assertIsTheService(shadowOf(app).getNextStartedService());
    }

    @Test
    public void usageAccessCheckFollowsTheAppOpMode() {
        MainActivity activity = start();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With MODE_ALLOWED for this uid and package the check passes; with MODE_IGNORED it fails,
        // so the answer follows the app-op mode.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        assertTrue(StatsUtils.usageStatsCheckAllowed(activity));
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        assertFalse(StatsUtils.usageStatsCheckAllowed(activity));
    }

    @Test
    public void disableStopsTheServiceAndKeepsAdmin() {
        grantAdminAndUsageAccess();
        MainActivity activity = start();
        click(activity, R.id.textView_disable);
        assertIsTheService(shadowOf(app).getNextStoppedService());
        assertDisabledState(activity);
        // Disabling stops the service but leaves the device admin active; only the uninstall
        // dialog removes admin.
        assertTrue(policyManager().isAdminActive(admin));
    }

    @Test
    public void rateOpensTheStoreAndMarksTheAppRated() {
        MainActivity activity = start();
        click(activity, R.id.rate_im);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(STORE_LINK), store.getData());
        // Tapping rate sets the rated flag at once, the same flag that later stops the back-press
        // rate dialog.
        assertTrue(SharedPrefsClass.getAppRateStatus(activity));
    }

    @Test
    public void shareOffersTheStoreLink() {
        MainActivity activity = start();
        click(activity, R.id.share_im);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's title is the how_share string, and the wrapped send intent carries text
        // with the app name and the store link.
        assertEquals(app.getString(R.string.how_share), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains(app.getString(R.string.app_name)));
        assertTrue(text.contains(STORE_LINK));
    }

    @Test
    public void feedbackMailNamesTheSdkLevelAndAppVersion() {
        MainActivity activity = start();
        click(activity, R.id.feedback_im);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertEquals("mailto", send.getData().getScheme());
        // The mailto URI's scheme-specific part must contain the SDK level and end with the app
        // version.
        String subject = send.getData().getSchemeSpecificPart();
        assertTrue(subject, subject.contains("sdk=" + Build.VERSION.SDK_INT));
        assertTrue(subject, subject.endsWith("App Version : 1.0"));
    }

    private Dialog openUninstallDialog(MainActivity activity) {
        click(activity, R.id.im_uninstall);
        // The latest shown dialog is taken as the uninstall dialog, and the helper fails unless it
        // is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void uninstallDialogCancelKeepsAdminAndConfirmRemovesIt() {
        grantAdminAndUsageAccess();
        MainActivity activity = start();

        Dialog dialog = openUninstallDialog(activity);
        // Cancel only dismisses the dialog, so admin stays active.
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(policyManager().isAdminActive(admin));

        dialog = openUninstallDialog(activity);
        // btn_upgrade confirms the removal: it dismisses the dialog, removes admin, shows the
        // disableadmin toast, stops the service and returns the views to the disabled state.
        dialog.findViewById(R.id.btn_upgrade).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(policyManager().isAdminActive(admin));
        assertEquals(app.getString(R.string.disableadmin), ShadowToast.getTextOfLatestToast());
        assertIsTheService(shadowOf(app).getNextStoppedService());
        assertDisabledState(activity);
    }

    @Test
    public void backPressCountsUpToTheRateDialog() {
        // Worked count: stored 4 becomes 5 on this press, and the activity finishes with no
        // dialog. The rate dialog appears only when the press finds the stored count already at 5.
        SharedPrefsClass.setAppRateCount(app, 4);
        MainActivity activity = start();
        activity.onBackPressed();
        assertEquals(5, SharedPrefsClass.getAppRateCount(activity));
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static CharSequence textOf(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText();
    }

    private Dialog rateDialogOnBackPressAtFive(MainActivity activity) {
        // Stored count 5 means this back press shows the rate dialog instead of finishing.
        SharedPrefsClass.setAppRateCount(app, 5);
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.ratetxt1), textOf(dialog, R.id.tv_upgrade_account));
        assertEquals(app.getString(R.string.Quit), textOf(dialog, R.id.btn_cancel));
        assertEquals(app.getString(R.string.RateUs), textOf(dialog, R.id.btn_upgrade));
        return dialog;
    }

    @Test
    public void rateDialogQuitWrapsTheCount() {
        MainActivity activity = start();
        rateDialogOnBackPressAtFive(activity).findViewById(R.id.btn_cancel).performClick();
        // Quit resets the count from 5 to 0 and finishes, so the cycle of presses starts over.
        assertEquals(0, SharedPrefsClass.getAppRateCount(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateDialogRateUsMarksRatedSoTheNextBackPressJustFinishes() {
        MainActivity activity = start();
        rateDialogOnBackPressAtFive(activity).findViewById(R.id.btn_upgrade).performClick();
        // Rate Us opens the store link and sets the rated flag, but the activity stays open.
        assertEquals(Uri.parse(STORE_LINK), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(SharedPrefsClass.getAppRateStatus(activity));
        assertFalse(activity.isFinishing());

        // The dialog record is cleared so that the null check below sees only what the next press
        // shows; with the rated flag set, that press finishes without a dialog.
        ShadowDialog.reset();
        activity.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
    }
}
