/*
 * Screen where the user edits a face on a photo with FaceShapeEditFrag, then renders the result to
 * a file and passes its path to the next screen. Intent extras read in onCreate decide the rest of
 * the flow: the usage type and "flag" choose the title, the analytics events and the next screen.
 * The "onetap" flag goes to OnetapEditActivity; anything else goes to Bianshen2Activity with the
 * usage type and the Sucai. doneSelectHeadContent renders and saves in a WaitingTask, and
 * onPostExecute either navigates or shows a toast.
 */
package com.milelin.agao;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.milelin.agao.beans.Sucai;
import com.milelin.agao.fragments.FaceShapeEditFrag;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.agao.imageloader.AbsImageLoaderAdapter;
import com.milelin.agao.onetap.OnetapEditActivity;
import com.milelin.base.BitmapUtil;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;

import java.io.File;

public class BianshenActivity extends AbsFaceActivity {

	/**
	 * Extra "flag". The value "onetap" turns off the face overlay, selects the analytics events
	 * and routes the result to OnetapEditActivity.
	 */
	String mFlag ;
	/**
	 * Extra IntentParam_FaceUsingType. "guzhuang" changes the title and the events, and any
	 * non-empty value is forwarded to Bianshen2Activity.
	 */
	String sucaiType;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bianshen_layout);
		
		// The title fragment is declared in the layout, so this lookup only works after
		// setContentView has inflated it.
		titleFrag = (TitleFrag)getFragmentManager().findFragmentById(R.id.title_frag);
		titleFrag.titleTextView.setText("脸型");
		sucaiType = getIntent().getStringExtra("IntentParam_FaceUsingType");
		if(TextUtils.equals(sucaiType, "guzhuang")){
			titleFrag.titleTextView.setText("古装");
		}
		titleFrag.setRightImage(R.drawable.titlecamera);
		titleFrag.titleRightImageView.setOnClickListener(this);
		usingsucai = Sucai.fromIntent(getIntent());
		
		mFlag = getIntent().getStringExtra("flag");

		showFaceSelectFrag();
	}

	/**
	 * Reuses a fragment already registered under the tag, for example after recreation, before
	 * creating a new one. The settings below are applied whenever the field starts out null.
	 */
	void showFaceSelectFrag(){
		if(faceEditFrag == null){
			faceEditFrag = (FaceShapeEditFrag) getFragmentManager().findFragmentByTag("faceEditFrag");
			if(faceEditFrag == null)
				faceEditFrag = new FaceShapeEditFrag();
			faceEditFrag.isBianshen = true;
			if (TextUtils.equals(mFlag, "onetap")) {
				faceEditFrag.needFaceOverlay = false;
			}
			faceEditFrag.shapeWidthRatio = 0.4f;
		}
		
		setContentFrag(faceEditFrag, R.id.bianshen_layout, "faceEditFrag");
	}
	
	int showFaceGender = 0;
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
	
	@Override
	public void selectImage(int position) {
	
		// Logs one event per selection. The mode check runs in order: onetap first, then guzhuang,
		// then the default. Within each mode, position 0 gets a different event from every other
		// position.
		super.selectImage(position);
		
		if (TextUtils.equals(mFlag, "onetap")) {
			if (position == 0) {
				MobclickAgent.onEvent(this, "mmclick10");
			} else {
				MobclickAgent.onEvent(this, "mmclick9");
			}
		}else if(TextUtils.equals(sucaiType, "guzhuang")){
			if (position == 0) {
				MobclickAgent.onEvent(this, "mmclick20");
			} else {
				MobclickAgent.onEvent(this, "mmclick22");
			}
		}else { // 变身拍照，变身取图
			if (position == 0) {
				MobclickAgent.onEvent(this, "mmclick16");
			} else {
				MobclickAgent.onEvent(this, "mmclick17");
			}
		}
	}
	
	@Override
	protected void doneSelectHeadContent(){

		if(TextUtils.equals(sucaiType, "guzhuang")){
			MobclickAgent.onEvent(BianshenActivity.this, "mmclick21");
		
		}
		// Rendering and saving run on the task's background thread. A null path returned from
		// there is how any failure reaches onPostExecute.
		new WaitingTask<String>(this){
			@Override
			protected String doInBackground(Integer...params){
				String resultPath = null;
				// 获得编辑过的原图
				Bitmap originbm = faceEditFrag.faceView.getZoomBitmap();
				// 获得最终的文件
				File finalbitFile = AgaoConfig.getEdtingFile(BianshenActivity.this);
				
					// A null bitmap skips the save, so the path stays null.
					Bitmap resultbm = faceEditFrag.faceView.getFaceBitmap(originbm);
					if(resultbm != null){
						boolean result = BitmapUtil.saveBitmap(resultbm,  finalbitFile.getAbsolutePath());
						// The bitmap is recycled whether or not the save succeeded; after this
						// step only the file is used.
						resultbm.recycle();
						if(result)
							resultPath = finalbitFile.getAbsolutePath();
					}

					return resultPath;
				}

			
			@Override
			protected void onPostExecute(String result){
				super.onPostExecute(result);

				// Both null and empty count as failure here.
				if(!TextUtils.isEmpty(result)){

					// Removes any cached image stored under this path, so the next screen reads
					// the file just written instead of an older copy.
					AbsImageLoaderAdapter loaderadapter = AbsImageLoaderAdapter.createLoaderAdapter(BianshenActivity.this);
					loaderadapter.removeFromDiskCache(BianshenActivity.this, AbsImageLoaderAdapter.fileWrap(result));
					loaderadapter.removeFromMemCache(BianshenActivity.this, AbsImageLoaderAdapter.fileWrap(result));
					
					
					Intent intent = new Intent();
					intent.putExtra("IntentParam_BitmapPath", result);
					if (TextUtils.equals(mFlag, "onetap")) {
						intent.setClass(BianshenActivity.this, OnetapEditActivity.class);
					} else {
						if(!TextUtils.isEmpty(sucaiType))
							intent.putExtra("IntentParam_FaceUsingType", sucaiType);
						intent.setClass(BianshenActivity.this, Bianshen2Activity.class);
						
						if(usingsucai != null){
							usingsucai.settoIntent(intent);
						}
					}
					startActivity(intent);
					
					// Finishing means Back from the next screen does not return to this editor.
					finish();
				}else{
					// A message reported by the face view takes priority; otherwise the user sees
					// a generic memory or disk message.
					if(faceEditFrag.faceView.faceErrmsgWhileGenerate() != null)
						WsUtil.toastUser(BianshenActivity.this, faceEditFrag.faceView.faceErrmsgWhileGenerate());
					else
						WsUtil.toastUser(BianshenActivity.this, "内存或磁盘空间不足,请重试");
				}
			}
		}.execute(0);
	}

	/**
	 * Comes from the launching intent and may be null. It is forwarded only on the non-onetap
	 * route.
	 */
	Sucai usingsucai;

	@Override
	public void onBackPressed() {
		super.onBackPressed();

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

}
