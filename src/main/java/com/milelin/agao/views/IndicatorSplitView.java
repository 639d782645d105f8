/*
 * Draws a horizontal stroke along the bottom edge, and when the view is selected it draws a
 * triangular peak at the center that rises to the top edge. On the first draw the stroke width is
 * set to half the view height, unless setLinewidth has already given a non-negative value. The
 * peak path is built from that width and the measured size, then cached.
 */
package com.milelin.agao.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.milelin.agao.R;

public class IndicatorSplitView extends View{
	
	Paint paint;
	Path curvePath;
	
	int linewidth;
	int heavewidth;
	
	public IndicatorSplitView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}	

	public IndicatorSplitView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IndicatorSplitView(Context context) {
		super(context);
		init();
	}
	
	
	void init(){
		paint=new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.SQUARE);
		paint.setColor(this.getResources().getColor(R.color.app_tint_color));
		
		// -1 marks the width as unset, so onDraw derives it from the measured height.
		linewidth=-1;
		heavewidth=this.getResources().getDimensionPixelSize(R.dimen.indicator_split_heave_width);
	}
	
	void calcCurvePath(){
		int w=this.getMeasuredWidth();
		// The baseline is raised by half the stroke width so the stroke stays inside the bottom
		// edge. For example, height 8 gives width 4 and baseline 6, and with width 100 and
		// heavewidth 10 the path runs (0,6), (40,6), (50,0), (60,6), (100,6).
		int h=this.getMeasuredHeight()-linewidth/2;
		
		int x=0;
		x=w/2-heavewidth;
		
		curvePath=new Path();
		curvePath.moveTo(0, h);
		curvePath.lineTo(x,h);
		curvePath.lineTo(x,h);
		x+=heavewidth;
		curvePath.lineTo(x,0);
		curvePath.lineTo(x,0);
		x+=heavewidth;
		curvePath.lineTo(x,h);
		curvePath.lineTo(x,h);
		x=w;
		curvePath.lineTo(x,h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// This must run before calcCurvePath, which reads linewidth for the baseline offset.
		if(linewidth<0){
			linewidth=this.getMeasuredHeight()/2;
		}
		
		int w=this.getMeasuredWidth();
		int h=this.getMeasuredHeight()-linewidth/2;
		
		if(curvePath==null){
			calcCurvePath();
		}
		paint.setStrokeWidth(linewidth);
		if(isSelected()){
			canvas.drawPath(curvePath, paint);
		}else{
			canvas.drawLine(0, h, w, h, paint);
		}
	}

	public int getLinewidth() {
		return linewidth;
	}

	public void setLinewidth(int linewidth) {
		this.linewidth = linewidth;
	}

	
}
