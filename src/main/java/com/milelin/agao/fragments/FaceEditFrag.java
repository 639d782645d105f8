/*
 * Lets the user fit a face or hair sticker onto a portrait and export the merged image, in one of
 * two modes. If usingsucai is set before the view is built, the fragment works in template mode:
 * it shows a body template image, places the chosen head photo into the template's inner rect, and
 * puts the face sticker on top. Without a template, the head photo goes straight into
 * FaceEditHeadView and the default face sticker is applied once the sticker view is ready. In
 * template mode the head placement waits for two asynchronous events, the border image load and
 * onViewPrepared, and runs after whichever comes last. One shared seek bar adjusts brightness,
 * saturation, hue or sticker size depending on the selected tool, and four pan buttons nudge the
 * sticker.
 */
package com.milelin.agao.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.milelin.agao.R;
import com.milelin.agao.SucaiCatAndResLoader;
import com.milelin.agao.beans.Sucai;
import com.milelin.agao.beans.SucaiCatList;
import com.milelin.agao.imageloader.ImageLoadAdapterListener;
import com.milelin.agao.views.FaceEditHeadView;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;
import com.milelin.base.views.ASeekBar;
import com.milelin.base.views.FaceStickerItem;
import com.milelin.base.views.FaceStickerView;
import com.milelin.base.views.FitWidthImageView;
import com.milelin.base.views.StickerItem;
import com.milelin.base.views.StickerView;

import java.io.File;
import java.util.List;

public class FaceEditFrag extends Fragment implements StickerView.StickerItemSelectListener,View.OnClickListener,ASeekBar.onASeekBarChangeListener,FaceEditHeadView.FaceHeadPaintListener,SucaiCatAndResLoader.SucaiAndCatLoadListener
{
	/**
	 * Stays -1 until the border image has loaded; onViewPrepared checks for positive values before
	 * placing the head, and the layout-to-template scale divides by the width.
	 */
	protected int borderImageWidth = -1;
	protected int borderImageHeight = -1;
	/**
	 * Set only when faceStickerView reports it is prepared; the border-load callbacks read it to
	 * decide whether they can place the head now or must leave it to onViewPrepared.
	 */
	protected boolean stickerViewInited = false; 
	public FitWidthImageView borderView;
					
	FaceStickerView faceStickerView;
	protected StickerView bottomStickerView;
	/**
	 * The placed head photo in template mode. Its matrix and paint are reused by
	 * exportFaceBodyEditBitmap, and doInnerRectTranfer sizes face stickers from its displayed
	 * size.
	 */
	protected StickerItem bottomStickerItem;
	public FaceEditHeadView faceHeadView;
	/**
	 * A non-null value switches on template mode and must be set before onCreateView, because it
	 * decides which layers are created.
	 */
	public Sucai usingsucai;
	/**
	 * Pending head photo for template mode; addBottomSucai clears it once the head is placed,
	 * while preserveheadsucai keeps the path for export.
	 */
	protected Sucai headsucai;
	protected Sucai preserveheadsucai;
	/**
	 * A value of 1 picks the default man face; any other value picks the woman face.
	 */
	public int facegender;
	FrameLayout imageeditLayout;
	
	public View facepanLayout;
	View facepanUp;
	View facepanDown;
	View facepanLeft;
	View facepanRight;
	
	public View scaleLayout;
	ASeekBar scaleSeekbar;
	
	View lum;
	View saturation;
	View size;
	View beautify;
	
	/**
	 * Tool currently driving the seek bar: 0 brightness, 1 saturation, 2 hue (beautify button), 3
	 * sticker size. It starts at 3 to match the size button selected in onCreateView.
	 */
	int currentsel = 3;	
	
	/**
	 * Last value for each tool, so that switching tools puts the slider back where the user left
	 * it.
	 */
	float lumValue = FaceEditHeadView.MIDDLE_VALUE;
	float saturationValue = FaceEditHeadView.MIDDLE_VALUE;
	float hueValue = FaceEditHeadView.HUE_MIDDLE_VALUE;
	float sizeValue = 1;
	protected SucaiCatAndResLoader sucaiLoader;
	
