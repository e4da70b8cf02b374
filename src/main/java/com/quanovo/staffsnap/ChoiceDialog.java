/*
 * Shows a simple alert whose title, message, up to three button labels and cancelable flag are
 * kept in the fragment's arguments Bundle. The setters write into that Bundle, creating it on
 * first use. onCreateDialog reads it back once and adds only the buttons whose label is set. A
 * button press reaches the listener registered with setOnClickChoiceDialogListener as a
 * ChoiceAction. A cancel goes to the target fragment through onCancel instead. Values must be set
 * before the dialog is created, since later changes do not reach a dialog already built.
 */
package com.quanovo.staffsnap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ChoiceDialog extends DialogFragment {
	public static final String BUNDLE_TITLE = "bundle_title";
	public static final String BUNDLE_MESSAGE = "bundle_message";
	public static final String BUNDLE_POSITIVE = "bundle_positive";
	public static final String BUNDLE_NEUTRAL = "bundle_neutral";
	public static final String BUNDLE_NEGATIVE = "bundle_negative";
	public static final String BUNDLE_CANCELABLE = "bundle_cancelable";

	/**
	 * Set only through setOnClickChoiceDialogListener and kept in a plain field rather than in the
	 * arguments. While it is null, button presses are silently ignored.
	 */
	private onClickChoiceDialogListener mListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		Bundle data = getArguments();
		// Stays true when there are no arguments. A dialog shown without calling any setter
		// therefore has no title, message or buttons, and it can be cancelled.
		boolean cancelable = true;
		if (data != null) {
			String title = data.getString(BUNDLE_TITLE);
			String message = data.getString(BUNDLE_MESSAGE);
			String positive = data.getString(BUNDLE_POSITIVE);
			String neutoral = data.getString(BUNDLE_NEUTRAL);
			String negative = data.getString(BUNDLE_NEGATIVE);
			// A missing key reads as true, so the dialog is cancelable unless setCancelable(false)
			// was called.
			cancelable = data.getBoolean(BUNDLE_CANCELABLE, true);

			if (title != null) {
				builder.setTitle(title);
			}
			if (message != null) {
				builder.setMessage(message);
			}
			// Each button is added only when its label was stored. A null label leaves that button
			// out, so its ChoiceAction is never sent.
			if (positive != null) {
				builder.setPositiveButton(positive,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (mListener != null) {
									mListener
											.onClickChoiceDialog(new ChoiceAction(
													ChoiceAction.POSITIVE));
								}
							}
						});
			}
			if (neutoral != null) {
				builder.setNeutralButton(neutoral,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (mListener != null) {
									mListener
											.onClickChoiceDialog(new ChoiceAction(
													ChoiceAction.NEUTORAL));
								}
							}
						});
			}
			if (negative != null) {
				builder.setNegativeButton(negative,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (mListener != null) {
									mListener
											.onClickChoiceDialog(new ChoiceAction(
													ChoiceAction.NEGATIVE));
								}
							}
						});
			}
			builder.setCancelable(cancelable);
		}

		AlertDialog dialog = builder.create();
		// Applied to the built dialog as well; the overridden setCancelable below also sets the
		// fragment's own flag.
		dialog.setCancelable(cancelable);
		return dialog;
	}

	/**
	 * DialogFragment takes the dialog's cancel listener for itself, so cancelling is reported here.
	 * Cancel goes to the target fragment, not to mListener. The target must implement
	 * onClickChoiceDialogListener or the cast throws.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		onClickChoiceDialogListener listener = (onClickChoiceDialogListener) getTargetFragment();
		if (listener != null) {
			listener.onClickChoiceDialog(new ChoiceAction(ChoiceAction.CANCELABLE));
		}
	}

	/**
	 * Every setter below follows the same pattern. It reuses the existing arguments Bundle, or
	 * creates one and attaches it, then stores the value under its key, replacing any earlier
	 * value.
	 */
	public void setTitle(String title) {
		Bundle data = getArguments();
		if (data == null) {
			data = new Bundle();
			data.putString(BUNDLE_TITLE, title);
			setArguments(data);
		} else {
			data.putString(BUNDLE_TITLE, title);
		}
	}

	public void setMessage(String message) {
		Bundle data = getArguments();
		if (data == null) {
			data = new Bundle();
			data.putString(BUNDLE_MESSAGE, message);
			setArguments(data);
		} else {
			data.putString(BUNDLE_MESSAGE, message);
		}
	}

	public void setPositive(String positive) {
		Bundle data = getArguments();
		if (data == null) {
			data = new Bundle();
			data.putString(BUNDLE_POSITIVE, positive);
			setArguments(data);
		} else {
			data.putString(BUNDLE_POSITIVE, positive);
		}
	}

	public void setNeutoral(String neutoral) {
		Bundle data = getArguments();
		if (data == null) {
			data = new Bundle();
			data.putString(BUNDLE_NEUTRAL, neutoral);
			setArguments(data);
		} else {
			data.putString(BUNDLE_NEUTRAL, neutoral);
		}
	}

	public void setNegative(String negative) {
		Bundle data = getArguments();
		if (data == null) {
			data = new Bundle();
			data.putString(BUNDLE_NEGATIVE, negative);
			setArguments(data);
		} else {
			data.putString(BUNDLE_NEGATIVE, negative);
		}
	}

	@Override
	public void setCancelable(boolean cancelable) {
		// The superclass sets the fragment's own flag. The copy in the arguments lets
		// onCreateDialog apply the same value to the AlertDialog it builds.
		super.setCancelable(cancelable);
		Bundle data = getArguments();
		if (data == null) {
			data = new Bundle();
			data.putBoolean(BUNDLE_CANCELABLE, cancelable);
			setArguments(data);
		} else {
			data.putBoolean(BUNDLE_CANCELABLE, cancelable);
		}
	}

	// イベント処理を登録する
	public void setOnClickChoiceDialogListener(onClickChoiceDialogListener listener) {
		mListener = listener;
	}

	// 値
	public class ChoiceAction {
		/**
		 * action holds one of these constants: 0, 1 and 2 for the three buttons, and -1 for a
		 * cancel reported from onCancel. ChoiceAction is an inner class, so each instance belongs
		 * to a ChoiceDialog.
		 */
		public static final int POSITIVE = 0;
		public static final int NEUTORAL = 1;
		public static final int NEGATIVE = 2;
		public static final int CANCELABLE = -1;
		public int action;

		public ChoiceAction(int action) {
			this.action = action;
		}
	}

	// イベントを伝播するためのinterface
	public interface onClickChoiceDialogListener {
		/**
		 * Called once per button press with the matching ChoiceAction. When set as target
		 * fragment, it is also called on cancel with CANCELABLE.
		 */
		void onClickChoiceDialog(ChoiceAction action);
	}
}
