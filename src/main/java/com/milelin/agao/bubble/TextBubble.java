/*
 * A ViewGroup draws a speech bubble around an EditText: a rounded rectangle, an oval, or a plain
 * text box, with a tail reaching out to the point (x, y). onMeasure sizes rect from the EditText
 * and sizes the view to cover both rect and the tail tip. onLayout places the EditText inside
 * rect, centres dot on the tail tip and centres delete on rect's top-left corner. onDraw strokes
 * the outline and the tail. rect, x and y are public; calling notMeasureChild makes the next
 * onMeasure keep rect's size instead of deriving it again from the EditText.
 */
package com.milelin.agao.bubble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.milelin.agao.R;

public class TextBubble extends ViewGroup {
	
	public static final String SHAPE_RECT = "rect";
	public static final String SHAPE_OVAL = "oval";
	public static final String SHAPE_TEXT = "text";

	/**
	 * dot sits centred on the tail tip and delete on rect's top-left corner; each is a square of
	 * side padding*2.
	 */
	public View dot, delete;
	public EditText editText;
	/**
	 * Must not be null, since the constructor and every drawing and measuring step call
	 * shape.equals.
	 */
	public String shape = SHAPE_RECT;
	
	/**
	 * The tail tip (x, y) and the text area rect are measured from an inner origin that lies
	 * padding pixels inside the view's top-left corner.
	 */
	public int x, y;
	public Rect rect = new Rect();
	
	/**
	 * Half the button side, and also the margin added around the content so buttons centred on
	 * edges stay inside the view.
	 */
	private int padding;
	private Paint bgPaint;
	private Paint pathPaint;
	private Paint paint;
	private Paint eraserPaint;
	/**
	 * path1 is the bubble outline and path2 the tail triangle; both are reset and rebuilt on each
	 * draw.
	 */
	private Path path1 = new Path(), path2 = new Path();
	private RectF tmpRect = new RectF();
	
	/**
	 * isFirstMeasure lets only the first measure give the tail tip its default place;
	 * notMeasureChild lasts for one measure pass.
	 */
	private boolean isSelected = true, notMeasureChild = false, isFirstMeasure = true;

