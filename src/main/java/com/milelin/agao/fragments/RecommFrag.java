/*
 * Shows recommended pictures in a pull-to-refresh list fed by the "/api/recommlist" request, with
 * one cached list per title tab. onCreateView builds the list and adapter once and starts the
 * first load. Pulling down calls dorefresh, which replaces a tab's cache, and pulling up calls
 * loadMore, which appends the next page. Each writes to recommList only while its tab is still
 * current, and the inner adapter reads recommList for both its row count and its row data. Clicks
 * from the tab buttons and from the row controls all come back to onClick, which finds the picture
 * from the position stored in the clicked view's tag.
 */
package com.milelin.agao.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.milelin.agao.AgaoConfig;
import com.milelin.agao.AgaoHelper;
import com.milelin.agao.R;
import com.milelin.agao.ShareDialog;
import com.milelin.agao.UserpicActivity;
import com.milelin.agao.beans.AppData;
import com.milelin.agao.beans.FavorRet;
import com.milelin.agao.beans.UserPic;
import com.milelin.agao.beans.UserPicSlideList;
import com.milelin.agao.imageloader.AbsImageLoaderAdapter;
import com.milelin.agao.imageloader.ImageLoadOption;
import com.milelin.base.AbsViewHolderAdapter;
import com.milelin.base.BaseActivity;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;
import com.milelin.base.net.WsNetInterface;
import com.milelin.base.views.FitWidthImageView;
import com.milelin.base.webview.WsWebViewClient;

import org.apache.http.Header;
import org.json.JSONArray;

/**
 * Shows recommended pictures under two title tabs, "newest" and "hot". Each tab keeps its own
 * cached list, its own pull mode and its own page; recommList points at the one on screen.
 */
public class RecommFrag extends Fragment implements View.OnClickListener
{
	public BaseActivity theActivity;

	/**
	 * Kept across onCreateView calls, so the list, its listener and the adapter are built only
	 * once per fragment instance.
	 */
	View rootView;

	PullToRefreshListView sucaiListview;
	RecommSucaiAdapter sucaiAdapter;
	/**
	 * recommList is the only list the adapter reads, and null means zero rows. The other two are
	 * the per-tab caches that tab switches copy from.
	 */
	UserPicSlideList recommList, newRecommList, hotRecommList;
	/**
	 * Per tab: set to 1 after a successful refresh of that tab and sent as "page" by its loadMore,
	 * so the first load-more asks for page 1. It goes up only after a non-empty page.
	 */
	int newestPage, hotPage;

	/**
	 * These values are sent as the "catname" parameter and compared against subCat to decide which
	 * cache and counter a response belongs to.
	 */
	static final String newestRecomm = "newest";
	static final String hotRecomm = "hot";

	// tab indicator
	public View titleTabView;
	public TextView titleTextLeft;
	public TextView titleTextRight;
	public View titleTextLeftBg;
	public View titleTextRightBg;
	/**
	 * Starts on the newest tab, which matches the default selection that setCustomTitleView draws.
	 */
	public String subCat = newestRecomm;

	boolean isJustAfterSwitching = false;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	/**
	 * Swaps the drawables, selected states and underline colours so that exactly one side looks
	 * selected. It needs the title views created by setCustomTitleView, and takes act for
	 * resources because it can run before the fragment has an activity.
	 */
	public void setTitleTabSelect(boolean isLeft, Activity act)
	{
		if (isLeft)
		{
			titleTextLeft.setBackgroundDrawable(act.getResources().getDrawable(R.drawable.white_radius_bg));
			titleTextRight.setBackgroundDrawable(act.getResources().getDrawable(R.drawable.tint_radius_bg));

			titleTextLeft.setSelected(true);
			titleTextRight.setSelected(false);

			titleTextLeftBg.setBackgroundColor(Color.WHITE);
			titleTextRightBg.setBackgroundColor(act.getResources().getColor(R.color.app_tint_color));
		} else
		{
			titleTextLeft.setBackgroundDrawable(act.getResources().getDrawable(R.drawable.tint_radius_bg));
			titleTextRight.setBackgroundDrawable(act.getResources().getDrawable(R.drawable.white_radius_bg));

			titleTextLeft.setSelected(false);
			titleTextRight.setSelected(true);

			titleTextLeftBg.setBackgroundColor(act.getResources().getColor(R.color.app_tint_color));
			titleTextRightBg.setBackgroundColor(Color.WHITE);
		}
	}

