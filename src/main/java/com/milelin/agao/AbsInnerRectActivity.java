/*
 * Puts a user's head image behind a border image (the sucai), lets the user move, scale, rotate
 * and recolor the head, and exports the composite. onCreate reads the border sucai and head path
 * from the intent and stacks three full-size layers: a touch-disabled sticker view holding the
 * head, the border image view, and a top sticker view. onResume schedules onViewPrepared, which
 * downloads or loads the border. Then onUsingSucaiImageLoaded shows it, and addHeadSucai fits the
 * head to the border's inner rect. Gestures on an empty proxy item in the top layer are forwarded
 * to the head item below, and AdjustPanHelper color changes reach the head's paint. The title's
 * save button renders the full-size composite and passes it to the subclass hooks saveExportBitmap
 * and onNextStepSavedBitmap.
 */
package com.milelin.agao;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;
import com.milelin.agao.beans.Sucai;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.agao.imageloader.ImageLoadAdapterListener;
import com.milelin.base.BaseActivity;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;
import com.milelin.base.views.FaceStickerView;
import com.milelin.base.views.FitWidthImageView;
import com.milelin.base.views.LockableScrollView;
import com.milelin.base.views.StickerItem;
import com.milelin.base.views.StickerItemChangeListener;
import com.milelin.base.views.StickerView;

import java.io.File;

