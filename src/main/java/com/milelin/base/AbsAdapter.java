/*
 * getView inflates the single layout only when no recycled view is offered, then always hands the
 * view to setItemView. Subclasses must therefore set every field each time. getItem returns null
 * and each item's id is its position.
 */
package com.milelin.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 列表适配器基类：每项用同一个布局，子类在 setItemView 中填充内容。
 */
public abstract class AbsAdapter extends BaseAdapter {

	protected Context mContext;
	protected int mLayoutResId;

	public AbsAdapter(Context context, int layoutResId) {
		mContext = context;
		mLayoutResId = layoutResId;
	}

	@Override
	public abstract int getCount();

	public abstract void setItemView(int position, View view);

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating against the parent without attaching gives the item the parent's
			// LayoutParams type.
			convertView = LayoutInflater.from(mContext).inflate(mLayoutResId, parent, false);
		}
		setItemView(position, convertView);
		return convertView;
	}
}
