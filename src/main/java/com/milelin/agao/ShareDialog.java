/*
 * Dialog that shares a link, described by a JSON array, to WeChat friends, WeChat public, QQ,
 * Qzone or Weibo. The constructor reads fixed positions of the array. Because optString is used, a
 * missing position becomes an empty string instead of an error. A tap on a target closes this
 * dialog, shows a wait dialog and loads an image first. Weibo gets the full picture (picurl) and
 * every other target gets the thumbnail. Once the bitmap has a non-zero size, the matching share
 * method runs with it. The QQ and Qzone paths send the thumbnail URL and pass the hosting activity
 * as the result listener, so that activity must be able to serve as that listener.
 */
package com.milelin.agao;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;
import com.milelin.agao.imageloader.AbsImageLoaderAdapter;
import com.milelin.agao.imageloader.ImageLoadAdapterListener;
import com.milelin.base.BaseActivity;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;

import org.json.JSONArray;

public class ShareDialog extends Dialog implements View.OnClickListener {
    BaseActivity activity;
    String scid;
    String title;
    String msg;
    String url;
    String thumburl;
    String picurl;

    @SuppressLint("InflateParams")
    public ShareDialog(BaseActivity context, JSONArray params) {
        super(context, R.style.windowDialog);
        activity = context;

        // Positions 0 to 5 hold id, title, message, link, thumbnail URL and picture URL, in that
        // order.
        scid = params.optString(0);
        title = params.optString(1);
        msg = params.optString(2);
        url = params.optString(3);
        thumburl = params.optString(4);
        picurl = params.optString(5);

        LayoutInflater lay = LayoutInflater.from(context);
        View v = lay.inflate(R.layout.share_dialog, null);
        View bt = v.findViewById(R.id.sharedlg_cancel_bt);

        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

            }
        });
        v.findViewById(R.id.sharedlg_wxfriend).setOnClickListener(this);
        v.findViewById(R.id.sharedlg_wxpublic).setOnClickListener(this);
        v.findViewById(R.id.sharedlg_qq).setOnClickListener(this);
        v.findViewById(R.id.sharedlg_qzone).setOnClickListener(this);
        v.findViewById(R.id.sharedlg_weibo).setOnClickListener(this);
        setContentView(v);

        // The window spans the full screen width, is as tall as its content and sits in the
        // center.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
    }

    public void shareWxFriend(Bitmap bitmap) {
        WXShareManager wxm = WXShareManager.getInstant(activity, "YOUR_WX_APP_ID");
        // The last argument 0 sends to friends, while shareWxPublic uses 1. The loaded bitmap goes
        // along with the link.
        wxm.shareLinkToWx(activity, title, msg, url, bitmap, 0);
        MobclickAgent.onEvent(activity, "newevent_dialog_tpshare", "WxFriend");
    }

    public void shareWxPublic(Bitmap bitmap) {
        // The bitmap is scaled to 100 px wide with its aspect ratio kept. For example, 400x300
        // becomes 100 by 300*100/400 = 75. onClick has already checked that the width is non-zero,
        // so the division is defined.
        int twsize = 100;
        int theight = bitmap.getHeight() * twsize / bitmap.getWidth();
        bitmap = Bitmap.createScaledBitmap(bitmap, twsize, theight, true);
        WXShareManager wxm = WXShareManager.getInstant(activity, "YOUR_WX_APP_ID");
        wxm.shareLinkToWx(activity, title, msg, url, bitmap, 1);
        MobclickAgent.onEvent(activity, "newevent_dialog_tpshare", "WxPublic");
    }

    public void shareQQ(Bitmap bitmap) {
        QQShareManager qq = QQShareManager.getInstant(activity, "YOUR_QQ_APP_ID");
        // The link is shared with the thumbnail URL string, and the dialog's activity receives the
        // SDK's result.
        qq.shareLinkToQQ(activity, title, msg, url, thumburl, false, activity);
        MobclickAgent.onEvent(activity, "newevent_dialog_tpshare", "QQ");
    }

    public void shareQzone(Bitmap bitmap) {
        QQShareManager qq = QQShareManager.getInstant(activity, "YOUR_QQ_APP_ID");
        qq.shareLinkToQQ(activity, title, msg, url, thumburl, true, activity);
        MobclickAgent.onEvent(activity, "newevent_dialog_tpshare", "Qzone");
    }

    public void shareWeibo(Bitmap bitmap) {
        WbShareManager wbm = WbShareManager.getInstant(activity, "YOUR_WEIBO_APP_KEY");
        // Weibo gets the loaded bitmap, which here is the full picture, together with the message
        // text.
        wbm.sendImageShare(activity, bitmap, msg);
        MobclickAgent.onEvent(activity, "newevent_dialog_tpshare", "Weibo");
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        // The dialog closes before loading starts. The callbacks below use the activity, not this
        // dialog.
        dismiss();
        String loadurl = thumburl;
        if (id == R.id.sharedlg_weibo)
            loadurl = picurl;
        // The wait dialog is not kept here. Both callbacks close it through
        // WaitingTask.closeDialog.
        WaitingTask.showWait(getContext(), "正在处理，请稍候..");

        AbsImageLoaderAdapter loader = AbsImageLoaderAdapter.createLoaderAdapter(activity);
        loader.loadImage(activity, loadurl, new ImageLoadAdapterListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, String reason) {
                WsUtil.toastUser(activity, "图片加载失败");
                WaitingTask.closeDialog();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                WaitingTask.closeDialog();

                // A null or zero-sized image closes the wait dialog but shares nothing and shows
                // no message.
                if (loadedImage != null && loadedImage.getWidth() > 0 && loadedImage.getHeight() > 0)
                    switch (id) {
                        case R.id.sharedlg_wxfriend:
                            shareWxFriend(loadedImage);
                            break;
                        case R.id.sharedlg_wxpublic:
                            shareWxPublic(loadedImage);
                            break;
                        case R.id.sharedlg_weibo:
                            shareWeibo(loadedImage);
                            break;
                        case R.id.sharedlg_qq:
                            shareQQ(loadedImage);
                            break;
                        case R.id.sharedlg_qzone:
                            shareQzone(loadedImage);
                            break;
                    }

            }
        });
    }

    @Override
    public void show() {
        super.show();
        // Recorded every time the dialog is shown, not once per instance.
        MobclickAgent.onEvent(getContext(), "newevent_show_share_dialog");
    }
}
