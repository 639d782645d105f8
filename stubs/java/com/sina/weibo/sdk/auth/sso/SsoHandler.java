// Stand-in for the Sina Weibo SDK 3.1 (com.sina.weibo.sdk); the Weibo app is not installed here.
// Sign-in answers as on a phone without Weibo: authorize reports "not installed" through the
// listener's onWeiboException; no result ever comes back, so authorizeCallBack does nothing.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
	public SsoHandler(Activity activity, AuthInfo authInfo) {}

	public void authorize(WeiboAuthListener listener) {
		listener.onWeiboException(new WeiboException("未安装微博客户端"));
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {}
}
