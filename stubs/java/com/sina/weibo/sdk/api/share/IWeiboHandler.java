// Stand-in for the Sina Weibo SDK 3.1 (com.sina.weibo.sdk); the Weibo app is not installed here.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
	interface Response {
		void onResponse(BaseResponse baseResp);
	}
}
