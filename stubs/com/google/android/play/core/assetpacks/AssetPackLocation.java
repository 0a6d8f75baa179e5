// Stand-in for Play asset delivery (com.google.android.play.core.assetpacks.AssetPackLocation): where a delivered pack's files are.
package com.google.android.play.core.assetpacks;

public class AssetPackLocation {
    private final String assetsPath;

    AssetPackLocation(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    /** Folder that holds the pack's asset files, e.g. .../assetpacks/OnDemandPack_pixel/assets. */
    public String assetsPath() {
        return assetsPath;
    }
}
