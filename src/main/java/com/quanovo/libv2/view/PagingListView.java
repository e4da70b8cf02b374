/*
 * ListView that snaps to whole rows and reports page changes by listening to its own scroll state.
 * A finger drag clears the snapping flag and reports the start. Each idle state runs snapToPage,
 * which picks the nearest row and smooth-scrolls there once. On the next idle it either confirms
 * alignment or forces it, then records the page and reports it.
 */
package com.quanovo.libv2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 1行を1ページとして縦にページ送りする ListView（行の高さはリストの高さにすること）
 * <p />
 * スクロールが止まると一番近いページに合わせ、ページが決まったら onScrollFinish を、
 * 最後のページなら続けて onNextListLoad を呼ぶ。指でスクロールし始めると onScrollStart を呼ぶ。
 */
public class PagingListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnPagingListener {
		public void onNextListLoad(int nowPage);

		public void onScrollFinish(int nowPage);

		public void onScrollStart(int nowPage);
	}

	private OnPagingListener mListener;
	private int mNowPage = 0;
	/**
	 * True from the start of a smooth scroll until the idle that follows it, so that idle forces
	 * alignment instead of starting another smooth scroll.
	 */
	private boolean mSnapping = false;

	public PagingListView(Context context) {
		this(context, null);
	}

	public PagingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public void setOnPagingListener(OnPagingListener listener) {
		mListener = listener;
	}

	/**
	 * アニメーションなしでページ page を表示する
	 */
	public void setNowPage(int page) {
		mNowPage = page;
		setSelection(page);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only a finger drag reports a start; fling states are ignored until the list goes idle.
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
			mSnapping = false;
			if (mListener != null) {
				mListener.onScrollStart(mNowPage);
			}
		} else if (scrollState == SCROLL_STATE_IDLE) {
			snapToPage();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	private void snapToPage() {
		// With no rows laid out there is nothing to align, and no callback fires.
		if (getChildCount() == 0) {
			return;
		}
		View first = getChildAt(0);
		int page = getFirstVisiblePosition();
		// Moves to the next row once more than half of the first row is above the top: with height
		// 800, a top of -401 advances, while -400 stays.
		if (first.getHeight() > 0 && -first.getTop() > first.getHeight() / 2) {
			page++;
		}
		// Clamped so the chosen page never passes the last row.
		page = Math.min(page, getCount() - 1);
		boolean aligned = page == getFirstVisiblePosition() && first.getTop() == 0;
		if (!aligned) {
			if (!mSnapping) {
				mSnapping = true;
				smoothScrollToPositionFromTop(page, 0);
				return;
			}
			// スムーズスクロールで合わなかったときは直接合わせる
			setSelection(page);
		}
		mSnapping = false;
		mNowPage = page;
		if (mListener != null) {
			mListener.onScrollFinish(page);
			// Load-more fires after the finish callback, and only when the settled page is the
			// last row.
			if (page == getCount() - 1) {
				mListener.onNextListLoad(page);
			}
		}
	}
}
