/*
 * Shows a date drum picker in a non-cancelable alert dialog and reports the chosen date through
 * listener callbacks. Callers set the start date, optional year limits and listeners before
 * showing it, and onCreateDialog copies these into the picker. The picker's change listener
 * records the live selection in the mSelect fields. The positive button passes that selection to
 * an optional check listener, then either commits it to mYear, mMonth and mDay and notifies the
 * click listener, or reopens a fresh dialog. Months are held one-based, as setDate(Date) converts
 * them, and become a Date only when a callback fires.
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
import android.widget.DatePicker;

import com.quanovo.libv2.view.DateDrumPicker;

import java.util.Calendar;
import java.util.Date;

public class DateDrumPickerDialog extends DialogFragment {
	private OnClickListener onClickListener;
	private OnCheckFailedListener onCheckFailedListener;
	private int mMinYear;
	private int mMaxYear;
	/**
	 * Last committed date, with a one-based month, so January is 1; cancel reports these values
	 * and a reopened dialog starts from them.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	/**
	 * Live selection written by the picker's change listener and read only by the positive button.
	 */
	private int mSelectYear;
	private int mSelectMonth;
	private int mSelectDay;
	private Dialog mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated by the system through the empty constructor, the dialog has neither its date
		// nor its listeners, so it closes instead of showing.
		if (onClickListener == null) {
			setShowsDialog(false);
			dismissAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());

		ViewGroup view = (ViewGroup)((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.dialog_date_drum_picker, null);
		ab.setView(view);

		ab.setPositiveButton(R.string.search_send, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A true return from the check listener marks the selection as rejected; with no
				// check listener every selection is accepted.
				boolean error = false;
				if ( onCheckFailedListener != null ) {
					error = onCheckFailedListener.OnCheckFailed(mSelectYear, mSelectMonth, mSelectDay,
							yyyymmddToDate(mSelectYear, mSelectMonth, mSelectDay));
				}
				// The alert dialog closes itself after a button click, so a rejected selection is
				// answered by showing a new instance with the same listeners, starting from the
				// last committed date rather than the rejected one.
				if ( error ) {
					DateDrumPickerDialog dateDialog = new DateDrumPickerDialog();
					dateDialog.setDate(mYear, mMonth, mDay);
					dateDialog.setOnClickListener(onClickListener);
					dateDialog.setOnCheckFailedListener(onCheckFailedListener);
					dateDialog.show(getActivity().getSupportFragmentManager(), null);
				} else {
					// Committing before the callback means a later cancel or reopen reports this
					// date.
					mYear = mSelectYear;
					mMonth = mSelectMonth;
					mDay = mSelectDay;
					if ( onClickListener != null ) {
						onClickListener.onPositiveButtonClick(mYear, mMonth, mDay,
								yyyymmddToDate(mYear, mMonth, mDay));
					}
					if ( mDialog != null ) {
						mDialog.dismiss();
						mDialog = null;
					}
				}
			}
		});
		ab.setNegativeButton(R.string.search_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if ( onClickListener != null ) {
					onClickListener.onNegativeButtonClick(mYear, mMonth, mDay,
							yyyymmddToDate(mYear, mMonth, mDay));
				}
				if ( mDialog != null ) {
					mDialog.dismiss();
				}
			}
		});

		DateDrumPicker dateDrumPicker = (DateDrumPicker)view.findViewById(R.id.dialog_date_drum_picker);
		// A limit of zero or less counts as unset and leaves the picker's own range in place.
		if ( mMinYear > 0 ) dateDrumPicker.setMinYear(mMinYear);
		if ( mMaxYear > 0 ) dateDrumPicker.setMaxYear(mMaxYear);
		dateDrumPicker.setTextFontSize(32);
		dateDrumPicker.init();
		// The start date is set only after init() has run with the limits and font size applied.
		dateDrumPicker.setYear(mYear);
		dateDrumPicker.setMonth(mMonth);
		dateDrumPicker.setDay(mDay);

		dateDrumPicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				mSelectYear = year;
				mSelectMonth = monthOfYear;
				mSelectDay = dayOfMonth;
			}
		});

		mDialog = ab.create();
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// Both the dialog and the fragment are non-cancelable, so back presses and outside touches
		// do nothing and only the two buttons close it.
		mDialog.setCancelable(false);
		setCancelable(false);
		mDialog.show();

		return mDialog;
	}

	public void setDate(Date date) {
		if ( date != null ) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			mYear = calendar.get(Calendar.YEAR);
			// Calendar months are zero-based, so a January date gives 0 here and is stored as 1.
			mMonth = calendar.get(Calendar.MONTH) + 1;
			mDay = calendar.get(Calendar.DAY_OF_MONTH);
		}
	}

	/**
	 * The month is expected one-based, matching what setDate(Date) stores.
	 */
	public void setDate(int year, int month, int day) {
		mYear = year;
		mMonth = month;
		mDay = day;
	}

	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}
	public void setOnCheckFailedListener(OnCheckFailedListener onCheckedListener) {
		this.onCheckFailedListener = onCheckedListener;
	}
	
	// The deprecated Date constructor takes the year minus 1900 and a zero-based month
	private Date yyyymmddToDate(int year, int month, int day) {
		// For year 2000, month 1, day 5 the constructor receives 100, 0 and 5.
		Date date = new Date(year - 1900, month-1, day);
		return date;
	}
	
   public interface OnClickListener {
        void onPositiveButtonClick(int year, int monthOfYear, int dayOfMonth, Date date);
        void onNegativeButtonClick(int year, int monthOfYear, int dayOfMonth, Date date);
	}

    public interface OnCheckFailedListener {
    	/**
    	 * Returning true rejects the selection and reopens the picker; false lets it be committed.
    	 */
    	boolean OnCheckFailed(int year, int monthOfYear, int dayOfMonth, Date date);
    }

	public void setmDialog(Dialog mDialog) {
		this.mDialog = mDialog;
	}

	public void setmYear(int mYear) {
		this.mYear = mYear;
	}

	public void setmMonth(int mMonth) {
		this.mMonth = mMonth;
	}

	public void setmDay(int mDay) {
		this.mDay = mDay;
	}

	public void setmSelectYear(int mSelectYear) {
		this.mSelectYear = mSelectYear;
	}

	public void setmSelectMonth(int mSelectMonth) {
		this.mSelectMonth = mSelectMonth;
	}

	public void setmSelectDay(int mSelectDay) {
		this.mSelectDay = mSelectDay;
	}

	/**
	 * Takes effect only if set before onCreateDialog builds the picker.
	 */
	public void setMinYear(int minYear) {
		mMinYear = minYear;
	}
	public void setMaxYear(int maxYear) {
		mMaxYear = maxYear;
	}
}