	/**
	 * The saved pull mode of each tab. It starts as pull-down only and becomes BOTH after a
	 * successful refresh. It is copied from the list when the user leaves the tab and restored
	 * when they come back.
	 */
	PullToRefreshBase.Mode newestMode = PullToRefreshBase.Mode.PULL_FROM_START;
	PullToRefreshBase.Mode hotMode = PullToRefreshBase.Mode.PULL_FROM_START;

	public BaseActivity getTheActivity()
	{
		return theActivity;
	}

	/**
	 * A tab click first saves the list's mode into the tab being left, but only if that tab was
	 * current. It then shows the target tab's cache if it has pictures, and otherwise clears the
	 * list and refetches with the indicator showing. Row controls read their position from the tag
	 * that setViewHolder set, so that position indexes the list that was on screen when the row
	 * was bound.
	 */
	@Override
	public void onClick(View v)
	{
		int viewid = v.getId();

		if (viewid == R.id.title_tab_left)
		{
			if (TextUtils.equals(subCat, hotRecomm))
				hotMode = sucaiListview.getMode();
			isJustAfterSwitching = true;
			setTitleTabSelect(true, getActivity());
			subCat = newestRecomm;
			sucaiListview.setMode(newestMode);
			if (newRecommList != null && newRecommList.pics != null && newRecommList.pics.size() > 0)
			{
				recommList = newRecommList;
				sucaiAdapter.notifyDataSetChanged();
			} else
			{
				refreshAction(true);
			}
		} else if (viewid == R.id.title_tab_right)
		{
			if (TextUtils.equals(subCat, newestRecomm))
				newestMode = sucaiListview.getMode();
			isJustAfterSwitching = true;
			setTitleTabSelect(false, getActivity());
			subCat = hotRecomm;
			sucaiListview.setMode(hotMode);
			if (hotRecommList != null && hotRecommList.pics != null && hotRecommList.pics.size() > 0)
			{
				recommList = hotRecommList;
				sucaiAdapter.notifyDataSetChanged();
			} else
			{
				refreshAction(true);
			}
		} else if (viewid == R.id.recomm_item_mainimg || viewid == R.id.recomm_item_comment)
		{

			int pos = -1;
			// Comment, favor and share views store the position in the plain tag, while the main
			// image stores it under the R.string.albumOk key. Each must be read back the same way
			// it was set.
			if (viewid == R.id.recomm_item_comment)
				pos = (Integer) v.getTag();
			else
				pos = (Integer) v.getTag(R.string.albumOk);
			UserPic pic = recommList.pics.get(pos);
			UserpicActivity.gotoUserpicActivity(getActivity(), pic);
		} else if (viewid == R.id.recomm_item_favor)
		{// favor

			int pos = (Integer) v.getTag();
			final UserPic pic = recommList.pics.get(pos);
			// Without a logged-in user no request is sent, and the login dialog opens instead.
			AppData app = AgaoConfig.getAppdata(getActivity());
			if (app.isUserLogin())
			{
				// The wait dialog is dismissed in both callbacks, so every ending of the request
				// closes it.
				final Dialog dlg = WaitingTask.showWait(getActivity(), "请稍候..");
				// The picture uuid and the user session go to the server. On success, the returned
				// favored flag and count overwrite fields on the same UserPic object that the
				// cached list holds, so a later rebind shows the new values.
				WsWebViewClient.triggerpicfavor(getActivity(), pic.uuid, app.user.session,
						new WsNetInterface.AsyncStringHandler()
						{

							@Override
							public void onSuccess(int statusCode, Header[] headers, String responseString)
							{
								dlg.dismiss();
								FavorRet b = new FavorRet(responseString);
								if (b.isResultSuccess())
								{
									pic.favored = b.favored;
									pic.favorcount = b.favorcount;
									// The clicked favor view is updated in place rather than
									// rebinding the whole list; its own resources serve even after
									// the user has left the screen.
									TextView tv = (TextView) v;
									Drawable head = !pic.isFavored() ? tv.getResources().getDrawable(
											R.drawable.icon_favor) : tv.getResources().getDrawable(
											R.drawable.icon_favor_select);
									tv.setCompoundDrawablesWithIntrinsicBounds(head, null, null, null);
									tv.setText(pic.favorcount + "  赞");
								} else if (getActivity() != null)
								{
									WsUtil.toastUser(getActivity(), b.getShowTip());
								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
							{
								dlg.dismiss();
								if (getActivity() != null)
								{
									WsUtil.toastUser(getActivity(), "网络连接失败");
								}
							}
						});
			} else
			{
				AgaoHelper.opengologindlg(getActivity());
			}
		} else if (viewid == R.id.recomm_item_share)
		{// share

			int pos = (Integer) v.getTag();
			final UserPic pic = recommList.pics.get(pos);
			// The share data is positional. It holds an empty first entry, then the title (the
			// picture name, or fixed text if the name is empty), a description naming the
			// uploader, a detail page address built from the uuid, and the thumbnail and full
			// image addresses made absolute.
			JSONArray arr = new JSONArray();
			arr.put("");
			if (TextUtils.isEmpty(pic.name))
				arr.put("我用美梦相机拍了一张照片~");
			else
				arr.put(pic.name);
			arr.put("来自 美梦相机 " + pic.getUsername() + " 的图片分享");
			arr.put("http://m.photoapp.example/mobile/picdetail/" + pic.uuid);
			arr.put(WsNetInterface.fixRelativeUrl(pic.thumburl));
			arr.put(WsNetInterface.fixRelativeUrl(pic.picurl));
			ShareDialog dlg = new ShareDialog((BaseActivity) getActivity(), arr);
			dlg.show();
		}
	}

	/**
	 * 使用自定义TitleView
	 */
	@SuppressLint("InflateParams")
	public void setCustomTitleView(TitleFrag tf, Activity act)
	{
		// Inflated with no parent because the title fragment places it through its own
		// setCustomTitleView.
		titleTabView = LayoutInflater.from(act).inflate(R.layout.title_tab_layout, null);
		titleTextLeft = (TextView) titleTabView.findViewById(R.id.title_tab_left);
		titleTextRight = (TextView) titleTabView.findViewById(R.id.title_tab_right);
		titleTextLeftBg = titleTabView.findViewById(R.id.title_tab_left_bg);
		titleTextRightBg = titleTabView.findViewById(R.id.title_tab_right_bg);
		titleTextLeft.setOnClickListener(this);
		titleTextRight.setOnClickListener(this);

		tf.setCustomTitleView(titleTabView);
		setTitleTabSelect(true, act);// 这里设置了一次默认选中
	}

	/**
	 * On the first call it inflates the layout, wires pull-down to dorefresh and pull-up to
	 * loadMore, and loads with no indicator. On later calls, when the view is recreated, it
	 * returns the same root and refreshes with the indicator shown.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (rootView == null)
		{
			View view = inflater.inflate(R.layout.recomm_native_layout, null);
			sucaiListview = (PullToRefreshListView) view.findViewById(R.id.recomm_listview);
			// Pull-up stays off until a refresh succeeds, because loadMore needs a page counter
			// that dorefresh has already set.
			sucaiListview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			sucaiListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
			{

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
				{
					dorefresh(true);
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
				{
					// Load more only when some rows are shown; otherwise just stop the indicator.
					if (sucaiAdapter != null && sucaiAdapter.getCount() > 0)
						loadMore();
					else
						sucaiListview.onRefreshComplete();
				}
			});

			sucaiAdapter = new RecommSucaiAdapter(getActivity());
			sucaiListview.setAdapter(sucaiAdapter);

			rootView = view;
			// False only hides the indicator; the request is still sent.
			refreshAction(false);
		} else
		{
			refreshAction(true);
		}
		return rootView;
	}

	/**
	 * Clears only the visible list, so the adapter shows zero rows. The per-tab caches are kept
	 * until a response replaces them. The flag goes to setRefreshing unchanged; setRefreshing only
	 * shows the indicator, so the request is sent here.
	 */
	public void refreshAction(boolean dorefresh)
	{
		recommList = null;
		if (sucaiAdapter != null)
			sucaiAdapter.notifyDataSetChanged();
		// Before onCreateView has built the list, this only clears recommList and no request is
		// made.
		if (sucaiListview != null)
		{
			sucaiListview.setRefreshing(dorefresh);
			dorefresh(dorefresh);
		}
	}

	/**
	 * Asks for the first page of the current tab, sending the session only when there is one and
	 * sending no page parameter. On success the whole cache for that tab is replaced. The
	 * indicator is stopped on every outcome.
	 */
	void dorefresh(boolean showToast)
	{
		String sess = WsNetInterface.getSession(getActivity());
		RequestParams params = new RequestParams();
		if (!TextUtils.isEmpty(sess))
			params.put("session", sess);

		final String doingSubcat = new String(subCat); // tab this request belongs to, even if the user switches
		params.put("catname", doingSubcat);

		WsNetInterface.get_req(getActivity(), "/api/recommlist", params, new WsNetInterface.AsyncStringHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString)
			{
				// UserPicSlideList parses the response string, and isResultSuccess decides between
				// storing the list and toasting its tip.
				UserPicSlideList list = new UserPicSlideList(responseString);
				if (list.isResultSuccess())
				{
					// Any category other than "newest" is stored as the hot list. A successful refresh
					// enables pull-up and restarts paging at 1.
					if (TextUtils.equals(doingSubcat, newestRecomm))
					{
						newRecommList = list;
						newestPage = 1;
						newestMode = PullToRefreshBase.Mode.BOTH;
					} else
					{
						hotRecommList = list;
						hotPage = 1;
						hotMode = PullToRefreshBase.Mode.BOTH;
					}

					// An answer for a tab the user has left only fills that tab's cache.
					if (TextUtils.equals(doingSubcat, subCat))
					{
						recommList = list;
						sucaiListview.setMode(PullToRefreshBase.Mode.BOTH);
						sucaiAdapter.notifyDataSetChanged();
					}
				} else
				{
					if (getActivity() != null)
						WsUtil.toastUser(getActivity(), list.getShowTip());
				}
				sucaiListview.onRefreshComplete();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				if (getActivity() != null)
				{
					WsUtil.toastUser(getActivity(), "网络连接失败");
				}
				sucaiListview.onRefreshComplete();
			}
		});
	}

