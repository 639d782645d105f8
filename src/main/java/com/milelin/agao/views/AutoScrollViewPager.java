package com.milelin.agao.views;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

//自动滚动的 ViewPager
public class AutoScrollViewPager extends ViewPager {
	long autoSliderMillionSecond=2000;
	public long getAutoSliderMillionSecond() {
		return autoSliderMillionSecond;
	}

	public void setAutoSliderMillionSecond(long autoSliderMillionSecond) {
		this.autoSliderMillionSecond = autoSliderMillionSecond;
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSet();
	}

	public AutoScrollViewPager(Context context) {
		super(context);
		initSet();
	}
	
	/**
	 * Both constructors call this, so a pager built from XML and one built in code get the same
	 * setup.
	 */
	void initSet(){
		checkAutoSlide();
	}
	
	public void setInterval(long interval) {
		setAutoSliderMillionSecond(interval);
	}

	/**
	 * The first slide comes delay ms after this call, the next ones every autoSliderMillionSecond.
	 */
	public void startAutoScroll(int delay) {
		lastSliderTime = SystemClock.uptimeMillis() + delay - autoSliderMillionSecond;
		checkAutoSlide();
	}

	//上次翻页（或用户触摸）的时间，自动翻页从这里起算
	long lastSliderTime=0;
	Runnable autoSlideRunnable = new Runnable() {
		@Override
		public void run() {
			checkAutoSlide();
		}
	};

	/**
	 * Slides to the next page (the last one wraps to the first) once the interval has passed, then
	 * checks again when the next slide is due. A detached pager keeps the posted check until it is
	 * attached again.
	 */
	void checkAutoSlide(){
		removeCallbacks(autoSlideRunnable);
		long wait = lastSliderTime + autoSliderMillionSecond - SystemClock.uptimeMillis();
		if (wait <= 0) {
			PagerAdapter adapter = getAdapter();
			if (adapter != null && adapter.getCount() > 1) {
				setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
			}
			lastSliderTime = SystemClock.uptimeMillis();
			wait = autoSliderMillionSecond;
		}
		postDelayed(autoSlideRunnable, wait);
	}

	//用户拖动时不自动翻页
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		lastSliderTime = SystemClock.uptimeMillis();
		return super.dispatchTouchEvent(ev);
	}

}
