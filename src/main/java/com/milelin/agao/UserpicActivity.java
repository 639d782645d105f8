/*
 * Shows one shared photo in detail: the poster's rounded head image, name, time, caption, full
 * picture, like and comment counts, a row of heads of users who liked it, and a web page of
 * comments below. The photo arrives as a string in the launching Intent, written by
 * gotoUserpicActivity and parsed back in getUserPicFromIntent. onCreate fills the views from it
 * and starts refreshFavoredUsers, which fetches the list of likers over the network. Tapping like
 * sends a toggle request, writes the returned state back into the same UserPic, redraws the like
 * label and fetches the likers again. Tapping share builds an ordered JSON array for ShareDialog.
 */
package com.milelin.agao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;
import com.milelin.agao.beans.AppData;
import com.milelin.agao.beans.FavorRet;
import com.milelin.agao.beans.UserPic;
import com.milelin.agao.beans.Userpicfavors;
import com.milelin.agao.beans.WsUser;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.agao.imageloader.AbsImageLoaderAdapter;
import com.milelin.agao.imageloader.ImageLoadOption;
import com.milelin.base.BaseActivity;
import com.milelin.base.DisplayUtil;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;
import com.milelin.base.net.WsNetInterface;
import com.milelin.base.views.FitWidthImageView;
import com.milelin.base.webview.WsWebViewClient;
import com.milelin.base.webview.WsWebViewLayout;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;

/**
 *			用户分享图片的详细显示，包括网页评论等
 *
 */
public class UserpicActivity extends BaseActivity implements View.OnClickListener {
	
	
	TitleFrag titleFrag;
	
	UserPic userpic;
	
	ImageView headImageView;
	TextView titleTextView;
	TextView timeTextView;
	FitWidthImageView mainImageView;

	TextView favorTextView;
	TextView commentTextView;
	TextView shareTextView;
	
	TextView contentTextView;
	
	TextView favoredCountTextView;
	LinearLayout favoredUserLayout;
	/**
	 * Most liker heads that fit on one row; set once in onCreate from the screen width and never
	 * above 30.
	 */
	int maxfavoredheadcount;
	/**
	 * Shared layout params for every liker head: 36dp wide, parent height and a 10dp right gap.
	 */
	LinearLayout.LayoutParams favoredheadlp;
	/**
	 * Head views inflated so far, kept across refreshes so that a later refresh reuses them
	 * instead of inflating new ones; the list only grows, up to the largest row shown.
	 */
	ArrayList<ImageView> favoredHeadImageViews;
	WsWebViewLayout weblayout;
	
	ScrollView scrollview;
	
	/**
	 * Rebuilds userpic from the string extra; returns false and leaves userpic unset when the
	 * extra is absent.
	 */
	boolean getUserPicFromIntent()
	{
		Intent intent = getIntent();
		String userpicstr = intent.getStringExtra("IntentParam_Userpic");
		boolean ret = false;
		if(userpicstr != null)
		{
			ret = true;
			userpic = new UserPic(userpicstr);
		}
		return ret;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userpic_layout);
		
		// Nothing below can run without a photo. Calling finish() inside onCreate makes the system
		// skip onStart and onResume, so onResume never reads the unset userpic.
		boolean res = getUserPicFromIntent();
		if(! res)
		{
			WsUtil.toastUser(this, "数据错误，请重试");
			finish();
			return;
		}
				
		titleFrag = (TitleFrag) this.getFragmentManager().findFragmentById(R.id.title_frag);
		titleFrag.titleTextView.setText("详情");
		
		scrollview = (ScrollView) findViewById(R.id.scrollview);
		scrollview.scrollTo(0, 0);
		headImageView = (ImageView) findViewById(R.id.userpic_item_head);
		titleTextView = (TextView) findViewById(R.id.userpic_item_title);
		timeTextView = (TextView) findViewById(R.id.userpic_item_time);
		mainImageView = (FitWidthImageView) findViewById(R.id.userpic_item_mainimg);
		favorTextView = (TextView) findViewById(R.id.userpic_item_favor);
		commentTextView = (TextView) findViewById(R.id.userpic_item_comment);
		shareTextView = (TextView) findViewById(R.id.userpic_item_share);
		
		contentTextView = (TextView) findViewById(R.id.userpic_item_content);
		
		favoredCountTextView = (TextView)findViewById(R.id.favored_count);
		favoredUserLayout = (LinearLayout)findViewById(R.id.favored_user_layout);
		weblayout = (WsWebViewLayout) findViewById(R.id.userpic_webview);
		
		favorTextView.setOnClickListener(this);
		
		shareTextView.setOnClickListener(this);
		
		// Pull-to-refresh is switched off on the comment web view; the page is loaded here and
		// again in onResume.
		weblayout.webview.setMode(PullToRefreshBase.Mode.DISABLED);
		String comment_url = WsNetInterface.mobilePicComment(userpic.uuid, this);
		weblayout.webview.getRefreshableView().loadUrl(comment_url);
		
