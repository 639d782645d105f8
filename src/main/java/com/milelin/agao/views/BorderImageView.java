/*
 * Image view whose isBorderSeted reports whether any drawable is currently set, and whose init
 * selects fit-center scaling.
 */
package com.milelin.agao.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class BorderImageView extends ImageView{

	public BorderImageView(Context context) {
		super(context);
	}

	void init(){
		this.setScaleType(ScaleType.FIT_CENTER);
	}

	public boolean isBorderSeted(){
		Drawable drawable = this.getDrawable();
		return drawable != null;
	}

}