	public TextBubble(Context context,String shape) {
		super(context);
		setWillNotDraw(false);// 必须指定,否则onDraw不会被调用
		setLayerType(View.LAYER_TYPE_HARDWARE, null);// 使用离屏缓冲
		
		this.shape = shape; 
		editText = new EditText(context);
		editText.setFocusableInTouchMode(true);
		editText.setMaxLines(5);
		editText.setMinWidth(100);
		editText.setMaxWidth(400);
		editText.setHint(getResources().getString(R.string.tap2edit));
		
		// setBackground needs API 16, so older versions use the deprecated setter; with no
		// background, only the bubble frames the text.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			editText.setBackground(null);
		} else {
			editText.setBackgroundDrawable(null);
		}

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				invalidate();
			}
		});
		
		dot = new View(context);
		delete = new View(context);
		dot.setBackgroundResource(R.drawable.sticker_rotate);
		delete.setBackgroundResource(R.drawable.sticker_delete);

		LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		addView(this.editText, params);
		addView(dot, params);
		// Both buttons are forced to padding*2 square in onMeasure, so their layout params have no
		// effect on their size.
		addView(delete);
		
		padding = context.getResources().getDimensionPixelSize(R.dimen.sticker_item_help_button_size);
		
		paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(8.0f);
		paint.setColor(Color.BLACK);
		
		bgPaint = new Paint();
		bgPaint.setFilterBitmap(true);
		bgPaint.setStyle(Paint.Style.FILL);
		bgPaint.setStrokeWidth(8.0f);
		bgPaint.setColor(Color.WHITE);
		
		eraserPaint = new Paint(bgPaint);
		eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		pathPaint = new Paint(paint);
		pathPaint.setStrokeWidth(4.0f);
		
		// The plain text shape has no tail, so it hides its dot.
		dot.setVisibility(shape.equals(SHAPE_TEXT)?View.GONE:View.VISIBLE);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view's own size comes from rect and the tail tip, not from the parent's specs.
		dot.measure(MeasureSpec.makeMeasureSpec(padding * 2,MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(padding * 2,MeasureSpec.EXACTLY));
		delete.measure(MeasureSpec.makeMeasureSpec(padding * 2, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(padding * 2, MeasureSpec.EXACTLY));
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		if(!notMeasureChild) {
			if(shape.equals(SHAPE_RECT)) {
				// The EditText may take up to 400 px each way; rect keeps its left and top and
				// takes the measured size.
				editText.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST),MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
				int w = editText.getMeasuredWidth();
				int h = editText.getMeasuredHeight();
				rect.set(rect.left, rect.top, rect.left+w, rect.top+h);
			}else if(shape.equals(SHAPE_OVAL)) {
				editText.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST),MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
				int w = editText.getMeasuredWidth();
				int h = editText.getMeasuredHeight();
				// The oval is a quarter larger than the text plus 1 px. For example, 200x80 text
				// gives a 251x101 oval, so the text fits inside the curve.
				rect.set(rect.left, rect.top, rect.left+w*5/4+1, rect.top+h*5/4+1);
			}
			
			// Example: rect (0,0,251,101) puts the default tip at (100,201), 100 px right of
			// rect's left edge and 100 px below its bottom.
			if(isFirstMeasure) {
				x = rect.left + 100;
				y = rect.bottom + 100;
			}
		}
		
		// The text shape always measures again, even after notMeasureChild, and pins both rect and
		// the tip to the origin.
		if(shape.equals(SHAPE_TEXT)) {
			editText.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST),MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
			int w = editText.getMeasuredWidth();
			int h = editText.getMeasuredHeight();
			rect.set(0, 0, w, h);
			
			x = 0;
			y = 0;
		}
		
		// Example: rect right 251, bottom 101, tip (100,201) and padding 30 give a 311x261 view.
		int tmpWidth = Math.max(x, rect.right);
		int tmpHeight = Math.max(y, rect.bottom);
		
		setMeasuredDimension(tmpWidth + padding*2, tmpHeight + padding*2);
		
		notMeasureChild = false;
		isFirstMeasure = false;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Everything shifts by padding, matching the margin added in onMeasure.
		int tmpLeft = rect.left + padding;
		int tmpTop = rect.top + padding;
		int tmpRight = rect.right + padding;
		int tmpBottom = rect.bottom + padding;
		int tmpX = x + padding;
		int tmpY = y + padding;
		
		dot.layout(tmpX - padding, tmpY - padding,
				tmpX + padding, tmpY + padding);
		delete.layout(tmpLeft - padding, tmpTop - padding, tmpLeft
				+ padding, tmpTop + padding);

		if(shape.equals(SHAPE_RECT) || shape.equals(SHAPE_TEXT)) {
			editText.layout(tmpLeft, tmpTop,tmpRight, tmpBottom);
		}else if(shape.equals(SHAPE_OVAL)) {
			// The EditText is inset by a tenth of the oval's size on each side; a 251-wide oval
			// leaves 25 px at left and right.
			int width = rect.right - rect.left;
			int height = rect.bottom - rect.top;
			editText.layout(tmpLeft + width*1/10, tmpTop + height*1/10, tmpRight - width*1/10,tmpBottom - height*1/10);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Same padding shift as in onLayout, so the outline lines up with the EditText.
		tmpRect.set(rect.left + padding, rect.top + padding, rect.right + padding, rect.bottom + padding);
		int tmpX = x + padding;
		int tmpY = y + padding;
		
		path1.reset();
		if(shape.equals(SHAPE_RECT)) {
			path1.addRoundRect(tmpRect, 20, 20, Path.Direction.CW);
		}else if(shape.equals(SHAPE_OVAL)) {
			path1.addOval(tmpRect, Path.Direction.CW);
		}else if(shape.equals(SHAPE_TEXT)) {
			// While selected, the text shape shows a plain stroked rectangle, with no fill and no
			// tail.
			if(isSelected) {
				path1.addRect(tmpRect, Path.Direction.CW);
				canvas.drawPath(path1, paint);
			}
			super.onDraw(canvas);
			return;
		}
		
		// The stroke comes first; the white fill at the end covers its inner half and the tail's
		// base, so the tail joins the bubble.
		canvas.drawPath(path1, paint);
		
		// A tail is drawn only when the tip lies outside rect or on its edge.
		if(x <= rect.left || x >= rect.right || y <= rect.top || y >= rect.bottom) {
			float width = rect.right - rect.left;
			float height = rect.bottom - rect.top;
			float centerX = rect.left + width/2;
			float centerY = rect.top + height/2;
			
			float tmpCenterX = centerX + padding;
			float tmpCenterY = centerY + padding;
			
			float x1,y1,x2,y2;
			// When the tip is straight above or below rect, the tail's base is horizontal,
			// 2*padding long, through rect's centre.
			if(x > rect.left && x < rect.right) {
				x1 = tmpCenterX - padding;
				y1 = tmpCenterY;
				
				x2 = tmpCenterX + padding;
				y2 = tmpCenterY;
			}else if(y > rect.top && y < rect.bottom) {
				x1 = tmpCenterX;
				y1 = tmpCenterY - padding;
				
				x2 = tmpCenterX;
				y2 = tmpCenterY + padding;
			}else {
				// When the tip is beyond a corner, the nearer-edge distances decide. A tip 10 px
				// left and 50 px below gives xx 10 and yy 50, so the base is horizontal.
				float xx1 = Math.abs(x - rect.left);
				float xx2 = Math.abs(x - rect.right);
				float xx = Math.min(xx1, xx2);
				
				float yy1 = Math.abs(y - rect.top);
				float yy2 = Math.abs(y - rect.bottom);
				float yy = Math.min(yy1, yy2);
				
				if(xx < yy) {
					x1 = tmpCenterX - padding;
					y1 = tmpCenterY;
					
					x2 = tmpCenterX + padding;
					y2 = tmpCenterY;
				} else {
					x1 = tmpCenterX;
					y1 = tmpCenterY - padding;
					
					x2 = tmpCenterX;
					y2 = tmpCenterY + padding;
				}
			}
			// The triangle runs from the tip to the two base points; it is filled white, then
			// stroked 4 px wide.
			path2.reset();
			path2.moveTo(tmpX, tmpY);
			path2.lineTo(x1, y1);
			path2.lineTo(x2, y2);
			path2.close();
			
			canvas.drawPath(path2, bgPaint);
			canvas.drawPath(path2, pathPaint);
		}
		canvas.drawPath(path1, bgPaint);
		super.onDraw(canvas);
	}
	
	@Override
	public void setSelected(boolean selected) {
		// An unselected bubble hides delete and blanks dot's icon, while dot keeps its place.
		isSelected = selected;
		if(selected) {
			delete.setVisibility(View.VISIBLE);
			dot.setBackgroundResource(R.drawable.sticker_rotate);
		}else {
			delete.setVisibility(View.GONE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				dot.setBackground(null);
			} else {
				dot.setBackgroundDrawable(null);
			}
		}
	}
	
	@Override
	public boolean isSelected() {
		return isSelected;
	}
	
	/**
	 * 标志 下次不需要测量子view时用
	 * */
	public void notMeasureChild() {
		// Read and reset by the next onMeasure, for one pass only.
		notMeasureChild = true;
	}
}
