/*
 * Requests, through the Dexter library, the runtime permissions that the app's own manifest
 * declares and that also appear in a fixed list of dangerous permissions, with some dropped for
 * particular SDK channel ids. applyPermissions builds that list with getPermissions and hands it
 * to Dexter, and a DialogMultiplePermissionListener receives the outcome. When everything is
 * granted, the listener calls onPermissionsAllApply on the caller's PermissionsCallback; otherwise
 * it calls onPermissionsExistsDenied and shows a blocking dialog. That dialog either sends the
 * user to the system app-details screen, when some permission is permanently denied, or finishes
 * the activity and exits the process. All dialog texts are read once in the constructor from
 * string resources looked up by name.
 */
package com.zm.h5rt.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.zmapp.mzsdk.MZSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Android 6.0 相关权限管理辅助类
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class PermissionHelper {
    /**
     * Activity that hosts the dialogs and supplies resources; it is finished when the user accepts
     * a non-permanent denial.
     */
    private final Activity mActivity;
    private static final String TAG = "PermissionHelper";

    /**
     * Dialog texts, loaded by resource name in the constructor; each field name matches its string
     * resource name.
     */
    private String permissionDenied;
    private String restartTip;
    private String settingTip;
    private String gotIt;
    private String setting;
    private String permissionReapply;
    private String cancel;
    private String ok;
    private String reapplyTip;

    /**
     * Every one of the nine string resources must exist under these names: getIdentifier yields 0
     * for a missing one and Resources.getString(0) then throws, so construction fails. The
     * callback may be null, in which case results are only shown as dialogs.
     */
    public PermissionHelper(Activity activity, PermissionsCallback callback) {
        mPermissionsCallback = callback;
        mActivity = activity;
        permissionDenied = getStringRes("permissionDenied");
        restartTip = getStringRes("restartTip");
        settingTip = getStringRes("settingTip");
        gotIt = getStringRes("gotIt");
        setting = getStringRes("setting");
        permissionReapply = getStringRes("permissionReapply");
        cancel = getStringRes("cancel");
        ok = getStringRes("ok");
        reapplyTip = getStringRes("reapplyTip");
    }

    /**
     * Receives the outcome of one applyPermissions call; neither method is called when there is
     * nothing to request.
     */
    public interface PermissionsCallback {
        /**
         * 用户已同意所有申请的危险权限
         */
        void onPermissionsAllApply();

        /**
         * 至少有一个申请的危险权限被拒绝
         */
        void onPermissionsExistsDenied();
    }

    private PermissionsCallback mPermissionsCallback;
    /**
     * Passed to startActivityForResult when opening the app-details settings screen, so that
     * screen's result reaches the host activity's onActivityResult under this code.
     */
    public static final int REQUEST_CODE_PERMISSION = 2018;//点击设置按钮前往应用信息时使用的请求码

    /**
     * 获取当前应用清单文件中声明的、需要动态申请的危险权限
     *
     * @param context 上下文
     * @return 需要在当前应用动态申请的危险权限集合；获取失败时为null
     */
    private List<String> getPermissions(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo packageInfo;
        List<String> permissionResult = null;

        // Any failure, including a failed package lookup, is logged and turns the result into null
        // rather than a partial list.
        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;
            // requestedPermissions is null when the manifest requests none; the result then stays
            // null, which applyPermissions treats like an empty list.
            if (permissions != null) {
                permissionResult = new ArrayList<>();
                for (String pms : permissions) {
                    Log.i(TAG, "当前权限为----》" + pms);
                    // Channel exclusions are checked first, so they win over the dangerous list.
                    // Example: on channel 21, a manifest declaring CAMERA, SEND_SMS, GET_ACCOUNTS
                    // and INTERNET yields [CAMERA], since SEND_SMS and GET_ACCOUNTS are skipped
                    // and INTERNET is not in DANGEROUS_PERMISSONS. Channel 10091 skips the JIUYOU
                    // list and channel 10549 skips the SAMSUNGSL list.
                    if ((MZSDK.getInstance().getSDKChannel() == 21 && (Manifest.permission.GET_ACCOUNTS.equals(pms) || Arrays.asList(SMS_PERMISSIONS).contains(pms)))
                            || (MZSDK.getInstance().getSDKChannel() == 10091 && Arrays.asList(JIUYOU_ALIPAYONLINE_BY_PASS_PERMISSIONS).contains(pms))
                            || (MZSDK.getInstance().getSDKChannel() == 10549 && Arrays.asList(SAMSUNGSL_ALIPAYONLINE_BY_PASS_PERMISSIONS).contains(pms))
                            ) {
                        // 该渠道跳过此权限
                    } else if (Arrays.asList(DANGEROUS_PERMISSONS).contains(pms)) {
                        Log.e(TAG, "当前应用危险权限为----》" + pms);
                        // Keeps manifest order and drops duplicate entries.
                        if (!permissionResult.contains(pms))
                            permissionResult.add(pms);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "----------------》获取权限失败");
            e.printStackTrace();
            permissionResult = null;
        }

        return permissionResult;
    }

    /**
     * 获取应用程序的ICON
     *
     * @return Drawable
     */
    private Drawable getAppIcon() {
        Drawable icon = null;
        try {
            // Returns null if the package lookup fails; the dialogs then get a null icon.
            icon = mActivity.getPackageManager().getApplicationIcon(mActivity.getPackageName());
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return icon;
    }

    /**
     * 通过资源名称获取相应资源ID
     *
     * @param pContext activity上下文
     * @param pVarName 指向资源的名称
     * @param pVarType 指向资源的类型，[id， color，drawables，string等]
     * @return 返回具体的资源id
     */
    private int getResIdByName(Context pContext, String pVarName, String pVarType) {
        // Returns 0 when no resource of that name and type exists in this package.
        return pContext.getResources().getIdentifier(pVarName, pVarType, pContext.getPackageName());
    }

    private String getStringRes(String name) {
        return mActivity.getResources().getString(getResIdByName(mActivity, name, "string"));
    }

    /**
     * 所有动态申请的权限集合
     */
    private static final String[] DANGEROUS_PERMISSONS = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.SEND_SMS,
            android.Manifest.permission.RECEIVE_SMS,
            android.Manifest.permission.READ_SMS,
            android.Manifest.permission.RECEIVE_WAP_PUSH,
            android.Manifest.permission.RECEIVE_MMS,
            "android.permission.READ_CELL_BROADCASTS",
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.BODY_SENSORS,
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.CALL_PHONE,
            android.Manifest.permission.READ_CALL_LOG,
            "com.android.voicemail.permission.ADD_VOICEMAIL",
            android.Manifest.permission.USE_SIP,
            android.Manifest.permission.PROCESS_OUTGOING_CALLS,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.GET_ACCOUNTS,
            android.Manifest.permission.WRITE_CONTACTS,
            android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.WRITE_CALENDAR,
            android.Manifest.permission.READ_CALENDAR,
    };

    /**
     * SMS group that is skipped, together with GET_ACCOUNTS, on channel 21.
     */
    private static final String[] SMS_PERMISSIONS = {
            android.Manifest.permission.SEND_SMS,
            android.Manifest.permission.RECEIVE_SMS,
            android.Manifest.permission.READ_SMS,
            android.Manifest.permission.RECEIVE_WAP_PUSH,
            android.Manifest.permission.RECEIVE_MMS,
            "android.permission.READ_CELL_BROADCASTS",
    };

    //九游渠道手动剔除以下权限
    private static final String[] JIUYOU_ALIPAYONLINE_BY_PASS_PERMISSIONS = {
            android.Manifest.permission.GET_ACCOUNTS,
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.WRITE_CALENDAR,
    };

    //samsungsl渠道手动剔除以下权限
    private static final String[] SAMSUNGSL_ALIPAYONLINE_BY_PASS_PERMISSIONS = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * 以对话框形式处理权限申请结果；存在被永久拒绝的权限时引导用户前往应用信息设置
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    class DialogMultiplePermissionListener implements MultiplePermissionsListener {
        /**
         * Activity the dialogs are built on and that starts the settings screen; applyPermissions
         * passes the helper's own mActivity.
         */
        private final Activity activity;
        /**
         * Set once any denied permission is permanently denied and never cleared; applyPermissions
         * creates a fresh listener per call, so the flag only covers that call.
         */
        private boolean hasPermanentlyDeniedPermission = false;

        public DialogMultiplePermissionListener(Activity activity) {
            this.activity = activity;
        }

        /**
         * Dexter calls this when Android says a rationale should be shown; the request stays
         * pending until the token is continued or cancelled.
         */
        @Override
        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, final PermissionToken token) {
            Log.i(TAG, "----------------》权限重新提示" + permissions.toString());
            new AlertDialog.Builder(activity).setTitle(permissionReapply)
                    .setIcon(getAppIcon())
                    .setMessage(reapplyTip)
                    .setNegativeButton(cancel, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            token.cancelPermissionRequest();
                        }
                    }).setPositiveButton(ok, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    token.continuePermissionRequest();
                }
            }).setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Runs on every dismissal, including those the buttons trigger, so leaving the
                    // dialog by the back key also cancels the request.
                    token.cancelPermissionRequest();
                }
            }).show();
        }

        @Override
        public void onPermissionsChecked(MultiplePermissionsReport report) {
            for (PermissionGrantedResponse pg : report.getGrantedPermissionResponses()) {
                Log.i(TAG, "----------------》允许权限" + pg.getPermissionName());
            }
            // Any single denial, permanent or not, takes this branch; reports in which everything
            // is granted go to onPermissionsAllApply instead.
            if (!report.getDeniedPermissionResponses().isEmpty()) {
                // The callback fires before the dialog is shown, so the caller learns of the
                // denial whatever the user then clicks.
                if (mPermissionsCallback != null) {
                    mPermissionsCallback.onPermissionsExistsDenied();
                }

                for (PermissionDeniedResponse pd : report.getDeniedPermissionResponses()) {
                    Log.e(TAG, "----------------》拒绝权限" + pd.getPermissionName());
                    Log.e(TAG, "----------------》是否永远拒绝权限" + pd.getPermissionName() + ":" + pd.isPermanentlyDenied());
                    if (pd.isPermanentlyDenied()) {
                        hasPermanentlyDeniedPermission = true;
                    }
                }

                // The dialog cannot be cancelled, so the user must press its only button. Its text
                // and button depend on the flag: a permanent denial shows settingTip with the
                // setting button, otherwise restartTip with gotIt.
                new AlertDialog.Builder(activity).setTitle(permissionDenied)
                        .setIcon(getAppIcon()).setCancelable(false)
                        .setMessage(hasPermanentlyDeniedPermission ? settingTip : restartTip)
                        .setPositiveButton(hasPermanentlyDeniedPermission ? setting : gotIt, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (hasPermanentlyDeniedPermission) {
                            dialog.dismiss();
                            // Opens the system app-details screen for this package, where the user
                            // can grant the denied permissions by hand.
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                            intent.setData(uri);
                            activity.startActivityForResult(intent, REQUEST_CODE_PERMISSION);
                        } else {
                            dialog.dismiss();
                            // Finishes the activity and then ends the whole process with status 1,
                            // so the app must be relaunched.
                            mActivity.finish();
                            System.exit(1);
                        }
                    }
                }).show();
            } else {
                if (mPermissionsCallback != null) {
                    mPermissionsCallback.onPermissionsAllApply();
                }
            }
        }
    }


    /**
     * 应用申请危险权限的集合接口
     */
    public void applyPermissions() {
        Log.i(TAG, "-------------》调用申请权限");
        // A new listener is created on each call, so the permanent-denial flag starts false each
        // time.
        final MultiplePermissionsListener dialogMultiplePermissionsListener = new DialogMultiplePermissionListener(mActivity);
        List<String> permissionResult = getPermissions(mActivity);
        // A null or empty list means there is nothing to ask: Dexter is not started and neither
        // callback method is called.
        if (permissionResult != null && !permissionResult.isEmpty()) {
            Log.i(TAG, "开始申请权限----》" + permissionResult.toString());
            // Dexter requests all listed permissions at once and reports to the dialog listener;
            // request errors go to the error listener, which only logs and calls no callback.
            Dexter.withActivity(mActivity).withPermissions(permissionResult)
                    .withListener(dialogMultiplePermissionsListener).withErrorListener(new PermissionRequestErrorListener() {
                @Override
                public void onError(DexterError error) {
                    Log.e(TAG, "----------------》获取权限失败");
                    Log.e(TAG, "There was an error: " + error.toString());
                }
            }).check();
        }
    }
}
