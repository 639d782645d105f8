// Stand-in for the WeChat SDK (old libammsdk layout, com.tencent.mm.sdk.openapi); WeChat is not
// installed here, so nothing is ever sent to it.
package com.tencent.mm.sdk.openapi;

public class SendAuth {
	public static class Req extends BaseReq {
		public String scope;
		public String state;

		public int getType() {
			return 1; // COMMAND_SENDAUTH
		}
	}

	public static class Resp extends BaseResp {
		public String token;
		public String state;
	}
}
