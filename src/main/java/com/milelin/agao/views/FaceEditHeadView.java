/*
 * Shows a face bitmap at a fixed place in the view and applies colour adjustments to it through
 * one shared Paint. On the first draw after setFaceBitmap, drawOnCanvas builds faceMatrix so the
 * bitmap is centred horizontally, centred vertically at three fifths of the view height, and
 * scaled to 40% of that height. contentMinPoint, contentMaxPoint and exportFaceHeadBitmap read the
 * same matrix, so they crop exactly that area. Each colour setter rebuilds one ColorMatrix, and
 * handleImage chains whichever ones exist into the Paint's filter; a listener given the Paint can
 * take over redrawing.
 */
package com.milelin.agao.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.milelin.base.BitmapUtil;
import com.milelin.base.ColorTemperature;

public class FaceEditHeadView  extends View {
	
	public static interface FaceHeadPaintListener{
		boolean onFacePaintChanged(Paint paint);
	}
    private static final float FaceShowScale=0.4f;   
    public static final int BEAUTIFY_MIN_VALUE=0,BEAUTIFY_MIDDLE_VALUE=0,BEAUTIFY_MAX_VALUE=100;
    /**
     * MIDDLE_VALUE is the neutral input for lightness and saturation; MAX_VALUE divides the
     * contrast input.
     */
    public static final int MIDDLE_VALUE = 127, MAX_VALUE = 255;
    public static final int HUE_MIDDLE_VALUE = 180, HUE_MIN_VALUE = 0, HUE_MAX_VALUE = 360;
	Bitmap faceBitmap,originFaceBitmap;//请注意，当未经美化前，originFaceBitmap 为null
	Matrix faceMatrix;
	boolean faceMatrixSeted=false;
	private Paint mFacePaint;
	FaceHeadPaintListener paintlistener;
	private float usingScale;

	private ColorMatrix mLightnessMatrix;
	private ColorMatrix mSaturationMatrix;
	private ColorMatrix mHueMatrix;
	private ColorMatrix mContrastMatrix;

	private float mLumValue = 1;
	private float mSaturationValue = 0;
	private float mHueValue = 0;
	private float mContrastValue = 0.0f;

	private ColorMatrix mColorMatrix;

	public FaceEditHeadView(Context context) {
		super(context);
		init();
	}
	
	private void init(){
    	mFacePaint = new Paint();
    	mFacePaint.setFilterBitmap(true);
    	mFacePaint.setStyle(Paint.Style.STROKE);
    	mFacePaint.setStrokeWidth(4);
    	mFacePaint.setColor(Color.WHITE);
    	faceMatrix=new Matrix();
    	faceMatrixSeted=false;
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawOnCanvas(canvas,faceBitmap);
	}
	
	void drawOnCanvas(Canvas canvas,Bitmap bitmap){
		int width=getMeasuredWidth();
		int height=getMeasuredHeight();
		if(bitmap!=null){    
		    // The placement is computed on the first draw with each bitmap; setFaceBitmap clears
		    // the flag, so a later bitmap of another size is placed again.
		    if(!faceMatrixSeted){
		    	int sw=bitmap.getWidth();
		    	int sh=bitmap.getHeight();
		    	// Example: a 600x1000 view with a 400x500 bitmap gives usingScale 0.8. The
		    	// translation (100, 350) centres the bitmap on the pivot (300, 600), and scaling
		    	// about that pivot leaves it at x 140..460, y 400..800.
		    	usingScale=height*FaceShowScale/sh;
		    	float transtX=(width-sw)/2f;
				float headyoffset=(height*3f/5f-sh/2f);
				faceMatrix.reset();
				faceMatrix.postTranslate(transtX,headyoffset);
				// The scale is appended after the translation and pivots on the point the bitmap
				// was centred on, so the centre stays at (width/2, 3/5 height) at any scale.
				faceMatrix.postScale(usingScale,usingScale,width/2f,height*3f/5f);
				faceMatrixSeted = true;
			}
			canvas.drawBitmap(bitmap, faceMatrix, mFacePaint);
		}
	}
    
	
	public void setFaceBitmap(Bitmap b){
		faceBitmap=b;
		faceMatrixSeted=false;
		originFaceBitmap=null;
		invalidate();
	}
	public Bitmap getFaceBitmap(){
		return faceBitmap;
	}
	public Bitmap getOriginFaceBitmap(){
		return originFaceBitmap!=null?originFaceBitmap:faceBitmap;
	}
	public Bitmap exportFaceHeadBitmap(){
		Bitmap bitmap=null;
		try{
			// The crop bounds come from faceMatrix, so they match the last placement; in the
			// example above the export is 320x400 and the face is shifted by (-140, -400) to start
			// at the origin.
			Point minpoint=contentMinPoint();
			Point maxpoint=contentMaxPoint();
			int width=maxpoint.x-minpoint.x;
			int height=maxpoint.y-minpoint.y;
			bitmap=Bitmap.createBitmap(width, height, Config.ARGB_8888);
			if(bitmap==null)
				bitmap = null;
			else{
				Canvas canvas=new Canvas(bitmap);
				Matrix offsetm=new Matrix();
				offsetm.postTranslate(-minpoint.x, -minpoint.y);
				canvas.setMatrix(offsetm);
				drawOnCanvas(canvas,faceBitmap);
			}
		}catch(OutOfMemoryError e){
			// A bitmap too large to allocate yields null instead of an error.
			bitmap=null;
		}
		return bitmap;
	}
	
