package com.galratix.galratixLib.ColorNo33.galratixColorByNumber;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Catalog of the figures this app knows by name ("<category>_<id>"; the digits are the tagInfo id).
 * Bundled figures sit in assets/figure/ as <name>.png (pixel) and/or <name>.svg (panel);
 * extra figures come with the on-demand packs (pixel/z_fig_<name>.png, svg/<name>.svg).
 */
public class ColoringAssets {
    /**
     * Bundled figures; the registry drops a name whose file is absent in a mode.
     */
    private static final List<String> ASSET_NAMES = Collections.unmodifiableList(Arrays.asList(
            "animal_001", "animal_002", "animal_003", "flower_011", "flower_012", "animal_101", "flower_111"));
    /**
     * Figures delivered only by the on-demand packs.
     */
    private static final List<String> EXTRA_ASSET_NAMES = Collections.unmodifiableList(Arrays.asList(
            "food_021", "food_022", "food_121"));

    public static List<String> getAssetNames() {
        // Unmodifiable, so callers cannot add names to the catalog.
        return ASSET_NAMES;
    }

    public static List<String> getExtraAssetNames() {
        return EXTRA_ASSET_NAMES;
    }
}
