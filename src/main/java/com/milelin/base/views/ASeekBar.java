/*
 * A horizontal slider view drawn from up to three drawables the caller supplies: a background
 * stretched across the full width, a cover that fills from the left edge to the thumb's center,
 * and a thumb. The first draw, guarded by initSet, works out the vertical padding and the thumb's
 * pixel range. Every draw then maps curValue onto that range through setIndicatorFromCurVal and
 * paints the three layers in that order. onTouchEvent drags the value only when a press starts
 * inside a widened thumb rectangle, turns the finger's horizontal movement back into value units,
 * and reports each change to the listener. Touches are ignored until the first draw has run.
 */
package com.milelin.base.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 自定义SeekBar 主要是每一部分的图片可以由用户支持 
 *
 */
public class ASeekBar extends View {

	public ASeekBar(Context context) {
		super(context);
	}
	public ASeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ASeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * at first, background drawable default started on left
	 * the cover drawable default start from left to indicatorRect
	 * indicatorRect may be, the Drawable indicatorDrawable filled at
	 */
	Drawable bgDrawable,coverDrawable,indicatorDrawable;
	/**
	 * indicatorRect is only created on the first draw; clickIndicatorRect is the thumb bounds
	 * widened for hit testing.
	 */
	Rect indicatorRect,clickIndicatorRect=new Rect();
	protected float maxValue,minValue,curValue;
	/**
	 * False means the geometry must be recomputed on the next draw; the background and cover
	 * setters reset it.
	 */
	boolean initSet = false;
	float verticalPadding = 0;
	/**
	 * minPosX and maxPosX bound the thumb center in pixels: a 300x40 view gives 20-2=18 and
	 * 300-20+2=282.
	 */
	int minPosX;
	int maxPosX;
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int vh = this.getMeasuredHeight();
		int vw = this.getMeasuredWidth();
		if (!initSet){
			if (bgDrawable != null){
				int bh = bgDrawable.getIntrinsicHeight();
				// The subtraction and halving happen in int before the assignment, so vh 40 and bh
				// 15 give 12, not 12.5; a drawable taller than the view gives a negative value,
				// which the next line clamps to 0.
				verticalPadding = (vh - bh) / 2;
				verticalPadding = Math.max(verticalPadding, 0);
			}
			minPosX = vh / 2 - 2;
			maxPosX = vw - vh / 2 + 2;
			indicatorRect = new Rect();
			initSet = true;
		}
		
		// Runs on every draw so that value changes made through setCurValue or dragging always
		// move the thumb.
		setIndicatorFromCurVal();

		if (bgDrawable != null){
			bgDrawable.setBounds(0,(int)verticalPadding , this.getMeasuredWidth(), (int)(vh - verticalPadding));
			bgDrawable.draw(canvas);
		}
		
