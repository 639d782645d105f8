/*
 * Extends the sticker item with a modify button at the bottom-left corner of its help box and a
 * content rect for hit-testing. modifyRect is where the icon is drawn, and it turns only through
 * the canvas rotation in draw. The detect rects are kept turned, so clicks can be tested against
 * them directly. initRectsAfterMatrixInit and init must both run before updatePos, the scale and
 * angle updates or setText, which use the rects and parentView they set.
 */
package com.milelin.agao.bubble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.milelin.agao.R;
import com.milelin.base.views.StickerItem;

public class TextStickerItem extends StickerItem{
	public RectF detectModifyRect;
	public RectF modifyRect;
	RectF detectContentRect;
	Rect contentRect;
	String text;

	/**
	 * Shared by all instances and decoded once, by the first constructor call.
	 */
	protected static Bitmap modifyBit;
	protected boolean canModify=true;
	public boolean isCanModify() {
		return canModify;
	}

	public void setCanModify(boolean canModify) {
		this.canModify = canModify;
	}


	View parentView;

	public TextStickerItem(Context context) {
		super(context);
		if(modifyBit==null)
			modifyBit = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.sticker_mirror);
	}

	@Override
	public void initRectsAfterMatrixInit() {
		super.initRectsAfterMatrixInit();
		// A square of side 2*Help_button_width centered on the help box's bottom-left corner.
		modifyRect = new RectF(helpBox.left - Help_button_width, helpBox.bottom
				- Help_button_width, helpBox.left + Help_button_width, helpBox.bottom
				+ Help_button_width);
		detectModifyRect = new RectF(modifyRect);
	}

	public void init(Bitmap addBit, View parentViewIn, Rect contentRect) {
		super.init(addBit, parentViewIn);
		this.parentView = parentViewIn;
		this.contentRect = contentRect;
		detectContentRect = new RectF(contentRect);
	}

	@Override
	public void updatePos(float x, float y) {
		super.updatePos(x, y);
		modifyRect.offset(x, y);
		detectModifyRect.offset(x, y);
		detectContentRect.offset(x, y);
	}

	@Override
	public void updateByScale(float s) {
		if (isCanScale()) {
			float newWidth = dstRect.width() * s;
			// Scales that would shrink the width below 15% of initWidth are ignored. Example:
			// initWidth 200, width 40 and s 0.7 give 28/200 = 0.14, so nothing changes.
			if (newWidth / initWidth < 0.15f) {
				return;
			}
			matrix.postScale(s, s, dstRect.centerX(), dstRect.centerY());
			scaleRect(dstRect, s);
			helpBox.set(dstRect);
			updateHelpBoxRect();
			// Buttons go back to their corners of the rescaled help box: rotate bottom-right,
			// delete top-left, mirror top-right, modify bottom-left.
			rotateRect.offsetTo(helpBox.right - Help_button_width, helpBox.bottom
					- Help_button_width);
			deleteRect.offsetTo(helpBox.left - Help_button_width, helpBox.top
					- Help_button_width);
			mirrorRect.offsetTo(helpBox.right - Help_button_width, helpBox.top
					- Help_button_width);
			detectRotateRect.offsetTo(helpBox.right - Help_button_width, helpBox.bottom
					- Help_button_width);
			detectDeleteRect.offsetTo(helpBox.left - Help_button_width, helpBox.top
					- Help_button_width);
			detectMirrorRect.offsetTo(helpBox.right - Help_button_width, helpBox.top
					- Help_button_width);
			modifyRect.offsetTo(helpBox.left - Help_button_width, helpBox.bottom
					- Help_button_width);
			detectModifyRect.offsetTo(helpBox.left - Help_button_width, helpBox.bottom
					- Help_button_width);
			// The detect rects are turned again by the item's angle, as draw turns the buttons.
			rotateRect(detectRotateRect, dstRect.centerX(), dstRect.centerY(), roatetAngle);
			rotateRect(detectDeleteRect, dstRect.centerX(), dstRect.centerY(), roatetAngle);
			rotateRect(detectMirrorRect, dstRect.centerX(), dstRect.centerY(), roatetAngle);
			rotateRect(detectModifyRect, dstRect.centerX(), dstRect.centerY(), roatetAngle);
			// The content rect is only scaled here, not re-placed from helpBox.
			scaleRect(detectContentRect, s);
		}
	}

	@Override
	public void updateByAngle(float angeel) {
		if (isCanRotate()) {
			roatetAngle += angeel;
			matrix.postRotate(angeel, dstRect.centerX(), dstRect.centerY());
			// The detect rects are already turned, so they turn by this step alone.
			rotateRect(detectRotateRect, dstRect.centerX(), dstRect.centerY(), angeel);
			rotateRect(detectDeleteRect, dstRect.centerX(), dstRect.centerY(), angeel);
			rotateRect(detectMirrorRect, dstRect.centerX(), dstRect.centerY(), angeel);
			rotateRect(detectModifyRect, dstRect.centerX(), dstRect.centerY(), angeel);
			rotateRect(detectContentRect, dstRect.centerX(), dstRect.centerY(), angeel);
		}
	}

	@Override
	public void draw(final Canvas canvas, Context context) {
		super.draw(canvas, context);
		canvas.save(); // 保存画布状态
		// Turning the canvas about the help box center draws the unrotated modifyRect at the
		// item's angle.
		canvas.rotate(roatetAngle, helpBox.centerX(), helpBox.centerY());
		if (isDrawHelpTool) {
			canvas.drawBitmap(modifyBit, helpToolsRect, modifyRect, null);
		}
		canvas.restore(); // 恢复画布状态
	}

	
	/**
	 * Hit tests use the turned detect rects, so x and y are in the same unrotated space the item
	 * is drawn in.
	 */
	public boolean clickInModifyRect(float x, float y) {
		return detectModifyRect.contains(x, y);
	}
	public boolean clickInContentRect(float x, float y) {
		return detectContentRect.contains(x, y);
	}

	
	public String getText() {
		return text;
	}

	/**
	 * Redraws through parentView, so init must have been called first.
	 */
	public void setText(String text) {
		this.text = text;
		parentView.invalidate();
	}

	public Bitmap getBitmap() {
		return getShowBitmap();
	}

	public Rect getContentRect() {
		return contentRect;
	}



}
