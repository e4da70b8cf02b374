/*
 * Shows a fixed "liked" layout in a full-screen, transparent dialog and closes it by itself 1000
 * ms after creation. Both that timed close and a user cancel tell the host activity, which must
 * implement ModalDialogListener, that no modal dialog is showing.
 */
package com.quanovo.staffsnap.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.quanovo.staffsnap.R;

/**
 * 写真のいいね完了メッセージダイアログ.
 *
 */
public class SnapLikedDialog extends DialogFragment {

	/** タグ */
	private static final String TAG = SnapLikedDialog.class.getSimpleName();

	/** ダイアログを一意に決めるタイプID */
	private static final int TYPE = 5;
	
	/** 自動で閉じるまでの時間 */
	private static final int AUTO_CLOSE_DELAY = 1000;

	/** 自分のダイアログ */
	private Dialog mDialog;

	/** ダイアログのリスナー */
	private ModalDialogListener mListener;

	/**
	 * アクティビティへのアタッチ時の処理.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// ModalDialogListenerが実装されているかチェックする。
		try {
			// A host without ModalDialogListener makes this cast fail, and it is rethrown as a
			// ClassCastException naming the activity.
			mListener = (ModalDialogListener) activity;
			
		} catch (Exception e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ModalDialogListener");
		}
	}


	/**
	 * ダイアログを作成する.
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_ModalDialog);
		mDialog = new Dialog(getActivity());
		mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.dialog_snap_liked);
		mDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		
		// The close is posted once per onCreateDialog on the creating thread's Handler. After 1000
		// ms it clears the host flag and then dismisses.
		Handler timeoutHandler = new Handler();
		timeoutHandler.postDelayed(new Runnable() {
			public void run() {
				mListener.setShowingModalDialog(false);
				mDialog.dismiss();
			}
		}, AUTO_CLOSE_DELAY);

		return mDialog;
	}
	
	@Override
	public void onCancel(DialogInterface d) {
		super.onCancel(d);
		
		// 本体へのキャンセルコールバック
		if (mListener != null) {
			// A cancel before the timer fires clears the flag here. The null check covers a
			// listener that was never set.
			mListener.setShowingModalDialog(false);
		}
	}
}
