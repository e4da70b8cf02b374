// Stand-in for PullToRefreshViewPager of pull-to-refresh 2.1.1 "extras" (not served by Maven Central):
// a support ViewPager inside the served PullToRefreshBase; a pull is ready at the first page (start)
// and at the last page (end), so with mode BOTH either end fires the OnRefreshListener2.
package com.handmark.pulltorefresh.extras.viewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

public class PullToRefreshViewPager extends PullToRefreshBase<ViewPager> {

	public PullToRefreshViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.HORIZONTAL;
	}

	@Override
	protected ViewPager createRefreshableView(Context context, AttributeSet attrs) {
		// attrs carry this view's own android:id; the pager gets another so their saved states differ.
		ViewPager pager = new ViewPager(context, attrs);
		pager.setId(View.generateViewId());
		return pager;
	}

	@Override
	protected boolean isReadyForPullStart() {
		return getRefreshableView().getCurrentItem() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ViewPager pager = getRefreshableView();
		PagerAdapter adapter = pager.getAdapter();
		// Unlike the library, which reports false when there is no adapter, both ends are ready
		// then; an empty adapter also leaves the end ready.
		return adapter == null || pager.getCurrentItem() >= adapter.getCount() - 1;
	}
}
