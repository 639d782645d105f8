/*
 * Shows the signed-in member's homepage: a header with avatar, nickname, gender icon and counts,
 * above a pull-to-refresh list of that member's pictures. refresh fetches the homepage for the
 * session into homepageBean, which both the header updater and the inner adapter read. loadMore
 * appends further pages of pictures to that same list, and deletePic posts a removal and then
 * refreshes. The list's pull mode gates paging: pull-up is switched on after a successful refresh
 * and off again when a page comes back empty.
 */
package com.milelin.agao.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.milelin.agao.AgaoHelper;
import com.milelin.agao.ConfirmDialog;
import com.milelin.agao.R;
import com.milelin.agao.UserpicActivity;
import com.milelin.agao.beans.HomepageBean;
import com.milelin.agao.beans.UserPic;
import com.milelin.agao.beans.UserPicSlideList;
import com.milelin.agao.beans.WsUser;
import com.milelin.agao.imageloader.AbsImageLoaderAdapter;
import com.milelin.agao.imageloader.ImageLoadOption;
import com.milelin.base.AbsViewHolderAdapter;
import com.milelin.base.AbsViewHolderAdapter.ViewHolder;
import com.milelin.base.WsUtil;
import com.milelin.base.bean.BaseBean;
import com.milelin.base.dialog.MiddleConfirmDialog;
import com.milelin.base.net.WsNetInterface;
import com.milelin.base.views.FitWidthImageView;

import org.apache.http.Header;

