/*
 * Editing view over a zoomable photo that dims everything outside a shape and cuts out the framed
 * part. onDraw places drawShape centred in the view, scaled to a fraction of its height, and
 * records its on-screen rectangle in shapeRect. It then dims the view in a separate layer, in
 * which maskShape erases a hole. getCutBitmap and getFaceBitmap render the photo through its
 * display transform, shifted so that rectangle starts at the origin, and getFaceBitmap also clips
 * it to the shape's alpha. setMainBitmapWithDetectAndSetFacePosition runs online face detection in
 * a background task, and setFacePosition then zooms and pans so the found face fills the shape.
 */
package com.milelin.agao.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.faceplusplus.api.Utils;
import com.facepp.error.FaceppParseException;
import com.facepp.http.HttpRequests;
import com.facepp.http.PostParameters;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;

import org.json.JSONArray;
import org.json.JSONObject;

// 用户图片编辑界面
//注意，该图片的实现逻辑是这张，其Bitmap * matrix=实际呈现在屏幕上的内容

public class FaceView  extends ZoomImageView {
   /**
    * drawShape sets the size and placement and gives the alpha used to clip the face; maskShape is
    * drawn with the same matrix to cut the hole, and the overlay is drawn on top of everything.
    */
   private Bitmap drawShape, maskShape,faceOverlayShape;
   private Paint mPaint;
   private Paint mFacePaint;
   Matrix drawShapeMatrix;
   /**
    * In view pixels; used for tap hit-testing and as the target width in setFacePosition.
    */
   Rect shapeRect;//形状的区域
   float shapeScale;
   Canvas tempCanvas;
   boolean drawShapeMatrixSeted=false;
   /**
    * The shape's height is scaled to this fraction of the view height; 0.5 makes it half as tall
    * as the view.
    */
   public float shapeWidthRatio=0.5f;
   public Bitmap getFaceOverlayShape() {
	return faceOverlayShape;
   }
 public Bitmap getDrawShape() {
		return drawShape;
	}
public Bitmap getMaskShape() {
		return maskShape;
	}
public float getShapeScale() {
		return shapeScale;
	}
public FaceView(Context context) {
		super(context);
		setLimitPanInFrame(false);  
		setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
		
	}
   
   /**
    * init rebuilds the paints and clears the placement flag, so the next draw places the new
    * shape.
    */
   public void setShapeImage(Bitmap drawShape,Bitmap maskShape){
	   this.drawShape= drawShape;
	   this.maskShape= maskShape;
	   init();
	    postInvalidate();//postInvalidate()刷新执行是异步的
   }
   public void setFaceOverlayImage(Bitmap overlay){
	   this.faceOverlayShape=overlay;
	   init();
	   postInvalidate();//postInvalidate()刷新执行是异步的
   }
   
   //我们重要定义，使用mask来实现自身和透明背景的遮罩
   private void init() {
    	mPaint = new Paint();
    	mPaint.setFilterBitmap(true);
    	mPaint.setStyle(Paint.Style.STROKE);
    	mPaint.setStrokeWidth(4);
    	mPaint.setColor(Color.WHITE);
    	// DST_OUT erases the destination wherever the mask is opaque, turning the dark fill into a
    	// clear hole over the photo.
    	mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    	
    	mFacePaint=new Paint();
    	// SRC_IN keeps photo pixels only where the shape already drawn in the crop is opaque.
    	mFacePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    	
    	drawShapeMatrix=new Matrix();
    	drawShapeMatrixSeted=false;
        shapeRect=new Rect();
	}
   
