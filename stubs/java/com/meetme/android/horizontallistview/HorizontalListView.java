// Stand-in for MeetMe's HorizontalListView (com.meetme.android.horizontallistview), which is not
// served here: a small working horizontal AdapterView. It lays the adapter's views out left to
// right, creating only those in sight and reusing those scrolled out, follows adapter changes,
// scrolls with a drag or a fling, reports a click on an item through the OnItemClickListener and
// reports scroll state changes.
package com.meetme.android.horizontallistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class HorizontalListView extends AdapterView<ListAdapter> {

	public interface OnScrollStateChangedListener {
		enum ScrollState {
			SCROLL_STATE_IDLE, SCROLL_STATE_TOUCH_SCROLL, SCROLL_STATE_FLING
		}

		void onScrollStateChanged(ScrollState scrollState);
	}

	private ListAdapter mAdapter;
	private final Scroller mScroller;
	private final GestureDetector mGesture;
	// Scrapped views per view type, and the type of each child in order.
	private final ArrayList<ArrayDeque<View>> mScrap = new ArrayList<ArrayDeque<View>>();
	private final ArrayList<Integer> mChildTypes = new ArrayList<Integer>();
	private int mFirstPos; // adapter position of the first child
	private int mFirstLeft; // left of the first child in this view
	private int mCurrentX, mNextX; // scroll offset of the content now, and wanted
	private int mMaxX = Integer.MAX_VALUE; // known once the last item has been laid out
	private boolean mDataChanged, mDragging;
	private int mSelected = INVALID_POSITION;
	private OnScrollStateChangedListener mScrollListener;
	private OnScrollStateChangedListener.ScrollState mState = OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private final OnClickListener mChildClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int pos = mFirstPos + indexOfChild(v);
			performItemClick(v, pos, mAdapter.getItemId(pos));
		}
	};

	private final Runnable mRelayout = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				mDragging = false;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				mDragging = true;
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				setState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_TOUCH_SCROLL);
				mNextX += (int) dx;
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				mScroller.fling(mNextX, 0, (int) -vx, 0, 0, mMaxX, 0, 0);
				setState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_FLING);
				requestLayout();
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		removeAllViewsInLayout();
		mChildTypes.clear();
		mScrap.clear();
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
			for (int i = 0; i < adapter.getViewTypeCount(); i++)
				mScrap.add(new ArrayDeque<View>());
		}
		mFirstPos = mFirstLeft = mCurrentX = mNextX = 0;
		mMaxX = Integer.MAX_VALUE;
		mDataChanged = false;
		mScroller.forceFinished(true);
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		int i = mSelected - mFirstPos;
		return i >= 0 && i < getChildCount() ? getChildAt(i) : null;
	}

	@Override
	public void setSelection(int position) {
		mSelected = position;
	}

	public void setOnScrollStateChangedListener(OnScrollStateChangedListener listener) {
		mScrollListener = listener;
	}

	private void setState(OnScrollStateChangedListener.ScrollState state) {
		if (state != mState && mScrollListener != null)
			mScrollListener.onScrollStateChanged(state);
		mState = state;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mGesture.onTouchEvent(ev);
		boolean handled = super.dispatchTouchEvent(ev);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mDragging = false;
			if (mScroller.isFinished())
				setState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
		}
		return handled;
	}

	// Once a drag starts the children get a cancel, so a drag never clicks an item.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Without an exact height, the list is as high as its first item.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null
				&& mAdapter.getCount() > 0) {
			int type = mAdapter.getItemViewType(0);
			View child = obtainView(0, type, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mScrap.get(type).add(child);
			int h = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			setMeasuredDimension(getMeasuredWidth(), resolveSize(h, heightMeasureSpec));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mAdapter == null)
			return;
		if (mDataChanged) {
			// Rebuilt from the first item, keeping the scroll offset (clamped below).
			while (getChildCount() > 0)
				scrapChild(0);
			mFirstPos = 0;
			mFirstLeft = -mCurrentX;
			mMaxX = Integer.MAX_VALUE;
			mDataChanged = false;
		}
		if (mScroller.computeScrollOffset())
			mNextX = mScroller.getCurrX();
		layoutItems();
		if (mNextX > mMaxX) // the end was found beyond the wanted offset
			layoutItems();
		if (!mScroller.isFinished())
			post(mRelayout);
		else if (mState == OnScrollStateChangedListener.ScrollState.SCROLL_STATE_FLING)
			setState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
	}

	private void layoutItems() {
		int x = Math.max(0, Math.min(mNextX, mMaxX));
		if (x != mNextX) {
			mNextX = x;
			mScroller.forceFinished(true);
		}
		mFirstLeft += mCurrentX - mNextX;
		mCurrentX = mNextX;
		int width = getWidth(), count = mAdapter.getCount();
		int heightSpec = MeasureSpec.makeMeasureSpec(getHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
		int rightEdge = mFirstLeft;
		for (int i = 0; i < getChildCount(); i++)
			rightEdge += getChildAt(i).getMeasuredWidth();
		// fill on the right, then on the left
		for (int pos = mFirstPos + getChildCount(); rightEdge < width && pos < count; pos++)
			rightEdge += addItem(pos, -1, heightSpec).getMeasuredWidth();
		while (mFirstLeft > 0 && mFirstPos > 0) {
			mFirstPos--;
			mFirstLeft -= addItem(mFirstPos, 0, heightSpec).getMeasuredWidth();
		}
		// drop the items out of sight
		while (getChildCount() > 1 && mFirstLeft + getChildAt(0).getMeasuredWidth() <= 0) {
			mFirstLeft += getChildAt(0).getMeasuredWidth();
			mFirstPos++;
			scrapChild(0);
		}
		while (getChildCount() > 1 && rightEdge - getChildAt(getChildCount() - 1).getMeasuredWidth() >= width) {
			rightEdge -= getChildAt(getChildCount() - 1).getMeasuredWidth();
			scrapChild(getChildCount() - 1);
		}
		if (mFirstPos + getChildCount() >= count)
			mMaxX = Math.max(0, mCurrentX + rightEdge - width);
		int l = mFirstLeft, t = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(l, t, l + child.getMeasuredWidth(), t + child.getMeasuredHeight());
			l += child.getMeasuredWidth();
		}
	}

	private View addItem(int pos, int index, int heightSpec) {
		int type = mAdapter.getItemViewType(pos);
		View child = obtainView(pos, type, heightSpec);
		// Each child gets this list's own click listener, replacing any OnClickListener the
		// adapter set on it, so item clicks reach performItemClick through the child. MeetMe's
		// HorizontalListView leaves the children's listeners alone and finds the tapped item from
		// the tap's position itself.
		child.setOnClickListener(mChildClick);
		addViewInLayout(child, index, child.getLayoutParams(), true);
		mChildTypes.add(index < 0 ? mChildTypes.size() : index, type);
		return child;
	}

	private View obtainView(int pos, int type, int heightSpec) {
		View child = mAdapter.getView(pos, mScrap.get(type).poll(), this);
		LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			child.setLayoutParams(lp);
		}
		int widthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, getChildMeasureSpec(heightSpec, 0, lp.height));
		return child;
	}

	private void scrapChild(int index) {
		mScrap.get(mChildTypes.remove(index)).add(getChildAt(index));
		removeViewInLayout(getChildAt(index));
	}
}
