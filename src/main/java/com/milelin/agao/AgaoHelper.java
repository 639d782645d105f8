/*
 * Static helpers shared by the app's screens: they open in-app web pages and other activities
 * through Intents, handle slider link strings, copy bundled assets to local directories on first
 * run, and report downloads to the server. The open* methods put the title and URL into named
 * Intent extras, and some launch for a result so the caller gets control back in onActivityResult.
 * The asset copy runs as a pair, files first and then previews, on a WaitingTask background
 * thread. A SharedPreferences flag that both initCopyAssetsResources and isAssetsResourceExtracted
 * read records that the copy has finished.
 */
package com.milelin.agao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.milelin.base.BaseActivity;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;
import com.milelin.base.bean.BaseBean;
import com.milelin.base.dialog.MiddleConfirmDialog;
import com.milelin.base.net.WsNetInterface;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;

public class AgaoHelper {

	static int memoryCacheHit;
	static int memoryCacheMiss;
	static int memoryCachePut;
	
	static int bitmapCacheHit;
	static int bitmapCacheMiss;
	static int bitmapCachePut;
	
	static int diskCacheHit;
	static int diskCacheMiss;
	static int diskCacheGetFail;
	
	static int stagingAreaHit;
	static int stagingAreaMiss;
	
	/**
	 * Starts WebActivity without waiting for a result; the caller gets no callback when the page
	 * closes.
	 */
	public static void openWebpage(String title, String url, Activity context){
		Intent intent = new Intent();
		intent.setClass(context, WebActivity.class);
		intent.putExtra("IntentParam_Title", title);
		intent.putExtra("IntentParam_URL", url);
		context.startActivity(intent);
	}
	
	public static void openLoginPage(Activity context){
		String title = "";
		// The login page has an empty title and sets the WithoutTitle extra, so it is told apart
		// from ordinary pages by that flag rather than by its title.
		String url = WsNetInterface.mobileLoginUrl(context);
		Intent intent = new Intent();
		intent.setClass(context, WebActivity.class);
		intent.putExtra("IntentParam_Title", title);
		intent.putExtra("IntentParam_URL", url);
		intent.putExtra("IntentParam_WithoutTitle", true);  //不要标题
		context.startActivity(intent);
	}
	
	public static void openSettingPage(Activity context){
		String title = "设置";
		String url = WsNetInterface.mobileSettingUrl(context);
		Intent intent = new Intent();
		intent.setClass(context, WebActivity.class);
		intent.putExtra("IntentParam_Title", title);
		intent.putExtra("IntentParam_URL", url);
		intent.putExtra("IntentParam_isSettingPage", true);  //是设置页面
		// Launched for a result with the shared IntentRequest_OpenWeb code, so the calling
		// activity's onActivityResult runs when the setting page closes.
		context.startActivityForResult(intent,BaseActivity.IntentRequest_OpenWeb);
	}
	
	public static void openFavoredPage(Activity context){
		String title = "赞过";
		String url = WsNetInterface.mobileFavoredUrl(context);
		Intent intent = new Intent();
		// Uses FavoredWebActivity instead of the generic WebActivity, while passing the same two
		// extras.
		intent.setClass(context, FavoredWebActivity.class);
		intent.putExtra("IntentParam_Title", title);
		intent.putExtra("IntentParam_URL", url);
		context.startActivityForResult(intent,BaseActivity.IntentRequest_OpenWeb);
	}
	
	public static void openHeadSelectPage(Activity context){
		String title = "选择头像";
		String url = WsNetInterface.mobileHeadSelectUrl(context);
		Intent intent = new Intent();
		intent.setClass(context, WebActivity.class);
		intent.putExtra("IntentParam_Title", title);
		intent.putExtra("IntentParam_URL", url);
		// Uses WebActivity's own IntentRequest_SelectHead code instead of IntentRequest_OpenWeb,
		// so the caller can tell a head-picture result from other web-page results.
		context.startActivityForResult(intent,WebActivity.IntentRequest_SelectHead);
	}
	
