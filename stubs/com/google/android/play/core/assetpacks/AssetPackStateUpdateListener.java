// Stand-in for Play asset delivery (com.google.android.play.core.assetpacks.AssetPackStateUpdateListener).
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
