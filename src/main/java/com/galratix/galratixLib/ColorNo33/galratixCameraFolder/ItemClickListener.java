/*
 * Keeps the preview's selected palette positions in step with taps on the list.
 */
package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;

import com.galratix.ColorNo33_poupelle.R;

/**
 * A tap on a row of the colour list toggles that palette index in zoomPreview.selectedColors.
 */
class ItemClickListener implements AdapterView.OnItemClickListener {
    final PreviewLongClickListener listener;
    final AlertDialog dialog;

    ItemClickListener(PreviewLongClickListener listener, AlertDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        boolean selected;
        if (listener.zoomPreview.selectedColors.contains(position)) {
            listener.zoomPreview.selectedColors.remove(position);
            selected = false;
        } else {
            listener.zoomPreview.selectedColors.add(position);
            selected = true;
        }
        // The tapped row's check is set directly, so it changes without a reload; when rows are
        // rebuilt, ItemAdapter reads the same selection set.
        if (view != null) {
            ((CheckedTextView) view.findViewById(R.id.listItemCheck)).setChecked(selected);
        }
    }
}
