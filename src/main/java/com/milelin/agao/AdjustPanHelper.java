/*
 * Binds three ASeekBars to colour adjustments and keeps the combined result in mColorMatrix for a
 * listener to apply. Each slider change stores the raw slider value, rebuilds that slider's
 * ColorMatrix, and calls handleImage. handleImage rebuilds mColorMatrix from identity by
 * post-concatenating the lightness, saturation, hue and contrast matrices in that order, skipping
 * any that were never built. It then calls AdjustPanListener.adjustChange, where the caller reads
 * mColorMatrix.
 */
package com.milelin.agao;

import android.app.Activity;
import android.graphics.ColorMatrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.milelin.base.ColorTemperature;
import com.milelin.base.WsUtil;
import com.milelin.base.views.ASeekBar;

public class AdjustPanHelper implements View.OnClickListener,ASeekBar.onASeekBarChangeListener
{
	public View 	lumView;
	public View 	saturationView;
	public View 	hueView;
	public ASeekBar lumSeekbar;
	public ASeekBar hueSeekbar;
	public ASeekBar saturationSeekbar;
	
	/**
	 * Slider range for lightness and saturation; their sliders start at MIDDLE_VALUE, which the
	 * setters map to no change.
	 */
	public static final int MAX_VALUE = 255;
	public static final int MIDDLE_VALUE = 127;
	
	public static final int HUE_MIN_VALUE = 0;
	public static final int HUE_MAX_VALUE = 360;
	public static final int HUE_MIDDLE_VALUE = 180;

	
	/**
	 * Raw slider positions, public for callers. The m-prefixed fields hold the derived matrix
	 * parameters.
	 */
	public float lumValue = MIDDLE_VALUE;
	
	private float mLumValue = 1;
	private float mSaturationValue = 0;
	private float mHueValue = 0;
	
	public float saturationValue = MIDDLE_VALUE;
	public float hueValue = HUE_MIDDLE_VALUE;
	
	
	private ColorMatrix mLightnessMatrix;
	private ColorMatrix mSaturationMatrix;
	private ColorMatrix mHueMatrix;
	private ColorMatrix mContrastMatrix;
	
	private float mContrastValue  = 0;
	
	public ColorMatrix mColorMatrix;
	
	AdjustPanListener panListener;
	
	public View scaleLayout;
	
	public Paint mFacePaint;
	
	public AdjustPanHelper(Activity activity,AdjustPanListener listener)
	{
		panListener = listener;
		scaleLayout = activity.findViewById(R.id.facescale_layout);
		saturationSeekbar = (ASeekBar) activity.findViewById(R.id.bianshen_saturation_seekbar);
		lumSeekbar = (ASeekBar) activity.findViewById(R.id.bianshen_lum_seekbar);
		hueSeekbar = (ASeekBar) activity.findViewById(R.id.bianshen_hue_seekbar);
		
		
		
		Drawable drawable = activity.getResources().getDrawable(R.drawable.seekbar_bg);
		saturationSeekbar.setBgDrawable(drawable);
		lumSeekbar.setBgDrawable(drawable);
		hueSeekbar.setBgDrawable(drawable);
		
		drawable = activity.getResources().getDrawable(R.drawable.seekbar_bg_sel);
		saturationSeekbar.setCoverDrawable(drawable);
		lumSeekbar.setCoverDrawable(drawable);
		hueSeekbar.setCoverDrawable(drawable);
		
		saturationSeekbar.setMaxValue(MAX_VALUE);
		saturationSeekbar.setMinValue(0);
		saturationSeekbar.setCurValue(MIDDLE_VALUE);
		
		lumSeekbar.setMaxValue(MAX_VALUE);
		lumSeekbar.setMinValue(0);
		lumSeekbar.setCurValue(MIDDLE_VALUE);
		
		hueSeekbar.setMaxValue(HUE_MAX_VALUE);
		hueSeekbar.setMinValue(HUE_MIN_VALUE);
		hueSeekbar.setCurValue(HUE_MIDDLE_VALUE);
		
		saturationSeekbar.setListener(this);
		lumSeekbar.setListener(this);
		hueSeekbar.setListener(this);
		
		saturationSeekbar.setIndicatorDrawable(activity.getResources().getDrawable(R.drawable.seekbar_indicator));
		lumSeekbar.setIndicatorDrawable(activity.getResources().getDrawable(R.drawable.seekbar_indicator));
		hueSeekbar.setIndicatorDrawable(activity.getResources().getDrawable(R.drawable.seekbar_indicator));
		
		lumView = activity.findViewById(R.id.lum);
		saturationView = activity.findViewById(R.id.saturation);
		hueView = activity.findViewById(R.id.hue);
		
		lumView.setOnClickListener(this);
		saturationView.setOnClickListener(this);
		hueView.setOnClickListener(this);
		lumView.setSelected(true);
		saturationView.setSelected(true);
		hueView.setSelected(true);
		
		mFacePaint = new Paint();
	}
	

	@Override
	public void onClick(View v) 
	{
	}

	@Override
	public void onSeekValueChange(ASeekBar seekbar, float oldvalue,
			float curValue)
	{
		// Sliders are matched by identity. The float value is truncated to int, so 127.8 becomes
		// 127.
		if(seekbar == lumSeekbar)
		{
			this.lumValue = curValue;
			setLum((int)curValue);
		}
		else if(seekbar == saturationSeekbar)
		{
			saturationValue = curValue;
			setSaturation((int)curValue);
		}
		else if(seekbar == hueSeekbar)
		{
			hueValue = curValue;
			setHue((int)hueValue);
		}
		WsUtil.err("onSeekValueChange "+curValue+","+oldvalue);
	}
	
