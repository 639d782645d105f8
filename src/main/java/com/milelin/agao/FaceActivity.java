/*
 * Editor screen that pairs FaceShapeEditFrag, which holds the face, with FaceShapeSelFrag, the
 * shape picker that reports its choices to the edit fragment. When editing is done, a background
 * task builds the face bitmap. For usage type "body" it takes the face bitmap directly. Otherwise
 * it cuts the face, scales the shape mask to the cut size and blurs the edges through the mask.
 * The result is saved to the editing file, then FaceEditActivity opens with the path, shape scale,
 * gender, from-head flag and, in body mode, the body Sucai. onDestroy recycles the face view's
 * bitmaps.
 */
package com.milelin.agao;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.milelin.agao.beans.Sucai;
import com.milelin.agao.fragments.FaceShapeEditFrag;
import com.milelin.agao.fragments.FaceShapeSelFrag;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.agao.imageloader.AbsImageLoaderAdapter;
import com.milelin.base.BitmapUtil;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;

import java.io.File;

public class FaceActivity extends AbsFaceActivity {
	
	Sucai bodySucai;
	/**
	 * Replaced in onCreate by the intent extra, which may be null. Null falls into the non-body
	 * branch because TextUtils.equals(null, "body") is false.
	 */
	String faceUsingType = "face";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.face_layout);
        
        titleFrag = (TitleFrag)getFragmentManager().findFragmentById(R.id.title_frag);
        titleFrag.titleTextView.setText("百变");
        titleFrag.setRightImage(R.drawable.titlecamera);
        titleFrag.titleRightImageView.setOnClickListener(this);
        
        // Order matters: showFaceShapeTool sets faceEditFrag as the picker's listener, so the edit
        // fragment must exist first.
        showFaceSelectFrag();
        showFaceShapeTool();
        
        isFromHeadManager = getIntent().getBooleanExtra("IntentParam_FaceActivityFromHead", false);
        WsUtil.err("FaceActivity isFromHeadManager " + isFromHeadManager);
        
        faceUsingType = getIntent().getStringExtra("IntentParam_FaceUsingType");
        bodySucai = Sucai.fromIntent(getIntent());
        // The title changes whenever a Sucai arrives in the intent, whatever the usage type.
        if(bodySucai != null)
        	titleFrag.titleTextView.setText("变身");
        
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		// 统计时长
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {		
		super.onPause();
		// 统计时长
		MobclickAgent.onPause(this);
	}
    

    void showFaceSelectFrag(){
    	if(faceEditFrag == null){
    		faceEditFrag = (FaceShapeEditFrag) getFragmentManager().findFragmentByTag("faceEditFrag");
    		if(faceEditFrag == null)
    			faceEditFrag = new FaceShapeEditFrag();
    	}
    	
    	setContentFrag(faceEditFrag, R.id.faceedit_layout, "faceEditFrag");
    }
    
    
    FaceShapeSelFrag faceshapeFrag;
    void showFaceShapeTool(){
    	if(faceshapeFrag == null){
    		faceshapeFrag = (FaceShapeSelFrag) getFragmentManager().findFragmentByTag("faceshapeFrag");
    		if(faceshapeFrag == null)
    			faceshapeFrag = new FaceShapeSelFrag();
    		
    		// The listener is only wired when the field starts out null.
    		faceshapeFrag.faceSelListener = faceEditFrag;
    	}
    	
    	setContentFrag(faceshapeFrag, R.id.facetoolbar_layout, "faceshapeFrag");
    }
    
    
    @Override
    protected void showNextStepView(){
    	super.showNextStepView();
    	
    	// Both values are sent as strings, for example gender 1 becomes "1".
    	MobclickAgent.onEvent(this, "newevent_selected_facegender", "" +faceEditFrag.selectfacegender);
    	MobclickAgent.onEvent(this, "newevent_selected_facetypeindex", "" +faceEditFrag.selectfaceposition);

    }
    
    
    
    @Override
    protected void doneSelectHeadContent(){

    	new WaitingTask<String>(this){
			@Override
			protected String doInBackground(Integer...params){
				String resultPath = null;
				// 获得编辑过的原图
				Bitmap originbm = faceEditFrag.faceView.getZoomBitmap();
				// 获得最终的文件
				File finalbitFile = AgaoConfig.getEdtingFile(FaceActivity.this);

				Bitmap finalnewbitmap=null;;
				
				// Only "body" skips the cut, mask and blur steps.
				if(TextUtils.equals(faceUsingType, "body")){
					finalnewbitmap = faceEditFrag.faceView.getFaceBitmap(originbm);
				}else{
					
					Bitmap faceBitmap = faceEditFrag.faceView.getCutBitmap(originbm);
					// Each early return passes null to onPostExecute, which shows the failure
					// toast.
					if(faceBitmap == null)
						return resultPath;
					int tw = faceBitmap.getWidth();
					int th = faceBitmap.getHeight();
					
					Bitmap originmask = faceEditFrag.getShapeMaskBitmap();
					if(originmask == null)
						return resultPath;
					
					Bitmap maskbitmap = null;
					try {
						// An exception here leaves maskbitmap null, which ends the task with a
						// null path below.
						maskbitmap = Bitmap.createScaledBitmap(originmask, tw, th, true);
					} catch (Exception e) {}
					// The original mask is recycled once the scaled copy has been attempted, unless
					// it already had the cut size and is itself that copy.
					if(maskbitmap != originmask)
						originmask.recycle();
					
					if(maskbitmap == null)
						return resultPath;
					
					// faceBitmap is both source and destination, so the blur happens in place. The
					// mask has the same size as the cut.
					BitmapUtil.edgeGaussianBlurWithMask(faceBitmap, maskbitmap, faceBitmap,
							Color.parseColor("#FDE9DB"));
					
					maskbitmap.recycle();
					
					finalnewbitmap = faceBitmap;
				}
				
				// The bitmap is recycled after saving whether or not the save succeeded.
				if(finalnewbitmap != null){
					boolean result = BitmapUtil.saveBitmap(finalnewbitmap,  finalbitFile.getAbsolutePath());
					finalnewbitmap.recycle();
					if(result)
						resultPath = finalbitFile.getAbsolutePath();
				}
		
					return resultPath;
				}

			
			@Override
			protected void onPostExecute(String result){
				super.onPostExecute(result);
				// Only null counts as failure here; in body mode a failed render or save also ends
				// up null.
				if(result != null){
					
					AbsImageLoaderAdapter loaderadapter = AbsImageLoaderAdapter.createLoaderAdapter(FaceActivity.this);
					loaderadapter.removeFromDiskCache(FaceActivity.this, AbsImageLoaderAdapter.fileWrap(result));
					loaderadapter.removeFromMemCache(FaceActivity.this, AbsImageLoaderAdapter.fileWrap(result));
					
					Intent intent = new Intent();
					intent.setClass(FaceActivity.this, FaceEditActivity.class);
					if(TextUtils.equals(faceUsingType, "body")){
						if(bodySucai != null){
							bodySucai.settoIntent(intent);
						}
					}
					intent.putExtra("IntentParam_BitmapPath", result);
					intent.putExtra("IntentParam_ShapeScale", faceEditFrag.faceView.getShapeScale());
					// Gender comes from the picker fragment, while the shape scale comes from the
					// edit view.
					intent.putExtra("IntentParams_Gender", faceshapeFrag.getShowFaceGender());
					intent.putExtra("IntentParam_FaceActivityFromHead", isFromHeadManager);
					
					startActivity(intent);
					
					finish();
				}else{
					if(faceEditFrag.faceView.faceErrmsgWhileGenerate() != null)
						WsUtil.toastUser(FaceActivity.this, faceEditFrag.faceView.faceErrmsgWhileGenerate());
					else
						WsUtil.toastUser(FaceActivity.this, "内存或磁盘空间不足,请重试");
				}
			}
		}.execute(0);
    }

    
	@Override
	public void selectImage(int position) {
		super.selectImage(position);
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
	}

	@Override 
	protected void onDestroy() {
		
		super.onDestroy();
		// Both calls are skipped when the face view is null.
		if(faceEditFrag.faceView != null){
			faceEditFrag.faceView.recycleMainImage();
			faceEditFrag.faceView.recycleDrawShapes();
		}
	}
	
}
