/*
 * A red, rounded TextView with white 11sp text that shows a short label. After the parent lays it
 * out, onLayout shifts it by translation into the corner named by badgePosition. show and hide
 * switch its visibility, optionally with a 200 ms fade.
 */
package com.milelin.agao.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

//角标：加到某个格子里，显示在格子的一角，初始隐藏
public class BadgeView extends TextView {
	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;

	/**
	 * A value other than the four constants places the badge top left, because it matches neither
	 * the right nor the bottom checks.
	 */
	int badgePosition = POSITION_TOP_RIGHT;

	public BadgeView(Context context) {
		super(context);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		setGravity(Gravity.CENTER);
		// 5dp is converted to pixels and used as the side padding; doubled, it is the corner
		// radius. At density 2, that gives 10 px of padding and a 20 px radius.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		setPadding(pad, 0, pad, 0);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.RED);
		bg.setCornerRadius(pad * 2);
		setBackgroundDrawable(bg);
		setVisibility(View.GONE);
	}

	public void setBadgePosition(int position) {
		badgePosition = position;
		// requestLayout makes onLayout run again, which applies the new corner.
		requestLayout();
	}

	/**
	 * The parent lays the badge out as any child; it is then moved into the chosen corner of the
	 * parent.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The parent is cast to View and must already have its size, which it does during its own
		// layout pass.
		View parent = (View) getParent();
		boolean atRight = badgePosition == POSITION_TOP_RIGHT || badgePosition == POSITION_BOTTOM_RIGHT;
		boolean atBottom = badgePosition == POSITION_BOTTOM_LEFT || badgePosition == POSITION_BOTTOM_RIGHT;
		// Translation is measured from where layout placed the badge, so subtracting left moves it
		// to x = 0. For a parent 100 px wide and a badge 20 px wide at left 30, atRight gives 100
		// - 20 - 30 = 50, so the badge ends at x 80.
		setTranslationX((atRight ? parent.getWidth() - getWidth() : 0) - left);
		setTranslationY((atBottom ? parent.getHeight() - getHeight() : 0) - top);
	}

	public void show(boolean animate) {
		show(animate ? fade(0, 1) : null);
	}

	public void show(Animation anim) {
		setVisibility(View.VISIBLE);
		if (anim != null)
			startAnimation(anim);
	}

	public void hide(boolean animate) {
		if (animate)
			startAnimation(fade(1, 0));
		setVisibility(View.GONE);
	}

	static Animation fade(float from, float to) {
		Animation anim = new AlphaAnimation(from, to);
		anim.setDuration(200);
		return anim;
	}
}
