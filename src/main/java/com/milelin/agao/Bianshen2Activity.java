/*
 * Final step of the shape editor built on AbsInnerRectActivity. It fills the base class's save and
 * next-step hooks, and the inherited usingsucai decides between two paths. For a person or body
 * shape, the bitmap is saved to the head directory and then opened in ImageEditActivity. For
 * anything else, a watermark is drawn, the bitmap is saved to the library as a dated JPEG, and the
 * result goes to the share screen. Back asks for confirmation before closing.
 */
package com.milelin.agao;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.milelin.base.BitmapUtil;
import com.milelin.base.WsUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Bianshen2Activity extends AbsInnerRectActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MobclickAgent.onEvent(this, "newevent_Shape");
	}
	
	
	protected void gotoDIY(String result) {
		Intent intent = new Intent();
		intent.setClass(Bianshen2Activity.this, ImageEditActivity.class);
		intent.putExtra("IntentParam_BitmapPath", result);
		if(!usingsucai.isShapeOrBodyPerson()) { //非人物，即图片
			intent.putExtra("IntentParam_BitmapAsBg", true);   //作为背景
		}
		
		startActivity(intent);
		// Finishing here removes this screen, so leaving the editor does not return to the shape
		// step.
		finish();
	}
	

	@SuppressLint("SimpleDateFormat")
	@Override
	protected String saveExportBitmap(Bitmap bitmap) {
		boolean result;
		// The name comes from the current time in milliseconds plus ".png.sc", so two saves in the
		// same millisecond would collide.
		String filename = WsUtil.currentMillionSecondToString() + ".png.sc";
		File file = new File(AgaoConfig.headSaveDir(Bianshen2Activity.this), filename);
		if(usingsucai.isShapeOrBodyPerson()) {
			result = BitmapUtil.saveBitmap(bitmap, file.getAbsolutePath());
		}
		else {
			Canvas canvas = new Canvas(bitmap);
			// Draws the app mark onto the passed bitmap itself, so the caller's bitmap is changed
			// too.
			AgaoConfig.addAppMarkImage(this, canvas);
			file = AgaoConfig.outFileDir(Bianshen2Activity.this);
			// "kk" is the 1–24 hour field, so a save at midnight gets hour 24 rather than 00 in
			// the name.
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd.kkmmss");
			String sdt = df.format(new Date(System.currentTimeMillis()));
			file = new File(file, sdt+".jpg");

			result = BitmapUtil.saveToLibrary(this, bitmap, file.getAbsolutePath());
		}
		
		return result ? file.getAbsolutePath() : null;
	}


	@Override
	protected void onNextStepSavedBitmap(String result) {
		// Must branch on the same usingsucai test as saveExportBitmap, because the path it
		// receives was written to a different directory in each branch.
		if(usingsucai.isShapeOrBodyPerson()) {
			gotoDIY(result);
		}
		else {
			gotoShare(result);
			MobclickAgent.onEvent(this, "newevent_shiyidone");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause so the analytics library can track this screen's sessions.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	
	@Override
	public void onBackPressed() {
		// Back does not close at once; only the dialog's exit button calls finish.
		ConfirmDialog dlg = new ConfirmDialog(this, "是否放弃当前操作并退出？", "退出", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bianshen2Activity.this.finish();
			}
		});
		dlg.show();
	}
}