    @Override
    protected void onDraw(Canvas canvas) {
     	super.onDraw(canvas);
     	int width=getMeasuredWidth();
		int height=getMeasuredHeight();
    	if(!drawShapeMatrixSeted&&drawShape!=null){//不仅仅位置，包括scale也要设置
    		int sw=drawShape.getWidth();
    		int sh=drawShape.getHeight();
    		float transtX=(width-sw)/2f;
			float transtY=(height-sh)/2f;
			drawShapeMatrix.reset();
			drawShapeMatrix.postTranslate(transtX,transtY);
			// Example: a 720x1280 view and a 400x400 shape give shapeScale 1280*0.5/400 = 1.6, a
			// 640x640 shape centred on (360, 640), and shapeRect (40, 320, 680, 960).
			shapeScale=height*1.0f*shapeWidthRatio/sh;
			drawShapeMatrix.postScale(shapeScale, shapeScale,width/2f, height/2f);
			shapeRect.left=(int) ((width-sw*shapeScale)/2f);
			shapeRect.right=(int) ((width+sw*shapeScale)/2f);
			shapeRect.top=(int) ((height-sh*shapeScale)/2f);
			shapeRect.bottom=(int) ((height+sh*shapeScale)/2f);
			drawShapeMatrixSeted = true;
		}
    	if(drawShape!=null){
    		// The separate layer keeps DST_OUT from erasing the photo drawn by super.onDraw; only
    		// the half-transparent black fill is cut, and restore then composites it over the
    		// photo.
    		canvas.saveLayer(0,0,width,height, null, Canvas.ALL_SAVE_FLAG);
    		canvas.drawColor(Color.parseColor("#80000000"));
    	    // maskShape must be set whenever drawShape is; setShapeImage sets both together.
    	    canvas.drawBitmap(maskShape, drawShapeMatrix, mPaint);
    	    canvas.restore();
    	}
    	
    	if(faceOverlayShape!=null){
    		// Without a drawShape the matrix is still the identity from init, so the overlay is
    		// drawn at the view origin at its own size.
    		canvas.drawBitmap(faceOverlayShape, drawShapeMatrix, null);
    	}
    }
	
    
	/**
	 * Holds the message from the last crop whose area was empty; getFaceBitmap clears it before
	 * each attempt.
	 */
	private String errmsg=null;
	public String faceErrmsgWhileGenerate(){
		return errmsg;
	}
   //获取指定区域的Bitmap;
   public Bitmap getCutBitmap(Bitmap origin){
	   if(origin==null)
		   return null;
	   // Requires drawShape and a prior draw, since shapeScale is computed in onDraw. The crop is
	   // the shape's on-screen size and transtX, transtY are its top-left corner: 640x640 from
	   // (40, 320) in the example.
	   float scale= getShapeScale();
	   int padding = 0;
	   int width=getMeasuredWidth(),height=getMeasuredHeight();
	   int sw=drawShape.getWidth();
	   int sh=drawShape.getHeight();
	   int transtX=(int) ((width-sw*scale)/2f-padding);
	   int transtY=(int) ((height-sh*scale)/2f-padding);
	   
	   Bitmap bitmap=null;
	   int cutw=(int) (sw*scale+padding),cuth=(int) (sh*scale+padding);
	   
	   if(cutw>0&&cuth>0){
		   try{
			   bitmap=Bitmap.createBitmap(cutw,cuth, Bitmap.Config.ARGB_8888);
		   }catch(OutOfMemoryError e){
			   bitmap=null;
		   }
		   if(bitmap==null)
			   return null;
   		   Canvas canvas=new Canvas(bitmap);
		   // The photo's display transform, shifted by the shape's corner, puts the part of the
		   // photo seen inside the shape at the crop's origin.
		   Matrix cutmatrix=new Matrix(transform);
		   cutmatrix.postTranslate(-transtX, -transtY);
		   canvas.drawBitmap(origin,cutmatrix, null);
	   }else{
		   errmsg="没有选中图片内容";
		   return null;
	   }
	   return bitmap;
   }
	//获取合适的头像
    public Bitmap getFaceBitmap(Bitmap originBitmap){
    	errmsg=null;
    	// A missing photo or shape returns null with errmsg left empty; only a zero-size crop sets
    	// it.
    	if(originBitmap==null||drawShape==null){
    		return null;
    	}
    	Bitmap bitmap=null;
    	float scale= getShapeScale();
    	int padding = 0;
    	int width=getMeasuredWidth(),height=getMeasuredHeight();
    	int sw=drawShape.getWidth();
    	int sh=drawShape.getHeight();
    	int transtX=(int) ((width-sw*scale)/2f-padding);
    	int transtY=(int) ((height-sh*scale)/2f-padding);
    	
    	int cutw=(int) (sw*scale+padding),cuth=(int) (sh*scale+padding);
    	if(cutw>0&&cuth>0){
    		try{
       		   bitmap=Bitmap.createBitmap(cutw,cuth, Bitmap.Config.ARGB_8888);
       		}catch(OutOfMemoryError e){
       		   bitmap=null;
       		}
    		if(bitmap==null)
    			return null;
    		Canvas canvas=new Canvas(bitmap);
    		Matrix shapeMatrix=new Matrix();
    		// The shape is drawn first, scaled to fill the crop, so its alpha decides which photo
    		// pixels the SRC_IN paint keeps.
    		shapeMatrix.postScale(scale, scale);
    		shapeMatrix.postTranslate(padding, padding);
    		canvas.drawBitmap(drawShape,shapeMatrix,null);
    		
			Matrix cutmatrix=new Matrix(transform);
			cutmatrix.postTranslate(-transtX, -transtY);
			canvas.drawBitmap(originBitmap, cutmatrix,mFacePaint);
    	}
    	else
    		errmsg="没有选中图片内容";
    	return bitmap;
    }
    
    
    protected View.OnClickListener shapeClickListener;//点击图片的边框
    
