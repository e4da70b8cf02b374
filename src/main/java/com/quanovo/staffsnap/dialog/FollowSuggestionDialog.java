/*
 * Non-cancelable full-screen dialog that shows a shop name taken from its arguments and offers
 * close or follow. Either button dismisses the dialog, clears the host's showing flag and reports
 * DIALOG_FOLLOW_SUGGESTION with a Bundle. Close sends SHOULD_FOLLOW false; follow sends true plus
 * the shop ID and name. The host activity must implement ModalDialogListener, and the arguments
 * must carry SHOP_ID and SHOP_NAME before the dialog is created.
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
import android.widget.TextView;

import com.quanovo.staffsnap.R;

/**
 * Class FollowSuggestionDialog
 *
 * フォロー提案ダイアログ
 */
public class FollowSuggestionDialog extends DialogFragment {
    private Dialog mDialog;
    private ModalDialogListener mListener;

    private final static String TAG = "FollowSuggestionDialog";
    private final static int TYPE = ModalDialogListener.DIALOG_FOLLOW_SUGGESTION;

    // Activityの指定
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity is the listener. A failed cast is rethrown as a ClassCastException
            // that names the activity.
            mListener = (ModalDialogListener) activity;
        } catch (Exception e) {
            throw new ClassCastException(activity.toString() + " must implement ModalDialogListener");
        }
    }

    // Dialogの設定
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once and captured by the follow handler, so the reported ID and name are the ones
        // the fragment was created with.
        final String shopID = getArguments().getString(SHOP_ID);
        final String shopName = getArguments().getString(SHOP_NAME);

        setStyle(0, R.style.Theme_ModalDialog);
        mDialog = new Dialog(getActivity());
        // The no-title feature must be requested before setContentView on the next line, because a
        // window rejects feature requests once content exists.
        mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_follow_suggestion);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Back-press and outside-touch dismissal are turned off on both the dialog and the
        // fragment, leaving the two buttons as the way to close it.
        mDialog.setCancelable(false);
        setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);

        TextView shopNameTextView = (TextView) mDialog.findViewById(R.id.dialog_follow_suggestion_shop_name);
        shopNameTextView.setText("セレクトショップ\n「" + shopName + "」");

        mDialog.findViewById(R.id.dialog_follow_suggestion_close).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses before notifying, so the dialog is gone by the time the host
                        // reacts. The close result carries only SHOULD_FOLLOW false.
                        mDialog.dismiss();
                        Bundle args = new Bundle();
                        args.putBoolean(SHOULD_FOLLOW, false);

                        mListener.setShowingModalDialog(false);
                        mListener.onModalDialogClick(TYPE, args);
                    }
                }
        );

        mDialog.findViewById(R.id.dialog_follow_suggestion_follow).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        Bundle args = new Bundle();
                        args.putBoolean(SHOULD_FOLLOW, true);
                        args.putString(SHOP_ID, shopID);
                        args.putString(SHOP_NAME, shopName);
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
        // Clears the host's showing flag on a cancel as well as on a button press.
        if (mListener != null)
            mListener.setShowingModalDialog(false);
    }

    // MARK: Bundleキー
    public static final String SHOP_ID                      = "shop_id";
    public static final String SHOP_NAME                    = "shop_name";
    public static final String SHOULD_FOLLOW                = "should_follow";
}