	/**
	 * Rebuilds the three slider matrices at their neutral values only; the slider positions and
	 * the public value fields are not touched. Each setter calls handleImage, so the listener is
	 * notified three times.
	 */
	public void reset()
	{
		setLum(MIDDLE_VALUE);
		setSaturation(MIDDLE_VALUE);
		setHue(HUE_MIDDLE_VALUE);
	}
	
	public void setLum(int lum)
	{
		// MAX_VALUE / 2 is integer division (127), so slider 127 adds 0 to R, G and B, slider 255
		// adds 128, and slider 0 subtracts 127.
		mLumValue = lum - MAX_VALUE / 2;  
		if(mLightnessMatrix == null)
		{
			mLightnessMatrix = new ColorMatrix();
		}
		mLightnessMatrix.reset();
	    mLightnessMatrix.set(new float[] { 
	    		1,0,0,0,mLumValue,  
	            0,1,0,0,mLumValue,  
	            0,0,1,0,mLumValue,  
	            0,0,0,1,0});  
	    
	    handleImage();
	}
	public void setSaturation(int saturation)
	{
		// Slider 127 gives 1 (unchanged colours), 0 gives 0 (greyscale), and 255 gives about 2.01
		// (stronger colour), following ColorMatrix.setSaturation.
		mSaturationValue = saturation * 1.0f / (MAX_VALUE / 2);
		if(mSaturationMatrix == null)
		{
			mSaturationMatrix = new ColorMatrix();
		}
		mSaturationMatrix.reset();
		mSaturationMatrix.setSaturation(mSaturationValue);
		handleImage();
	}
	
	
	protected float cleanValue(float p_val, float p_limit)
	   {
	      // Clamps to [-p_limit, p_limit]; for example, 200 with a limit of 180 becomes 180.
	      return Math.min(p_limit, Math.max(-p_limit, p_val));
	   }
	
	/**
	 * This method will perform a hue rotation of the pixels in the current
	 * matrix.
	 * 
	 */
	public void adjustHue(ColorMatrix cm, float value)
   {
      // Clamps degrees to ±180 and converts them to radians; at 0 no matrix is added.
      value = cleanValue(value, 180f) / 180f * (float) Math.PI;
      if (value != 0)
      {
         float cosVal = (float) Math.cos(value);
         float sinVal = (float) Math.sin(value);
         // These are the luminance weights of the well-known hue-rotation matrix, which keeps
         // perceived brightness while rotating hue.
         float lumR = 0.213f;
         float lumG = 0.715f;
         float lumB = 0.072f;
         float[] mat = new float[] 
            {
              lumR + cosVal * (1 - lumR) + sinVal * (-lumR),lumG + cosVal * (-lumG) + sinVal * (-lumG),lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0, 
              lumR + cosVal * (-lumR) + sinVal * (0.143f),lumG + cosVal * (1 - lumG) + sinVal * (0.140f),lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0, 
              lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)),lumG + cosVal * (-lumG) + sinVal * (lumG),lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0, 
              0, 0, 0, 1, 0, 
              0, 0, 0, 0, 1 
            };
         // Post-concatenation applies the rotation after whatever cm already holds.
         cm.postConcat(new ColorMatrix(mat));
      }
   }
	
	public void setHue(int hue) 
	{
		mHueValue = hue;
	    // Maps 0–360 onto 0–1, so the starting value of 180 gives 0.5. A new temperature matrix
	    // from ColorTemperature replaces mHueMatrix on each call.
	    float k = (mHueValue - 0.0f) / 360.0f;
	    mHueMatrix = ColorTemperature.temperatureColorMatrix(k);
	    
	    handleImage();
	}
	public void setContrast(int contrast) 
	{
		// 0 gives a scale of 0.5, 255 gives 1.5, and 127 gives about 1.0, applied to R, G and B.
		mContrastValue = (contrast / 255.0f) + 0.5f;  
		if(mContrastMatrix == null)
		{
			mContrastMatrix = new ColorMatrix();
		}
		mContrastMatrix.reset();
	    mContrastMatrix.set(new float[] { 
	    		mContrastValue ,0 ,0 ,0 ,0,  
	            0 ,mContrastValue ,0 ,0 ,0,  
	            0 ,0 ,mContrastValue ,0 ,0,  
	            0 ,0 ,0 ,1 ,0});  
	    handleImage();
	}
	
	public void handleImage() 
	{
		if(mColorMatrix == null)
		{
			mColorMatrix = new ColorMatrix();
		}
		
		// The reset keeps repeated calls from compounding earlier results. Because postConcat
		// order matters, lightness is applied before saturation, hue and contrast.
		mColorMatrix.reset();
		if(mLightnessMatrix != null)
		{
			mColorMatrix.postConcat(mLightnessMatrix);
		}
		if(mSaturationMatrix != null)
		{
			mColorMatrix.postConcat(mSaturationMatrix);
		}
		if(mHueMatrix != null)
		{
			mColorMatrix.postConcat(mHueMatrix);  
		}
	    if(mContrastMatrix != null)
	    {
	    	mColorMatrix.postConcat(mContrastMatrix);
	    }
	    if(panListener != null)
	    {
	    	panListener.adjustChange(this);
	    }
	    
	}
	
	public interface AdjustPanListener
	{
		public void adjustChange(AdjustPanHelper helper);
	}
}
