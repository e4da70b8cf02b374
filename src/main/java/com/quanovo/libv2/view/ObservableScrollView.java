/*
 * ScrollView that forwards every scroll offset change to at most one listener. It passes itself
 * along with the new and previous offsets, so a single listener can serve several views.
 */
package com.quanovo.libv2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * スクロール位置の変化をリスナに通知する ScrollView
 */
public class ObservableScrollView extends ScrollView {

	public interface ScrollViewListener {
		public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	/**
	 * Null until set, and replaced rather than added to by each setOnScrollViewListener call.
	 */
	private ScrollViewListener mScrollViewListener = null;

	public ObservableScrollView(Context context) {
		super(context);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollViewListener(ScrollViewListener listener) {
		mScrollViewListener = listener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// The base update runs first so the listener sees a fully updated view; a null listener
		// simply skips the callback.
		super.onScrollChanged(x, y, oldx, oldy);
		if (mScrollViewListener != null) {
			mScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
