/*
 * Keeps one process-wide Tencent SDK instance behind a lazily created singleton and builds the
 * Bundles for sharing a local image or a link to QQ chat or Qzone. The share methods use the
 * static instance directly, so getInstant must first have been called with a non-empty app id.
 * releaseResource discards that instance. After that, the next getInstant call with an id creates
 * a fresh one.
 */
package com.milelin.agao;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

public class QQShareManager {
    public final static int THUMB_SIZE = 150;
    private static Tencent tencent;
    private static QQShareManager mQQShareManager;

    private QQShareManager() {

    }

    public Tencent getQQTencent() {
        return tencent;
    }

    /**
     * The manager object is created on the first call. The SDK instance is created only once a
     * call supplies a non-empty id, and any different id passed later is ignored while an instance
     * exists.
     */
    public static QQShareManager getInstant(Context context, String appid) {
        if (mQQShareManager == null) {
            mQQShareManager = new QQShareManager();
        }
        if (tencent == null && !TextUtils.isEmpty(appid)) {

            tencent = Tencent.createInstance(appid, context);
        }
        return mQQShareManager;
    }

    public void shareImageToQQ(Activity context, String file, boolean isqzone, IUiListener listener) {
        final Bundle params = new Bundle();
        // 5: local image share
        params.putInt("req_type", 5);
        params.putString("imageLocalUrl", file);
        params.putString("appName", "美梦相机");
        // The same Bundle serves both targets. Only the SDK method called differs.
        if (isqzone) {
            tencent.shareToQzone(context, params, listener);
        } else {

            tencent.shareToQQ(context, params, listener);
        }
    }

    public void shareLinkToQQ(Activity activity, String title, String content, String url, String thumburl, boolean isqzone, IUiListener listener) {

        final Bundle bundle = new Bundle();
        bundle.putString("targetUrl", url);
        bundle.putString("title", title);
        // Qzone takes imageUrl as a list of strings, while QQ chat takes it as one string.
        if (isqzone) {
            ArrayList<String> urls = new ArrayList<String>();
            urls.add(thumburl);
            bundle.putStringArrayList("imageUrl", urls);
        } else {
            bundle.putString("imageUrl", thumburl);
        }
        bundle.putString("summary", content);
        bundle.putString("appName", "美梦相机");
        if (isqzone) {
            tencent.shareToQzone(activity, bundle, listener);
        } else {

            tencent.shareToQQ(activity, bundle, listener);

        }
    }

    public void releaseResource() {

        if (tencent != null) {
            tencent.releaseResource();
            // Clearing the static field makes the next getInstant call create a new SDK instance.
            tencent = null;

        }
    }
}
