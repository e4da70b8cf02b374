/*
 * Handles user sign-in. The login button passes the username and password fields to
 * UserLoginManager.login, and the result comes back through mListener. On success the JSON cache
 * is cleared, six refresh flags are set and the screen pops; on failure a prebuilt alert dialog is
 * shown. If the user is already logged in when the view is created, the screen pops itself. The
 * typed username is saved on pause and put back on resume, and each resume sends a page-view log.
 * A static helper turns a string into a lowercase MD5 hex digest.
 */
package com.quanovo.staffsnap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.util.EverforthSendLog;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.SLConst;
import com.quanovo.staffsnap.util.SendLogModelBuilder;
import com.quanovo.staffsnap.util.UserLoginManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * ユーザログインのフラグメント
 */
public class UserLoginFragment extends EFBaseFragment {

  private static final String TAG = "UserLoginBehavior";

  private UserLoginManager mULM;
  private JsonCacheManager mClient;
  private AppSettingManager mSetting;

  private boolean mEnableTitle = true;
  private boolean mEnableMenu = false;

  private EditText mEditUsername, mEditPassword;
  private UserLoginManager.OnLoginListener mListener;

  private AlertDialog mAlertDialog;

  private String mUsername;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mClient = JsonCacheManagerBuilder.build(this.getActivity().getApplicationContext());
    mSetting = new AppSettingManager(this.getActivity().getApplicationContext());

    mULM = UserLoginManager.getInstance(getActivity());

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The view is still inflated and returned after the pop request, so the rest of this method
    // runs as normal.
    if (mULM.isLogin()) {
      getActivity().getSupportFragmentManager().popBackStack();
    }

    View view = inflater.inflate(R.layout.fragment_user_login, container, false);

    // 新規登録ボタンのリスナ登録
    view.findViewById(R.id.fragment_user_login_button_regist).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Fragment fragment = new UserRegistFragment();
        ((EFBaseActivity)getActivity()).showFragment(fragment);
      }
    });

    mEditUsername = (EditText)view.findViewById(R.id.fragment_user_login_edit_username);
    mEditPassword = (EditText)view.findViewById(R.id.fragment_user_login_edit_password);
    // 戻るボタン
    view.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getActivity().getSupportFragmentManager().popBackStack();
      }
    });

    // パスワードリセットボタンのリスナ登録
    view.findViewById(R.id.fragment_user_login_button_reset_password).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Fragment fragment = new UserPasswordResetFragment();
        ((EFBaseActivity)getActivity()).showFragment(fragment);
      }
    });

    // ログインボタンのリスナ登録
    view.findViewById(R.id.fragment_user_login_button_login).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String encryptedPassword = mEditPassword.getText().toString();
        // mListener is read when the button is clicked, not when the click listener is registered,
        // so it picks up the callback that setupListeners assigns later in this method.
        mULM.login(getActivity(), mEditUsername.getText().toString(), encryptedPassword, mListener);
      }
    });

    // アラートダイアログ セットアップ
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
    alertDialogBuilder.setTitle("ログイン失敗");
    alertDialogBuilder.setMessage("メールアドレスまたはパスワードが正しくありません");
    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        mAlertDialog.dismiss();
      }
    });
    alertDialogBuilder.setCancelable(true);
    // The dialog is built once per view and reused on every failed login; its OK button closes it
    // through this field.
    mAlertDialog = alertDialogBuilder.create();

    // Must run before any login click can complete, because it assigns the callback that the login
    // button passes to login().
    this.setupListeners();

    return view;

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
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
  public void onPause() {
    super.onPause();
    // Keeps the typed username in mUsername so that show() can restore it after the fragment
    // resumes.
    save();
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d("UserLoginBehavior", "onResume()");
    // Sends a page-view log on every resume, including when the user returns from the registration
    // or password reset screens.
    EverforthSendLog.getInstance().sendView(getActivity(),
        SendLogModelBuilder.getPageViewLogModel(SLConst.UAConst.Kind.NAVIGATE, SLConst.UAConst.MediaContext.ACCOUNT_TOP, SLConst.UAConst.TriggerOperation.SELECTION, "", ""));
    // Puts the saved username back into the field; before the first pause mUsername has never been
    // set.
    show();
  }

  private void setupListeners() {
    mListener = new UserLoginManager.OnLoginListener() {
      @Override
      public void onLoginSuccess() {
        // The login result can arrive after the fragment is detached, so the action log and the
        // pop are each guarded by an activity check.
        if (getActivity() != null) {
          EverforthSendLog.getInstance().sendAction(getActivity(), SendLogModelBuilder.getActionLogModel(SLConst.UAConst.Kind.LOGIN, SLConst.UAConst.MediaContext.ACCOUNT, SLConst.UAConst.Resouce.USER, ""));
        }
        //ログイン成功
        //ローカルキャッシュのリセット
        mClient.clearAllCache();
        // Each flag is written as true; the key strings must match the ones read elsewhere for
        // those screens to reload.
        mSetting.setBoolean("need_to_refresh_blog_followbrand", true);
        mSetting.setBoolean("need_to_refresh_blog_followshop", true);
        mSetting.setBoolean("need_to_refresh_blog_like", true);
        mSetting.setBoolean("need_to_refresh_news_follow", true);
        mSetting.setBoolean("need_to_refresh_news_info", true);
        mSetting.setBoolean("need_to_refresh_coupon", true);

        if (getActivity() != null) {
          getActivity().getSupportFragmentManager().popBackStack();
        }
      }

      @Override
      public void onLoginFail() {
        mAlertDialog.show();
      }
    };
  }


  /**
   * Skipped if the view was never created, which leaves mUsername unchanged.
   */
  private void save() {
    if (mEditUsername != null) {
      mUsername = mEditUsername.getText().toString();
    }
  }

  private void show() {
    if (mEditUsername != null) {
      mEditUsername.setText(mUsername);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return false;
  }

  /** MD5ハッシュを16進文字列で返す */
  public static final String md5(String string) {
    String str = "";
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(string.getBytes());
      byte[] digest = md.digest();
      StringBuffer hexString = new StringBuffer();
      for (int i = 0; i < digest.length; i++) {
        // Masking with 0xFF maps a signed byte to 0..255, so byte -1 becomes 255 and then "ff"
        // instead of a sign-extended "ffffffff".
        String code = Integer.toHexString(0xFF & digest[i]);
        // toHexString drops leading zeros, so byte 0x0A gives "a"; padding turns it into "0a" to
        // keep every byte two characters wide.
        while (code.length() < 2) {
          code = "0" + code;
        }
        hexString.append(code);
      }
      str = hexString.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }

    return str;
  }
}
