package com.melmefen.imagereader.client.components;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment pager adapter whose pages stand in lines for a MultiViewPager. By default all pages stand
 * in line 0, X neighbours are the next and previous indices, and Y neighbours are the same column of
 * the next and previous lines.
 */
public abstract class FragmentStateMultiPagerAdapter extends FragmentStatePagerAdapter
		implements MultiViewPager.ChildsPerLineCalculator {

	private int offscreenPageLimit = 1;

	public FragmentStateMultiPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getChildCountAtLine(int line) {
		return line == 0 ? getCount() : 0;
	}

	@Override
	public int getNextXChild(int index) {
		return Math.min(index + 1, getCount() - 1);
	}

	@Override
	public int getPreviousXChild(int index) {
		return Math.max(index - 1, 0);
	}

	@Override
	public int getNextYChild(int index) {
		return getChildInOtherLine(index, 1);
	}

	@Override
	public int getPreviousYChild(int index) {
		return getChildInOtherLine(index, -1);
	}

	/**
	 * The same column in the next (step 1) or previous (step -1) line, clamped to that line's width;
	 * index when there is no such line.
	 */
	private int getChildInOtherLine(int index, int step) {
		int line = 0;
		int start = 0;
		int previousStart = 0;
		int width = getChildCountAtLine(0);
		while (width > 0 && start + width <= index) {
			previousStart = start;
			start += width;
			width = getChildCountAtLine(++line);
		}
		if (width <= 0 || line + step < 0) {
			return index;
		}
		int targetStart = step > 0 ? start + width : previousStart;
		int targetWidth = Math.min(getChildCountAtLine(line + step), getCount() - targetStart);
		if (targetWidth <= 0) {
			return index;
		}
		return targetStart + Math.min(index - start, targetWidth - 1);
	}

	public void setOffscreenPageLimit(int limit, MultiViewPager pager) {
		this.offscreenPageLimit = limit;
		pager.setOffscreenPageLimit(limit);
	}

	public int getOffscreenPageLimit() {
		return offscreenPageLimit;
	}

	/**
	 * Pages are bound to the posts they were made with: after a change of data every page is made again.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		destroyItem((View) container, position, object);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		super.destroyItem((ViewGroup) container, position, object);
	}
}
