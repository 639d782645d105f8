/*
 * Lets the user apply a GPU filter and an optional border image to a photo whose path arrives in
 * the launching intent, then save the result and open a share page. onCreate stacks a
 * ZoomImageView for the photo under a BorderImageView in one container, and sizes that container
 * once the layout has been measured. A filter click renders the chosen filter from bgOriginBitmap
 * into the zoom view's bitmap on a background WaitingTask. A border click loads a Sucai image and
 * resizes the container to the Sucai's ratio string. Saving calls newExportEditingBitmap off the
 * main thread, writes a PNG and finishes the activity; the shared state is currentEffect,
 * doingfilter, borderSucai and bgOriginBitmap.
 */
package com.milelin.agao.filter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.meetme.android.horizontallistview.HorizontalListView;
import com.umeng.analytics.MobclickAgent;
import com.milelin.agao.AgaoConfig;
import com.milelin.agao.AgaoHelper;
import com.milelin.agao.ImgEditResAdapter;
import com.milelin.agao.ImgEditSubcatAdapter;
import com.milelin.agao.R;
import com.milelin.agao.SucaiCatAndResLoader;
import com.milelin.agao.beans.Sucai;
import com.milelin.agao.beans.SucaiCat;
import com.milelin.agao.beans.SucaiCatList;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.agao.imageloader.ImageLoadAdapterListener;
import com.milelin.agao.views.BorderImageView;
import com.milelin.agao.views.ZoomImageView;
import com.milelin.base.BaseActivity;
import com.milelin.base.BitmapUtil;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;
import com.milelin.base.dialog.MiddleConfirmDialog;
import com.milelin.base.dialog.SucaiDownloadDlg;

import java.io.File;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;

/**
 * Handles clicks on the title and the two tab indicators, item clicks on both border lists, and
 * the callbacks from SucaiCatAndResLoader for subcategories, resource lists and downloads.
 */
public class FilterActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, SucaiCatAndResLoader.SucaiAndCatLoadListener{

	TitleFrag titleFrag;
	
	/**
	 * Tab indicators: exactly one of them is selected, and it matches whichever of borderLayout or
	 * filterListView is visible.
	 */
	private View borderIndicator , filterIndicator;
	private View borderLayout ;

	private HorizontalListView filterListView;
	private HorizontalListView borderReslistView,borderSubcatlistView ;
	
	FrameLayout filterImageContainer;
	RelativeLayout filterImageRoot;
	public BorderImageView borderView;
	private ZoomImageView zoomBgView;
	
	/**
	 * Path taken from the "IntentParam_BitmapPath" extra; export decodes it again if
	 * bgOriginBitmap has been released.
	 */
	String bgFile;
	/**
	 * Unfiltered source pixels: every filter renders from this bitmap into the zoom view's bitmap,
	 * so switching filters never stacks one effect on another.
	 */
	Bitmap bgOriginBitmap;
	
	/**
	 * Pixel buffer sized width*height of the first rendered bitmap, reused by later renders and
	 * dropped in onDestroy; for a 1080x1440 photo that is 1,555,200 ints, about 6.2 MB.
	 */
	IntBuffer filterIntBuffer;
	
	ImgEditSubcatAdapter borderSubcatAdapter;
	private ImgEditResAdapter borderResAdapter;
	/**
	 * Set by the loader through onChangeSucaiTypeAndSubType, and used to reload the local list
	 * after returning from the list activity.
	 */
	public String currentSubType;
	/**
	 * Border currently on screen; null means no border, and export then returns the filtered zoom
	 * bitmap alone.
	 */
	Sucai borderSucai;
	
	SucaiCatAndResLoader sucaiLoader;
	/**
	 * Last border picked from the list, kept so that onLoadSucaiResListSuccess can move the
	 * highlight back onto it after a reload.
	 */
	Sucai borderResSelSucai = null;
	
	/**
	 * Ratio string read from the intent at first layout; it is restored when the border is removed
	 * and compared with each border's ratio.
	 */
	public String initRatioType;
	
	/**
	 * 滤镜
	 */
	int currentEffect = 0;
	/**
	 * Indexed by filter list position; index 0 acts as the starting state, since currentEffect
	 * begins at 0 and applyFilter copies the source only for positions above 0.
	 */
	private List<FilterEffect> filters = new ArrayList<FilterEffect>();
	
