package com.galratix.galratixLib.ColorNo33;

import android.content.Context;

import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberData;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberFeatures;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberRegistry;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColoringAssets;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.CompletedFigures;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.CompletedPuzzles;
import com.galratix.galratixLib.ColorNo33.ondemand.PixelPackLoader;
import com.galratix.galratixLib.ColorNo33.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The pictures of the home screen, grouped into categories (one tab each). Home mode lists every
 * figure of the current pixel/panel mode (plus the user's own pictures in pixel mode); gallery mode
 * ("my gallery", MODE_DETAIL) lists only those started (saved progress) or completed.
 * A figure "<category>_<id>" belongs to <category>.
 */
public class ImageRepository {
    public static final int MODE_HOME = 0;
    public static final int MODE_DETAIL = 1;
    public static final String CATEGORY_USER = "user";
    /**
     * Pictures from the user folder are listed under this prefix plus the file name, so gallery
     * filtering compares them with names in that form.
     */
    private static final String USER_PREFIX = "099_user__100_";

    public static class ImageItem {
        public int id;
        public String name;
        public String path;

        ImageItem(int id, String name, String path) {
            this.id = id;
            this.name = name;
            this.path = path;
        }
    }

    /**
     * Shared by every caller; refresh reads mode, so set home or detail mode before calling it.
     */
    private static int mode = MODE_HOME;
    private static boolean listed = false;
    private static final Map<String, List<ImageItem>> categories = new LinkedHashMap<>();

    /** Drops the lists; refresh fills them again. */
    public static void init() {
        categories.clear();
        listed = false;
    }

    public static void setHomeMode() {
        mode = MODE_HOME;
    }

    public static void setDetailMode() {
        mode = MODE_DETAIL;
    }

    public static int getMode() {
        return mode;
    }

    /** Rebuilds the categories for the current mode and the stored pixel/panel mode. */
    public static void refresh(Context context) {
        boolean panelMode = ColorByNumberFeatures.useSvgLayout(context);
        categories.clear();
        // Null in home mode, so nothing is filtered out; in gallery mode each figure is looked up
        // in this list, which may hold a name more than once.
        List<String> done = (mode == MODE_DETAIL) ? getColouredNames(panelMode) : null;
        List<String> figures = panelMode ? ColorByNumberRegistry.getSvgFigures() : ColorByNumberRegistry.getPixelFigures();
        for (String name : figures) {
            if (done != null && !done.contains(name)) continue;
            int id;
            String path;
            if (panelMode) {
                // The id tells what path holds: -4 a bundled asset path, -5 what PixelPackLoader
                // returned, -2 an absolute file path.
                id = -4;
                path = "figure/" + name + ".svg";
            } else if (ColoringAssets.getAssetNames().contains(name)) {
                id = -4;
                path = "figure/" + name + ".png";
            } else {
                id = -5;
                path = PixelPackLoader.openAsset("pixel/z_fig_" + name + ".png", PixelPackLoader.PACK_PIXEL, context);
            }
            add(categoryOf(name), new ImageItem(id, name, path));
        }
        if (!panelMode) {
            // getStoragePath() is joined without a separator, so it must end with one.
            File[] files = new File(AppUtils.getStoragePath() + "user").listFiles();
            if (files != null) {
                // Sorting by path gives a stable order by file name across refreshes.
                Arrays.sort(files);
                for (File f : files) {
                    if (!f.isFile()) continue;
                    String name = USER_PREFIX + f.getName();
                    if (done != null && !done.contains(name)) continue;
                    add(CATEGORY_USER, new ImageItem(-2, name, f.getAbsolutePath()));
                }
            }
        }
        listed = true;
    }

    private static void add(String category, ImageItem item) {
        List<ImageItem> list = categories.get(category);
        if (list == null) {
            list = new ArrayList<>();
            categories.put(category, list);
        }
        list.add(item);
    }

    private static String categoryOf(String name) {
        int pos = name.lastIndexOf('_');
        // The text before the last underscore: "animal_12" gives "animal", "a_b_3" gives "a_b". A
        // name with no underscore, or only a leading one, is its own category.
        return (pos > 0) ? name.substring(0, pos) : name;
    }

    /** Names started (colouring data or a saved progress picture) or completed in the given mode. */
    private static List<String> getColouredNames(boolean panelMode) {
        // A new list, so the addAll below never changes the completed lists.
        List<String> names = new ArrayList<>(panelMode ? CompletedPuzzles.getCompletedList() : CompletedFigures.getCompleted());
        names.addAll(panelMode ? ColorByNumberData.getSvgNames() : ColorByNumberData.getBitonalNames());
        File[] files = new File(AppUtils.getStoragePath() + (panelMode ? "fig_svg" : "fig")).listFiles();
        if (files != null) {
            for (File f : files) {
                String n = f.getName();
                // "cat_3.png" gives "cat_3".
                if (f.isFile() && n.endsWith(".png")) names.add(n.substring(0, n.length() - 4));
            }
        }
        return names;
    }

    public static int getCategoryCount() {
        return categories.size();
    }

    /** Key of the page-th category ("" when there is none). */
    public static String getCategoryName(int page) {
        if (page < 0 || page >= categories.size()) return "";
        // Keys keep insertion order, so page n is the n-th category first filled by refresh.
        return new ArrayList<>(categories.keySet()).get(page);
    }

    /** Index of the current mode's lists; together with the category it keys the saved scroll position. */
    public static int getCategoryIndex() {
        // Either MODE_HOME (0) or MODE_DETAIL (1).
        return mode;
    }

    /** The tab title: string "category_<key>" where one exists, else the key itself. */
    public static String getPageTitle(Context context, String categoryName) {
        // getIdentifier gives 0 when no such string resource exists.
        int resId = context.getResources().getIdentifier("category_" + categoryName, "string", context.getPackageName());
        return (resId != 0) ? context.getString(resId) : categoryName;
    }

    public static int getDefaultPage() {
        return 0;
    }

    /** A loading hint may be taken down once the lists have been built (refresh after init). */
    public static boolean isHintAllowed() {
        return listed;
    }

    /** Gallery mode is offered once a picture of that mode has been started or completed. */
    public static boolean canShowGallery(boolean panelMode) {
        return !getColouredNames(panelMode).isEmpty();
    }

    /** The (mutable) list of a category; an unknown category gives an empty list. */
    public static List<ImageItem> getImages(String category) {
        List<ImageItem> list = categories.get(category);
        // An unknown category gives a new list each call; adding to it changes no category.
        return (list != null) ? list : new ArrayList<ImageItem>();
    }
}
