/*
 * Shows a horizontal list whose rows pair a drawable id with a name taken from two parallel lists.
 * RecyclerView inflates each row through onCreateViewHolder and fills it in onBindViewHolder. Each
 * row's holder sends a tap to onItemClick with the row's position.
 */
package com.galratix.galratixLib.ColorNo33.colorlist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galratix.ColorNo33_poupelle.R;

import java.util.List;

public class ColorListAdapter extends RecyclerView.Adapter<ColorListAdapter.ColorViewHolder> {

    /**
     * These two lists run in parallel, so row n shows imageIds at n and names at n.
     */
    private List<Integer> imageIds;
    private List<String> names;
    private LayoutInflater inflater;

    public ColorListAdapter(Context context, List<Integer> imageIds, List<String> names) {
        this.inflater = LayoutInflater.from(context);
        this.imageIds = imageIds;
        this.names = names;
    }

    @Override
    public int getItemCount() {
        // The row count comes from names, so imageIds needs at least as many entries or binding a
        // row throws.
        return names.size();
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        int imageId = imageIds.get(position);
        String name = names.get(position);
        // The drawable is set as the icon view's background, not as an image source.
        holder.iconView.setBackgroundResource(imageId);
        holder.labelView.setText(name);
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.horizontal_recyclerview_item, parent, false);

        return new ColorViewHolder(view);
    }

    // Expected to be overridden by users of this adapter
    public void onItemClick(View caller, int position) {
        throw null;
    }

    public class ColorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        View iconView;
        TextView labelView;
        ColorViewHolder(View convertView) {
            super(convertView);
            iconView = convertView.findViewById(R.id.colorView);
            labelView = (TextView) convertView.findViewById(R.id.tvAnimalName);
            convertView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current position, which can be
            // RecyclerView.NO_POSITION while the list is being updated.
            onItemClick(view, getAdapterPosition());
        }
    }
}
