package com.melmefen.imagereader.client.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.melmefen.imagereader.PreferenceKeys;

/**
 * A pager whose pages stand in lines: one linear index, cut into lines by a ChildsPerLineCalculator
 * that also names the X (same line) and Y (other line) neighbours of each page. Horizontal drags move
 * to the X neighbours and stop where there is none; vertical flings move to the Y neighbours unless
 * vertical movement is disabled in the preferences.
 */
public class MultiViewPager extends ViewPager {

	private static final String TAG = "MultiViewPager";
	private static final boolean DEBUG = false;

	public interface OnSizeChangeListener {
		void sizeOfMultiViewPagerChanged(int w, int h, int oldw, int oldh);
	}

	public interface ChildsPerLineCalculator {
		int getChildCountAtLine(int line);

		int getNextXChild(int index);

		int getPreviousXChild(int index);

		int getNextYChild(int index);

		int getPreviousYChild(int index);
	}

	private OnSizeChangeListener sizeListener;

	private ChildsPerLineCalculator calculator;

	private OnPageChangeListener pageListener;

	private GestureDetector verticalFlingDetector;

	private float downX;

	private int touchSlop;

	private boolean draggingPastRowEnd;

	public MultiViewPager(Context context) {
		super(context);
		init(context);
	}

	public MultiViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		verticalFlingDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				float dy = e2.getY() - e1.getY();
				if (calculator == null || Math.abs(velocityY) <= Math.abs(velocityX) || Math.abs(dy) <= touchSlop
						|| PreferenceKeys.shouldDisableVerticalMovement(getContext())) {
					return false;
				}
				int current = getCurrentItem();
				int target = dy < 0 ? calculator.getNextYChild(current) : calculator.getPreviousYChild(current);
				if (target != current) {
					moveToItem(target, "vertical fling");
				}
				return true;
			}
		});
	}

	public void setOnSizeChangedListener(OnSizeChangeListener listener) {
		this.sizeListener = listener;
	}

	public void setChildsPerLineCalculator(ChildsPerLineCalculator calculator) {
		this.calculator = calculator;
	}

	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.pageListener = listener;
		super.setOnPageChangeListener(listener);
	}

	/**
	 * Moves to any page, in this line or another; the page is selected again when it is already the current one.
	 */
	public void moveToItem(int index, String reason) {
		if (DEBUG) {
			Log.d(TAG, "moveToItem " + index + ": " + reason);
		}
		int current = getCurrentItem();
		if (index == current) {
			if (pageListener != null) {
				pageListener.onPageSelected(index);
			}
		} else {
			setCurrentItem(index, Math.abs(index - current) == 1);
		}
	}

	/**
	 * Puts the page at index in place at once after the data changed; nothing is selected when the page stays.
	 */
	public void relocateToItemNoScrollRecompute(int index, String reason) {
		if (DEBUG) {
			Log.d(TAG, "relocateToItemNoScrollRecompute " + index + ": " + reason);
		}
		if (getAdapter() != null && getAdapter().getCount() > 0) {
			setCurrentItem(Math.max(0, Math.min(index, getAdapter().getCount() - 1)), false);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeListener != null) {
			sizeListener.sizeOfMultiViewPagerChanged(w, h, oldw, oldh);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		verticalFlingDetector.onTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			draggingPastRowEnd = false;
		} else if (calculator != null && ev.getAction() == MotionEvent.ACTION_MOVE) {
			// no drag toward a side without a neighbour in this line
			int current = getCurrentItem();
			float dx = ev.getX() - downX;
			if ((dx < 0 && calculator.getNextXChild(current) == current)
					|| (dx > 0 && calculator.getPreviousXChild(current) == current)) {
				// the pager keeps such a drag, so the page under the finger sees no tap
				draggingPastRowEnd = draggingPastRowEnd || Math.abs(dx) > touchSlop;
				ev.setLocation(downX, ev.getY());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev) || draggingPastRowEnd;
	}
}
