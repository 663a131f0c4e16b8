/*
 * Drives MainActivity's permission flow under Robolectric by hand: launch builds the activity,
 * then builds the DexterActivity it started from the recorded intent and stores it in the shared
 * dexter field, which asked and answer then read. answer plays the system's reply, callbacks reads
 * the outcome from MainActivity's log lines, and dialog checks the latest AlertDialog against
 * string resources. Calls must come in that order, since asked and answer read the last request of
 * whatever dexter holds. Log lines and the latest dialog persist through a test, so a second
 * launch in the same test appends to callbacks.
 */
package com.zm.h5rt;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.SEND_SMS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.karumi.dexter.DexterActivity;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The app's launch under Robolectric: MainActivity asks, through Dexter, for the manifest's dangerous permissions. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this package manager is where tests set the rationale answers and the declared
     * permissions that decide what is asked.
     */
    private final PackageManager pm = app.getPackageManager();
    /**
     * The DexterActivity from the latest buildDexter; askedAtLaunch resets it to null to tell when
     * none was started.
     */
    private Activity dexter;

    /**
     * Runs every task queued on the main looper, so posted work such as an activity start or a
     * dialog has happened before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity launch() {
        // setup runs create, start and resume, so onCreate's request has already been made when
        // this returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        buildDexter(main);
        return main;
    }

    /** Builds the DexterActivity that the activity started, as Android would; false when none was started. */
    private boolean buildDexter(Activity from) {
        idle();
        // Taking the intent removes it from the shadow's queue, so a later call sees only
        // activities started after this one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) return false;
        dexter = Robolectric.buildActivity(DexterActivity.class, intent).setup().get();
        idle();
        return true;
    }

    /** The permissions that Dexter asked Android for, sorted; null when it asked none. */
    private List<String> asked() {
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        if (request == null) return null;
        List<String> asked = new ArrayList<>(Arrays.asList(request.requestedPermissions));
        // Natural order keeps the checks independent of Dexter's order: a request of
        // WRITE_EXTERNAL_STORAGE then READ_EXTERNAL_STORAGE becomes READ, WRITE.
        asked.sort(null);
        return asked;
    }

    private void answer(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // Feeds the reply straight to Dexter's activity with the request's own code, in place of
        // the system dialog; every permission gets the same result.
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /**
     * Only the two storage permissions get an answer, as they are the ones the default manifest
     * has asked. Set before launch, the answer is read before asking; set after, it is read at the
     * denial.
     */
    private void rationaleDue(boolean due) {
        shadowOf(pm).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, due);
        shadowOf(pm).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, due);
    }

    private List<String> callbacks() {
        List<String> callbacks = new ArrayList<>();
        // The tag must match MainActivity's TAG; each item's message is the name of the callback
        // that ran.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("h5rt_MainActivity")) callbacks.add(item.msg);
        return callbacks;
    }

    private String text(String name) {
        // A missing name gives identifier 0, and getString then throws
        // Resources.NotFoundException, failing the test.
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    /** The dialog that shows, checked for its title, message and button texts (positive first). */
    private AlertDialog dialog(String title, String message, String... buttons) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no dialog shown yet, getLatestAlertDialog gives null and this line fails with
        // NullPointerException.
        assertTrue(dialog.isShowing());
        assertEquals(text(title), shadowOf(dialog).getTitle().toString());
        assertEquals(text(message), shadowOf(dialog).getMessage().toString());
        for (int i = 0; i < buttons.length; i++) {
            // The first name is checked against the positive button and every later one against
            // the negative.
            int which = i == 0 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE;
            assertEquals(text(buttons[i]), dialog.getButton(which).getText().toString());
        }
        return dialog;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    @Test
    public void allGrantedReachesAllApplyWithNoDialog() {
        launch();
        assertEquals(Arrays.asList(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), asked());
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList("onPermissionsAllApply"), callbacks());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rationaleDialogOkContinuesCancelAndBackCancel() {
        // Set before launch, so the reapply dialog shows before Dexter asks anything.
        rationaleDue(true);
        launch();
        click(dialog("permissionReapply", "reapplyTip", "ok", "cancel"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), asked());
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList("onPermissionsAllApply"), callbacks());

        launch();
        // Cancel reports a denial without asking: the newly built DexterActivity holds no request.
        click(dialog("permissionReapply", "reapplyTip"), AlertDialog.BUTTON_NEGATIVE);
        assertNull(asked());
        assertEquals(Arrays.asList("onPermissionsAllApply", "onPermissionsExistsDenied"), callbacks());

        launch();
        // Back cancels the dialog as Cancel does, so a third callback is logged, again with no
        // request.
        dialog("permissionReapply", "reapplyTip").onBackPressed();
        idle();
        assertNull(asked());
        assertEquals(3, callbacks().size());
    }

    @Test
    public void deniedNotForGoodShowsRestartTipAndGotItEndsTheProcess() {
        MainActivity main = launch();
        // Set after Dexter has asked but before the denial, which then reads as not permanent and
        // brings the restart tip.
        rationaleDue(true);
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(Arrays.asList("onPermissionsExistsDenied"), callbacks());
        AlertDialog dialog = dialog("permissionDenied", "restartTip", "gotIt");
        // Not cancelable, so back cannot leave this dialog and Got it is the only way out.
        assertFalse(shadowOf(dialog).isCancelable());

        int[] status = {-1};
        SecurityManager before = System.getSecurityManager();
        // Turns System.exit into a SecurityException that records the code, so the test JVM keeps
        // running; checkPermission is emptied so everything else, resetting the manager included,
        // stays allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("System.exit(" + code + ")");
            }
        });
        try {
            click(dialog, AlertDialog.BUTTON_POSITIVE);
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(1, status[0]);
        assertTrue(main.isFinishing());
    }

    @Test
    public void deniedForGoodOpensAppSettingsAndAsksAgainOnReturn() {
        MainActivity main = launch();
        // With no rationale due, the denial reads as permanent, so the settings dialog shows
        // instead of the restart tip.
        answer(PackageManager.PERMISSION_DENIED);
        click(dialog("permissionDenied", "settingTip", "setting"), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.zm.h5rt", settings.intent.getDataString());
        // 2018 is PermissionHelper.REQUEST_CODE_PERMISSION, since onActivityResult asks again only
        // for that code and the next lines see it do so.
        assertEquals(2018, settings.requestCode);

        // A cancelled result is enough to restart the flow.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(buildDexter(main));
        assertEquals(Arrays.asList(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), asked());
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList("onPermissionsExistsDenied", "onPermissionsAllApply"), callbacks());
    }

    /** Declares the given permissions, launches on the given channel and grants what Dexter asks; null when nothing is asked. */
    private List<String> askedAtLaunch(int channel, String... declared) {
        // Replaces the requested permissions in this package's info; null stands for a manifest
        // that declares none.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = declared;
        // The MZSDK stub reads this property as the channel; the finally block clears it so later
        // launches run on channel 0.
        System.setProperty("mzsdk.channel", String.valueOf(channel));
        try {
            // Cleared so a DexterActivity from an earlier call is not taken for one this launch
            // started.
            dexter = null;
            launch();
            if (dexter == null) return null;
            List<String> asked = asked();
            // Granting ends this round, logging onPermissionsAllApply.
            answer(PackageManager.PERMISSION_GRANTED);
            return asked;
        } finally {
            System.clearProperty("mzsdk.channel");
        }
    }

    @Test
    public void channelRulesSkipTheirPermissionsAndEachIsAskedOnce() {
        // INTERNET is a normal permission and is never asked, and the duplicate CAMERA is asked
        // only once.
        String[] declared = {INTERNET, GET_ACCOUNTS, SEND_SMS, RECORD_AUDIO, ACCESS_FINE_LOCATION, CAMERA, CAMERA};
        assertEquals(Arrays.asList(ACCESS_FINE_LOCATION, CAMERA, GET_ACCOUNTS, RECORD_AUDIO, SEND_SMS), askedAtLaunch(0, declared));
        // Channel 21 drops GET_ACCOUNTS and SEND_SMS, 10091 drops GET_ACCOUNTS and RECORD_AUDIO,
        // and 10549 drops ACCESS_FINE_LOCATION; channel 0 keeps all five.
        assertEquals(Arrays.asList(ACCESS_FINE_LOCATION, CAMERA, RECORD_AUDIO), askedAtLaunch(21, declared));
        assertEquals(Arrays.asList(ACCESS_FINE_LOCATION, CAMERA, SEND_SMS), askedAtLaunch(10091, declared));
        assertEquals(Arrays.asList(CAMERA, GET_ACCOUNTS, RECORD_AUDIO, SEND_SMS), askedAtLaunch(10549, declared));
    }

    @Test
    public void noDangerousPermissionDeclaredAsksNothing() {
        // With nothing dangerous declared, or no array at all, no DexterActivity starts and
        // neither callback is logged.
        assertNull(askedAtLaunch(0, INTERNET));
        assertNull(askedAtLaunch(0, (String[]) null));
        assertTrue(callbacks().isEmpty());
    }
}
