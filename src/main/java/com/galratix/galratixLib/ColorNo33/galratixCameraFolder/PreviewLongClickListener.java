/*
 * On a long press of the preview, opens a dialog listing one entry per palette color. The entries
 * use ItemAdapter, taps go to ItemClickListener, and OK goes to ConfirmClickListener. The
 * preview's selectedColors set is shared with those handlers and emptied before each dialog.
 */
package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.galratix.ColorNo33_poupelle.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * プレビュー画面長押しリスナ
 */
class PreviewLongClickListener implements View.OnLongClickListener {
    final Zoom_preview zoomPreview;
    final TextView textView;

    PreviewLongClickListener(Zoom_preview zoomPreview, TextView textView) {
        this.zoomPreview = zoomPreview;
        this.textView = textView;
    }

    @Override
    public boolean onLongClick(View view) {
        // Long presses do nothing unless useLastClicked is set, but they are still consumed
        // because true is returned.
        if(this.zoomPreview.useLastClicked) {
            ArrayList<String> maskItems = new ArrayList<>();
            // There is one row per palette entry, labelled by its index; a palette of three gives
            // rows 0, 1 and 2.
            for(int i = 0; i < this.zoomPreview.palette.size(); i++) {
                maskItems.add(String.valueOf(i));
            }

            // The selection is created or emptied before each dialog, so the OK handler counts
            // only this dialog's picks.
            if(null == this.zoomPreview.selectedColors) {
                this.zoomPreview.selectedColors = new HashSet<>();
            } else {
                this.zoomPreview.selectedColors.clear();
            }

            ItemAdapter adapter = new ItemAdapter(this,
                    this.zoomPreview.activity.getApplicationContext(),
                    R.layout.alertdialog_custom_listitem_multi,
                    maskItems.toArray(new String[0]));

            //アラートダイアログ生成
            AlertDialog dialog = new AlertDialog.Builder(this.zoomPreview.activity)
                    .setAdapter(adapter, null)
                    .setPositiveButton(this.zoomPreview.activity.getString(R.string.alertDialog_common_ok), new ConfirmClickListener(this))
                    .setNegativeButton(this.zoomPreview.activity.getString(R.string.alertDialog_common_cancel), null)
                    .create();
            dialog.getListView().setItemsCanFocus(false);
            // Multiple choice lets several rows be checked, and the item click listener set next
            // receives each row tap.
            dialog.getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            dialog.getListView().setOnItemClickListener(new ItemClickListener(this, dialog));
            dialog.show();

        }
        return true;
    }
}
