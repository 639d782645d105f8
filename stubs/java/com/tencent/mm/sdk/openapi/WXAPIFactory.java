// Stand-in for the WeChat SDK (old libammsdk layout, com.tencent.mm.sdk.openapi); WeChat is not
// installed here, so nothing is ever sent to it.
// The API answers as on a phone without WeChat: not installed, not supported, every request
// refused, and no intent carries a WeChat result, so the handler is never called.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			public boolean registerApp(String appId) {
				return false;
			}

			public boolean isWXAppInstalled() {
				return false;
			}

			public boolean isWXAppSupportAPI() {
				return false;
			}

			public boolean sendReq(BaseReq req) {
				return false;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				return false;
			}
		};
	}
}
