// Stand-in for Play asset delivery (com.google.android.play.core.assetpacks.AssetPackStatus): the pack states the stand-in reports.
package com.google.android.play.core.assetpacks;

public final class AssetPackStatus {
    public static final int DOWNLOADING = 2;
    public static final int COMPLETED = 4;
    public static final int FAILED = 5;

    private AssetPackStatus() {
    }
}
