// Stand-in for the Sina Weibo SDK 3.1 (com.sina.weibo.sdk); the Weibo app is not installed here.
// The share API answers as on a phone without Weibo: not installed, not supported, and every
// request refused, so no response ever comes back.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;

public class WeiboShareSDK {
	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			public boolean registerApp() {
				return false;
			}

			public boolean isWeiboAppInstalled() {
				return false;
			}

			public boolean isWeiboAppSupportAPI() {
				return false;
			}

			public boolean sendRequest(Activity activity, BaseRequest request) {
				return false;
			}
		};
	}
}
