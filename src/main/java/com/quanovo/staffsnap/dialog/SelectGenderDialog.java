/*
 * Non-cancelable full-screen dialog offering three gender choices. When shown it sets the host's
 * showing flag. Each button dismisses the dialog, clears the flag and sends DIALOG_SELECT_GENDER
 * with GENDER set to GENDER_MEN, GENDER_WOMEN or GENDER_ALL. The host activity must implement
 * ModalDialogListener; it is cast in onAttach, before onCreateDialog needs it.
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
 * Class SelectGenderDialog
 *
 */
public class SelectGenderDialog extends DialogFragment {
    private Dialog mDialog;
    private ModalDialogListener mListener;

    private final static String TAG = "SelectGenderDialog";
    private final static int TYPE = ModalDialogListener.DIALOG_SELECT_GENDER;

    // Activityの指定
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast becomes a ClassCastException naming the activity. The show callback
            // and every button use this listener.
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
        // Requested before setContentView, because a window accepts feature requests only before
        // content is added.
        mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_select_gender);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Only the fragment is made non-cancelable here, alongside ignoring outside touches, so a
        // choice button is the intended way out.
        setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);

        // Marks the host as showing a modal once the window is shown. This pairs with the false
        // set by each button and by onCancel.
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mListener.setShowingModalDialog(true);
            }
        });

        mDialog.findViewById(R.id.dialog_select_gender_button_men).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissing and clearing the flag come before the callback, so the host
                        // sees no modal showing when it handles the choice.
                        mDialog.dismiss();
                        Bundle args = new Bundle();
                        args.putString(GENDER, GENDER_MEN);
                        mListener.setShowingModalDialog(false);
                        mListener.onModalDialogClick(TYPE, args);
                    }
                }
        );

        mDialog.findViewById(R.id.dialog_select_gender_button_women).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        Bundle args = new Bundle();
                        args.putString(GENDER, GENDER_WOMEN);
                        mListener.setShowingModalDialog(false);
                        mListener.onModalDialogClick(TYPE, args);
                    }
                }
        );

        mDialog.findViewById(R.id.dialog_select_gender_button_all).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        Bundle args = new Bundle();
                        args.putString(GENDER, GENDER_ALL);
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
        // Cancel also clears the flag, so it does not stay true if the dialog is cancelled instead
        // of answered.
        if (mListener != null)
            mListener.setShowingModalDialog(false);
    }

    // MARK: Bundleキー
    public static final String GENDER                       = "gender";
    public static final String GENDER_MEN                   = "men";
    public static final String GENDER_WOMEN                 = "women";
    public static final String GENDER_ALL                   = "all";
}
