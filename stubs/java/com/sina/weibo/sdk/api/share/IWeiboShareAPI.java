// Stand-in for the Sina Weibo SDK 3.1 (com.sina.weibo.sdk); the Weibo app is not installed here.
// See WeiboShareSDK for how the share API answers.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;

public interface IWeiboShareAPI {
	boolean registerApp();

	boolean isWeiboAppInstalled();

	boolean isWeiboAppSupportAPI();

	boolean sendRequest(Activity activity, BaseRequest request);
}
