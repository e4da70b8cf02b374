/*
 * Non-cancelable full-screen dialog offering a list or timeline view. Each button dismisses the
 * dialog, clears the host's showing flag and sends DIALOG_SELECT_VIEW_TYPE with VIEW_TYPE set to
 * VIEW_TYPE_LIST or VIEW_TYPE_TIMELINE. The host activity must implement ModalDialogListener.
 * onCancel and onDismiss also clear the flag, so it ends false however the dialog closes.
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
 * Class SelectViewTypeDialog
 *
 */
public class SelectViewTypeDialog extends DialogFragment {
    private Dialog mDialog;
    private ModalDialogListener mListener;

    private final static String TAG = "SelectViewTypeDialog";
    private final static int TYPE = ModalDialogListener.DIALOG_SELECT_VIEW_TYPE;

    // Activityの指定
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown as a ClassCastException naming the activity that lacks the
            // interface.
            mListener = (ModalDialogListener) activity;
        } catch (Exception e) {
            throw new ClassCastException(activity.toString() + " must implement ModalDialogListener");
        }
    }

    // Dialogの設定
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setStyle(0, R.style.Theme_ModalDialog);
        mDialog = new Dialog(getActivity());
        // Must come before setContentView, because the window rejects feature requests once
        // content exists.
        mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_select_view_type);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);

        mDialog.findViewById(R.id.dialog_select_view_type_list).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses first, then clears the flag and tells the host which layout
                        // was picked.
                        mDialog.dismiss();
                        Bundle args = new Bundle();
                        args.putString(VIEW_TYPE, VIEW_TYPE_LIST);
                        mListener.setShowingModalDialog(false);
                        mListener.onModalDialogClick(TYPE, args);
                    }
                }
        );

        mDialog.findViewById(R.id.dialog_select_view_type_timeline).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        Bundle args = new Bundle();
                        args.putString(VIEW_TYPE, VIEW_TYPE_TIMELINE);
                        mListener.setShowingModalDialog(false);
                        mListener.onModalDialogClick(TYPE, args);
                    }
                }
        );

        return mDialog;
    }

    @Override
    public void onCancel(DialogInterface arg) {
        super.onCancel(arg);
        if (mListener != null)
            mListener.setShowingModalDialog(false);
    }

    @Override
    public void onDismiss(DialogInterface arg) {
        // Clears the showing flag whenever the dialog goes away, whichever path closed it.
        super.onDismiss(arg);
        if (mListener != null)
            mListener.setShowingModalDialog(false);
    }

    // MARK: Bundleキー
    public static final String VIEW_TYPE                    = "view_type";
    public static final String VIEW_TYPE_LIST               = "list";
    public static final String VIEW_TYPE_TIMELINE           = "timeline";
}
