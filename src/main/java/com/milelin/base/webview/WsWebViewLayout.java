/*
 * Puts a pull-to-refresh WebView in a FrameLayout that can be used from XML layouts. JavaScript is
 * switched on and a WsWebViewClient is attached, so pages can reach the app through the bridge.
 * The inner view's runJscode and addWsWebClientListener just delegate to that client.
 */
package com.milelin.base.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.milelin.base.BaseActivity;

//布局里用的网页控件，内含可下拉刷新的 webview
public class WsWebViewLayout extends FrameLayout {
	public WsPullToRefreshWebView webview;

	public WsWebViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be a BaseActivity, because the inner view casts it when it creates its
		// bridge client.
		webview = new WsPullToRefreshWebView(context);
		addView(webview, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public static class WsPullToRefreshWebView extends PullToRefreshWebView {
		public WsWebViewClient wsWebViewClient;

		@SuppressLint("SetJavaScriptEnabled")
		public WsPullToRefreshWebView(Context context) {
			super(context);
			// JavaScript must be enabled for bridge pages and for the calls that runJscode makes.
			getRefreshableView().getSettings().setJavaScriptEnabled(true);
			wsWebViewClient = new WsWebViewClient((BaseActivity) context, getRefreshableView());
			getRefreshableView().setWebViewClient(wsWebViewClient);
		}

		public void runJscode(String jscode) {
			wsWebViewClient.runJscode(jscode);
		}

		public void addWsWebClientListener(WsWebViewClient.WsWebClientListener listener) {
			wsWebViewClient.addWsWebClientListener(listener);
		}
	}
}
