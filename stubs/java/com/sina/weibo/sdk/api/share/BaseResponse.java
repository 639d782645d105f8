// Stand-in for the Sina Weibo SDK 3.1 (com.sina.weibo.sdk); the Weibo app is not installed here.
package com.sina.weibo.sdk.api.share;

public abstract class BaseResponse {
	public int errCode; // 0 ok, 1 cancelled, 2 failed
	public String errMsg;
	public String transaction;
}
