/*
 * Sizes the view from its width once a positive ratio is set: setmRatio stores it and requests
 * layout, and onMeasure derives the height.
 */
package com.milelin.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 按给定宽高比（宽/高）由宽度计算高度的 ImageView。Without a ratio it measures as a plain
 * ImageView.
 */
public class AdaptiveImageView extends ImageView {

	float mRatio;

	public AdaptiveImageView(Context context) {
		super(context);
	}

	public AdaptiveImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdaptiveImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setmRatio(float ratio) {
		mRatio = ratio;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mRatio <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The height spec is ignored: width 300 with ratio 1.5 gives 300 / 1.5 = 200, and the cast
		// drops any fraction.
		setMeasuredDimension(width, (int) (width / mRatio));
	}
}