public class MemcenterNativeFrag extends Fragment 
	implements OnScrollListener ,OnClickListener
{

	/**
	 * Sent as the "page" parameter by loadMore. Every successful refresh sets it to 1 and every
	 * non-empty appended page adds one, so the first pull-up asks for page 1 and a successful
	 * append makes it 2.
	 */
	int loadedpage;
	
	PullToRefreshListView sucaiListview;
	
	MemSucaiAdapter sucaiAdapter;

	/**
	 * Null until the first refresh succeeds. It is replaced as a whole by each successful refresh
	 * and extended in place by loadMore. getCount returns 0 while it is null, so rows are only
	 * bound once it is set.
	 */
	HomepageBean homepageBean;
	
	/**
	 * Cached inflated layout. onCreateView builds views only while this is null, so the fragment
	 * keeps the same list, header and adapter when its view is recreated.
	 */
	View rootView;

	ImageView headImageView;
	TextView infoTextView;
	TextView zpTextView;
	TextView bzTextView;
	View settingView;
	View emptyView;
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		if (rootView == null)
		{
			View view = inflater.inflate(R.layout.homepage_native_layout, null);
			
			sucaiListview = (PullToRefreshListView)view.findViewById(R.id.mem_listview);
			// Pull-up starts disabled because loadMore has nothing to extend until a refresh
			// succeeds and switches the mode to BOTH.
			sucaiListview.setMode(Mode.PULL_FROM_START);
			sucaiListview.setOnRefreshListener(new OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					
					refresh(getActivity(), true);
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					
					loadMore();
				}
			});
			
			ListView listview = sucaiListview.getRefreshableView();
			listview.setOnScrollListener(this);
			
			View headerView = inflater.inflate(R.layout.homepage_header_layout, null);
			headImageView = (ImageView)headerView.findViewById(R.id.mem_head_iv);
			infoTextView = (TextView)headerView.findViewById(R.id.mem_head_info);
			zpTextView = (TextView)headerView.findViewById(R.id.mem_top_zp_tv);
			bzTextView = (TextView)headerView.findViewById(R.id.mem_top_bz_tv);
			emptyView = headerView.findViewById(R.id.mem_emptyview);
			settingView = headerView.findViewById(R.id.mem_setting_tv);
			settingView.setOnClickListener(this);
			View backView = headerView.findViewById(R.id.mem_back_view);
			backView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {

					if (getActivity() != null)
					{
						getActivity().onBackPressed();
					}
				}
			});
			
			headImageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {

					// The avatar tap does something only when the user's name equals the fixed
					// string below. In that case it shows a dialog with the app's version code,
					// version name and channel code; for any other user the tap does nothing.
					if (homepageBean != null && homepageBean.user != null)
					{
						WsUser user = homepageBean.user;
						if (TextUtils.equals(user.name, "xx@xx.xx"))
						{
							String info = "信息：";
							info += "version(" + WsUtil.getVersionCode(MemcenterNativeFrag.this.getActivity()) 
									+ "," + WsUtil.getVersionName(MemcenterNativeFrag.this.getActivity()) + ")";
							info += "；channel: " + WsUtil.getChannelCode(MemcenterNativeFrag.this.getActivity());
							
							MiddleConfirmDialog dlg = new MiddleConfirmDialog(MemcenterNativeFrag.this.getActivity()
									, info
									, "确定", null);
							dlg.show();
						}
					}
				}
			});
			
			// As a ListView header it scrolls with the pictures. The adapter stores its own row
			// index in view tags, so the header's extra list position never shifts which picture a
			// click reaches.
			listview.addHeaderView(headerView);
			sucaiAdapter = new MemSucaiAdapter(getActivity());
			sucaiListview.setAdapter(sucaiAdapter);
			
			rootView = view;
		}
		
		// Runs on every view creation, including when the cached rootView is returned, so the page
		// reloads each time the fragment's view is shown again.
		refresh(getActivity(), false);
		
		return rootView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// On first attach the views do not exist yet, so refresh finds sucaiAdapter null and does
		// nothing. On a later attach with cached views it starts a reload.
		refresh(activity, false);
	}
	
	/**
	 * Fills the header from homepageBean and toggles the empty-state view. It does nothing once
	 * the fragment is detached, since the image loader needs the activity.
	 */
	void updateTopInfo()
	{
		if (getActivity() != null)
		{
			if (homepageBean != null && homepageBean.user != null)
			{
				WsUser user = homepageBean.user;
				
				String headurl = WsNetInterface.fixRelativeUrl(user.head_pic);
				AbsImageLoaderAdapter loader = AbsImageLoaderAdapter.createLoaderAdapter(getActivity());
				ImageLoadOption op = ImageLoadOption.option(getActivity(), 6);
				op.cornerRadius = 800;
				loader.displayImage(getActivity(), headImageView, headurl, op);
				
				infoTextView.setText(user.nickname);
				infoTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, user.getGenderResId(), 0);
				
				zpTextView.setText(user.piccount + "\n作品");
				bzTextView.setText(user.favorcount + "\n被赞");
			}
			
			// The empty view shows for a null bean, a null list or a list of size 0, and hides
			// once at least one picture exists.
			if (homepageBean != null && homepageBean.pics != null && homepageBean.pics.size() > 0)
			{
				emptyView.setVisibility(View.GONE);
			}
			else
			{
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Reloads the first page for the current session and replaces all data. The guard skips the
	 * request until onCreateView has built the list and adapter. showToast is true only for a
	 * user's pull-down, so automatic reloads stay silent.
	 */
	public void refresh(final Activity activity, final boolean showToast)
	{
		if(sucaiAdapter != null && sucaiListview != null){
		
			String session = WsNetInterface.getSession(activity);
			RequestParams params = new RequestParams();
					
			final String path = "/api/homepage/" + session;
			
			WsNetInterface.get_req(getActivity(), path, params, new WsNetInterface.AsyncStringHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, String content) {

					HomepageBean list = new HomepageBean(content);
					
					if (list.isResultSuccess())
					{
						if (showToast)
						{
							WsUtil.toastUser(activity, "刷新成功");
						}
						
						loadedpage = 1;
						homepageBean = list;
						
						updateTopInfo();
						
						sucaiAdapter.notifyDataSetChanged();
						// Pull-up is enabled only here, after a bean exists for loadMore to append
						// to.
						sucaiListview.setMode(Mode.BOTH);
					}
					else
					{
						if (getActivity() != null)
						{
							WsUtil.toastUser(activity, list.getShowTip());
						}
					}
					
					// Ends the pull indicator for server-rejected results as well as accepted
					// ones; the failure path below does the same, so the spinner never stays on.
					sucaiListview.onRefreshComplete();
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String content, Throwable throwable) {

					if (getActivity() != null)
					{
						WsUtil.toastUser(activity, "网络连接失败");
					}
					
					sucaiListview.onRefreshComplete();
				}
			});
		}
	}

	/**
	 * Requests page loadedpage from the same endpoint and appends its pictures to
	 * homepageBean.pics. Without a loaded bean it only ends the pull indicator, so the list does
	 * not stay stuck in its loading state.
	 */
	public void loadMore()
	{
		if (homepageBean == null)
		{
			sucaiListview.onRefreshComplete();
			
			return;
		}
		
		String session = WsNetInterface.getSession(getActivity());
		RequestParams params = new RequestParams();
		
		final String path = "/api/homepage/" + session;
		params.put("page", "" + loadedpage);
		
		WsNetInterface.get_req(getActivity(), path, params, new WsNetInterface.AsyncStringHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {

				sucaiListview.onRefreshComplete();
				
				UserPicSlideList list = new UserPicSlideList(content);
				
				if (list.isResultSuccess())
				{
					if (list.pics != null && list.pics.size() > 0)
					{
						// The append and the page increment both happen only when the current list
						// already holds pictures.
						if (homepageBean.pics != null && homepageBean.pics.size() > 0)
						{
							homepageBean.pics.addAll(list.pics);
							
							// loadedpage advances only after a non-empty page is appended. A
							// failed or rejected request therefore asks for the same page again on
							// the next pull-up.
							loadedpage ++;
							sucaiAdapter.notifyDataSetChanged();
						}
					}
					else
					{
						sucaiListview.setMode(Mode.PULL_FROM_START); // 到底之后不让拉取
					}
				}
				else
				{
					if (getActivity() != null)
					{
						WsUtil.toastUser(getActivity(), list.getShowTip());
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String content, Throwable throwable) {

				if (getActivity() != null)
				{
					WsUtil.toastUser(getActivity(), "网络连接失败");
				}
				
				sucaiListview.onRefreshComplete();
			}
		});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		
	}

	/**
	 * Handles only the header's settings entry. The back view and the avatar have their own
	 * listeners.
	 */
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.mem_setting_tv)
		{
			// 跳转至设置页
			AgaoHelper.openSettingPage(getActivity());
		}
	}
	
	/**
	 * Posts the picture's uuid, plus the session when one exists, to the delete endpoint. On
	 * success it does a silent full refresh instead of removing the row locally, so both the
	 * header counts and the list are reloaded from the server.
	 */
	void deletePic(UserPic pic)
	{
		String session = WsNetInterface.getSession(getActivity());
		RequestParams params = new RequestParams();
		if (!TextUtils.isEmpty(session))
		{
			params.put("session", session);
		}
		
		// The picture is the one taken when the dialog opened, so a refresh in between, which
		// replaces homepageBean.pics, does not change which one is deleted.
		params.put("uuid", pic.uuid);
		
		WsNetInterface.post_req(getActivity(), "/api/delpic", params, new WsNetInterface.AsyncStringHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				BaseBean b = new BaseBean(content);
				
				if (b.isResultSuccess())
				{
					if (getActivity() != null)
					{
						WsUtil.toastUser(getActivity(), "删除成功");
						refresh(getActivity(), false);
					}
				}
				else
				{
					if (getActivity() != null)
					{
						WsUtil.toastUser(getActivity(), b.getShowTip());
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String content, Throwable throwable) {
				
				if (getActivity() != null)
				{
					WsUtil.toastUser(getActivity(), "网络连接失败");
				}
			}
		});
	}
	
	/**
	 * Reads homepageBean.pics directly rather than holding a copy, so notifyDataSetChanged after a
	 * refresh or an append is enough to show new data. This one adapter instance is the click
	 * listener for every row's delete label and main image, and it tells rows apart by the
	 * position stored in their tags.
	 */
	class MemSucaiAdapter extends AbsViewHolderAdapter implements OnClickListener
	{
		public MemSucaiAdapter(Context context) {
			super(context, R.layout.homepage_sucai_item);
		}

		@Override
		public int getCount() {
			
			int size = 0;
			if (homepageBean != null && homepageBean.pics != null)
			{
				size = homepageBean.pics.size();
			}
			
			return size; 
		}

		@Override
		public ViewHolder generateViewHolder(View convertView) {
			
			// Listeners are attached once per created row view. When the view is reused for
			// another row, setViewHolder only rewrites the position tags.
			MemViewHolder holder = new MemViewHolder();
			
			holder.headImageView = (ImageView)convertView.findViewById(R.id.homepage_item_head);
			holder.titleTextView = (TextView)convertView.findViewById(R.id.homepage_item_title);
			holder.timeTextView = (TextView)convertView.findViewById(R.id.homepage_item_time);
			holder.mainImageView = (FitWidthImageView)convertView.findViewById(R.id.homepage_item_mainimg);
			
			holder.deleteTextView = (TextView)convertView.findViewById(R.id.homepage_item_delete);
			holder.deleteTextView.setOnClickListener(this);
			
			holder.mainImageView.setOnClickListener(this);
			
			return holder;
		}


		@Override
		public void setViewHolder(int position, View convertView,
				ViewHolder viewHolder, boolean iscreate) {

			// Binding is skipped after detach because the image loader needs the activity.
			if (getActivity() != null)
			{
				MemViewHolder holder = (MemViewHolder)viewHolder;
				
				UserPic pic = homepageBean.pics.get(position);
				
				String uheadurl = WsNetInterface.fixRelativeUrl(pic.uhead);
				AbsImageLoaderAdapter loader = AbsImageLoaderAdapter.createLoaderAdapter(getActivity());
				ImageLoadOption op = ImageLoadOption.option(getActivity(), 6);
				op.cornerRadius = 800;
				loader.displayImage(getActivity(), holder.headImageView, uheadurl, op);
			

				holder.titleTextView.setText(pic.uname);
				holder.timeTextView.setText(pic.ctime);
				// Positions are written on every bind, because a recycled view shows a different
				// picture and both click handlers read these tags. The main image uses a keyed
				// tag, separate from the delete label's plain tag.
				holder.deleteTextView.setTag(position);
				
				String url = WsNetInterface.fixRelativeUrl(pic.picurl);
				WsNetInterface.fixRelativeUrl(pic.thumburl);
				
				holder.mainImageView.setTag(R.string.albumOk, position);
				loader.displayImage(getActivity(), holder.mainImageView, url, 1);
			}
		}

		@Override
		public void onClick(View view) {
			
			int id = view.getId();
			if (id == R.id.homepage_item_delete) 
			{
				final UserPic pic = homepageBean.pics.get((Integer)view.getTag());
				ConfirmDialog dialog = new ConfirmDialog(getActivity(), "确定删除图片？",
						new String[] {"确定"}, new OnClickListener() {
							
							@Override
							public void onClick(View v) {

								// The clicked view's tag is read as the button index. Only 0,
								// matching the single confirm label passed above, triggers the
								// deletion.
								int pos = (Integer)v.getTag();
								if (pos == 0)
								{
									deletePic(pic);
								}
							}
						});
				
				dialog.show();
			}
			else if (id == R.id.homepage_item_mainimg) 
			{
				// Opens the picture page for the tapped row; for example, a stored tag of 2 opens
				// the third entry of homepageBean.pics.
				int position = (Integer)view.getTag(R.string.albumOk);
				UserPic pic = homepageBean.pics.get(position);
				UserpicActivity.gotoUserpicActivity(getActivity(), pic);
			}
		}
		
	}
	
	/**
	 * Holds the row views found once in generateViewHolder, so setViewHolder can rebind a recycled
	 * row without looking them up again.
	 */
	class MemViewHolder extends ViewHolder
	{
		ImageView headImageView;
		TextView titleTextView;
		TextView timeTextView;
		
		FitWidthImageView mainImageView;
		
		TextView deleteTextView;
	}
}
