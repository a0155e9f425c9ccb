/*
 * Checks each permission and asks the system only for those not yet granted. When none are missing
 * it calls the activity's result callback itself, so the caller handles both cases in one place by
 * passing the result to onPermissionResult.
 */
package com.fm.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks for runtime permissions. The answer always arrives in the activity's
 * onRequestPermissionsResult, also when everything was already granted.
 */
public class PermissionHelper {

    /**
     * Used for both the real request and the synthesized callback, so onPermissionResult
     * recognises either one.
     */
    private static final int REQUEST_CODE = 1001;

    private final Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public void request(String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            int[] results = new int[permissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            // Called synchronously, before request returns. All given permissions are reported,
            // not just the missing ones.
            activity.onRequestPermissionsResult(REQUEST_CODE, permissions, results);
        } else {
            // The system result lists only the missing permissions, for example one of three when
            // two were already granted.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    /**
     * True when the result is ours and every permission was granted.
     */
    public boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty permissions array ends up here: request reports an empty result, so it counts
        // as not granted. The system also delivers empty results when a request is interrupted.
        if (requestCode != REQUEST_CODE || grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
