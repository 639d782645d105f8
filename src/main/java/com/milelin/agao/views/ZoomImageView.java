/*
 * Shows a bitmap that can be panned with one finger and scaled or rotated with two. Touch input
 * updates the shared position, scale and angle fields. onTouchNeedValidateDraw then clamps the
 * position to the view and posts a redraw, and onDraw composes those fields into a Matrix. Setting
 * a bitmap or resizing the view resets the fields so the image covers the view at angle zero.
 */
package com.milelin.agao.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * 
 * 多点触摸的imageview
 * 
 * 
 */
public class ZoomImageView extends View implements View.OnTouchListener {

	public Bitmap getZoomBitmap() {

		if (mainBitmap != null) {
			return mainBitmap;
		}
		return null;
	}
	
	
	public int getZoomBitmapWidth(){
		Bitmap bm=getZoomBitmap();
		if(bm==null){
            return 0;
        }
        return bm.getWidth();
	}
	
	//bitmap高度
	public int getZoomBitmapHeight(){
		Bitmap bm=getZoomBitmap();
		if(bm==null){
            return 0;
        }
        return bm.getHeight();
	}
	

	public boolean isZoomBitmapSeted() {
		return mainBitmap != null;
	}
	
	/**
	 * The view recycles the bitmap it holds, so callers must not keep drawing a bitmap they have
	 * handed to it.
	 */
	public void recycleMainImage() {
		if (mainBitmap != null) {
			mainBitmap.recycle();
			mainBitmap = null;
		}
	}
	//下面两个函数是与画布中的image 进行交互使用
	public void setMainBitmap(Bitmap bitmap) {
		// The view owns its bitmap. The previous one is recycled, unless it is the bitmap passed in.
		if (mainBitmap != bitmap)
			this.recycleMainImage();
		mainBitmap = bitmap;
		int vW = this.getMeasuredWidth();
		int vH = this.getMeasuredHeight();
		resetBitmapParams(vW, vH);
		onTouchNeedValidateDraw();
	}

	/**
	 * Unlike setMainBitmap, this keeps the current scale, angle and position, so a replacement
	 * bitmap appears with the same transform.
	 */
	public void setMainBitmapWithoutReset(Bitmap b) {
		recycleMainImage();
		mainBitmap = b;
		onTouchNeedValidateDraw();
	}

	
	public ZoomImageView(Context context) {
		super(context);
		setOnTouchListener(this);
	}
	
	
	public ZoomImageView(Context context, Bitmap initBitmap) {
		super(context);
		mainBitmap = initBitmap;
		
		// Measured sizes are zero before layout, so the scale computed here becomes zero;
		// onSizeChanged recomputes it once the view has a size.
		int vW = this.getMeasuredWidth();
		int vH = this.getMeasuredHeight();
		resetBitmapParams(vW, vH);
		setOnTouchListener(this);
		
	}

	public boolean isEnableRotate() {
		return enableRotate;
	}


	public void setEnableRotate(boolean enableRotate) {
		this.enableRotate = enableRotate;
	}
	
	/**
	 * 设置是否可以平移
	 */
	public void setEnablePan(boolean enable) {
		enablePan = enable;
	}

	
	/**
	 * 设置是否能够旋转 缩放
	 */
	public void setEnableFingerEdit(boolean enable) {
		enableFingerEdit = enable;
	}
	/**
	 * 设置平移是否 需要考虑视窗的 范围
	 */
	public void setLimitPanInFrame(boolean enable) {
		limitPanInFrame = enable;
	}

	public boolean getEnablePan() {
		return enablePan;
	}

	public boolean getEnableFingerEdit() {
		return enableFingerEdit;
	}

	public boolean getLimitPanInFrame() {
		return limitPanInFrame;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}
	
	//使用BitMap 初始化图片的旋转角度等参数
	protected void resetBitmapParams(int viewW, int viewH) {

		if (isZoomBitmapSeted()) {
			float scaleW = ((float) viewW) / getZoomBitmapWidth();
			float scaleH = ((float) viewH) / getZoomBitmapHeight();
			// The larger ratio is used so the image covers the whole view. For example, a
			// 1080x1920 view and a 540x1280 bitmap give 2 and 1.5, so the scale is 2 and part of
			// the height overflows.
			scale = Math.max(scaleW, scaleH); // 防止切角了

			angle = 0;
			position.set(0, 0);
			isInitialized = false;
		}
	}

