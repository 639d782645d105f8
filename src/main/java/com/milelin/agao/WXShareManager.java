/*
 * Wraps the WeChat SDK for login and for sharing text, web links and images. getInstant keeps one
 * manager and one static IWXAPI, which is created and registered the first time a non-empty app id
 * is passed; every send method then goes through that API. Login takes two steps: sendWxLoginReq
 * stores a listener and sends an auth request, and onWxLoginDone later hands the auth response to
 * that listener.
 */
package com.milelin.agao;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.milelin.base.WsUtil;

public class WXShareManager {

	private static WXShareManager mWxShareManager;
	/**
	 * Shared by all callers; stays null until getInstant receives a non-empty app id.
	 */
	private static IWXAPI wxApi;

	private WXShareManager() {}

	public IWXAPI getIWXAPI() {
		return wxApi;
	}

	public static WXShareManager getInstant(Context context, String appid) {
		if (mWxShareManager == null) {
			mWxShareManager = new WXShareManager();
		}
		if (wxApi == null && (!appid.equals(""))) {
			wxApi = WXAPIFactory.createWXAPI(context, appid);
			wxApi.registerApp(appid);
		}
		return mWxShareManager;
	}
	
	public interface WxLoginListener {
		void onWxLogin(SendAuth.Resp sendauthresp);
	}

	/**
	 * Not cleared after use, so each later login response also reaches this listener until
	 * sendWxLoginReq stores another.
	 */
	private WxLoginListener wxloginlistener;
	
	public void sendWxLoginReq(Activity context, WxLoginListener listener) {
		wxloginlistener = listener;
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo"; // snsapi_userinfo snsapi_base
		req.state = "YOUR_WX_APP_ID";
		final WXShareManager mgr = WXShareManager.getInstant(context, "YOUR_WX_APP_ID");
		final IWXAPI api = mgr.getIWXAPI();
		if(!wxApi.isWXAppInstalled()) {
			WsUtil.toastUser(context, "请安装微信客户端");
			return;
		}
		boolean sent = api.sendReq(req);
		if(! sent)
		{
			WsUtil.toastUser(context, "微信登录失败，请重试");
		}
	}
	
	/**
	 * Returns false when no login was started; otherwise it casts the response to SendAuth.Resp,
	 * so only auth responses may be passed in.
	 */
	public boolean onWxLoginDone(BaseResp resp) {
		if(wxloginlistener != null)
		{
			SendAuth.Resp sendauthresp = (SendAuth.Resp)resp;
			wxloginlistener.onWxLogin(sendauthresp);
			return true;
		}
		return false;
	}

	public static final int THUMB_SIZE = 150;

	public void shareText(String text, int type, Context context) {
		if (null != wxApi) {
			if (!wxApi.isWXAppInstalled()) {
				WsUtil.toastUser(context, "请安装微信客户端");
				return;
			}

			// 初始化一个WXTextObject对象
			WXTextObject textObj = new WXTextObject();
			textObj.text = text;

			// 用WXTextObject对象初始化一个WXMediaMessage对象
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = textObj;
			msg.description = text;

			// 构造一个Req
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
			req.message = msg;
			// The caller's scene value picks the WeChat destination, such as a chat or the
			// timeline.
			req.scene = type;

			// 调用api接口发送数据到微信
			wxApi.sendReq(req);
		}
	}

	/**
	 * Tags a request with its kind followed by the current time in milliseconds, e.g. "img" then
	 * the millisecond clock; a null type gives the time alone.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Checks that the app is installed before checking API support, toasts a different message for
	 * each, and returns false on the first failure.
	 */
	boolean checkWxState(Context context) {
		if (!wxApi.isWXAppInstalled()) {
			WsUtil.toastUser(context, "您尚未安装微信");
			return false;
		} else if (!wxApi.isWXAppSupportAPI()) {
			WsUtil.toastUser(context, "微信版本过低，请升级");
			return false;
		}
		return true;
	}

	public void shareLinkToWx(Context context, String title,
			String description, String link, Bitmap thumbBmp, int scene) {
		if (!checkWxState(context)) {
			return;
		}
		WXWebpageObject webObj = new WXWebpageObject();
		webObj.webpageUrl = link;
		WXMediaMessage msg = new WXMediaMessage(webObj);
		msg.title = title;
		msg.description = description;
		msg.setThumbImage(thumbBmp);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage"); // transaction字段用于唯一标识一个请求
		req.message = msg;
		req.scene = scene;
		boolean res = wxApi.sendReq(req);
		if (!res) {
			WsUtil.toastUser(context, "分享失败");
		}
	}

	public void shareImageToWx(Activity context, String filepath, int scene) {
		if (!checkWxState(context)) {
			WsUtil.toastUser(context, "状态错误，请稍后重试");
			return;
		}

		// The decoded bitmap is used only to make the thumbnail, since the shared image itself is
		// sent by file path; a null bitmap returns without a message.
		Bitmap bmp = WsUtil.loadHighQuelityBitmap(filepath, context);
		if (bmp == null) {
			return;
		}

		WXImageObject imgObj = new WXImageObject();
		imgObj.setImagePath(filepath);

		if (! imgObj.checkArgs())
		{
			WsUtil.toastUser(context, "图片错误");
			return;
		}
		
		
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		// thumbnail 100px wide, keeping the aspect ratio
		int swidth = 100;
		int bwidth = bmp.getWidth();
		int bheight = bmp.getHeight();
		// Keeps the aspect ratio with integer maths, e.g. 800x600 becomes 100x75.
		bheight = (swidth*bheight/bwidth);
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, swidth, bheight, true);
		msg.setThumbImage(thumbBmp);
		// The full-size bitmap is freed once the scaled copy exists, because only the thumbnail is
		// attached.
		bmp.recycle();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		req.scene = scene;
		boolean sent = wxApi.sendReq(req);
		if (!sent) {
			WsUtil.toastUser(context, "分享失败");
		}
	}

}
