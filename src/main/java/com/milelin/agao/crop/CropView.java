/*
 * Extends the zoomable image view with a centred crop frame of a chosen aspect ratio. setClipSize
 * fits the largest frame of that ratio inside the view; onDraw recomputes it on every draw, shades
 * everything outside it and outlines it. While the image is unrotated, checkPanInsideViewFrame
 * keeps panning inside the frame's bounds. newGetCroppedImage maps the frame back through the
 * inverted view transform to copy the matching pixels. setAspectRatio resets scale and position so
 * the image covers the frame, and needsetminscale makes the next setClipSize recompute minScale
 * once.
 */
package com.milelin.agao.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.milelin.agao.views.ZoomImageView;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;

public class CropView extends ZoomImageView {

	/**
	 * Each ratio is {width, height}; setClipSize divides the first by the second.
	 */
	public static final int[] RATIO_4_3 = { 4, 3 };
	public static final int[] RATIO_3_4 = { 3, 4 };
	public static final int[] RATIO_1_1 = { 1, 1 };

	private int[] aspectRatio = RATIO_3_4;

	/**
	 * With zero padding the frame spans the full view along its limiting axis.
	 */
	private int padding = 0;
	private Paint mPaint;
	private Paint borderPaint;
	/**
	 * Counts quarter turns modulo 4; five rotations leave it at 1.
	 */
	int rotateState = 0;
	
	public CropView(Context context) {
		super(context);
		init();
	}

	public CropView(Context context, Bitmap zoomBitmap) {
		super(context, zoomBitmap);
		init();
	}

	String showingFilepath;

	/**
	 * Turns the current bitmap 90 degrees on a background task. On the UI thread it swaps in the
	 * result, or toasts if the rotation returned null.
	 */
	public void rotateImage(String filepath) {
		if (getZoomBitmap() == null) {
			WsUtil.toastUser(getContext(), "图片尚未加载，请稍候");
		} else {
			new WaitingTask<Bitmap>(getContext()) {
				protected Bitmap doInBackground(Integer... params) {
					return WsUtil.rotateDegree90(getZoomBitmap());
				};

				protected void onPostExecute(Bitmap result) {
					super.onPostExecute(result);

					if (result != null) {
						rotateState = ( ++rotateState) % 4;

						setMainBitmap(result);						
						postInvalidate();

					} else {
						WsUtil.toastUser(getContext(), "内存不足，请重试");
					}
				}

			}.execute(0);
		}

	}
	
	/**
	 * The bitmap must be set first because setAspectRatio reads its width and height for the
	 * scales.
	 */
	public void setZoomBitmapAndInitRatio(Bitmap zoomBitmap, int[] uratio) {
		super.setMainBitmap(zoomBitmap);
		setAspectRatio(uratio);
	}

