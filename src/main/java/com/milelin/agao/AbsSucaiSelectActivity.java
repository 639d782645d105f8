/*
 * Abstract activity that shows a two-column, pull-to-refresh grid of items for one category,
 * fetched from "/api/catsucai" using the name returned by getSucaiType. onCreate wires the views
 * and starts refreshGridItemsFromNet. A successful refresh replaces gridItems and caches it
 * through AgaoConfig; a failed one falls back to that cache in loadLocalSucaiList. loadMore
 * appends further pages, and the loadingmore flag keeps only one page request in flight. The
 * load-more button either loads straight away or scrolls to the end first, and
 * onScrollStateChanged then starts the load. GridAdapter reads gridItems directly, so every change
 * to gridItems is followed by notifyDataSetChanged, and tapping an item opens a preview dialog
 * whose confirm button calls the subclass's gotoNextPage.
 */
package com.milelin.agao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.loopj.android.http.RequestParams;
import com.milelin.agao.beans.Sucai;
import com.milelin.agao.beans.SucaiList;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.agao.imageloader.AbsImageLoaderAdapter;
import com.milelin.agao.views.GridViewWithHeaderAndFooter;
import com.milelin.agao.views.PullToRefreshHeaderAndFooterGridView;
import com.milelin.base.AbsViewHolderAdapter;
import com.milelin.base.BaseActivity;
import com.milelin.base.DisplayUtil;
import com.milelin.base.WsUtil;
import com.milelin.base.dialog.ShapePreviewDlg;
import com.milelin.base.net.WsNetInterface;

import org.apache.http.Header;

/**
 * 抽取对应的 素材选择界面  这是 一个 抽象基类
 * **/
