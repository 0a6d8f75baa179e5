package com.galratix.galratixLib.ColorNo33.galratixColorByNumber;

import android.content.Context;

import com.galratix.galratixLib.ColorNo33.ondemand.PixelPackLoader;
import com.galratix.galratixLib.ColorNo33.util.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The figure names playable in each mode: the catalog names whose file is bundled (assets/figure/)
 * or delivered by a pack. A list is built on first use and kept until set again; set(null) makes
 * the next get rebuild it (PixelPackLoader does so when a pack is installed).
 */
public class ColorByNumberRegistry {
    private static List<String> pixelFigures = null;
    private static List<String> svgFigures = null;

    public static List<String> getPixelFigures() {
        if (pixelFigures == null) {
            // Without a context nothing is cached, so a later call made once a context exists
            // builds the list.
            if (AppUtils.appContext == null) return new ArrayList<>();
            pixelFigures = collect(".png", "pixel/z_fig_", PixelPackLoader.PACK_PIXEL);
        }
        // The cached list itself is returned, so a caller's change to it is seen by every later
        // call.
        return pixelFigures;
    }

    public static void setPixelFigures(List<String> figures) {
        pixelFigures = figures;
    }

    public static List<String> getSvgFigures() {
        if (svgFigures == null) {
            if (AppUtils.appContext == null) return new ArrayList<>();
            svgFigures = collect(".svg", "svg/", PixelPackLoader.PACK_SVG);
        }
        return svgFigures;
    }

    public static void setSvgFigures(List<String> figures) {
        svgFigures = figures;
    }

    private static List<String> collect(String ext, String packPrefix, String pack) {
        List<String> names = new ArrayList<>();
        Context context = AppUtils.appContext;
        List<String> bundled = new ArrayList<>();
        try {
            // If listing the folder fails, bundled stays empty and no bundled figure is playable
            // in this mode.
            String[] files = context.getAssets().list("figure");
            if (files != null) bundled.addAll(Arrays.asList(files));
        } catch (IOException ignore) {
        }
        // Names keep catalog order, bundled ones first and pack ones after.
        for (String name : ColoringAssets.getAssetNames()) {
            // A bundled name counts only when its file with this mode's extension is present, so a
            // figure with only a PNG never shows in SVG mode.
            if (bundled.contains(name + ext)) names.add(name);
        }
        for (String name : ColoringAssets.getExtraAssetNames()) {
            // An extra name counts only when the installed pack can open its file under the mode's
            // prefix.
            if (PixelPackLoader.openAsset(packPrefix + name + ext, pack, context) != null) names.add(name);
        }
        return names;
    }
}