		Drawable drawable = null;
		
		titleTextView.setText(userpic.getUsername());
		timeTextView.setText(userpic.ctime);
		// A photo the current user already liked shows a fixed label and the selected icon;
		// otherwise the label shows the count, e.g. favorcount 12 gives "12 赞".
		if(userpic.isFavored())
		{
			favorTextView.setText("已赞");
			drawable = getResources().getDrawable(R.drawable.icon_favor_select);
		}
		else
		{
			favorTextView.setText(userpic.favorcount+" 赞");
			drawable = getResources().getDrawable(R.drawable.icon_favor);
		}
		
		
		favorTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		
		commentTextView.setText(userpic.commentcount + " 评论");
		commentTextView.setOnClickListener(this);
		contentTextView.setText(userpic.name);
		
		DisplayUtil.getDisplayWidthColumnPixels(this, 1);
		
		String picurl = WsNetInterface.fixRelativeUrl(userpic.picurl);
		String thumburl = WsNetInterface.fixRelativeUrl(userpic.thumburl);
		AbsImageLoaderAdapter imageloader = AbsImageLoaderAdapter.createLoaderAdapter(this);
		imageloader.displayImage(this, mainImageView, picurl, 1);
		
		String headurl = WsNetInterface.fixRelativeUrl(userpic.uhead);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 24dp in pixels for the head image corners, e.g. density 2.0 gives 48.
		int rad = (int)(dm.density*24);
		// rounded-corner head image
		ImageLoadOption option = ImageLoadOption.option(this, 6);
		option.cornerRadius = rad;
		imageloader.displayImage(this, headImageView, headurl, option);
		
