package com.milelin.base.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.milelin.agao.R;

/**
 * One sticker of a StickerView. matrix maps the bitmap into view pixels. dstRect is the bitmap's
 * box in view pixels without rotation; the rotation about its centre is kept in roatetAngle.
 * helpBox and the button rects are unrotated too (draw rotates the canvas); the detect rects are
 * the button rects turned by roatetAngle, for hit tests.
 * Buttons: delete at the top-left, mirror at the top-right, rotate and scale at the bottom-right.
 */
public class StickerItem {
	/**
	 * Half the side of a button; each button is centred on a helpBox corner.
	 */
	public static int Help_button_width = 30;
	private static Bitmap deleteBit, rotateBit, mirrorBit;

	protected Bitmap mBitmap;
	protected Rect srcRect;
	protected RectF dstRect;
	protected RectF helpBox;
	protected Rect helpToolsRect;
	protected RectF deleteRect, rotateRect, mirrorRect;
	protected RectF detectDeleteRect, detectRotateRect, detectMirrorRect;
	public Matrix matrix;
	protected float initWidth;
	protected float roatetAngle = 0;

	public boolean isDrawHelpTool = false;
	public boolean disabled = false;
	public boolean hideMirrorButton = false;
	public boolean hideDeleteButton = false;
	public float helpRectRoundRadius = 10;
	public Paint bitmappaint;
	public StickerItemChangeListener changeListener;
	/**
	 * A touch only hits the item on a pixel that is not transparent.
	 */
	protected boolean judgeClickByPixel = false;
	protected boolean canRotate = true;
	protected boolean canScale = true;
	protected boolean sizePositionEditable = true;
	private Paint helpPaint;

	public StickerItem(Context context) {
		if (deleteBit == null) {
			Help_button_width = context.getResources().getDimensionPixelSize(R.dimen.sticker_item_help_button_size) / 2;
			deleteBit = BitmapFactory.decodeResource(context.getResources(), R.drawable.sticker_delete);
			rotateBit = BitmapFactory.decodeResource(context.getResources(), R.drawable.sticker_rotate);
			mirrorBit = BitmapFactory.decodeResource(context.getResources(), R.drawable.sticker_mirror);
		}
		bitmappaint = new Paint();
		bitmappaint.setFilterBitmap(true);
		helpPaint = new Paint();
		helpPaint.setAntiAlias(true);
		helpPaint.setStyle(Paint.Style.STROKE);
		helpPaint.setStrokeWidth(3);
		helpPaint.setColor(Color.WHITE);
	}

	/**
	 * Unscaled, centred in parent.
	 */
	public void init(Bitmap addBit, View parent) {
		initWithScaleAndPos(addBit, parent, 1, (parent.getWidth() - addBit.getWidth()) / 2,
				(parent.getHeight() - addBit.getHeight()) / 2);
	}

	/**
	 * Scaled by scale with its top-left at (left, top). A null bitmap keeps a size set before in
	 * srcRect (an empty item that only takes touches).
	 */
	public void initWithScaleAndPos(Bitmap addBit, View parent, float scale, int left, int top) {
		mBitmap = addBit;
		srcRect = new Rect(0, 0, getShowBitmapWidth(), getShowBitmapHeight());
		dstRect = new RectF(left, top, left + srcRect.width() * scale, top + srcRect.height() * scale);
		matrix = new Matrix();
		matrix.postScale(scale, scale);
		matrix.postTranslate(left, top);
		initWidth = dstRect.width();
		roatetAngle = 0;
		initRectsAfterMatrixInit();
	}

	public void initRectsAfterMatrixInit() {
		helpBox = new RectF();
		updateHelpBoxRect();
		float w = Help_button_width;
		helpToolsRect = new Rect(0, 0, deleteBit.getWidth(), deleteBit.getHeight());
		deleteRect = new RectF(helpBox.left - w, helpBox.top - w, helpBox.left + w, helpBox.top + w);
		rotateRect = new RectF(helpBox.right - w, helpBox.bottom - w, helpBox.right + w, helpBox.bottom + w);
		mirrorRect = new RectF(helpBox.right - w, helpBox.top - w, helpBox.right + w, helpBox.top + w);
		detectDeleteRect = new RectF(deleteRect);
		detectRotateRect = new RectF(rotateRect);
		detectMirrorRect = new RectF(mirrorRect);
	}

	/**
	 * helpBox is dstRect with a margin of half a button.
	 */
	public void updateHelpBoxRect() {
		helpBox.set(dstRect);
		helpBox.inset(-Help_button_width / 2f, -Help_button_width / 2f);
	}

	public boolean enablePanMove() {
		return false;
	}

