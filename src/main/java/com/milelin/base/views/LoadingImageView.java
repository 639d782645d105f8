/*
 * An ImageView that rotates its own content as a loading spinner. Showing a final image through
 * either show method stops the spin first.
 */
package com.milelin.base.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class LoadingImageView extends ImageView {

	public LoadingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public LoadingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public LoadingImageView(Context context) {
		super(context);
	}

	Animation operatingAnim;
	public void startLoadingAnim(){
		// One full turn about the view's center at a linear rate, 2000 ms per turn; a repeat count
		// of 60 means 61 turns, about two minutes. Each call replaces the stored animation.
		operatingAnim= new RotateAnimation(0f, 359f,Animation.RELATIVE_TO_SELF, 0.5f, 
		                Animation.RELATIVE_TO_SELF, 0.5f);
		LinearInterpolator lin = new LinearInterpolator();  
		operatingAnim.setInterpolator(lin);
		operatingAnim.setRepeatCount(60);
		operatingAnim.setDuration(2000);
		startAnimation(operatingAnim);
	}
	
	public void stopLoadingAnim(){
		// Does nothing if startLoadingAnim never ran; otherwise it zeroes the repeat count and
		// cancels the animation.
		if (operatingAnim!=null){
			operatingAnim.setRepeatCount(0);
			operatingAnim.cancel();
		}
	}
	
	public void showNormalResId(int resid){
		stopLoadingAnim();
		setImageResource(resid);
	}
	public void showNormalImageDrawable(Drawable drawable){
		stopLoadingAnim();
		setImageDrawable(drawable);
	}
}
