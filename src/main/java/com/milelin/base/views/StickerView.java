package com.milelin.base.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.milelin.agao.bubble.TextStickerItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Holds sticker items; the bank's insertion order is the drawing order, later items on top.
 * A touch on the selected item's buttons deletes, mirrors or scales and rotates it; a touch on an
 * item selects it and drags it. A touch on no item drags the top item that allows pan moves.
 */
public class StickerView extends View {

	public static interface StickerItemSelectListener {
		/**
		 * Returning false refuses the selection.
		 */
		boolean onStitckerItemSelect(StickerItem item, StickerView view);
		/**
		 * The item has already left the bank.
		 */
		void onStitckerItemDelete(StickerItem item, StickerView view);
		/**
		 * Once, after the first layout that gives the view a size.
		 */
		void onViewPrepared(StickerView view);
	}

	public static interface OnTextStickerModifyListener {
		void onModify(TextStickerItem item);
	}

	private static final int STATUS_IDLE = 0;
	private static final int STATUS_MOVE = 1;
	private static final int STATUS_ROTATE = 2;
	/**
	 * A scale step may not take an item below this part of its first width.
	 */
	private static final float MIN_SCALE = 0.15f;

	protected LinkedHashMap<Integer, StickerItem> bank = new LinkedHashMap<Integer, StickerItem>();
	protected int imageCount = 0;
	protected StickerItem currentItem;
	protected StickerItemSelectListener listener;
	protected OnTextStickerModifyListener textModifyListener;
	protected boolean enableTouch = true;
	private boolean viewPrepared = false;
	private int currentStatus = STATUS_IDLE;
	private StickerItem touchItem;
	private float oldx, oldy;

	public StickerView(Context context) {
		super(context);
	}

	public StickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setStickerItemSelectListener(StickerItemSelectListener listener) {
		this.listener = listener;
	}

	public void setOnTextStickerModifyListener(OnTextStickerModifyListener listener) {
		this.textModifyListener = listener;
	}

	public void setEnableTouch(boolean enable) {
		enableTouch = enable;
	}

	/**
	 * Posted, so that it runs after this layout pass and its global layout listeners.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!viewPrepared && getWidth() > 0 && getHeight() > 0) {
			viewPrepared = true;
			post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) listener.onViewPrepared(StickerView.this);
				}
			});
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (StickerItem item : bank.values()) {
			item.draw(canvas, getContext());
		}
	}

	/**
	 * Unscaled, centred.
	 */
	public StickerItem addBitImage(Bitmap addBit, boolean judgeByPixel) {
		StickerItem item = new StickerItem(getContext());
		item.init(addBit, this);
		return addItem(item, judgeByPixel);
	}

	/**
	 * Scaled, centred.
	 */
	public StickerItem addBitImage(Bitmap addBit, float scale, boolean judgeByPixel) {
		int left = (int) ((getWidth() - addBit.getWidth() * scale) / 2);
		int top = (int) ((getHeight() - addBit.getHeight() * scale) / 2);
		return addBitImage(addBit, scale, left, top, judgeByPixel);
	}

	/**
	 * Scaled, its top-left at (left, top).
	 */
	public StickerItem addBitImage(Bitmap addBit, float scale, int left, int top, boolean judgeByPixel) {
		StickerItem item = new StickerItem(getContext());
		item.initWithScaleAndPos(addBit, this, scale, left, top);
		return addItem(item, judgeByPixel);
	}

	/**
	 * A text bubble: the bitmap is the bubble, contentRect the place of its text.
	 */
	public StickerItem addBitImage(Bitmap addBit, Rect contentRect, String text, boolean judgeByPixel) {
		TextStickerItem item = new TextStickerItem(getContext());
		item.init(addBit, this, contentRect);
		item.setText(text);
		return addItem(item, judgeByPixel);
	}

