// Stand-in for Play asset delivery (com.google.android.play.core.assetpacks.AssetPackManager), which no registry here serves.
// There is no store to download from: fetch() delivers a pack from the app's own bundled files (assets/<packName>/...),
// copying them one file per main-thread message (every 100 ms) into <filesDir>/assetpacks/<packName>/assets and reporting
// DOWNLOADING progress (bytes done / total) after each file, then COMPLETED (or FAILED when no such folder is bundled).
package com.google.android.play.core.assetpacks;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Play's manager, fetch returns nothing (no Task), and a FAILED state carries no error
 * code. Delivery is a copy of bundled files on the main thread. getPackLocation turns non-null
 * only once the marker file has been written after the last file.
 */
public class AssetPackManager {
    private static final String DONE_MARK = ".delivered";
    // pace of the stand-in's "download": one file every STEP_MS
    private static final long STEP_MS = 100;
    final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AssetPackStateUpdateListener> listeners = new ArrayList<>();

    AssetPackManager(Context context) {
        this.context = context;
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    /** Location of a delivered pack, or null while it is not (yet) in place. */
    public AssetPackLocation getPackLocation(String packName) {
        File dir = packDir(packName);
        if (new File(dir, DONE_MARK).exists()) {
            return new AssetPackLocation(dir.getAbsolutePath());
        }
        return null;
    }

    public void fetch(List<String> packNames) {
        for (String packName : packNames) {
            deliver(packName);
        }
    }

    private File packDir(String packName) {
        return new File(context.getFilesDir(), "assetpacks/" + packName + "/assets");
    }

    private void deliver(final String packName) {
        final File dir = packDir(packName);
        if (getPackLocation(packName) != null) {
            post(new AssetPackState(packName, AssetPackStatus.COMPLETED, 0, 0));
            return;
        }
        final List<String> files = new ArrayList<>();
        listFiles(context.getAssets(), packName, files);
        if (files.isEmpty()) {
            post(new AssetPackState(packName, AssetPackStatus.FAILED, 0, 0));
            return;
        }
        long total = 0;
        for (String f : files) total += read(f).length;
        final long totalBytes = total;
        handler.postDelayed(new Runnable() {
            int index = 0;
            long done = 0;

            @Override
            public void run() {
                String asset = files.get(index++);
                byte[] data = read(asset);
                File out = new File(dir, asset.substring(packName.length() + 1));
                try {
                    out.getParentFile().mkdirs();
                    FileOutputStream os = new FileOutputStream(out);
                    os.write(data);
                    os.close();
                } catch (IOException e) {
                    dispatch(new AssetPackState(packName, AssetPackStatus.FAILED, done, totalBytes));
                    return;
                }
                done += data.length;
                dispatch(new AssetPackState(packName, AssetPackStatus.DOWNLOADING, done, totalBytes));
                if (index < files.size()) {
                    handler.postDelayed(this, STEP_MS);
                    return;
                }
                try {
                    new File(dir, DONE_MARK).createNewFile();
                } catch (IOException ignore) {
                }
                dispatch(new AssetPackState(packName, AssetPackStatus.COMPLETED, done, totalBytes));
            }
        }, STEP_MS);
    }

    private void post(final AssetPackState state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dispatch(state);
            }
        });
    }

    private void dispatch(AssetPackState state) {
        for (AssetPackStateUpdateListener l : new ArrayList<>(listeners)) {
            l.onStateUpdate(state);
        }
    }

    private static void listFiles(AssetManager am, String path, List<String> out) {
        try {
            String[] names = am.list(path);
            if (names == null || names.length == 0) {
                // A file (or an empty folder): files open, folders don't.
                try {
                    am.open(path).close();
                    out.add(path);
                } catch (IOException ignore) {
                }
                return;
            }
            for (String n : names) listFiles(am, path + "/" + n, out);
        } catch (IOException ignore) {
        }
    }

    private byte[] read(String asset) {
        try {
            InputStream is = context.getAssets().open(asset);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            is.close();
            return bos.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }
}
