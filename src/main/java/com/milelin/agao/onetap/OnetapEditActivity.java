/*
 * Places a head image, passed as a file path in the intent, behind a randomly chosen one-tap sucai
 * image, lets the user tint the head, swap the sucai and export the result. onCreate stacks a
 * non-touchable sticker view under a fit-width image view in imageContainer. onResume posts a
 * delayed fetch of a random sucai list. A sucai is then picked, downloaded if its file is absent,
 * and shown in borderView. Only after that is the head loaded and fitted into the sucai's inner
 * rect, because the placement needs borderImageWidth. Saving redraws the head sticker beneath the
 * full-size sucai file.
 */
package com.milelin.agao.onetap;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.milelin.agao.AdjustPanHelper;
import com.milelin.agao.AgaoConfig;
import com.milelin.agao.AgaoHelper;
import com.milelin.agao.ImageSaveTask;
import com.milelin.agao.MainActivity;
import com.milelin.agao.R;
import com.milelin.agao.beans.Sucai;
import com.milelin.agao.beans.SucaiList;
import com.milelin.agao.filter.GPUImageFilterTools;
import com.milelin.agao.filter.WsPixelBuffer;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.agao.imageloader.ImageLoadAdapterListener;
import com.milelin.base.BaseActivity;
import com.milelin.base.BitmapUtil;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;
import com.milelin.base.net.WsNetInterface;
import com.milelin.base.views.FaceStickerView;
import com.milelin.base.views.FitWidthImageView;
import com.milelin.base.views.StickerItem;
import com.milelin.base.views.StickerView;

import java.io.File;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;

import org.apache.http.Header;

public class OnetapEditActivity extends BaseActivity implements View.OnClickListener, AdjustPanHelper.AdjustPanListener {
	@Bind(R.id.onetap_edit_beautify)
	View beautifyView;
	@Bind(R.id.onetap_edit_saveshare)
	View saveView;
	@Bind(R.id.onetap_edit_change)
	View changeView;
	@Bind(R.id.onetap_imgContainer)
	FrameLayout imageContainer;