		public View.OnClickListener getShapeClickListener() {
			return shapeClickListener;
		}
		public void setShapeClickListener(View.OnClickListener shapeClickListener) {
			this.shapeClickListener = shapeClickListener;
		}
		GestureDetector detector;
		
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouchEvent(MotionEvent event) {
			boolean ret=super.onTouchEvent(event);
		
			// With a click listener, the detector is created on the first touch and fed only
			// events the superclass did not consume; returning true keeps the rest of the gesture
			// coming to this view.
			if(shapeClickListener!=null){
	    		if(detector==null)
	    			detector=new GestureDetector(getContext(),new GestureDetector.OnGestureListener() {
		 			@Override
		 			public boolean onSingleTapUp(MotionEvent e) {
		 				// Tap coordinates are in view pixels, the same space as shapeRect.
		 				int tapx=(int) e.getX(),tapy= (int) e.getY();
		 				boolean tapOnShape = shapeRect.contains(tapx, tapy);
		 				if(tapOnShape){
		 					if(getShapeClickListener()!=null){
		 						getShapeClickListener().onClick(FaceView.this);
		 					}
		 				}
		 				return tapOnShape;
		 			}
		 			@Override
		 			public void onShowPress(MotionEvent e) {}
		 			@Override
		 			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		 				return false;
		 			}
		 			@Override
		 			public void onLongPress(MotionEvent e) {}
		 			@Override
		 			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		 				return false;
		 			}
					@Override
					public boolean onDown(MotionEvent e) {
						return false;
					}
	    	    });
	    		
