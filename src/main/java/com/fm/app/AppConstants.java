/*
 * Builds fixed storage paths and the permission pair once, when the class loads. appFolderPath
 * reads GApplication.getInstance(), so this class must not load before GApplication.onCreate has
 * run.
 */
package com.fm.app;

import android.Manifest;
import android.os.Environment;

import com.fb.mes.android.R;

public class AppConstants {

    public static final String picturesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
    public static final String appFolderPath = picturesPath + "/" + GApplication.getInstance().getString(R.string.app_name);
    public static final String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
}
