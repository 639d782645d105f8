/*
 * Only the XML constructor exists, and it passes the context and attributes straight to the
 * library grid.
 */
package com.milelin.agao.views;

import android.content.Context;
import android.util.AttributeSet;

//可加头部和尾部的 GridView，功能全在 in.srain.cube 的同名类里
public class GridViewWithHeaderAndFooter extends in.srain.cube.views.GridViewWithHeaderAndFooter {

	public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
