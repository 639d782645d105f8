// Stand-in for the QQ Open SDK (com.tencent.tauth.Tencent); QQ is not installed here. It answers
// as on a phone without QQ: every share or login calls the listener's onError with code -6 and
// nothing is sent; no activity result comes from QQ, so the result hooks deliver nothing.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
	static final int ERROR_QQ_NOT_INSTALLED = -6;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		notInstalled(listener);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		notInstalled(listener);
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		notInstalled(listener);
		return ERROR_QQ_NOT_INSTALLED;
	}

	public void releaseResource() {}

	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
	}

	public static void handleResultData(Intent data, IUiListener listener) {}

	private static void notInstalled(IUiListener listener) {
		if (listener != null)
			listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "未安装QQ", null));
	}
}