	/**
	 * An item of w x h with no picture: it shows only its box and buttons and takes touches, which
	 * its changeListener can pass on.
	 */
	public StickerItem addEmptyBitImage(int w, int h, float scale, int left, int top, boolean judgeByPixel) {
		StickerItem item = new StickerItem(getContext());
		item.srcRect = new Rect(0, 0, w, h);
		item.initWithScaleAndPos(null, this, scale, left, top);
		return addItem(item, judgeByPixel);
	}

	/**
	 * Puts the item on top and selects it.
	 */
	private StickerItem addItem(StickerItem item, boolean judgeByPixel) {
		item.judgeClickByPixel = judgeByPixel;
		bank.put(++imageCount, item);
		if (currentItem != null) currentItem.isDrawHelpTool = false;
		currentItem = item;
		item.isDrawHelpTool = true;
		invalidate();
		return item;
	}

	public void cancelCurrentItem() {
		if (currentItem != null) currentItem.isDrawHelpTool = false;
		currentItem = null;
		invalidate();
	}

	/**
	 * Takes the item out without recycling it.
	 */
	public void removeItem(StickerItem item) {
		bank.values().remove(item);
		if (currentItem == item) currentItem = null;
		invalidate();
	}

	public void recycleAllStickerItems() {
		for (StickerItem item : bank.values()) {
			item.recycle();
		}
	}

	public LinkedHashMap<Integer, StickerItem> getStickerItemBank() {
		return bank;
	}

	public boolean isEmpty() {
		return bank.isEmpty();
	}

	/**
	 * Top-left of the box round all items, in view pixels.
	 */
	public Point contentMinPoint() {
		float[] bounds = contentBounds();
		return new Point((int) Math.floor(bounds[0]), (int) Math.floor(bounds[1]));
	}

	/**
	 * Bottom-right of the box round all items, in view pixels.
	 */
	public Point contentMaxPoint() {
		float[] bounds = contentBounds();
		return new Point((int) Math.ceil(bounds[2]), (int) Math.ceil(bounds[3]));
	}

	private float[] contentBounds() {
		float[] bounds = new float[] { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
		for (StickerItem item : bank.values()) {
			float w = item.srcRect.width(), h = item.srcRect.height();
			float[] pts = new float[] { 0, 0, w, 0, 0, h, w, h };
			item.matrix.mapPoints(pts);
			for (int i = 0; i < pts.length; i += 2) {
				bounds[0] = Math.min(bounds[0], pts[i]);
				bounds[1] = Math.min(bounds[1], pts[i + 1]);
				bounds[2] = Math.max(bounds[2], pts[i]);
				bounds[3] = Math.max(bounds[3], pts[i + 1]);
			}
		}
		return bounds;
	}

	/**
	 * Draws bg and the items, without buttons, into a new bitmap. Positions are in view pixels:
	 * the output's top-left is the view point min, bg (bgScale of its pixels to one view pixel)
	 * goes at bgOffset and the items are moved by -stickerOffset.
	 * With fitBg the output is the size of bg instead of the box min..max.
	 * The output has bgScale pixels to a view pixel, fewer when that gives more than limitPixels
	 * pixels (0 means no limit).
	 */
	public Bitmap exportLimitStickerContentBitmapWithBgBitmap(Bitmap bg, Point min, Point max, Point bgOffset,
			Point stickerOffset, boolean fitBg, int limitPixels, float bgScale) {
		float w = fitBg ? bg.getWidth() / bgScale : max.x - min.x;
		float h = fitBg ? bg.getHeight() / bgScale : max.y - min.y;
		float scale = bgScale;
		if (limitPixels > 0 && w * scale * h * scale > limitPixels) {
			scale = (float) Math.sqrt(limitPixels / (w * h));
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.round(w * scale), Math.round(h * scale), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.scale(scale, scale);

		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		canvas.save();
		canvas.translate(bgOffset.x, bgOffset.y);
		canvas.scale(1 / bgScale, 1 / bgScale);
		canvas.drawBitmap(bg, 0, 0, paint);
		canvas.restore();

		canvas.translate(-stickerOffset.x, -stickerOffset.y);
		for (StickerItem item : bank.values()) {
			Bitmap b = item.getShowBitmap();
			if (b != null) {
				canvas.drawBitmap(b, item.matrix, item.bitmappaint);
			}
		}
		return bitmap;
	}

	/**
	 * Only items that are neither disabled nor locked take touches.
	 */
	private boolean touchable(StickerItem item) {
		return !item.disabled && item.sizePositionEditable;
	}

	private boolean selectItem(StickerItem item) {
		if (listener != null && !listener.onStitckerItemSelect(item, this)) {
			return false;
		}
		if (currentItem != null) currentItem.isDrawHelpTool = false;
		currentItem = item;
		item.isDrawHelpTool = true;
		return true;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!enableTouch) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return onTouchDown(x, y);
		case MotionEvent.ACTION_MOVE:
			if (currentStatus == STATUS_MOVE) {
				touchItem.updatePos(x - oldx, y - oldy);
				invalidate();
			} else if (currentStatus == STATUS_ROTATE) {
				rotateAndScale(touchItem, x, y);
				invalidate();
			}
			oldx = x;
			oldy = y;
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			currentStatus = STATUS_IDLE;
			touchItem = null;
			return true;
		}
		return true;
	}

