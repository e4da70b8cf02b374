/*
 * A dialog fragment that shows one message on a transparent, title-less window and closes on a tap
 * on its body, its back button or outside it. The showMessage overloads all go to the
 * five-argument form. It stores the text and gravity in the fragment arguments before show, and
 * onCreateDialog reads them back. The dismiss listener is kept only in a field and is called from
 * onDestroyView.
 */
package com.quanovo.staffsnap;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

public class MessageDialog extends DialogFragment {
  private Dialog mDialog;
  private DialogInterface.OnDismissListener mListener;

  public static final String BUNDLE_MESSAGE = "message";
  public static final String BUNDLE_MESSAGE_GRAVITY = "message_gravite";

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    mDialog = new Dialog(getActivity());
    mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    // A zero value under the FLAG_DIM_BEHIND mask clears dimming, so the screen behind stays
    // undimmed.
    mDialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    mDialog.setContentView(R.layout.dialog_message);
    mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    mDialog.findViewById(R.id.dialog_body).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
      }
    });

    ((ImageButton)mDialog.findViewById(R.id.dialog_button_back)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });

    Bundle bundle = getArguments();
    if (bundle != null) {
      String message = bundle.getString(MessageDialog.BUNDLE_MESSAGE);
      // Absent gravity reads as 0, the same value the gravity-less overloads pass.
      int gravity = bundle.getInt(MessageDialog.BUNDLE_MESSAGE_GRAVITY, 0);
      TextView messageTextView = ((TextView) mDialog.findViewById(R.id.dialog_text_message));
      messageTextView.setText(message);
      messageTextView.setGravity(gravity);
    }
    mDialog.setCanceledOnTouchOutside(true);
    return mDialog;
  }


  /**
   * Creates the arguments Bundle on first use. Both setters must be called before show, as
   * showMessage does.
   */
  public void setMessage(String message) {
    Bundle bundle = getArguments();
    if (bundle == null) {
      bundle = new Bundle();
      bundle.putString(BUNDLE_MESSAGE, message);
      setArguments(bundle);
    } else {
      bundle.putString(BUNDLE_MESSAGE, message);
    }
  }

  public void setMessageGravity(int gravity) {
    Bundle bundle = getArguments();
    if (bundle == null) {
      bundle = new Bundle();
      bundle.putInt(BUNDLE_MESSAGE_GRAVITY, gravity);
      setArguments(bundle);
    } else {
      bundle.putInt(BUNDLE_MESSAGE_GRAVITY, gravity);
    }
  }

  public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
    mListener = listener;
  }

  public static void showMessage(FragmentManager manager, String message) {
    // Each short overload fills in gravity 0, an empty tag and/or a null listener.
    showMessage(manager, message, 0, "", null);
  }

  public static void showMessage(FragmentManager manager, String message, int gravity) {
    showMessage(manager, message, gravity, "", null);
  }


  public static void showMessage(FragmentManager manager, String message, DialogInterface.OnDismissListener listener) {
    showMessage(manager, message, 0, "", listener);
  }

  public static void showMessage(FragmentManager manager, String message, int gravity, DialogInterface.OnDismissListener listener) {
    showMessage(manager, message, gravity, "", listener);
  }

  public static void showMessage(FragmentManager manager, String message, int gravity, String tag, DialogInterface.OnDismissListener listener) {
    MessageDialog dialog = new MessageDialog();
    dialog.setMessage(message);
    dialog.setMessageGravity(gravity);
    dialog.setOnDismissListener(listener);
    dialog.show(manager, tag);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Called when the view is destroyed, so it fires for every way the dialog closes, but not when
    // the dialog is only recreated for a configuration change.
    if (mListener != null && !(getActivity() != null && getActivity().isChangingConfigurations())) {
      mListener.onDismiss(mDialog);
    }
  }
}
