/*
 * Shows a woman/man toggle above a row of five face-shape thumbnails and reports the picked gender
 * and index to faceSelListener. The view hierarchy is built once and kept in rootView, so later
 * onCreateView calls return the same views and selection. Switching gender swaps the thumbnails
 * and resets the pick to index 0. Each pick, including that reset and the initial one during
 * onCreateView, goes through shapeViewIdxClick, which updates the selected states before calling
 * the listener. FaceShapeEditFrag indexes the static asset path and resource id arrays with the
 * positions sent here.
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

import com.milelin.agao.R;

/**
 * 脸型选择
 */
public class FaceShapeSelFrag extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener {
	
	public static interface FaceShapeSelectListener {
		void onFaceShapeSelect(int facegender,int position);
	}
	
	/**
	 * Must be set before onCreateView to receive the initial index-0 pick made while the layout is
	 * built.
	 */
	public FaceShapeSelectListener faceSelListener;
	
	/**
	 * Each gender has matching draw, mask and thumbnail arrays, all of the same length and indexed
	 * by the same shape position.
	 */
	public static String[] manFaceMaskShapeAssetPathes = {
		"boyheads/boydraw1_mask.png","boyheads/boydraw2_mask.png","boyheads/boydraw3_mask.png","boyheads/boydraw4_mask.png","boyheads/boydraw5_mask.png"
    };
	
	public static String[] womanFaceMaskShapeAssetPathes = {
		"girlheads/girldraw1_mask.png","girlheads/girldraw2_mask.png","girlheads/girldraw3_mask.png","girlheads/girldraw4_mask.png","girlheads/girldraw5_mask.png"
    };
	
	public static String[] manFaceDrawShapeAssetPathes = {
		"boyheads/boydraw1.png","boyheads/boydraw2.png","boyheads/boydraw3.png","boyheads/boydraw4.png","boyheads/boydraw5.png"
    };
	
	public static String[] womanFaceDrawShapeAssetPathes = {
		"girlheads/girldraw1.png","girlheads/girldraw2.png","girlheads/girldraw3.png","girlheads/girldraw4.png","girlheads/girldraw5.png"
    };
	
	public static int[] manFaceShapeResIds = {
		R.drawable.boyshow1,R.drawable.boyshow2,R.drawable.boyshow3,R.drawable.boyshow4,R.drawable.boyshow5
	};
	
	public static int[] womanFaceShapeResIds = {
		R.drawable.girlshow1,R.drawable.girlshow2,R.drawable.girlshow3,R.drawable.girlshow4,R.drawable.girlshow5
	};
	
	LinearLayout shapeListLayout;
	/**
	 * Sized from the woman draw list, so the man thumbnail array needs at least as many entries
	 * for changeShapeSubViews.
	 */
	View[] shapeViews = new View[womanFaceDrawShapeAssetPathes.length];
	
	ImageView womanShapeImageView;
	ImageView manShapeImageView;
	
	int showFaceGender = 0;// 显示哪个性别的脸型 0:woman,1:man
	public int getShowFaceGender() {
		return showFaceGender;
	}
	
	int selPosition = 0;
	public int getSelPosition() {
		return selPosition;
	}
	
	View rootView;
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reuses the first inflated view so a recreated view keeps the current gender and
		// selection.
		if(rootView == null) {
			View view = inflater.inflate(R.layout.faceshape_toolbarfrag, null);
			view.bringToFront();
			womanShapeImageView = (ImageView)view.findViewById(R.id.faceshapesel_woman);
			manShapeImageView = (ImageView)view.findViewById(R.id.faceshapesel_man);
			womanShapeImageView.setOnClickListener(this);
			womanShapeImageView.setSelected(true);
			manShapeImageView.setOnClickListener(this);
			
			initAndSetShapeLayout(view);
			this.rootView = view;
		}
		return this.rootView;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.faceshapesel_woman:{
			manShapeImageView.setSelected(false);
			showFaceGender = 0;
			v.setSelected(true);
			changeShapeSubViews(showFaceGender);
		}break;
		case R.id.faceshapesel_man:{
			womanShapeImageView.setSelected(false);
			showFaceGender = 1;
			v.setSelected(true);
			changeShapeSubViews(showFaceGender);
		}break;
		// Thumbnail taps carry their index in the tag set by changeShapeSubViews.
		case R.id.faceshape_item_img: {
			int pos = (Integer) v.getTag();
			shapeViewIdxClick(showFaceGender, pos);
		}break;

		default:
			break;
		}
	}
	
	
	
	@SuppressLint("InflateParams")
	void initAndSetShapeLayout(View view) {
		shapeListLayout = (LinearLayout) view.findViewById(R.id.faceshape_sel_layout);
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		
		for (int i = 0; i < womanFaceDrawShapeAssetPathes.length; i++) {
			View subview = inflater.inflate(R.layout.faceshape_item,null);
			// The last item hides its divider.
			if(i==womanFaceDrawShapeAssetPathes.length-1) {
				subview.findViewById(R.id.faceshape_item_split).setVisibility(View.GONE);
			}
			shapeListLayout.addView(subview,lp);
			shapeViews[i] = subview;
		}

		changeShapeSubViews(getShowFaceGender());

	}
	
	void changeShapeSubViews(int gender) {
		int[] resids = womanFaceShapeResIds;
		if(gender == 1) {
			resids = manFaceShapeResIds;
		}
		
		// Tags and listeners are reapplied on each gender switch; the tag is what onClick reads as
		// the index.
		for (int i = 0; i < shapeViews.length; i++) {
			ImageView img = (ImageView)shapeViews[i].findViewById(R.id.faceshape_item_img);
			img.setImageResource(resids[i]);
			img.setTag(i);
			img.setOnClickListener(this);
		}
		// Every gender change falls back to the first shape and notifies the listener with it.
		shapeViewIdxClick(gender, 0);
	}
	
	void shapeViewIdxClick(int gender,int idx) {
		selPosition = idx;
		for (int i = 0; i < shapeViews.length; i++) {
			View subview = shapeViews[i];
			View layout = subview.findViewById(R.id.faceshape_item_layout);
			ImageView img = (ImageView)subview.findViewById(R.id.faceshape_item_img);
			layout.setSelected(i == idx);
			img.setSelected(i == idx);
		}
		if (faceSelListener != null) {
			faceSelListener.onFaceShapeSelect(gender, idx);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Records the position and notifies with the current gender, but leaves the items'
		// selected states as they are.
		this.selPosition = pos;
		if (faceSelListener != null) {
			faceSelListener.onFaceShapeSelect(showFaceGender, pos);
		}
	}

}