	Bitmap headOrignBitmap;
	Sucai usingsucai;//使用的素材
	Sucai headsucai;
	public static SucaiList onetapSucais;
	/**
	 * Index of usingsucai in onetapSucais, or -1 when there is none. changeSucai uses it to avoid
	 * picking the same sucai again.
	 */
	int currentUsingIndex = -1;
	int borderImageWidth, borderImageHeight;//边框图片资源原始尺寸
	public FitWidthImageView borderView;
	public StickerView bottomStickerView;
	/**
	 * The head sticker, null until the first head placement. onResume checks it to decide whether
	 * loading still has to start.
	 */
	StickerItem bottomStickerItem;
	boolean beautifyed = false;
	AdjustPanHelper _adjustpan;
	protected TitleFrag titleFrag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onetap_edit_layout);
		titleFrag = (TitleFrag) getFragmentManager().findFragmentById(R.id.title_frag);
		titleFrag.titleTextView.setText("换装");
		titleFrag.setRightImage(R.drawable.title_home_normal);
		titleFrag.titleRightImageView.setOnClickListener(this);

		MobclickAgent.onEvent(this, "newevent_Onetap");
		ButterKnife.bind(this);
		// Without a head path the screen finishes at once, and the sticker and border views are
		// never created.
		String headpath = getIntent().getStringExtra("IntentParam_BitmapPath");
		WsUtil.err("AbsInnerRectActivity headpath " + headpath);
		if (!TextUtils.isEmpty(headpath)) {
			Sucai sucai = new Sucai("");
			sucai.sucaitype = "touxiang";
			sucai.thumblocalpath = headpath;
			sucai.localpath = headpath;
			headsucai = sucai;
			DisplayMetrics m = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(m);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			_adjustpan = new AdjustPanHelper(this, this);
			// The sticker view is added first so that it sits under borderView, and the sucai
			// image covers the head.
			bottomStickerView = new FaceStickerView(this);
			bottomStickerView.setEnableTouch(false);
			imageContainer.addView(bottomStickerView, params);

			borderView = new FitWidthImageView(this);
			imageContainer.addView(borderView, params);
		} else {
			WsUtil.toastUser(this, "头像为空，请重试");
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (bottomStickerItem == null) {
			// Runs only while no head sticker exists, so returning to a finished screen does not
			// reload a sucai.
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
	 * Loads a random list of one-tap sucais from the server.
	 */
	void getRandomSucaiFromNet() {
		// A list cached by an earlier instance is applied straight away. The request below still
		// runs and replaces the list, but a sucai already picked stays.
		if (onetapSucais != null) {
			sucaiListLoadComplete(false);
		}
		WaitingTask.showWait(this, "正在加载..");
		RequestParams params = new RequestParams();
		params.put("catname", "onekey");
		WsNetInterface.get_req(this, "/api/catrandomsucai", params, new WsNetInterface.AsyncStringHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				SucaiList list = new SucaiList(content);
				if (list.isResultSuccess()) {
					onetapSucais = list;
					// On a first load a sucai is picked from the new list. If one was already
					// applied from the cached list, it is kept and only its index is looked up.
					if (usingsucai == null) {
						sucaiListLoadComplete(false);
					} else {
						WaitingTask.closeDialog();
						// The sucai in use takes its place in the new list, so that a change still
						// picks another one.
						currentUsingIndex = -1;
						for (int i = 0; list.sucais != null && i < list.sucais.size(); i++) {
							if (TextUtils.equals(list.sucais.get(i).id, usingsucai.id))
								currentUsingIndex = i;
						}
					}
				} else {
					WaitingTask.closeDialog();
					WsUtil.toastUser(OnetapEditActivity.this, list.getShowTip());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String content, Throwable arg3) {
				WaitingTask.closeDialog();
				WsUtil.toastUser(OnetapEditActivity.this, "网络连接失败,请重试");
			}
		});
	}

	/**
	 * Picks a random index in [0, size). Example: with 3 sucais, the pick is 0, 1 or 2. When
	 * forceChange is set and index 1 is in use, the loop re-rolls until it gets 0 or 2. An empty
	 * or absent list clears the static cache and shows a no-data toast.
	 */
	void sucaiListLoadComplete(boolean forceChange) {
		if (onetapSucais != null && onetapSucais.sucais != null && onetapSucais.sucais.size() > 0) {
			int idx = (int) (Math.random() * onetapSucais.sucais.size());
			// a different sucai can only be picked when there is more than one
			if (forceChange && currentUsingIndex >= 0 && onetapSucais.sucais.size() > 1) {
				while (idx == currentUsingIndex) {
					idx = (int) (Math.random() * onetapSucais.sucais.size());
				}
			}
			usingsucai = onetapSucais.sucais.get(idx);
			usingsucai.setLocalFileWithUrl(this);
			currentUsingIndex = idx;
			applySelectSucai();
		} else {
			WaitingTask.closeDialog();
			onetapSucais = null;
			WsUtil.toastUser(this, "没有数据");
		}
	}

	/**
	 * Either path ends in onUsingSucaiImageLoaded. A missing local file is first downloaded to the
	 * path from getSucaiFileWithUrl, then loaded through downloadSucaiSuccess.
	 */
	void applySelectSucai() {
		boolean fileexist = false;
		File file = new File(usingsucai.localpath);
		if (!file.exists()) {
			fileexist = false;
		} else {
			fileexist = true;
		}
		if (!fileexist) {
			WaitingTask.showWait(this, "正在加载图片..");
			File savefile = usingsucai.getSucaiFileWithUrl(this);

			String[] urls = new String[1];
			urls[0] = usingsucai.url;
			String[] files = new String[1];
			files[0] = savefile.getAbsolutePath();
			ImageSaveTask task = new ImageSaveTask(this, urls, files) {

				@Override
				protected void onProgressUpdate(Integer... values) {
				}

				@Override
				protected void onPostExecute(String resultfile) {
					super.onPostExecute(resultfile);
					WaitingTask.closeDialog();
					// A null result means the download did not produce a file.
					if (resultfile != null) {
						downloadSucaiSuccess();
					} else {
						downloadSucaiFailed();
					}
				}

			};
			task.execute(0);
		} else {
			WaitingTask.showWait(this, "加载图片..");
			usingsucai.loadBitmap(this, new ImageLoadAdapterListener() {
				@Override
				public void onLoadingFailed(String imageUri, View view, String failReason) {
					WaitingTask.closeDialog();
					WsUtil.toastUser(OnetapEditActivity.this, "图片加载失败");
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					WaitingTask.closeDialog();
					onUsingSucaiImageLoaded(loadedImage);
				}
			});
		}
	}

	void downloadSucaiFailed() {
		WsUtil.toastUser(this, "素材图片加载失败，请重试");
		WaitingTask.closeDialog();
	}

	void downloadSucaiSuccess() {
		WaitingTask.showWait(this, "加载图片..");
		usingsucai.loadBitmap(this, new ImageLoadAdapterListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				WaitingTask.closeDialog();
				onUsingSucaiImageLoaded(loadedImage);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, String failReason) {
				WaitingTask.closeDialog();
				downloadSucaiFailed();
			}
		});
	}

	/**
	 * The image's own pixel size is stored before the head is placed, because onHeadImageLoaded
	 * divides by borderImageWidth to get the view-to-image ratio.
	 */
	void onUsingSucaiImageLoaded(Bitmap loadedImage) {
		if (loadedImage == null) {
			WsUtil.toastUser(this, "内存不足，图片加载失败，请重试");
			return;
		}
		borderImageWidth = loadedImage.getWidth();
		borderImageHeight = loadedImage.getHeight();
		borderView.setImageBitmap(loadedImage);

		addHeadSucai();

	}

	void onHeadImageLoaded(Bitmap loadedImage) {
		if (loadedImage == null) {
			WsUtil.toastUser(this, "内存不足，头像加载失败，请重试");
			return;
		}
		// The ratio maps sucai coordinates, given in image pixels, to the container. Example: a
		// 1080 px wide container over a 720 px wide image gives 1.5.
		float ratio = (float) imageContainer.getWidth() / (float) borderImageWidth;
		float[] ret = usingsucai.getRotateScaleAndTransFromInnerRect(loadedImage, ratio);
		PointF innercenter = usingsucai.getInnerRectCenter(ratio);
		Matrix m = usingsucai.getInnerMatrixFromInnerRect(loadedImage.getWidth(), loadedImage.getHeight(), ratio);
		WsUtil.err("Bianshen2Activity addHeadSucai innerrect: " + usingsucai.innerrect);
		// ret is read as an angle in radians (ret[0]) plus two scale factors. The larger scale is
		// applied to both axes.
		if (ret != null) {
			int bw = loadedImage.getWidth(), bh = loadedImage.getHeight();
			float scale = Math.max(ret[1], ret[2]);
			// The offsets put the bitmap's centre on the inner-rect centre. Example: centre (540,
			// 400) and a 300x200 head give dx 390 and dy 300. bw / 2 is integer division.
			float dx = innercenter.x - bw / 2;
			float dy = innercenter.y - bh / 2;
			bottomStickerItem = bottomStickerView.addBitImage(loadedImage,
					1,
					0,
					0,
					headsucai.judgeClickByPixel());
			bottomStickerItem.updatePos(dx, dy);
			bottomStickerItem.updateByScale(scale);
			bottomStickerItem.updateByAngle((float) Math.toDegrees(ret[0]));
			// The sticker uses the helper's face paint, so adjustChange can later tint this same
			// paint object.
			bottomStickerItem.bitmappaint = _adjustpan.mFacePaint;
			bottomStickerView.cancelCurrentItem();
			WsUtil.err("OnetapEditActivity addHeadSucai matrix " + m);
		} else {
			// Without an inner rect, the head is centred on the scaled offset point, and its
			// top-left is clamped to 0. Example: xoffset 200 at ratio 1.5 gives middlex 300, so a
			// 400 px wide head gets left 100.
			int middlex = (int) (usingsucai.xoffset * ratio);
			int middley = (int) (usingsucai.yoffset * ratio);
			int left = Math.max(middlex - loadedImage.getWidth() / 2, 0);
			int top = Math.max(middley - loadedImage.getHeight() / 2, 0);
			WsUtil.err("OnetapEditActivity addHeadSucai (" + left + "," + top + ")");
			bottomStickerItem = bottomStickerView.addBitImage(loadedImage, 1, left, top, headsucai.judgeClickByPixel());
			bottomStickerView.cancelCurrentItem();
		}
	}

	/**
	 * The first placement loads the head from its file. Later sucai changes take the bitmap from
	 * the current sticker instead and place it by the new sucai's rect, so any earlier position is
	 * not kept.
	 */
	void addHeadSucai() {
		if (headsucai != null) {
			if (bottomStickerItem != null && bottomStickerItem.getShowBitmap() != null) {
				// reuse the head bitmap of the previous sticker for the new sucai
				Bitmap bitmap = bottomStickerItem.getShowBitmap();
				// The old item's bitmap reference is cleared before the item is removed, and the
				// same bitmap object then becomes the new sticker.
				bottomStickerItem.setShowBitmap(null);
				bottomStickerView.removeItem(bottomStickerItem);
				onHeadImageLoaded(bitmap);
			} else {
				WaitingTask.showWait(this, "正在加载..");
				headsucai.loadBitmap(this, new ImageLoadAdapterListener() {
					@Override
					public void onLoadingFailed(String imageUri, View view, String failReason) {
						WaitingTask.closeDialog();
						WsUtil.toastUser(OnetapEditActivity.this, "图片加载失败");
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						WaitingTask.closeDialog();
						onHeadImageLoaded(loadedImage);
					}
				});
			}
		}
	}

	/**
	 * Renders sourceBitmap through the filter into an offscreen pixel buffer and writes the pixels
	 * into destBitmap. The int buffer holds one int per source pixel, so 640x480 needs 307200. The
	 * filter, the renderer's image and the buffer are all destroyed before returning, so a filter
	 * cannot be passed in twice.
	 */
	public boolean applyFilterToBitmap(GPUImageFilter filter, Bitmap sourceBitmap, Bitmap destBitmap) {
		GPUImageFilterTools.FilterAdjuster mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(filter);
		if (mFilterAdjuster.canAdjust()) {

		}
		GPUImageRenderer renderer = new GPUImageRenderer(filter);
		WsPixelBuffer filterBuffer = new WsPixelBuffer(sourceBitmap.getWidth(), sourceBitmap.getHeight());
		filterBuffer.setRenderer(renderer);
		renderer.setImageBitmap(sourceBitmap, false);
		IntBuffer filterIntBuffer = IntBuffer.allocate(sourceBitmap.getWidth() * sourceBitmap.getHeight());
		boolean ok = filterBuffer.outputBitmap(filterIntBuffer, destBitmap);

		filter.destroy();
		renderer.deleteImage();
		filterBuffer.destroy();
		return ok;
	}

	@OnClick(R.id.onetap_edit_beautify)
	void beautifyImage() {
		MobclickAgent.onEvent(this, "mmclick12");
		// INVISIBLE rather than GONE keeps the panel's layout space while it is hidden.
		if (_adjustpan.scaleLayout.getVisibility() == View.VISIBLE) {
			_adjustpan.scaleLayout.setVisibility(View.INVISIBLE);
		} else {
			_adjustpan.scaleLayout.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("SimpleDateFormat")
	protected String saveExportBitmap(Bitmap bitmap) {
		String filename = WsUtil.currentMillionSecondToString() + ".png.sc";

		File file = new File(AgaoConfig.headSaveDir(this), filename);

		boolean ok;
		if (usingsucai.isShapeOrBodyPerson()) {
			ok = BitmapUtil.saveBitmap(bitmap, file.getAbsolutePath());
		} else {
			file = AgaoConfig.outFileDir(this);
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd.kkmmss");
			String sdt = df.format(new Date(System.currentTimeMillis()));
			file = new File(file, sdt + ".jpg");
			ok = BitmapUtil.saveToLibrary(this, bitmap, file.getAbsolutePath());
		}
		return ok ? file.getAbsolutePath() : null;
	}

	// draws the head sticker behind the full-size sucai image
	protected Bitmap newExportEditingBitmap() {

		if (bottomStickerItem == null) return null;
		// The full-resolution sucai file is the canvas, not the smaller image shown on screen.
		Bitmap topbitmap = WsUtil.loadHighQuelityBitmap(usingsucai.localpath, this, true, true);
		if (topbitmap == null) return null;

		Bitmap bitmap = topbitmap;
		int vw = borderView.getMeasuredWidth(), vh = borderView.getMeasuredHeight();
		int bw = bitmap.getWidth(), bh = bitmap.getHeight();
		// The scale is the square root of the area ratio between the bitmap and the view. Example:
		// a 2160x2880 bitmap over a 1080x1440 view gives sqrt(4) = 2. The sticker's on-screen
		// matrix is then post-scaled by this factor.
		float scale = ((float) bw * bh) / ((float) vw * vh);
		scale = (float) Math.sqrt(scale);

		Canvas canvas = new Canvas(bitmap);
		canvas.save();

		WsUtil.err("Bianshen2Activity newExportEditingBitmap scale=" + scale);
		Bitmap stickerbitmap = bottomStickerItem.getShowBitmap();
		// The loaded sucai bitmap is recycled before returning null, so nothing is left unreleased
		// on this path.
		if (stickerbitmap == null) {
			bitmap.recycle();
			return null;
		}
		Matrix m = new Matrix(bottomStickerItem.matrix);
		m.postScale(scale, scale);
		Paint p;
		if (bottomStickerItem.bitmappaint == null) {
			p = new Paint();
		} else {
			// The sticker's paint is copied so that setting the transfer mode does not change the
			// on-screen paint. The copy still carries the beautify color filter.
			p = new Paint(bottomStickerItem.bitmappaint);
		}
		// DST_OVER draws the head behind pixels already present, so it shows only where the sucai
		// image is transparent or partly transparent.
		PorterDuffXfermode xf = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
		p.setXfermode(xf);
		canvas.drawBitmap(stickerbitmap, m, p);

		canvas.restore();
		return bitmap;
	}

	@OnClick(R.id.onetap_edit_saveshare)
	void saveImage() {
		MobclickAgent.onEvent(this, "mmclick13");
		new WaitingTask<String>(this) {
			@Override
			@SuppressLint("SimpleDateFormat")
			protected String doInBackground(Integer... params) {
				String filepath = null;
				Bitmap bitmap = newExportEditingBitmap();
				// A null from newExportEditingBitmap and a failed save both return null, and
				// onPostExecute turns that into the memory-or-disk toast.
				if (bitmap == null) return null;
				Canvas canvas = new Canvas(bitmap);
				// The app mark is drawn onto the export bitmap before saving.
				AgaoConfig.addAppMarkImage(OnetapEditActivity.this, canvas);
				filepath = saveExportBitmap(bitmap);
				boolean ok = !TextUtils.isEmpty(filepath);
				// The bitmap is recycled after saving whether or not the save succeeded.
				bitmap.recycle();
				bitmap = null;
				if (ok)
					return filepath;
				else
					return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result != null) {
					AgaoHelper.opensharePage(OnetapEditActivity.this, result, "newevent_onetapshare");
					WsUtil.toastUser(OnetapEditActivity.this, "已保存到相册");

					MobclickAgent.onEvent(OnetapEditActivity.this, "newevent_shiyidone");
					// The download count is recorded for the sucai in use only after a successful
					// save.
					AgaoHelper.addSucaiDownloadCount(OnetapEditActivity.this, usingsucai.uuid);
				} else {
					WsUtil.toastUser(OnetapEditActivity.this, "内存或磁盘空间不足,请重试");
				}
			}
		}.execute(0);
	}

	@OnClick(R.id.onetap_edit_change)
	void changeSucai() {
		MobclickAgent.onEvent(this, "mmclick11");
		// Forces a different sucai when the list has more than one. If no list has loaded yet,
		// this reaches the no-data branch.
		sucaiListLoadComplete(true);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.title_right_iv:
				goBackMainActivity(-1, false);
				MobclickAgent.onEvent(this, "mmclick14");
				break;
		}
	}

	/**
	 * Only whether seltabidx is negative matters. A non-negative value adds the member-center and
	 * refresh extras. CLEAR_TOP brings back an existing MainActivity and drops the activities
	 * above it.
	 */
	public void goBackMainActivity(int seltabidx, boolean refreshwebview) {
		Intent mIntent = new Intent();
		mIntent.setClass(this, MainActivity.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (seltabidx >= 0) {
			String homepageurl = WsNetInterface.mobileHomepageLink(this);
			WsNetInterface.urlIncreaseClientVersion(this, homepageurl);
			mIntent.putExtra("IntentParam_OpenMemCenter", true);
			mIntent.putExtra("IntentParam_RefreshTabWebView", refreshwebview);
		}
		startActivity(mIntent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bottomStickerView != null) {
			// bottomStickerView is null when onCreate finished early for a missing head path.
			bottomStickerView.removeCallbacks(viewPrepared);
		}
		if (headOrignBitmap != null) {
			headOrignBitmap.recycle();
		}
	}

	public void onViewPrepared() {
		getRandomSucaiFromNet();
	}

	@Override
	public void adjustChange(AdjustPanHelper helper) {
		if (bottomStickerItem != null) {
			Paint p = bottomStickerItem.bitmappaint;
			if (p != null) {
				ColorMatrixColorFilter filter = new ColorMatrixColorFilter(helper.mColorMatrix);
				p.setColorFilter(filter);
			}
			bottomStickerView.invalidate();
		}
	}
}
