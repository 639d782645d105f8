/*
 * Base activity that screens extend to share four things: a data-change broadcast, per-container
 * fragment switching, crash-handler registration, and toast feedback for share results from the
 * Tencent and Weibo SDKs. onCreate registers dataReceiver for the Intent_DataReceiver action and
 * onDestroy unregisters it. Every live instance therefore hears a type sent by any of them through
 * sendDataChangeBroadCast. A received type is only stored at first, then handed to the overridable
 * onDataChange at the next onResume, so screens in the background update when they return to the
 * front. The class also holds the intent extra keys, request codes and value strings that screens
 * pass to each other.
 */
package com.milelin.base;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.milelin.agao.AgaoHelper;
import com.milelin.agao.GlobalExceptionHanlder;

import java.util.HashMap;
import java.util.Map;

/**
 * activity基类，完成activity的公共部分功能
 */
public class BaseActivity extends Activity implements IUiListener, IWeiboHandler.Response {
    public static final int IntentResult_RefreshWebPage = 10001;
    /**
     * The same action string is used for the IntentFilter in onCreate and for the Intent in
     * sendDataChangeBroadCast.
     */
    public static final String Intent_DataReceiver = "Intent_DataReceiver";
    public static final String IntentParam_DataChangeType = "IntentParam_DataChangeType";
    public static final String DataReceiver_LoginChange = "DataReceiver_LoginChange";
    public static final String DataReceiver_UserInfoChange = "DataReceiver_UserInfoChange";
    
    public static final String IntentParam_URL = "IntentParam_URL";          
	public static final String IntentParam_Title = "IntentParam_Title";  
	public static final String IntentParam_InitOpenLink = "IntentParam_InitOpenLink";
	public static final String IntentParam_OpenMemCenter="IntentParam_OpenMemCenter";
    
    public static final String IntentParam_SelectTabIdx = "IntentParam_SelectTabIdx";
    
