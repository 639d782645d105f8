/*
 * Broadcast receiver that registers the app id with the IWXAPI held by WXShareManager whenever it
 * receives an Intent.
 */
package com.milelin.agao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppRegister extends BroadcastReceiver {
	 @Override
	 public void onReceive(Context context, Intent intent) {
		 //将包名注册到微信
		 WXShareManager wxManager = WXShareManager.getInstant(context, "YOUR_WECHAT_APP_ID");
		 wxManager.getIWXAPI().registerApp("YOUR_WECHAT_APP_ID");
	 }
}
