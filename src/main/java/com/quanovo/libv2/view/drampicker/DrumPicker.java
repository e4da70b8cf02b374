/*
 * Builds a horizontal set of scrolling columns, each an inner Drum: a ScrollView over a vertical
 * LinearLayout of fixed-height TextViews, padded so the first and last items can reach the middle
 * line. Font, line-count and text settings are read when a column is created, so they take effect
 * only for later addRow calls. After a touch ends, a Drum polls its scroll offset every 50 ms.
 * Once the offset stops changing, it rounds to the nearest visible item, snaps there and reports
 * to the shared listener. Selection is stored as an index into all items, while positions given to
 * callers count only non-GONE items.
 */
package com.quanovo.libv2.view.drampicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ドラム式の選択ビュー
 * <p />
 * addRow ごとに縦にスクロールする列（row）を右に追加する。指を離すと一番近い項目に止まり、
 * 止まった項目が変わると OnPositionChangedListener に (列番号, 表示中の項目の中での位置) を通知する。
 * setPosition は通知しない。位置は GONE でない項目だけを数える。
 */
public class DrumPicker extends LinearLayout {

	public interface OnPositionChangedListener {
		public void onPositionChanged(int itemPos, int pos);
	}

	public interface IsGoneListener {
		public boolean isGone(View item, int row);
	}

	/**
	 * A Drum counts as settled when two checks this far apart see the same scroll offset.
	 */
	private static final long SETTLE_CHECK_MILLIS = 50;

	private final List<Drum> mDrums = new ArrayList<Drum>();
	private final Paint mPaint = new Paint();
	private OnPositionChangedListener mListener;

	private double mTextRate = 1.0;
	/**
	 * With MAX_VALUE no text is ever long enough, so the rate has no effect until a limit is set.
	 */
	private int mTextMinLength = Integer.MAX_VALUE;
	/**
	 * Odd values put one row exactly in the middle: with 5, two rows sit above the selection and
	 * two below.
	 */
	private int mLine = 5;
	private int mTextGravity = Gravity.CENTER;
	private int mTextFontSize = 16;
	private boolean mTextSingleLine = true;

