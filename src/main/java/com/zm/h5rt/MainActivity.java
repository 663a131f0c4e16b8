/*
 * Hands the whole permission flow to PermissionHelper and learns its outcome through the two
 * callbacks, which only log under TAG; the tests read those log lines to tell which callback ran.
 */
package com.zm.h5rt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zm.h5rt.utils.PermissionHelper;

/**
 * The launcher: asks for the manifest's dangerous permissions at start, and again on the return
 * from the app's settings.
 */
public class MainActivity extends Activity implements PermissionHelper.PermissionsCallback {
    private static final String TAG = "h5rt_MainActivity";
    private PermissionHelper mPermissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is built once per activity and kept, because onActivityResult calls the same
        // instance to restart the flow.
        mPermissionHelper = new PermissionHelper(this, this);
        mPermissionHelper.applyPermissions();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so even a cancelled return from the settings screen asks
        // again.
        if (requestCode == PermissionHelper.REQUEST_CODE_PERMISSION) {
            mPermissionHelper.applyPermissions();
        }
    }

    @Override
    public void onPermissionsAllApply() {
        Log.i(TAG, "onPermissionsAllApply");
    }

    @Override
    public void onPermissionsExistsDenied() {
        Log.i(TAG, "onPermissionsExistsDenied");
    }
}