	public void recycleBitmap(){
		if(faceBitmap!=null){
			faceBitmap.recycle();
			faceBitmap=null;
		}
	}
	public float getUsingScale(){
		return usingScale;
	}
	//获取头部合适的minpoint
	public Point contentMinPoint(){ //由(0，0)开始，导出合适rect
		// Entries 2 and 5 are the x and y translation, which for a pure scale and translate is
		// where the bitmap's top-left corner lands: (140, 400) in the draw example.
		float []values=new float[9];
		faceMatrix.getValues(values);
		return new Point((int)values[2],(int)values[5]);
	}
	
	//获取头部合适的maxpoint
	public Point contentMaxPoint(){
		float []values=new float[9];
		faceMatrix.getValues(values);
		// Needs faceBitmap set; the far corner is the top-left corner plus the bitmap size times
		// usingScale.
		int maxx=(int) (values[2]+usingScale*faceBitmap.getWidth());
		int maxy=(int) (values[5]+usingScale*faceBitmap.getHeight());
		return new Point(maxx,maxy);
	}
	
	public float getHeadOffsetY(){
		float []values=new float[9];
		faceMatrix.getValues(values);
		return values[5];
	}

	/**
	 * Returns lightness, saturation and hue to neutral; the contrast matrix is left as it is.
	 */
	public void reset(){
		setLum(MIDDLE_VALUE);
		setSaturation(MIDDLE_VALUE);
		setHue(HUE_MIDDLE_VALUE);
	}

	public void setLum(int lum){
		// The same offset is added to red, green and blue, so 127 leaves colours unchanged, 0
		// darkens them by 127 and 255 brightens them by 128.
		mLumValue = lum - MIDDLE_VALUE;

		if(mLightnessMatrix==null)
			mLightnessMatrix = new ColorMatrix();
		mLightnessMatrix.reset();
		mLightnessMatrix.set(new float[] { 1, 0, 0, 0, mLumValue, 0, 1,
				0, 0, mLumValue, 0, 0, 1, 0, mLumValue, 0, 0, 0, 1, 0 });
		handleImage();
	}

	public void setSaturation(int progress){

		// The factor is progress/127: 0 gives grayscale, 127 gives 1 (unchanged) and 255 gives
		// about 2.
		mSaturationValue = progress*1.0f / MIDDLE_VALUE;
		if(mSaturationMatrix==null)
			mSaturationMatrix = new ColorMatrix();

		mSaturationMatrix.reset();
		mSaturationMatrix.setSaturation(mSaturationValue);

		handleImage();
	}

	/**
	 * progress 0-100时
	 * @param progress
     */
	public void setBeautify(int progress) {
		// Requires a face bitmap. The first call keeps a mutable copy of the unbeautified bitmap,
		// and later calls pass that same copy again until setFaceBitmap clears it, so
		// getOriginFaceBitmap can return it.
		if(originFaceBitmap==null)
			originFaceBitmap=faceBitmap.copy(faceBitmap.getConfig(), true);
		BitmapUtil.beautifyBitmap(getContext(),originFaceBitmap,faceBitmap,progress);
		handleImage();
	}

	public void setHue(int progress){

		mHueValue = progress;
		// The 0..360 progress maps to a rate of 0..1 (180 gives 0.5), and a new matrix replaces
		// the old one on each call.
		float rate = (mHueValue - HUE_MIN_VALUE)* 1.0f / (HUE_MAX_VALUE - HUE_MIN_VALUE);
		mHueMatrix = ColorTemperature.temperatureColorMatrix(rate);

		handleImage();


	}

	public void setContrast(int progress) {

		// Red, green and blue are multiplied by progress/255 + 0.5, so 0 gives 0.5, 255 gives 1.5
		// and about 127 gives 1.
		mContrastValue = (progress * 1.0f / MAX_VALUE) + 0.5f;

		if(mContrastMatrix == null)
			mContrastMatrix = new ColorMatrix();

		mContrastMatrix.reset();
		mContrastMatrix.set(new float[] { mContrastValue, 0, 0, 0, 0,0,
				mContrastValue, 0, 0, 0, 0, 0, mContrastValue, 0, 0, 0, 0, 0, 1, 0 });

		handleImage();

	}

	public void handleImage(){


		if(mColorMatrix == null)
			mColorMatrix = new ColorMatrix();

		// The combined matrix is rebuilt from identity each time. postConcat applies each later
		// matrix to the output of the earlier ones, in the order lightness, saturation, hue,
		// contrast; an adjustment that was never set adds nothing.
		mColorMatrix.reset();

		if(mLightnessMatrix != null){
			mColorMatrix.postConcat(mLightnessMatrix);
		}

		if(mSaturationMatrix != null){
			mColorMatrix.postConcat(mSaturationMatrix);
		}

		if(mHueMatrix != null){
			mColorMatrix.postConcat(mHueMatrix);
		}

		if(mContrastMatrix != null)
			mColorMatrix.postConcat(mContrastMatrix);

		mFacePaint.setColorFilter(new ColorMatrixColorFilter(mColorMatrix));
		// A listener that returns true takes over redrawing with the updated Paint; otherwise, or
		// when there is no listener, this view redraws itself.
		if(paintlistener==null||(!paintlistener.onFacePaintChanged(mFacePaint)))
			invalidate();// 重新调用onDraw（重新绘制）
	}
	
	public void setFaceHeadPaintListener(FaceHeadPaintListener l){
		this.paintlistener=l;
	}

	public Paint getFacePaint(){
		return mFacePaint;
	}

	
}
