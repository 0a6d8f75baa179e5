package com.galratix.galratixLib.ColorNo33.dialog;

/**
 * Implemented by an activity that hosts a LicenseDialog or VideoDialog; the dialog calls
 * onDialogDismissed when it is closed.
 */
public interface ExplainDialogListener {
    void onDialogDismissed();
}
