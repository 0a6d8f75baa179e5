/*
 * Handles OK in the color choice dialog that PreviewLongClickListener builds: it marks the label
 * as checked when any color was chosen, then closes the dialog.
 */
package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;

import com.galratix.ColorNo33_poupelle.R;

/**
 * ダイアログの OK ボタン
 */
class ConfirmClickListener implements DialogInterface.OnClickListener {
    /**
     * Gives access to the preview and the label of the long press that opened the dialog.
     */
    final PreviewLongClickListener listener;

    ConfirmClickListener(PreviewLongClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The label changes only when at least one color was chosen; the dialog closes either way.
        if(0 < this.listener.zoomPreview.selectedColors.size()) {

            this.listener.textView.setBackgroundColor(
                    ContextCompat.getColor(this.listener.zoomPreview.activity.getApplicationContext(), R.color.tra));
            this.listener.textView.setText(this.listener.zoomPreview.activity.getString(R.string.alertDialog_common_checked));
        }
        dialogInterface.dismiss();
    }
}
