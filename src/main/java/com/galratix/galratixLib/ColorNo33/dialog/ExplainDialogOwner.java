package com.galratix.galratixLib.ColorNo33.dialog;

import com.galratix.galratixLib.ColorNo33.viewer.ImageViewerDialog;

/**
 * Implemented by an activity that shows an ImageViewerDialog; the dialog's pages ask their
 * host for the dialog they belong to.
 */
public interface ExplainDialogOwner {
    /**
     * Pages reach their dialog only through this, so it must return the one now shown.
     */
    ImageViewerDialog getExplainDialog();
}