	public void draw(Canvas canvas, Context context) {
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, matrix, bitmappaint);
		}
		if (isDrawHelpTool) {
			canvas.save();
			canvas.rotate(roatetAngle, helpBox.centerX(), helpBox.centerY());
			canvas.drawRoundRect(helpBox, helpRectRoundRadius, helpRectRoundRadius, helpPaint);
			if (!hideDeleteButton) {
				canvas.drawBitmap(deleteBit, helpToolsRect, deleteRect, null);
			}
			if (!hideMirrorButton) {
				canvas.drawBitmap(mirrorBit, helpToolsRect, mirrorRect, null);
			}
			canvas.drawBitmap(rotateBit, helpToolsRect, rotateRect, null);
			canvas.restore();
		}
	}

	public boolean clickInDeleteRect(float x, float y) {
		return !hideDeleteButton && detectDeleteRect.contains(x, y);
	}

	public boolean clickInRotateRect(float x, float y) {
		return detectRotateRect.contains(x, y);
	}

	public boolean clickInMirrorRect(float x, float y) {
		return !hideMirrorButton && detectMirrorRect.contains(x, y);
	}

	/**
	 * Maps (x, y) back into the bitmap; with judgeClickByPixel a transparent pixel is a miss.
	 */
	public boolean clickInItemRect(float x, float y) {
		Matrix inverse = new Matrix();
		if (!matrix.invert(inverse)) {
			return false;
		}
		float[] pt = new float[] { x, y };
		inverse.mapPoints(pt);
		if (!srcRect.contains((int) Math.floor(pt[0]), (int) Math.floor(pt[1]))) {
			return false;
		}
		if (judgeClickByPixel && mBitmap != null && !mBitmap.isRecycled()) {
			return Color.alpha(mBitmap.getPixel((int) pt[0], (int) pt[1])) != 0;
		}
		return true;
	}

	public void updatePos(float dx, float dy) {
		matrix.postTranslate(dx, dy);
		dstRect.offset(dx, dy);
		helpBox.offset(dx, dy);
		deleteRect.offset(dx, dy);
		rotateRect.offset(dx, dy);
		mirrorRect.offset(dx, dy);
		detectDeleteRect.offset(dx, dy);
		detectRotateRect.offset(dx, dy);
		detectMirrorRect.offset(dx, dy);
		if (changeListener != null) {
			changeListener.itemUpdatePos(dx, dy);
		}
	}

	/**
	 * Scales about the centre by s.
	 */
	public void updateByScale(float s) {
		if (!canScale) {
			return;
		}
		matrix.postScale(s, s, dstRect.centerX(), dstRect.centerY());
		scaleRect(dstRect, s);
		updateHelpBoxRect();
		float w = Help_button_width;
		deleteRect.offsetTo(helpBox.left - w, helpBox.top - w);
		rotateRect.offsetTo(helpBox.right - w, helpBox.bottom - w);
		mirrorRect.offsetTo(helpBox.right - w, helpBox.top - w);
		updateDetectRects();
		if (changeListener != null) {
			changeListener.itemUpdateByScale(s);
		}
	}

	/**
	 * Rotates about the centre by degrees (clockwise on screen).
	 */
	public void updateByAngle(float degrees) {
		if (!canRotate) {
			return;
		}
		roatetAngle += degrees;
		matrix.postRotate(degrees, dstRect.centerX(), dstRect.centerY());
		updateDetectRects();
		if (changeListener != null) {
			changeListener.itemUpdateByAngle(degrees);
		}
	}

	void updateDetectRects() {
		detectDeleteRect.set(deleteRect);
		detectRotateRect.set(rotateRect);
		detectMirrorRect.set(mirrorRect);
		rotateRect(detectDeleteRect, helpBox.centerX(), helpBox.centerY(), roatetAngle);
		rotateRect(detectRotateRect, helpBox.centerX(), helpBox.centerY(), roatetAngle);
		rotateRect(detectMirrorRect, helpBox.centerX(), helpBox.centerY(), roatetAngle);
	}

	/**
	 * Flips the picture left to right in its own frame; position, size and angle stay.
	 */
	public void mirror() {
		matrix.preScale(-1, 1, srcRect.width() / 2f, srcRect.height() / 2f);
	}

	/**
	 * Scales rect about its centre.
	 */
	public static void scaleRect(RectF rect, float scale) {
		float w = rect.width() * scale / 2;
		float h = rect.height() * scale / 2;
		float cx = rect.centerX();
		float cy = rect.centerY();
		rect.set(cx - w, cy - h, cx + w, cy + h);
	}

	/**
	 * Moves rect so that its centre turns by degrees about (cx, cy); its size stays.
	 */
	public static void rotateRect(RectF rect, float cx, float cy, float degrees) {
		double rad = Math.toRadians(degrees);
		float x = rect.centerX() - cx;
		float y = rect.centerY() - cy;
		float nx = (float) (x * Math.cos(rad) - y * Math.sin(rad)) + cx;
		float ny = (float) (x * Math.sin(rad) + y * Math.cos(rad)) + cy;
		rect.offset(nx - rect.centerX(), ny - rect.centerY());
	}

	public Bitmap getShowBitmap() {
		return mBitmap;
	}

	public void setShowBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	/**
	 * The size stays known after the bitmap is recycled or taken away.
	 */
	public int getShowBitmapWidth() {
		return mBitmap != null ? mBitmap.getWidth() : srcRect.width();
	}

	public int getShowBitmapHeight() {
		return mBitmap != null ? mBitmap.getHeight() : srcRect.height();
	}

	public void recycle() {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		mBitmap = null;
	}

	public boolean isCanRotate() {
		return canRotate;
	}

	public void setCanRotate(boolean canRotate) {
		this.canRotate = canRotate;
	}

	public boolean isCanScale() {
		return canScale;
	}

	public void setSizePositionEditable(boolean editable) {
		sizePositionEditable = editable;
	}
}
