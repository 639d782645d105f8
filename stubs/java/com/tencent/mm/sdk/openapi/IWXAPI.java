// Stand-in for the WeChat SDK (old libammsdk layout, com.tencent.mm.sdk.openapi); WeChat is not
// installed here, so nothing is ever sent to it. See WXAPIFactory for how the API answers.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
