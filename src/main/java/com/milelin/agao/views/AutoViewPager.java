package com.milelin.agao.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

//自动滚动的 ViewPager
public class AutoViewPager extends ViewPager {
	long autoSliderMillionSecond=2000;
	public long getAutoSliderMillionSecond() {
		return autoSliderMillionSecond;
	}

	public void setAutoSliderMillionSecond(long autoSliderMillionSecond) {
		this.autoSliderMillionSecond = autoSliderMillionSecond;
	}

	public AutoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSet();
	}

	public AutoViewPager(Context context) {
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
	
	long lastSliderTime=0;
	void checkAutoSlide(){
		//XXX todo implement it！
	}

}
