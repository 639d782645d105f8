/*
 * Builds a bar of five cells, each found by id in the inflated layout and filled from the title
 * and image arrays at the same index, where a title resource of 0 hides that cell's text.
 * Selecting a cell clears every cell, marks the chosen one (the cell, its text and its image) as
 * selected, and remembers the index. Badges are created on demand as a child of a cell and found
 * again by scanning that cell's children. The cell methods ignore out-of-range indexes through
 * getCellViewByIdx, but the badge methods need a valid index whose cell is a ViewGroup.
 */
package com.milelin.agao.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.milelin.agao.R;
import com.milelin.agao.views.BadgeView;

public class TabbarFrag extends Fragment
{
	/**
	 * Changed only by setSelectedIdx, and starts at 0 before any selection is made.
	 */
	protected int currentIndex;

	/**
	 * Cell ids, titles and images are parallel by index. onCreateView reads cellTitles and
	 * cellImgReses for every cell, so each needs at least as many entries as cellids.
	 */
	public final int[] cellids = new int[] { R.id.tabbar_cell1, R.id.tabbar_cell2, R.id.tabbar_cell3, R.id.tabbar_cell4,
			R.id.tabbar_cell5 };

	// 0 means the cell has no title
	public final int[] cellTitles = new int[] { R.string.tabbar_title1, R.string.tabbar_title2, 0,
			R.string.tabbar_title3, R.string.tabbar_title4 };

	public final int[] cellImgReses = new int[] { R.drawable.tabbar1, R.drawable.tabbar2new, R.drawable.tabbar3_normal,
			R.drawable.tabbar4new, R.drawable.tabbar6 };

	/**
	 * Sized from cellids but filled only in onCreateView, so before then every entry is null and
	 * the cell methods do nothing.
	 */
	public View[] cellViews = new View[cellids.length];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Not attached to container: the fragment manager adds the returned root itself.
		View root = inflater.inflate(R.layout.tabbar_layout, container, false);
		for (int i = 0; i < cellids.length; ++i)
		{
			cellViews[i] = root.findViewById(cellids[i]);
		}

		for (int i = 0; i < cellViews.length; ++i)
		{
			setCellViewByIdx(cellTitles[i], cellImgReses[i], i);
		}

		return root;
	}

	/**
	 * 合法返回，非法返回null
	 */
	public View getCellViewByIdx(int idx)
	{
		return idx >= 0 && idx < cellViews.length ? cellViews[idx] : null;
	}

	public int getCurrentSelectIdx()
	{
		return currentIndex;
	}

	public void setCellViewByIdx(String title, int imgRes, int idx)
	{
		View cell = getCellViewByIdx(idx);
		if (cell != null)
		{
			TextView tv = (TextView) cell.findViewById(R.id.tabbar_cell_tv);
			ImageView iv = (ImageView) cell.findViewById(R.id.tabbar_cell_iv);
			// A null title hides the text; a later non-null title sets the text and shows it again.
			if (title == null)
			{
				tv.setVisibility(View.GONE);
			} else
			{
				tv.setText(title);
				tv.setVisibility(View.VISIBLE);
			}
			iv.setImageResource(imgRes);
		}
	}

	public void setCellViewByIdx(int titleRes, int imgRes, int idx)
	{
		// A resource of 0 becomes a null title, which hides the text view in the String overload.
		String title = titleRes != 0 ? getString(titleRes) : null;
		setCellViewByIdx(title, imgRes, idx);
	}

	protected void setCellSelectState(int idx, boolean on)
	{
		View cell = getCellViewByIdx(idx);
		if (cell != null)
		{
			TextView tv = (TextView) cell.findViewById(R.id.tabbar_cell_tv);
			ImageView iv = (ImageView) cell.findViewById(R.id.tabbar_cell_iv);
			tv.setSelected(on);
			iv.setSelected(on);
			cell.setSelected(on);
		}
	}

	/**
	 * An index outside the bar still clears every cell and is stored as currentIndex, so then no
	 * cell appears selected.
	 */
	public void setSelectedIdx(int idx)
	{
		for (int i = 0; i < cellViews.length; ++i)
		{
			setCellSelectState(i, false);
		}
		setCellSelectState(idx, true);
		currentIndex = idx;
	}

	/**
	 * BadgeView部分
	 */
	private void showBadgetView(int cellIndex, String strBadge, boolean useDefaultAnim, Animation anim)
	{
		// An existing badge is reused, so repeated calls update one badge instead of adding more.
		// A given animation takes precedence over the default-animation flag.
		ViewGroup v = (ViewGroup) getCellViewByIdx(cellIndex);
		BadgeView badge = getBadgeView(cellIndex);
		if (badge == null)
		{
			badge = new BadgeView(getActivity());
			v.addView(badge);
		}
		badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		badge.setText(strBadge);
		if (anim != null)
			badge.show(anim);
		else
			badge.show(useDefaultAnim);
	}

	public void showBadgetView(int cellIndex, String strBadge)
	{
		showBadgetView(cellIndex, strBadge, true, null);
	}

	/**
	 * Returns the first BadgeView child of the cell, or null if the cell has none yet.
	 */
	public BadgeView getBadgeView(int cellIndex)
	{
		ViewGroup v = (ViewGroup) getCellViewByIdx(cellIndex);
		int n = v.getChildCount();
		for (int i = 0; i < n; ++i)
		{
			if (v.getChildAt(i) instanceof BadgeView)
			{
				return (BadgeView) v.getChildAt(i);
			}
		}
		return null;
	}

	public void hideBadgetView(int cellIndex)
	{
		// The hidden badge stays in the cell, so the next showBadgetView finds it and shows it
		// again.
		BadgeView bv = getBadgeView(cellIndex);
		if (bv != null)
		{
			bv.hide(true);
		}
	}

}
