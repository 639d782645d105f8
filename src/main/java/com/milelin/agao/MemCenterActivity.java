/*
 * Member-center screen that hosts a native member-center fragment. It closes itself when the user
 * is not logged in, both at creation and after a later login change.
 */
package com.milelin.agao;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.milelin.agao.beans.AppData;
import com.milelin.agao.fragments.MemcenterNativeFrag;
import com.milelin.base.BaseActivity;

public class MemCenterActivity extends BaseActivity {

	MemcenterNativeFrag memcenterFrag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_memcenter);
		
		memcenterFrag = new MemcenterNativeFrag();
		setContentFrag(memcenterFrag, R.id.content_layout, "homeFrag");
		memcenterFrag.refresh(this, false);
		
		contentView = findViewById(R.id.memcenter_root);
		
		AppData appdata = AgaoConfig.getAppdata(this);
		// The fragment is already attached and refreshed by this point. A logged-out user is sent
		// to the login page and this screen closes.
		if( appdata == null || !appdata.isUserLogin() ) {
			AgaoHelper.openLoginPage(this);
			finish();
		}
	}
	
	View contentView;
	
	public void onUserChange() {
		AppData data = AgaoConfig.getAppdata(this);
		if (!data.isUserLogin()) {
			finish();
		} else {
			memcenterFrag.refresh(this, false);
		}	
	}
	
	@Override
	public void onDataChange(String datachangeType) {
		super.onDataChange(datachangeType);
		if(!TextUtils.isEmpty(datachangeType)) {
			if( TextUtils.equals(datachangeType, "DataReceiver_LoginChange")) {
				// The check is posted to the content view's queue, so it runs after the current
				// call returns. onUserChange then closes the screen on logout or refreshes the
				// fragment.
				contentView.post(new Runnable() {
					
					@Override
					public void run() {
						onUserChange();
					}
				});
			}
		}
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

	
}