	/**
	 * Sends the current tab's page counter. For example, after a refresh newestPage is 1, so the
	 * first pull-up asks for page 1. A non-empty reply is appended and the counter becomes 2, and
	 * the next pull-up asks for page 2.
	 */
	void loadMore()
	{
		String sess = WsNetInterface.getSession(getActivity());
		RequestParams params = new RequestParams();
		if (!TextUtils.isEmpty(sess))
			params.put("session", sess);
		params.put("page", "" + (TextUtils.equals(subCat, newestRecomm) ? newestPage : hotPage));

		final String doingSubcat = new String(subCat); // tab this request belongs to, even if the user switches
		params.put("catname", doingSubcat);

		WsNetInterface.get_req(getActivity(), "/api/recommlist", params, new WsNetInterface.AsyncStringHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString)
			{
				// The indicator is stopped before parsing, so a server-side failure also ends the
				// pull.
				sucaiListview.onRefreshComplete();
				UserPicSlideList list = new UserPicSlideList(responseString);
				if (list.isResultSuccess())
				{
					// An empty page means no more data. Pull-up is switched off and the page is not
					// advanced.
					if (list.pics != null && list.pics.size() > 0)
					{
						if (TextUtils.equals(doingSubcat, newestRecomm))
						{
							// If the cached list has no pictures, the new page takes its place
							// instead of being appended.
							if (newRecommList.pics != null && newRecommList.pics.size() > 0)
								newRecommList.pics.addAll(list.pics);
							else
								newRecommList = list;
							newestPage += 1;
						} else
						{
							if (hotRecommList.pics != null && hotRecommList.pics.size() > 0)
								hotRecommList.pics.addAll(list.pics);
							else
								hotRecommList = list;
							hotPage += 1;
						}

						// The page advances only here, so a failed or empty request asks for the
						// same page again. An answer for a tab the user has left only fills its cache.
						if (TextUtils.equals(doingSubcat, subCat))
						{
							recommList = TextUtils.equals(doingSubcat, newestRecomm) ? newRecommList : hotRecommList;
							sucaiAdapter.notifyDataSetChanged();
						}
					} else if (TextUtils.equals(doingSubcat, subCat))
					{
						// Only the visible list's mode changes here. If the user has left the tab,
						// its saved mode keeps pull-up on.
						sucaiListview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
				} else
				{
					if (getActivity() != null)
						WsUtil.toastUser(getActivity(), list.getShowTip());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				sucaiListview.onRefreshComplete();
				if (getActivity() != null)
				{
					WsUtil.toastUser(getActivity(), "网络连接失败");
				}
			}
		});
	}

