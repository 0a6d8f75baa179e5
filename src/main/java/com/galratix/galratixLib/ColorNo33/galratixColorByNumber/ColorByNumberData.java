package com.galratix.galratixLib.ColorNo33.galratixColorByNumber;

import android.app.Activity;
import android.content.Context;

import com.galratix.galratixLib.ColorNo33.util.AppUtils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Which figures have colouring data, cached from storage: pixel figures ("bitonal" names: a
 * progress file fig/<name>.png, a step-frame folder files/bitonal_i/<name>, or a record) and SVG
 * puzzles (a fill history fig/svg/<name>.txt, a progress thumbnail fig_svg/<name>.png or
 * fig/svg/<name>.png, or a record). Records of the figures worked on,
 * latest first, are kept in order/order.txt (pixel) and order/order_svg.txt (SVG).
 */
public class ColorByNumberData {

    /**
     * Null until first built; both sets are built and replaced together under the class lock.
     */
    private static Set<String> bitonalNames = null;
    private static Set<String> svgNames = null;

    /** Names of pixel figures with colouring data. Built from storage on first use. */
    public static synchronized Set<String> getBitonalNames() {
        if (bitonalNames == null) {
            // Built with AppUtils.appContext; when that is null the step-frame folders are
            // skipped.
            refreshCache(AppUtils.appContext, true);
        }
        // The cache itself is returned; additions and removals by callers change it.
        return bitonalNames;
    }

    /** Names of SVG puzzles with colouring data. Built from storage on first use. */
    public static synchronized Set<String> getSvgNames() {
        if (svgNames == null) {
            refreshCache(AppUtils.appContext, true);
        }
        return svgNames;
    }

    /**
     * Rebuilds both name sets from the storage folders and the records. withFrames also takes the
     * step-frame folders of the app's files dir (needs a context).
     */
    public static synchronized void refreshCache(Context context, boolean withFrames) {
        Set<String> pixel = new HashSet<String>();
        Set<String> svg = new HashSet<String>();
        // getStoragePath() is joined without a separator, so it must end with one.
        String path = AppUtils.getStoragePath();
        addNames(new File(path + "fig"), ".png", pixel);
        addNames(new File(path + "fig_svg"), ".png", svg);
        addNames(new File(path + "fig/svg"), ".png", svg);
        addNames(new File(path + "fig/svg"), ".txt", svg);
        // Recorded names count even when their files are gone.
        pixel.addAll(readRecord(false));
        svg.addAll(readRecord(true));
        if (withFrames && context != null) {
            // Step frames live in the app's files dir, not under the storage path.
            File[] dirs = new File(context.getFilesDir(), "bitonal_i").listFiles();
            if (dirs != null) {
                for (File d : dirs) {
                    if (d.isDirectory()) {
                        pixel.add(d.getName());
                    }
                }
            }
        }
        // The sets are replaced, not cleared: a set a caller got earlier keeps its old contents.
        bitonalNames = pixel;
        svgNames = svg;
    }

    /**
     * Records figureName as worked on (moved to the top of its record file) and adds it to the
     * cache. isSvg picks the SVG record; refresh rebuilds the cache from storage afterwards.
     * figureSource and subDir are where the figure came from; they are not needed to find it again.
     */
    public static synchronized void saveRecord(int figureSource, String figureName, String subDir,
                                               Activity activity, boolean isSvg, boolean refresh) {
        if (figureName == null) {
            return;
        }
        List<String> names = readRecord(isSvg);
        // Removing first keeps the name once: [a, b, c] with b saved becomes [b, a, c].
        names.remove(figureName);
        names.add(0, figureName);
        writeRecord(isSvg, names);
        if (refresh) {
            refreshCache(activity, true);
        } else {
            (isSvg ? getSvgNames() : getBitonalNames()).add(figureName);
        }
    }

    /**
     * Restores the colouring data of an older install: copies comp, fig, order and user from the
     * SD-card app folder into the storage path when that is another folder (existing files are
     * kept unless overwrite), then rebuilds the cache.
     */
    public static synchronized void restoreData(Context context, boolean overwrite) {
        File from = new File(AppUtils.getSdcardAppDir());
        File to = new File(AppUtils.getStoragePath());
        // Compared as absolute files so a folder is never copied onto itself.
        if (from.isDirectory() && !from.getAbsoluteFile().equals(to.getAbsoluteFile())) {
            for (String sub : new String[]{"comp", "fig", "order", "user"}) {
                File[] files = new File(from, sub).listFiles();
                if (files == null) {
                    continue;
                }
                for (File f : files) {
                    File dest = new File(new File(to, sub), f.getName());
                    // Only plain files at the top of each folder are copied; subfolders such as
                    // comp/svg are skipped.
                    if (f.isFile() && (overwrite || !dest.exists())) {
                        try {
                            FileUtils.copyFile(f, dest);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        // Rebuilt even when nothing was copied, so the cache always reflects storage.
        refreshCache(context, true);
    }

    /**
     * Resets an SVG puzzle: its fill history, progress pictures, record and completion go, so the
     * grid shows it uncoloured.
     */
    public static synchronized void resetColorData(String name, Activity activity) {
        // SVG data only; pixel completion, records and frames stay.
        dropSvgData(name);
    }

    /**
     * Drops all colouring data of a figure: pixel completion, record and step frames, and any SVG
     * data under the same name. The progress file fig/<name>.png is left to the caller.
     */
    public static synchronized void deleteColorData(String name) {
        CompletedFigures.removeCompleted(name);
        List<String> names = readRecord(false);
        if (names.remove(name)) {
            writeRecord(false, names);
        }
        getBitonalNames().remove(name);
        if (AppUtils.appContext != null) {
            // Removes the frame folder with its contents and ignores failures.
            FileUtils.deleteQuietly(new File(AppUtils.appContext.getFilesDir(), "bitonal_i/" + name));
        }
        dropSvgData(name);
    }

    private static void dropSvgData(String name) {
        String path = AppUtils.getStoragePath();
        for (String f : new String[]{"fig_svg/" + name + ".png", "fig/svg/" + name + ".png",
                "fig/svg/" + name + ".txt", "comp/svg/" + name + ".png"}) {
            // The result is ignored, so missing files are fine.
            new File(path + f).delete();
        }
        List<String> names = readRecord(true);
        if (names.remove(name)) {
            writeRecord(true, names);
        }
        getSvgNames().remove(name);
        CompletedPuzzles.removeCompleted(name, AppUtils.appContext);
    }

    /** Adds the names of the files in dir ending with ext, without it. */
    private static void addNames(File dir, String ext, Set<String> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String n = f.getName();
            if (f.isFile() && n.endsWith(ext)) {
                // "cat_3.txt" gives "cat_3".
                out.add(n.substring(0, n.length() - ext.length()));
            }
        }
    }

    private static File recordFile(boolean isSvg) {
        return new File(AppUtils.getStoragePath() + "order/" + (isSvg ? "order_svg.txt" : "order.txt"));
    }

    private static List<String> readRecord(boolean isSvg) {
        // Callers add to and remove from the returned list, so readNames must give a modifiable
        // list.
        return CompletedFigures.readNames(recordFile(isSvg));
    }

    private static void writeRecord(boolean isSvg, List<String> names) {
        File file = recordFile(isSvg);
        // Creates the order folder so the first write can succeed.
        file.getParentFile().mkdirs();
        CompletedFigures.writeNames(file, names);
    }
}
