/*
 * Bridges a WebView's pages to the app. A page navigates to a URL whose scheme is
 * WsConst.WSJSScheme; shouldOverrideUrlLoading swallows it, and runAction dispatches on the URI
 * host as the action name, with the WsConst.WSJSParam query value as its argument. Actions change
 * the saved AppData, broadcast changes, set the host BaseActivity's result and finish it, open
 * other screens, or start QQ, WeChat or Weibo login. Login answers go back to the page through
 * runJscode as a call to a named JS function. Page events are passed on to every registered
 * WsWebClientListener, and shouldInterceptRequest serves local image files to URLs that contain
 * AgaoConfig.WsWebViewLocalImagePrefix.
 */
package com.milelin.base.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.loopj.android.http.RequestParams;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.milelin.agao.AgaoConfig;
import com.milelin.agao.AgaoHelper;
import com.milelin.agao.QQShareManager;
import com.milelin.agao.ShareWebActivity;
import com.milelin.agao.WXShareManager;
import com.milelin.agao.WebActivity;
import com.milelin.agao.beans.AppData;
import com.milelin.agao.beans.WsUser;
import com.milelin.base.BaseActivity;
import com.milelin.base.WsConst;
import com.milelin.base.WsUtil;
import com.milelin.base.net.WsNetInterface;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 网页与 app 的桥：网页跳转到 WsJs://&lt;action&gt;?param=&lt;url 编码的 JSON&gt;，这里拦下并执行 action。
 * QQ 登录的回调（IUiListener）和微博 SSO 登录也在这里。
 */
public class WsWebViewClient extends WebViewClient implements IUiListener {
	//网页可调用的 action
	public static final String Action_Login = "login";                  //param: 用户 JSON 对象
	/**
	 * Like every action name, this is matched exactly against the bridge URL's host with
	 * TextUtils.equals. This one reads no param.
	 */
	public static final String Action_Logout = "logout";
	public static final String Action_UserInfoChange = "userinfochange";
	/**
	 * Boolean.parseBoolean gives false for anything other than a case-insensitive "true",
	 * including a missing param (null).
	 */
	public static final String Action_PushSetting = "pushsetting";      //param: true/false (disablePush)
	public static final String Action_ClearCache = "clearcache";
	public static final String Action_OpenFavored = "openfavored";
	public static final String Action_OpenHeadSelect = "openheadselect";
	public static final String Action_OpenSetDetail = "opensetdetail";
	public static final String Action_OpenFeedback = "openfeedback";
	/**
	 * The param must be a JSON string literal with its quotes, such as "a.png". runAction casts
	 * the parsed value to String.
	 */
	public static final String Action_SelectHead = "selecthead";        //param: 头像 url 的 JSON 字符串
	/**
	 * Acted on only when the host activity is a ShareWebActivity; the param is parsed as a
	 * JSONArray.
	 */
	public static final String Action_PublishShare = "publishshare";    //param: ["平台1,平台2", 文字]
	/**
	 * The three login actions read no param; their results reach the page later through the
	 * JsCallback functions below.
	 */
	public static final String Action_QQLogin = "qqlogin";
	public static final String Action_WxLogin = "wxlogin";
	public static final String Action_WeiboLogin = "weibologin";
	//第三方登录拿到授权后调用网页的这些函数，参数为 JSON 对象
	public static final String JsCallback_QQLogin = "onQQLogin";
	/**
	 * runJscode builds calls such as onWxLogin({"token":"t1","state":"s1"}). The QQ callback
	 * instead pastes in the text of the SDK response.
	 */
	public static final String JsCallback_WxLogin = "onWxLogin";
	public static final String JsCallback_WeiboLogin = "onWeiboLogin";

	/**
	 * Each method gets the same arguments as the WebViewClient event, after the superclass handler
	 * has run.
	 */
	public static interface WsWebClientListener {
		void onPageFinished(WebView view, String url);
		void onPageStarted(WebView view, String url, Bitmap favicon);
		void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
	}

	/**
	 * The host activity is the context for preferences and broadcasts. Its result and finish() are
	 * how actions report to the screen that opened it.
	 */
	BaseActivity activity;
	WebView webview;
	/**
	 * Listeners are only ever added; each event goes to all of them in the order they were added.
	 */
	List<WsWebClientListener> listeners = new ArrayList<WsWebClientListener>();
	/**
	 * 微博 SSO 登录进行中时不为空，WebActivity.onActivityResult 把结果交给它
	 */
	public SsoHandler mWbSsoHandler;