public abstract class AbsInnerRectActivity extends BaseActivity implements
		View.OnClickListener,StickerItemChangeListener, AdjustPanHelper.AdjustPanListener {

	public FitWidthImageView borderView;
	public StickerView bottomStickerView;
	public StickerView topStickerView;
	/**
	 * Pixel size of the loaded border bitmap, -1 until onUsingSucaiImageLoaded sets it;
	 * addHeadSucai divides the container width by the width to map border coordinates onto the
	 * view.
	 */
	protected int borderImageWidth = -1;
	protected int borderImageHeight = -1;
	protected float sizeValue = 1;
	protected StickerItem bottomStickerItem;
	protected StickerItem topStickerItem;

	protected FrameLayout imageContainer;
	protected LockableScrollView scrollView;
	protected Sucai usingsucai;
	/**
	 * headsucai is set to null once addHeadSucai has placed the head, while preserveheadsucai
	 * keeps the same object so newExportEditingBitmap can reload the head file at export time.
	 */
	protected Sucai headsucai;
	protected Sucai preserveheadsucai;
	String sucaiType;

	protected TitleFrag titleFrag;

	protected View contentRoot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bianshen2_layout);
		sucaiType = getIntent().getStringExtra(
				"IntentParam_FaceUsingType");

		usingsucai = Sucai.fromIntent(this.getIntent());
		final String headpath = getIntent().getStringExtra(
				"IntentParam_BitmapPath");
		WsUtil.err("AbsInnerRectActivity headpath " + headpath);
		if (!TextUtils.isEmpty(headpath)) {
			// The head path is wrapped as a "touxiang" sucai with thumbnail and local path
			// pointing at the same file, so it loads through the same loadBitmap path as the
			// border.
			Sucai sc = new Sucai("");
			sc.sucaitype = "touxiang";
			sc.thumblocalpath = headpath;
			sc.localpath = headpath;
			headsucai = sc;
			preserveheadsucai = sc;
		} else {
			WsUtil.toastUser(this, "头像为空，请重试");
		}

		titleFrag = (TitleFrag) getFragmentManager().findFragmentById(
				R.id.title_frag);

		titleFrag.titleTextView.setText("试衣");
		if (TextUtils.equals(sucaiType, "guzhuang")) {
			titleFrag.titleTextView.setText("古装");
		}

		titleFrag.setRightText("保存");
		titleFrag.titleRightTextView.setOnClickListener(this);
		contentRoot = findViewById(R.id.content_root);
		scrollView = (LockableScrollView) findViewById(R.id.bianshen2_scrollview);
		scrollView.setScrollingEnabled(false);

		imageContainer = (FrameLayout) findViewById(R.id.bianshen2_image_container);

		DisplayMetrics m = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(m);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		panHelper = new AdjustPanHelper(this, this);
		getWindowManager().getDefaultDisplay().getMetrics(m);
		int h = (int) getResources().getDimension(
				R.dimen.bianshen_setting_layout_height);
		RelativeLayout.LayoutParams scaleParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, h);
		// Places the adjust panel at the bottom of the screen, 72 dp above the display's lower
		// edge, e.g. height 1920 px, density 3, panel 300 px gives 1920 - 216 - 300 = 1404.
		scaleParam.topMargin = (int) (m.heightPixels - 72 * m.density - getResources()
				.getDimension(R.dimen.bianshen_setting_layout_height));
		panHelper.scaleLayout.setLayoutParams(scaleParam);

		// Layers are added bottom to top, so the head is drawn beneath the border. Touch is
		// disabled here so every gesture lands on the top view's proxy item.
		bottomStickerView = new FaceStickerView(this);
		bottomStickerView.setEnableTouch(false);
		imageContainer.addView(bottomStickerView, params);

		borderView = new FitWidthImageView(this);
		imageContainer.addView(borderView, params);

		topStickerView = new FaceStickerView(this);
		imageContainer.addView(topStickerView, params);
		usingsucai.setLocalFileWithUrl(this);
		bottomStickerView.postInvalidate();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Scheduled only while no head item exists. The addedHeadSucai flag also blocks a second
		// head if onViewPrepared runs again.
		if (bottomStickerItem == null) {
			bottomStickerView.postDelayed(viewPrepared, 2500);
		}
	}

	/**
	 * Posted by onResume and taken back in onDestroy, so it never runs on a screen already left.
	 */
	Runnable viewPrepared = new Runnable() {
		@Override
		public void run() {
			onViewPrepared();
		}
	};

	/**
	 * Called after the border file has been downloaded; it loads the saved file and continues
	 * exactly as in the local-file branch of onViewPrepared.
	 */
	public void downloadSucaiSuccess(Sucai sc) {
		WaitingTask.showWait(this, "正在加载..");

		sc.loadBitmap(this, new ImageLoadAdapterListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				WaitingTask.closeDialog();
				onUsingSucaiImageLoaded(loadedImage);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					String failReason) {
				WaitingTask.closeDialog();
				downloadSucaiFailed(usingsucai);
			}

		});

	}

	public void downloadSucaiFailed(Sucai sc) {
		WsUtil.toastUser(this, "素材图片加载失败，请重试");
		WaitingTask.closeDialog();
	}

	// hook for subclasses once the border image is shown
	void onViewInitedSetViewPadding() {

	}

	/**
	 * A null bitmap stops the chain here, so neither the head nor the view-padding hook is
	 * applied.
	 */
	void onUsingSucaiImageLoaded(Bitmap loadedImage) {

		if (loadedImage == null) {
			WsUtil.toastUser(this, "内存不足，图片加载失败，请重试");
			return;
		} else {
			borderImageWidth = loadedImage.getWidth();
			borderImageHeight = loadedImage.getHeight();
			borderView.setImageBitmap(loadedImage);

			// Closed before addHeadSucai, whose own wait dialog stays up until the head is placed.
			WaitingTask.closeDialog();
			addHeadSucai();
			onViewInitedSetViewPadding();
		}

	}

	boolean addedHeadSucai = false;

	protected void addHeadSucai() {
		WsUtil.err("AbsInnerRectActivity addHeadSucai " + headsucai + ", "
				+ addedHeadSucai);
		// The flag is set before the asynchronous load, so repeat calls do nothing even while
		// loading. It stays true if the load fails, so no retry happens on this screen.
		if (!addedHeadSucai && headsucai != null) {
			addedHeadSucai = true;
			WaitingTask.showWait(this, "正在处理..");
			headsucai.loadBitmap(this, new ImageLoadAdapterListener() {

				@Override
				public void onLoadingFailed(String imageUri, View view,
						String failReason) {
					WsUtil.toastUser(AbsInnerRectActivity.this, "图片加载失败");
					WaitingTask.closeDialog();
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					WaitingTask.closeDialog();
					if (loadedImage == null) {
						WsUtil.toastUser(AbsInnerRectActivity.this,
								"内存不足，头像加载失败，请重试");
						return;
					}
					int w = imageContainer.getWidth();
					int h = borderView.getWidth();
					// Maps border-bitmap pixels to view pixels, e.g. a container 1080 wide showing
					// a 720-wide border gives 1.5.
					float scale = imageContainer.getWidth()
							/ (float) borderImageWidth;

					// ret holds a rotation in radians at [0], converted with toDegrees below, and
					// two scales at [1] and [2]. When it is null, the offset-based placement in
					// the else branch is used instead.
					float[] ret = usingsucai.getRotateScaleAndTransFromInnerRect(
							loadedImage, scale);
					PointF innercenter = usingsucai.getInnerRectCenter(scale);
					Matrix m = usingsucai.getInnerMatrixFromInnerRect(
							loadedImage.getWidth(), loadedImage.getHeight(),
							scale);
					WsUtil.err("Bianshen2Activity addHeadSucai innerrect: "
							+ usingsucai.innerrect);
					if (ret != null) {

						int bw = loadedImage.getWidth();
						int bh = loadedImage.getHeight();
						// One uniform scale is applied, using the larger of the two so neither
						// axis falls below what ret asks for.
						float calcScale = Math.max(ret[1], ret[2]);
						
						// The item is added at (0,0) and then moved so the bitmap's centre lands
						// on the inner-rect centre, e.g. centre (540,600) with a 400x300 head
						// gives dx 340, dy 450.
						float dx = (innercenter.x - (bw / 2));
						float dy = (innercenter.y - (bh / 2));

						bottomStickerItem = bottomStickerView.addBitImage(
								loadedImage, 1f, 0, 0,
								headsucai.judgeClickByPixel());
						bottomStickerItem.updatePos(dx, dy);
						bottomStickerItem.updateByScale(calcScale);
						bottomStickerItem.updateByAngle((float) Math
								.toDegrees(ret[0]));
						// The head uses the panel's shared paint, so adjustChange's color filter
						// shows on it directly.
						bottomStickerItem.bitmappaint = panHelper.mFacePaint;
						bottomStickerView.cancelCurrentItem();

						// empty item on top of the border that forwards edits to the bottom item
						topStickerItem = topStickerView.addEmptyBitImage(bw, bh,
								1, 0, 0, headsucai.judgeClickByPixel());
						topStickerItem.updatePos(dx, dy);
						topStickerItem.updateByScale(calcScale);
						topStickerItem.updateByAngle((float) Math.toDegrees(ret[0]));
						topStickerItem.hideMirrorButton=true;
						topStickerItem.hideDeleteButton=true;
						topStickerItem.changeListener=AbsInnerRectActivity.this;
						topStickerItem.helpRectRoundRadius=0;
						topStickerView.cancelCurrentItem();

						WsUtil.err("Bianshen2Activity addHeadSucai matrix " + m);

					} else {
						// Fallback placement centres the head on the sucai's offsets scaled to the
						// view, with the top-left clamped at 0. For example, xoffset 300 at scale
						// 1.5 with a 400-wide head gives left 450 - 200 = 250, while an offset of
						// 100 in view pixels would clamp to 0.
						int middlex = (int) (usingsucai.xoffset * scale);
						int middley = (int) (usingsucai.yoffset * scale);
						int left = Math.max(middlex - loadedImage.getWidth()
								/ 2, 0);
						int top = Math.max(middley - loadedImage.getHeight()
								/ 2, 0);

						WsUtil.err("Bianshen2Activity addHeadSucai (" + left
								+ "," + top + ")");

						bottomStickerItem = bottomStickerView.addBitImage(
								loadedImage, 1f, left, top,
								headsucai
										.judgeClickByPixel());
						bottomStickerItem.bitmappaint = panHelper.mFacePaint;
						bottomStickerView.cancelCurrentItem();

						topStickerItem = topStickerView.addEmptyBitImage(
								loadedImage.getWidth(), loadedImage.getHeight(),
								1, left, top,
								headsucai
										.judgeClickByPixel());
						topStickerItem.changeListener=AbsInnerRectActivity.this;
						topStickerItem.hideMirrorButton=true;
						topStickerItem.hideDeleteButton=true;
						topStickerItem.helpRectRoundRadius=0;

					}

					headsucai = null;
				}
			});
		}
	}

	public void onViewPrepared() {
		// If the border file is not on disk, it is first downloaded to the path given by
		// getSucaiFileWithUrl. A non-null task result counts as success.
		File file = new File(usingsucai.localpath);
		if (!file.exists()) {
			WaitingTask.showWait(this, "正在加载图片..");

			File savefile = usingsucai.getSucaiFileWithUrl(this);
			String[] urls = new String[] { usingsucai.url };
			String[] files = new String[] { savefile.getAbsolutePath() };
			ImageSaveTask task = new ImageSaveTask(this, urls, files) {
				@Override
				protected void onProgressUpdate(Integer... values) {
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					WaitingTask.closeDialog();
					if (result != null) {
						downloadSucaiSuccess(usingsucai);
					} else {
						downloadSucaiFailed(usingsucai);
					}
				}
			};
			task.execute(0);
		} else {
			WaitingTask.showWait(this, "正在处理..");
			usingsucai.loadBitmap(this, new ImageLoadAdapterListener() {

				@Override
				public void onLoadingFailed(String imageUri, View view,
						String failReason) {
					WsUtil.toastUser(AbsInnerRectActivity.this, "加载失败");
					WaitingTask.closeDialog();
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					WaitingTask.closeDialog();
					onUsingSucaiImageLoaded(loadedImage);
				}
			});
		}

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.title_right_tv:
			nextstep();
			break;
		default:
			break;
		}
	}

	/**
	 * Logs an analytics event by sucai type, then renders and saves on a background task. A null
	 * path from either step ends in the failure toast.
	 */
	protected void nextstep() {
		if (TextUtils.equals(sucaiType, "guzhuang")) {
			MobclickAgent.onEvent(this, "mmclick18");
		} else {
			MobclickAgent.onEvent(this, "mmclick23");
		}

		new WaitingTask<String>(this) {

			@Override
			@SuppressLint("SimpleDateFormat")
			protected String doInBackground(Integer... params) {
				String filepath = null;
				Bitmap bitmap = newExportEditingBitmap();
				boolean result = false;
				if (bitmap == null) {
					result = false;
				} else {
					filepath = saveExportBitmap(bitmap);
					result = !TextUtils.isEmpty(filepath);

					// The rendered bitmap is recycled right after saving, whether or not the save
					// succeeded, so only the path leaves the task.
					bitmap.recycle();
					if (!result) {
						filepath = null;
					}
				}
				return filepath;
			}

			@Override
			protected void onPostExecute(final String result) {
				super.onPostExecute(result);
				if (result != null) {

					onNextStepSavedBitmap(result);
				} else {
					WsUtil.toastUser(AbsInnerRectActivity.this,
							"内存或磁盘空间不足,请重试");
				}
			}
		}.execute(0);
	}
	
	protected abstract String saveExportBitmap(Bitmap bitmap);
	
	protected abstract void onNextStepSavedBitmap(String filepath);
	
	/**
	 * The share event key depends only on whether sucaiType is non-empty, unlike the "guzhuang"
	 * equality test in nextstep. The screen closes afterwards.
	 */
	protected void gotoShare(String result) {
		String mbkey = "newevent_shapeshare";
		if (!TextUtils.isEmpty(sucaiType)) {
			mbkey = "newevent_guzhuangshare";
		}
		AgaoHelper.opensharePage(this, result, mbkey);
		WsUtil.toastUser(this, "已保存到相册");
		finish();
	}

	/**
	 * Renders at the border's full resolution. The border file is reloaded into a canvas, and the
	 * head is reloaded from preserveheadsucai. Returns null when no head was placed or either load
	 * fails, recycling the border in the latter case.
	 */
	protected Bitmap newExportEditingBitmap() {
		if (bottomStickerItem == null) {
			return null;
		}
		Bitmap topbitmap = WsUtil.loadHighQuelityBitmap(usingsucai.localpath,
				this, true, true);
		if (topbitmap == null) {
			return null;
		} else {
			Bitmap bitmap = topbitmap;
			int vw = borderView.getMeasuredWidth();
			int vh = borderView.getMeasuredHeight();
			int bw = bitmap.getWidth();
			int bh = bitmap.getHeight();
			// View-to-bitmap factor is the square root of the area ratio, e.g. a 1080x1440 view
			// over a 2160x2880 bitmap gives sqrt(4) = 2. This matches a plain width ratio when
			// both have the same aspect.
			float scale = (float) bw * bh / (vw * vh);
			scale = (float) Math.sqrt(scale);
			Canvas canvas = new Canvas(bitmap);
			canvas.save();

			WsUtil.err("Bianshen2Activity newExportEditingBitmap scale="+scale);

			Bitmap stickerbitmap = WsUtil.loadFromFile(this, preserveheadsucai.localpath);
			if (stickerbitmap == null) {
				bitmap.recycle();
				bitmap = null;
				return null;
			}
			// The on-screen head matrix is copied and post-scaled, so the user's placement carries
			// over to bitmap coordinates without changing the live item.
			Matrix m = new Matrix(bottomStickerItem.matrix);
			m.postScale(scale, scale);
			// Copying the head's paint keeps its color filter in the export. DST_OVER then draws
			// the head only where the border has no opaque pixels.
			Paint p = new Paint(bottomStickerItem.bitmappaint);
			
			// draw the head behind the border image
			android.graphics.PorterDuffXfermode xf=new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
			p.setXfermode(xf);
			canvas.drawBitmap(stickerbitmap, m, p);
			canvas.restore();
			stickerbitmap.recycle();
			return bitmap;
		}

	}

	/**
	 * Proxy-item deltas are replayed on the head item. They are ignored until addHeadSucai has
	 * created it.
	 */
	@Override
	public void itemUpdateByScale(float dscale) {
		if (bottomStickerItem == null) {
			return;
		}
		this.bottomStickerItem.updateByScale(dscale);
		this.bottomStickerView.postInvalidate();
		
	}

	@Override
	public void itemUpdatePos(float dx, float dy) {
		if (bottomStickerItem == null) {
			return;
		}
		this.bottomStickerItem.updatePos(dx, dy);
		this.bottomStickerView.postInvalidate();
		
	}

	@Override
	public void itemUpdateByAngle(float dangle) {
		if (bottomStickerItem == null) {
			return;
		}
		this.bottomStickerItem.updateByAngle(dangle);
		this.bottomStickerView.postInvalidate();
		
	}

	AdjustPanHelper panHelper;

	@Override
	public void adjustChange(AdjustPanHelper helper) {
		if (bottomStickerItem == null) {
			return;
		}
		// This is normally panHelper.mFacePaint itself, assigned in addHeadSucai, so each change
		// replaces the whole color filter rather than stacking on the previous one.
		Paint p = bottomStickerItem.bitmappaint;
		if (p != null) {
			p.setColorFilter(new ColorMatrixColorFilter(helper.mColorMatrix));
		}
		this.bottomStickerView.invalidate();
		
	}
	
	/**
	 * Removes the pending onViewPrepared callback and recycles both layers' sticker items.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bottomStickerView != null) {
			bottomStickerView.removeCallbacks(viewPrepared);
		}
		if (topStickerView != null) {
			topStickerView.recycleAllStickerItems();
		}
		if (bottomStickerView != null) {
			bottomStickerView.recycleAllStickerItems();
		}
	}	
}
