/*
 * Holds per-request image settings that UILAdapter turns into display options and a target size.
 * Zero in an int field means unset, and each static factory fills only the fields it takes,
 * leaving the rest at zero or false.
 */
package com.milelin.agao.imageloader;

import android.app.Activity;

import com.milelin.base.DisplayUtil;

public class ImageLoadOption {

	public int dstwidth;
	
	public int dstheight;
	
	public int placeholderResid;
	
	public int cornerRadius;
	
	public int failedResid;
	
	/**
	 * UILAdapter gives this priority over dstwidth and dstheight when it picks the scale type.
	 */
	public boolean loadOriginImage;//true 不用做缩放处理
	
	
	
	public static ImageLoadOption placeholderOption(int placeholderResid) {
		ImageLoadOption option = new ImageLoadOption();
		option.placeholderResid = placeholderResid;
		return option;
	}
	
	public static ImageLoadOption option(int dstw, int dsth) {
		ImageLoadOption option = new ImageLoadOption();
		option.dstwidth = dstw;
		option.dstheight = dsth;
		return option;
	}
	
	public static ImageLoadOption option(int placeholderResid,int dstw,int dsth){
		ImageLoadOption option=new ImageLoadOption();
		option.placeholderResid=placeholderResid;
		option.dstwidth=dstw;
		option.dstheight=dsth;
		return option;
	}
	
	/**
	 * Integer division drops the remainder, e.g. 1080 / 7 gives 154 for both sides; a
	 * screenColumns of zero throws ArithmeticException.
	 */
	public static ImageLoadOption option(Activity activity,int screenColumns){
		ImageLoadOption option=new ImageLoadOption();
		final int devicew=DisplayUtil.getDisplayWidthPixels(activity);
		option.dstwidth=devicew/screenColumns;
		option.dstheight=option.dstwidth;
		return option;
	}
	
	public static ImageLoadOption option(int placeholderResid,int cornerRadius,int dstw,int dsth){
		ImageLoadOption option=new ImageLoadOption();
		option.placeholderResid=placeholderResid;
		option.cornerRadius=cornerRadius;
		option.dstwidth=dstw;
		option.dstheight=dsth;
		return option;
	}
}
