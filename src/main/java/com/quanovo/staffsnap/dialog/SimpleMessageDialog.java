/*
 * Shows the text given to setMessage in a full-screen, transparent dialog, then clears the host's
 * modal flag and dismisses the dialog 3000 ms after onCreateDialog. setMessage must be called
 * before the dialog is created, because the text is read only once, in onCreateDialog. The host
 * activity must implement ModalDialogListener, or onAttach throws a ClassCastException. Cancelling
 * also clears the flag through onCancel.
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
import android.widget.TextView;

import com.quanovo.staffsnap.R;

/**
 * シンプルなメッセージダイアログ.
 *
 */
public class SimpleMessageDialog extends DialogFragment {

	/** タグ */
	private static final String TAG = SimpleMessageDialog.class.getSimpleName();

	/** ダイアログを一意に決めるタイプID */
	private static final int TYPE = 6;
	
	/** 自動で閉じるまでの時間 */
	private static final int AUTO_CLOSE_DELAY = 3000;

	/** 自分のダイアログ */
	private Dialog mDialog;
	
	/** 表示するメッセージ */
	private String mMessage;

	/** ダイアログのリスナー */
	private ModalDialogListener mListener;

	/**
	 * アクティビティへのアタッチ時の処理.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// ModalDialogListenerが実装されているかチェックする。
		try {
			// The cast fails for a host without ModalDialogListener. That failure is rethrown as a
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
		mDialog.setContentView(R.layout.dialog_simple_message);
		mDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		
		TextView messageText = (TextView) 
				mDialog.findViewById(R.id.dialog_simple_message_text);
		// Reads mMessage only here, so calling setMessage after creation does not change the shown
		// text. A null message leaves the TextView empty.
		messageText.setText(mMessage);
		
		// The Handler is bound to the thread that creates the dialog, so the close runs on that
		// thread. One close is posted each time onCreateDialog runs.
		Handler timeoutHandler = new Handler();
		timeoutHandler.postDelayed(new Runnable() {
			public void run() {
				mListener.setShowingModalDialog(false);
				mDialog.dismiss();
			}
		}, AUTO_CLOSE_DELAY);

		return mDialog;
	}
	
	/**
	 * 表示するメッセージを設定する.
	 * 
	 * @param message メッセージ
	 */
	public void setMessage(String message) {
		// Only stores the text; onCreateDialog applies it.
		mMessage = message;
	}
	
	@Override
	public void onCancel(DialogInterface d) {
		super.onCancel(d);
		
		// 本体へのキャンセルコールバック
		if (mListener != null) {
			// Clears the host flag on cancel; the null check covers a listener that was never set.
			mListener.setShowingModalDialog(false);
		}
	}
}
