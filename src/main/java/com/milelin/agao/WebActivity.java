/*
 * Hosts a pull-to-refresh web view that is configured from intent extras: parseIntentData fills
 * the fields, then onCreate hides the title if asked, sets the refresh mode and loads the URL
 * after a 500 ms delay. Page-finish callbacks from the web view client are filtered, so script
 * injection runs once per distinct page. That injection covers settings values, cache size and the
 * initial script, and onPageStarted resets the filter. Results from other activities and
 * data-change notifications push values into the page through JavaScript, or reload the current
 * URL with a fresh session parameter taken from AppData.
 */
package com.milelin.agao;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.tencent.tauth.Tencent;
import com.milelin.agao.beans.AppData;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.base.BaseActivity;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;
import com.milelin.base.webview.WsWebViewClient;
import com.milelin.base.webview.WsWebViewLayout;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebActivity extends BaseActivity implements WsWebViewClient.WsWebClientListener{
	/**
	 * Extra keys read by parseIntentData; callers set them on the intent that launches this
	 * activity.
	 */
	public static final String IntentParam_Title = "IntentParam_Title";
	public static final String IntentParam_URL = "IntentParam_URL";
	public static final String IntentParam_WithoutTitle = "IntentParam_WithoutTitle";
	public static final String IntentParam_RightMenuText = "IntentParam_RightMenuText";
	public static final String IntentParam_RightMenuJscode = "IntentParam_RightMenuJscode";
	public static final String IntentParam_CacheFirst = "IntentParam_CacheFirst";
	public static final String IntentParam_EnablePullRefresh = "IntentParam_EnablePullRefresh";
	public static final String IntentParam_InitJsCode = "IntentParam_InitJsCode";
	public static final String IntentParam_isSettingPage = "IntentParam_isSettingPage";
	/**
	 * Request code checked in onActivityResult; the result intent must carry
	 * IntentResult_SelectHeadUrl for the page to be updated.
	 */
	public static final int IntentRequest_SelectHead = 10089;
	public static final String IntentResult_SelectHeadUrl = "IntentResult_SelectHeadUrl";
	protected WsWebViewLayout weblayout;
	protected String loadurl, title;
	protected TitleFrag titleFrag;
	/**
	 * When true, the delayed load in onCreate is skipped, so this class does not load loadurl
	 * itself.
	 */
	protected boolean cachefirst = false;
	protected boolean withoutTitle  = false;
	protected boolean enablepullrefresh = false;
	/**
	 * Starts empty, but parseIntentData overwrites it with null when the extra is absent;
	 * onPageNotDumplicateFinished checks for null.
	 */
	protected String initJsCode = "";
	protected boolean isSettingPage = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_main);
		parseIntentData();
		weblayout = (WsWebViewLayout)findViewById(R.id.weblayout);
		FragmentManager fm = getFragmentManager();
		titleFrag = (TitleFrag)fm.findFragmentById(R.id.title_frag);
		if(withoutTitle){
			// The title is hidden by a fragment transaction rather than removed, so titleFrag is
			// still present for the setText call below.
			fm.beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).hide(titleFrag).commit();
		}
		
		// PULL_FROM_START allows pull-down refresh only; otherwise the pull gestures are disabled.
		if(enablepullrefresh){
			weblayout.webview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}else{
			weblayout.webview.setMode(PullToRefreshBase.Mode.DISABLED);
		}
		// Registration routes onPageStarted, onPageFinished and onReceivedError from the web view
		// client to this activity.
		weblayout.webview.addWsWebClientListener(this);
		weblayout.webview
				.getRefreshableView()
				.setDownloadListener(new DownloadListener() {
					public void onDownloadStart(String url, String userAgent,
							String contentDisposition, String mimetype,
							long contentLength) {
						// Downloads are not handled in the app; the URL is handed to whichever app
						// resolves ACTION_VIEW.
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				});
		
		titleFrag.titleTextView.setText(title);
		// Loading waits 500 ms after creation; a null URL or cachefirst skips it entirely.
		weblayout.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(loadurl!=null&&!cachefirst){
					WsUtil.webviewLoadUrl(weblayout, loadurl, WebActivity.this);
				}
				
			}
		}, 500);
		
	}
	/**
	 * Extras are read only when an intent exists; otherwise the field defaults stay.
	 */
	void parseIntentData() {
		if (getIntent() != null) {
			this.title = getIntent().getStringExtra(IntentParam_Title);
			this.loadurl = getIntent().getStringExtra(IntentParam_URL);
			cachefirst = getIntent().getBooleanExtra(IntentParam_CacheFirst,
					false);
			withoutTitle = getIntent().getBooleanExtra(IntentParam_WithoutTitle,
					false);
			enablepullrefresh = getIntent().getBooleanExtra(IntentParam_EnablePullRefresh, false);
			initJsCode = getIntent().getStringExtra(IntentParam_InitJsCode);
			isSettingPage = getIntent().getBooleanExtra(IntentParam_isSettingPage, false);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Obtains the QQShareManager for this context and releases its resources when the activity
		// is destroyed.
		QQShareManager qq = QQShareManager.getInstant(this, "YOUR_QQ_APP_ID");
		qq.releaseResource();
	}
	/**
	 * URL of the last page treated as finished; null means the next finish counts as a new page.
	 */
	protected String lastPageFinishUrl = null;
	@Override
	public void onPageFinished(WebView view, String url) {
		// Two URLs count as the same page when scheme, host, path and query all match. Port and
		// fragment are not compared, so a.com/p?x=1#top followed by a.com/p?x=1#end gives only one
		// call.
		if(lastPageFinishUrl!=null){
			Uri lasturi = Uri.parse(lastPageFinishUrl);
			Uri uri = Uri.parse(url);
			if(TextUtils.equals(lasturi.getHost(), uri.getHost())
					&&TextUtils.equals(lasturi.getPath(), uri.getPath())
					&&TextUtils.equals(lasturi.getScheme(), uri.getScheme())
					&&TextUtils.equals(lasturi.getQuery(), uri.getQuery())){
				//same do nothings.
			}else{
				lastPageFinishUrl = url;
				onPageNotDumplicateFinished(view, url);
			}
		}else{
			//first finish.
			lastPageFinishUrl = url;
			onPageNotDumplicateFinished(view, url);
		}
	}
	
	/**
	 * Runs once per distinct page finish. On the settings page it sends the push flag and the
	 * cache size to page functions. If no cached size is known, a fixed text is sent first, then a
	 * background task sizes the cache directory and sends the result when it completes.
	 */
	public void onPageNotDumplicateFinished(WebView view, String url) {
		if(isSettingPage){
			AppData appdata = AgaoConfig.getAppdata(this);
			String jscode = "setPushSetting("+appdata.disablePush+");";
			weblayout.webview.runJscode(jscode);
			String cachesize = "正在计算";
			if(!TextUtils.isEmpty(appdata.cachesize)){
				cachesize = appdata.cachesize;
				jscode = "setCacheSize('"+cachesize+"');";
				weblayout.webview.runJscode(jscode);
			}else{
				jscode = "setCacheSize('"+cachesize+"');";
				weblayout.webview.runJscode(jscode);
				WaitingTask<String> task = new WaitingTask<String>(this){
					@Override
					protected String doInBackground(Integer... params) {
						File cache = getCacheDir();
						return AgaoConfig.calcuCacheSize(cache);
					};
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						String jscode = "setCacheSize('"+result+"');";
						weblayout.webview.runJscode(jscode);
					}
				};
				// The task runs without a progress indicator; doInBackground ignores its integer
				// argument.
				task.needshowprogress = false;
				task.execute(0);
			}
		}
		if(initJsCode!=null){
			weblayout.webview.runJscode(initJsCode);
		}
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Clearing the field here means that reloading the same URL still reaches
		// onPageNotDumplicateFinished.
		lastPageFinishUrl = null;
	}
	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the chosen head image URL to the page's setheadurl function; an empty or missing
		// URL is ignored.
		if(requestCode==IntentRequest_SelectHead&&resultCode==Activity.RESULT_OK&&data!=null){
			String url = data.getStringExtra(IntentResult_SelectHeadUrl);
			if(!TextUtils.isEmpty(url)){
				weblayout.webview.runJscode("setheadurl('"+url+"');");
			}
		}
		// This tests resultCode, not requestCode, so any child finishing with that code triggers a
		// reload with a refreshed session.
		if(resultCode==IntentResult_RefreshWebPage){
			reloadNewUrl();
		}
		if(data!=null&&data.getExtras()!=null){
			WsUtil.err("Webactvitiy onActivityResult "+data.getExtras()+",requestCode: "+requestCode+",resultCode:"+resultCode);
		}else{
			WsUtil.err("Webactvitiy onActivityResult requestCode: "+requestCode+",resultCode:"+resultCode);
		}
		// These request codes are forwarded to the Tencent SDK with the web view client as
		// listener; result code 10101 also goes through handleResultData.
		if (requestCode == 10100 || requestCode == 11101) {
			Tencent.onActivityResultData(requestCode,resultCode,data,weblayout.webview.wsWebViewClient);
			if(resultCode==10101){
				Tencent.handleResultData(data, weblayout.webview.wsWebViewClient);
			}
		}
		// Every result also reaches the SSO handler when the client has one, whatever the request
		// code.
		WsWebViewClient webviewclient = weblayout.webview.wsWebViewClient;
    	if (webviewclient != null && webviewclient.mWbSsoHandler != null) {
			/**
			 * 当 SSO 授权 Activity 退出时，该函数被调用。
			 * 
			 * @see {@link Activity#onActivityResult}
			 */
    		webviewclient.mWbSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	public String replaceUrlSession(String urlstr){
		String session = "";
		AppData appdata = AgaoConfig.getAppdata(this);
		if(appdata.isUserLogin()){
			session = appdata.user.session;
		}
		try {
			URL url = new URL(urlstr);
			Map<String, String> query_pairs = new LinkedHashMap<String, String>();
	        String query = url.getQuery();
	        if(TextUtils.isEmpty(query)){
	        	if(urlstr.endsWith("?")){
	        		return urlstr+("session="+session);
	        	}else{
	        		return urlstr+("?session="+session);
	        	}
	        }
	        String[] pairs = query.split("&");
	        for (String pair : pairs) {
	            int idx = pair.indexOf("=");
	            // A key without '=' maps to null and is later written back bare; a repeated key
	            // keeps its first position but takes the last value.
	            query_pairs.put(URLDecoder.decode(idx < 0 ? pair : pair.substring(0, idx), "UTF-8"), idx < 0 ? null : URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
	        }
	        // Overwrites an existing session value in place, or appends it last; an empty session
	        // yields session= .
	        query_pairs.put("session", session);
	        String querystr = "";
	        if (!query_pairs.isEmpty()) {
	        	querystr+="?";
	        }
	        for (Iterator<String> iterator = query_pairs.keySet().iterator(); iterator.hasNext();) {
	        	String key = iterator.next();
	        	String val = query_pairs.get(key);
	        	querystr+=(URLEncoder.encode(key, "UTF-8")+(val == null ? "" : "="+URLEncoder.encode(val, "UTF-8"))+"&");
	        }
	        if(querystr.endsWith("&")){
	        	querystr = querystr.substring(0, querystr.length()-1);
	        }
	        String portstr ="";
	        // getPort returns -1 when the URL names no port, so only an explicit port is written
	        // back.
	        int port = url.getPort();
	        if(port>0){
	        	portstr = ":"+port;
	        }
			return url.getProtocol()+"://"+url.getHost()+portstr+url.getPath()+querystr+(url.getRef() != null ? "#"+url.getRef() : "");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// A malformed URL or an encoding error falls back to the unchanged input.
		return urlstr;
	}
	/**
	 * Reloads whatever page the web view currently shows, not loadurl, with the session parameter
	 * replaced.
	 */
	public void reloadNewUrl(){
		if(weblayout!=null){
			String url = weblayout.webview.getRefreshableView().getUrl();
			String newurl = replaceUrlSession(url);
			WsUtil.err("WebActivity  "+url+"; "+newurl);
			weblayout.webview.getRefreshableView().loadUrl(newurl);
		}
	}
	
	@Override
	public void onDataChange(String datachangeType) {
		super.onDataChange(datachangeType);
		// Only user-info and login changes trigger a reload; the base class gets every type first.
		if(TextUtils.equals(datachangeType, "DataReceiver_UserInfoChange")||TextUtils.equals(datachangeType, "DataReceiver_LoginChange")){
			reloadNewUrl();
		}
	}
}
