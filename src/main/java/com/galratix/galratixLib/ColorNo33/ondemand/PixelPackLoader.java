package com.galratix.galratixLib.ColorNo33.ondemand;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberRegistry;
import com.galratix.galratixLib.ColorNo33.util.AppUtils;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStatus;

import java.io.File;
import java.util.Collections;

/**
 * Delivers one on-demand asset pack ("OnDemandPack_pixel" or "OnDemandPack_svg") through Play asset
 * delivery and reports its progress. Subclasses override onPackReady / onProgress.
 * A pack counts as in place once its check file (checkFileName) can be read from the delivered folder.
 */
public class PixelPackLoader {
    /**
     * Install state read by refreshState: 11 pixel pack in place (svg not), 12 both in place,
     * 21 svg pack in place (pixel not), 22 neither (the svg pack is then fetched after the pixel pack).
     */
    public static int packStatus = 22;
    // Set when a pack must be fetched again even though a loader exists (not used by this build's packs).
    public static boolean forceUpdate = false;
    // Set when the packs are delivered without a download (never the case with asset delivery).
    public static boolean skipDownload = false;
    public static final String PACK_PIXEL = "OnDemandPack_pixel";
    public static final String PACK_SVG = "OnDemandPack_svg";
    private static final String PREF_PIXEL = "installedPackPixel";
    private static final String PREF_SVG = "installedPackSvg";

    public final String checkFileName;
    private final String packName;
    private final Activity activity;
    private final AssetPackManager manager;
    private boolean started = false;
    private final AssetPackStateUpdateListener listener = new AssetPackStateUpdateListener() {
        @Override
        public void onStateUpdate(AssetPackState state) {
            if (!packName.equals(state.name())) return;
            if (state.status() == AssetPackStatus.DOWNLOADING) {
                long total = state.totalBytesToDownload();
                double percent = (total > 0) ? (100.0 * state.bytesDownloaded() / total) : 0.0;
                onProgress(state.bytesDownloaded(), total, percent);
            } else if (state.status() == AssetPackStatus.COMPLETED) {
                manager.unregisterListener(this);
                onPackReady(getLocation());
            } else if (state.status() == AssetPackStatus.FAILED) {
                manager.unregisterListener(this);
                onPackReady(null);
            }
        }
    };

    public PixelPackLoader(Activity activity, String packName, String checkFileName) {
        this.activity = activity;
        this.packName = packName;
        this.checkFileName = checkFileName;
        this.manager = AssetPackManagerFactory.getInstance(activity);
    }

    /** Called on the UI thread with the pack's folder once it is in place; null when nothing was installed. */
    public void onPackReady(String path) {
    }

    public void onProgress(long bytesDone, long bytesTotal, double percent) {
    }

    /** Asks for the pack; the answer arrives later on the UI thread (onProgress..., then onPackReady). */
    public void start() {
        if (started) return;
        started = true;
        manager.registerListener(listener);
        manager.fetch(Collections.singletonList(packName));
    }

    public void stop() {
        manager.unregisterListener(listener);
        started = false;
    }

    /** Absolute path of a file of this pack, or null while the pack (or the file) is not in place. */
    public String readCheckFile(String fileName) {
        return openAsset(fileName, packName, activity);
    }

    private String getLocation() {
        AssetPackLocation location = manager.getPackLocation(packName);
        return (location == null) ? null : location.assetsPath();
    }

    /** Reads which packs are in place (saved by saveInstalledPixel/Svg and still on disk) into packStatus. */
    public static void refreshState() {
        boolean pixel = false;
        boolean svg = false;
        if (AppUtils.appContext != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext);
            pixel = isInPlace(sp.getString(PREF_PIXEL, null), PACK_PIXEL + "_check.png");
            svg = isInPlace(sp.getString(PREF_SVG, null), PACK_SVG + "_check.png");
        }
        if (pixel) {
            packStatus = svg ? 12 : 11;
        } else {
            packStatus = svg ? 21 : 22;
        }
    }

    private static boolean isInPlace(String dir, String checkFile) {
        return dir != null && new File(dir, checkFile).exists();
    }

    /** Records the folders of the packs that are in place, so the figure lists pick up their files. */
    public static void linkPacks(Context context, PixelPackLoader pixelLoader, PixelPackLoader svgLoader) {
        if (pixelLoader != null && pixelLoader.getLocation() != null) {
            saveInstalledPixel(pixelLoader.getLocation());
        }
        if (svgLoader != null && svgLoader.getLocation() != null) {
            saveInstalledSvg(svgLoader.getLocation());
        }
    }

    public static void saveInstalledPixel(String path) {
        save(PREF_PIXEL, path);
        ColorByNumberRegistry.setPixelFigures(null);
    }

    public static void saveInstalledSvg(String path) {
        save(PREF_SVG, path);
        ColorByNumberRegistry.setSvgFigures(null);
    }

    private static void save(String key, String path) {
        if (AppUtils.appContext == null) return;
        PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).edit().putString(key, path).commit();
    }

    /** Absolute path of "path" inside the delivered pack, or null when the pack or the file is not there. */
    public static String openAsset(String path, String packName, Context context) {
        if (context == null) return null;
        AssetPackLocation location = AssetPackManagerFactory.getInstance(context).getPackLocation(packName);
        if (location == null) return null;
        File file = new File(location.assetsPath(), path);
        return file.exists() ? file.getAbsolutePath() : null;
    }

    /** Decodes a pack picture unscaled into a mutable ARGB_8888 bitmap (one pixel a cell); null if there is none. */
    public static Bitmap toColorBitmap(String path) {
        if (path == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(path, options);
    }
}