	/**
	 * True from the filter click until the render task's onPostExecute, so that a second click
	 * cannot start a parallel render.
	 */
	boolean doingfilter = false;
	boolean originBitmapCloned = false;
	/**
	 * Position being rendered; it is copied into currentEffect only when the render succeeds.
	 */
	int doingEffectIndex = -1;
	boolean filterSuccess = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_filter);
		MobclickAgent.onEvent(this, "newevent_Filter");
		
		sucaiLoader = new SucaiCatAndResLoader(this,this);
		
		titleFrag = (TitleFrag) getFragmentManager().findFragmentById(R.id.title_frag);
		titleFrag.titleTextView.setText("DIY");
		titleFrag.setRightText("保存/分享");
		titleFrag.titleRightTextView.setOnClickListener(this);
		
		FrameLayout.LayoutParams params;
		
		filterImageContainer = (FrameLayout)findViewById(R.id.filter_image_container );
		filterImageRoot = (RelativeLayout) findViewById(R.id.filter_image_root);
		
		params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		zoomBgView = new ZoomImageView(this);
		zoomBgView.setEnableFingerEdit(false);
		zoomBgView.setLimitPanInFrame(false);
		borderView = new BorderImageView(this);		
		
		filterImageContainer.addView(zoomBgView, params);
		filterImageContainer.addView(borderView, params);
		
		WsUtil.onOutOfMemory();
		
		bgFile = getIntent().getStringExtra("IntentParam_BitmapPath");
		// With no path the activity finishes before any list or tab view is wired up.
		if(TextUtils.isEmpty(bgFile)) {
			WsUtil.toastUser(this, "文件不存在");
			this.finish();
			return;
		}
		
		// The decoded photo becomes the zoom view's main bitmap; filtered output is later written
		// into the zoom view's bitmap, and this reference stays the unfiltered source.
		bgOriginBitmap = WsUtil.loadHighQuelityBitmap(bgFile, this);
		zoomBgView.setMainBitmap(bgOriginBitmap);

		borderIndicator = findViewById(R.id.filter_border_indicator);
		filterIndicator = findViewById(R.id.filter_filter_indicator);
		borderIndicator.setOnClickListener(this);
		filterIndicator.setOnClickListener(this);
		
		borderLayout = findViewById(R.id.filter_border_layout);
		
		borderReslistView = (HorizontalListView)findViewById(R.id.filter_border_res_list);
		borderResAdapter = new ImgEditResAdapter(this);
		borderResAdapter.itemColorResId = R.color.toolbar_gray_bg;
		borderReslistView.setAdapter(borderResAdapter);
		borderReslistView.setOnItemClickListener(this);
		
		borderSubcatlistView = (HorizontalListView)findViewById(R.id.filter_bordersubcatlistview);
		borderSubcatAdapter = new ImgEditSubcatAdapter(this);
		borderSubcatlistView.setAdapter(borderSubcatAdapter);
		borderSubcatlistView.setOnItemClickListener(this);
		
		filterListView = (HorizontalListView)findViewById(R.id.filter_listview);	
		
		filters = EffectService.getInst().getLocalFilters(this);
		adapter = new FilterAdapter(this);
		adapter.setData(filters);
		// Highlights entry 0 to match currentEffect = 0.
		adapter.select(0);
		
		filterListView.setAdapter(adapter);
		filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View ve,
					int position, long id) {
				// Ignores the click while a render is pending or when the same filter is tapped
				// again; the flag is set before applyFilter, so a quick double tap starts only one
				// task.
				if(!doingfilter && (position != currentEffect)) {

					doingfilter = true;
					
					applyFilter(position);
				}
			}			
		});

		// Border subcategories arrive asynchronously in onSucaiSubCatLoaded.
		sucaiLoader.fetchSubcats("border");

		selectBorderCat();
		
		currentEffect = 0;
		
		// Measured sizes are zero before the first layout pass, so the ratio sizing waits for it;
		// the listener removes itself first so that it runs once, even though changeLayoutRatio
		// triggers another layout.
		final ViewTreeObserver vto = filterImageContainer.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				filterImageContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				String ratiotype = getIntent().getStringExtra("IntentParam_RatioType");
				initRatioType = ratiotype;
				changeLayoutRatio(ratiotype);

				WsUtil.err("onGlobalLayout");				
			}
			
		});
	}

	private FilterAdapter adapter;

	/**
	 * 用 OpenGL 将滤镜渲染到 out 位图中，返回是否成功。
	 * @param imageFilter
	 * @param buffer
	 * @param out
	 * @return
	 */
	public boolean applyFilterToBitmap(GPUImageFilter imageFilter, Bitmap buffer, Bitmap out) {

		GPUImageFilterTools.FilterAdjuster mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(imageFilter);
		if (mFilterAdjuster.canAdjust()) {
		}
		// The renderer wraps the filter, a WsPixelBuffer the size of buffer drives it offscreen,
		// and outputBitmap reads the pixels through filterIntBuffer into out; buffer and out may
		// be the same bitmap, as export does.
		GPUImageRenderer mRenderer = new GPUImageRenderer(imageFilter);
		WsPixelBuffer pixelBuffer = new WsPixelBuffer(buffer.getWidth(), buffer.getHeight());
		pixelBuffer.setRenderer(mRenderer);
		mRenderer.setImageBitmap(buffer, false);

		if(filterIntBuffer == null) {
			filterIntBuffer = IntBuffer.allocate(buffer.getWidth()*buffer.getHeight());
		}
		boolean ok = pixelBuffer.outputBitmap(filterIntBuffer, out);

		// The filter is destroyed after every render, so callers must create a new one with
		// createFilterForType for each call.
		imageFilter.destroy();
		mRenderer.deleteImage();
		pixelBuffer.destroy();

		return ok;
	}

	public void applyFilter(final int position) {
		
		// Before the first real filter, the source is replaced once by a mutable ARGB_8888 copy;
		// position 0 renders without copying.
		if(position > 0 && (!originBitmapCloned) && (bgOriginBitmap != null)) {
			bgOriginBitmap = bgOriginBitmap.copy(Bitmap.Config.ARGB_8888, true);
			originBitmapCloned = true;
		}
		this.doingEffectIndex = position;
		
		WaitingTask.showWait(this, "正在处理，请稍候..");
		
		WaitingTask<Boolean> task = new WaitingTask<Boolean>(this) {

			@Override
			protected Boolean doInBackground(Integer... params) {
				
				// Runs off the main thread: the output goes into the zoom view's bitmap and
				// bgOriginBitmap is only read, so each filter starts from the original pixels.
				GPUImageFilter imageFilter = GPUImageFilterTools.createFilterForType(FilterActivity.this, filters.get(position).getType());
				return applyFilterToBitmap(imageFilter, bgOriginBitmap, zoomBgView.getZoomBitmap());				
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				super.onPostExecute(ok);
				
				// Cleared on both outcomes so that the list accepts clicks again; currentEffect
				// and the highlight change only on success.
				FilterActivity.this.doingfilter = false;
				if(ok) {
					FilterActivity.this.currentEffect = doingEffectIndex;
					adapter.select(FilterActivity.this.currentEffect);
					// postInvalidate redraws the zoom view with the pixels just written into its
					// bitmap.
					FilterActivity.this.zoomBgView.postInvalidate();
				}
				else {
					WsUtil.toastUser(FilterActivity.this, "应用滤镜失败");
				}
			}			
		};
		
		task.execute(0);
	}


	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);		
	}

	/**
	 * The border panel and the filter list are shown one at a time; the two indicators mirror
	 * which one is visible.
	 */
	void selectBorderCat() {
		borderLayout.setVisibility(View.VISIBLE);
		filterListView.setVisibility(View.GONE);

		borderIndicator.setSelected(true);
		filterIndicator.setSelected(false);
	}
	
	void selectFilterCat() {
		borderLayout.setVisibility(View.GONE);
		filterListView.setVisibility(View.VISIBLE);
	
		borderIndicator.setSelected(false);
		filterIndicator.setSelected(true);		
	}

	


	/**
	 * Builds the image to save. With no border it returns the zoom view's bitmap itself. With a
	 * border it decodes the border file and draws the filtered background behind it. It returns
	 * null when no bitmap can be had or the filter fails; the caller recycles the result.
	 */
	Bitmap newExportEditingBitmap() {
		Bitmap bitmap = null;
		if(borderSucai != null) {
			if(borderSucai.localpath != null) {
				bitmap = WsUtil.loadHighQuelityBitmap( borderSucai.localpath, this, true , true) ;
			}
			else {
				WsUtil.err("warning: ImgEditFrag exportEditingBitmap border sucai is not local file sucai");
			}
		}
		
		//apply filter
		GPUImageFilter filter = GPUImageFilterTools.createFilterForType(this, filters.get(currentEffect).getType());

		
		// No usable border: the filtered zoom bitmap is the whole result.
		if(bitmap == null) {	
			
			bitmap = zoomBgView.getZoomBitmap();
			if(bitmap == null) {
				WsUtil.toastUser(this, "内存不足，请重试");
				return null;
			}
			
		}
		else {// need zoomImageview's bg bitmap
			Bitmap bgbitmap = this.zoomBgView.getZoomBitmap();
			if(bgbitmap == null) { //如果是null, 需要应用滤镜到背景
				// Falls back to the unfiltered source, or decodes the file again if that is gone,
				// then renders the current filter into it in place.
				bgbitmap = bgOriginBitmap;
				if(bgbitmap == null) {
					bgbitmap = WsUtil.loadHighQuelityBitmap(bgFile, this);
				}
				boolean ok = this.applyFilterToBitmap(filter, bgbitmap, bgbitmap);
				if(!ok)
					 return null;
			}
			
			if(bgbitmap == null) { //again
				bitmap = null;
			}
			else {
				//在bitmap中画出背景，滤镜应用到 bitmap中
				int vw = this.zoomBgView.getMeasuredWidth();
				// View size in screen pixels; the border bitmap is usually larger, so drawing must
				// be scaled up to its resolution.
				int vh = this.zoomBgView.getMeasuredHeight();
				
				int bw = bitmap.getWidth();
				int bh = bitmap.getHeight();
				
				float scale = (float)bw*bh /(vw*vh); //借助放大bitmap消除质量损失
				// The area ratio's square root gives a uniform scale: a 1200x1600 border over a
				// 600x800 view gives 1,920,000/480,000 = 4, sqrt 2, so every view coordinate is
				// doubled.
				scale = (float)Math.sqrt(scale);
				
				Canvas canvas = new Canvas(bitmap);
				canvas.save();
				WsUtil.err( "Filter newExportEditingBitmap scale=" + scale );
				canvas.scale(scale, scale);
				
				Paint p = new Paint();
				// DST_OVER paints the source only beneath what is already in the canvas, so the
				// border's opaque pixels stay on top and the background shows through its
				// transparent parts.
				PorterDuffXfermode xf = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
				p.setXfermode(xf);				
				// The zoom view's drawToCanvasWithBitmap gets the scaled canvas, the background
				// bitmap and the blending paint.
				zoomBgView.drawToCanvasWithBitmap(canvas, bgbitmap, p);	
				
				// Drops the scale so that the later draw uses the border's own pixel coordinates.
				canvas.restore();
				bgbitmap.recycle();

				canvas.drawBitmap(bitmap, 0, 0, null);
			}
		}
	
		return bitmap;
	}
	
	/**
	 * Sends a media scanner broadcast for the file at path so that the system gallery indexes it.
	 */
	private void galleryAddPic(String path) {
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    File f = new File(path);
	    Uri contentUri = Uri.fromFile(f);
	    mediaScanIntent.setData(contentUri);
	    this.sendBroadcast(mediaScanIntent);
	}
	

	@Override
	public void onClick(View v) {

		int id = v.getId();
		// The save/share title button only opens a confirm dialog; the export runs when the user
		// confirms.
		if(id == titleFrag.titleRightTextView.getId()) {
			//export and save to album
			MobclickAgent.onEvent(this, "mmclick24");
			MiddleConfirmDialog dlg = new MiddleConfirmDialog(this, "确定结束编辑，前往发布图片界面？", "确定", new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					exportImageAndGotoNext();
				}
			});

			dlg.show();			
		}
		else if(id == R.id.filter_border_indicator) {
			selectBorderCat();
			MobclickAgent.onEvent(this, "mmclick25");
		}
		else if(id == R.id.filter_filter_indicator) {
			selectFilterCat();
			MobclickAgent.onEvent(this, "mmclick26");
		}		
	}
	
	@SuppressLint("SimpleDateFormat")
	void exportImageAndGotoNext() {
		// Composes the bitmap, saves it and opens the share page on a WaitingTask; a null result
		// marks any failure.
		WaitingTask<String> task = new WaitingTask<String>(this) {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Integer... params) {
				String s = null ;

				try {
					Bitmap bitmap = newExportEditingBitmap();
					if(bitmap != null) {
						File outDir = AgaoConfig.outFileDir(FilterActivity.this);

						// File name built from the current time to the second, with kk as the hour
						// from 1 to 24; two exports within the same second get the same name.
						SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd.kkmmss");
						String sdt=df.format(new Date(System.currentTimeMillis()));

						File picFile = new File(outDir, sdt + ".png");
						// The path is returned only when the save succeeds; the bitmap is recycled
						// after the attempt either way.
						boolean saved = BitmapUtil.saveToLibrary(FilterActivity.this, bitmap, picFile.getAbsolutePath());
						bitmap.recycle();

						if(saved)
							s = picFile.getAbsolutePath();
					}
				}
				catch(OutOfMemoryError e) {
					// An out-of-memory error leaves s null, so onPostExecute takes the failure
					// branch.
					WsUtil.onOutOfMemory();
				}
				 
				return s;
			}

			@Override
			protected void onPostExecute(String result) {
				// On success the share page opens with the saved path and this activity finishes;
				// on failure the user sees a disk-or-memory error toast.
				if(result != null) {
					AgaoHelper.opensharePage(FilterActivity.this, result, "newevent_filtershare");
					FilterActivity.this.finish();
					WsUtil.toastUser(FilterActivity.this, "已保存到相册");
				}
				else {
					WsUtil.onOutOfMemory();
					WsUtil.toastUser(FilterActivity.this, "内部错误,磁盘或内存空间不足，请重试");
				}
				super.onPostExecute(result);
			}
		};

		task.execute(0);
		
		// Logged on the main thread right after the task starts, with the filter active at click
		// time, whether or not the save succeeds.
		String currentfiltername = this.filters.get(currentEffect).getTitle();
		MobclickAgent.onEvent(this, "newevent_filter_use",currentfiltername);
	}
	
	
	
	/**
	 * 跳往素材列表Activity
	 * @param sucaitype
	 * @param subtype
	 */
	void gotoSucaiListActivity(String sucaitype,String subtype) {
		// The result returns to onActivityResult under IntentRequest_Sucai.
		Intent intent = AgaoConfig.sucaiListIntent(this, sucaitype,subtype,null);
		this.startActivityForResult(intent, IntentRequest_Sucai);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Both border lists share this handler and are told apart by the parent view id.
		if(parent.getId()==R.id.filter_bordersubcatlistview) {
			borderSubcatAdapter.subcatSelPos =  position;
			borderSubcatAdapter.notifyDataSetChanged();
			
			// Subcategory position 0 is the recommended entry and later positions map to subcats
			// at position - 1, so position 3 loads subcats.get(2); firstid stays empty when there
			// are no subcategories.
			if(position == 0) {
				SucaiCatList list =  borderSubcatAdapter.subCatlist;
				String firstid = "";
				if(list != null && list.subcats != null && list.subcats.size() >0 ) {
					firstid = list.subcats.get(0).id;
				}
				sucaiLoader.loadAndShowRecommSucaiList("border",firstid);
			}
			else {
				SucaiCatList list =  borderSubcatAdapter.subCatlist;
				SucaiCat cat = list.subcats.get(position - 1);
				sucaiLoader.loadAndShowLocalSucaiList("border", ""+cat.id,false);
			}
		}
		else if(parent.getId()==R.id.filter_border_res_list) {

			Sucai sucai = this.borderResAdapter.resList.get(position);
			
			// Special entries are the download entry, which opens the list activity, and the
			// remove-border entry, which clears the border and takes the highlight.
			if(sucai.isSpecialType()) {
				
				if(sucai.isDownloadItem()) {
					gotoSucaiListActivity(sucai.sucaitype,sucai.subtype);
				}
				if(sucai.isRemoveBorderItem()) {
					changeBorderSucai(  null);
					borderResAdapter.resSelPos = position;
					borderResAdapter.notifyDataSetChanged();
					
					borderResSelSucai = null;
				}
			}
			else if(sucai.needDownload()) {
				
				// A border not yet on disk needs a network. With no local thumbnail, the
				// recommended list for the first subcategory is reloaded instead; otherwise a
				// confirm dialog starts the download, which reports to downloadSucaiSuccess.
				if (WsUtil.isNetConnected(this)) {//如果网络
					 
					if (TextUtils.isEmpty(sucai.thumblocalpath)) {// 如果缩略图都没有，还不如重新查找
						String subtype = null;
						SucaiCatList list = borderSubcatAdapter.subCatlist;
						if(list != null && list.subcats != null && list.subcats.size() >0 ) {
							SucaiCat cat = list.subcats.get(0);
							subtype = ""+cat.id;
						}
						sucaiLoader.loadAndShowRecommSucaiList("border",subtype);
						 
					} else {
						SucaiDownloadDlg dlg = new SucaiDownloadDlg(this, sucai, new View.OnClickListener() {// 弹出确认下载窗口

									@Override
									public void onClick(View v) {
										sucaiLoader.downloadSucai(sucai);// 下载素材
									}
								});
						dlg.show(getFragmentManager(), "");
					}
				} else {
					WsUtil.toastUser(this, "请连接网络");
				}
			}
			else {
				
				// A ready border is loaded asynchronously, but the highlight and borderResSelSucai
				// move at once.
				changeBorderSucai(  sucai);
				borderResAdapter.resSelPos = position;
				borderResAdapter.notifyDataSetChanged();
					
				borderResSelSucai = sucai;
			}
		}
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	
	/**
	 * 只是根据比例设置大小
	 * @param ratioType
	 */
	public void changeLayoutRatio(String ratioType ) {
		
		// Parses "w.h" and fits that aspect inside the root with the smaller of the two scales,
		// centered: "3.4" in a 1080x1200 root gives wscale 360 and hscale 300, so 900x1200. A
		// string with fewer than two parts leaves the layout unchanged, and non-numeric parts make
		// parseInt throw.
		String[] values = ratioType.split("\\.");
		if (values.length >= 2 ) {
			int w = Integer.parseInt(values[0]);
			int h = Integer.parseInt(values[1]);
			int vw = filterImageRoot.getMeasuredWidth();
			int vh = filterImageRoot.getMeasuredHeight();
			float wscale = (float)vw/w;
			float hscale = (float)vh/h;
			float scale = Math.min(wscale, hscale);
			
			WsUtil.err("filter changeRatio:"+w+","+h +",;"+vw+","+vh+";"+wscale+","+hscale+","+scale);
				
			w = (int)(w * scale);
			h = (int)(h*scale);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w,h);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);	

			filterImageContainer.setLayoutParams(params);
		
		}
	}

	
	/**
	 * Applies an already-loaded border bitmap with the same steps as the completion callback in
	 * changeBorderSucai; a null bitmap only shows a toast.
	 */
	void setBorderSucaiBitmap(Sucai sucai,Bitmap bitmap) {
		if(bitmap == null) {
			WsUtil.toastUser(this, "边框加载失败，请重试..");
		}
		else {
			changeLayoutRatio(sucai.ratiostr);
			// The zoom state is reset only when the border's ratio equals the initial ratio.
			if(TextUtils.equals(sucai.ratiostr, this.initRatioType)) {
				zoomBgView.resetBitmapState();
			}
			
			this.borderView.setImageBitmap(bitmap);
			// Finger editing is on only while a border is shown; removing the border turns it off
			// again.
			zoomBgView.setEnableFingerEdit(true);
			
			borderSucai = sucai;
		}
		
	}
	
	/**
	 * A non-null sucai loads asynchronously behind a wait dialog that closes on both outcomes, and
	 * the border state changes only when a non-null bitmap arrives. A null sucai removes the
	 * border at once, resets the zoom view and restores the initial ratio.
	 */
	void changeBorderSucai(Sucai sucai) {

		if(sucai != null) {

			sucai.parseFromFileName();
			
			WaitingTask.showWait(this, "正在加载..");
			ImageLoadAdapterListener listener = new ImageLoadAdapterListener() {

				@Override
				public void onLoadingFailed(String url, View view, String reason) {
					WaitingTask.closeDialog();
					WsUtil.toastUser(FilterActivity.this, "图片加载失败");
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					WaitingTask.closeDialog();
					if(loadedImage != null) {
						changeLayoutRatio(sucai.ratiostr);
						if(TextUtils.equals(sucai.ratiostr, FilterActivity.this.initRatioType)) {
							zoomBgView.resetBitmapState();
						}

						borderView.setImageBitmap(loadedImage);
						zoomBgView.setEnableFingerEdit(true);

						borderSucai = sucai;
					}					
				}				
			};

			sucai.loadBitmap(this, listener );
		}
		else {
			borderSucai = null;
			borderView.setImageBitmap(null);
			zoomBgView.resetBitmapState();
			zoomBgView.setEnableFingerEdit(false);
			changeLayoutRatio(this.initRatioType);
			HashMap<String, Object>  extra = new HashMap<String, Object>();
			
		}
	}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After the list activity returns OK, the border list is reloaded for the selected
		// subcategory (the recommended list at position 0, otherwise currentSubType) so that new
		// downloads appear. Then any Sucai carried in the result intent is applied.
		if(requestCode==IntentRequest_Sucai && resultCode==RESULT_OK){

			if(borderSubcatAdapter.subcatSelPos == 0)   {

				String sub = null;
				SucaiCatList list = borderSubcatAdapter.subCatlist;
				if(list != null && list.subcats != null && list.subcats.size() >0 ) {
					SucaiCat first = list.subcats.get(0);
					sub = "" + first.id;
				}
				sucaiLoader.loadAndShowRecommSucaiList("border", sub);
			}
			else {
				sucaiLoader.loadAndShowLocalSucaiList("border", this.currentSubType,false);
			}

			Sucai sucai = Sucai.fromIntent(data);
			if(sucai != null) {
				changeBorderSucai( sucai);
			}
		}		
	}


	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Releases the zoom view's image, the render buffer and the source bitmap, and nulls the
		// references.
		filterIntBuffer = null;
		if(zoomBgView != null)
			zoomBgView.recycleMainImage();
		filterIntBuffer = null;
		
		if(this.bgOriginBitmap != null) {
			this.bgOriginBitmap.recycle();
			bgOriginBitmap = null;
		}
		borderView = null;
	}	
	
	@Override
	public void onLoadSucaiResListSuccess(List<Sucai> list) {
		
		borderResAdapter.resList = list;
		
		// Moves the highlight onto the previously picked border by matching localpath, and sets -1
		// (no highlight) when it is not in the new list; with no previous pick, entry 1 is
		// highlighted.
		if(borderResSelSucai != null) {
			borderResAdapter.resSelPos = -1;
			for(int i = 0 ; i < list.size() ; i++) {
				if(  borderResSelSucai.localpath.equals(list.get(i).localpath)) {
					borderResAdapter.resSelPos = i;
					break;
				}
			}			
		}
		else {
			borderResAdapter.resSelPos = 1;
		}
		borderResAdapter.notifyDataSetChanged();
	}

	@Override
	public void onSucaiSubCatLoaded(String sucaitype, SucaiCatList catlist) {
		
		borderSubcatAdapter.subCatlist = catlist;
		borderSubcatAdapter.subcatSelPos = 0; 
		// With more than one subcategory, position 1 (the first real subcategory after the
		// recommended entry) is selected; otherwise position 0 is.
		if(catlist!=null&&catlist.subcats.size()>1) {
			borderSubcatAdapter.subcatSelPos = 1;
		}
		
		borderSubcatAdapter.notifyDataSetChanged();
	}

	@Override
	public void onChangeSucaiTypeAndSubType(String sucaitype, String subtype) {
		this.currentSubType = subtype;
	}

	@Override
	public void downloadSucaiSuccess(Sucai sc) {
		// Every entry in the current list is refreshed through setLocalFileWithUrl, not only sc,
		// so the one just downloaded picks up its local file before the list redraws.
		List<Sucai> list = borderResAdapter.resList;
		for(int i = 0  ;i  < list.size() ; i++) {
			Sucai sucai = list.get(i);
			sucai.setLocalFileWithUrl(this);
		}
		borderResAdapter.resList = list;
		borderResAdapter.notifyDataSetChanged();		
	}

	/**
	 * A failed download leaves the list and the selection unchanged.
	 */
	@Override
	public void downloadSucaiFailed(Sucai sc) {
		
	}
	
	@Override
	public void onBackPressed() {

		
		super.onBackPressed();
	}
}