	public DrumPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setWillNotDraw(false);
		mPaint.setColor(Color.GRAY);
		mPaint.setStrokeWidth(dp(1));
	}

	/**
	 * 文字数が setTextMinLength を超える項目の文字サイズに掛ける倍率
	 */
	public void setTextRate(double rate) {
		mTextRate = rate;
	}

	public void setTextMinLength(int length) {
		mTextMinLength = length;
	}

	/**
	 * 見える行数（中央の行が選択中）
	 */
	public void setLine(int line) {
		mLine = line;
	}

	public void setTextGravity(int gravity) {
		mTextGravity = gravity;
	}

	/**
	 * 文字サイズ（sp）。以後の addRow に効く
	 */
	public void setTextFontSize(int size) {
		mTextFontSize = size;
	}

	public void setTextSingleLine(boolean singleLine) {
		mTextSingleLine = singleLine;
	}

	public void setOnPostionChangedListener(OnPositionChangedListener listener) {
		mListener = listener;
	}

	public int addRow(String[] items, int width) {
		return addRow(Arrays.asList(items), width);
	}

	/**
	 * 列を追加する
	 * @param items 列の項目
	 * @param width 列の幅（dp）
	 * @return ピッカーの高さ（px）
	 */
	public int addRow(List<String> items, int width) {
		Drum drum = new Drum(getContext(), mDrums.size(), items);
		mDrums.add(drum);
		// Height is item height times lines: a 16 sp font at scaled density 2 gives 64 px items
		// and 320 px for 5 lines.
		addView(drum, new LayoutParams(dp(width), drum.mItemHeight * mLine));
		return drum.mItemHeight * mLine;
	}

	/**
	 * 列 row の選択を表示中の項目の pos 番目にする（通知はしない）
	 */
	public void setPosition(int row, int pos) {
		Drum drum = mDrums.get(row);
		// pos is clamped to the visible range, so -1 selects the first visible item and a value
		// that is too large selects the last.
		drum.mSelected = drum.toItemIndex(Math.max(0, Math.min(pos, drum.visibleCount() - 1)));
		drum.scrollToSelected();
	}

	/**
	 * 列 row の各項目を isGone で GONE／VISIBLE にし、選択中の項目が消えたら近くの項目に移す。
	 * 選択の表示上の位置が変わったときは通知する。
	 */
	public void resize(int row, IsGoneListener listener) {
		Drum drum = mDrums.get(row);
		// The position is taken before visibility changes, so a shift caused by hiding earlier
		// items is reported even when the same item stays selected.
		int oldPos = drum.visiblePosition();
		for (int i = 0; i < drum.mItems.size(); i++) {
			View item = drum.mItems.get(i);
			item.setVisibility(listener.isGone(item, i) ? View.GONE : View.VISIBLE);
		}
		// Keeps the same item if it is still shown; otherwise it moves to the next visible item,
		// then falls back to the previous one, and ends at -1 when all are hidden.
		drum.mSelected = drum.nearestVisible(drum.mSelected);
		drum.scrollToSelected();
		int newPos = drum.visiblePosition();
		// When the column ends up with nothing visible, the listener receives -1.
		if (newPos != oldPos && mListener != null) {
			mListener.onPositionChanged(row, newPos);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!mDrums.isEmpty()) {
			// 選択行の上下に線を引く
			int itemHeight = mDrums.get(0).mItemHeight;
			// Uses the first column's item height: with 5 lines and 64 px items, the lines fall at
			// y 128 and 192.
			int top = itemHeight * (mLine / 2);
			canvas.drawLine(0, top, getWidth(), top, mPaint);
			canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, mPaint);
		}
	}

	private int dp(float value) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics()));
	}

	private class Drum extends ScrollView {
		private final int mRow;
		private final int mItemHeight;
		private final List<TextView> mItems = new ArrayList<TextView>();
		/**
		 * Index into mItems, counting GONE items too; -1 when nothing is visible.
		 */
		private int mSelected = 0;
		/**
		 * Last offset seen by the settle poll. Starting at -1 makes the first check always see
		 * movement and wait one more round, so settling comes at least 100 ms after release.
		 */
		private int mLastScrollY = -1;
		/**
		 * Starts true so the first layout scrolls to the initial selection.
		 */
		private boolean mPendingScroll = true;

		private final Runnable mSettleCheck = new Runnable() {
			@Override
			public void run() {
				// Still moving, as during a fling: record the offset and check again after the
				// interval.
				if (getScrollY() != mLastScrollY) {
					mLastScrollY = getScrollY();
					postDelayed(this, SETTLE_CHECK_MILLIS);
					return;
				}
				settle();
			}
		};

		Drum(Context context, int row, List<String> texts) {
			super(context);
			mRow = row;
			setVerticalScrollBarEnabled(false);
			setOverScrollMode(OVER_SCROLL_NEVER);
			float fontPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mTextFontSize,
					getResources().getDisplayMetrics());
			// Each row is twice the font size: 32 px text gives 64 px rows.
			mItemHeight = Math.round(fontPx * 2);

			LinearLayout column = new LinearLayout(context);
			column.setOrientation(VERTICAL);
			// Padding of mLine/2 rows at both ends lets offset pos*mItemHeight put item pos on the
			// middle line; with 5 lines and 64 px rows it is 128 px.
			int pad = mItemHeight * (mLine / 2);
			column.setPadding(0, pad, 0, pad);
			for (String text : texts) {
				TextView tv = new TextView(context);
				tv.setText(text);
				tv.setGravity(mTextGravity);
				tv.setSingleLine(mTextSingleLine);
				if (mTextSingleLine) {
					tv.setEllipsize(TextUtils.TruncateAt.END);
				}
				float size = fontPx;
				// Only text longer than mTextMinLength is scaled; the row height stays based on
				// the unscaled size.
				if (text != null && text.length() > mTextMinLength) {
					size *= mTextRate;
				}
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				tv.setPadding(dp(4), 0, dp(4), 0);
				column.addView(tv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mItemHeight));
				mItems.add(tv);
			}
			addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		int visibleCount() {
			int count = 0;
			for (View item : mItems) {
				if (item.getVisibility() != View.GONE) {
					count++;
				}
			}
			return count;
		}

		/** 選択中の項目の表示上の位置。表示中の項目がなければ -1 */
		int visiblePosition() {
			// A selection that is out of range or hidden has no visible position.
			if (mSelected < 0 || mSelected >= mItems.size() || mItems.get(mSelected).getVisibility() == View.GONE) {
				return -1;
			}
			int pos = 0;
			for (int i = 0; i < mSelected; i++) {
				if (mItems.get(i).getVisibility() != View.GONE) {
					pos++;
				}
			}
			return pos;
		}

		/** 表示上の位置 pos の項目番号 */
		int toItemIndex(int pos) {
			for (int i = 0; i < mItems.size(); i++) {
				// pos counts down on visible items only, and the item where it reaches zero is
				// returned. With items visible, GONE, visible, pos 1 maps to index 2; a pos past
				// the visible count gives -1.
				if (mItems.get(i).getVisibility() != View.GONE && pos-- == 0) {
					return i;
				}
			}
			return -1;
		}

		/** index が GONE なら後ろ、なければ前で一番近い表示中の項目 */
		int nearestVisible(int index) {
			// The forward scan runs first, so a hidden selection moves down the list; a negative
			// index starts the scan at 0.
			for (int i = Math.max(index, 0); i < mItems.size(); i++) {
				if (mItems.get(i).getVisibility() != View.GONE) {
					return i;
				}
			}
			// The backward scan runs only if nothing visible follows; an index past the end starts
			// from the last item.
			for (int i = Math.min(index, mItems.size() - 1); i >= 0; i--) {
				if (mItems.get(i).getVisibility() != View.GONE) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Set on the first layout so the initial position is reported once per Drum.
		 */
		private boolean mShown;

		void scrollToSelected() {
			// Scrolls now for a Drum that is already laid out, and flags a second scroll after the
			// next layout, since a ScrollView clamps offsets to content it has already measured.
			scrollTo(0, Math.max(0, visiblePosition()) * mItemHeight);
			mPendingScroll = true;
			requestLayout();
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			// レイアウト前の setPosition／resize の位置をここで反映する
			if (changed || mPendingScroll) {
				mPendingScroll = false;
				scrollTo(0, Math.max(0, visiblePosition()) * mItemHeight);
			}
			// 最初に表示されたとき、選択位置をリスナーに知らせる
			if (!mShown) {
				mShown = true;
				// Fires even though setPosition itself never notifies, so a position set before
				// display reaches the listener here.
				if (mListener != null && visiblePosition() >= 0) {
					mListener.onPositionChanged(mRow, visiblePosition());
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// The ScrollView handles the drag and fling first; this method only schedules
			// settling.
			boolean handled = super.onTouchEvent(ev);
			int action = ev.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN) {
				// A new touch cancels a pending settle, so the snap does not fight the finger.
				removeCallbacks(mSettleCheck);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				// Resets the poll so it waits for at least one unchanged interval after release.
				mLastScrollY = -1;
				postDelayed(mSettleCheck, SETTLE_CHECK_MILLIS);
			}
			return handled;
		}

		private void settle() {
			int count = visibleCount();
			if (count == 0) {
				return;
			}
			// Rounds the offset to the nearest row and clamps it: an offset of 100 with 64 px rows
			// gives round(1.56) = 2.
			int pos = Math.max(0, Math.min(Math.round((float) getScrollY() / mItemHeight), count - 1));
			int oldPos = visiblePosition();
			mSelected = toItemIndex(pos);
			// The snap is not polled again, because settling is only scheduled by touch events.
			smoothScrollTo(0, pos * mItemHeight);
			// Notifies only when the visible position changes; mSelected is already updated, so
			// the listener sees the new state.
			if (pos != oldPos && mListener != null) {
				mListener.onPositionChanged(mRow, pos);
			}
		}
	}
}
