// Stand-in for Play asset delivery (com.google.android.play.core.assetpacks.AssetPackState): one progress report of a pack.
package com.google.android.play.core.assetpacks;

/**
 * Carries no error code or transfer percentage, both of which Play's AssetPackState reports.
 */
public class AssetPackState {
    private final String name;
    private final int status;
    private final long bytesDownloaded;
    private final long totalBytesToDownload;

    AssetPackState(String name, int status, long bytesDownloaded, long totalBytesToDownload) {
        this.name = name;
        this.status = status;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytesToDownload = totalBytesToDownload;
    }

    public String name() {
        return name;
    }

    public int status() {
        return status;
    }

    public long bytesDownloaded() {
        return bytesDownloaded;
    }

    public long totalBytesToDownload() {
        return totalBytesToDownload;
    }
}
