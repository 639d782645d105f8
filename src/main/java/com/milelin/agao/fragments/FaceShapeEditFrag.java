/*
 * Hosts a FaceView that shows a face outline over the user's picture and loads the outline bitmaps
 * from assets. When isBianshen is set it uses one fixed outline plus an optional overlay.
 * Otherwise it shows the first woman shape and then follows picks from FaceShapeSelFrag through
 * onFaceShapeSelect. The chosen gender and index are kept in one combined position so
 * getShapeMaskBitmap can later load the matching mask.
 */
package com.milelin.agao.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.milelin.agao.AbsFaceActivity;
import com.milelin.agao.R;
import com.milelin.agao.views.FaceView;
import com.milelin.base.BitmapUtil;
import com.milelin.base.WsUtil;

public class FaceShapeEditFrag extends Fragment implements FaceShapeSelFrag.FaceShapeSelectListener {

	/**
	 * shapeWidthRatio, isBianshen and needFaceOverlay are read only in onCreateView, so they must
	 * be set before the view is created.
	 */
	public float shapeWidthRatio = 0.5f;
	public boolean isBianshen = false;
	public boolean needFaceOverlay = true;
	
	public FaceView faceView;
	FrameLayout faceeditLayout;
	
	/**
	 * -1 means no shape is chosen yet; woman shapes are stored as 0 to 4 and man shapes follow
	 * them.
	 */
	public int selectfacegender = -1;
	public int selectfaceposition = -1;
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.faceshapeedit_frag,null);
		faceeditLayout = (FrameLayout) view.findViewById(R.id.faceedit_layout);
		
		faceView = new FaceView(getActivity());
		faceView.setShapeClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the outline asks the activity to pick an image only while none has been
				// selected.
				AbsFaceActivity face = (AbsFaceActivity) getActivity();
				if(!face.selectedImage) {
					face.selectImage(0);
				}				
			}
		});
		faceView.setLimitPanInFrame(false);
		faceView.shapeWidthRatio = shapeWidthRatio;
		faceeditLayout.addView(faceView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		
		if(isBianshen) {
			Bitmap drawShape = BitmapUtil.getImageFromAssetsFile(getActivity(), "shape_face.png");
			Bitmap maskShape = drawShape;
			if(drawShape == null || maskShape == null) {
				WsUtil.toastUser(getActivity(), "内存不足，请重试");
			}
			faceView.setShapeImage(drawShape, maskShape);
			
			Bitmap overlay = BitmapUtil.getImageFromAssetsFile(getActivity(), "face_overlay.png");
			if(overlay == null) {
				WsUtil.toastUser(getActivity(), "内存不足，请重试");
			}
			if(needFaceOverlay) {
				faceView.setFaceOverlayImage(overlay);
			}
		}else {
			// Shows the first woman shape by default, going through the same onFaceShapeSelect
			// used for later picks, so faceView must already exist here.
			onFaceShapeSelect(0,0);
		}
		
		return  view;
	}
	
	public Bitmap getShapeMaskBitmap() {		
		Bitmap maskBitmap = null;
		// Returns null until a shape is chosen. The subtraction undoes the offset added in
		// onFaceShapeSelect, so a stored 7 reads man mask index 2.
		if(selectfacegender>=0 && selectfaceposition >=0) {
			String assetsfile;
			if(selectfacegender == 1) {
				assetsfile = FaceShapeSelFrag.manFaceMaskShapeAssetPathes[selectfaceposition-FaceShapeSelFrag.womanFaceDrawShapeAssetPathes.length];
			}else {
				assetsfile = FaceShapeSelFrag.womanFaceMaskShapeAssetPathes[selectfaceposition];
			}
			maskBitmap = BitmapUtil.getImageFromAssetsFile(getActivity(), assetsfile);
		}
		return maskBitmap;
	}

	/**
	 * Needs faceView from onCreateView. Man picks are offset by the woman list length, so man
	 * index 2 is stored as 7, while the arrays below are still read with the raw position.
	 */
	@Override
	public void onFaceShapeSelect(int facegender,int position) {
		selectfacegender = facegender;
		selectfaceposition = position;
		if(facegender == 1) {
			selectfaceposition = selectfaceposition + FaceShapeSelFrag.womanFaceDrawShapeAssetPathes.length;
		}
		String drawassetspath = FaceShapeSelFrag.womanFaceDrawShapeAssetPathes[position];
		String maskassetspath = FaceShapeSelFrag.womanFaceDrawShapeAssetPathes[position];
		if(facegender == 1) {
			drawassetspath = FaceShapeSelFrag.manFaceDrawShapeAssetPathes[position];
			maskassetspath = FaceShapeSelFrag.manFaceDrawShapeAssetPathes[position];
		}
		// A single decode serves as both draw and mask image when the two paths are equal. The
		// view is only updated when both bitmaps loaded; otherwise a low-memory toast is shown.
		Bitmap drawShape = BitmapUtil.getImageFromAssetsFile(getActivity(), drawassetspath);
		Bitmap maskShape = drawShape;
		if(!TextUtils.equals(drawassetspath, maskassetspath)) {
			maskShape = BitmapUtil.getImageFromAssetsFile(getActivity(), maskassetspath);
		}
		if(drawShape != null && maskShape != null) {
			faceView.setShapeImage(drawShape, maskShape);
		}else {
			WsUtil.toastUser(getActivity(), "内存不足，请重试");
		}
	}

}