public abstract class AbsSucaiSelectActivity extends BaseActivity implements View.OnClickListener,
	AdapterView.OnItemClickListener,AbsListView.OnScrollListener
{
	/**
	 * Reads gridItems at bind time, so it must be notified after every replacement or append.
	 */
	protected GridAdapter gridAdapter ;
	protected PullToRefreshHeaderAndFooterGridView gridView;
	

	protected TitleFrag titleFrag;
	protected View loadmoreView;
	protected SucaiList gridItems;
	/**
	 * Sent as the "page" parameter. It is 0 before any list arrives, set to 1 whenever the whole
	 * list is replaced, and incremented after each page is appended.
	 */
	protected int curpage = 0;
	/**
	 * Set by onLoadMoreBtClick and cleared by onScrollStateChanged, which loads the next page once
	 * the scroll it started has stopped.
	 */
	protected boolean jumpingToLast = false;
	protected int screenwidth;
	/**
	 * Kept as a protected field so subclasses can read the path passed in by the starting intent.
	 */
	protected String headpath;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sucaiselect_layout);
		
		titleFrag = (TitleFrag) getFragmentManager().findFragmentById(R.id.title_frag);
		loadmoreView = findViewById(R.id.sucaiselect_loadmore);
		loadmoreView.setOnClickListener(this);
		gridView = (PullToRefreshHeaderAndFooterGridView) findViewById(R.id.sucaiselect_grid);
		gridView.setOnItemClickListener(this);
		// Only pull-down is enabled at first; pull-up is turned on once a refresh returns a
		// non-empty list.
		gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridViewWithHeaderAndFooter>()
		{

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<GridViewWithHeaderAndFooter> refreshView)
			{
				refreshGridItemsFromNet();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<GridViewWithHeaderAndFooter> refreshView)
			{
				loadMore();
			}
		});
		GridViewWithHeaderAndFooter grid = gridView.getRefreshableView();
		grid.setNumColumns(2);
		grid.setVerticalSpacing(10);
		grid.setHorizontalSpacing(10);
		grid.setOnScrollListener(this);
		
		titleFrag = (TitleFrag)getFragmentManager().findFragmentById(R.id.title_frag);
		
		titleFrag.titleRightTextView.setOnClickListener(this);
		gridAdapter = new GridAdapter(this);
		gridView.setAdapter(gridAdapter);
		
		
		refreshGridItemsFromNet();
		headpath = getIntent().getStringExtra("IntentParam_BitmapPath");
		
		DisplayMetrics m = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(m);
		// Used by the adapter to make each cell half the screen width tall; for example, 1080 px
		// gives 540 px rows.
		screenwidth = m.widthPixels;
		
		
	}
	/**
	 * Chooses the data source by connectivity: the network when connected, otherwise the cached
	 * list saved by the last successful refresh.
	 */
	protected void initLoadGridItems()
	{
		if(WsUtil.isNetConnected(this))
		{
			refreshGridItemsFromNet();
		}
		else
		{
			loadLocalSucaiList();
		}
	}
	protected void loadLocalSucaiList()
	{
		SucaiList list = AgaoConfig.getRecommResList(this,getSucaiType(),false);
		if(list != null && list.sucais.size() > 0)
		{
			// Mirrors a network refresh, so the next loadMore requests page "1".
			this.curpage = 1;
			this.gridItems = list;
			gridAdapter.notifyDataSetChanged();
		}
		else
		{
			// Shown when the cache is null or empty; the grid keeps whatever it already had.
			WsUtil.toastUser(this, "网络连接失败,请检查您的网络");
		}		
	}

	protected void refreshGridItemsFromNet()
	{
		RequestParams params = new RequestParams();
		params.put("catname",getSucaiType());
		WsNetInterface.get_req(this, "/api/catsucai",
				params, new WsNetInterface.AsyncStringHandler()
				{
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String content)
					{
						// Called first, so the pull indicator stops even when the server reports
						// failure.
						gridView.onRefreshComplete();
						
						SucaiList list = new SucaiList(content);
						if(list.isResultSuccess())
						{
							// A non-empty result enables pull-up and the load-more button. An
							// empty one limits the grid to pull-down and hides the button.
							if(list.sucais != null && list.sucais.size() > 0)
							{
								gridView.setMode(PullToRefreshBase.Mode.BOTH);
								loadmoreView.setVisibility(View.VISIBLE);
							}
							else
							{
								WsUtil.toastUser(AbsSucaiSelectActivity.this, "没有素材");
								gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
								loadmoreView.setVisibility(View.GONE);
							}
							// The list is replaced even when it is empty, which clears the grid.
							curpage = 1;
							gridItems = list;
							gridAdapter.notifyDataSetChanged();
							// This cached copy is what loadLocalSucaiList shows after a later
							// network failure.
							AgaoConfig.saveRecommResList(AbsSucaiSelectActivity.this,
									getSucaiType(), list);
						}
						else
						{
							WsUtil.toastUser(AbsSucaiSelectActivity.this, list.getShowTip());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String content, Throwable error)
					{
						loadLocalSucaiList();
						gridView.onRefreshComplete();
					}

				});
	}
	/**
	 * Guards against overlapping page requests, since pull-up, the button and the scroll-idle
	 * callback can each call loadMore. Both callbacks clear it.
	 */
	boolean loadingmore = false;
	protected void loadMore()
	{
		if(loadingmore)
		{
			return;
		}
		loadingmore = true;
		RequestParams params = new RequestParams();
		params.put("catname", getSucaiType());
		// After a refresh curpage is 1, so this sends "1"; a non-empty reply then raises it to 2
		// for the next call.
		params.put("page", "" + curpage);
		WsNetInterface.get_req(this, "/api/catsucai",
				params, new WsNetInterface.AsyncStringHandler()
				{
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String content)
					{
						loadingmore = false;
						gridView.onRefreshComplete();
						SucaiList list = new SucaiList(content);
						if(list.isResultSuccess())
						{
							if(list.sucais != null && list.sucais.size() > 0)
							{
								// When no list has been loaded yet, the page becomes the whole
								// list instead of being appended.
								if(gridItems != null && gridItems.sucais != null)
								{
									curpage ++;
									gridItems.sucais.addAll(list.sucais);
									gridAdapter.notifyDataSetChanged();
								}
								else
								{
									curpage = 1;
									gridItems = list;
									gridAdapter.notifyDataSetChanged();
								}
							}
							else
							{
								// An empty page ends paging: pull-up and the button are switched
								// off until the next refresh re-enables them.
								WsUtil.toastUser(AbsSucaiSelectActivity.this, "没有更多数据");
								gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
								loadmoreView.setVisibility(View.GONE);
							}
						}
						else
						{
							// curpage is left unchanged here and on failure, so a retry asks for
							// the same page again.
							WsUtil.toastUser(AbsSucaiSelectActivity.this, list.getShowTip());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String content, Throwable error)
					{
						WsUtil.toastUser(AbsSucaiSelectActivity.this, "网络连接失败");
						gridView.onRefreshComplete();
						loadingmore = false;
					}
					
				});
	}
	/**
	 * The state argument is not read; this only rebinds the visible cells.
	 */
	protected void changeToState(int state) {
		this.gridAdapter.notifyDataSetChanged();
	}
	@Override
	public void onClick(View v) 
	{
		
		switch(v.getId())
		{
		case R.id.sucaiselect_loadmore:
			onLoadMoreBtClick();
			break;
		default:
			break;
		}
		
	}
	protected void onLoadMoreBtClick()
	{
		
		GridView gridview = gridView.getRefreshableView();
		// The last item is on screen when the last visible position equals count - 1; for example,
		// with 20 items the last visible position must be 19 to load right away.
		if(gridview.getLastVisiblePosition() == gridAdapter.getCount() - 1)
		{
			loadMore();
		}
		else
		{
			// scroll to the end first; loading starts once scrolling stops
			jumpingToLast = true;
			gridview.smoothScrollToPosition(gridAdapter.getCount());
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The click position is used directly as an index into gridItems.sucais.
		final Sucai sucai = gridItems.sucais.get(position);
		ShapePreviewDlg dlg = new ShapePreviewDlg(AbsSucaiSelectActivity.this, sucai, new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				gotoNextPage(sucai);
				WsUtil.onOutOfMemory();
			}
		});
		dlg.show(getFragmentManager(), "");
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// Only the first idle state after a button-started scroll triggers a load; the flag is
		// cleared before loading, so later user scrolls do not.
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && jumpingToLast)
		{
			jumpingToLast = false;
			loadMore();
		}
	}
	
	
	protected class SelectSucaiViewHolder extends AbsViewHolderAdapter.ViewHolder {
		ImageView mainImgView;
	}
	
	protected class GridAdapter extends AbsViewHolderAdapter {
		public GridAdapter(Context context) {
			super(context,R.layout.sucaiselect_griditem);
		}

		@Override
		public int getCount()
		{
			if(gridItems != null && gridItems.sucais != null)
			{
				return gridItems.sucais.size();
			}
			return 0;
		}

		@Override
		public AbsViewHolderAdapter.ViewHolder generateViewHolder(View convertView)
		{
			SelectSucaiViewHolder holder = new SelectSucaiViewHolder();
			holder.mainImgView = (ImageView) convertView.findViewById(R.id.sucaiselect_main_img);
			return holder;
		}

		@Override
		public void setViewHolder(int position, View convertView,
				AbsViewHolderAdapter.ViewHolder viewHolder, boolean iscreate)
		{
			// Fixes every cell at half the screen width tall, so with two columns the cells are
			// roughly square.
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, screenwidth/2));
			SelectSucaiViewHolder holder = (SelectSucaiViewHolder) viewHolder;
			Sucai sucai = gridItems.sucais.get(position);
			
			// The large preview URL, resolved by fixRelativeUrl, is the image shown in the cell.
			String url = WsNetInterface.fixRelativeUrl(sucai.bigpreview);
			WsNetInterface.fixRelativeUrl(sucai.thumburl);
			DisplayUtil.getDisplayWidthColumnPixels(AbsSucaiSelectActivity.this, 2);
			AbsImageLoaderAdapter loaderAdapter = AbsImageLoaderAdapter.createLoaderAdapter(AbsSucaiSelectActivity.this);
			loaderAdapter.displayImage(AbsSucaiSelectActivity.this, holder.mainImgView, url, 2);
			
		}
	}
	
	/**
	 * The category name sent as "catname" and used as the key for the cached list in AgaoConfig.
	 */
	protected abstract String getSucaiType();
	
	/**
	 * Called when the user confirms the item in the preview dialog.
	 */
	protected abstract void gotoNextPage(Sucai sucai);
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