		if (coverDrawable != null){
			coverDrawable.setBounds(0,(int)verticalPadding ,indicatorRect.centerX(), (int)(vh - verticalPadding));
			coverDrawable.draw(canvas);
		}
		if (indicatorDrawable != null){
			indicatorDrawable.setBounds(indicatorRect);
			indicatorDrawable.draw(canvas);
		}
	}
	
	/**
	 * Maps curValue linearly from minValue..maxValue onto minPosX..maxPosX, e.g. range 0..100 and
	 * 18..282 with curValue 25 gives x = 18 + 264*25/100 = 84. The thumb is a square whose side is
	 * the view height, centered at x, so with height 40 it spans 64..104. If maxValue is not above
	 * minValue the thumb stays at minPosX. indicatorRect must already exist, so this only works
	 * after the first draw.
	 */
	void setIndicatorFromCurVal(){	
		int vh = this.getMeasuredHeight();
		int iw = vh;
		int x = minPosX;
		if (maxValue > minValue){
			x = minPosX + (int)((maxPosX-minPosX) * (curValue-minValue) / (maxValue-minValue) );
		}

		
		indicatorRect.set(x-iw/2,0,x+iw/2, vh);
		
		clickIndicatorRect.set(indicatorRect);
		int clickMore = 10;
		// Widens the touch target 10 px each side, but never past the view's edges.
		clickIndicatorRect.left = Math.max(clickIndicatorRect.left-clickMore, 0);
		clickIndicatorRect.right = Math.min(clickIndicatorRect.right+clickMore, this.getMeasuredWidth());
	}
	
	float prevx,prevy;
	boolean clickinrect = false;
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The base result is returned only before initialization; afterwards true is returned so
		// the view keeps getting MOVE and UP for the gesture.
		boolean ret = super.onTouchEvent(event);
		if (!initSet){
			return ret;
		}
		
		int action = event.getAction();
	    switch (action&MotionEvent.ACTION_MASK) {
	    case MotionEvent.ACTION_DOWN:
	    	prevx = event.getX();
	    	prevy = event.getY();
	    	// A drag is armed only if the press lands on the widened thumb; later MOVE events are
	    	// ignored otherwise.
	    	clickinrect = clickIndicatorRect.contains((int)prevx,(int) prevy);
	    	break;
	    case MotionEvent.ACTION_POINTER_DOWN:
	        break;
	    case MotionEvent.ACTION_MOVE:
	    	if (clickinrect){
	    		float dx = event.getX() - prevx;    	
	    		prevx = event.getX();	    		
	    		float oldval = curValue;
	    		// Converts pixels to value units, e.g. range 0..100 over 264 px means a 33 px move
	    		// adds 12.5, and the next line clamps the result to the range.
	    		curValue += dx * (maxValue-minValue) / (maxPosX - minPosX);
	    		curValue = Math.max(Math.min(curValue, maxValue), minValue);
	    		if (listener != null){
	    			// The listener is called on every MOVE while dragging, even when clamping
	    			// leaves the value unchanged.
	    			listener.onSeekValueChange(this, oldval, curValue);
	    		}
	    		// The redraw recomputes the thumb from the new curValue.
	    		ASeekBar.this.postInvalidate();
	    	}
	        break;
	    case MotionEvent.ACTION_UP:
	    case MotionEvent.ACTION_CANCEL:	    
	    	clickinrect = false;
	        break;
	    }
	    return true;
	}

	
	onASeekBarChangeListener listener ;

	public float getMinValue() {
		return minValue;
	}
	/**
	 * The min and max setters neither recompute the thumb nor redraw.
	 */
	public void setMinValue(float min) {
		this.minValue = min;
	}
	
	
	public float getMaxValue() {
		return maxValue;
	}
	public void setMaxValue(float max) {
		this.maxValue = max;
	}
	public float getCurValue() {
		return curValue;
	}
	/**
	 * The value is stored as given, without clamping, and the listener is not called; before the
	 * first draw it only takes effect once drawing starts.
	 */
	public void setCurValue(float curval) {
		this.curValue = curval;
		if (initSet){
			setIndicatorFromCurVal();
			this.postInvalidate();
		}
	}
	
	
	public Drawable getIndicatorDrawable() {
		return indicatorDrawable;
	}
	public void setIndicatorDrawable(Drawable indicatorDrawable) {
		this.indicatorDrawable = indicatorDrawable;
	}
	public Drawable getBgDrawable() {
		return bgDrawable;
	}
	public void setBgDrawable(Drawable bgDrawable) {
		// The new background's height changes the vertical padding, so the geometry must be
		// recomputed.
		this.initSet = false;
		this.bgDrawable = bgDrawable;
	}
	public Drawable getCoverDrawable() {
		return coverDrawable;
	}
	public void setCoverDrawable(Drawable coverDrawable) {
		this.initSet = false;
		this.coverDrawable = coverDrawable;
	}
	public onASeekBarChangeListener getListener() {
		return listener;
	}
	public void setListener(onASeekBarChangeListener listener) {
		this.listener = listener;
	}
	


	/**
	 * Receives value changes made by dragging only.
	 */
	public static interface onASeekBarChangeListener {
		public void onSeekValueChange(ASeekBar seekbar,float oldval,float newval);
	}
	

	
}
