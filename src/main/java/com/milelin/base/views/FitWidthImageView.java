/*
 * Gives the view the offered width and a height in the drawable's proportions, so FIT_XY
 * stretching fills it without distortion.
 */
package com.milelin.base.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 图片铺满宽度，高度按图片宽高比计算。The image is drawn from the top-left at exactly the view
 * size, so view and image share one aspect ratio.
 */
public class FitWidthImageView extends ImageView {

	public FitWidthImageView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_XY);
	}

	public FitWidthImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_XY);
	}

	public FitWidthImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.FIT_XY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		// Without a drawable or a positive intrinsic width there is no ratio, and the division
		// below would fail.
		if (d == null || d.getIntrinsicWidth() <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Multiplying first keeps precision: width 600 and a 400 x 300 drawable give 600 * 300 /
		// 400 = 450.
		int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
		setMeasuredDimension(width, height);
	}
}
