/*
 * Builds a fixed, full-width dialog from a layout and fills in whichever of the title, image,
 * message, list and button views that layout contains. Callers set everything through the setters
 * before showing it, because onCreateDialog reads the fields only when the dialog is created. Each
 * created dialog reports at most one CustomAction to the listener: POSITIVE or NEGATIVE from a
 * button, or CANCELABLE when the view is destroyed without a button tap. The mSendListener flag,
 * reset in onCreateDialog, keeps that to a single call.
 */
package com.quanovo.staffsnap;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.libv2.util.Log;

import java.util.List;

public class CustomDialog extends DialogFragment{
	private static final String BUNDLE_TITLE = "title";

	private onClickCustomDialogListener mListener;

	private int mResId;
	private int mTitleResId;
	private String mTitle;
	private int mMessageResId;
	private String mMessage;
	private Dialog mDialog;
	private ArrayAdapter<String> mAdapter;
	/**
	 * True once the listener has been called for the current dialog; checked by both buttons and
	 * by onDestroyView.
	 */
	private boolean mSendListener;
	private Bitmap mBitmap;
    private int mImageViewResId;

	public CustomDialog() {
		mResId = 0;
		mTitle = null;
		mMessage = null;
		mAdapter = null;
		mBitmap =null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		mDialog = new Dialog(getActivity());
		mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		// A colour value of 0 is fully transparent, so only the layout's own background is drawn.
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		// A resource id of 0 means none was set and selects the default layout; setMessageList
		// sets the list layout.
		if (mResId == 0) {
			mDialog.setContentView(R.layout.dialog_custom);
		} else {
			mDialog.setContentView(mResId);
		}
		mSendListener = false;

		TextView title = (TextView) mDialog.findViewById(R.id.dialog_text_title);
		if(title!=null){
			// The title is shown if either a title resource or a non-empty title string is set,
			// and the resource wins when both are.
			if(mTitle!=null&&!"".equals(mTitle)|| mTitleResId !=0) {
				title.setVisibility(View.VISIBLE);
                if (mTitleResId != 0) {
                    title.setText(mTitleResId);
                } else {
                    title.setText(mTitle);
                }
			}else{
				title.setVisibility(View.GONE);
			}
		}
		ImageView imageView = (ImageView)mDialog.findViewById(R.id.dialog_imageview);
		if(imageView!=null&& mImageViewResId !=0){
			imageView.setImageResource(mImageViewResId);
		}
		// Runs after the resource check, so a bitmap replaces the resource image when both are
		// set.
		if(imageView!=null&& mBitmap !=null){
			imageView.setImageBitmap(mBitmap);
		}

		TextView message = (TextView) mDialog.findViewById(R.id.dialog_text_message);
		if(message!=null) {
			// A message resource id wins over the string; with neither set, the text is set to the
			// null string.
			if (mMessageResId != 0)  {
				message.setText(mMessageResId);
			} else {
				message.setText(mMessage);
			}
		}
		ListView list = (ListView) mDialog.findViewById(R.id.dialog_list);
		// The list is filled only when setMessageList added at least one line.
		if(list !=null&&mAdapter!=null&&mAdapter.getCount()>0){
			list.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			list.setScrollingCacheEnabled(false);
		}
		View positive = mDialog.findViewById(R.id.dialog_button_positive);
		if (positive != null) {
			positive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disabling the button stops a second tap before the dismiss takes effect.
					v.setEnabled(false);
					if(mListener!=null){
						synchronized(mListener){
							// The check and the flag update run under a lock on the listener, so
							// the button handlers and onDestroyView can't both report.
							if(!mSendListener){
								Log.d("TEST","positive");
								mListener.onClickCustomDialog(new CustomAction(CustomAction.POSITIVE));
								mSendListener = true;
							}
						}
					}
					mDialog.dismiss();
				}
			});
		}
		View negative = mDialog.findViewById(R.id.dialog_button_negative);
		if (negative != null) {
			negative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setEnabled(false);
					if(mListener!=null){
						synchronized(mListener){
							if(!mSendListener){
								Log.d("TEST","negative");
								mListener.onClickCustomDialog(new CustomAction(CustomAction.NEGATIVE));
								mSendListener = true;
							}
						}
					}
					mDialog.dismiss();
				}
			});
		}

		// Back presses and outside touches can't close the dialog, so it closes through a button
		// or when its view is destroyed.
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(false);
		setCancelable(false);
		return mDialog;
	}

	public void setResouce(int id) {
		mResId = id;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

    public void setTitle(int titleId){
        mTitleResId = titleId;
    }

    public void setImageView(int resouceId){
        mImageViewResId = resouceId;
    }

	public void setMessage(String message) {
		mMessage = message;
	}

	public void setMessage(int messageId) {
		mMessageResId = messageId;
	}

    public void setBitmap(Bitmap bitmap){
        mBitmap = bitmap;
    }

	/**
	 * The first call with a non-null list switches to the list layout and creates the adapter;
	 * later calls add their lines to it; a null list does nothing.
	 */
	public void setMessageList(Context context,List<String> list){
		if(list!=null) {
			if(mAdapter==null){
				mResId = R.layout.dialog_custom_list;
				mAdapter = new ArrayAdapter<String>(context,R.layout.list_row_message,R.id.list_row_message_text);
			}
			for(String message : list){
				mAdapter.add(message);
			}
		}
	}

	public void setOnClickCustomDialog(onClickCustomDialogListener l) {
		mListener = l;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A dialog closed without a button tap reports CANCELABLE; after a button tap the flag is
		// already set, so nothing more is sent.
		if(mListener!=null){
			synchronized(mListener){
				if(!mSendListener){
					Log.d("TEST","dismiss");
					mListener.onClickCustomDialog(new CustomAction(CustomAction.CANCELABLE));
					mSendListener = true;
				}
			}
		}
	}

	public static interface onClickCustomDialogListener {
		public void onClickCustomDialog(CustomAction action);
	}

	/**
	 * Carries one of the action codes above; only POSITIVE, NEGATIVE and CANCELABLE are sent from
	 * this class.
	 */
	public class CustomAction{
		public static final int POSITIVE = 0;
		public static final int NEUTORAL = 1;
		public static final int NEGATIVE = 2;
		public static final int CANCELABLE = -1;
		public int action;

		public CustomAction(int action){
			this.action = action;
		}
	}
}
