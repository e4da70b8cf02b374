/*
 * Asks the user to re-enter their password and checks it with a GET request to the server. The
 * result goes to an OnCheckListener that the caller registers through setOnCheckListener. The
 * request carries the URL-encoded password and the uuid from the OAuth status manager, and
 * mPassowrdCheckListener handles the response. A found result calls onCheckSuccess with the typed
 * text, a not-found result calls onCheckFail, and an access failure calls onCheckFail and then
 * shows an alert dialog. The typed password is saved on pause and put back when the view is
 * recreated, and the soft keyboard is hidden on pause.
 */
package com.quanovo.staffsnap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.quanovo.libv2.model.CheckResponseModel;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.EverforthOAuth20StatusManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;

public class UserPasswordCheckFragment extends EFBaseFragment {

  private final static String TAG = "UserPasswordCheckFragment";

  private InputMethodManager mInputMethodManager;
  private EditText mEditPassword;
  private JsonCacheManager mClient;
  /**
   * May be null when no caller registered one; every callback checks it before use.
   */
  private OnCheckListener mListener;
  private String mPassword;
  private AlertDialog mAlertDialog;
  /**
   * Assigned by setupListeners at the end of onCreateView and read when the check button is
   * clicked.
   */
  private JsonCacheManager.OnLoadListener<CheckResponseModel> mPassowrdCheckListener;

  private boolean mEnableMenu = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mClient = JsonCacheManagerBuilder.build(this.getActivity());
    mInputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_user_passwordcheck, container, false);

    // 戻るボタン
    view.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getFragmentManager().popBackStack();
      }
    });

    mEditPassword = (EditText)view.findViewById(R.id.fragment_user_passwordcheck_edit_password);
    // Restores the text that saveDisplay stored on the last pause; on first creation mPassword has
    // not been set.
    mEditPassword.setText(mPassword);

    // パスワード確認ボタンのリスナ登録
    view.findViewById(R.id.activity_user_passwordcheck_button_check).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        EverforthOAuth20StatusManager OAuthManager = EverforthOAuth20StatusManager.getInstance(getActivity());
        // The password is passed through Uri.encode, so typing "a b&c" sends "a%20b%26c" and
        // cannot break the query string.
        String str = AppConfig.getURLCheckPasswordForGET() + "?password=" + Uri.encode(mEditPassword.getText().toString()) + "&uuid=" + OAuthManager.get().uuid;
        mClient.requestGet(str, CheckResponseModel.class, mPassowrdCheckListener);
      }
    });

    // アラートダイアログ セットアップ
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
    alertDialogBuilder.setTitle("パスワード確認失敗");
    alertDialogBuilder.setMessage("パスワードが正しくありません");
    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        mAlertDialog.dismiss();
      }
    });
    alertDialogBuilder.setCancelable(true);
    mAlertDialog = alertDialogBuilder.create();

    this.setupListeners();

    return view;
  }

  private void setupListeners() {
    mPassowrdCheckListener = new JsonCacheManager.OnLoadListener<CheckResponseModel>() {
      @Override
      public void onLoad(String requestUrl, CheckResponseModel result) {
        // A not-found result only notifies the listener. The alert dialog appears only from
        // onFailAccess.
        if (result.getData().isFound()) {
          if (mListener != null) {
            // Reads the field at response time, so the caller receives whatever text is in the
            // field when the server answers.
            mListener.onCheckSuccess(mEditPassword.getText().toString());
          }
        } else {
          if (mListener != null) {
            mListener.onCheckFail();
          }
        }
      }

      @Override
      public void onFailAccess(String requestUrl, String exception, int responseCode, boolean isPostAccess) {
        if (mListener != null) {
          mListener.onCheckFail();
        }
        // Shown after the listener is notified, so the dialog appears even when no listener is
        // registered.
        mAlertDialog.show();
      }
    };
  }

  @Override
  public void onStart() {
    super.onStart();

    if (!mEnableMenu && getActivity() != null) {
      ((EFBaseActivity)getActivity()).setVisibleTabMenuWithAnim(false);
    }


  }

  @Override
  public void onStop() {
    super.onStop();

    if (!mEnableMenu && getActivity() != null) {
      ((EFBaseActivity)getActivity()).setVisibleTabMenuWithAnim(true);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d(TAG, "onResume()");
  }

  @Override
  public void onPause() {
    super.onPause();

    // Saves the text before the keyboard is dismissed; onPause always follows onCreateView, so
    // mEditPassword is set here.
    this.saveDisplay();
    // IMEを落とす
    if (getActivity() != null && getActivity().getCurrentFocus() != null) {
      mInputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

  }

  private void saveDisplay() {
    mPassword = mEditPassword.getText().toString();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return false;
  }

  /**
   * Should be called before the user presses check; a listener set afterwards still receives any
   * responses that arrive later.
   */
  public void setOnCheckListener(OnCheckListener listener) {
    mListener = listener;
  }

  /**
   * onCheckSuccess receives the password that passed the check. onCheckFail covers both a wrong
   * password and a failed request.
   */
  public interface OnCheckListener {
    void onCheckSuccess(String password);
    void onCheckFail();
  }
}
