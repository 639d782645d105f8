/*
 * Feeds a list of filter previews to an item_filter row layout, showing each entry's image and
 * title and marking at most one row as selected. setData swaps the list and clears the selection,
 * and select moves the selection. Both trigger a full redraw through notifyDataSetChanged, and
 * setViewHolder applies the selected state while binding each row.
 */
package com.milelin.agao.filter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.milelin.agao.R;
import com.milelin.base.AbsViewHolderAdapter;

import java.util.List;

public class FilterAdapter extends AbsViewHolderAdapter {

    private List<FilterEffect> filterEffects;
    /**
     * -1 means no row is selected, so no title is marked until select is called.
     */
    private int selectedIndex = -1;

    public FilterAdapter(final Context context) {
        super(context, R.layout.item_filter);
    }

    public void setData(final List<FilterEffect> filterEffects) {
        this.filterEffects = filterEffects;
        selectedIndex = -1;
        notifyDataSetChanged();
    }

    public void select(int index) {
        // Choosing the row that is already selected returns without a redraw.
        if (index == selectedIndex || (index < 0 && index >= filterEffects.size())) {
            return;
        }
        selectedIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Reads the list from setData directly, so data must be set before the adapter is asked
        // for rows.
        return filterEffects.size();
    }

    @Override
    public Object getItem(int position) {
        return filterEffects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public AbsViewHolderAdapter.ViewHolder generateViewHolder(View convertView) {
        return new EffectHolder(convertView);
    }

    @Override
    public void setViewHolder(int position, View convertView, ViewHolder viewHolder, boolean iscreate) {
        EffectHolder holder = (EffectHolder) viewHolder;

        holder.bindData(filterEffects.get(position));
        // Only the title view carries the selected state; the preview image is left unselected.
        holder.filterName.setSelected(position == selectedIndex);
    }

    class EffectHolder extends AbsViewHolderAdapter.ViewHolder {
        ImageView filteredImg;
        TextView filterName;

        public EffectHolder(final View view) {
            filteredImg = (ImageView) view.findViewById(R.id.effect);
            filterName = (TextView) view.findViewById(R.id.filter_name);
        }

        public void bindData(FilterEffect filter) {
            filteredImg.setImageResource(filter.getResId());
            filterName.setText(filter.getTitle());
        }

    }
}
