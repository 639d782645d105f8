// Stand-in for the WeChat SDK (old libammsdk layout, com.tencent.mm.sdk.openapi); WeChat is not
// installed here, so nothing is ever sent to it.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {
	public static class Req extends BaseReq {
		public WXMediaMessage message;
		public int scene; // 0 chat, 1 timeline

		public int getType() {
			return 2; // COMMAND_SENDMESSAGE_TO_WX
		}
	}
}
