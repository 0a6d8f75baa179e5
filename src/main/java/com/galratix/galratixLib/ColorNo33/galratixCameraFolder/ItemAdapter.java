/*
 * Draws each row of the colour list from the shared preview's state. Row position is the palette
 * index. The swatch shows the colour after any change, and the check mark shows whether that index
 * is selected.
 */
package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.galratix.ColorNo33_poupelle.R;

/**
 * Rows of the multi-select colour list: a swatch of the palette colour (as currently changed)
 * and its index, checked when the index is in zoomPreview.selectedColors.
 */
class ItemAdapter extends ArrayAdapter<String> {
    /**
     * Only its zoomPreview is read, on every getView, so a redrawn row shows the preview's current
     * palette, changes and selection.
     */
    private final PreviewLongClickListener listener;
    private final int layoutId;

    ItemAdapter(PreviewLongClickListener listener, Context context, int layoutId, String[] items) {
        super(context, layoutId, items);
        this.listener = listener;
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; every view in it is set again below, so no state from
        // the row's earlier position remains.
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }
        Zoom_preview preview = listener.zoomPreview;
        // Rows are matched to palette entries by position, so items must follow the order of
        // preview.palette.
        int color = preview.palette.get(position);
        // changedColors is keyed by the original palette colour; when no change is recorded the
        // original is shown.
        if (preview.changedColors != null && preview.changedColors.containsKey(color)) {
            color = preview.changedColors.get(color);
        }
        row.findViewById(R.id.listItemColor).setBackgroundColor(color);
        CheckedTextView text = (CheckedTextView) row.findViewById(R.id.listItemCheck);
        text.setText(getItem(position));
        // A null selection set means no row is checked.
        text.setChecked(preview.selectedColors != null && preview.selectedColors.contains(position));
        return row;
    }
}