	/**
	 * Reads the fragment's recommList on every call, so switching recommList and calling
	 * notifyDataSetChanged is all it takes to show another tab.
	 */
	class RecommSucaiAdapter extends AbsViewHolderAdapter
	{

		public RecommSucaiAdapter(Context context)
		{
			super(context, R.layout.recomm_sucai_item);
		}

		@Override
		public int getCount()
		{
			return recommList != null && recommList.pics != null ? recommList.pics.size() : 0;
		}

		/**
		 * Runs once per row view. All four clickable views share the fragment as their listener,
		 * and onClick tells them apart by view id.
		 */
		@Override
		public AbsViewHolderAdapter.ViewHolder generateViewHolder(View view)
		{
			RecommViewHolder vh = new RecommViewHolder();
			vh.headImageView = (ImageView) view.findViewById(R.id.recomm_item_head);
			vh.titleTextView = (TextView) view.findViewById(R.id.recomm_item_title);
			vh.timeTextView = (TextView) view.findViewById(R.id.recomm_item_time);
			vh.mainImageView = (FitWidthImageView) view.findViewById(R.id.recomm_item_mainimg);
			vh.favorTextView = (TextView) view.findViewById(R.id.recomm_item_favor);
			vh.commentTextView = (TextView) view.findViewById(R.id.recomm_item_comment);
			vh.shareTextView = (TextView) view.findViewById(R.id.recomm_item_share);
			vh.contentTextView = (TextView) view.findViewById(R.id.recomm_item_content);

			vh.mainImageView.setOnClickListener(RecommFrag.this);
			vh.favorTextView.setOnClickListener(RecommFrag.this);
			vh.commentTextView.setOnClickListener(RecommFrag.this);
			vh.shareTextView.setOnClickListener(RecommFrag.this);
			return vh;
		}

