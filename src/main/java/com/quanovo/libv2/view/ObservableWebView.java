/*
 * WebView that turns a short touch with little movement into performClick, so a click listener
 * attached to it fires on taps. It tracks the down point and a tap flag across one gesture.
 */
package com.quanovo.libv2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;

/**
 * タップで OnClickListener を呼ぶ WebView（WebView はそのままではクリックを通知しない）
 */
public class ObservableWebView extends WebView {

	private float mDownX;
	private float mDownY;
	private boolean mIsTap;

	public ObservableWebView(Context context) {
		super(context);
	}

	public ObservableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The system touch slop in pixels for this display, so the tap tolerance scales with
		// screen density.
		int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			mIsTap = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving past the slop on either axis cancels the tap for the rest of the gesture,
			// even if the finger comes back.
			if (Math.abs(event.getX() - mDownX) > slop || Math.abs(event.getY() - mDownY) > slop) {
				mIsTap = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIsTap) {
				performClick();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mIsTap = false;
			break;
		}
		// Every event still reaches WebView, so links and scrolling keep working alongside the
		// click.
		return super.onTouchEvent(event);
	}
}
