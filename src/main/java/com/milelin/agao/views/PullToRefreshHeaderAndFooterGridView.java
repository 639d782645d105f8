/*
 * Puts a GridViewWithHeaderAndFooter inside the pull-to-refresh library's adapter-view base,
 * pulling vertically. InternalGridView sends setEmptyView calls up to this wrapper and offers
 * setEmptyViewInternal as the way to reach the grid's own empty-view handling. Each overscroll is
 * also reported to OverscrollHelper.
 */
package com.milelin.agao.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.OverscrollHelper;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.R;
import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;

//下拉刷新的 GridViewWithHeaderAndFooter，照 PullToRefreshGridView 写
public class PullToRefreshHeaderAndFooterGridView extends PullToRefreshAdapterViewBase<GridViewWithHeaderAndFooter> {

	public PullToRefreshHeaderAndFooterGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected final GridViewWithHeaderAndFooter createRefreshableView(Context context, AttributeSet attrs) {
		GridViewWithHeaderAndFooter gv = new InternalGridView(context, attrs);
		// attrs carry this view's own id, so the grid gets the library's id instead
		gv.setId(R.id.gridview);
		return gv;
	}

	/**
	 * This is an inner class rather than a static one, because it needs the outer wrapper for the
	 * empty-view and overscroll calls.
	 */
	class InternalGridView extends GridViewWithHeaderAndFooter implements EmptyViewMethodAccessor {

		public InternalGridView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setEmptyView(View emptyView) {
			PullToRefreshHeaderAndFooterGridView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}

		@Override
		protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
				int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

			// The grid's own result is kept and returned, so OverscrollHelper only adds the pull
			// behaviour and does not change what the grid reports.
			final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
					scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);

			OverscrollHelper.overScrollBy(PullToRefreshHeaderAndFooterGridView.this, deltaX, scrollX, deltaY, scrollY, isTouchEvent);

			return returnValue;
		}
	}
}
