/*
 * Shows an image file whose path comes from the launching intent, and lets the user either publish
 * it to the app's own server or share it through QQ, Qzone, WeChat or Weibo. Every third-party
 * share button first calls uppic, which uploads the same file at most once per screen. Its
 * haveUppic flag is cleared on any failure, so a later share retries the upload. publishPic needs
 * a logged-in user, posts to /api/publishpic and, on success, returns to MainActivity with the
 * member center requested. The WeChat SDK callbacks only log the result and show it to the user.
 */
package com.milelin.agao;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.umeng.analytics.MobclickAgent;
import com.milelin.agao.beans.AppData;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.agao.imageloader.AbsImageLoaderAdapter;
import com.milelin.base.BaseActivity;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;
import com.milelin.base.bean.BaseBean;
import com.milelin.base.net.WsNetInterface;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;

public class NewShareActivity extends BaseActivity implements IWXAPIEventHandler {
    /**
     * The key's text is IntentParam_ShareFile, which differs from the constant's name. Callers
     * should pass this constant rather than retyping the string.
     */
    public final static String IntentParam_NewShareFile = "IntentParam_ShareFile";
    /**
     * Local path of the image. It is set once in onCreate, and every display, upload and share
     * reads the file from this path.
     */
    String sharefile;
    WXShareManager wxManager;
    @Bind(R.id.newshare_imgview)
    ImageView imageView;
    @Bind(R.id.newshare_qq)
    View qqShareView;
    @Bind(R.id.newshare_wxfriend)
    View wxFriendShareView;
    @Bind(R.id.newshare_wxpublic)
    View wxPublicShareView;
    @Bind(R.id.newshare_weibo)
    View weiboShareView;
    @Bind(R.id.newshare_qzone)
    View qzoneShareView;
    @Bind(R.id.newshare_publish)
    View publishView;
    protected TitleFrag titleFrag;
    /**
     * Set to true before the upload request is sent, so a second share during an upload in
     * progress does not upload again. It goes back to false on every failure path.
     */
    boolean haveUppic = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharefile = getIntent().getStringExtra(IntentParam_NewShareFile);
        // A null or empty path shows an error and finishes the screen before setContentView runs.
        // In that case no views are bound and nothing else is set up.
        if (TextUtils.isEmpty(sharefile)) {
            WsUtil.toastUser(this, "内部错误");
            finish();
        } else {
            setContentView(R.layout.newshare_layout);
            ButterKnife.bind(this);
            wxManager = WXShareManager.getInstant(this, "YOUR_WX_APP_ID");
            // Assumes the layout contains a TitleFrag with id title_frag. Its right-hand image
            // becomes the home button that backHome handles.
            titleFrag = (TitleFrag) getFragmentManager().findFragmentById(R.id.title_frag);
            titleFrag.titleTextView.setText("分享");
            titleFrag.setRightImage(R.drawable.title_home_normal);

            AbsImageLoaderAdapter loader = AbsImageLoaderAdapter.createLoaderAdapter(this);
            // fileWrap turns the local path into a URI the loader can read.
            loader.displayImage(this, imageView, AbsImageLoaderAdapter.fileWrap(sharefile), 1);
        }
    }

    @OnClick(R.id.title_right_iv)
    public void backHome() {
        goBackMainActivity(0, false);
        MobclickAgent.onEvent(this, "mmclick32");
    }

    @OnClick(R.id.newshare_publish)
    public void publishPic() {
        AppData data = AgaoConfig.getAppdata(this);
        // Without a login the user only sees the login dialog, and no request is made.
        if (!data.isUserLogin()) {

            AgaoHelper.opengologindlg(this);
        } else {
            final Dialog dlg = WaitingTask.showWait(this, "");
            RequestParams params = new RequestParams();
            params.add("session", data.user.session);
            // The MD5 of the file is sent as sig0 next to the pic0 upload, so both describe the
            // same file.
            String md5 = WsUtil.getFileMD5(new File(sharefile));
            try {
                params.put("pic0", new File(sharefile), "image/png");
                params.put("sig0", md5);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Without the picture there is nothing to publish.
                dlg.dismiss();
                WsUtil.toastUser(this, "内部错误");
                return;
            }

            // Both callbacks dismiss the wait dialog, so it is closed whether the request
            // succeeds, is rejected or fails on the network.
            WsNetInterface.post_req(this, "/api/publishpic", params, new WsNetInterface.AsyncStringHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                    BaseBean bean = new BaseBean(responseBody);
                    if (bean.isResultSuccess()) {
                        WsUtil.toastUser(NewShareActivity.this, "成功发布到美梦相机");
                        // Tab 0 with opencenter true asks MainActivity to open the member center
                        // after the publish.
                        goBackMainActivity(0, true);
                    } else {
                        // When the server rejects the request, the screen stays open and the
                        // server's tip text is shown.
                        WsUtil.toastUser(NewShareActivity.this, bean.getShowTip());
                    }
                    dlg.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                    WsUtil.toastUser(NewShareActivity.this, "网络连接失败");
                    dlg.dismiss();
                }
            });
            // Recorded as soon as the request is queued, whatever its outcome turns out to be.
            MobclickAgent.onEvent(this, "newevent_publish_tpshare", "Meimeng");
        }
    }

    // Uploads the shared image once; the flag is reset when the upload fails so it can be retried
    void uppic(String shareto) {
        // While the flag is true, this method does nothing, so choosing several share targets one
        // after another uploads the image only once.
        if (!haveUppic) {
            haveUppic = true;

            RequestParams params = new RequestParams();
            AppData data = AgaoConfig.getAppdata(this);
            // The session is added only for logged-in users. The upload still goes out without it.
            if (data.isUserLogin())
                params.add("session", data.user.session);
            // shareto records which target triggered the upload, for example "qq" or "weibo".
            params.add("shareto", shareto);
            String md5 = WsUtil.getFileMD5(new File(sharefile));
            try {
                params.put("scimage", new File(sharefile), "image/png");
                params.put("sig", md5);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                haveUppic = false;
                return;
            }
            WsNetInterface.post_req(this, "/api/uppic", params, new WsNetInterface.AsyncStringHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                    BaseBean bean = new BaseBean(responseBody);
                    if (!bean.isResultSuccess()) {
                        // A response the server marks as failed clears the flag, so the next share
                        // button tries the upload again.
                        haveUppic = false;
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                    haveUppic = false;
                }
            });
        }
    }

    @OnClick(R.id.newshare_wxfriend)
    public void publishWxFriend() {
        MobclickAgent.onEvent(this, "mmclick28");
        // The upload runs in the background. The share below starts at once and does not wait for
        // it.
        uppic("wxFriend");
        // Friends and public sharing differ only in this last argument (0 here, 1 in
        // publishWxPublic) and in the shareto label.
        wxManager.shareImageToWx(this, sharefile, 0);
        MobclickAgent.onEvent(this, "newevent_publish_tpshare", "WxFriend");


    }

    @OnClick(R.id.newshare_wxpublic)
    public void publishWxPublic() {
        MobclickAgent.onEvent(this, "mmclick29");
        uppic("wxPublic");
        wxManager.shareImageToWx(this, sharefile, 1);
        MobclickAgent.onEvent(this, "newevent_publish_tpshare", "WxPublic");
    }

    @OnClick(R.id.newshare_qq)
    public void publishQq() {

        MobclickAgent.onEvent(this, "mmclick27");
        uppic("qq");
        QQShareManager mqq = QQShareManager.getInstant(this, "YOUR_QQ_APP_ID");
        // false sends to QQ chat. The activity itself is passed as the listener for the SDK's
        // result.
        mqq.shareImageToQQ(this, sharefile, false, this);
        MobclickAgent.onEvent(this, "newevent_publish_tpshare", "QQ");

    }

    @OnClick(R.id.newshare_qzone)
    public void publishQzone() {

        MobclickAgent.onEvent(this, "mmclick31");
        uppic("qzone");
        QQShareManager mqq = QQShareManager.getInstant(this, "YOUR_QQ_APP_ID");
        // true sends the same local image to Qzone instead of QQ chat.
        mqq.shareImageToQQ(this, sharefile, true, this);
        MobclickAgent.onEvent(this, "newevent_publish_tpshare", "Qzone");

    }

    @OnClick(R.id.newshare_weibo)
    public void publishWeibo() {
        MobclickAgent.onEvent(this, "mmclick30");
        uppic("weibo");
        WbShareManager wm = WbShareManager.getInstant(this, "YOUR_WEIBO_APP_KEY");

        // Weibo receives the file path directly.
        wm.sendImageShare(this, sharefile);
        MobclickAgent.onEvent(this, "newevent_publish_tpshare", "Weibo");

    }

    public void goBackMainActivity(int seltabidx, boolean opencenter) {
        Intent mIntent = new Intent();
        mIntent.setClass(this, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP finishes every activity above an existing MainActivity, this
        // screen included, instead of stacking a new copy on top.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mIntent.putExtra("IntentParam_SelectTabIdx", seltabidx);
        // The member-center extra is added only when asked for. Otherwise MainActivity just
        // selects the given tab.
        if (opencenter) {
            mIntent.putExtra("IntentParam_OpenMemCenter", true);
        }
        startActivity(mIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The analytics event is recorded after super has already started finishing the screen.
        MobclickAgent.onEvent(this, "mmclick33");
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // WeChat requests are only logged. Nothing is shown and nothing is sent back.
        WsUtil.err("ShareWebactvitiy onReq " + baseReq);
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // This default keeps the raw code and error text for any code not handled below.
        String result = "发送返回 " + baseResp.errCode + "," + baseResp.errStr;
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = "发送成功";
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "发送取消";
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "发送被拒绝";
                break;
            default:
                break;
        }
        WsUtil.err("ShareWebactvitiy onResp " + result);
        // The result is shown to the user as well as logged, including success.
        WsUtil.toastUser(this, result);
    }
}