		/**
		 * Rows are bound only while the fragment has an activity, because resources and the image
		 * loader need one. The row position is written into each clickable view's tag for onClick
		 * to read.
		 */
		@Override
		public void setViewHolder(int pos, View convertView, AbsViewHolderAdapter.ViewHolder vh, boolean isCreate)
		{
			if (getActivity() != null)
			{
				UserPic pic = recommList.pics.get(pos);
				RecommViewHolder rvh = (RecommViewHolder) vh;

				rvh.titleTextView.setText(pic.getUsername());
				rvh.timeTextView.setText(pic.ctime);
				rvh.favorTextView.setText(pic.favorcount + " 赞");
				Drawable head = !pic.isFavored() ? getResources().getDrawable(R.drawable.icon_favor) : getResources()
						.getDrawable(R.drawable.icon_favor_select);
				rvh.favorTextView.setCompoundDrawablesWithIntrinsicBounds(head, null, null, null);

				rvh.commentTextView.setText(pic.commentcount + " 评论");
				rvh.contentTextView.setText(pic.name);
				rvh.mainImageView.setTag(R.string.albumOk, pos);
				rvh.commentTextView.setTag(pos);
				rvh.shareTextView.setTag(pos);
				rvh.favorTextView.setTag(pos);

				String picurl = WsNetInterface.fixRelativeUrl(pic.picurl);
				WsNetInterface.fixRelativeUrl(pic.thumburl);

				AbsImageLoaderAdapter loader = AbsImageLoaderAdapter.createLoaderAdapter(getActivity());
				loader.displayImage(getActivity(), rvh.mainImageView, picurl, 2);

				// The avatar address is made absolute like the picture address, and the avatar is
				// loaded with a rounded-corner option and default_head as its placeholder.
				String headurl = WsNetInterface.fixRelativeUrl(pic.uhead);
				ImageLoadOption op = ImageLoadOption.option(getActivity(), 6);
				op.cornerRadius = 200;
				op.placeholderResid = R.drawable.default_head;
				loader.displayImage(getActivity(), rvh.headImageView, headurl, op);

			}
		}
	}

	/**
	 * Holds one row's views so that binding avoids repeated findViewById lookups.
	 */
	class RecommViewHolder extends AbsViewHolderAdapter.ViewHolder
	{
		ImageView headImageView;
		TextView titleTextView, timeTextView;
		FitWidthImageView mainImageView;
		TextView favorTextView, commentTextView, shareTextView;
		TextView contentTextView;
	}
}
