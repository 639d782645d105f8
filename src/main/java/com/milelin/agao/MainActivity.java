/*
 * Main screen holding a title fragment and a five-cell tab bar. Clicks on the cells and on the
 * title's left button go through onClick. clickTabbar swaps the content area between a home
 * fragment (tab 0) and a recommendation fragment (tab 1), and starts separate activities for tabs
 * 2 to 4. Login changes, results from launched activities and new intents each refresh the
 * relevant content fragment. An extra set by LaunchActivity makes onCreate open the launch link as
 * a web page right away.
 */
package com.milelin.agao;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.milelin.agao.beans.AppData;
import com.milelin.agao.fragments.HomeFrescoFrag;
import com.milelin.agao.fragments.RecommFrag;
import com.milelin.agao.fragments.TabbarFrag;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.agao.onetap.OnetapGuideActivity;
import com.milelin.base.BaseActivity;
import com.milelin.base.WsUtil;

public class MainActivity extends BaseActivity implements View.OnClickListener {

	TitleFrag titleFrag;
	TabbarFrag tabbarFrag;

	HomeFrescoFrag homeFrag;
	RecommFrag recommFrag;

	/**
	 * True during the 3-second window after the first back press; a second press inside that
	 * window exits.
	 */
	boolean backExit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		titleFrag = (TitleFrag) getFragmentManager().findFragmentById(
				R.id.title_frag);
		tabbarFrag = (TabbarFrag) getFragmentManager().findFragmentById(
				R.id.tabbar_frag);

		for (View view : tabbarFrag.cellViews) {
			view.setOnClickListener(this);
		}

		int maxmm = (int) Runtime.getRuntime().maxMemory();
		WsUtil.err("Application max memory " + maxmm);

		titleFrag.titleLeftImageView.setImageResource(R.drawable.tabbar5);
		titleFrag.titleLeftImageView.setVisibility(View.VISIBLE);
		titleFrag.titleLeftImageView.setOnClickListener(this);

		UmengUpdateAgent.update(this);
		FeedbackAgent agent = new FeedbackAgent(this);
		agent.sync();

		AgaoHelper.initCopyAssetsResources(this);

		// Tab 0 is shown first, before any launch-link page opens on top of it.
		clickTabbar(0);

		// True when the user tapped the launch image. The page title and link come from the stored
		// app data.
		boolean open = getIntent().getBooleanExtra(
				"IntentParam_InitOpenLink", false);
		if (open) {
			AppData data = AgaoConfig.getAppdata(this);
			WsUtil.err("MainActivity " + data.getLaunchLink());
			AgaoHelper.openWebpage(data.getLaunchTitle(), data.getLaunchLink(),
					this);
		}
		
