/*
 * Material picker for the "guzhuang" type, built on AbsSucaiSelectActivity with its own title.
 * Choosing a material adds to its download count and opens BianshenActivity with the material in
 * the intent. It also passes the usage type "guzhuang" and, when the picker has one, the head
 * image path. The Resume, Pause and Load More handlers call the parent first and then send
 * analytics.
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

public class GuzhuangSucaiSelectActivity extends AbsSucaiSelectActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleFrag.titleTextView.setText("古装");
		
	}

	@Override
	protected void gotoNextPage(Sucai sucai) {
		// The count is added before the next screen starts, so it is recorded even if that screen
		// fails to open.
		AgaoHelper.addSucaiDownloadCount(this, sucai.uuid);
		
		Intent intent = new Intent();
		sucai.settoIntent(intent);
		intent.putExtra("IntentParam_FaceUsingType", "guzhuang");
		intent.setClass(this, BianshenActivity.class);
		// The head path is left out when the picker was opened without one.
		if (headpath != null)
			intent.putExtra("IntentParam_BitmapPath", headpath);
		startActivity(intent);
		WsUtil.onOutOfMemory();
	}

	@Override
	protected String getSucaiType() {
		return "guzhuang";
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
    
    /**
     * The parent's load-more handling runs before the two analytics events are sent.
     */
    @Override
    protected void onLoadMoreBtClick() {
    	super.onLoadMoreBtClick();
    	MobclickAgent.onEvent(this, "newevent_guzhuanglist_morebt");
    	MobclickAgent.onEvent(GuzhuangSucaiSelectActivity.this, "mmclick15");
    }
}
