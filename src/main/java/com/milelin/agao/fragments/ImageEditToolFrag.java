/*
 * Builds the image-edit toolbar: a cancel icon, a confirm icon, a row of four root category items,
 * a horizontal subcategory list, and a resource list that lives in the host activity. Clicks go to
 * an ImageEditToolbarClickListener. For category and subcategory items, the listener's boolean
 * result decides whether the highlight moves. showSubCatlist and showSucaiTypeList swap the
 * category row and the subcategory list. onCreateView caches its root view and creates both
 * adapters, so any method that reads subAdapter or resAdapter, except setResList, needs
 * onCreateView to have run first.
 */
package com.milelin.agao.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meetme.android.horizontallistview.HorizontalListView;
import com.milelin.agao.AgaoConfig;
import com.milelin.agao.ImgEditResAdapter;
import com.milelin.agao.ImgEditSubcatAdapter;
import com.milelin.agao.R;
import com.milelin.agao.beans.Sucai;
import com.milelin.agao.beans.SucaiCat;
import com.milelin.agao.beans.SucaiCatList;
import com.milelin.base.views.LoadingImageView;

import java.util.HashMap;
import java.util.List;

public class ImageEditToolFrag extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		HorizontalListView.OnScrollStateChangedListener {

	View rootView;
	public LoadingImageView chaImageView;
	public ImageView gouImageView;
	public LinearLayout linearContainer;
	public HorizontalListView subcatListView;
	public HorizontalListView resListView;

	public ImgEditResAdapter resAdapter;

	ImageEditToolbarClickListener toolbarClickListener;
	public ImgEditSubcatAdapter subAdapter;
	/**
	 * Reads the list held by the subcategory adapter, which exists only after onCreateView.
	 */
	public SucaiCatList getSubCatlist(){
		return subAdapter.subCatlist;
	}
	