	private boolean onTouchDown(float x, float y) {
		oldx = x;
		oldy = y;
		currentStatus = STATUS_IDLE;
		StickerItem item = currentItem;
		if (item != null && touchable(item)) {
			if (item.clickInDeleteRect(x, y)) {
				bank.values().remove(item);
				currentItem = null;
				invalidate();
				if (listener != null) listener.onStitckerItemDelete(item, this);
				return true;
			}
			if (item instanceof TextStickerItem && ((TextStickerItem) item).isCanModify()
					&& ((TextStickerItem) item).clickInModifyRect(x, y)) {
				if (textModifyListener != null) textModifyListener.onModify((TextStickerItem) item);
				return true;
			}
			if (item.clickInMirrorRect(x, y)) {
				item.mirror();
				invalidate();
				return true;
			}
			if (item.clickInRotateRect(x, y)) {
				touchItem = item;
				currentStatus = STATUS_ROTATE;
				return true;
			}
		}
		List<StickerItem> items = new ArrayList<StickerItem>(bank.values());
		for (int i = items.size() - 1; i >= 0; i--) {
			item = items.get(i);
			if (touchable(item) && item.clickInItemRect(x, y) && selectItem(item)) {
				touchItem = item;
				currentStatus = STATUS_MOVE;
				invalidate();
				return true;
			}
		}
		// No item under the finger: deselect, and drag the top item that pans from anywhere.
		if (currentItem != null) currentItem.isDrawHelpTool = false;
		currentItem = null;
		invalidate();
		for (int i = items.size() - 1; i >= 0; i--) {
			item = items.get(i);
			if (touchable(item) && item.enablePanMove()) {
				if (listener != null) listener.onStitckerItemSelect(item, this);
				touchItem = item;
				currentStatus = STATUS_MOVE;
				return true;
			}
		}
		return false;
	}

	/**
	 * The finger on the bottom-right button turns and stretches the item about its centre.
	 */
	private void rotateAndScale(StickerItem item, float x, float y) {
		float cx = item.dstRect.centerX();
		float cy = item.dstRect.centerY();
		float odx = oldx - cx, ody = oldy - cy;
		float ndx = x - cx, ndy = y - cy;
		float oldLen = (float) Math.hypot(odx, ody);
		float newLen = (float) Math.hypot(ndx, ndy);
		if (oldLen < 1 || newLen < 1) {
			return;
		}
		float s = newLen / oldLen;
		if (s < 1 && item.dstRect.width() * s < item.initWidth * MIN_SCALE) {
			s = 1;
		}
		float degrees = (float) Math.toDegrees(Math.atan2(ndy, ndx) - Math.atan2(ody, odx));
		item.updateByScale(s);
		item.updateByAngle(degrees);
	}
}