	    		if(!ret)
	    			detector.onTouchEvent(event);
	    		return true;
    	    }
		return ret;
	}
	
	public void setFacePosition(RectF rect){
		if(rect==null){
			WsUtil.toastUser(getContext(), "未检测到人脸，请手动调整");
		}else{
			// Zoom makes the face as wide as the shape, limited to 0.2..6, and the offset puts the
			// face centre at the view centre, where the shape sits. Example: a shape 640 wide and
			// a face 200 wide at (300, 400) in a 720x1280 view give scale 3.2 and offset (360-960,
			// 640-1280) = (-600, -640).
			float scale=Math.min(Math.max(this.shapeRect.width()/rect.width(), 0.2f),6);
			this.scale=scale;
			float middlex=(rect.left+rect.right)/2f;
			float middley=(rect.top+rect.bottom)/2f;
			int offsetx=(int) (this.getWidth()/2-this.scale*middlex);
			int offsety=(int) (this.getHeight()/2-this.scale*middley);
			this.position.set(offsetx, offsety);
			this.postInvalidate();
			WsUtil.err("FaceView setFacePosition post to canvas"+rect+"; offset("+offsetx+","+offsety+");"+scale);
			WsUtil.toastUser(getContext(), "自动切换到图片中人脸区域");
		}
	}
	
 	RectF parseFaceRectFromOnlineJson(JSONObject result,int bmwidth,int bmheight){ 
 		WsUtil.err("Online detect face result: "+result);
		// Only the first face is used; any missing object gives null.
		JSONArray faces = result.optJSONArray("face");
		if(faces==null||faces.length()<=0)
			return null;
		JSONObject face = faces.optJSONObject(0);
		if(face==null)
			return null;
		JSONObject position=face.optJSONObject("position");
		if(position==null)
			return null;
		JSONObject center = position.optJSONObject("center");
		if(center==null)
			return null;
		float centerx=(float)center.optDouble("x");
		float centery=(float)center.optDouble("y");
		float width=(float)position.optDouble("width");
		float height=(float)position.optDouble("height");
		// optDouble yields NaN for a missing value, which fails these tests, so missing or zero
		// fields give null.
		if(centerx>0&&centery>0&&width>0&&height>0){
			// Centre and size are read as percentages of the image, so dividing the size by 200
			// gives half-extents in pixels; a 1000-wide bitmap with centre 50 and width 20 becomes
			// 400..600.
			width=bmwidth*width/200f;
			height=bmheight*height/200f;
			centerx= bmwidth*centerx/100f;
			centery=bmheight*centery/100f;
			return new RectF(centerx-width,centery-height,centerx+width,centery+height);
		}

		return null;
	}
	
	byte[] getImageByteData(Bitmap bitmap){
		if(bitmap==null){
			return null;
		}
		
		float maxl=600;
		// The factor brings the longer side down to at most 600 pixels: 1200x900 gives 2 and
		// uploads 600x450, while smaller images are sent as they are.
		float realscalex=bitmap.getWidth() > bitmap.getHeight()?bitmap.getWidth()/maxl:bitmap.getHeight()/maxl;
		if(realscalex>1){
			int width=(int) (bitmap.getWidth()/realscalex);
			int height=(int) (bitmap.getHeight()/realscalex);
			bitmap=Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		
	    return Utils.getByteArrayFromBitmap(bitmap);
	}

     //同步网络检测
	 RectF onlineDetectFace(Bitmap bitmap){
		 HttpRequests requests=new HttpRequests("YOUR_FACEPP_API_KEY", "YOUR_FACEPP_API_SECRET");
	     // This blocks on the network, so call it off the main thread, as detectFaceInBackground
	     // does.
	     byte[] data=getImageByteData(bitmap);
	     if(data!=null){
			 PostParameters parameters=new PostParameters();
			 parameters.setImg(data);
			 parameters.setMode("oneface");
			 try {
			 JSONObject result = requests.detectionDetect(parameters);
			 // The original bitmap's size is passed, not the upload's, so the percentages map onto
			 // the full image.
			 return parseFaceRectFromOnlineJson(result,bitmap.getWidth(),bitmap.getHeight());
			 } catch (FaceppParseException e) {
					e.printStackTrace();
			 }
		}
		return null;
	 }
	
	 RectF detectFaceInBackground(){
		 // Detection is skipped on a simulator and without Wi-Fi, and the null result makes
		 // setFacePosition ask the user to adjust by hand.
		 if(WsUtil.isSimulator())
			 return null;
		 Bitmap bitmap=getZoomBitmap(); 
		 RectF rect = null;
		 if(WsUtil.isWifiConnected(getContext())){
			 RectF onrect=onlineDetectFace(bitmap);
			 WsUtil.err("online detect: "+onrect);
			 if(onrect!=null)
				 rect = onrect;
		 }
		 return rect;
	 }
	public void setMainBitmapWithDetectAndSetFacePosition(Bitmap bitmap){
		 // The bitmap is set before the task starts so that detection reads it; the result is
		 // applied through setFacePosition when the task finishes.
		 this.setMainBitmap(bitmap);
		 WaitingTask.showWait(getContext(), "正在处理，请稍候..");
		 new WaitingTask<RectF>(getContext()){
			@Override
			protected RectF doInBackground(Integer... params) {
				return detectFaceInBackground();
			}
			@Override
			protected void onPostExecute(RectF result) {
				super.onPostExecute(result);
				setFacePosition(result);
			} 
		 }.execute(0);
	 }
     
	 @Override
	 public void onTouchNeedValidateDraw() {
		 super.onTouchNeedValidateDraw();
	 }
	 
	 //回收形状相关的图片
	 public void recycleDrawShapes(){
		 // Each shape is recycled only if it is not already recycled, then nulled, so onDraw stops
		 // drawing the shape and the overlay.
		 if(drawShape!=null){
			 if(!drawShape.isRecycled())
				 drawShape.recycle();
			 drawShape=null;
		 }
		 if(maskShape!=null){
			 if(!maskShape.isRecycled())
				 maskShape.recycle();
			 maskShape=null;
		 }
		 if(faceOverlayShape!=null){
			 if(!faceOverlayShape.isRecycled())
				 faceOverlayShape.recycle();
			 faceOverlayShape=null;
		 }
	 }
	 
}
