/*
 * Shows a picker with one drum column per ChoiceData. Each column lists its title row first and
 * its options after it, so a picker position is the choice index plus one. mPositions tracks the
 * column positions as the user turns the drums. On the send button, the positions are written back
 * into the ChoiceData list and the list is passed to OnCheckFailedListener. If it reports an
 * error, the previous choices are restored and a fresh dialog with the same list and listeners is
 * shown; otherwise OnClickListener receives the list. The list and listeners must be set before
 * show, since a dialog created without choices closes itself.
 */
package com.quanovo.staffsnap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quanovo.libv2.view.ChoicesDrumPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 
 * 全データを選択した後にデータをチェックし、エラーがあれば
 * 入力されたデータでダイアログを呼び出し直す。
 */
public class ChoicesDrumPickerDialog extends DialogFragment {
	/**
	 * The same list object is handed to the listeners and to any reopened dialog; setChoiceDatas
	 * stores the reference it is given.
	 */
	private ArrayList<ChoiceData> mChoiceDatas;
	/**
	 * Holds the picker position per column: 0 is the title row and k is option k-1. It is replaced
	 * by the picker's own array on each change.
	 */
	private int mPositions[];

	private OnClickListener onClickListener;
	private OnCheckFailedListener onCheckFailedListener;

	private Dialog mDialog;

	public ChoicesDrumPickerDialog() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated by the system through the empty constructor, the dialog has neither its choices
		// nor its listeners, so it closes instead of showing.
		if (mChoiceDatas == null) {
			setShowsDialog(false);
			dismissAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Activityを取得
		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());