	public static void opensetdetailPage(Activity context){
		String title = "修改资料";
		String url = WsNetInterface.mobileSetDetailUrl(context);
		Intent intent = new Intent();
		intent.setClass(context, WebActivity.class);
		intent.putExtra("IntentParam_Title", title);
		intent.putExtra("IntentParam_URL", url);
		context.startActivityForResult(intent,BaseActivity.IntentRequest_OpenWeb);
	}
	
	public static void opensharePage(Activity context,String sharepic,String mobKey){
		String title = "分享发布";
		Intent intent = new Intent();
		intent.setClass(context, NewShareActivity.class);
		intent.putExtra("IntentParam_Title", title);
		intent.putExtra("IntentParam_ShareFile", sharepic);
		context.startActivity(intent);
		
		// The analytics event is sent after startActivity returns, with the key the caller chose,
		// so each entry point can be counted separately.
		MobclickAgent.onEvent(context, mobKey);
	}
	
	public static void openFeedbackPage(Activity context){
		FeedbackAgent agent = new FeedbackAgent(context);
		agent.startFeedbackActivity();
	}
	
	/**
	 * The dialog only offers login; pressing its button opens the login page with the same
	 * activity, and dismissing the dialog does nothing.
	 */
	public static void opengologindlg(final Activity context){
		MiddleConfirmDialog dialog = new MiddleConfirmDialog(
				context,
				"尚未登录，立即登录参与互动分享？",
				"登录",new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openLoginPage( context);
					}
				});
		dialog.show();
	}
	
	
	/**
	 * For each of the seven category folders, each plain file is copied into that category's
	 * "_pre" download directory under its own name. Each subfolder becomes a download directory
	 * named after it, and its files get ".sc" appended. Each copied file's modification time is
	 * set to now. An IOException while listing one category skips the rest of that category but
	 * not the later ones, and a failed subfolder listing skips only that subfolder.
	 */
	private static void copyAssetsSucaiFiles(Activity activity){
		String[] copyAssetsFolders = new String[]{  "hair",   //头发
				                                    "addition",   //配饰
				                                    "bg",   //背景
				                                    "border",   //边框
				                                    "person",
				                                    "word",  
				                                    "sticker"
		                                           };
		AssetManager am = activity.getAssets();
		for(int p = 0; p < copyAssetsFolders.length; p ++){
			try {
				String[] files = am.list(copyAssetsFolders[p]);
				// The "_pre" directory receives the top-level files, so a real subfolder named
				// "_pre" would share it.
				File predstdir = AgaoConfig.sucaiDownloadDir(activity, copyAssetsFolders[p], "_pre");
				for(String filename : files){
					File dstfile = new File(predstdir, filename);
					String assetspath = copyAssetsFolders[p] + File.separator + filename;
					// Folder detection goes through WsUtil because AssetManager.list alone does
					// not separate an empty folder from a file.
					boolean isfolder = WsUtil.isAssetsPathAFolder(activity, assetspath, false);
					if(isfolder){
						try {
							String[] subfiles = am.list(assetspath);
							File dstdir = AgaoConfig.sucaiDownloadDir(activity, copyAssetsFolders[p], filename);
							for(String subfilename : subfiles){
								File dstsubfile = new File(dstdir, subfilename+".sc");
								String assetsfile = assetspath + File.separator + subfilename;
								boolean result = WsUtil.copyAssetsFile(am, assetsfile, dstsubfile);
								// Copy and timestamp results are only logged; a failed copy does
								// not stop the loop or reach the caller.
								WsUtil.err("copyAssetsFile " + assetsfile + " -> " + dstsubfile.getAbsolutePath() + "; " + result);
								result = dstsubfile.setLastModified(System.currentTimeMillis());
								WsUtil.err("set " + dstsubfile.getAbsolutePath() + " lastModeified date " + result);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else{
						boolean result = WsUtil.copyAssetsFile(am, assetspath, dstfile);
						WsUtil.err("copyAssetsFile " + assetspath + " -> " + dstfile.getAbsolutePath() + "; " + result);
						result = dstfile.setLastModified(System.currentTimeMillis());
						WsUtil.err("set " + dstfile.getAbsolutePath() + " lastModeified date " + result);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Same walk as copyAssetsSucaiFiles, but it reads from the "sucaipreview/" asset tree and
	 * writes into the preview directories. For example, "sucaipreview/hair/x/1.png" ends up as
	 * "1.png.sc" inside the hair preview directory for "x". A top-level file keeps its name with
	 * no ".sc" suffix.
	 */
	public static void copyAssetsSucaiPreviews(Activity activity){
		String[] copyAssetsFolders = new String[]{  "hair",   //头发
				                                    "addition",   //配饰
				                                    "bg",   //背景
				                                    "border",   //边框
				                                    "person",
				                                    "word",  
				                                    "sticker"
		                                           };
		// The prefix ends in "/" because it is joined directly to the category name, as in
		// "sucaipreview/bg".
		String previewPrefix = "sucaipreview/";
		AssetManager am = activity.getAssets();
		for(int p = 0; p < copyAssetsFolders.length; p ++){
			try {
				String[] files = am.list(previewPrefix + copyAssetsFolders[p]);
				File predstdir = AgaoConfig.sucaiPreviewDirWithSucaitype(activity, copyAssetsFolders[p], "_pre");
				for(String filename : files){
					File dstfile = new File(predstdir, filename);
					String assetspath = previewPrefix + copyAssetsFolders[p] + File.separator + filename;
					boolean isfolder = WsUtil.isAssetsPathAFolder(activity, assetspath, false);
					if(isfolder){
						try {
							String[] subfiles = am.list(assetspath);
							File dstdir = AgaoConfig.sucaiPreviewDirWithSucaitype(activity, copyAssetsFolders[p], filename);
							for(String subfilename : subfiles){
								File dstsubfile = new File(dstdir, subfilename+".sc");
								String assetsfile = assetspath + File.separator + subfilename;
								boolean result = WsUtil.copyAssetsFile(am, assetsfile, dstsubfile);
								WsUtil.err("copyAssetsFile " + assetsfile + " -> " + dstsubfile.getAbsolutePath() + "; " + result);
								result = dstsubfile.setLastModified(System.currentTimeMillis());
								WsUtil.err("set " + dstsubfile.getAbsolutePath() + " lastModeified date " + result);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else{
						boolean result = WsUtil.copyAssetsFile(am, assetspath, dstfile);
						WsUtil.err("copyAssetsFile " + assetspath + " -> " + dstfile.getAbsolutePath() + "; " + result);
						result = dstfile.setLastModified(System.currentTimeMillis());
						WsUtil.err("set " + dstfile.getAbsolutePath() + " lastModeified date " + result);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * 判断资源是否初始化
	 * 
	 * @param activity
	 * @return
	 */
	public static boolean isAssetsResourceExtracted(Activity activity){
		// Reads the same key that initCopyAssetsResources sets after its copy; the two key strings
		// must stay identical.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		return sp.getBoolean( "InitAssetsExtratedKey", false);
	}
	
	/**
	 * Does nothing once the flag is set. Otherwise it copies files and then previews on a
	 * background thread. The flag is written only in onPostExecute, so if the process dies
	 * mid-copy, the next call repeats the whole copy and overwrites what is already there.
	 */
	public static void initCopyAssetsResources(final Activity activity){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean extrated = sp.getBoolean( "InitAssetsExtratedKey", false);
		if(!extrated){
			WaitingTask<Integer> task = new WaitingTask<Integer>(activity, "初始化资源，请稍候..") {
				@Override
				protected Integer doInBackground(Integer... params) {
					copyAssetsSucaiFiles(activity);
					copyAssetsSucaiPreviews(activity);
					// The result is unused; returning null is enough to reach onPostExecute.
					return null;
				}
				
				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
					SharedPreferences.Editor ed = sp.edit();
					ed.putBoolean("InitAssetsExtratedKey", true);
					// commit writes synchronously on the UI thread, so the flag is stored before
					// any later check reads it.
					ed.commit();
				}
			};
			task.needshowprogress = false;
			task.execute(0);
		}
	}
	
	/**
	 * Returns {width, height} in pixels from the current display metrics.
	 */
	public static int[] getDeviceScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        int h_screen = dm.heightPixels;
        int[] size = new int[2];
        size[0] = w_screen;
        size[1] = h_screen;
        return size;
    }
	
	/**
	 * Separator goes only between elements: {"a","b","c"} with "," gives "a,b,c", one element
	 * gives it unchanged, an empty array gives "".
	 */
	public static String joinStringArray(String[] array, String joinwith) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; ++i) {
            sb.append(array[i]);

            if(i < array.length - 1) {
                sb.append(joinwith);
            }
        }
        return sb.toString();
    }
	
	public static void outputImageTrackInfo(){
	}
	
	/**
	 * Empty or null paths do nothing. Paths starting with "http" open in WebActivity. Paths
	 * starting with "Meimeng" are parsed as commands, and anything else is ignored.
	 */
	public static void sliderJump(Activity activity, String topath, String title) {
		if(!TextUtils.isEmpty(topath)) {
			if(topath.startsWith("http")) {
				openWebpage(title, topath, activity);
			}
			else if(topath.startsWith("Meimeng")) {  // 首页轮播图跳转flag
				String cmd = topath.substring("Meimeng".length()+3);
				String[] vals = cmd.split("\\/");
				
				if(TextUtils.equals(vals[0], "DIYTuijian")) {
					// Too few segments means no navigation at all; the editor gets the action name
					// plus the remaining segments joined with commas, here "hair,12".
					if(vals.length >=3) {
						String catname = vals[1];
						String subcatid  = vals[2];
 
						Intent intent = new Intent();
						intent.setClass(activity, ImageEditActivity.class);
						intent.putExtra("IntentParam_SliderAction", vals[0]);
						intent.putExtra("IntentParam_SliderParams", catname + "," + subcatid);
						activity.startActivity(intent);
					}
				}
				else if(TextUtils.equals(vals[0], "Sucaiku")) {
					// Sucaiku needs a category, subcategory and sub-subcategory, so four segments;
					// three are passed as "cat,sub,subsub".
					if(vals.length >= 4) {
						String catname = vals[1];
						String subcatid  = vals[2];
						String subsubcatid = vals[3];

						Intent intent = new Intent();
						intent.setClass(activity, ImageEditActivity.class);
						intent.putExtra("IntentParam_SliderAction", vals[0]);
						intent.putExtra("IntentParam_SliderParams", catname + "," + subcatid + "," + subsubcatid);
						activity.startActivity(intent);
					}
				}
				else if(TextUtils.equals(vals[0], "Activity")) {
					if(vals.length > 1) {
						PackageManager pm = activity.getPackageManager();
						String activityName = null;
						try {
							// Searches this app's own declared activities. vals[1] matches either
							// a full class name or just its last dot segment, so "WebActivity"
							// resolves to the full declared name. The first match wins.
							ActivityInfo[] list = pm.getPackageInfo(activity.getPackageName(),PackageManager.GET_ACTIVITIES).activities;
							for(ActivityInfo activityInfo : list) {
								if(TextUtils.equals(activityInfo.name, vals[1])) {
									activityName = vals[1];
									break;
								}
								else if(activityInfo.name != null) {
									String[] pkgarray = activityInfo.name.split("\\.");
									if(pkgarray.length > 0 && TextUtils.equals(pkgarray[pkgarray.length-1], vals[1])) {
										activityName = activityInfo.name;
										break;
									}
								}
							}
						}
						catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						
						// activityName stays null if the lookup throws or nothing matches, and
						// then nothing is started.
						if(!TextUtils.isEmpty(activityName)) {
							Intent intent = new Intent();
							intent.setClassName(activity, activityName);
							activity.startActivity(intent);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Fire-and-forget GET that adds to a download counter for the given uuid. Server rejection,
	 * read from BaseBean's result flag, and transport failure are both only logged, and nothing
	 * reaches the caller.
	 */
	public static void addSucaiDownloadCount(final Context context,final String uuid) {
		RequestParams params = new RequestParams("uuid", uuid);
		WsNetInterface.get_req(context, "/api/addsucaidownloadcount", params, new WsNetInterface.AsyncStringHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				BaseBean b = new BaseBean(content);
				if(b.isResultSuccess()) {
					WsUtil.err("addsucaidownloadcount " + uuid +" success!");
				}
				else {
					WsUtil.err("addsucaidownloadcount " + uuid + " failed for: " + b.getShowTip());
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
				WsUtil.err("addsucaidownloadcount " + uuid + " failed!");
			}
		});
	}
}
