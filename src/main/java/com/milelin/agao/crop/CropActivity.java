/*
 * Lets the user crop a photo whose path arrives in EXTRA_PHOTO_PATH. onCreate decodes the bitmap,
 * picks a starting aspect ratio from the image's shape and hands both to CropView. The ratio
 * buttons reframe the crop, rotate asks the view to turn the image, and the title's right button
 * returns the original path untouched. OK exports the framed region to the gallery-selected file
 * and returns that file's path in EXTRA_RESULT; exportImage shows a wait dialog and posts
 * doExportImage, with exportingImage stopping a second export from being queued.
 */
package com.milelin.agao.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;
import com.milelin.agao.AgaoConfig;
import com.milelin.agao.R;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.agao.imageloader.AbsImageLoaderAdapter;
import com.milelin.base.BaseActivity;
import com.milelin.base.BitmapUtil;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CropActivity extends BaseActivity implements View.OnClickListener {

	CropView cropView;
	TitleFrag titleFrag;
	View cancel, ok;
	View ratio34, ratio11, ratio43;
	View rotate;
	/**
	 * Holds every button so onClick can disable them all while a click is handled and enable them
	 * again afterwards.
	 */
	private List<View> views = new ArrayList<View>();
	/**
	 * Set by exportImage when it queues an export and cleared by doExportImage, so repeated OK
	 * taps queue at most one export.
	 */
	boolean exportingImage = false;
	private String photoPath;

	public static final String EXTRA_PHOTO_PATH = "photo_path";
	public static final String EXTRA_RESULT = "pic_result";
	Point loadBitmapSize;
	RelativeLayout cropLayout;

	Bitmap loadPhotoBitmap() {
		return WsUtil.loadFromFile(this, photoPath);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop);

		titleFrag = (TitleFrag) getFragmentManager().findFragmentById(
				R.id.title_frag);
		titleFrag.titleTextView.setText("裁剪");
		titleFrag.titleRightImageView.setOnClickListener(this);

		cropView = new CropView(CropActivity.this);
		cropLayout = (RelativeLayout) findViewById(R.id.croplayout);

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		cropLayout.addView(cropView, lp);

		cancel = findViewById(R.id.cancel);
		ok = findViewById(R.id.ok);
		cancel.setOnClickListener(this);
		ok.setOnClickListener(this);

		ratio34 = findViewById(R.id.ratio34);
		ratio11 = findViewById(R.id.ratio11);
		ratio43 = findViewById(R.id.ratio43);
		ratio34.setOnClickListener(this);
		ratio11.setOnClickListener(this);
		ratio43.setOnClickListener(this);

		ratio34.setSelected(true);

		rotate = findViewById(R.id.rotate);
		rotate.setOnClickListener(this);
		views.add(cancel);
		views.add(ok);
		views.add(ratio34);
		views.add(ratio11);
		views.add(ratio43);
		views.add(rotate);

		// Without a path there is nothing to load, so the activity toasts and finishes before
		// touching the view.
		photoPath = getIntent().getStringExtra(EXTRA_PHOTO_PATH);
		if (TextUtils.isEmpty(photoPath)) {
			WsUtil.toastUser(this, "加载图片失败,请重新选择图片");
			finish();
			return;
		}

		// Decoding a large photo can throw OutOfMemoryError rather than return null, so both
		// outcomes end the activity with a toast.
		try {
			Bitmap b = loadPhotoBitmap();
			if (b == null) {
				WsUtil.toastUser(this, "内存不足，请重新选择图片");
				finish();
				return;
			}

			int w = b.getWidth();
			int h = b.getHeight();
			// The width/height ratio picks the initial frame: 4000x3000 gives 1.33 > 1.2, so 4:3;
			// 1000x1000 gives 1.0 > 0.8, so 1:1; 3000x4000 gives 0.75, so the 3:4 default stays.
			float ratio = (float) w / h;

			// All three buttons are cleared first so exactly one ends up selected, matching the
			// ratio passed to the view.
			int[] uratio = CropView.RATIO_3_4;
			ratio34.setSelected(false);
			ratio11.setSelected(false);
			ratio43.setSelected(false);

			if (ratio > 1.2) {
				uratio = CropView.RATIO_4_3;
				ratio43.setSelected(true);
			} else if (ratio > 0.8) {
				uratio = CropView.RATIO_1_1;
				ratio11.setSelected(true);
			} else {
				ratio34.setSelected(true);
			}

			// If the view is not measured yet, setAspectRatio stores the ratio but leaves the
			// image position unset.
			cropView.setZoomBitmapAndInitRatio(b, uratio);
		} catch (OutOfMemoryError e) {
			WsUtil.onOutOfMemory();
			WsUtil.toastUser(this, "内存不足，请重新选择图片");
			finish();
			return;
		}
		WsUtil.err("CropActivity loadBitmapSize:(" + loadBitmapSize);
	}

	@Override
	public void onClick(View v) {

		// Clicks are handled synchronously, so the buttons are re-enabled as soon as this method
		// returns, even though rotation and export are still running.
		for (int i = 0; i < views.size(); i++) {
			views.get(i).setEnabled(false);
		}

		int id = v.getId();
		if (id == ratio34.getId()) {
			ratio34.setSelected(true);
			ratio11.setSelected(false);
			ratio43.setSelected(false);
			cropView.setAspectRatio(CropView.RATIO_3_4);
		} else if (id == ratio11.getId()) {
			ratio34.setSelected(false);
			ratio11.setSelected(true);
			ratio43.setSelected(false);
			cropView.setAspectRatio(CropView.RATIO_1_1);
		} else if (id == ratio43.getId()) {
			ratio34.setSelected(false);
			ratio11.setSelected(false);
			ratio43.setSelected(true);
			cropView.setAspectRatio(CropView.RATIO_4_3);
		} else if (id == cancel.getId()) {
			finish();
		} else if (id == ok.getId()) {
			exportImage();
		} else if (id == titleFrag.titleRightImageView.getId()) {
			Intent ret = new Intent();
			ret.putExtra(EXTRA_RESULT, photoPath);
			setResult(RESULT_OK, ret);
			finish();
		} else if (id == rotate.getId()) {
			// rotateImage only starts a background rotation, so the view's bitmap changes after
			// this click has finished.
			cropView.rotateImage(photoPath);
		}

		for (int i = 0; i < views.size(); i++) {
			views.get(i).setEnabled(true);
		}
	}

	/**
	 * Runs on the UI thread after the post in exportImage. A null crop closes the dialog and
	 * clears the flag so the user can retry. Otherwise the cropped bitmap overwrites the
	 * gallery-selected file and its path is returned.
	 */
	void doExportImage() {
		Bitmap b = cropView.getZoomBitmap();

		Bitmap result = cropView.newGetCroppedImage(b);
		if (result == null) {
			WaitingTask.closeDialog();
			WsUtil.toastUser(this, "内存不足，请重试");
			exportingImage = false;
		} else {
			File f = AgaoConfig.getGallerySelectedFile(this);
			AbsImageLoaderAdapter loader = AbsImageLoaderAdapter
					.createLoaderAdapter(this);
			// Evicts cached entries for the target path before overwriting it, so the image loader
			// cannot serve the pre-crop picture from disk or memory.
			loader.removeFromDiskCache(this,
					AbsImageLoaderAdapter.fileWrap(f.getAbsolutePath()));
			loader.removeFromMemCache(this,
					AbsImageLoaderAdapter.fileWrap(f.getAbsolutePath()));

			boolean saveResult = BitmapUtil.saveBitmap(result,
					f.getAbsolutePath());
			// The cropped copy is recycled once it has been written, whether or not saving
			// succeeded.
			result.recycle();
			if (saveResult) {
				cropView.recycleMainImage();
				Intent ret = new Intent();
				ret.putExtra(EXTRA_RESULT, f.getAbsolutePath());
				setResult(RESULT_OK, ret);
				finish();
			} else {
				WaitingTask.closeDialog();
				WsUtil.toastUser(this, "磁盘或内存空间不足，请重新尝试剪裁");
			}
			exportingImage = false;
		}

	}

	/**
	 * The 100 ms post lets the wait dialog appear before the crop and save run on the UI thread.
	 * While a bitmap is not yet set, the user only gets a toast.
	 */
	void exportImage() {
		if (!cropView.isZoomBitmapSeted()) {
			WsUtil.toastUser(this, "图片正在加载，请稍候..");
		} else {
			if (!exportingImage) {
				WaitingTask.showWait(this, "正在加载,请稍候..");
				exportingImage = true;
				cropView.postDelayed(new Runnable() {

					@Override
					public void run() {
						doExportImage();
					}
				}, 100);
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cropView != null) {
			// Releases the view's main bitmap when the activity is torn down.
			cropView.recycleMainImage();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports resume and pause to the analytics agent.
		MobclickAgent.onResume(this); 
	}
	@Override 
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); 
	}
	 
}
