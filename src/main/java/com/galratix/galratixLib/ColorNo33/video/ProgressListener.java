package com.galratix.galratixLib.ColorNo33.video;

/**
 * Receives the progress of a video run in percent (0 to 100). PenVideoMaker's frame builders
 * report 0 to 50; the encoder reports the rest. Called on the worker thread.
 */
public interface ProgressListener {
    /**
     * Post to the main thread before touching any view, since this runs on the worker thread.
     */
    void onProgress(int percent);
}