		favoredHeadImageViews = new ArrayList<ImageView>();
		// Each head takes 46dp (36dp wide plus a 10dp margin) after 58dp of the width is set
		// aside. For example, 1080px at density 3 gives 1080 - 174 = 906, and 906 / 138 = 6.56;
		// the compound division casts back to int, so 6 heads fit.
		maxfavoredheadcount = (int)(dm.widthPixels - 58*dm.density);
		maxfavoredheadcount /= 46*dm.density;
		maxfavoredheadcount = Math.min(maxfavoredheadcount, 30);
		int headwidth = (int) (dm.density*36);
		// All heads share this one params object.
		favoredheadlp = new LinearLayout.LayoutParams(headwidth, LinearLayout.LayoutParams.MATCH_PARENT);
		favoredheadlp.rightMargin = (int) (dm.density*10);
		// Must come after favoredHeadImageViews, maxfavoredheadcount and favoredheadlp are set,
		// because the response handler reads all three.
		refreshFavoredUsers();
	}
	
	@SuppressLint("InflateParams")
	void refreshFavoredUsers()
	{
		// Fetches the likers of this photo; the callback fills the count label and the head row,
		// or toasts the server's tip or a network error.
		String apiurl = "/api/picfavors/"+userpic.uuid;
		RequestParams params = new RequestParams();
		WsNetInterface.get_req(this, apiurl, params, new WsNetInterface.AsyncStringHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				Userpicfavors uff= new Userpicfavors(responseString);
				if(uff.isResultSuccess())
				{
					// The label shows the full count from the server, while at most
					// maxfavoredheadcount heads are drawn below it.
					favoredCountTextView.setText(""+uff.count);
					LayoutInflater layoutInflater = LayoutInflater.from(UserpicActivity.this);
					// Cached heads must be detached first, because adding a view that still has a
					// parent throws IllegalStateException.
					favoredUserLayout.removeAllViews();
					
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					int rad = (int)(dm.density*24);
					@SuppressWarnings("deprecation")
					DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheOnDisk(true).imageScaleType(ImageScaleType.NONE)
					.bitmapConfig(Bitmap.Config.ARGB_8888)
					.displayer(new RoundedBitmapDisplayer(rad))
					.build();
					
					if(uff.users != null && uff.users.size() > 0)
					{
						// Caps the row at what fits, e.g. 20 likers with room for 6 draws 6; a
						// null or empty list leaves the row empty.
						final int size = Math.min(uff.users.size(), maxfavoredheadcount);
						for(int i = 0; i < size; ++i)
						{
							// reuse head views created by earlier refreshes
							ImageView iview;
							if(i < favoredHeadImageViews.size())
							{
								iview = favoredHeadImageViews.get(i);
							}
							else
							{
								iview = (ImageView)layoutInflater.inflate(R.layout.favor_user_head_imageview, null);
								favoredHeadImageViews.add(iview);
							}
							
							// Every head is added with the one shared params object, so all heads
							// get the same size and gap.
							favoredUserLayout.addView(iview, favoredheadlp);
							
							WsUser wsuser = uff.users.get(i);
							String headurl = WsNetInterface.fixRelativeUrl(wsuser.head_pic);
							AbsImageLoaderAdapter imageloader = AbsImageLoaderAdapter.createLoaderAdapter(UserpicActivity.this);
							ImageLoadOption op = ImageLoadOption.option(UserpicActivity.this, 6);
							op.cornerRadius = rad;
							imageloader.displayImage(UserpicActivity.this, iview, headurl, op);
						}
					}
				} else {
					WsUtil.toastUser(UserpicActivity.this, uff.getShowTip());
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				WsUtil.toastUser(UserpicActivity.this, "网络连接失败");
			}
		});
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if(id == R.id.userpic_item_favor)
		{
			// The callback writes back into this same object, so afterwards userpic also holds the
			// new liked state and count.
			final UserPic pic = userpic;
			AppData appdata = AgaoConfig.getAppdata(this);
			// Liking needs a logged-in session; otherwise the login dialog opens and no request is
			// sent.
			if(appdata.isUserLogin())
			{
				// The wait dialog is dismissed on both the success and the failure path.
				final Dialog dlg = WaitingTask.showWait(this, "请稍候..");
				WsWebViewClient.triggerpicfavor(this, pic.uuid, appdata.user.session, new WsNetInterface.AsyncStringHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						 dlg.dismiss();
						 final FavorRet ff = new FavorRet(responseString);
						 if(ff.isResultSuccess())
						 {
							 pic.favored = ff.favored;
							 pic.favorcount = ff.favorcount;
							 // The clicked view is the like label itself, since only
							 // userpic_item_favor reaches this branch.
							 TextView tv = (TextView) view;
							 Drawable drawable = null;
							 if(pic.isFavored())
							 {
								 drawable = getResources().getDrawable(R.drawable.icon_favor_select);
							 }
							 else
							 {
								 drawable = getResources().getDrawable(R.drawable.icon_favor);
							 }
							 tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
							 tv.setText(pic.favorcount+"  赞");
							 // Toggling the like changes the likers list, so it is fetched again
							 // to add or drop the current user's head.
							 refreshFavoredUsers();
						 } else {
							 WsUtil.toastUser(UserpicActivity.this, ff.getShowTip());
						 }
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable) {
						 dlg.dismiss();
						 WsUtil.toastUser(UserpicActivity.this, "网络连接失败");
					}
				});
			}
			else 
			{
				AgaoHelper.opengologindlg(this);
			}
		}
		else if(id == R.id.userpic_item_share)
		{
			UserPic pic =  userpic;
			// Array order for ShareDialog: an empty first entry, the caption (or a default line
			// when the caption is empty), a title with the poster's name, the photo's web page
			// link, then the absolute thumbnail and full image URLs.
			JSONArray array = new JSONArray();
			array.put("");
			if(TextUtils.isEmpty(pic.name))
			{
				array.put("我用美梦相机拍了一张照片~");
			}
			else 
			{
				array.put(pic.name);
			}
			array.put("来自 美梦相机 "+pic.getUsername()+" 的图片分享");
			array.put("http://m.photoapp.example/mobile/picdetail/"+pic.uuid);
			array.put(WsNetInterface.fixRelativeUrl(pic.thumburl));
			array.put(WsNetInterface.fixRelativeUrl(pic.picurl));
			ShareDialog dlg = new ShareDialog(this, array);
			dlg.show();
		}
		else if(id == R.id.userpic_item_comment)
		{
			AppData appdata = AgaoConfig.getAppdata(this);
			// The comment label only points to the comment box: logged-out users get the login
			// dialog, while logged-in users get a toast and the label is hidden.
			if(! appdata.isUserLogin())
			{
				AgaoHelper.opengologindlg(this);
			}
			else 
			{
				WsUtil.toastUser(this, "请在下面的评论框输入内容进行评论");
				commentTextView.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and on every return to the activity, so the comment page is reloaded
		// each time and the comment label's visibility follows the current login state.
		String comment_url = WsNetInterface.mobilePicComment(userpic.uuid, this);
		weblayout.webview.getRefreshableView().loadUrl(comment_url);
		AppData appdata = AgaoConfig.getAppdata(this);
		if(appdata.isUserLogin())
		{
			commentTextView.setVisibility(View.GONE);
		}
		else 
		{
			commentTextView.setVisibility(View.VISIBLE);
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Serialises the photo with toString under the same extra key that getUserPicFromIntent reads
	 * back through the UserPic(String) constructor.
	 */
	public static void gotoUserpicActivity(Activity context,UserPic pic)
	{
		Intent intent = new Intent();
		intent.setClass(context, UserpicActivity.class);
		intent.putExtra("IntentParam_Userpic", pic.toString());
		context.startActivity(intent);
	}
	
	
}
