/*
 * A web page screen with a title button that switches between normal and edit states. Each switch
 * updates the button text and tells the page through its setEditState JavaScript function.
 */
package com.milelin.agao;

import android.os.Bundle;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

public class FavoredWebActivity extends WebActivity implements View.OnClickListener {
	
	static final int State_Normal = 0;
	static final int State_Edit = 1;
	
	/**
	 * Only State_Normal and State_Edit are used. The value goes straight into the JavaScript call.
	 */
	int state = State_Normal;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleFrag.setRightText("编辑");
		titleFrag.titleRightTextView.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_right_tv) {
			if (state == State_Normal) {
				state = State_Edit;
				titleFrag.setRightText("取消");
			} else {
				state = State_Normal;
				titleFrag.setRightText("编辑");
			}
			
			// For example, tapping "编辑" in the normal state sets state to 1 and runs
			// "setEditState(1);". Tapping "取消" then runs "setEditState(0);".
			String jscode = "setEditState(" + state + ");";
			weblayout.webview.runJscode(jscode);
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
