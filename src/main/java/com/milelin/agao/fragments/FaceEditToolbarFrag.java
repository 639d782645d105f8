/*
 * Builds a three-part editing toolbar: a row of category buttons built by setCatLists, a
 * horizontal list of subcategories headed by a fixed recommended entry, and a horizontal list of
 * Sucai items. Each tap goes to the registered FaceEditToolbarItemClickListener with the list's
 * view id, the position and the item. The selection changes only when the listener returns true or
 * no listener is set. Views and adapters are created in onCreateView, which then calls
 * onViewInited, so the host should feed data through setCatLists, setSubCats and setItemList from
 * that callback or later.
 */
package com.milelin.agao.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meetme.android.horizontallistview.HorizontalListView;
import com.milelin.agao.ImgEditResAdapter;
import com.milelin.agao.R;
import com.milelin.agao.beans.Sucai;
import com.milelin.agao.beans.SucaiCat;
import com.milelin.agao.beans.SucaiCatList;
import com.milelin.agao.views.IndicatorSplitView;
import com.milelin.base.AbsAdapter;
import com.milelin.base.bean.FaceCatBean;

import java.util.List;

public class FaceEditToolbarFrag extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	
	/**
	 * onViewInited fires after onCreateView has built the views and adapters; the boolean from the
	 * click callback decides whether the tapped entry becomes selected.
	 */
	public static interface FaceEditToolbarItemClickListener {
		void onViewInited();
		boolean onFaceEditToolbarItemClick(int listviewid,int position,Object itemdata);
	}

	FaceEditToolbarItemClickListener listener;
	public void setFaceEditToolbarItemClickListener(FaceEditToolbarItemClickListener itemClickListener) {
		this.listener = itemClickListener;
	}
	
	HorizontalListView subcatListView;
	View topcatLayout;
	LinearLayout catLayout;
	
	int topcatVisiable = View.VISIBLE;
	/**
	 * Before onCreateView the value is only stored, and onCreateView applies it once the layout is
	 * inflated.
	 */
	public void setTopcatLayoutVisiable(int visiable) {
		if(topcatLayout != null) {
			topcatLayout.setVisibility(visiable);
		}else {
			topcatVisiable = visiable;
		}
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.faceedit_toolbarfrag,null);
		subcatListView = (HorizontalListView) view.findViewById(R.id.faceedit_subcatlistview);
		topcatLayout = view.findViewById(R.id.faceedit_topcatlayout);
		imgItemListView = (HorizontalListView) view.findViewById(R.id.faceedit_miditemlistview);
		catLayout = (LinearLayout)view.findViewById(R.id.faceedit_catlayout);
		
		topcatLayout.setVisibility(topcatVisiable);
		
		subcatAdapter = new FaceEditSubcatAdapter(getActivity());
		imgAdapter = new ImgEditResAdapter(getActivity());
		subcatListView.setAdapter(subcatAdapter);
		imgItemListView.setAdapter(imgAdapter);
		
		subcatListView.setOnItemClickListener(this);
		imgItemListView.setOnItemClickListener(this);
		if(listener != null) {
			listener.onViewInited();
		}
	
		return view;
	}

	
	int catSelpos;
	/**
	 * Marks the category at pos as selected along with its direct children, so the text and icon
	 * inside each item follow the item's state; deeper descendants are not touched.
	 */
	void setCatItemSelect(int pos) {
		catSelpos = pos;
		for (int i = 0; i < catLayout.getChildCount(); i++) {
			View view = catLayout.getChildAt(i);
			view.setSelected(i == pos);
			if(view instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup)view;
				for (int j = 0; j < vg.getChildCount(); j++) {
					View child = vg.getChildAt(j);
					child.setSelected(i == pos);
				}
			}
		}
		imgAdapter.notifyDataSetChanged();
	}
	
	List<FaceCatBean> catItems;
	/**
	 * Rebuilds the category row from scratch. Each item gets equal width through weight 1, its
	 * index as tag, and the layout id as its view id so onClick can recognise it.
	 */
	@SuppressLint("InflateParams")
	public void setCatLists(List<FaceCatBean> items,int selpos) {
		catItems = items;
		catSelpos = selpos;
		catLayout.removeAllViews();
		LinearLayout.LayoutParams laypout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
		laypout.weight = 1;
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		for (int i = 0; i < items.size(); i++) {
			View view = inflater.inflate(R.layout.faceedit_cat_item,null);
			TextView tv = (TextView) view.findViewById(R.id.faceedit_botcat_tv);
			tv.setText(items.get(i).title);
			tv.setSelected(i==selpos);
			view.setSelected(i==selpos);
			ImageView imgView = (ImageView)view.findViewById(R.id.faceedit_botcat_iv);
			imgView.setImageResource(items.get(i).resid);
			imgView.setSelected(i==selpos);
			catLayout.addView(view,laypout);
			view.setId(R.layout.faceedit_cat_item);
			view.setTag(i);
			view.setOnClickListener(this);
		}
	}
	
	/**
	 * Stores the selection before notifying, since the adapter reads subcatItems and subcatSelpos
	 * while redrawing; selpos counts the recommended entry as position 0.
	 */
	public void setSubCats(SucaiCatList items,int selpos) {
		subcatSelpos = selpos;
		subcatItems = items;
		subcatAdapter.notifyDataSetChanged();
	}
	
	int subcatSelpos;
	public SucaiCatList subcatItems;
	public SucaiCatList getSubCats() {
		return subcatItems;
	}
	
	FaceEditSubcatAdapter subcatAdapter;
	HorizontalListView imgItemListView;
	ImgEditResAdapter imgAdapter;
	
	/**
	 * Returns the list the item adapter is drawing from, not a copy.
	 */
	public List<Sucai> getMidItemList() {
		return imgAdapter.resList;
	}

	public void setItemList(List<Sucai> sucais) {
		imgAdapter.resList = sucais;
		imgAdapter.notifyDataSetChanged();
	}
	
	class FaceEditSubcatAdapter extends AbsAdapter {
		public FaceEditSubcatAdapter(Context context) {
			super(context, R.layout.faceedit_subcat_item);
		}

		@Override
		public int getCount() {
			// Position 0 is the recommended entry, so three subcategories give a count of 4, and a
			// missing list still yields the single recommended row.
			return (subcatItems != null && subcatItems.subcats != null)?subcatItems.subcats.size()+1:1;
		}


		@Override
		public void setItemView(int position, View view) {
			SucaiCat cat = SucaiCat.recommSucaiCat();
			// Shifts by one to skip the recommended entry: position 2 reads subcats[1].
			if(position > 0) {
				cat = subcatItems.subcats.get(position-1);
			}
			TextView tv = (TextView)view.findViewById(R.id.faceedit_subcat_tv);
			IndicatorSplitView split = (IndicatorSplitView)view.findViewById(R.id.faceedit_subcat_split);
			int linewidth = getResources().getDimensionPixelSize(R.dimen.indicator_split_line_width);
			split.setLinewidth(linewidth);
			tv.setText(cat.name);
			tv.setSelected(position == subcatSelpos);
			split.setSelected(position == subcatSelpos);
		}
	}
	

	@Override
	public void onClick(View v) {
		if(v.getId() == R.layout.faceedit_cat_item) {
			int pos = (Integer)v.getTag();
			// Tapping the selected category again does nothing and does not reach the listener.
			if(pos == catSelpos) return;
			boolean allow = true;
			if(listener != null) {
				allow = listener.onFaceEditToolbarItemClick(R.id.faceedit_catlayout, pos, catItems.get(pos));
			}
			if(allow) {
				setCatItemSelect(pos);
			}
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		boolean allow = true;
		if(parent == subcatListView) {
			// Uses the same index shift as the adapter: position 0 sends the recommended category,
			// and later positions send subcats[pos-1].
			if(subcatSelpos == pos) return;
			SucaiCat cat = SucaiCat.recommSucaiCat();
			if(pos > 0) {
				cat = subcatItems.subcats.get(pos-1);
			}
			if(listener != null) {
				allow = listener.onFaceEditToolbarItemClick(R.id.faceedit_subcatlistview, pos, cat);
			}
			if(allow) {
				subcatSelpos = pos;
				subcatAdapter.notifyDataSetChanged();
			}
		}else if(parent == imgItemListView) {
			// Item taps are forwarded every time, even for the same item, and no selected index is
			// kept here; an allowed tap only refreshes the list.
			if(listener != null) {
				allow = listener.onFaceEditToolbarItemClick(R.id.faceedit_miditemlistview, pos, imgAdapter.resList.get(pos));
			}
			if(allow) {
				imgAdapter.notifyDataSetChanged();
			}
		}
	}
	
}
