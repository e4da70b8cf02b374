/*
 * Fragment whose only behavior is its onKeyDown override, which returns false for every key event.
 */
package com.quanovo.staffsnap;

import android.view.KeyEvent;
import android.view.ViewGroup;

import com.quanovo.staffsnap.base.EFBaseFragment;

public class ScanListFragment extends EFBaseFragment {

	private static final String TAG = "ScanListFragment";

	/** loading中のView */
	private ViewGroup mGroupLoading;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

}
