/*
 * Base fragment that records whether it is between onResume and onPause, and requires every
 * subclass to answer the key events that its activity forwards to it.
 */
package com.quanovo.staffsnap.base;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;

/**
 * Base for the app's fragments. The hosting activities pass key events on through onKeyDown.
 */
public abstract class EFBaseFragment extends Fragment {

	/**
	 * Set after super.onResume and cleared after super.onPause, so the flag is false before the
	 * first resume.
	 */
	private boolean active = false;

	@Override
	public void onResume() {
		super.onResume();
		active = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		active = false;
	}

	// 起動確認 (onResumeからonPauseまでの間だけtrue)
	public boolean isActive() {
		return active;
	}

	// キーイベント。処理した場合はtrueを返す
	abstract public boolean onKeyDown(int keyCode, KeyEvent event);
}
