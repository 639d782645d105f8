/*
 * Shows a splash screen with a locally cached launch image and refreshes the user's session, or an
 * anonymous one, in the background. It then opens MainActivity and downloads the current launch
 * image for the next start. launchFinish can be reached from several paths: the maximum-time
 * timer, the network failure handler, the minimum-time timer scheduled by
 * sessionUpdateAndDelayLaunch, and a tap on a linked image. The mHaveLaunched and destroyed flags
 * let only the first of these start MainActivity.
 */
package com.milelin.agao;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.milelin.agao.beans.AppData;
import com.milelin.agao.beans.WsUser;
import com.milelin.base.BaseActivity;
import com.milelin.base.WsUtil;
import com.milelin.base.net.WsNetInterface;
import com.milelin.ok.i.j;

import java.io.File;

import org.apache.http.Header;

public class LaunchActivity extends BaseActivity {

	ImageView imgView;



	/**
	 * Set when the user taps the launch image. It is forwarded to MainActivity so the launch link
	 * opens there, and it makes sessionUpdateAndDelayLaunch skip the minimum wait.
	 */
	boolean openLink = false;

	/**
	 * The cache file is named after the MD5 of the URL, so the same URL always maps to the same
	 * file and a new URL gets a fresh one. A null or empty URL returns null, which callers check
	 * before using the file.
	 */
	File getLaunchImageFile(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		return new File(AgaoConfig.saveRootDir(this), WsUtil.md5(url) + ".png");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launch_layout);

		imgView = (ImageView) findViewById(R.id.launch_imgview);
		
		openLink = false;
		showLaunchImage();
		// Upper bound: even if the network call never returns, MainActivity opens after
		// MaxTimeShow (5000 ms).
		imgView.postDelayed(new Runnable() {
			@Override
			public void run() {
				launchFinish();
			}
		}, MaxTimeShow);

		// Start time that sessionUpdateAndDelayLaunch uses to keep the splash visible for at least
		// MinTimeShow.
		starttimeMillionSecond = System.currentTimeMillis();

		if (WsUtil.isNetConnected(this)) {
			AppData data = AgaoConfig.getAppdata(this);
			oldLaunchUrl = data.getLaunchImageUrl();

			RequestParams params = new RequestParams();
			// Logged-in users renew their stored session; everyone else calls the anonymous
			// endpoint with no parameters. The 3000 passed below is the request timeout.
			String url = "/api/sessionupdate";
			if (data.isUserLogin()) {
				params.add("session", data.user.session);
			} else {
				url = "/api/anonymous";
			}
			WsNetInterface.post_req_with_timeout(this, url, params,
					new WsNetInterface.AsyncStringHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers,
								String content, Throwable throwable) {
							// On failure the minimum display time is not waited for.
							launchFinish();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								String content) {

							WsUser user = new WsUser(content);
							AppData data = AgaoConfig.getAppdata(LaunchActivity.this);
							// A rejected session is cleared rather than kept, and the server's tip
							// is shown. In both cases the prefs are saved before continuing.
							if (user.isResultSuccess()) {
								data.user = user;
								
							} else {
								data.user.session = "";
								WsUtil.toastUser(LaunchActivity.this, user.getShowTip());
							}
							data.savePrefs(LaunchActivity.this);
							sessionUpdateAndDelayLaunch();
						}
					}, 3000);
		} else {
			sessionUpdateAndDelayLaunch();
			WsUtil.toastUser(this, "请连接网络");
		}
		
		
		// Runs once per install. Removing the shortcut before creating it keeps a second shortcut
		// from appearing.
		if(!AgaoConfig.hasInstall(this)){
			createShotcut();
			AgaoConfig.installed(this);
		}
		j.a((Context) this);
	}

	private void createShotcut(){
		WsUtil.removeShortcut(this, R.string.app_name, LaunchActivity.class);
		WsUtil.createShortcut(this, R.string.app_name, R.drawable.ic_launcher, LaunchActivity.class);
	}
	
	 String oldLaunchUrl;
	 long starttimeMillionSecond;
	void showLaunchImage() {
		AppData data = AgaoConfig.getAppdata(this);
		String url = data.getLaunchImageUrl();
		File imgfile = getLaunchImageFile(url);
		if (imgfile != null && imgfile.exists()) {
			Bitmap bm = WsUtil.loadFromFile(this, imgfile.getAbsolutePath());
			if (bm != null) {
				imgView.setImageBitmap(bm);
				// A link of four characters or fewer counts as absent, so the image stays
				// unclickable.
				if (!TextUtils.isEmpty(data.getLaunchLink()) 
						&& data.getLaunchLink().length() > 4) {
					imgView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openLink = true;
							launchFinish();
						}
					});
				}
			}
		}
	}

	void delayFinish() {
		imgView.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 300);
	}

	void downloadLaunchImage() {
		AppData data = AgaoConfig.getAppdata(this);
		String url = data.getLaunchImageUrl();
		if (!TextUtils.isEmpty(url)) {
			File imgfile = getLaunchImageFile(url);
			// The download runs only when the file for this URL is not cached yet, and the
			// activity finishes when the save task completes. Otherwise it finishes after 300 ms.
			if (imgfile != null && !imgfile.exists()) {
				String[] urls = { url };
				String[] files = { imgfile.getAbsolutePath() };
				new ImageSaveTask(this, urls, files) {

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						finish();
					}

				}.execute(0);
			} else {
				delayFinish();
			}
		} else {
			delayFinish();
		}
	}

	long MinTimeShow = 2000;
	long MaxTimeShow = 5000;
	void sessionUpdateAndDelayLaunch() {
		if (openLink) {
			launchFinish();
		} else {
			// Example: start at 0 ms and reply at 500 ms gives 2000 - 500 = 1500 ms of extra wait.
			// A reply at 2600 ms gives -600, which Handler treats as zero, so launchFinish runs at
			// once.
			long time = starttimeMillionSecond + MinTimeShow
					- System.currentTimeMillis();
			imgView.postDelayed(new Runnable() {
				@Override
				public void run() {
					launchFinish();
				}
			}, time);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Set by launchFinish. If the user comes back to this screen after MainActivity was
		// started, it closes instead of showing the splash again.
		if(resumeFinish) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	boolean mHaveLaunched = false;
	boolean destroyed = false;
	boolean resumeFinish = false;

	/**
	 * Only the first caller proceeds; later timers or callbacks, and any arriving after onDestroy,
	 * return here. The image download started after MainActivity is what finally finishes this
	 * activity.
	 */
	void launchFinish() {
		if (destroyed||mHaveLaunched) {
			return;
		}

		mHaveLaunched = true;
		resumeFinish = true;
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		intent.putExtra("IntentParam_InitOpenLink", openLink);
		startActivity(intent);
		
		downloadLaunchImage();
	}
	
	@Override
	protected void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}
}
