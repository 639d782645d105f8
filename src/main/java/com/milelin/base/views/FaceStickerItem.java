/*
 * A face sticker placed within its parent view. initWithScale stores the bitmap, centers it
 * horizontally, scales it about the parent's top-center and sets its top from the Sucai offsets,
 * then builds the helper rectangles from the finished matrix. It can be moved by panning, but it
 * reports no hits on its delete, rotate or body regions. Resizing goes through postItemScale,
 * which scales about the item's center and carries the handle rectangles along.
 */
package com.milelin.base.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.milelin.agao.beans.Sucai;
import com.milelin.base.WsUtil;

public class FaceStickerItem extends StickerItem{

	
	@Override
	public boolean enablePanMove(){
		return true;
	}
	
	public FaceStickerItem(Context context) {
		super(context);
	}

	@Override
	public void draw(Canvas canvas, Context context) {
		Bitmap towork = getShowBitmap();
		if (towork != null){
			canvas.drawBitmap(towork, matrix, null);
		}
	}

	public void initWithScale(Bitmap addBit, View parent, Sucai sucai, float scale) {
		// On a null bitmap the user is told loading failed and the item is left without a matrix
		// or rectangles.
		if (addBit == null){
			WsUtil.toastUser(parent.getContext(), "图片加载失败");
			return ;
		}

		this.mBitmap = addBit;
		int parentWidth = parent.getWidth();
		int parentHeight = parent.getHeight();
		int left = parent.getLeft();
		int top = parent.getTop();
		
		srcRect = new Rect(0, 0, getShowBitmapWidth(), getShowBitmapHeight()); //bit需要画的上下左右
		
		//top由details 自动估算
		int w = getShowBitmapWidth();
		int h = getShowBitmapHeight();
		float theleft = (parentWidth-w)/2f;
		// The top is not scaled by the parent scale, e.g. faceheadyoffset 100 and yoffset 20 at
		// scale 1.5 give 130.
		float thetop = sucai.faceheadyoffset + sucai.yoffset*scale;
		dstRect = new RectF(theleft,thetop,theleft+w*scale,thetop+h*scale);
		
		this.matrix = new Matrix();
		matrix.postTranslate(dstRect.left, dstRect.top);
		// Scaling about the parent's horizontal center keeps the image centered: parent 600 and w
		// 200 put the left edge at 200, which becomes 300+(200-300)*1.5 = 150, spanning 150..450.
		matrix.postScale(scale, scale,parentWidth/2,0);
		WsUtil.err("matrix:" + matrix.toString() + ",top:" + thetop);
		
		float[] data = new float[9];  
		matrix.getValues(data);
		// The scale also multiplied the y translation, so it is overwritten here to keep the
		// unscaled top computed above.
		data[Matrix.MTRANS_Y] = thetop;//这里修改 top
		dstRect.left = data[Matrix.MTRANS_X];
		dstRect.right = dstRect.left+w*scale;
		matrix.setValues(data); 
		
		// Must run after the matrix is final, since the helper rectangles are taken from it.
		initRectsAfterMatrixInit();
	}


	@Override
	public boolean clickInDeleteRect(float x, float y) {
		return false;
	}
	
	@Override
	public boolean clickInRotateRect(float x, float y) {
		return false;
	}
	@Override
	public boolean clickInItemRect(float x, float y) {
		return false;
	}
	
	public void postItemScale(float sx) {
		// Scales the matrix and dstRect about the same center so the drawn bitmap and its bounds
		// stay in step.
		matrix.postScale(sx, sx, dstRect.centerX(), dstRect.centerY());
		scaleRect(dstRect, sx);
		
		helpBox.set(dstRect);
		
		updateHelpBoxRect();		

		// The handles are moved to the new corners of helpBox after the resize, with rotate at the
		// bottom-right and delete at the top-left.
		rotateRect.offsetTo(helpBox.right - Help_button_width, helpBox.bottom - Help_button_width);
		deleteRect.offsetTo(helpBox.left - Help_button_width, helpBox.top - Help_button_width);
		detectRotateRect.offsetTo(helpBox.right - Help_button_width, helpBox.bottom - Help_button_width);
		detectDeleteRect.offsetTo(helpBox.left - Help_button_width, helpBox.top - Help_button_width);
	}
	
}
