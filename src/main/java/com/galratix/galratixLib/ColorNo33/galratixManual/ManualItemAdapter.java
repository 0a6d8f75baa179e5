/*
 * Supplies list rows that show a ManualItem's bitmap next to its title. Each row layout is
 * inflated once, and a ViewHolder stored as its tag lets recycled rows skip the findViewById
 * lookups.
 */
package com.galratix.galratixLib.ColorNo33.galratixManual;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galratix.ColorNo33_poupelle.R;

import java.util.List;

public class ManualItemAdapter extends ArrayAdapter<ManualItem> {

	private LayoutInflater inflater;

    public ManualItemAdapter(Context context, List<ManualItem> items) {
        // Resource id 0 is passed because getView inflates its own row layout, so the superclass
        // only keeps the item list.
        super(context, 0, items);
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ManualItem item = getItem(position);

        ViewHolder holder;
        // With no recycled row to reuse, a new row is inflated and its two child views are cached
        // in a holder.
        if(convertView == null) {
            convertView = this.inflater.inflate(R.layout.my_list_item_with_fig, null);

            TextView title = (TextView)convertView.findViewById(R.id.txt);

            holder = new ViewHolder();
            holder.title = title;
            holder.image = (ImageView)convertView.findViewById(R.id.item_image);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Both views are set on every call, because a recycled row still shows the image and title
        // of whatever item it held before.
        holder.image.setImageBitmap(item.getImage());
        holder.title.setText(item.getTitle());

        return convertView;

    }

    static class ViewHolder {
        TextView title;
        ImageView image;
    }

}
