package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Loads the picture chosen in CameraFolderActivity.
 */
class ImageUtils {

    /** Longest side kept when decoding; larger pictures are sampled down by a power of two. */
    private static final int MAX_SIDE = 2048;

    /** EXIF orientations read while loading, for uris that are not plain file paths (camera content uris). */
    private static final HashMap<Uri, Integer> loadedRotations = new HashMap<Uri, Integer>();

    /** Returns the picture at uri, or null when it cannot be opened or decoded. */
    static Bitmap loadBitmap(Context context, Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the size, no pixels.
            bounds.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                BitmapFactory.decodeStream(in, null, bounds);
            } finally {
                in.close();
            }
            int sample = 1;
            // 5000 x 3000 gives 5000, then 2500, then 1250, so sample 4 and about 1250 x 750. When
            // the bounds cannot be read, outWidth is -1 and sample stays 1.
            while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bitmap is decoded unrotated; the orientation is only reported by
            // getRotationDegrees.
            options.inSampleSize = sample;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // ExifInterface from a stream needs API 24; below it no rotation is stored, and
            // content uris report 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                in = context.getContentResolver().openInputStream(uri);
                try {
                    loadedRotations.put(uri, toDegrees(new ExifInterface(in)));
                } catch (Exception e) {
                    // no EXIF: no rotation
                } finally {
                    in.close();
                }
            }
            in = context.getContentResolver().openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The EXIF orientation of the picture at uri in degrees (0, 90, 180, 270): read from the file
     * path, else the value seen by loadBitmap; 0 when unknown.
     */
    static int getRotationDegrees(Uri uri) {
        try {
            if (uri == null) {
                return 0;
            }
            // A file path is read directly; content uris have no file behind their path and fall
            // through to the stored value.
            if (uri.getPath() != null && new File(uri.getPath()).isFile()) {
                return toDegrees(new ExifInterface(uri.getPath()));
            }
        } catch (Exception e) {
            // A failed EXIF read on a file gives 0 without looking at the stored values.
            return 0;
        }
        Integer loaded = loadedRotations.get(uri);
        return loaded == null ? 0 : loaded;
    }

    private static int toDegrees(ExifInterface exif) {
        // A missing tag counts as normal; mirrored orientations also give 0.
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
