/*
 * Material list screen for the "body" usage type. Picking an item increments that material's
 * download count, then opens FaceActivity with the material, usage type "body" and, if one is set,
 * the head image path. getSucaiType reports "body" to the base class, and the analytics lifecycle
 * calls are paired in onResume and onPause.
 */
package com.milelin.agao;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.umeng.analytics.MobclickAgent;
import com.milelin.agao.beans.Sucai;
import com.milelin.base.WsUtil;

public class BodySucaiSelectActivity extends AbsSucaiSelectActivity 
implements View.OnClickListener, AdapterView.OnItemClickListener , AbsListView.OnScrollListener
{
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleFrag.titleTextView.setText("变身");
	}
	
	@Override
	protected void gotoNextPage(Sucai sucaiinfo){
		
		// The count is updated before the next screen is launched.
		AgaoHelper.addSucaiDownloadCount(this, sucaiinfo.uuid);
		
		Intent intent = new Intent();
		sucaiinfo.settoIntent(intent);
		intent.putExtra("IntentParam_FaceUsingType", "body");
		intent.setClass(this, FaceActivity.class);
		// The path is only added when headpath is non-null, so FaceActivity may receive no bitmap
		// path.
		if(headpath != null)
			intent.putExtra("IntentParam_BitmapPath", headpath);
		startActivity(intent);
		

		WsUtil.onOutOfMemory();
	}



	@Override
	protected String getSucaiType() {
		return "body";
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onLoadMoreBtClick() {
		super.onLoadMoreBtClick();
		MobclickAgent.onEvent(this, "newevent_bodylist_morebt");
		MobclickAgent.onEvent(this, "mmclick19");
	}
	
	
}
