package com.milelin.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 带 ViewHolder 的列表适配器基类。新建的项由 generateViewHolder 建立 holder 并存入 tag，之后
 * 每次都交给 setViewHolder 填充；isCreate 表示该项是否刚刚创建。
 */
public abstract class AbsViewHolderAdapter extends BaseAdapter {

	public static class ViewHolder {
	}

	protected Context mContext;
	protected int mLayoutResId;

	public AbsViewHolderAdapter(Context context, int layoutResId) {
		mContext = context;
		mLayoutResId = layoutResId;
	}

	public abstract ViewHolder generateViewHolder(View convertView);

	public abstract void setViewHolder(int position, View convertView, ViewHolder viewHolder, boolean isCreate);

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The layout is inflated against the parent, so the item gets the parent's kind of
	 * LayoutParams (AbsListView.LayoutParams in a grid).
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		boolean isCreate = convertView == null;
		if (isCreate) {
			convertView = LayoutInflater.from(mContext).inflate(mLayoutResId, parent, false);
			holder = generateViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		setViewHolder(position, convertView, holder, isCreate);
		return convertView;
	}
}
