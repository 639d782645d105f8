/*
 * Wraps the Weibo share SDK to post an image with text. getInstant keeps one manager and one
 * static IWeiboShareAPI, which is created and registered on the first call with a non-empty key.
 * Both sendImageShare overloads first pass checkWeibo, then send a multi-message that holds an
 * image object and a text object.
 */
package com.milelin.agao;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.milelin.base.WsUtil;

public class WbShareManager {

	private static WbShareManager mWbShareManager;
	/**
	 * Stays null until getInstant gets a non-empty key; checkWeibo and both senders use it
	 * directly.
	 */
	private static IWeiboShareAPI wbApi;

	private WbShareManager() {}

	public IWeiboShareAPI getShareAPI() {
		return wbApi;
	}

	public static WbShareManager getInstant(Context context, String weibokey) {
		if (mWbShareManager == null) {
			mWbShareManager = new WbShareManager();
		}
		if (wbApi == null && (!TextUtils.isEmpty(weibokey))) {
			wbApi = WeiboShareSDK.createWeiboAPI(context, weibokey);
			wbApi.registerApp();
		}
		return mWbShareManager;
	}

	public static final int THUMB_SIZE = 150;

	/**
	 * Checks that the app is installed before checking API support, toasts a different message for
	 * each, and returns false on the first failure.
	 */
	boolean checkWeibo(Activity context)
	{
		if (!wbApi.isWeiboAppInstalled())
		{
			WsUtil.toastUser(context, "请安装微博客户端");
			return false;
		} else if (! wbApi.isWeiboAppSupportAPI()) {
			WsUtil.toastUser(context, "微博版本过低，请更新");
			return false;
		}
		return true;
	}
	
	
	/**
	 * Sends the bitmap itself with the caller's text.
	 */
	public void sendImageShare(Activity context, Bitmap bitmap, String content)
	{
		if(! checkWeibo(context)) return;
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		ImageObject imgobj = new ImageObject();
		imgobj.setImageObject(bitmap);
		
		TextObject textobj = new TextObject();
		textobj.text = content;
		
		weiboMessage.imageObject = imgobj;
		weiboMessage.textObject = textobj;
		
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// The current time in milliseconds tags the request.
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;
		
		wbApi.sendRequest(context, request);
	}
	
	/**
	 * Sends the image by file path, with a fixed caption in place of caller text.
	 */
	public void sendImageShare(Activity context, String filepath)
	{
		if(! checkWeibo(context)) return;
		
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		ImageObject imgobj = new ImageObject();
		imgobj.imagePath = filepath;
		
		TextObject textobj = new TextObject();
		textobj.text = "美梦相机";
		
		weiboMessage.imageObject = imgobj;
		weiboMessage.textObject = textobj;
		
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;
		
		wbApi.sendRequest(context, request);
	}

}
