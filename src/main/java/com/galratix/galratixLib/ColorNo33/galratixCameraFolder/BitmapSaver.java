package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes and reads a user puzzle (<storage>/user/<name>_colBN33). The file is a PNG, so alpha and
 * exact colours survive the round trip; decodeFile reads back what save writes.
 */
public class BitmapSaver {

    public static void save(Bitmap bitmap, String path) throws IOException {
        OutputStream out = new FileOutputStream(path);
        try {
            // PNG is lossless, so the quality value is ignored. A false return becomes an
            // IOException, but the partly written file stays.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("PNG encoding failed: " + path);
            }
            out.flush();
        } finally {
            // Closed in finally, so the stream is released even when encoding fails.
            out.close();
        }
    }

    /** Returns a mutable ARGB_8888 bitmap, or null when the file is missing or unreadable. */
    public static Bitmap decodeFile(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // No density scaling: the decoded pixels match the saved ones one to one.
        options.inScaled = false;
        // Mutable, so callers can draw on the result or set its pixels.
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            InputStream in = new FileInputStream(path);
            try {
                // Null when the content cannot be decoded, as for a missing file.
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
