/*
 * Lets the user request a password reset by sending a mail address, prefilled from fragment
 * arguments, as the "email" POST parameter to the password-reset URL, then shows a result dialog.
 * onCreate builds the client and reads the argument. onCreateView inflates the layout, wires the
 * back and submit buttons, prepares the progress dialog and calls setupListeners, so the reset
 * listener exists before any submit. resetPassword shows the spinner and posts; the listener
 * dismisses it and, while isActive() holds, shows either a success dialog that leaves the screen
 * or an error dialog. onStart and onStop hide and restore the activity's tab menu around the
 * fragment's visible time.
 */
package com.quanovo.staffsnap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.quanovo.libv2.model.BaseCacheModel;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.TextNormalizeUtil;

import java.util.HashMap;

public class UserPasswordResetFragment extends EFBaseFragment {
	private static final String TAG = "UserPasswordResetFragment";

	/**
	 * Argument key for the initial mail address; it is read once in onCreate.
	 */
	public static String EXTRA_USERNAME = "extra_username";

	/**
	 * Holds the argument value at first, then the field text saved at each onPause; onCreateView
	 * writes it back into the field, so a recreated view keeps what was typed.
	 */
	private String mUsername;

	/**
	 * Nothing in this class sets this to true, so onStart always hides the tab menu and onStop
	 * always shows it again.
	 */
	private boolean mEnableMenu = false;

	private EditText mEditUsername;

	private InputMethodManager mInputMethodManager;

	private ProgressDialog mProgressDialog;

    private JsonCacheManager mClient;
    /**
     * Assigned by setupListeners during onCreateView; resetPassword hands it to the client, so
     * resetPassword relies on the view having been created first.
     */
    private JsonCacheManager.OnLoadListener<BaseCacheModel> mResetListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mClient = JsonCacheManagerBuilder.build(getActivity().getApplicationContext());

		mInputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);

		Bundle args = getArguments();

		// Without arguments mUsername stays null, and setText(null) leaves the field empty.
		if (args != null) {
			mUsername = args.getString(EXTRA_USERNAME);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_passwordreset,
				container, false);

		// Walks the whole view tree before the field lookup, so every EditText, the mail field
		// included, gets the keyboard and normalizing focus listener.
		settingChildView(view);
		mEditUsername = (EditText) view
				.findViewById(R.id.fragment_user_passwordreset_edit_mailaddr);
		mEditUsername.setText(mUsername);

		// ビューヘッダーの設定
		view.findViewById(R.id.header_button_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if ((getActivity() != null)
								&& (getActivity().getCurrentFocus() != null)) {
							mInputMethodManager.hideSoftInputFromWindow(
									getActivity().getCurrentFocus()
											.getWindowToken(), 0);
						}
						getFragmentManager().popBackStack();
					}
				});

		view.findViewById(R.id.fragment_user_passwordreset_button_submit)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if ((getActivity() != null)
								&& (getActivity().getCurrentFocus() != null)) {
							mInputMethodManager.hideSoftInputFromWindow(
									getActivity().getCurrentFocus()
											.getWindowToken(), 0);
						}
						// Sends the field text after TextNormalizeUtil.toSmall, the same
						// conversion the focus listener applies when the field loses focus, so the
						// sent value matches what the field would show.
						resetPassword(TextNormalizeUtil.toSmall(mEditUsername
								.getText().toString()));
					}
				});

		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getString(R.string.send_label));
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the user cannot close it by hand; only onLoad or onFailAccess dismiss
		// it.
		mProgressDialog.setCancelable(false);

		setupListeners();
		return view;
	}

	public void resetPassword(String mailAddr) {

        // Stays on screen until one of the listener callbacks dismisses it.
        mProgressDialog.show();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("email", mailAddr);
        mClient.requestPost(AppConfig.getURLPasswordResetForPOST(), BaseCacheModel.class, params, mResetListener);
	}

    private void setupListeners() {
        mResetListener = new JsonCacheManager.OnLoadListener<BaseCacheModel>() {
            @Override
            public void onLoad(String accessUrl, final BaseCacheModel baseModel) {
                // progress dialogをdismiss
                mProgressDialog.dismiss();

                // only show the dialog while the fragment is still active
                if (isActive()) {
                    CustomDialog dialog = new CustomDialog();
                    dialog.setResouce(R.layout.dialog_custom_ok_left);
                    dialog.setTitle(R.string.warning_passwordreset_title);
                    dialog.setMessage(R.string.warning_passwordreset);
                    dialog.setOnClickCustomDialog(new CustomDialog.onClickCustomDialogListener() {
                        @Override
                        public void onClickCustomDialog(
                                CustomDialog.CustomAction action) {
                            // Any action on the success dialog pops the back stack, leaving the
                            // reset screen.
                            getFragmentManager().popBackStack();
                        }
                    });
                    dialog.show(getFragmentManager(), getTag());
                }
            }

            // Dismisses the spinner even when the fragment is no longer active; the error dialog
            // has no click handler, so the user remains here and can submit again.
            @Override
            public void onFailAccess(String accessUrl, String message, int responseCode, boolean isPostAccess) {
                // progress dialogをdismiss
                mProgressDialog.dismiss();

                // ダイアログ(errorメッセージの表示)
                if (isActive()) {
                    CustomDialog dialog = new CustomDialog();
                    dialog.setResouce(R.layout.dialog_custom_ok);
                    dialog.setMessage(R.string.error_passwordreset);
                    dialog.show(getFragmentManager(), getTag());
                }
            }
        };
    }
	@Override
	public void onStart() {
		super.onStart();
		// Hidden here and shown again in onStop, so each start is paired with a stop that restores
		// the menu.
		if (!mEnableMenu) {
			if (getActivity() != null) {

				// タブメニューをしまう
				((EFBaseActivity) getActivity())
						.setVisibleTabMenuWithAnim(false);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (!mEnableMenu) {
			if (getActivity() != null) {
				// タブメニューを表示
				((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(true);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the field text before the view may be destroyed, so onCreateView can restore it.
		saveDisplay();
		if ((getActivity() != null) && (getActivity().getCurrentFocus() != null)) {
			mInputMethodManager.hideSoftInputFromWindow(getActivity()
					.getCurrentFocus().getWindowToken(), 0);
		}
	}

	private void saveDisplay() {
		// Reads the view field, so this only works after onCreateView has assigned mEditUsername.
		mUsername = mEditUsername.getText().toString();
	}

	private void settingChildView(View view) {
		View child;
		// Casts the root to ViewGroup, so the layout root must be a ViewGroup; it recurses only
		// into groups that are not EditText, Button or ImageButton.
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			child = ((ViewGroup) view).getChildAt(i);
			if (child instanceof EditText) {
				child.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View viewa,
                                              boolean hasFocus) {
						// Gaining focus forces the keyboard open; losing focus hides it and, for
						// the mail field only, rewrites its text through toSmall.
						if (hasFocus) {
							Log.d("TEST", "focus");
							mInputMethodManager.showSoftInput(viewa,
									InputMethodManager.SHOW_FORCED);
						}else{
							mInputMethodManager.hideSoftInputFromWindow(
									viewa.getWindowToken(), 0);

							if (viewa instanceof EditText) {
								switch (viewa.getId()) {
								case R.id.fragment_user_passwordreset_edit_mailaddr:
									((EditText) viewa).setText(TextNormalizeUtil
											.toSmall(((EditText) viewa).getText()
													.toString()));
									break;
								}
							}

						}
						return;
					}
				});
			} else if (child instanceof Button || child instanceof ImageButton) {
				child.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View viewa,
                                              boolean hasFocus) {
						if (!hasFocus) {
							// Once a button loses focus it is made non-focusable in both modes, so
							// later keyboard or touch navigation skips it.
							viewa.setFocusable(false);
							viewa.setFocusableInTouchMode(false);
						}
					}
				});
			} else if (child instanceof ViewGroup) {
				settingChildView(child);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

}
