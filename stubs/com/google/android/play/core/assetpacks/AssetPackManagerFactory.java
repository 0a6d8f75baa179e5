// Stand-in for Play asset delivery (com.google.android.play.core.assetpacks.AssetPackManagerFactory), which no registry here serves.
// Hands out one AssetPackManager per application; see AssetPackManager for how packs are delivered.
package com.google.android.play.core.assetpacks;

import android.content.Context;

public class AssetPackManagerFactory {
    private static AssetPackManager instance;

    public static synchronized AssetPackManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AssetPackManager(context.getApplicationContext());
        }
        return instance;
    }
}
