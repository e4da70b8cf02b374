/*
 * Shows a full-screen, transparent highlight layout until the user taps it, taps outside, or
 * cancels. Each of those paths tells the host activity, which must implement ModalDialogListener,
 * that no modal dialog is showing. A tap clears the flag and then dismisses, which fires the
 * dismiss listener as well. The host can therefore receive several calls, but every one passes
 * false.
 */
package com.quanovo.staffsnap.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.quanovo.staffsnap.R;

/**
 * 設定のハイライト表示ダイアログ.
 *
 */
public class SettingHighlightDialog extends DialogFragment {

	/** タグ */
	private static final String TAG = SettingHighlightDialog.class.getSimpleName();

	/** ダイアログを一意に決めるタイプID */
	private static final int TYPE = 3;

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
			// An activity without ModalDialogListener fails here with a ClassCastException whose
			// message names the activity.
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
		mDialog.setContentView(R.layout.dialog_setting_highlight);
		mDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// Tapping outside cancels, which reaches both the cancel listener below and onCancel.
		mDialog.setCanceledOnTouchOutside(true);

		mDialog.findViewById(R.id.dialog_setting_highlight_base)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Clears the host flag before dismissing. onDismiss then clears it a
						// second time.
						mListener.setShowingModalDialog(false);
						mDialog.dismiss();
					}
				});
		
		// Catches every way the dialog closes, including the tap on the base view, so the host
		// flag is cleared on each exit.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				mListener.setShowingModalDialog(false);
			}
		});
		
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				mListener.setShowingModalDialog(false);
			}
		});

		return mDialog;
	}
	
	@Override
	public void onCancel(DialogInterface d) {
		super.onCancel(d);
		// 本体へのキャンセルコールバック
		if (mListener != null) {
			mListener.setShowingModalDialog(false);
		}
	}
}
