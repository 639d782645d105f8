/*
 * Hosts the editable picture: a ZoomImageView background, a BorderImageView overlay, and a
 * TextBubbleView wrapping a FaceStickerView, stacked in one FrameLayout that is sized to an aspect
 * ratio. Sucai items load asynchronously either into the background or as stickers, and
 * stickerSucaiMap links each added sticker to its source so export can reload bitmaps from
 * localpath. When the sticker view reports onViewPrepared, the pending initSucai and initBgSucai
 * are applied once and cleared. newExportEditingBitmap composites the background, the stickers and
 * the text bubbles into one bitmap, scaling from on-screen container coordinates to output pixels.
 * Taps on the tip overlay are routed to the host ImageEditActivity.
 */
package com.milelin.agao.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.milelin.agao.ImageEditActivity;
import com.milelin.agao.R;
import com.milelin.agao.beans.Sucai;
import com.milelin.agao.bubble.TextBubbleView;
import com.milelin.agao.bubble.TextStickerItem;
import com.milelin.agao.bubble.TextStickerSucai;
import com.milelin.agao.imageloader.ImageLoadAdapterListener;
import com.milelin.agao.views.BorderImageView;
import com.milelin.agao.views.ZoomImageView;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;
import com.milelin.base.views.FaceStickerView;
import com.milelin.base.views.StickerItem;
import com.milelin.base.views.StickerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImgEditFrag extends Fragment implements StickerView.StickerItemSelectListener,StickerView.OnTextStickerModifyListener,View.OnClickListener {

	View rootView;
	RelativeLayout imageeditFraglayout;
	FrameLayout imageeditContainer;
	public ZoomImageView zoomBgView;
	public BorderImageView borderView;
	public StickerView stickerView;
	public TextBubbleView textBubbleView;
	public View tipLayout;
	public View tipImageView;
	public View tipCameraView;
	public View tipGalleryView;
	public String exportErr = null;

	public StickerView getStickerView() {
		return stickerView;
	}
	
	/**
	 * stickerView is added to textBubbleView at creation, so a child count of 1 is the baseline
	 * and anything above it means a text bubble was added.
	 */
	public boolean hasDoOperation(){
		return !stickerView.isEmpty() || zoomBgView.isZoomBitmapSeted() || borderView.isBorderSeted() || textBubbleView.getChildCount()>1;
	}

	/**
	 * Pending items set before the view is ready; onViewPrepared consumes each one and sets it
	 * back to null.
	 */
	public Sucai initSucai,initBgSucai;

	public Sucai bgSucai;
	/**
	 * Created on the first addStickerSucai; stickers from TextStickerSucai are never put in it.
	 */
	public Map<StickerItem, Sucai> stickerSucaiMap;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			final View view = inflater.inflate(R.layout.imgedit_frag, null);
			imageeditFraglayout = (RelativeLayout) view.findViewById(R.id.imageedit_frag_layout);
			imageeditContainer = (FrameLayout) view.findViewById(R.id.imageedit_container);

			// All three layers use match_parent in the same FrameLayout, so they overlap exactly.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			zoomBgView = new ZoomImageView(getActivity());
			zoomBgView.setEnableFingerEdit(false);
			imageeditContainer.addView(zoomBgView, params);
			borderView = new BorderImageView(getActivity());
			imageeditContainer.addView(borderView, params);			
			stickerView = new FaceStickerView(getActivity());
			stickerView.setStickerItemSelectListener(this);
			stickerView.setOnTextStickerModifyListener(this);
			textBubbleView = new TextBubbleView(getActivity());
			textBubbleView.addView(stickerView,params);
			imageeditContainer.addView(textBubbleView, params);


			tipLayout = view.findViewById(R.id.imgedit_tip_layout);
			tipImageView = view.findViewById(R.id.imgedit_tip_image);
			tipCameraView = view.findViewById(R.id.imgedit_tip_camera);
			tipGalleryView = view.findViewById(R.id.imgedit_tip_gallery);
			tipLayout.setOnClickListener(this);
			tipImageView.setOnClickListener(this);
			tipCameraView.setOnClickListener(this);
			tipGalleryView.setOnClickListener(this);

			// When the fragment starts with a sucai, only the image tip stays visible.
			if (initSucai != null){
				tipCameraView.setVisibility(View.GONE);
				tipGalleryView.setVisibility(View.GONE);
			}			
			
			
			// Measured sizes are zero before the first layout, so the default 1:1 ratio is applied
			// from this listener.
			ViewTreeObserver vto = imageeditContainer.getViewTreeObserver();
			//监听器在首次布局后即移除，只执行一次
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

	
				@Override
				public void onGlobalLayout() {
					imageeditContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);	
					changeLayoutRatio("1.1");
					WsUtil.err("onGlobalLayout");
				}				
			});
			

			rootView = view;
		}
		
		return rootView;
				
	}
	
	public void dismissTipLayout(){
		tipLayout.setVisibility(View.GONE);
	}

	String ratioType;
	public String getRatioType(){
		return ratioType;
	}
	
	/**
	 * ratioType has the form "w.h". Example: layout 1080x1600 with "3.4" gives wscale 360 and
	 * hscale 400, so scale is 360 and the container becomes 1080x1440, centred. A string without a
	 * dot only updates ratioType; non-numeric parts throw NumberFormatException.
	 */
	public void changeLayoutRatio(String ratioType){
		this.ratioType = ratioType;
		
		String [] values = ratioType.split("\\.");
		if (values.length>=2){			
			int w = Integer.parseInt(values[0]);
			int h = Integer.parseInt(values[1]);
			int vw = imageeditFraglayout.getMeasuredWidth();
			int vh = imageeditFraglayout.getMeasuredHeight();
			float wscale = (float)vw/(float)w;
			float hscale = (float)vh/(float)h;
			float scale = Math.min(wscale, hscale);
			WsUtil.err("changeRatio:"+w+","+h+",;"+vw+","+vh+";"+wscale+","+hscale+","+scale);
			w = (int)(w*scale);
			h = (int)(h*scale);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			imageeditContainer.setLayoutParams(params);
			
		}
	}
	
	/**
	 * Returns the sucai of type "touxiang" in HashMap iteration order, not in the order they were
	 * added.
	 */
	public List<Sucai> getAllAddedHeadSucai(){
		List<Sucai> heads = new ArrayList<Sucai>();
		if (stickerSucaiMap != null){
			Set<StickerItem> keys =  stickerSucaiMap.keySet();
			Iterator<StickerItem> it = keys.iterator();
			while (it.hasNext()){
				Sucai sc = stickerSucaiMap.get(it.next());
				if (TextUtils.equals("touxiang", sc.sucaitype)){
					heads.add(sc);
				}
			}
		}
		return heads;
	}

	/**
	 * Shows a waiting dialog and closes it in both the success and the failure callback.
	 */
	public void addStickerSucai(final Sucai sucai) {
		if (stickerSucaiMap == null){
			stickerSucaiMap = new HashMap<StickerItem, Sucai>();
		}
		WaitingTask.showWait(getActivity(), "正在加载..");
		sucai.loadBitmap(getActivity(), new ImageLoadAdapterListener(){

			@Override
			public void onLoadingFailed(String url, View view, String reason) {
				WaitingTask.closeDialog();
				WsUtil.toastUser(getActivity(), "图片加载失败");				
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				WaitingTask.closeDialog();
				if (loadedImage!=null){
					if (sucai instanceof TextStickerSucai){
						TextStickerSucai textStickerSucai = (TextStickerSucai)sucai;
						// Placed at the sucai's stored rectangle with its text, and left out of
						// stickerSucaiMap, so export cannot reload this sticker from disk.
						stickerView.addBitImage(loadedImage, new Rect(textStickerSucai.left,textStickerSucai.top,textStickerSucai.right,textStickerSucai.bottom),textStickerSucai.text,textStickerSucai.judgeClickByPixel());

					}
					//单独处理文字贴纸
					else if (TextUtils.equals(sucai.sucaitype, "word")){
						StickerItem item = stickerView.addBitImage(loadedImage,sucai.judgeClickByPixel());
						stickerSucaiMap.put(item, sucai);
					}
					//情景素材贴纸
					else if (TextUtils.equals(sucai.sucaitype, "sticker")){
						//将根据读取的位图大小，动态进行缩小	
						float wscale = Math.min(1.0f, (float)getStickerView().getWidth()/(loadedImage.getWidth()*3));
						float hscale = Math.min(1.0f, (float)getStickerView().getHeight()/(loadedImage.getHeight()*3));
						float scale = Math.min(wscale, hscale);
						StickerItem item = stickerView.addBitImage(loadedImage,scale,sucai.judgeClickByPixel());
						stickerSucaiMap.put(item, sucai);
					}
					//人物素材贴纸
					else if (TextUtils.equals(sucai.sucaitype, "person")){
						// A person sticker is capped at half the view width; its height is not
						// checked.
						float scale = Math.min(1.0f, (float)getStickerView().getWidth()/(loadedImage.getWidth()*2));
						StickerItem item = stickerView.addBitImage(loadedImage, scale,sucai.judgeClickByPixel());
						stickerSucaiMap.put(item, sucai);
					}else{
						StickerItem item = stickerView.addBitImage(loadedImage,sucai.judgeClickByPixel());
						stickerSucaiMap.put(item, sucai);
					}
				}			
			}

		});		
	}

	public void setBgSucai(final Sucai sucai) {		
		
		WaitingTask.showWait(getActivity(), "正在加载..");
		sucai.loadBitmap(getActivity(), new ImageLoadAdapterListener(){

			@Override
			public void onLoadingFailed(String url, View view, String reason) {
				WaitingTask.closeDialog();
				WsUtil.toastUser(getActivity(), "图片加载失败");					
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				WaitingTask.closeDialog();
				zoomBgView.setMainBitmap(loadedImage);
				// bgSucai is set only in the success callback, and a null bitmap is still passed
				// to zoomBgView.
				bgSucai = sucai;									
			}
					
		});
		
	}

	@Override
	public boolean onStitckerItemSelect(StickerItem item, StickerView view) {
		return true;
	}

	@Override
	public void onStitckerItemDelete(StickerItem item, StickerView view) {
		// The mapping is removed before the item is recycled, so export never looks up a recycled
		// sticker.
		if (stickerSucaiMap != null)
			stickerSucaiMap.remove(item);
		
		item.recycle();
	}

	@Override
	public void onModify(TextStickerItem item) {
	}


	/**
	 * Builds a new bitmap from the background, the stickers and the text bubbles, and sets
	 * exportErr if any sticker bitmap was missing.
	 */
	public Bitmap newExportEditingBitmap(){		
		exportErr = null;
		float scale=1f;	
		
		stickerView.cancelCurrentItem();
		
		Bitmap bitmap = zoomBgView.getZoomBitmap();
		if (bitmap == null && bgSucai !=null){
			
			//尝试本地加载素材
			if (bgSucai.localpath!=null){
				bitmap = WsUtil.loadHighQuelityBitmap(bgSucai.localpath, getActivity(), true,true);
			}else{
				WsUtil.err("warning: ImgEditFrag exportEditingBitmap bg sucai is not local file sucai");
			}			
		}else if (bitmap != null){
			//如果直接使用的zoomeBgView绘图，将导致原始图片被修改
			bitmap = bitmap.copy(bitmap.getConfig(),true);
		}
		boolean needdrawbgcolor = false;
		
		int width = imageeditContainer.getMeasuredWidth();
		int height =imageeditContainer.getMeasuredHeight();	
		
		Paint bmpaint = new Paint();
		bmpaint.setFilterBitmap(true);
		
		
		if (bitmap == null){
			
			// With no background, the blank canvas is capped at 518400 pixels: a 1080x1440
			// container gives scale sqrt(1/3) ≈ 0.577 and a 623x831 bitmap.
			if (width*height>360*1440){
				scale = (360f*1440f)/(width*height);
				scale = (float)Math.sqrt(scale);
				width = (int)(width*scale);
				height = (int)(height*scale);
			}			
			
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			
			//背景色
			needdrawbgcolor = true;
			
		}else{
			int bmwidth = bitmap.getWidth();
			int bmheight = bitmap.getHeight();
			//原图背景图，像素数不足 360*1440 时放大
			if (bmwidth*bmheight<360*1440){
				scale = (360f*1440f)/(bmwidth*bmheight);
				scale = (float)Math.sqrt(scale);
				bmwidth = (int)(bmwidth*scale);
				bmheight = (int)(bmheight*scale);
				Bitmap newB = Bitmap.createBitmap(bmwidth, bmheight, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(newB);
				canvas.drawBitmap(bitmap,new Rect(0,0,bitmap.getWidth(),bitmap.getHeight()),new Rect(0,0,bmwidth,bmheight),bmpaint);
				bitmap = newB;
			}
			
			//重要，用于后面的缩放处理，实际上总得来说就是取得相对于空的时候，图片缩放了多少倍
			scale = (float)(bmwidth*bmheight)/(width*height);
			scale = (float)Math.sqrt(scale);
		}
		
		if (bitmap == null)   return null;
		
		Canvas canvas = new Canvas(bitmap);
		if (needdrawbgcolor)    canvas.drawColor(Color.parseColor("#ffffff"));
		
		canvas.save();	
		WsUtil.err("newExportEditingBitmap scale="+scale);
		// Sticker matrices and bubbles use container coordinates, and this scale maps them onto
		// bitmap pixels.
		canvas.scale(scale, scale);
	
		
		if (stickerSucaiMap != null){
			
			// The bank is a LinkedHashMap, so stickers are painted in their insertion order.
			LinkedHashMap<Integer, StickerItem> bank = stickerView.getStickerItemBank();
			if (bank!=null){
				Set<Integer> keys = bank.keySet();
				Iterator<Integer> it = keys.iterator();
				while (it.hasNext()){
					StickerItem item = bank.get(it.next());
					Sucai sucai = stickerSucaiMap.get(item);
					Bitmap stickerBitmap = item.getShowBitmap();
					boolean needrecycle = false;
					if (stickerBitmap == null && sucai!=null){
						
						//尝试本地加载素材
						if (sucai.localpath!=null){
							stickerBitmap = WsUtil.loadHighQuelityBitmap(sucai.localpath, getActivity(), true);
							// Only bitmaps loaded here are recycled; the bitmap returned by
							// getShowBitmap stays with its item.
							needrecycle = true;
						}else{
							WsUtil.err("warning: ImgEditFrag exportEditingBitmap sticker sucai is not local file sucai");
						}	
						
					}else if (sucai == null){
						WsUtil.err("warning: ImgEditFrag exportEditingBitmap sticker sucai is null");
					}
					if (stickerBitmap!=null){
						Matrix m = item.matrix;
						canvas.drawBitmap(stickerBitmap, m, bmpaint);
						if (needrecycle)   stickerBitmap.recycle();
					}else{
						// The export continues without this sticker; callers check exportErr after
						// the call.
						exportErr = "系统内存不足，一些素材没有加载上.";
					}
				}
			}			
		}
		
		// Text bubbles are drawn last, above the stickers, under the same scale.
		textBubbleView.drawToCanvas(canvas);
		
		canvas.restore();	
		return bitmap;
	}


	public void changeBorderSucai(Sucai sucai) {
	}
	
	@Override
	public void onViewPrepared(StickerView view) {
		// Each pending sucai is applied once and then cleared, so later calls do nothing.
		if (initSucai != null){
			addStickerSucai(initSucai);
			initSucai = null;
		}
		if (initBgSucai != null){
			// Called before ratiostr is read so that the ratio below comes from the parsed sucai.
			initBgSucai.parseFromFileName();
			if (!borderView.isBorderSeted())
				changeLayoutRatio(initBgSucai.ratiostr);
			setBgSucai(initBgSucai);	
			dismissTipLayout();
			initBgSucai = null;
		}			
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The cast requires the host to be ImageEditActivity; any other host throws
		// ClassCastException.
		ImageEditActivity activity = (ImageEditActivity) getActivity();
		if (id == R.id.imgedit_tip_layout) {
			dismissTipLayout();
		} else if (id == R.id.imgedit_tip_camera) {
			activity.opencamera();
			dismissTipLayout();
		} else if (id == R.id.imgedit_tip_gallery) {
			activity.selectpicture();
			dismissTipLayout();
		} else if (id == R.id.imgedit_tip_image) {

			// "bg" is the same key that ImageEditToolFrag uses for its background category.
			activity.gotoSucaiListActivity("bg", "");
			dismissTipLayout();
		}

	}



}
