/*
 * Runs a screen that either creates an account or edits the signed-in account's email address,
 * with the mode taken from the fragment arguments. Create mode shows the form at once; edit mode
 * first fetches the current user and fills in its username. Typing an address starts a delayed
 * availability check that shows one of five status groups, and validate() later reads those
 * groups, so they act as state shared by the text watcher, the check listener and the verify
 * button. Verify locks the form and swaps in the submit button; submit posts the form, then create
 * mode logs in with the entered credentials while edit mode closes the screen.
 */
package com.quanovo.staffsnap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quanovo.libv2.model.CheckResponseModel;
import com.quanovo.libv2.model.OAuthResponseModel;
import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.net.JsonCacheManager.OnLoadListener;
import com.quanovo.libv2.setting.EverforthOAuth20StatusManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.util.MailAdressValidator;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.RegionListModel;
import com.quanovo.staffsnap.model.UserModel;
import com.quanovo.staffsnap.model.UserModel.UserData;
import com.quanovo.staffsnap.util.EverforthSendLog;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.SLConst.UAConst.Kind;
import com.quanovo.staffsnap.util.SLConst.UAConst.MediaContext;
import com.quanovo.staffsnap.util.SLConst.UAConst.Resouce;
import com.quanovo.staffsnap.util.SLConst.UAConst.TriggerOperation;
import com.quanovo.staffsnap.util.SendLogModelBuilder;
import com.quanovo.staffsnap.util.UserLoginManager;
import com.quanovo.staffsnap.util.UserLoginManager.OnLoginListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class UserRegistFragment extends EFBaseFragment {

	private static final String TAG = "UserRegistBehavior";

	/**
	 * Argument key read in onCreate; only MODE_USER_REGIST and MODE_USER_UPDATE change mMode, so
	 * any other value, including the two *_CHECK constants, leaves the default REGIST.
	 */
	public static final String EXTRA_MODE = "extra_mode";

	public static final String MODE_USER_REGIST_CHECK = "mode_user_regist_check";
	public static final String MODE_USER_REGIST = "mode_user_regist";
	public static final String MODE_USER_UPDATE_CHECK = "mode_user_update_check";
	public static final String MODE_USER_UPDATE = "mode_user_update";

	private static final String EXTRA_REGION = "extra_region";
	private static final String EXTRA_REGION_CODE = "extra_region_code";
	private static final String EXTRA_SEI = "extra_sei";
	private static final String EXTRA_MEI = "extra_mei";
	private static final String EXTRA_KANA_SEI = "extra_kana_sei";
	private static final String EXTRA_KANA_MEI = "extra_kana_mei";
	private static final String EXTRA_GENDER = "extra_gender";
	private static final String EXTRA_GENDER_CODE = "extra_gender_code";
	private static final String EXTRA_BIRTHDAT = "extra_birthday";
	private static final String EXTRA_BIRTHDAY_YEAR = "extra_birthday_year";
	private static final String EXTRA_BIRTHDAY_MONTH = "extra_birthday_month";
	private static final String EXTRA_BIRTHDAY_DAY = "extra_birthday_day";
	private static final String EXTRA_ZIPCODE = "extra_zipcode";
	private static final String EXTRA_ADRESS1 = "extra_address1";
	private static final String EXTRA_ADRESS2 = "extra_address2";
	private static final String EXTRA_ADRESS3 = "extra_address3";
	private static final String EXTRA_TEL = "extra_tel";

	private static final String[] GENDER = { "不明", "男性", "女性" };

	public enum Mode {
			REGIST, UPDATE;
	}

	private Mode mMode = Mode.REGIST;

	private ProgressDialog mProgressDialog;
	private AlertDialog mAlertDialog;

	private boolean mEnableTitle = true;
	private boolean mEnableMenu = false;

	private TextView mTitleText;
	private Button mVerifyButton;
	private Button mSubmitButton;
	private Button mBackButton;
	/**
	 * Focus sink: showVerify moves focus here so that no input field keeps focus after the form is
	 * locked or unlocked.
	 */
	private TextView mDummy;
	private ViewGroup mGroupLoading;
	private ViewGroup mGroupBody;
	private ScrollView mScrollView;
	private ViewGroup mGroupError;
	private ViewGroup mGroupEdit;
	private EditText mEditUsername;
	private ViewGroup mGroupPassword;
	private EditText mEditPassword;
	/**
	 * Status groups for the email check; each status update below makes exactly one of waiting,
	 * checking, valid, used and error visible and hides the other four.
	 */
	private ViewGroup mGroupChecking;
	private ViewGroup mGroupWaiting;
	private ViewGroup mGroupValid;
	private ViewGroup mGroupUsed;
	private ViewGroup mGroupVerify;
	private ViewGroup mGroupSubmit;

	/**
	 * True while the form is locked and the submit group is shown; onKeyDown reads it so that back
	 * first unlocks the form instead of offering to leave.
	 */
	private boolean mShowVerify = false;

	private JsonCacheManager mClient;
	private OnLoadListener<CheckResponseModel> mUsernameCheckListener;
	private FailOverOnLoadListener<OAuthResponseModel> mRegistListener;
	private FailOverOnLoadListener<UserModel> mUserListener;
	private FailOverOnLoadListener<RegionListModel> mRegionListListener;
	private UserLoginManager mULM;
	private EverforthOAuth20StatusManager mOAuth;
	private OnLoginListener mListener;
	private InputMethodManager mInputMethodManager;

	/**
	 * Copies of the field text, refreshed by save() and written back by show(); onPause saves them
	 * and onResume ends in show(), so typed text comes back when the view is rebuilt.
	 */
	private String mUsername;
	private String mPassword;

	/**
	 * User loaded in edit mode; while it is non-null, requestListData skips the fetch, and the
	 * text watcher compares typed text with its username to skip checking an unchanged address.
	 */
	private UserData mBeforeModifiedUser;

	/**
	 * Posts and cancels the delayed username check, which gives the email field its debounce.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The client and the two manager singletons are held for the fragment's whole life, so
		// they outlive any single view.
		mClient = JsonCacheManagerBuilder.build(getActivity()
				.getApplicationContext());
		mULM = UserLoginManager.getInstance(getActivity());
		mOAuth = EverforthOAuth20StatusManager.getInstance(getActivity());

		mInputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// With no arguments the mode stays REGIST.
		Bundle arg = getArguments();
		if (arg != null) {
			String mode = arg.getString(EXTRA_MODE);
			if (MODE_USER_REGIST.equals(mode)) {
				mMode = Mode.REGIST;
			} else if (MODE_USER_UPDATE.equals(mode)) {
				mMode = Mode.UPDATE;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Resize mode lets the scroll view shrink above the keyboard; onDestroyView puts back pan
		// mode.
		if (getActivity() != null) {
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}

		// Create mode while already logged in, or edit mode while logged out, pops this screen,
		// but the view below is still inflated and returned.
		switch (mMode) {
		case REGIST:
			if (mULM.isLogin()) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
			break;
		case UPDATE:
			if (!mULM.isLogin()) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
			break;
		}

		View view = inflater.inflate(R.layout.fragment_user_regist, container,
				false);

		mTitleText = (TextView) view.findViewById(R.id.header_text_title);
		mGroupLoading = (ViewGroup) view.findViewById(R.id.group_loading);
		mGroupBody = (ViewGroup) view.findViewById(R.id.group_body);
		mScrollView = (ScrollView) view
				.findViewById(R.id.fragment_user_regist_scrollview);
		mDummy = (TextView) view.findViewById(R.id.fragment_user_regist_dummy);

		mGroupEdit = (ViewGroup) view
				.findViewById(R.id.fragment_user_regist_group_edit);
		mEditUsername = (EditText) view
				.findViewById(R.id.fragment_user_regist_edit_username);
		// show() later sets this field with setText, which also fires the watcher, and that is how
		// the status groups get their first state.
		mEditUsername.addTextChangedListener(mTextWatcher);
		mGroupPassword = (ViewGroup) view.findViewById(R.id.group_password);
		mEditPassword = (EditText) view
				.findViewById(R.id.fragment_user_regist_edit_password);

		mGroupChecking = (ViewGroup) view
				.findViewById(R.id.fragment_user_regist_group_checking);
		mGroupWaiting = (ViewGroup) view
				.findViewById(R.id.fragment_user_regist_group_waiting);

		mGroupValid = (ViewGroup) view
				.findViewById(R.id.fragment_user_regist_group_valid);
		mGroupUsed = (ViewGroup) view
				.findViewById(R.id.fragment_user_regist_group_used);
		mGroupError = (ViewGroup) view
				.findViewById(R.id.fragment_user_regist_group_error);
		mGroupVerify = (ViewGroup) view
				.findViewById(R.id.fragment_user_regist_group_verify);
		mGroupVerify.setVisibility(View.VISIBLE);

		mVerifyButton = (Button) view
				.findViewById(R.id.fragment_user_regist_button_verify);
		mGroupSubmit = (ViewGroup) view
				.findViewById(R.id.fragment_user_regist_group_submit);
		mSubmitButton = (Button) view
				.findViewById(R.id.fragment_user_regist_button_submit);
		mBackButton = (Button) view
				.findViewById(R.id.fragment_user_regist_button_back);

		// Installs focus handling on every EditText and button in the whole inflated tree.
		settingChildView(view);

		switch (mMode) {
		case REGIST:
			mTitleText.setText("会員登録");
			mGroupLoading.setVisibility(View.GONE);
			mGroupBody.setVisibility(View.VISIBLE);
			mSubmitButton.setText("この内容で保存する");
			break;
		case UPDATE:
			mTitleText.setText("会員情報変更");
			mGroupPassword.setVisibility(View.GONE);
			mEditPassword.setVisibility(View.GONE);
			// Edit mode keeps the body hidden behind the loading group until mUserListener
			// delivers the current user.
			mGroupLoading.setVisibility(View.VISIBLE);
			mGroupBody.setVisibility(View.GONE);
			mSubmitButton.setText("この内容で保存する");
			break;
		}

		view.findViewById(R.id.header_button_back).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						showCloseAlert();
					}
				});

		if (mVerifyButton != null) {
			mVerifyButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Making the button focusable and focusing it takes focus away from any
					// EditText, whose focus listener then hides the keyboard; the button's own
					// listener makes it unfocusable again once it loses focus.
					v.setFocusable(true);
					v.setFocusableInTouchMode(true);
					v.requestFocus();
					String errorMessage = validate();
					// validate() returns an empty string only when no rule failed.
					if ("".equals(errorMessage)) {
						showVerify(true);
					} else {
						showErrorAlert(errorMessage);
					}
				}
			});
		}

		if (mSubmitButton != null) {
			mSubmitButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					v.setFocusable(true);
					v.setFocusableInTouchMode(true);
					v.requestFocus();

					// The dialog is built later in onCreateView, before any click can happen, and
					// mRegistListener dismisses it on success or failure.
					mProgressDialog.show();

					HashMap<String, String> params = new HashMap<String, String>();

					// Refreshes mUsername and mPassword from the fields before they go into the
					// request.
					save();

					String uuid = null;
					// Create mode takes the uuid from the login manager; edit mode takes it from
					// the stored auth status.
					switch (mMode) {
					case REGIST:
						uuid = mULM.getUuid();
						break;
					case UPDATE:
						uuid = mOAuth.get().uuid;
						break;
					}

					params.put("client_id", "clientid");
					params.put("client_secret", "clientSecret");
					params.put("uuid", uuid);
					params.put("username", mUsername);
					// The password is sent only when creating an account, and the email parameter
					// carries the same value as username.
					if (Mode.REGIST == mMode) {
						params.put("password", mPassword);
					}
					params.put("ostype", "android");
					params.put("email", mUsername);

					// Both endpoints share mRegistListener, which decides by mode what happens
					// after the response.
					switch (mMode) {
					case REGIST:
						mClient.requestPost(AppConfig.getURLRegisterForPOST(),
								OAuthResponseModel.class, params,
								mRegistListener);
						break;
					case UPDATE:
						mClient.requestPost(
								AppConfig.getURLUpdateProfileForPOST(),
								OAuthResponseModel.class, params,
								mRegistListener);
						break;
					}
				}
			});

		}

		mProgressDialog = new ProgressDialog(getActivity());
		switch (mMode) {
		case REGIST:
			mProgressDialog.setMessage("登録中...");
			break;
		case UPDATE:
			mProgressDialog.setMessage("更新中...");
			break;
		}
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the user cannot act on the form until the response handler dismisses
		// the spinner.
		mProgressDialog.setCancelable(false);

		// Listeners are rebuilt each time the view is created; the click handlers read the
		// listener fields at click time, so building them after the handlers is fine.
		setupListeners();

		return view;
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();

		// Dropping the dialogs lets the response handlers' null checks skip a dialog whose view is
		// gone.
		mAlertDialog = null;
		mProgressDialog = null;

		if (getActivity() != null) {
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// mEnableMenu stays false in this class, so the tab menu is hidden while the screen is
		// started and brought back in onStop.
		if (!mEnableMenu && getActivity() != null) {
			((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (!mEnableMenu && getActivity() != null) {
			((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		// Logs a page view on every resume, then loads or restores the form.
		EverforthSendLog
				.getInstance()
				.sendView(
						getActivity(),
						SendLogModelBuilder.getPageViewLogModel(Kind.NAVIGATE,
								MediaContext.ACCOUNT_REGISTRATION,
								TriggerOperation.SELECTION, "", ""));
		requestListData();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saving here is what lets onResume's show() restore the typed text.
		save();

		if (getActivity() != null && getActivity().getCurrentFocus() != null) {
			mInputMethodManager.hideSoftInputFromWindow(getActivity()
					.getCurrentFocus().getWindowToken(), 0);
		}
	}

	private void setupListeners() {

		mRegistListener = new FailOverOnLoadListener<OAuthResponseModel>(
				getActivity(), mClient) {

			@Override
			public void onLoad(String url, OAuthResponseModel model) {

				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				// After the spinner is handled, a detached fragment does nothing more.
				if (getActivity() == null) {
					return;
				}
				switch (mMode) {
				case REGIST:
					// 【共通】会員登録（ 新規 or 編集 or 情報補完 ）
					EverforthSendLog.getInstance().sendAction(
							getActivity(),
							SendLogModelBuilder.getActionLogModel(
									Kind.REGISTER, MediaContext.ACCOUNT,
									Resouce.USER, ""));
					// Logs in with the field text rather than mUsername; the two match because the
					// fields are locked and the submit click has just saved them. mListener closes
					// the screen on success.
					mULM.login(getActivity(),
							mEditUsername.getText().toString(), mEditPassword
									.getText().toString(), mListener);
					break;
				case UPDATE:
					// 編集内容は保存済みなので画面を閉じる
					getActivity().getSupportFragmentManager().popBackStack();
					break;
				}
			}

			@Override
			public void onFailAccess(String url, String message,
					final int httpResponseCode, final boolean isPostAccess) {
				// After the base class handles the failure, only the spinner is dismissed; the
				// form stays in the submit state so the user can try again.
				super.onFailAccess(url, message, httpResponseCode,
						isPostAccess);

				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
			}
		};

		mUsernameCheckListener = new OnLoadListener<CheckResponseModel>() {
			@Override
			public void onLoad(String url, CheckResponseModel model) {

				// The local format check runs first, so a badly formed address shows the error
				// group whatever the server answered.
				if (!MailAdressValidator.isMailAddress(mEditUsername.getText()
						.toString())) {
					mGroupWaiting.setVisibility(View.GONE);
					mGroupChecking.setVisibility(View.GONE);
					mGroupValid.setVisibility(View.GONE);
					mGroupUsed.setVisibility(View.GONE);
					mGroupError.setVisibility(View.VISIBLE);

				} else {

					// Found means the address is already taken, so the used group is shown;
					// otherwise the valid group is shown.
					if (model.getData().isFound()) {
						mGroupWaiting.setVisibility(View.GONE);
						mGroupChecking.setVisibility(View.GONE);
						mGroupValid.setVisibility(View.GONE);
						mGroupUsed.setVisibility(View.VISIBLE);
						mGroupError.setVisibility(View.GONE);

					} else {
						mGroupWaiting.setVisibility(View.GONE);
						mGroupChecking.setVisibility(View.GONE);
						mGroupValid.setVisibility(View.VISIBLE);
						mGroupUsed.setVisibility(View.GONE);
						mGroupError.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onFailAccess(String url, String message,
					final int httpResponseCode, final boolean isPostAccess) {

				// A failed check shows the used group, which validate() counts as unconfirmed, so
				// a network error blocks verify until a later check succeeds.
				mGroupWaiting.setVisibility(View.GONE);
				mGroupChecking.setVisibility(View.GONE);
				mGroupValid.setVisibility(View.GONE);
				mGroupUsed.setVisibility(View.VISIBLE);
				mGroupError.setVisibility(View.GONE);
			}
		};

		// A successful login logs the action and closes the screen; on failure nothing happens and
		// the form stays open.
		mListener = new OnLoginListener() {

			@Override
			public void onLoginSuccess() {
				// 【共通】 ログイン
				if (getActivity() != null) {
					EverforthSendLog.getInstance().sendAction(
							getActivity(),
							SendLogModelBuilder.getActionLogModel(Kind.LOGIN,
									MediaContext.ACCOUNT, Resouce.USER, ""));
					getActivity().getSupportFragmentManager().popBackStack();
				}
			}

			@Override
			public void onLoginFail() {
			}
		};

		mUserListener = new FailOverOnLoadListener<UserModel>(getActivity(),
				mClient) {

			@Override
			public void onLoad(String url, UserModel model) {

				Log.d(TAG, "mUserListener.onLoad()");

				// Only the username comes from the loaded user; the password field keeps whatever
				// mPassword holds, which is null until save() runs, so it starts empty.
				UserData user = model.getData();

				mBeforeModifiedUser = user;

				mUsername = user.getUsername();

				show();
			}
		};
	}

	private void save() {
		mUsername = mEditUsername.getText().toString();
		mPassword = mEditPassword.getText().toString();
	}

	/**
	 * setText here fires the watcher, and in edit mode the loaded username equals
	 * mBeforeModifiedUser's, so the status shows waiting and no check is queued.
	 */
	private void show() {
		mEditUsername.setText(mUsername);
		mEditPassword.setText(mPassword);
		
		mGroupLoading.setVisibility(View.GONE);
		mGroupBody.setVisibility(View.VISIBLE);
		
		// Always ends unlocked, with the verify group shown and the submit group hidden.
		showVerify(false);
	}

	/**
	 * Recurses through nested groups; Button and EditText both extend TextView and are toggled,
	 * but an ImageButton is not a TextView and keeps its state.
	 */
	private void setEnableView(View view, boolean enabled) {

		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				setEnableView(((ViewGroup) view).getChildAt(i), enabled);
			}

		} else if (view instanceof TextView) {
			view.setEnabled(enabled);
		}
	}

	private void requestListData() {

		if (Mode.REGIST == mMode) {

		} else if (Mode.UPDATE == mMode) {

		}

		// In edit mode the user is fetched only on the first resume; later resumes reuse
		// mBeforeModifiedUser and just restore the saved text with show().
		if (Mode.UPDATE == mMode) {

			if (mBeforeModifiedUser == null) {
				// Clears the client's entry for the current-user endpoint before requesting it.
				String url = AppConfig.getURLUserBaseForGET() + "_current";
				mClient.clearEndpoint(url);
				mClient.requestGet(url, UserModel.class, mUserListener);
			} else {
				show();
			}
		} else {
			show();
		}
	}

	protected TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String username = mEditUsername.getText().toString();
			if (username == null || "".equals(username)) {
				mGroupWaiting.setVisibility(View.VISIBLE);
				mGroupChecking.setVisibility(View.GONE);
				mGroupValid.setVisibility(View.GONE);
				mGroupUsed.setVisibility(View.GONE);
				mGroupError.setVisibility(View.GONE);
			} else {

				// Only edit mode compares with the loaded username; in create mode the first test
				// short-circuits, so the null mBeforeModifiedUser is never read. Getting back to
				// the original address cancels the pending check and shows waiting, which
				// validate() accepts.
				if (Mode.REGIST != mMode
						&& mBeforeModifiedUser.getUsername().equals(username)) {

					mHandler.removeCallbacks(mCheckTask);
					mGroupWaiting.setVisibility(View.VISIBLE);
					mGroupChecking.setVisibility(View.GONE);
					mGroupValid.setVisibility(View.GONE);
					mGroupUsed.setVisibility(View.GONE);
					mGroupError.setVisibility(View.GONE);

				} else {
					// 入力が止まってから空き確認を行う
					mGroupWaiting.setVisibility(View.GONE);
					mGroupChecking.setVisibility(View.VISIBLE);
					mGroupValid.setVisibility(View.GONE);
					mGroupUsed.setVisibility(View.GONE);
					mGroupError.setVisibility(View.GONE);
					mHandler.removeCallbacks(mCheckTask);
					mHandler.postDelayed(mCheckTask, 2000L);
				}
			}
		}
	};

	/**
	 * Reads the field when it runs, not when it was posted, so it always checks the latest text.
	 */
	private Runnable mCheckTask = new Runnable() {
		@Override
		public void run() {
			checkUsername(mEditUsername.getText().toString());
		}
	};

	/**
	 * Shows each message on its own line; the dialog is kept in mAlertDialog so the OK handler can
	 * dismiss it.
	 */
	private void showErrorAlert(String message) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());
		alertDialogBuilder.setTitle("登録情報確認");
		alertDialogBuilder.setMessage(message);

		alertDialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mAlertDialog.dismiss();
					}
				});

		alertDialogBuilder.setCancelable(true);

		mAlertDialog = alertDialogBuilder.create();
		mAlertDialog.show();
	}

	/**
	 * Asks before leaving: OK pops the back stack and dismisses, cancel only dismisses. Both the
	 * header back button and the hardware back key use it.
	 */
	private void showCloseAlert() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());
		alertDialogBuilder.setTitle("変更前確認");
		alertDialogBuilder.setMessage("現在の内容を保存前に戻そうとしています。\nこのまま戻ってよろしいですか?");

		alertDialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getFragmentManager().popBackStack();
						mAlertDialog.dismiss();
					}
				});

		alertDialogBuilder.setNegativeButton("キャンセル",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mAlertDialog.dismiss();
					}
				});

		alertDialogBuilder.setCancelable(true);

		mAlertDialog = alertDialogBuilder.create();
		mAlertDialog.show();
	}

	/**
	 * Shows checking while the request is in flight; mUsernameCheckListener then sets the final
	 * status.
	 */
	private void checkUsername(String username) {

		mGroupWaiting.setVisibility(View.GONE);
		mGroupChecking.setVisibility(View.VISIBLE);
		mGroupValid.setVisibility(View.GONE);
		mGroupUsed.setVisibility(View.GONE);
		mGroupError.setVisibility(View.GONE);

		String encodedUsername;
		try {
			encodedUsername = URLEncoder.encode(username, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encodedUsername = username;
		}

		String url = AppConfig.getURLCheckUsernameForGET() + "?username="
				+ encodedUsername + "&uuid=" + mULM.getUuid();
		mClient.requestGet(url, CheckResponseModel.class, mUsernameCheckListener);
	}

	/**
	 * Collects one newline-terminated message per failed rule; an empty result means valid. Only
	 * the waiting and valid groups pass the availability rule; checking, error and used block it.
	 */
	private String validate() {
		StringBuilder sb = new StringBuilder();

		save();

		if ("".equals(mUsername)) {
			sb.append("メールアドレスが入力されていません。").append("\n");
		}
		if (!MailAdressValidator.isMailAddress(mUsername)) {
			sb.append("メールアドレスの形式が一致しません。入力内容を確認ください。").append("\n");
		}
		if (mGroupChecking.getVisibility() == View.VISIBLE
				|| mGroupError.getVisibility() == View.VISIBLE
				|| mGroupUsed.getVisibility() == View.VISIBLE) {
			sb.append("このメールアドレスは空き確認が取れていません").append("\n");
		}

		if (Mode.REGIST == mMode) {
			if ("".equals(mPassword)) {
				sb.append("パスワードが入力されていません。").append("\n");
			}
			// The three password rules are independent, so in create mode an empty password yields
			// three messages: not entered, shorter than 4, and no match because the pattern needs
			// at least one character. "ab!" yields two: too short and not alphanumeric.
			if (4 > mPassword.length()) {
				sb.append("パスワードは4文字以上必要です。").append("\n");
			}
			if (!mPassword.matches("^[0-9a-zA-Z]+$")) {
				sb.append("パスワードは半角英数のみでお願いします。").append("\n");
			}
		}

		return sb.toString();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Consumes back: in the submit state it unlocks the form, otherwise it asks before
		// leaving; other keys return false and are not handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (mShowVerify) {
				showVerify(false);
			} else {
				showCloseAlert();
			}

			return true;
		}
		return false;
	}

	/**
	 * Casts its argument to ViewGroup without checking, so the root passed in must be a ViewGroup.
	 * EditText and Button are tested before ViewGroup, so those views are not descended into.
	 */
	private void settingChildView(final View view) {

		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			View child = ((ViewGroup) view).getChildAt(i);

			if (child instanceof EditText) {
				child.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							// Focusing a field forces the keyboard open, and losing focus hides
							// it.
							mInputMethodManager.showSoftInput(v,
									InputMethodManager.SHOW_FORCED);
						} else {
							mInputMethodManager.hideSoftInputFromWindow(
									v.getWindowToken(), 0);
						}
					}

				});
			} else if (child instanceof Button || child instanceof ImageButton) {
				child.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Undoes the click handlers' setFocusable(true), so a button holds focus
						// only until something else takes it.
						if (!hasFocus) {
							v.setFocusable(false);
							v.setFocusableInTouchMode(false);
						}
					}

				});
			} else if (child instanceof ViewGroup) {
				settingChildView(child);
			}
		}
	}

	private void showVerify(boolean showVerify) {

		mShowVerify = showVerify;

		if (!mShowVerify) {
			setEnableView(mGroupEdit, true);
			mGroupVerify.setVisibility(View.VISIBLE);
			mGroupSubmit.setVisibility(View.GONE);
		} else {
			// Locking disables every text view and button in the edit group, then hides the
			// keyboard if a view still has focus.
			setEnableView(mGroupEdit, false);
			mGroupVerify.setVisibility(View.GONE);
			mGroupSubmit.setVisibility(View.VISIBLE);

			if (getActivity() != null && getActivity().getCurrentFocus() != null) {
				mInputMethodManager.hideSoftInputFromWindow(getActivity()
						.getCurrentFocus().getWindowToken(), 0);
			}
		}
		// In both directions focus moves to the dummy view and the form scrolls back to the top.
		mDummy.requestFocus();
		mScrollView.scrollTo(0, 0);
	}
}