	public void resetBitmapState() {
		int vW = this.getMeasuredWidth();
		int vH = this.getMeasuredHeight();
		resetBitmapParams(vW, vH);
		onTouchNeedValidateDraw();
	}
	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (isZoomBitmapSeted()) {
			resetBitmapParams(w, h);
			onTouchNeedValidateDraw();
		}
	}
	
	/**
	 * 将弧度转换为角度
	 * @param angleRadians 传入转角的弧度数
	 * @return 返回转角的角度值
	 */
	protected static float getDegreesFromRadians(float angleRadians) {
		return (float) (angleRadians * 180.0 / Math.PI);
	}
	

	protected Matrix transform = new Matrix();
	protected Bitmap mainBitmap;

	protected Vector2D position = new Vector2D();

	protected float scale = 1.0f;
	protected float angle = 0f;

	protected TouchManager touchManager = new TouchManager(2);

	protected boolean isInitialized = false;
	
	//设置图片的平移，缩放 和伸缩
	protected boolean enableFingerEdit = true;
	protected boolean enablePan = true; // 是否可以拖动
	protected boolean enableRotate = true;
	protected boolean limitPanInFrame = true; // 防止图片 超过视图的范围

	/**
	 * These bound the cumulative scale only during pinch gestures; resetBitmapParams does not
	 * clamp against them.
	 */
	public float maxScale = 20.0f;
	public float minScale = 0.1f;

	 
	public void drawToCanvasWithBitmap(Canvas canvas, Bitmap bm, Paint paint) {

		if (!isInitialized) {
			int bW = this.getWidth();
			int bH = this.getHeight();
			isInitialized = true;
		}
		if (paint == null) {
			paint = new Paint();
		}
		paint.setFilterBitmap(true);
		if (bm != null) {
			int vW = this.getMeasuredWidth();
			int vH = this.getMeasuredHeight();

			int bW = bm.getWidth();
			int bH = bm.getHeight();

			// / here is how we are going to draw
			transform.reset();

			// The matrix rotates about the bitmap's own center, then scales about the origin, then
			// translates by position. Reordering these steps changes where the image lands.
			if (Math.abs(angle) > 0.001 ) {
				//photo旋转的角度值 左右旋转，
				transform.postRotate(getDegreesFromRadians(angle),
						bW / 2, bH / 2);
			}
			if (Math.abs(scale - 1.0f) > 0.001) {
				transform.postScale(scale, scale);// 缩放是以 0，0 坐标为中心缩放的
			}
			if ((Math.abs(position.getX()) > 0.001)||(Math.abs(position.getY()) > 0.001) ) {
				transform.postTranslate(position.getX(), position.getY());
			}	
			if (transform.isIdentity()) {
				canvas.drawBitmap(bm, 0, 0, paint);
			} else {
				canvas.drawBitmap(bm, transform, paint);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap bitmap = getZoomBitmap();
		drawToCanvasWithBitmap(canvas, bitmap, null);		
	}

	/**
	 * Clamps position so the image either stays fully inside the view or fully covers it on each
	 * axis, and writes the result back to position. For example, with a view width of 1080 and a
	 * scaled width of 2160, x=100 becomes 0 and x=-1200 becomes -1080. With a scaled width of 540,
	 * x must lie between 0 and 540.
	 */
	protected  PointF  checkPanInsideViewFrame(float dx, float dy) {

		PointF validPanVec=null;
		
		// Clamping is skipped while the image is rotated, because these axis-aligned bounds would
		// not match a rotated image.
		if (!limitPanInFrame || (Math.abs(angle) > 0.001 ) ) {
			validPanVec = new PointF(dx, dy);
			return validPanVec;
		}
		
		int vW = this.getMeasuredWidth();
		int vH = this.getMeasuredHeight();

		validPanVec = new PointF(position.getX() + dx, position.getY() + dy);

		float bitmapScale = scale;
		// With no bitmap the width and height are 0, so the clamp keeps position between 0 and the
		// view size.
		int imageW = (int) (getZoomBitmapWidth() * bitmapScale);
		int imageH = (int) (getZoomBitmapHeight() * bitmapScale);
		float x = position.getX() + dx;
		float y = position.getY() + dy;

		if (imageW < vW) {// 在范围之内 横向 不可以拖动
			if (x < 0) {
				validPanVec.x = 0;
			} else if (x > vW - imageW) {
				validPanVec.x = vW - imageW;
			}
		} else {
			if (x > 0) {
				validPanVec.x = 0;
			} else if (x < vW - imageW) {
				validPanVec.x = vW - imageW;
			}
		}

		if (imageH < vH) { // 高度小于 视窗

			if (y < 0) {
				validPanVec.y = 0;

			} else if (y > vH - imageH) {
				validPanVec.y = vH - imageH;
			}
		} else {// 图片的高度大
			if (y > 0) {
				validPanVec.y = 0;
			} else if (y < vH - imageH) {
				validPanVec.y = vH - imageH;
			}
		}
		position.set(validPanVec.x, validPanVec.y);
		return validPanVec;
	}

	/**
	 * 根據縮放因子 校準顯示；
	 */
	float checkZoomScale(float newScale) {

		float _scale = newScale;
		float oldScale = scale;
		// This returns the step factor, not the new scale. For example, with scale 18 and a step
		// of 1.5 the product 27 exceeds 20, so the step becomes 20/18, about 1.11.
		if (_scale * oldScale > maxScale) {
			_scale = maxScale / oldScale;
		} else if (_scale * oldScale < minScale) {
			_scale = minScale / oldScale;
		}
		return _scale;
	}

	void delaySetDragMode() {

	}

	// #### Touch
	/**
	 * 处理单点 平移和多点伸缩旋转
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		if (!enableFingerEdit) 
			return false;
		
		if(!isZoomBitmapSeted()){
			return false;
		}
		try {
			touchManager.update(event);
			// A single pointer pans the image. Even when panning is disabled, the redraw still
			// runs and re-clamps the position.
			if (touchManager.getPressCount() == 1) { // pan
				if (enablePan) {
					Vector2D touchPanDeltaVec = touchManager.moveDelta(0);
					position.add(touchPanDeltaVec);
				}
				onTouchNeedValidateDraw();
			} else if (touchManager.getPressCount() == 2) {
				// scale and rotate
				Vector2D newVec = touchManager.getVector(0, 1);
				Vector2D oldVec = touchManager.getPreviousVector(0, 1);
				float newDist = newVec.getLength();
				float oldDist = oldVec.getLength();
				// A zero previous distance would divide by zero, so scaling is skipped for that
				// event.
				if (oldDist != 0) {
					
					float oldscale=scale;
					
					float deltaS = newDist / oldDist;//缩放比率是相对新旧向量的变化
					deltaS = checkZoomScale(deltaS);//检查缩放比例范围
					scale *= deltaS; // scaling must be first

					//设置图片的新旧状态
					Vector2D d=new Vector2D();					
					// This shifts the position by half the size change so the bitmap's center
					// stays put. For example, a width of 500 scaled from 1 to 2 gives dx=-250, so
					// the center stays at position+250.
					float dx= getZoomBitmapWidth()*(oldscale-scale)/2.0f;
					float dy=getZoomBitmapHeight()*(oldscale-scale)/2.0f;
					d.set(dx, dy);
					position.add(d);
				}
				if(isEnableRotate()){
					float deltaAngle = Vector2D.getSignedAngleBetween(newVec,oldVec);
					angle -= deltaAngle;
				}
				onTouchNeedValidateDraw();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return true;
	}

	public void onTouchNeedValidateDraw() {
		// Calling this with a zero delta only re-clamps the current position after any change to
		// the pan, scale or bitmap.
		checkPanInsideViewFrame(0, 0);
		this.postInvalidate();
	}


	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		recycleMainImage();
	}
	
}
