/*
 * A scroll view whose user scrolling can be switched off; setScrollingEnabled sets the flag that
 * both touch methods read.
 */
package com.milelin.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 可以禁止用户滚动的 ScrollView。While locked, touches pass through to the children.
 */
public class LockableScrollView extends ScrollView {

	boolean scrollingEnabled = true;

	public LockableScrollView(Context context) {
		super(context);
	}

	public LockableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LockableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollingEnabled(boolean enabled) {
		scrollingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When locked it never intercepts, so the gesture stays with the child it landed on.
		return scrollingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false leaves the event unconsumed and no scroll starts.
		return scrollingEnabled && super.onTouchEvent(ev);
	}
}