	/**
	 * Extra factor applied on top of the computed sticker scale in both modes.
	 */
	public float faceShapeScale;
	
	View rootView;
	/**
	 * Holds a head photo passed in before the view exists; onCreateView hands it to faceHeadView
	 * and drops the reference.
	 */
	Bitmap headBitmap;
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// The inflated view is cached, so a later call returns the same view with its state and
		// does not inflate or start loading again.
		if(rootView == null)
		{
			View view = inflater.inflate(R.layout.faceedit_frag, null);
			imageeditLayout = (FrameLayout)view.findViewById(R.id.faceedit_layout);
			
			faceHeadView = new FaceEditHeadView(getActivity());
			faceHeadView.setFaceHeadPaintListener(this);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			// Views added later draw on top, so the layers stack as head view, border image,
			// placed head, then face sticker.
			imageeditLayout.addView(faceHeadView,params);
			
			if(usingsucai != null)
			{
				borderView = new FitWidthImageView(getActivity());
				imageeditLayout.addView(borderView,params);
				
				bottomStickerView = new StickerView(getActivity());
				bottomStickerView.setStickerItemSelectListener(this);
				imageeditLayout.addView(bottomStickerView,params);
			}
			
			faceStickerView = new FaceStickerView(getActivity());
			faceStickerView.setStickerItemSelectListener(this);
			imageeditLayout.addView(faceStickerView,params);
					
			facepanLayout = view.findViewById(R.id.facepan_layout);
			facepanUp = view.findViewById(R.id.facepan_up);
			facepanDown = view.findViewById(R.id.facepan_down);
			facepanLeft = view.findViewById(R.id.facepan_left);
			facepanRight = view.findViewById(R.id.facepan_right);
			
			scaleLayout = view.findViewById(R.id.facescale_layout);
			scaleSeekbar = (ASeekBar)view.findViewById(R.id.faceedit_seekbar);
			Drawable drawable = getResources().getDrawable(R.drawable.seekbar_bg);
			scaleSeekbar.setBgDrawable(drawable);
			drawable = getResources().getDrawable(R.drawable.seekbar_bg_sel);
			scaleSeekbar.setCoverDrawable(drawable);
			// The size range 0.8 to 1.2 around 1 matches the range the size tool restores in
			// onClick.
			scaleSeekbar.setMaxValue(1.2f);
			scaleSeekbar.setMinValue(0.8f);
			scaleSeekbar.setCurValue(1);
			scaleSeekbar.setListener(this);		
			scaleSeekbar.setIndicatorDrawable(getResources().getDrawable(R.drawable.seekbar_indicator));
			
			lum = view.findViewById(R.id.lum);
			saturation = view.findViewById(R.id.saturation);
			size = view.findViewById(R.id.size);
			beautify = view.findViewById(R.id.beautify);
			lum.setOnClickListener(this);
			saturation.setOnClickListener(this);
			size.setOnClickListener(this);
			beautify.setOnClickListener(this);
			size.setSelected(true);
			
			facepanUp.setOnClickListener(this);
			facepanDown.setOnClickListener(this);
			facepanLeft.setOnClickListener(this);
			facepanRight.setOnClickListener(this);
			facepanLayout.setVisibility(View.VISIBLE);
			facepanLayout.bringToFront();
			
			scaleLayout.setVisibility(View.VISIBLE);
			scaleLayout.bringToFront();
			
			if(headBitmap != null)
			{
				faceHeadView.setFaceBitmap(headBitmap);
				headBitmap = null;
			}
			
			rootView = view;
			
			// Created before the download branch below, because downloadSucaiSuccess and
			// downloadSucaiFailed report back through this fragment.
			sucaiLoader = new SucaiCatAndResLoader(getActivity(),this);	
			
			if(usingsucai != null)
			{
				usingsucai.setLocalFileWithUrl(getActivity());
				File file = new File(usingsucai.localpath);
				// If the template is not on disk, it is downloaded first and downloadSucaiSuccess
				// loads it; otherwise it is loaded straight away with the same result handling.
				if(!file.exists())
				{
					WaitingTask.showWait(getActivity(), "正在加载图片..");
					sucaiLoader.downloadSucai(usingsucai);
				}
				else
				{
					WaitingTask.showWait(getActivity(), "正在加载..");
					usingsucai.loadBitmap(getActivity(), new ImageLoadAdapterListener(){

						@Override
						public void onLoadingFailed(String imageUri,View view, String msg) 
						{
							WaitingTask.closeDialog();
							WsUtil.toastUser(getActivity(), "图片加载失败");
						}

						@Override
						public void onLoadingComplete(String imageUri,View view, Bitmap loadedImage) 
						{
							WaitingTask.closeDialog();
							if(loadedImage != null)
							{
								// The border size is recorded before the head is placed, because
								// addBottomSucai maps template coordinates with layout width /
								// borderImageWidth.
								borderImageWidth = loadedImage.getWidth();
								borderImageHeight = loadedImage.getHeight();
								
								borderView.setImageBitmap(loadedImage);
								
								if(stickerViewInited)
								{
									addBottomSucai();
								}
							}
						}});			
				}
			}
			
		}
		
