package com.galratix.galratixLib.ColorNo33.scanner;

import android.content.Context;
import android.os.Environment;

import com.galratix.galratixLib.ColorNo33.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Finds user pictures ("<name>_colBN33", as the camera/folder screen saves them) that other copies
 * of the app left in the shared storage, e.g. /sdcard/ColorNo33_landscape/user/. Used for the
 * import before Android 11; later versions import through the folder picker.
 */
public class ImageScanner {
    private static final String USER_MARK = "_colBN33";
    private static final int MAX_DEPTH = 4;

    /** Paths of the user pictures in the shared storage, leaving out this app's own folder. */
    public static ArrayList<String> findImagePaths(Context context, String root) {
        ArrayList<String> paths = new ArrayList<>();
        File start = Environment.getExternalStorageDirectory();
        String own = new File(AppUtils.getStoragePath()).getAbsolutePath();
        scan(start, own, 0, paths);
        return paths;
    }

    private static void scan(File dir, String own, int depth, ArrayList<String> paths) {
        if (dir == null || depth > MAX_DEPTH || dir.getAbsolutePath().equals(own)) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                scan(f, own, depth + 1, paths);
            } else if (f.getName().endsWith(USER_MARK)) {
                paths.add(f.getAbsolutePath());
            }
        }
    }
}