	private void init() {
		// Draws in software because BlurMaskFilter is not applied on hardware-accelerated
		// canvases.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		mPaint = new Paint();
		mPaint.setFilterBitmap(true);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setStrokeWidth(4f);

		mPaint.setColor(Color.parseColor("#e62c2c2c"));
		mPaint.setMaskFilter(new BlurMaskFilter(3f, BlurMaskFilter.Blur.SOLID));

		borderPaint = new Paint();
		borderPaint.setFilterBitmap(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(4f);
		borderPaint.setColor(Color.parseColor("#e62c2c2c"));

		// Pan clamping in checkPanInsideViewFrame only applies while angle stays near zero.
		setEnableRotate(false);

	}

	/**
	 * A new bitmap size invalidates minScale, so the next setClipSize recomputes it.
	 */
	@Override
	protected void resetBitmapParams(int tmpWidth, int tmpHeight) {
		super.resetBitmapParams(tmpWidth, tmpHeight);
		needsetminscale = true;
	}

	/**
	 * When clamping applies, the result is an absolute image position, which is also written to
	 * position; otherwise the raw translation is returned unchanged. The two branches return
	 * different kinds of value.
	 */
	@Override
	protected PointF checkPanInsideViewFrame(float transX, float transY) {
		PointF point = null;

		if (limitPanInFrame && !(Math.abs(angle) > 0.001)) {
			int viewWidth = getMeasuredWidth();
			int viewHeight = getMeasuredHeight();

			point = new PointF(position.getX() + transX, position.getY()
					+ transY);
			float tmpScale = scale;
			int bitmapScaleWidth = (int) (getZoomBitmapWidth() * tmpScale);
			int bitmapScaleHeight = (int) (getZoomBitmapHeight() * tmpScale);

			float tmpX = position.getX() + transX;
			float tmpY = position.getY() + transY;

			float marginHor = (viewWidth - clipwidth) / 2;
			float marginVer = (viewHeight - clipheight) / 2;
			float left = marginHor;
			float top = marginVer;
			float right = marginHor + clipwidth;
			float bottom = marginVer + clipheight;

			int clip_width = (int) clipwidth;
			int clip_height = (int) clipheight;

			// check tmpX
			if (bitmapScaleWidth < clip_width) {
				// An image smaller than the frame is kept inside it. A larger one must cover it:
				// with the frame at left 0, width 600 and the image 900 wide, x is held in [-300,
				// 0], so 50 becomes 0. The y axis below follows the same rule.
				if (tmpX < left) {
					point.x = left;
				} else if (tmpX > (left + clip_width - bitmapScaleWidth)) {
					point.x = left + clip_width - bitmapScaleWidth;
				}
			} else {
				if (tmpX > left)
					point.x = left;
				else if (tmpX < (left + clip_width - bitmapScaleWidth))
					point.x = left + clip_width - bitmapScaleWidth;
			}

			// check tmpY
			if (bitmapScaleHeight < clip_height) {
				if (tmpY < top) {
					point.y = top;
				} else if (tmpY > (top + clip_height - bitmapScaleHeight)) {
					point.y = top + clip_height - bitmapScaleHeight;
				}
			} else {
				if (tmpY > top)
					point.y = top;
				else if (tmpY < (top + clip_height - bitmapScaleHeight))
					point.y = top + clip_height - bitmapScaleHeight;
			}

			position.set(point.x, point.y);
		} else {

			point = new PointF(transX, transY);
		}
		return point;
	}

	/**
	 * Choosing a new ratio resets zoom and rotation. The larger of the two scales makes the image
	 * cover the frame: a 600x800 frame over a 1200x1200 bitmap gives max(0.5, 0.667) = 0.667, an
	 * 800x800 image. The image's corner is aligned with the frame's corner only once the view has
	 * a measured size.
	 */
	public void setAspectRatio(int[] uPairs) {
		aspectRatio = uPairs;
		needsetminscale = true;
		setClipSize();

		this.angle = 0;
		float scaleW = clipwidth / getZoomBitmapWidth();
		float scaleH = clipheight / getZoomBitmapHeight();
		this.scale = Math.max(scaleW, scaleH);

		int vWidth = getMeasuredWidth();
		int vHeight = getMeasuredHeight();

		if (vWidth > 0 && vHeight > 0) {
			float left = (vWidth - clipwidth) / 2;
			float top = (vHeight - clipheight) / 2;

			position.set(left, top);

			isInitialized = true;
			postInvalidate();
		}
	}

	boolean needsetminscale = true;
	float clipwidth, clipheight;

	/**
	 * Fits the largest rectangle of the chosen ratio inside the view minus padding. A 1080x1500
	 * view has ratio 0.72, below 3:4's 0.75, so the width stays 1080 and the height becomes 1080 /
	 * 0.75 = 1440.
	 */
	void setClipSize() {
		int bounds_width = getMeasuredWidth();
		int bounds_height = getMeasuredHeight();

		float ratio = (float) aspectRatio[0] / aspectRatio[1];

		clipwidth = bounds_width - padding * 2;
		clipheight = bounds_height - padding * 2;

		float bounds_ratio = clipwidth / clipheight;

		if (bounds_ratio > ratio) {
			clipwidth = clipheight * ratio;
		} else {
			clipheight = clipwidth / ratio;
		}

		if (needsetminscale) {
			float zoomW = clipwidth / getZoomBitmapWidth();
			float zoomH = clipheight / getZoomBitmapHeight();
			// The smaller scale fits the whole bitmap inside the frame: 1200x1200 in 1080x1440
			// gives min(0.9, 1.2) = 0.9.
			minScale = Math.min(zoomW, zoomH);
			needsetminscale = false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		int bounds_width = getMeasuredWidth();
		int bounds_height = getMeasuredHeight();

		// Recomputed on every draw so the frame follows changes in the view's size.
		setClipSize();

		float marginHor = (bounds_width - clipwidth) / 2;
		float marginVer = (bounds_height - clipheight) / 2;

		float[] points = {
				marginHor, marginVer, //
				marginHor + clipwidth, marginVer, //
				marginHor + clipwidth, marginVer + clipheight, //
				marginHor, marginVer + clipheight, //
		};

		float shadowRight = marginHor + clipwidth;
		float shadowBottom = marginVer + clipheight;

		// Four bands (top, left, right and bottom) shade everything outside the frame without
		// covering it.
		canvas.drawRect(0, 0, bounds_width, marginVer, mPaint);
		canvas.drawRect(0, marginVer, marginHor, shadowBottom, mPaint);
		canvas.drawRect(shadowRight, marginVer, bounds_width, shadowBottom,
				mPaint);
		canvas.drawRect(0, shadowBottom, bounds_width, bounds_height, mPaint);

		canvas.drawLine(points[0], points[1], points[2], points[3], borderPaint);

		canvas.drawLine(points[2], points[3], points[4], points[5], borderPaint);

		canvas.drawLine(points[4], points[5], points[6], points[7], borderPaint);

		canvas.drawLine(points[6], points[7], points[0], points[1], borderPaint);

	}

	/**
	 * Returns null when there is no bitmap or the frame has no size yet. The frame rectangle in
	 * view coordinates is mapped through the inverse transform into bitmap pixels. At scale 0.5
	 * with no offset, a 600x800 frame becomes a 1200x1600 source region and output.
	 */
	public Bitmap newGetCroppedImage(Bitmap zoomBitmap) {

		Bitmap ret = null;
		if (zoomBitmap == null || clipwidth <= 0 || clipheight <= 0) {
			return ret;
		}

		int bounds_width = getMeasuredWidth();
		int bounds_height = getMeasuredHeight();

		if (zoomBitmap != null) {
			Rect src = new Rect();
			RectF tmpClipRectF = new RectF();

			tmpClipRectF.left = (bounds_width - clipwidth) / 2;
			tmpClipRectF.top = (bounds_height - clipheight) / 2;
			tmpClipRectF.right = tmpClipRectF.left + clipwidth;
			tmpClipRectF.bottom = tmpClipRectF.top + clipheight;

			Matrix invertMatrix = new Matrix();
			transform.invert(invertMatrix);

			invertMatrix.mapRect(tmpClipRectF);

			tmpClipRectF.round(src);

			Rect dst = new Rect();

			dst.left = 0;
			dst.top = 0;
			dst.right = src.right - src.left;
			dst.bottom = src.bottom - src.top;
			ret = Bitmap.createBitmap(dst.right, dst.bottom,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(ret);
			// Gives the output a white background beneath the copied pixels.
			canvas.drawColor(Color.parseColor("#ffffff"));

			canvas.drawBitmap(zoomBitmap, src, dst, null);

		}
		return ret;
	}

}
