package com.milelin.base;

import android.app.Activity;
import android.content.Context;

import com.milelin.agao.AgaoHelper;

/**
 * 屏幕尺寸与 dp 换算。
 */
public class DisplayUtil {

	public static int getDisplayWidthPixels(Context context) {
		return AgaoHelper.getDeviceScreenSize(context)[0];
	}

	public static int getDisplayheightPixels(Context context) {
		return AgaoHelper.getDeviceScreenSize(context)[1];
	}

	/**
	 * Width of one column when the screen width is split into columns.
	 */
	public static int getDisplayWidthColumnPixels(Activity activity, int columns) {
		return getDisplayWidthPixels(activity) / columns;
	}

	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
