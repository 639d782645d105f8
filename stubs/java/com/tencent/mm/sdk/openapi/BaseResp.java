// Stand-in for the WeChat SDK (old libammsdk layout, com.tencent.mm.sdk.openapi); WeChat is not
// installed here, so nothing is ever sent to it.
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
	public String errStr;
	public String transaction;
}