    /**
     * Request codes for image selection, camera and crop results.
     */
    public static final int Request_SelectImage = 10001;
    public static final int Request_Camera = 10002;
    public static final int Request_Crop = 10003;
    
    
    /**
     * Pending type from the last broadcast. A newer broadcast overwrites an older one before the
     * next resume, so only the latest type is delivered.
     */
    private String dataChangeType;
    protected BroadcastReceiver dataReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra(IntentParam_DataChangeType);
			BaseActivity.this.onReceiveDataChange(type);
		}
	};
	
	private void onReceiveDataChange(String datachangeType){
		dataChangeType = datachangeType;
	}
	
    @Override
    protected void onResume() {
        AgaoHelper.outputImageTrackInfo();
        super.onResume();
        // Null or empty types are dropped. The field is then cleared so a type reaches
        // onDataChange once, not on every later resume.
        if(!TextUtils.isEmpty(dataChangeType)){
        	this.onDataChange(dataChangeType);
        }
        dataChangeType = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    /**
     * Hook for subclasses, empty here. It is called from onResume, after super.onResume.
     */
    public void onDataChange(String datachangeType){
    	
    }

    /**
     * 注册异常捕获器
     */
    private void registerException() {
        GlobalExceptionHanlder exception = GlobalExceptionHanlder.getInstance();
        exception.register(this);
    }
    
    /**
     * 注册数据变化广播接收器和异常捕获器
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered here and unregistered in onDestroy, so it stays live while
        // the activity is paused or stopped. That is why onReceive only records the type.
        registerReceiver(dataReceiver, new IntentFilter(Intent_DataReceiver));
        registerException();
        WsUtil.err(this.getClass().getName() + " call onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WsUtil.err(this.getClass().getName() + " call onDestroy");
        WaitingTask.onDestroy();
        unregisterReceiver(dataReceiver);
    }
    
    /**
     * 设置布局到当前activity的显示范围
     */
    public void setContentFrag(Fragment frag, int layoutid, String tag)
    {
    	FragmentManager fm = this.getFragmentManager();
    	Fragment currentFrag = null;
    	// currentShowFragMap holds, per container id, the tag of the fragment last shown there; it
    	// is used to find the fragment to hide.
    	String curShowFrag = currentShowFragMap.get(layoutid);
    	if(!TextUtils.isEmpty(curShowFrag))
    		currentFrag = fm.findFragmentByTag(curShowFrag);
    	
    	// A null fragment changes nothing, neither the screen nor the map.
    	if(frag != null)
    	{
    		FragmentTransaction transaction = fm.beginTransaction();
    		// Example: container A shows tag "home". Calling with a new fragment tagged "me" hides
    		// home, adds me to A and records "me". Switching back finds home already added and
    		// only shows it.
    		if(currentFrag != null && currentFrag != frag)
    			transaction.hide(currentFrag);
    		if(!frag.isAdded())
    			transaction.add(layoutid,frag, tag);
    		else
    			transaction.show(frag);
    		transaction.commit();
    		// Runs the commit at once so isAdded and findFragmentByTag already see this change on
    		// the next call.
    		fm.executePendingTransactions();
    		currentShowFragMap.put(layoutid, tag);
    	}
    }    
    Map<Integer, String> currentShowFragMap = new HashMap<Integer, String>();   
    
    public void sendDataChangeBroadCast(String datachangeType){
    	// Every live BaseActivity, this one included, receives this and acts on the type at its
    	// next resume.
    	Intent intent = new Intent(Intent_DataReceiver);	
		intent.putExtra(IntentParam_DataChangeType, datachangeType);
		this.sendBroadcast(intent);
    }
    
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 10103: QQ分享的请求码
		if (requestCode == 10103) {
            Tencent.onActivityResultData(requestCode,resultCode,data,this);
            // onActivityResultData gets every result for this code, with this activity as the
            // IUiListener for the callbacks below. handleResultData is added only for RESULT_OK.
            if (resultCode == RESULT_OK) {
                Tencent.handleResultData(data, this);
            }
        }
	}

	/**
	 * 当使用QQ分享时,点击取消按钮时触发的回调方法
	 */
	@Override
	public void onCancel() {
		// The toast is posted to the UI thread, whichever thread delivers the callback.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WsUtil.toastUser(BaseActivity.this, "分享被取消");
			}
		});
	}

	/**
	 * 当使用QQ分享时,点击完成按钮时触发的回调方法
	 */
	@Override
	public void onComplete(Object obj) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WsUtil.toastUser(BaseActivity.this, "分享成功");
			}
		});
	}

	/**
	 * 当使用QQ分享出错时,触发的回调方法
	 */
	@Override
	public void onError(final UiError err) {
		// err is final so the Runnable can read its errorCode, which is appended to the message.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WsUtil.toastUser(BaseActivity.this, "分享暂不支持"+" "+err.errorCode);
			}
		});
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		WsUtil.err("BaseActivity onResponse " + baseResp.errCode + "," + baseResp.errMsg);
		// 微博分享结果码: 0 成功, 1 取消, 2 失败
		switch (baseResp.errCode) {
		case 0:
			WsUtil.toastUser(this, "分享成功");
			break;
		case 1:
			WsUtil.toastUser(this, "分享取消");
			break;
		case 2:
			WsUtil.toastUser(this, "分享失败");
			break;
		// Codes other than 0, 1 and 2 land here and still toast a finished message.
		default:
			WsUtil.toastUser(this, "分享完成");
			break;
		}
	}

	//打开slider跳转界面的action的参数名
	public static final String IntentParam_SliderAction = "IntentParam_SliderAction";
	//打开slider界面时候的参数名
	public static final String IntentParam_SliderParams = "IntentParam_SliderParams";
	/**
	 * Values for IntentParam_SliderAction.
	 */
	public static final String SliderActionActivity = "Activity";
	public static final String SliderActionDIYCat = "DIYTuijian";
	public static final String SliderActionSucaiku = "Sucaiku";

	public static final String IntentParam_SucaiType = "IntentParam_SucaiType";

	public static final String IntentParam_SucaiSubType = "IntentParam_SucaiSubType";

	public static final String IntentParam_SucaiSubSubType = "IntentParam_SucaiSubSubType";
	
	public static final String IntentParam_Userpic = "IntentParam_Userpic";

	public static final String IntentParam_Filepath = "IntentParam_Filepath";
	public static final int IntentRequest_Sucai = 11009;
	public static final int IntentRequest_Face = 11010;

	public static final String IntentParam_FaceUsingType = "IntentParam_FaceUsingType";
	public static final String IntentParam_SelectedHeads = "IntentParam_SelectedHeads";
	public static final String IntentParam_FaceActivityFromHead = "IntentParam_FaceActivityFromHead";

	/**
	 * Values for IntentParam_FaceUsingType.
	 */
	public static final String FaceUsingType_Face = "face";
	public static final String FaceUsingType_Body = "body";
	public static final String FaceUsingType_Guzhuang = "guzhuang";

	public static final String IntentParam_Gender = "IntentParams_Gender";
	public static final String IntentParam_RatioType = "IntentParam_RatioType";

	public static final String IntentParam_ShapeScale = "IntentParam_ShapeScale";
	public static final int IntentRequest_OpenWeb= 100012;
	public static final String IntentParam_RefreshTabWebView = "IntentParam_RefreshTabWebView";

	public static final String IntentParam_BitmapPath = "IntentParam_BitmapPath";
	public static final String IntentParam_BitmapAsBg = "IntentParam_BitmapAsBg";
}