		// レイアウトを設定
		ViewGroup viewGroup = (ViewGroup) ((LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.dialog_choices_drum_picker, null);
		// AlertDialogにセット
		ab.setView(viewGroup);

		// ボタンを設定
		ab.setPositiveButton(R.string.search_send,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						/* データをチェックする */
						boolean error = false;
						// The old choices are saved first so that a failed check can put them
						// back.
						int saveChoices[] = new int[mPositions.length];
						/* 選択肢を更新し、保存する */
						for (int i = 0; i < mPositions.length; i++) {
							saveChoices[i] = mChoiceDatas.get(i).getChoice();
							// Position 0, the title row, becomes choice -1; position 3 becomes
							// choice 2.
							mChoiceDatas.get(i).setChoice(mPositions[i] - 1);
						}
						if (onCheckFailedListener != null) {
							// Without a check listener, error stays false and the selection is
							// accepted.
							error = onCheckFailedListener
									.OnCheckFailed(mChoiceDatas);
						}

						if (error == true) {
							// The list goes back to the choices held before this press, so the new
							// dialog opens on those. It is built with the same list and both
							// listeners.
							for (int i = 0; i < mPositions.length; i++) {
								mChoiceDatas.get(i).setChoice(saveChoices[i]);
							}
							/* エラーがあれば見直し */
							ChoicesDrumPickerDialog dialog1 = new ChoicesDrumPickerDialog();
							dialog1.setChoiceDatas(mChoiceDatas);
							dialog1.setOnClickListener(onClickListener);
							dialog1.setOnCheckFailedListener(onCheckFailedListener);
							dialog1.show(ChoicesDrumPickerDialog.this
									.getActivity().getSupportFragmentManager(),
									null);
						} else {
							/* なければ確定 */
							if (onClickListener != null) {
								// The list already holds the new choices when the listener
								// receives it.
								onClickListener
										.onPositiveButtonClick(mChoiceDatas);
							}
							if (mDialog != null) {
								mDialog.dismiss();
								mDialog = null;
							}
						}
					}
				});
		ab.setNegativeButton(R.string.search_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (onClickListener != null) {
							// The choices are left as they were, since only the send button writes
							// positions back.
							onClickListener
									.onNegativeButtonClick(mChoiceDatas);
						}
						if (mDialog != null) {
							mDialog.dismiss();
						}
					}
				});

		ChoicesDrumPicker choicesDrumPicker = (ChoicesDrumPicker) viewGroup
				.findViewById(R.id.dialog_choices_drum_picker);

		choicesDrumPicker.setTextFontSize(14);
		List<String> datas = new ArrayList<String>();
		// Each column gets the title as its first row, followed by its options.
		for (ChoiceData choiceData : mChoiceDatas) {
			datas.clear();
			datas.add(choiceData.getTitle());
			datas.addAll(choiceData.getDatas());
			choicesDrumPicker.setDataList(datas);
		}
		choicesDrumPicker.creat();
		mPositions = new int[mChoiceDatas.size()];
		for (int i = 0; i < mChoiceDatas.size(); i++) {
			// Choice -1, meaning nothing picked, maps to the title row at 0. With three options,
			// choice 2 gives position 3. Choice 5 gives 6, which is beyond 3, so it falls back to
			// 0.
			int choice = mChoiceDatas.get(i).getChoice() + 1;
			// 範囲外の選択はタイトル行に戻す
			if (choice < 0 || choice > mChoiceDatas.get(i).getDatas().size()) {
				choice = 0;
			}
			choicesDrumPicker.setChoice(choice, i);
			mPositions[i] = choice;
		}

		choicesDrumPicker
				.setOnChoiceChangedListener(new ChoicesDrumPicker.onChoiceChangedListener() {
					@Override
					public void onSelectChanged(String[] values, int[] pos) {
						mPositions = pos;
					}
				});
		// datas holds the last column's rows, so it is empty only when the list has no columns. In
		// that case no dialog is built and only a toast appears.
		if (datas.size() > 0) {
			// ダイアログを作成
			mDialog = ab.create();
			mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			// Both the dialog and the fragment are made non-cancelable, so the back key does not
			// close it and the buttons decide the outcome.
			mDialog.setCancelable(false);
			setCancelable(false);
			mDialog.show();
		} else {
			Toast.makeText(getActivity(), "データが取得出来ませんでした。",
					Toast.LENGTH_SHORT).show();
		}
		return mDialog;
	}

	public ArrayList<ChoiceData> getChoiceDatas() {
		return mChoiceDatas;
	}

	public void setChoiceDatas(ArrayList<ChoiceData> choiceDatas) {
		mChoiceDatas = choiceDatas;
	}

	/**
	 * The three setChoiceData overloads replace the whole list with a single column, while
	 * addChoiceData appends one.
	 */
	public void setChoiceData(ChoiceData choiceData) {
		mChoiceDatas = null;
		addChoiceData(choiceData);
	}

	public void setChoiceData(String title, String[] datas, int choice) {
		ChoiceData data = new ChoiceData(title, datas, choice);
		mChoiceDatas = null;
		addChoiceData(data);
	}

	public void setChoiceData(String title, List<String> datas, int choice) {
		ChoiceData data = new ChoiceData(title, datas, choice);
		mChoiceDatas = null;
		addChoiceData(data);
	}

	/**
	 * getData, getDatas and getChoice read only the first column. When there is none, they return
	 * null, null or -1.
	 */
	public String getData() {
		if (mChoiceDatas != null && mChoiceDatas.size() > 0) {
			return mChoiceDatas.get(0).getData();
		}
		return null;
	}

	public List<String> getDatas() {
		if (mChoiceDatas != null && mChoiceDatas.size() > 0) {
			return mChoiceDatas.get(0).getDatas();
		}
		return null;
	}

	public int getChoice() {
		if (mChoiceDatas != null && mChoiceDatas.size() > 0) {
			return mChoiceDatas.get(0).getChoice();
		}
		return -1;
	}

	public void addChoiceData(ChoiceData data) {
		if (mChoiceDatas == null) {
			mChoiceDatas = new ArrayList<ChoiceData>();
		}
		mChoiceDatas.add(data);
	}

	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public void setOnCheckFailedListener(OnCheckFailedListener onCheckedListener) {
		this.onCheckFailedListener = onCheckedListener;
	}

	public interface OnClickListener {
		void onPositiveButtonClick(ArrayList<ChoiceData> choiceDatas);

		void onNegativeButtonClick(ArrayList<ChoiceData> choiceDatas);
	}

	public interface OnCheckFailedListener {
		/**
		 * Returns true when the choices have an error. The choices are already set from the picker
		 * when this is called.
		 */
		boolean OnCheckFailed(ArrayList<ChoiceData> choiceDatas);
	}

	/**
	 * ChoiceData is an inner class, so each instance needs an enclosing dialog. choice is an index
	 * into datas, and -1 means no selection.
	 */
	public class ChoiceData {
		private String title;
		private List<String> datas;
		private int choice;

		/**
		 * Leaves datas null, so setDatas is needed before the dialog builds its columns or
		 * setChoice(String) is used.
		 */
		public ChoiceData() {
			this.title = "選択してください。";
			this.choice = -1;
		}

		public ChoiceData(String title, List<String> datas, int choice) {
			this.title = title;
			this.datas = datas;
			this.choice = choice;
		}

		public ChoiceData(String title, String[] datas, int choice) {
			this.title = title;
			// Arrays.asList gives a fixed-size list backed by the array, so adding or removing
			// options through it throws.
			this.datas = Arrays.asList(datas);
			this.choice = choice;
		}

		public String getData() {
			// Any choice outside 0 to size-1, including -1, yields null.
			if (datas != null && choice >= 0 && choice < datas.size()) {
				return datas.get(choice);
			}
			return null;
		}

		public List<String> getDatas() {
			return datas;
		}

		public void setDatas(List<String> datas) {
			this.datas = datas;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public int getChoice() {
			return choice;
		}

		public void setChoice(int choice) {
			this.choice = choice;
		}

		public void setChoice(String data) {
			// indexOf gives -1 when the text is not one of the options, which leaves nothing
			// selected.
			choice = datas.indexOf(data);
		}
	}
}