	/**
	 * The client does not attach itself; the caller must pass it to webview.setWebViewClient, as
	 * WsPullToRefreshWebView does.
	 */
	public WsWebViewClient(BaseActivity activity, WebView webview) {
		this.activity = activity;
		this.webview = webview;
	}

	public void addWsWebClientListener(WsWebClientListener listener) {
		listeners.add(listener);
	}

	/**
	 * From KitKat on, evaluateJavascript runs the code without a navigation and ignores its
	 * result. Older versions load a javascript: URL instead.
	 */
	public void runJscode(String jscode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			webview.evaluateJavascript(jscode, null);
		else
			webview.loadUrl("javascript:" + jscode);
	}

	/**
	 * 赞/取消赞，返回 FavorRet
	 */
	public static void triggerpicfavor(Context ctx, String uuid, String session, WsNetInterface.AsyncStringHandler handler) {
		// uuid and session are sent as form fields in a POST to /api/picfavor. The answer reaches
		// the handler asynchronously.
		RequestParams params = new RequestParams();
		params.put("uuid", uuid);
		params.put("session", session);
		WsNetInterface.post_req(ctx, "/api/picfavor", params, handler);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// The superclass runs first, then each listener. onPageFinished and onReceivedError follow
		// the same pattern.
		super.onPageStarted(view, url, favicon);
		for (WsWebClientListener l : listeners)
			l.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		for (WsWebClientListener l : listeners)
			l.onPageFinished(view, url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// Only this deprecated four-argument error overload is forwarded to listeners.
		super.onReceivedError(view, errorCode, description, failingUrl);
		for (WsWebClientListener l : listeners)
			l.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (!WsConst.WSJSScheme.equalsIgnoreCase(uri.getScheme()))
			return false;
		// true is returned even when the param fails to parse, so a bridge URL is never loaded as
		// a page.
		try {
			runAction(uri.getHost(), uri.getQueryParameter(WsConst.WSJSParam));
		} catch (JSONException e) {
			WsUtil.err("WsJs bad param " + url);
		}
		return true;
	}

	/**
	 * An unknown action name falls through every branch and does nothing.
	 */
	void runAction(String action, String param) throws JSONException {
		// AppData is fetched once up front; the login, logout and push branches change this shared
		// object in place and then save it.
		AppData appdata = AgaoConfig.getAppdata(activity);
		if (TextUtils.equals(action, Action_Login)) {
			// The new user replaces any current one and is written to preferences before
			// accountChanged closes the page.
			appdata.user = new WsUser(param);
			appdata.savePrefs(activity);
			accountChanged();
		} else if (TextUtils.equals(action, Action_Logout)) {
			appdata.logout(activity);
			accountChanged();
		} else if (TextUtils.equals(action, Action_UserInfoChange)) {
			// Unlike login and logout, this action leaves the page open; only the opener is told,
			// through the result code, to refresh.
			activity.sendDataChangeBroadCast(BaseActivity.DataReceiver_UserInfoChange);
			activity.setResult(BaseActivity.IntentResult_RefreshWebPage);
		} else if (TextUtils.equals(action, Action_PushSetting)) {
			appdata.disablePush = Boolean.parseBoolean(param);
			appdata.savePrefs(activity);
		} else if (TextUtils.equals(action, Action_ClearCache)) {
			AgaoConfig.clearCache(activity);
			// After clearing, the new size is passed back to the page's setCacheSize function,
			// quoted as a JS string.
			runJscode("setCacheSize('" + AgaoConfig.calcuCacheSize(activity.getCacheDir()) + "');");
		} else if (TextUtils.equals(action, Action_OpenFavored)) {
			AgaoHelper.openFavoredPage(activity);
		} else if (TextUtils.equals(action, Action_OpenHeadSelect)) {
			AgaoHelper.openHeadSelectPage(activity);
		} else if (TextUtils.equals(action, Action_OpenSetDetail)) {
			AgaoHelper.opensetdetailPage(activity);
		} else if (TextUtils.equals(action, Action_OpenFeedback)) {
			AgaoHelper.openFeedbackPage(activity);
		} else if (TextUtils.equals(action, Action_SelectHead)) {
			Intent intent = new Intent();
			// nextValue turns a JSON string literal such as "a.png", quotes included, into the
			// bare a.png.
			intent.putExtra(WebActivity.IntentResult_SelectHeadUrl, (String) new JSONTokener(param).nextValue());
			// RESULT_OK with the URL extra hands the choice to the opening screen; then this
			// screen closes.
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		} else if (TextUtils.equals(action, Action_PublishShare)) {
			if (activity instanceof ShareWebActivity)
				((ShareWebActivity) activity).publishshare(new JSONArray(param));
		} else if (TextUtils.equals(action, Action_QQLogin)) {
			// this is passed as the IUiListener, so the answer arrives in onComplete, onError or
			// onCancel at the end of the class.
			QQShareManager.getInstant(activity, "YOUR_QQ_APP_ID").getQQTencent().login(activity, "all", this);
		} else if (TextUtils.equals(action, Action_WxLogin)) {
			WXShareManager.getInstant(activity, "YOUR_WX_APP_ID").sendWxLoginReq(activity, new WXShareManager.WxLoginListener() {
				@Override
				public void onWxLogin(SendAuth.Resp resp) {
					// A failed WeChat login only shows a toast; the page is not called.
					if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
						WsUtil.toastUser(activity, "微信登录失败");
						return;
					}
					// Only token and state from the SDK response reach the page, as one JSON
					// object argument.
					Map<String, String> ret = new HashMap<String, String>();
					ret.put("token", resp.token);
					ret.put("state", resp.state);
					runJscode(JsCallback_WxLogin + "(" + new JSONObject(ret) + ");");
				}
			});
		} else if (TextUtils.equals(action, Action_WeiboLogin)) {
			AuthInfo authInfo = new AuthInfo(activity, AgaoConfig.Weibo_APPID, AgaoConfig.Weibo_Redirect, AgaoConfig.Weibo_AuthScore);
			// The handler is kept in the field so the Weibo activity result can be routed to it.
			// Each new weibologin replaces the previous one.
			mWbSsoHandler = new SsoHandler(activity, authInfo);
			mWbSsoHandler.authorize(new WeiboAuthListener() {
				@Override
				public void onComplete(Bundle values) {
					Map<String, Object> ret = new HashMap<String, Object>();
					// Every key of the Bundle is copied, so the page receives the same keys the
					// SDK returned, with JSONObject turning the values into JSON.
					for (String key : values.keySet())
						ret.put(key, values.get(key));
					runJscode(JsCallback_WeiboLogin + "(" + new JSONObject(ret) + ");");
				}

				@Override
				public void onWeiboException(WeiboException e) {
					// Errors only toast, and cancel does nothing, so in neither case does the page
					// get a callback.
					WsUtil.toastUser(activity, "微博登录失败 " + e.getMessage());
				}

				@Override
				public void onCancel() {
				}
			});
		}
	}

