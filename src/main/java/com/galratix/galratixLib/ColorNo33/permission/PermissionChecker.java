package com.galratix.galratixLib.ColorNo33.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * Storage permission of the home screen. Before Android 11 (R) the app keeps its pictures in a
 * folder of the shared storage and needs read/write access; from R on it keeps them in its own
 * external files folder (see AppUtils.getStoragePath), which needs no permission.
 */
public class PermissionChecker {
    public static final String[] APPLICABLE_PERMISSIONS = (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            ? new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}
            : new String[0];

    /** 1 when every applicable permission is granted, else 0. */
    public static int checkPermission(Context context) {
        for (String permission : APPLICABLE_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return 0;
            }
        }
        return 1;
    }
}