		MobclickAgent.setCatchUncaughtExceptions(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tabbar_cell1:
			clickTabbar(0);
			break;
		case R.id.tabbar_cell2:
			clickTabbar(1);
			break;
		case R.id.tabbar_cell3:
			clickTabbar(2);
			break;
		case R.id.tabbar_cell4:
			clickTabbar(3);
			break;
		case R.id.tabbar_cell5:
			clickTabbar(4);
			break;
		case R.id.title_left_bt:
			gotoMemCenter();
			break;
		}
	}

	/**
	 * Cases 0 and 1 update the selected cell and replace the content fragment. Cases 2 to 4 only
	 * start another activity, so the tab bar selection and content stay as they were. Any other
	 * index does nothing.
	 */
	void clickTabbar(int idx) {
		Intent intent = new Intent();

		switch (idx) {
		case 0:

			// The fragment is looked up by tag before a new one is created, so an instance the
			// FragmentManager already holds, such as after recreation, is reused instead of
			// duplicated.
			if (homeFrag == null) {
				homeFrag = (HomeFrescoFrag) getFragmentManager()
						.findFragmentByTag("homeFrag");
				if (homeFrag == null) {
					homeFrag = new HomeFrescoFrag();
				}
			}

			tabbarFrag.setSelectedIdx(idx);
			titleFrag.titleTextView.setText(tabbarFrag.cellTitles[idx]);
			titleFrag.setVisiable(View.VISIBLE);
			titleFrag.showTitleTextView();

			setContentFrag(homeFrag, R.id.content_layout, "homeFrag");

			break;
		case 1:

			if (recommFrag == null) {
				recommFrag = (RecommFrag) getFragmentManager()
						.findFragmentByTag("recommFrag");
				if (recommFrag == null) {
					recommFrag = new RecommFrag();
				}
			}

			tabbarFrag.setSelectedIdx(idx);
			titleFrag.setVisiable(View.VISIBLE);
			// Unlike tab 0, the recommendation fragment sets up the title view itself.
			recommFrag.setCustomTitleView(titleFrag, this);

			setContentFrag(recommFrag, R.id.content_layout, "recommFrag");
			MobclickAgent.onEvent(this, "mmclick8");

			break;
		case 2:
			intent.setClass(this, OnetapGuideActivity.class);
			startActivity(intent);
			MobclickAgent.onEvent(this, "mmclick1");
			break;
		case 3:
			intent.setClass(this, GuzhuangSucaiSelectActivity.class);
			startActivity(intent);
			MobclickAgent.onEvent(this, "mmclick2");
			break;
		case 4:
			intent.setClass(this, ShapeSucaiSelectActivity.class);
			startActivity(intent);
			MobclickAgent.onEvent(this, "mmclick3");
			break;
		}
	}

	/**
	 * Logged-out users are sent to the login page instead of the member center.
	 */
	void gotoMemCenter() {
		AppData appdata = AgaoConfig.getAppdata(this);
		if (appdata.isUserLogin()) {
			Intent intent = new Intent();
			intent.setClass(this, MemCenterActivity.class);
			startActivity(intent);
		} else {
			AgaoHelper.openLoginPage(this);
		}
	}

	@Override
	public void onDataChange(String datachangeType) {
		super.onDataChange(datachangeType);

		if (!TextUtils.isEmpty(datachangeType)) {
			AppData data = AgaoConfig.getAppdata(this);
			if (TextUtils.equals(datachangeType, "DataReceiver_LoginChange")) {
				// After logout, a selection index of 4 is moved back to the home tab.
				if (!data.isUserLogin()) {
					if (tabbarFrag.getCurrentSelectIdx() == 4) {
						clickTabbar(0);
					}
				}
				// Fragments that were never created stay null and are skipped.
				if (homeFrag != null) {
					homeFrag.refresh(this, false);
				}
				if (recommFrag != null) {
					recommFrag.refreshAction(true);
				}
			} else if (TextUtils.equals(datachangeType, "DataReceiver_UserInfoChange")) {

			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		WsUtil.err("Webactvitiy onActivityResult " + data);
		// Only the content fragment of the currently selected tab is refreshed; other indices do
		// nothing.
		if (tabbarFrag.getCurrentSelectIdx() == 0) {
			homeFrag.refresh(this, false);
		} else if (tabbarFrag.getCurrentSelectIdx() == 1) {
			recommFrag.refreshAction(true);
		} else if (tabbarFrag.getCurrentSelectIdx() == 4) {

		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent != null) {
			// -1 when the extra is absent, which the range check below treats as keeping the
			// current tab. A requested member center opens before the tab switch.
			int idx = intent.getIntExtra(
					"IntentParam_SelectTabIdx", -1);
			boolean openmemcenter = intent.getBooleanExtra(
					"IntentParam_OpenMemCenter", false);
			if(openmemcenter) {
				gotoMemCenter();
			}
			boolean refresh = intent.getBooleanExtra(
					"IntentParam_RefreshTabWebView", false);
			if (idx >= 0 && idx <= 4) {
				clickTabbar(idx);
			}
			if (refresh) {
				// Refresh applies only to tabs 0 and 1. It runs after clickTabbar has made sure
				// that fragment exists.
				if (idx == 0) {
					homeFrag.refresh(this, false);
				} else if (idx == 1) {
					recommFrag.refreshAction(true);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (backExit) {
			super.onBackPressed();

		} else {
			WsUtil.toastUser(this, "再按一次返回退出应用");
			backExit = true;
			// The flag resets after 3000 ms, so presses further apart each show the hint again.
			titleFrag.titleLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					backExit = false;
				}
			}, 3000);
		}
	}
}