	/**
	 * 登录或退出：通知各界面，打开本页的网页界面收到结果后刷新，本页关闭
	 */
	void accountChanged() {
		activity.sendDataChangeBroadCast(BaseActivity.DataReceiver_LoginChange);
		// setResult has to come before finish(), because a result set after finishing is not
		// delivered to the opener.
		activity.setResult(BaseActivity.IntentResult_RefreshWebPage);
		activity.finish();
	}

	/**
	 * 网页里的本地图片：url 中 WsLocalIMG 之后是文件路径
	 */
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		// The prefix may appear anywhere in the URL. Everything after its first occurrence is
		// URL-decoded into a file path: for example, <prefix>/sdcard/a%20b.jpg becomes /sdcard/a
		// b.jpg.
		int idx = url.indexOf(AgaoConfig.WsWebViewLocalImagePrefix);
		if (idx >= 0) {
			String path = Uri.decode(url.substring(idx + AgaoConfig.WsWebViewLocalImagePrefix.length()));
			try {
				// The MIME type is guessed from the file extension (null if unknown) and the
				// encoding is left null. The open stream is handed to the WebView to read.
				return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), null, new FileInputStream(path));
			} catch (FileNotFoundException e) {
				// A missing file falls through to the superclass, so the WebView tries the URL in
				// the normal way.
				WsUtil.err("WsLocalIMG not found " + path);
			}
		}
		return super.shouldInterceptRequest(view, url);
	}

	//QQ 登录回调
	@Override
	public void onComplete(Object response) {
		// The text of response is pasted in as the argument, so it must be a valid JS expression
		// for the page's onQQLogin to run.
		runJscode(JsCallback_QQLogin + "(" + response + ");");
	}

	@Override
	public void onError(UiError e) {
		// Only the numeric error code is shown to the user.
		WsUtil.toastUser(activity, "QQ登录失败 " + e.errorCode);
	}

	@Override
	public void onCancel() {
	}
}
