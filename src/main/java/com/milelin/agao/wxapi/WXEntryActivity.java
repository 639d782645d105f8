/*
 * Receives WeChat SDK callbacks. onCreate, and onNewIntent when the activity is reused, hand the
 * incoming intent to the shared IWXAPI with this activity as handler. A login response is
 * forwarded to WXShareManager, and any other response is treated as a share result that is shown
 * as a toast and logged. The activity finishes after every response.
 */
package com.milelin.agao.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.milelin.agao.WXShareManager;
import com.milelin.base.WsUtil;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	WXShareManager wxManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wxManager = WXShareManager.getInstant(this,"YOUR_WX_APP_ID");

		IWXAPI api = wxManager.getIWXAPI();
		api.handleIntent(getIntent(), this);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The intent is replaced so a later getIntent returns the newest callback rather than the
		// one that first started the activity.
		setIntent(intent);

		IWXAPI api = wxManager.getIWXAPI();
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp) {// 使用微信登陆
			wxManager.onWxLoginDone(resp);
			finish();
		} else {// 使用微信分享回调
			// This generic text, with the code and message, remains for any error code that the
			// switch below does not map to a fixed message.
			String st = "发送返回 " + resp.errCode + "," + resp.errStr;
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				st = "发送成功";
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				st = "发送取消";
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				st = "发送被拒绝";
			}

			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
			}
			WsUtil.toastUser(this, st);
			WsUtil.err("WXEntryActivity onResp " + st);
			finish();
		}
	}
}
