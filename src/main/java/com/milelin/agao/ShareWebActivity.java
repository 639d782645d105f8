/*
 * Shows the local images passed in the launching intent on a web page, then lets the page publish
 * them. Once the page finishes loading, one addSharePic call per file runs in the page, each with
 * the file path prefixed by "WsLocalIMG". The page calls publishshare with a comma-separated
 * platform list and a message. On the UI thread, each recognized token dispatches to one publish
 * method. WeChat, QQ, Qzone and Weibo receive only the first file through their share managers,
 * while "meimeng" uploads every file with its MD5 to /api/publishpic. WeChat replies arrive in
 * onResp and are toasted. A successful upload or the title-bar home image restarts MainActivity
 * with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.milelin.agao;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.umeng.analytics.MobclickAgent;
import com.milelin.agao.beans.AppData;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;
import com.milelin.base.bean.BaseBean;
import com.milelin.base.net.WsNetInterface;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

//分享页：把待分享的本地图片显示到网页上，由网页调用 publishshare() 分享到各个平台。
public class ShareWebActivity extends WebActivity implements IWXAPIEventHandler,View.OnClickListener
 {
   /**
    * Intent extra key whose value is a String array of local image paths, read once in onCreate.
    */
   public static final String IntentParam_ShareFiles ="IntentParam_ShareFiles"; 
   /**
    * Paths from that extra; null when the extra is absent, in which case addShareImageItems adds
    * nothing to the page.
    */
   String[] sharefiles;
   
   /**
    * WeChat manager obtained once in onCreate and shared by publishWxFriend and publishWxPublic.
    */
   WXShareManager wxManager;
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      wxManager = WXShareManager.getInstant(this,"WX_APP_ID_PLACEHOLDER");

      
      sharefiles = getIntent().getStringArrayExtra(IntentParam_ShareFiles);
      // The title's right image becomes a home button; onClick recognizes it by the id
      // title_right_iv.
      titleFrag.setRightImage(R.drawable.title_home_normal);
      titleFrag.titleRightImageView.setOnClickListener(this);
   }
   
   
   @Override
   protected void onResume() {
      super.onResume();
      MobclickAgent.onResume(this);
   }
   
   @Override
   protected void onPause() {
      super.onPause();
      MobclickAgent.onPause(this);
   }
   
   
   //网页加载完成之后，才把要分享的图片添加到页面上。
   @Override
   public void onPageNotDumplicateFinished(WebView view, String url)
   {
      super.onPageNotDumplicateFinished(view, url);
      
      addShareImageItems();
   }
   
   /**
    * Builds a call such as addSharePic("WsLocalIMG/sdcard/a.png") for path "/sdcard/a.png"; the
    * prefix is joined with no separator, so the path's own leading slash divides them.
    */
   void addShareImageToPage(String file) 
   {
      String url = "WsLocalIMG"+file;
      
      // Quoting through jsStringLiteral keeps quotes or backslashes in the path from ending the
      // string literal early.
      String jscode =  "addSharePic("+jsStringLiteral(url)+");";
       
      weblayout.webview.runJscode(jscode);
      WsUtil.err("Shareweb run: "+jscode);
   }
   
   /**
    * Produces a double-quoted JavaScript string literal. JSONObject.quote escapes quotes,
    * backslashes and control characters, and the two replaces escape U+2028 and U+2029, which JSON
    * permits raw but older JavaScript parsers treat as line breaks inside strings. For example,
    * a"b becomes "a\"b".
    */
   private static String jsStringLiteral(String s)
   {
      return JSONObject.quote(s)
            .replace(String.valueOf((char) 0x2028), "\\u2028")
            .replace(String.valueOf((char) 0x2029), "\\u2029");
   }
   
   /**
    * Runs on every non-duplicate page finish, so a reload triggered by onDataChange adds the
    * images again, in array order.
    */
   void addShareImageItems()
   {
      if(sharefiles!=null && sharefiles.length>0){
         for(int i=0;i<sharefiles.length;i++)
         {
            String file=sharefiles[i];
            addShareImageToPage(file);
         }
         WsUtil.err("sharewebactivity=====addLocalItems"); 
      }
   }
   
   /**
    * Without a logged-in user, this opens the login dialog and returns before any request. The
    * multipart body carries session, then "pic"+i (the file, typed image/png) and "sig"+i (its
    * MD5) for each index i. A file that cannot be opened only prints a stack trace, which skips
    * both of its fields and leaves a gap in the numbering.
    */
   public void publishPic()
   {
      
      
      AppData data = AgaoConfig.getAppdata(this);
      if(!data.isUserLogin())
      {
         AgaoHelper.opengologindlg(this);
         return;
      }
      
      final Dialog dlg = WaitingTask.showWait(this,"");
      RequestParams params = new RequestParams();
      
      params.add("session",data.user.session);
      
      for(int i=0;i<sharefiles.length;i++)
      {
         String localfile=sharefiles[i];
         
         String md5 = WsUtil.getFileMD5(new File(localfile));
         
         try
         {
            params.put("pic"+i,new File(localfile),"image/png");
            params.put("sig"+i,md5);
         } catch (FileNotFoundException e)
         {
            e.printStackTrace();
         }
      }
      
      // shareMsg is set by publishshare just before dispatch and is sent as "name" only when
      // non-empty.
      if(!TextUtils.isEmpty(shareMsg))
         params.add("name", shareMsg);
      
      WsNetInterface.post_req(this,"/api/publishpic", params, new WsNetInterface.AsyncStringHandler(){
         @Override
         public void onSuccess(int statusCode, Header[] headers,
               String content)
         {
            BaseBean bean = new BaseBean(content);
            // On success, the page is told through mmpublishsuccess() and MainActivity is reopened
            // with tab index 4 and refresh requested. The waiting dialog is dismissed on every
            // outcome.
            if(bean.isResultSuccess())
            {
               WsUtil.toastUser(ShareWebActivity.this,"成功发布到美梦相机");
               
               
               String jscode =  "mmpublishsuccess();";
               weblayout.webview.runJscode(jscode);
               
               goBackMainActivity(4, true);
               
            }else
               WsUtil.toastUser(ShareWebActivity.this,bean.getShowTip());
            
            dlg.dismiss();
         }
         
         @Override
         public void onFailure(int statusCode, Header[] headers,
               String content, Throwable error)
         {
            WsUtil.toastUser(ShareWebActivity.this,"网络连接失败");
            dlg.dismiss();
         }
         
      });
      
      // Logged as soon as the request is queued, before any server result.
      MobclickAgent.onEvent(this, "newevent_publish_tpshare","Meimeng");
   }
   
  
   

   /**
    * Shares only sharefiles[0]; the integer passed to shareImageToWx is 0 here and 1 in
    * publishWxPublic.
    */
   public void publishWxFriend()
   {
      String file =  sharefiles[0];
      wxManager.shareImageToWx(this, file, 0);
      
      MobclickAgent.onEvent(this, "newevent_publish_tpshare","WxFriend");
   }
   
   public void publishWxPublic()
   {
      String file =  sharefiles[0];
      wxManager.shareImageToWx(this, file, 1);
      
      MobclickAgent.onEvent(this, "newevent_publish_tpshare","WxPublic");
   }
   
   
   /**
    * QQ and Qzone both call shareImageToQQ with this activity as the listener; the boolean is
    * false here and true for Qzone.
    */
   public void publishQq()
   {
      String file =  sharefiles[0];
      
      QQShareManager qq = QQShareManager.getInstant(this,"QQ_APP_ID_PLACEHOLDER");
      qq.shareImageToQQ(this, file,false,this);
      
      MobclickAgent.onEvent(this, "newevent_publish_tpshare","QQ");
   }
   
   public void publishQzone()
   {
      String file =  sharefiles[0];

      QQShareManager qq = QQShareManager.getInstant(this,"QQ_APP_ID_PLACEHOLDER");
      qq.shareImageToQQ(this, file,true,this);
      
      MobclickAgent.onEvent(this, "newevent_publish_tpshare","Qzone");
   }
   
   public void publishWeibo()
   {
      String file =  sharefiles[0];
      WbShareManager wm = WbShareManager.getInstant(this,"WEIBO_APP_KEY_PLACEHOLDER");
      wm.sendImageShare(this, file);
      
      MobclickAgent.onEvent(this, "newevent_publish_tpshare","Weibo");
   }
   
   /**
    * Last message received from the page, read by publishPic.
    */
   String shareMsg;
   //网页调用：参数0为逗号分隔的分享平台，参数1为分享文字。
   public void publishshare(final JSONArray params)
   {
      runOnUiThread(new Runnable(){
         @Override
         public void run()
         {
            // optString gives "" for a missing index, which splits into one empty token that
            // matches no platform.
            String sharetypes = params.optString(0);
            shareMsg = params.optString(1);
            String[] types = sharetypes.split(",");
            for(int i=0;i<types.length;i++)
            {
               if(TextUtils.equals(types[i], "wxfriend"))
                  publishWxFriend();
               else if(TextUtils.equals(types[i], "wxpublic"))
                  publishWxPublic();
               else if(TextUtils.equals(types[i], "qq"))
                  publishQq();
               else if(TextUtils.equals(types[i], "qzone"))
                  publishQzone();
               else if(TextUtils.equals(types[i], "weibo"))
                  publishWeibo();
               else if(TextUtils.equals(types[i], "meimeng"))
                  publishPic();
            }
         }
      });
   }
   
   /**
    * Reloads the share page URL; when that load finishes, onPageNotDumplicateFinished adds the
    * images again.
    */
   @Override
   public void onDataChange(String datachangeType)
   {
      super.onDataChange(datachangeType);
      String url = WsNetInterface.mobileSharePageUrl(this);
      WsUtil.webviewLoadUrl(weblayout, url,this);
   }
   
   
   @Override
   public void onReq(BaseReq req) {
      WsUtil.err("ShareWebactvitiy onReq "+req);
   }

   /**
    * Maps three known error codes to short messages. Any other code keeps the generic text with
    * the raw errCode and errStr, and the result is both logged and toasted.
    */
   @Override
   public void onResp(BaseResp resp) {
      String result = "发送返回 "+resp.errCode+","+resp.errStr;
      switch (resp.errCode) {
      case BaseResp.ErrCode.ERR_OK:
         result = "发送成功";
         break;
      case BaseResp.ErrCode.ERR_USER_CANCEL:
         result = "发送取消";
         break;
      case BaseResp.ErrCode.ERR_AUTH_DENIED:
         result = "发送被拒绝";
         break;
      }
      WsUtil.err("ShareWebactvitiy onResp "+result);
      
      WsUtil.toastUser(this, result);
   }
   
   
   @Override
   public void onClick(View view)
   {
      int id = view.getId();
      switch(id)
      {
      case R.id.title_right_iv:
         goBackMainActivity(-1,false); 
         break;
      }
   }
   

   /**
    * A negative seltabidx (the home button passes -1) adds no extras. Zero or above adds extras
    * asking MainActivity to open the member center and to refresh its tab web view as requested.
    * The index value itself is never put in the intent; only its sign matters.
    */
   public void goBackMainActivity(int seltabidx,boolean refreshwebview)
   {
      Intent mIntent = new Intent();
      mIntent.setClass(this, MainActivity.class);
      mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      if(seltabidx>=0){
         String homepageurl = WsNetInterface.mobileHomepageLink(this);
         WsNetInterface.urlIncreaseClientVersion(this,homepageurl);
         
        mIntent.putExtra("IntentParam_OpenMemCenter", true);
        mIntent.putExtra("IntentParam_RefreshTabWebView",refreshwebview);
      }
      
      startActivity(mIntent);
   }
   
}