	/**
	 * Changes the item background colour used by the resource adapter and redraws every visible
	 * item.
	 */
	public void setResBgColorResId(int resid){
		resAdapter.itemColorResId = resid;
		resAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Position 0 of the subcategory list is the recommended entry, so subcatselpos counts it:
	 * position n means subcats[n-1].
	 */
	public void showSubCatlist(SucaiCatList subCatlist,int subcatselpos){
		subAdapter.subCatlist = subCatlist;
		subAdapter.subcatSelPos = subcatselpos;
		subAdapter.notifyDataSetChanged();
		
		linearContainer.setVisibility(View.GONE);
		subcatListView.setVisibility(View.VISIBLE);
	}
	
	public void showSucaiTypeList(){		
		linearContainer.setVisibility(View.VISIBLE);
		subcatListView.setVisibility(View.GONE);
	}
	
	/**
	 * The order must match the drawables array in setRootCatItems and the index tags passed to
	 * onSucaiTypeItemClick: index 0 is "bg", index 3 is "sticker".
	 */
	public final static String [] ShowRootCatNames = {"bg","person","word","sticker"};
	
	/**
	 * Creates the adapter on demand so this can be called before onCreateView, then replaces its
	 * list and refreshes it.
	 */
	public void setResList(List<Sucai> sucais) {
		if (resAdapter == null) {
			resAdapter = new ImgEditResAdapter(getActivity());			
		}
		resAdapter.resList = sucais;
		resAdapter.notifyDataSetChanged();		
	}
	public List<Sucai> getResList(){
		return resAdapter.resList;
	}

	public void setImageEditToolbarClickListener(
			ImageEditToolbarClickListener toolbarClickListener) {
		this.toolbarClickListener = toolbarClickListener;
	}
	
	public void refreshImageList(){
		resAdapter.notifyDataSetChanged();
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is cached in rootView, so later calls return the same view with its
		// adapters and listeners already wired.
		if (rootView == null) {
			View view = inflater.inflate(R.layout.imageedit_toolbar, null);

			resAdapter = new ImgEditResAdapter(getActivity());

			// This list is looked up in the activity's view hierarchy, not in the inflated
			// toolbar, so the activity layout must already hold that id.
			if (resListView == null) {
				resListView = (HorizontalListView) getActivity().findViewById(
						R.id.imgedit_imgitemlistview);
			}
			resListView.setAdapter(resAdapter);
			resListView.setOnItemClickListener(this);
			resListView.setOnScrollStateChangedListener(this);

			chaImageView = (LoadingImageView) view
					.findViewById(R.id.imageedit_toolbar_cha);
			gouImageView = (ImageView) view
					.findViewById(R.id.imageedit_toolbar_gou);
			linearContainer = (LinearLayout) view
					.findViewById(R.id.imageedit_toolbar_container);
			
			subcatListView = (HorizontalListView)view.findViewById(R.id.imgedit_subcatlistview);
			subcatListView.setOnItemClickListener(this);
			subAdapter = new ImgEditSubcatAdapter(getActivity());
			subcatListView.setAdapter(subAdapter);

			chaImageView.setOnClickListener(this);
			gouImageView.setOnClickListener(this);
			// Must come after linearContainer is assigned, because setRootCatItems clears and
			// fills it.
			setRootCatItems();

			rootView = view;
		}
		return rootView;
	}

	@SuppressLint("InflateParams")
	public void setRootCatItems() {
		this.linearContainer.removeAllViews();
		HashMap<String, String> map = AgaoConfig.getSucaiTypeTitleMap();
		// Display titles come from the config map by key; a missing key leaves a null title.
		String [] shownames = new String [ShowRootCatNames.length];
		for(int i=0;i<shownames.length;i++)
			shownames[i] = map.get(ShowRootCatNames[i]);
		final int[] drawables = { R.drawable.imgedit_bg,
				R.drawable.imgedit_person, R.drawable.imgedit_text,
				R.drawable.imgedit_pic };
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// A weight of 1 on every item splits the row width equally among the four items.
		params.weight = 1;
		for (int i = 0; i < shownames.length; i++) {
			View view = inflater.inflate(R.layout.imageedit_toolbar_text_item,
					null);
			// Every root item shares the layout id as its view id so onClick can match them all
			// with one case; the tag set below tells them apart.
			view.setId(R.layout.imageedit_toolbar_text_item);
			view.setOnClickListener(this);
			view.setTag(i);
			TextView tv = (TextView) view
					.findViewById(R.id.imageedit_toolbar_main_tv);
			ImageView iv = (ImageView) view
					.findViewById(R.id.imageedit_toolbar_main_iv);
			tv.setText(shownames[i]);
			iv.setImageResource(drawables[i]);

			this.linearContainer.addView(view, params);
		}
	}

	/**
	 * Selects the container child at idx and its direct children, and deselects all others; an
	 * out-of-range idx clears every item.
	 */
	public void setTextItemSelect(int idx) {
		for (int i = 0; i < this.linearContainer.getChildCount(); i++) {
			ViewGroup view = (ViewGroup) this.linearContainer.getChildAt(i);
			view.setSelected(i == idx);
			for (int j = 0; j < view.getChildCount(); j++) {
				View sub = view.getChildAt(j);
				sub.setSelected(i == idx);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.imageedit_toolbar_cha:
			if (this.toolbarClickListener != null)
				this.toolbarClickListener.onImageChaClick();
			break;
		case R.id.imageedit_toolbar_gou:
			if (this.toolbarClickListener != null)
				this.toolbarClickListener.onImageGouClick();
			break;
		case R.layout.imageedit_toolbar_text_item:
			// The tag is the index given in setRootCatItems.
			int tag = (Integer) v.getTag();
			if (this.toolbarClickListener != null) {
				boolean ok = this.toolbarClickListener
						.onSucaiTypeItemClick(tag);
				// The highlight moves only when the listener accepts the category.
				if (ok) {
					setTextItemSelect(tag);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == resListView) {
			Sucai sucai = resAdapter.resList.get(position);
			if (this.toolbarClickListener != null) {
				this.toolbarClickListener.onImageItemClick(sucai);
			}
		}else if (parent == subcatListView){
		
			// Position 0 maps to the recommended category; any other position maps to
			// subcats[position-1], so position 3 picks subcats index 2.
			SucaiCat cat = SucaiCat.recommSucaiCat();
			if (position>0)
				cat = subAdapter.subCatlist.subcats.get(position-1);			
			if (this.toolbarClickListener != null) {
				boolean ok = this.toolbarClickListener.onSubCatItemClick(position,cat);
				if (ok) {
					subAdapter.subcatSelPos = position;
					subAdapter.notifyDataSetChanged();
				}
			}
		}

	}

	@Override
	public void onScrollStateChanged(
			HorizontalListView.OnScrollStateChangedListener.ScrollState scrollState) {
		switch (scrollState) {
		case SCROLL_STATE_IDLE:
			break;
		default:
			break;
		}

	}

	/**
	 * For the two boolean callbacks, true tells the fragment to move its selection highlight to
	 * the clicked item.
	 */
	public interface ImageEditToolbarClickListener {
		boolean onSucaiTypeItemClick(int position);
		boolean onSubCatItemClick(int position,SucaiCat subcat);
		

		void onImageItemClick(Sucai sucai);

		void onImageChaClick();

		void onImageGouClick();
	}

}