		return rootView;
	}

	public FaceStickerView getFaceStickerView() {
		return faceStickerView;
	}
	/**
	 * In template mode the path is only wrapped in a Sucai, to be loaded later by addBottomSucai.
	 * Otherwise the photo is decoded now and either shown or kept in headBitmap until
	 * onCreateView.
	 */
	public void setSelectImageFile(String headfile,Activity ac)
	{
		if(usingsucai != null)
		{
			Sucai sc = new Sucai("");
			sc.sucaitype = "touxiang";
			sc.thumblocalpath = headfile;
			sc.localpath = headfile;
			headsucai = sc;
			preserveheadsucai = sc;
		}
		else
		{
			Bitmap bitmap = WsUtil.loadHighQuelityBitmap(headfile, ac,true);
			if(faceHeadView != null)
			{
				faceHeadView.setFaceBitmap(bitmap);
			}
			else
			{
				headBitmap = bitmap;
			}
		}
	}

	/**
	 * Template mode loads the sticker bitmap, creates it at scale 1 at the origin and fits it into
	 * the template's inner rect once a head is placed. Without a template the sticker is scaled by
	 * the head view's scale times faceShapeScale and given the head offset and scale.
	 */
	public void onFaceSucaiSelect(final Sucai sucai) 
	{
		if(usingsucai != null)
		{
			WaitingTask.showWait(getActivity(), "正在加载..");
			sucai.loadBitmap(getActivity(), new ImageLoadAdapterListener(){

				@Override
				public void onLoadingFailed(String imageUri, View view, String msg) 
				{
					WaitingTask.closeDialog();
					WsUtil.toastUser(getActivity(), "图片加载失败");
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,Bitmap faceBitmap) 
				{
					WaitingTask.closeDialog();	
					if(faceBitmap != null)
					{
						FaceStickerItem item = new FaceStickerItem(getActivity());
						item.initWithScaleAndPos(faceBitmap,faceStickerView, 1.0f, 0, 0);
						if(bottomStickerItem != null)
						{
							float bw = faceBitmap.getWidth();
							float bh = faceBitmap.getHeight();
												
							float headw = bottomStickerItem.getShowBitmapWidth();
							float headh = bottomStickerItem.getShowBitmapHeight();
							
							doInnerRectTranfer(item,bw,bh,headw,headh,sucai.yoffset);
						}
						
						faceStickerView.setFaceStickerItem(item);
					}
				}});
		}
		else
		{
			float scale = faceHeadView.getUsingScale()*faceShapeScale;
			WsUtil.err("onFaceSucaiSelect scale: " + scale + ",faceHeadView scale: " + faceHeadView.getUsingScale() + ",faceShapeScale: " + faceShapeScale + ",file: " + sucai.localpath + ",headyoffset: " + faceHeadView.getHeadOffsetY() + ", yoffset: " + sucai.yoffset);
			sucai.faceheadyoffset = faceHeadView.getHeadOffsetY();
			sucai.faceheadscale = faceHeadView.getUsingScale();
			faceStickerView.setFaceSucai(sucai,scale);
		}
		
		// A new sticker starts unscaled, so the stored size goes back to 1; the slider is only
		// moved if the size tool is showing, otherwise the next size click restores 1 from
		// sizeValue.
		sizeValue = 1;
		if(currentsel == 3)
		{
			scaleSeekbar.setCurValue(1);
		}
	}
	 
	@Override
	public boolean onStitckerItemSelect(StickerItem item, StickerView view)
	{		
		// Pan and scale controls are shown only while a face sticker item is selected on the top
		// layer.
		if(view == faceStickerView)
		{
			if(item instanceof FaceStickerItem)
			{
				facepanLayout.setVisibility(View.VISIBLE);
				scaleLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				facepanLayout.setVisibility(View.GONE);
				scaleLayout.setVisibility(View.GONE);
			}
		}
		else if(view == bottomStickerView)
		{
		
		}
		
		return true;
	}

	@Override
	public void onStitckerItemDelete(StickerItem item, StickerView view)
	{
		if(view == faceStickerView)
		{
			// Only items removed from the face layer have their bitmaps freed here.
			item.recycle();
		}
		else if(view == bottomStickerView)
		{
			
		}
	}
	
	/**
	 * Called by the pan buttons with a step of one unit along a single axis.
	 */
	void moveFaceHair(int x,int y)
	{
		StickerItem item = faceStickerView.getFaceStitckerItem();
		if(item != null)
		{
			item.updatePos(x, y);
			faceStickerView.invalidate();
		}
	}
	
	/**
	 * Receives the ratio of new to old slider value, so steps multiply up: 1.0→1.1 passes 1.1,
	 * then 1.1→1.2 passes about 1.0909, for a total of 1.2.
	 */
	void postFaceHairScale(float s)
	{
		FaceStickerItem item = faceStickerView.getFaceStitckerItem();
		if(item != null)
		{
			item.postItemScale(s);
			faceStickerView.invalidate();
		}
	}
	
	/**
	 * Needs a placed head, since it reads preserveheadsucai and bottomStickerItem. The output
	 * bounds are the union of the sticker content, padded by 5 before and 15 after, and the border
	 * image as shown at layout width.
	 */
	public Bitmap exportFaceBodyEditBitmap()
	{
		Point smin = faceStickerView.contentMinPoint();
		Point smax = faceStickerView.contentMaxPoint();
		int padding = 5;
		smin.x -= padding;
		smin.y -= padding;
		
		padding = 15;
		smax.x += padding;
		smax.y += padding;
		
		Point fmin = new Point(0,0);
		Point fmax = new Point();
		int vw = imageeditLayout.getWidth();
		// Displayed height of the border image: a 600x800 template in a 1080-wide layout gives
		// 800*1080/600 = 1440.
		int height = borderImageHeight*vw/borderImageWidth;
		fmax.x = vw;
		fmax.y = height;
		
		Point min = new Point();
		Point max = new Point();
		min.x = Math.min(fmin.x, smin.x);
		min.y = Math.min(fmin.y, smin.y);
		max.x = Math.max(fmax.x, smax.x);
		max.y = Math.max(fmax.y, smax.y);
		
		Point bgoffset = new Point();
		// If the sticker sticks out past the left edge, e.g. smin.x = -20, then min.x = -20, the
		// background shifts right by 20 and the sticker origin is -20.
		bgoffset.x = fmin.x-min.x;
		bgoffset.y = fmin.y-min.y;
		
		Point soffset = new Point();
		soffset.x = min.x;
		soffset.y = min.y;
		
		// The template is decoded again for export, and the head is painted onto it instead of
		// onto the screen-sized border view.
		Bitmap bodybitmap = WsUtil.loadHighQuelityBitmap(usingsucai.localpath, getActivity(),true,true);
		Bitmap bitmap = null;
		if(bodybitmap != null)
		{
			Canvas canvas = new Canvas(bodybitmap);
			Bitmap headbitmap = WsUtil.loadHighQuelityBitmap(preserveheadsucai.localpath, getActivity());
			if(headbitmap != null)
			{
				Paint paint;
				// A copy of the head's colour paint, so that brightness, saturation and hue reach
				// the export without the filter flag changing the paint on screen.
				if(bottomStickerItem.bitmappaint == null)
				{
					paint = new Paint();
				}
				else
				{
					paint = new Paint(bottomStickerItem.bitmappaint);
				}
				paint.setFilterBitmap(true);
				// Layout coordinates are converted to template pixels: a 1500-pixel-wide template
				// in a 1080-wide layout gives about 1.389, so the head's view matrix lands in the
				// right place.
				float bgscale = (float)bodybitmap.getWidth()/vw;		
				
				canvas.scale(bgscale, bgscale);
				canvas.drawBitmap(headbitmap, bottomStickerItem.matrix, paint);
				headbitmap.recycle();
				
				// For shape or body templates the pixel budget is the template's own pixel count,
				// capped at 600*600. Other templates drop all offsets and use a fixed 720*960
				// budget with the flag set to true.
				if(usingsucai.isShapeOrBodyPerson())
				{
					int bitmappixel = bodybitmap.getWidth()*bodybitmap.getHeight();
					int maxpixel = 600*600;
					if(bitmappixel > maxpixel)
					{
						bitmappixel = maxpixel;
					}
					bitmap = faceStickerView.exportLimitStickerContentBitmapWithBgBitmap(bodybitmap, min, max, bgoffset, soffset,false,bitmappixel,bgscale);
				}
				else
				{
					soffset.y = 0;
					soffset.x = 0;
					bgoffset.y = 0;
					bgoffset.x = 0;
					bitmap = faceStickerView.exportLimitStickerContentBitmapWithBgBitmap(bodybitmap, min, max, bgoffset, soffset,true,720*960,bgscale);
				}		
			}
		}		
		return bitmap;
	}
	
	/**
	 * Same bounding-box union as the body export, but the background is the head view's exported
	 * bitmap at scale 1 with a budget of 0; the temporary head bitmap is recycled after composing.
	 */
	public Bitmap exportFaceEditBitmap()
	{	
		//to get the min point from matrix;
		Point smin = faceStickerView.contentMinPoint();
		Point smax = faceStickerView.contentMaxPoint();
		int padding = 5;
		smin.x -= padding;
		smin.y -= padding;
		
		padding = 15;
		smax.x += padding;
		smax.y += padding;
		
		Point fmin = faceHeadView.contentMinPoint();
		Point fmax = faceHeadView.contentMaxPoint();		
		
		Point min = new Point();
		Point max = new Point();
		min.x = Math.min(fmin.x, smin.x);
		min.y = Math.min(fmin.y, smin.y);
		max.x = Math.max(fmax.x, smax.x);
		max.y = Math.max(fmax.y, smax.y);
		
		Point bgoffset = new Point();
		bgoffset.x = fmin.x-min.x;
		bgoffset.y = fmin.y-min.y;
		
		Point soffset = new Point();
		soffset.x = min.x;
		soffset.y = min.y;
		
		Bitmap headBitmap = faceHeadView.exportFaceHeadBitmap();
		Bitmap bitmap = null;
		if(headBitmap != null)
		{
			bitmap = faceStickerView.exportLimitStickerContentBitmapWithBgBitmap(headBitmap, min, max, bgoffset, soffset,false,0,1.0f);
			headBitmap.recycle();
		}
		return bitmap;
	}
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch(id)
		{
			// Each tool button sets the shared seek bar to its own range, restores that tool's
			// stored value, records the tool in currentsel and marks only its own button as
			// selected.
			case R.id.lum:
			{
				scaleSeekbar.setMaxValue(FaceEditHeadView.MAX_VALUE);
				scaleSeekbar.setMinValue(0);
				scaleSeekbar.setCurValue(lumValue);
				currentsel = 0;
				lum.setSelected(true);
				saturation.setSelected(false);
				size.setSelected(false);
				beautify.setSelected(false);
				break;
			}
			case R.id.saturation:
			{
				scaleSeekbar.setMaxValue(FaceEditHeadView.MAX_VALUE);
				scaleSeekbar.setMinValue(0);
				scaleSeekbar.setCurValue(saturationValue);
				currentsel = 1;
				lum.setSelected(false);
				saturation.setSelected(true);
				size.setSelected(false);
				beautify.setSelected(false);
				break;
			}
			case R.id.beautify:
			{
				scaleSeekbar.setMaxValue(FaceEditHeadView.HUE_MAX_VALUE);
				scaleSeekbar.setMinValue(FaceEditHeadView.HUE_MIN_VALUE);
				scaleSeekbar.setCurValue(hueValue);
				currentsel = 2;
				beautify.setSelected(true);
				lum.setSelected(false);
				saturation.setSelected(false);
				size.setSelected(false);
				break;
			}
			case R.id.size:
			{
				scaleSeekbar.setMaxValue(1.2f);
				scaleSeekbar.setMinValue(0.8f);
				scaleSeekbar.setCurValue(sizeValue);
				currentsel = 3;
				lum.setSelected(false);
				saturation.setSelected(false);
				size.setSelected(true);
				beautify.setSelected(false);
				break;
			}
			// Pan buttons move the sticker by one unit; up is negative y in screen coordinates.
			case R.id.facepan_up:
			{
				moveFaceHair(0,-1);
				break;
			}
			case R.id.facepan_down:
			{
				moveFaceHair(0, 1);
				break;
			}
			case R.id.facepan_left:
			{
				moveFaceHair(-1, 0);
				break;
			}
			case R.id.facepan_right:
			{
				moveFaceHair(1, 0);
				break;
			}
				
		}
	}
	
	/**
	 * Fits a sticker into the template's inner rect and returns false, leaving the item at the
	 * origin, when the inner rect gives no rotation data. rotateTrans[0] is an angle in radians,
	 * and the larger of the two scale values is used.
	 */
	boolean doInnerRectTranfer(StickerItem item,float bw,float bh,float headw,float headh,float yoffset)
	{
		boolean ret = false;
		float scale = (float)imageeditLayout.getWidth()/borderImageWidth;
		float[] rotateTrans = usingsucai.getRotateScaleAndTransFromInnerRect(headw,headh,scale);
		
		if(rotateTrans != null)
		{							
			float calcScale = Math.max(rotateTrans[1], rotateTrans[2]);
			PointF innercenter = usingsucai.getInnerRectCenter(scale);
			WsUtil.err("FaceEditFrag addHeadSucai innerrect: " + usingsucai.innerrect);
			
			// Centres the sticker bitmap on the inner rect centre before scaling and rotating it.
			float dx = innercenter.x-bw/2;
			float dy = innercenter.y-bh/2;
			
			item.updatePos(dx,dy);
			item.updateByScale(faceShapeScale*calcScale);
			item.updateByAngle((float)Math.toDegrees(rotateTrans[0]));		
			
			// Vertical correction that lines the sticker's top up with the head's top, plus the
			// sticker's own yoffset. With headh 400, bh 300, both scales 1 and yoffset 0, this
			// gives -(400-300)/2 = -50.
			float origin_makeupy = -(headh*calcScale-bh*calcScale*faceShapeScale)/2;
			origin_makeupy += yoffset*calcScale*faceShapeScale;
			
			// The correction is rotated into the head's tilt as (-y·sinθ, y·cosθ); at angle 0 the
			// -50 becomes a move of (0, -50), which is straight up.
			float makeupx = (float)-(origin_makeupy*Math.sin(rotateTrans[0]));
			float makeupy = (float)(origin_makeupy*Math.cos(rotateTrans[0]));
			
			item.updatePos(makeupx, makeupy);
			
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Set before the asynchronous load starts, so the two triggers, border load and
	 * onViewPrepared, cannot place the head twice.
	 */
	boolean addedBottomSucai = false;
	protected void addBottomSucai() 
	{
		WsUtil.err("FaceEditFrag addBottomSucai " + headsucai + ", " + addedBottomSucai);
		if(!addedBottomSucai && headsucai != null)
		{
			addedBottomSucai = true;
			WaitingTask.showWait(getActivity(), "正在加载..");
			headsucai.loadBitmap(getActivity(), new ImageLoadAdapterListener(){
	
				@Override
				public void onLoadingFailed(String imageUri, View view, String msg) 
				{
					WaitingTask.closeDialog();
					WsUtil.toastUser(getActivity(), "图片加载失败");
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
				{
					WaitingTask.closeDialog();
					if(loadedImage == null)
					{
						 WsUtil.toastUser(getActivity(), "内存不足，头像加载失败，请重试");
					}
					else
					{
						float scale = (float)imageeditLayout.getWidth()/borderImageWidth;
						// With rotation data, the head is centred in the inner rect, scaled by the
						// larger scale and rotated. Without it, the head is centred on the
						// template offset and clamped to zero: xoffset 300 at scale 1.8 gives
						// middlex 540, and a 400-wide image gets left 340.
						float[] rotateTrans = usingsucai.getRotateScaleAndTransFromInnerRect(loadedImage,scale);		
						PointF innercenter = usingsucai.getInnerRectCenter(scale);
						Matrix m = usingsucai.getInnerMatrixFromInnerRect(loadedImage.getWidth(), loadedImage.getHeight(), scale);						
						WsUtil.err("FaceEditFrag addHeadSucai innerrect: " + usingsucai.innerrect);
						if(rotateTrans != null)
						{
							int bw = loadedImage.getWidth();
							int bh = loadedImage.getHeight();
							float calcScale = Math.max(rotateTrans[1], rotateTrans[2]);
							float dx = innercenter.x-bw/2;
							float dy = innercenter.y-bh/2;
													
							bottomStickerItem = bottomStickerView.addBitImage(loadedImage, 1.0f, 0, 0,headsucai.judgeClickByPixel());
							bottomStickerItem.updatePos(dx, dy);
							bottomStickerItem.updateByScale(calcScale);
							bottomStickerItem.updateByAngle((float)Math.toDegrees(rotateTrans[0]));	
							bottomStickerView.cancelCurrentItem();
							
							WsUtil.err("FaceEditFrag addBottomSucai matrix " + m);
						}
						else
						{
							int middlex = (int)(usingsucai.xoffset*scale);
							int middley = (int)(usingsucai.yoffset*scale);
							int left = Math.max(middlex-loadedImage.getWidth()/2,0);
							int top = Math.max(middley-loadedImage.getHeight()/2,0);
							
							WsUtil.err("FaceEditFrag addBottomSucai (" + left + "," + top + ")");
							bottomStickerItem = bottomStickerView.addBitImage(loadedImage, 1.0f, left, top,headsucai.judgeClickByPixel());
							bottomStickerView.cancelCurrentItem();
						}
						
						// The placed head is locked against user interaction, and the default face
						// is only chosen after it exists, because fitting the face needs
						// bottomStickerItem's displayed size.
						bottomStickerItem.disabled = true;
						headsucai = null;
						if(facegender == 1)
						{
							onFaceSucaiSelect(Sucai.getDefaultManFace(getActivity()));
						}
						else
						{
							onFaceSucaiSelect(Sucai.getDefaultWomanFace(getActivity()));
						}
					}
				}});		
		}
	}

	@Override
	public void onViewPrepared(StickerView view) 
	{
		if(view == faceStickerView)
		{
			stickerViewInited = true;
			if(usingsucai != null)
			{
				//the border image may not be loaded yet
				if(borderImageHeight > 0 && borderImageWidth > 0)
				{
					addBottomSucai();
				}
			}
			else
			{
				// Without a template there is no head placement to wait for, so the default face
				// is applied as soon as the layer is ready.
				if(facegender == 1)
				{
					onFaceSucaiSelect(Sucai.getDefaultManFace(getActivity()));
				}
				else
				{
					onFaceSucaiSelect(Sucai.getDefaultWomanFace(getActivity()));
				}
			}
		}
		else if(view == bottomStickerView)
		{
		
		}
	}

	@Override
	public void onSeekValueChange(ASeekBar seekbar, float oldvalue,float curValue)
	{
		// The colour values are passed to the head view as whole numbers; size is applied as a
		// ratio through postFaceHairScale.
		if(currentsel == 0)
		{	
			lumValue = curValue;
			faceHeadView.setLum((int)curValue);
		}
		else if(currentsel == 1){
			saturationValue = curValue;
			faceHeadView.setSaturation((int)curValue);
		}
		else if(currentsel == 2)
		{
			hueValue = curValue;
			faceHeadView.setHue((int)curValue);
		}
		else if(currentsel == 3)
		{	
			sizeValue = curValue;
			postFaceHairScale(curValue/oldvalue);
		}
		
		WsUtil.err("onSeekValueChange " + curValue + "," + oldvalue);
	}

	@Override
	public boolean onFacePaintChanged(Paint facepaint) 
	{
		boolean ret = false;
		if(usingsucai != null && bottomStickerItem != null)
		{
			// Gives the placed head the same colour paint as the head view. Export copies this
			// paint, so adjustments reach the output. Before the head is placed there is nothing
			// to colour yet.
			bottomStickerItem.bitmappaint = faceHeadView.getFacePaint();
			bottomStickerView.invalidate();
			ret = true;
		}
		
		// Tells the caller whether the paint was handed on to the placed head.
		return ret;
	}

	@Override
	public void onSucaiSubCatLoaded(String maincat, SucaiCatList sucaicat) {}

	@Override
	public void onChangeSucaiTypeAndSubType(String sucaitype, String catname) {}

	@Override
	public void onLoadSucaiResListSuccess(List<Sucai> result) {}

	/**
	 * Closes the download dialog and then loads the template as the local-file branch of
	 * onCreateView does, recording its size and placing the head if the sticker view is ready.
	 */
	@Override
	public void downloadSucaiSuccess(Sucai sc)
	{
		WaitingTask.closeDialog();
		WaitingTask.showWait(getActivity(), "正在加载..");
		sc.loadBitmap(getActivity(), new ImageLoadAdapterListener(){

			@Override
			public void onLoadingFailed(String imageUri, View view, String msg) 
			{
				WaitingTask.closeDialog();
				WsUtil.toastUser(getActivity(), "图片加载失败");
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) 
			{
				WaitingTask.closeDialog();
				if(loadedImage == null)
				{
					WsUtil.toastUser(getActivity(), "内存不足，图片加载失败，请重试");
				}
				else
				{
					borderImageWidth = loadedImage.getWidth();
					borderImageHeight = loadedImage.getHeight();
					
					borderView.setImageBitmap(loadedImage);
					
					if(stickerViewInited)
					{
						addBottomSucai();
					}
				}
			}
		});		
	}

	@Override
	public void downloadSucaiFailed(Sucai sc) 
	{
		WsUtil.toastUser(getActivity(), "素材加载失败，请重试");
	}

}
