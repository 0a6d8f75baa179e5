/*
 * Static helpers for a package-derived short name, a connectivity check, dp conversion, a date
 * stamp, parsing with fallbacks, email intents and share hashtags. The storage helpers share two
 * static fields. appContext must be set before getExternalFilesDir can return a real path, and
 * storageMode caches which directory getStoragePath settled on, so the writability probes run only
 * until one succeeds. sendEmail tries four intents in turn, moving to the next only when no
 * activity handles the previous one.
 */
package com.galratix.galratixLib.ColorNo33.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.galratix.ColorNo33_poupelle.R;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class AppUtils {

    /**
     * Must be assigned by the app before any storage lookup. While it is null, getExternalFilesDir
     * returns "".
     */
    public static Context appContext = null;
    public static int storageMode = 0; // Undefined:0 SDCardAppDir:1 SDCardContentDir:2 ExternalFilesDir:3

    /**
     * The dot is escaped because split takes a regex. The last segment of the literal package name
     * is returned.
     */
    public static String getAppShortName() {
        String packageName = "com.galratix.ColorNo33_poupelle";
        final String[] nameArray = packageName.split("\\.");
        return nameArray[nameArray.length - 1];
    }

    public static boolean isOnline(Context context) {
        final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is treated as offline.
        final NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            return ni.isConnected();
        } else {
            return false;
        }
    }

    public static float dpToPx(final float dp, final Context context) {
        // With a density of 2.0, 16dp becomes 32px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static String getDateStamp() {

        final Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        final int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1. Locale.US keeps the digits ASCII, giving a
        // zero-padded year-month-day string.
        final int month = calendar.get(Calendar.MONTH) + 1;
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    public static boolean isExternalStorageMounted() {

        final String state = Environment.getExternalStorageState();

        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;

        // Only MEDIA_MOUNTED returns true. A read-only mount counts as unavailable because writing
        // is required.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        return (mExternalStorageAvailable && mExternalStorageWriteable);
    }

    public static String getExternalDataDir(final Context context) {

        // Only builds the path string; it does not check or create the directory.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/" + context.getPackageName();

    }

    public static String getStoragePath() {

        String path = "";

        // First probe: the short-name folder at the external storage root. mkdirs' result is
        // ignored because the canRead/canWrite check decides.
        if (storageMode == 0) {

            path = getSdcardAppDir();
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            if (file.canRead() && file.canWrite()) {
                storageMode = 1;
            }
        }

        // Runs only if the first probe failed, trying the app-specific external files directory as
        // a second choice.
        if (storageMode == 0) {

            path = getExternalFilesDir();
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            if (file.canRead() && file.canWrite()) {
                storageMode = 3;
            }
        }

        // Mode 2 is never set here, so it applies only if storageMode was assigned elsewhere. If
        // both probes fail, the mode stays 0 and the last tried path is returned, which is "" when
        // appContext is null.
        if (storageMode == 1) {
            return getSdcardAppDir();
        } else if (storageMode == 2) {
            return getPublicAppDataDir();
        } else if (storageMode == 3) {
            return getExternalFilesDir();
        } else {
            return path;
        }
    }

    public static String getSdcardAppDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/" + getAppShortName() + "/";
    }

    public static String getPublicAppDataDir() {
        // DIRECTORY_DOCUMENTS only exists from KitKat on, so older releases use Downloads.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                    + "/sampleDevAppData/" + getAppShortName() + "/";
        } else {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath()
                    + "/sampleDevAppData/" + getAppShortName() + "/";
        }
    }

    public static String getExternalFilesDir() {

        if (appContext == null) {
            return "";
        }

        // Entry 0 is the primary external storage, which is null when that storage is unavailable.
        File[] aryDir = ContextCompat.getExternalFilesDirs(appContext, null);
        if (aryDir == null || aryDir[0] == null) {
            return "";
        }

        // The trailing slash matches the other directory helpers, so callers can append file names
        // directly.
        return aryDir[0].getAbsolutePath() + "/";
    }

    /**
     * Only NumberFormatException is caught. Because the type is boxed, defValue may be null.
     */
    public static Float parseFloatOrDefault(final String str, final Float defValue) {
        try {
            return Float.parseFloat(str);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for null too, so null input yields defValue.
     */
    public static int parseIntOrDefault(final String str, final int defValue) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static void sendEmail(final Activity activity,
                                 final String to,
                                 final String subj,
                                 final String body,
                                 final Uri uriStream) {

        Intent intent = new Intent();
        intent.setType("text/plain");

        intent.setAction(Intent.ACTION_VIEW);
        if (uriStream != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uriStream);
        }

        // Uri.encode escapes spaces, & and ? in the subject and body so they cannot break the
        // mailto query.
        intent.setData(Uri.parse(
                "mailto:" + to
                        + "?subject=" + Uri.encode(subj)
                        + "&body=" + Uri.encode(body)
        ));

        try {
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {

            // Reuses the same intent and changes only the action to SENDTO.
            intent.setType("text/plain");

            intent.setAction(Intent.ACTION_SENDTO);
            if (uriStream != null) {
                intent.putExtra(Intent.EXTRA_STREAM, uriStream);
            }

            intent.setData(Uri.parse(
                    "mailto:" + to
                            + "?subject=" + Uri.encode(subj)
                            + "&body=" + Uri.encode(body)
            ));

            try {
                activity.startActivity(intent);
            } catch (android.content.ActivityNotFoundException exc) {

                // A fresh ACTION_SEND intent carries the address, subject and body as extras
                // instead of mailto data.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                intent.putExtra(Intent.EXTRA_SUBJECT, subj);
                intent.putExtra(Intent.EXTRA_TEXT, body);
                if (uriStream != null) {
                    intent.putExtra(Intent.EXTRA_STREAM, uriStream);
                }

                try {
                    activity.startActivity(intent);
                } catch (android.content.ActivityNotFoundException excxc) {

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                    intent.putExtra(Intent.EXTRA_SUBJECT, subj);
                    intent.putExtra(Intent.EXTRA_TEXT, body);
                    if (uriStream != null) {
                        intent.putExtra(Intent.EXTRA_STREAM, uriStream);
                    }

                    // This last attempt is not caught, so an ActivityNotFoundException reaches the
                    // caller.
                    activity.startActivity(intent);
                }
            }
        }
    }

    public static String buildHashtags(final Context context) {

        final String appName = context.getString(R.string.app_name);
        // app_name must contain an underscore. An indexOf of -1 would make substring(0, -1) throw.
        final int brk = appName.indexOf("_");

        String tags = "#" + appName.substring(0, brk);
        final String secondTag = "#" + appName.substring(brk + 1);
        // "ColorBook_Kids" gives "#ColorBook #Kids #Coloring", while "Abc_Def" gets the longer
        // list of tags.
        if (tags.contains("Color")) {
            tags += " " + secondTag + " #Coloring";
        } else {
            tags += " " + secondTag + " #塗り絵 #ぬりえ #ColorNo33 #Coloring";
        }

        return tags;
    }
}
