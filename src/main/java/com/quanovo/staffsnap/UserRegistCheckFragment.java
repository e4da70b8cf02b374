/*
 * Shows a read-only confirmation of profile values passed in the fragment arguments, then submits
 * them as a POST that either registers a new user or updates an existing profile. onCreate copies
 * the mode and every field out of the arguments Bundle. onCreateView binds the views, sets the
 * title and password visibility per mode, builds the progress dialog and calls setupListeners.
 * onResume calls show to fill the text views. On submit, REGIST posts to the register URL and then
 * logs in through UserLoginManager. UPDATE and RENEWAL post to the update URL, and every
 * successful path ends in a dialog that flags EXTRA_BACK in the arguments and pops the back stack.
 */
package com.quanovo.staffsnap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quanovo.libv2.model.OAuthResponseModel;
import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.EverforthOAuth20StatusManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.UserLoginManager;

import java.util.HashMap;

/**
 * ユーザ情報登録・書き換え確認画面
 */
public class UserRegistCheckFragment extends EFBaseFragment {

    /**
     * Screen variant chosen in onCreate from the EXTRA_MODE string. REGIST sends a password, takes
     * its uuid from UserLoginManager and logs in after success. UPDATE and RENEWAL take the uuid
     * from the OAuth status and post to the update URL; they differ only in title and progress
     * text.
     */
    public enum Mode {
        REGIST,
        UPDATE,
        RENEWAL
    }

    private static final String TAG = "UserRegistCheckFragment";

    /**
     * Argument key whose value must be one of the MODE_USER_* strings below; a missing or
     * unrecognised value leaves mMode at its REGIST default.
     */
    public final static String EXTRA_MODE = "extra_mode";
    public final static String MODE_USER_REGIST = "mode_user_regist";
    public final static String MODE_USER_UPDATE = "mode_user_update";
    public final static String MODE_USER_RENEWAL = "mode_user_renewal";

    private final static String EXTRA_SEI = "extra_sei";
    private final static String EXTRA_MEI = "extra_mei";
    private final static String EXTRA_KANA_SEI = "extra_kana_sei";
    private final static String EXTRA_KANA_MEI = "extra_kana_mei";
    private final static String EXTRA_ZIPCODE = "extra_zipcode";
    /**
     * EXTRA_REGION carries the text shown on screen, while EXTRA_REGION_ID carries the value
     * posted as "region".
     */
    private final static String EXTRA_REGION = "extra_region";
    private final static String EXTRA_REGION_ID = "extra_region_id";
    private final static String EXTRA_ADRESS1 = "extra_address1";
    private final static String EXTRA_ADRESS2 = "extra_address2";
    private final static String EXTRA_ADRESS3 = "extra_address3";
    private final static String EXTRA_TEL = "extra_tel";
    /**
     * EXTRA_GENDER is the display text and EXTRA_GENDER_CODE the int posted as "gender".
     */
    private final static String EXTRA_GENDER = "extra_gender";
    private final static String EXTRA_GENDER_CODE = "extra_gender_code";
    private final static String EXTRA_BIRTHDAY_YEAR = "extra_birthday_year";
    private final static String EXTRA_BIRTHDAY_MONTH = "extra_birthday_month";
    private final static String EXTRA_BIRTHDAY_DAY = "extra_birthday_day";
    private final static String EXTRA_USERNAME = "extra_username";
    private final static String EXTRA_PASSWORD = "extra_password";
    /**
     * Written as true into the arguments Bundle when the success dialog is closed, just before the
     * back stack is popped.
     */
    private final static String EXTRA_BACK = "extra_back";

    private Mode mMode = Mode.REGIST;

    private JsonCacheManager mClient;

    private TextView mTextSei;

    private TextView mTextMei;

    private TextView mTextKanaSei;

    private TextView mTextKanaMei;

    private TextView mTextZipcode;

    private TextView mTextRegion;

    private TextView mTextAddress1;

    private TextView mTextAddress2;

    private TextView mTextAddress3;

    private TextView mTextTel;

    private TextView mTextGender;

    private TextView mTextBirthday;

    private TextView mTextUsername;

    private TextView mTextPassword;

    private ViewGroup mGroupPassword;

    private ViewGroup mGroupLoading;

    private ViewGroup mGroupBody;

    private ImageButton mBackButton;

    private ImageButton mSubmitButton;

    private UserLoginManager mULM;

    private boolean mEnableTitle = true;

    /**
     * Stays false throughout this class, so onStart always hides the activity's tab menu and
     * onStop always shows it again.
     */
    private boolean mEnableMenu = false;

    private Handler mHandler = new Handler();

    /**
     * Created in onCreateView and shown on submit, it is dismissed by the listeners; success paths
     * and onDestroyView set it to null, which is why every callback checks it first.
     */
    private ProgressDialog mProgressDialog;

    private TextView mTitleText;

    private String mSei;

    private String mMei;

    private String mKanaSei;

    private String mKanaMei;

    private String mZipcode;

    private String mRegionId;

    private String mRegion;

    private String mAddress1;

    private String mAddress2;

    private String mAddress3;

    private String mTel;

    /**
     * Numeric gender code posted to the server; mGender holds only the label shown in show().
     */
    private int mSelectedGender;

    private String mGender;

    /**
     * Birthday parts read with getInt, so a missing key gives 0; they are joined without zero
     * padding, e.g. 1990, 4, 7 becomes "1990-4-7" both on screen and in the request.
     */
    private int mBirthdayYear;

    private int mBirthdayMonth;

    private int mBirthdayDay;

    private String mUsername;

    private String mPassword;
    /** 本登録リスナ */
    private FailOverOnLoadListener<OAuthResponseModel> mRegistListener;
    /** ログインリスナ */
    private UserLoginManager.OnLoginListener mListener;

    private AlertDialog mAlertDialog;
    /**
     * ScrollView
     */
    private ScrollView mScrollView;

    /**
     * Source of the uuid for UPDATE and RENEWAL submits, read through get().uuid at click time.
     */
    private EverforthOAuth20StatusManager mOAuth;

    /**
     * Gets the network client and the two singletons, then copies every argument into fields;
     * absent string keys leave null and absent int keys leave 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The client is built from the application context, not the activity.
        mClient = JsonCacheManagerBuilder.build(getActivity().getApplicationContext());
        mULM = UserLoginManager.getInstance(getActivity());
        mOAuth = EverforthOAuth20StatusManager.getInstance(getActivity());

        Bundle args = getArguments();
        // With no arguments at all, every field keeps its default and the mode stays REGIST.
        if (args != null) {
            String mode = args.getString(EXTRA_MODE);
            if (MODE_USER_REGIST.equals(mode)) {
                mMode = Mode.REGIST;
            } else if (MODE_USER_UPDATE.equals(mode)) {
                mMode = Mode.UPDATE;
            } else if (MODE_USER_RENEWAL.equals(mode)) {
                mMode = Mode.RENEWAL;
            }
            mSei = args.getString(EXTRA_SEI);
            mMei = args.getString(EXTRA_MEI);
            mKanaSei = args.getString(EXTRA_KANA_SEI);
            mKanaMei = args.getString(EXTRA_KANA_MEI);

            mZipcode = args.getString(EXTRA_ZIPCODE);
            mRegionId = args.getString(EXTRA_REGION_ID);
            mRegion = args.getString(EXTRA_REGION);
            mAddress1 = args.getString(EXTRA_ADRESS1);
            mAddress2 = args.getString(EXTRA_ADRESS2);
            mAddress3 = args.getString(EXTRA_ADRESS3);
            mTel = args.getString(EXTRA_TEL);

            mSelectedGender = args.getInt(EXTRA_GENDER_CODE);
            mGender = args.getString(EXTRA_GENDER);

            mBirthdayYear = args.getInt(EXTRA_BIRTHDAY_YEAR);
            mBirthdayMonth = args.getInt(EXTRA_BIRTHDAY_MONTH);
            mBirthdayDay = args.getInt(EXTRA_BIRTHDAY_DAY);

            mUsername = args.getString(EXTRA_USERNAME);
            mPassword = args.getString(EXTRA_PASSWORD);
        }
    }

    /**
     * Inflates the layout, binds every view and then configures it for mMode. The progress dialog
     * is created after the submit listener is attached but before the view is returned, so it
     * exists before any click can reach that listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_regist_check, container, false);

        mTitleText = (TextView) view.findViewById(R.id.header_text_title);

            mGroupLoading = (ViewGroup) view.findViewById(R.id.group_loading);
            mGroupBody = (ViewGroup) view.findViewById(R.id.group_body);
                mScrollView = (ScrollView) view.findViewById(R.id.fragment_user_regist_scrollview);

                mTextSei = (TextView) view.findViewById(R.id.fragment_user_regist_text_sei);
                mTextMei = (TextView) view.findViewById(R.id.fragment_user_regist_text_mei);
                mTextKanaSei = (TextView) view.findViewById(R.id.fragment_user_regist_text_kanasei);
                mTextKanaMei = (TextView) view.findViewById(R.id.fragment_user_regist_text_kanamei);
                mTextZipcode = (TextView) view.findViewById(R.id.fragment_user_regist_text_zipcode);
                mTextRegion = (TextView) view.findViewById(R.id.fragment_user_regist_text_region);
                mTextAddress1 = (TextView) view.findViewById(R.id.fragment_user_regist_text_address1);
                mTextAddress2 = (TextView) view.findViewById(R.id.fragment_user_regist_text_address2);
                mTextAddress3 = (TextView) view.findViewById(R.id.fragment_user_regist_text_address3);
                mTextTel = (TextView) view.findViewById(R.id.fragment_user_regist_text_tel);
                mTextGender = (TextView) view.findViewById(R.id.fragment_user_regist_text_gender);
                mTextBirthday = (TextView) view.findViewById(R.id.fragment_user_regist_text_birthday);
                mTextUsername = (TextView) view.findViewById(R.id.fragment_user_regist_text_username);
                    mGroupPassword = (ViewGroup) view.findViewById(R.id.group_password);
                        mTextPassword = (TextView) view.findViewById(R.id.fragment_user_regist_text_password);
                    mSubmitButton = (ImageButton) view.findViewById(R.id.fragment_user_regist_button_submit);
                    mBackButton = (ImageButton) view.findViewById(R.id.fragment_user_regist_button_back);

        // Only REGIST shows the password group, matching the submit handler, which sends a
        // password only in that mode; RENEWAL reuses the register title.
        switch (mMode) {
        case REGIST:
            mTitleText.setText(R.string.title_register_check);
            mGroupPassword.setVisibility(View.VISIBLE);
            mTextPassword.setVisibility(View.VISIBLE);
            mGroupLoading.setVisibility(View.GONE);
            mGroupBody.setVisibility(View.VISIBLE);
            break;
        case UPDATE:
        case RENEWAL:
            if (Mode.UPDATE == mMode) {
                mTitleText.setText(R.string.title_update_check);
            } else {
                mTitleText.setText(R.string.title_register_check);
            }
            mGroupPassword.setVisibility(View.GONE);
            mTextPassword.setVisibility(View.GONE);
            mGroupLoading.setVisibility(View.GONE);
            mGroupBody.setVisibility(View.VISIBLE);
            break;
        default:
            break;
        }

        // Both the header back button and the bottom back button just pop the back stack, leaving
        // without sending anything.
        view.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // Builds the request parameters from the fields captured in onCreate and posts them with
        // mRegistListener, which handles both the result and the failure.
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In touch mode a view must be focusable in touch mode for requestFocus to
                // succeed, so both flags are set first and the button then takes focus from any
                // other view.
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                v.requestFocus();
                // The dialog is non-cancelable, so it stays up until one of the listeners
                // dismisses it.
                mProgressDialog.show();

                // The uuid depends on the mode: UserLoginManager for a new registration, the
                // stored OAuth status for update and renewal; it stays null for any other value.
                String uuid = null;
                HashMap<String, String> params = new HashMap<String, String>();

                switch (mMode) {
                case REGIST:
                    uuid = mULM.getUuid();
                    break;
                case UPDATE:
                case RENEWAL:
                    uuid = mOAuth.get().uuid;
                    break;
                default:
                    break;
                }
                params.put("client_id", "clientid");
                params.put("client_secret", "clientSecret");
                params.put("uuid", uuid);
                // The username is sent twice, as "username" and as "email".
                params.put("username", mUsername);
                // Only a new registration posts a password; UPDATE and RENEWAL leave the key out
                // entirely.
                if (Mode.REGIST == mMode) {
                    params.put("password", mPassword);
                }
                params.put("ostype", "android");

                // mMei maps to first_name and mSei to last_name, with the kana fields following
                // the same pairing.
                params.put("first_name", mMei);
                params.put("last_name", mSei);
                params.put("phonetic_first_name", mKanaMei);
                params.put("phonetic_last_name", mKanaSei);
                params.put("email", mUsername);

                // Joined without padding, e.g. year 1985, month 12, day 3 gives "1985-12-3".
                String birthday = mBirthdayYear + "-" + mBirthdayMonth + "-" + mBirthdayDay;
                params.put("birthday", birthday);
                params.put("gender", String.valueOf(mSelectedGender));

                params.put("zipcode", mZipcode);
                params.put("region", mRegionId);
                params.put("address1", mAddress1);
                // The server takes two address lines, so the third is appended to the second with
                // a space, e.g. "2-1" and "Room 5" become "2-1 Room 5".
                params.put("address2", mAddress2 + " " + mAddress3);
                params.put("tel", mTel);

                // Both branches use the same listener; its onLoad decides by mMode whether a login
                // follows.
                switch (mMode) {
                case REGIST:
                    // POSTにて本登録する
                    mClient.requestPost(AppConfig.getURLRegisterForPOST(), OAuthResponseModel.class, params, mRegistListener);
                    break;
                case UPDATE:
                case RENEWAL:
                    mClient.requestPost(AppConfig.getURLUpdateProfileForPOST(), OAuthResponseModel.class, params, mRegistListener);
                    break;
                default:
                    break;
                }
            }
        });

        mProgressDialog = new ProgressDialog(getActivity());
        // REGIST and RENEWAL both use the register message; only UPDATE uses the update message.
        switch (mMode) {
        case REGIST:
        case RENEWAL:
            mProgressDialog.setMessage(getString(R.string.register_label));
            break;
        case UPDATE:
            mProgressDialog.setMessage(getString(R.string.update_label));
            break;
        default:
            break;
        }
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);

        // Must run after onCreate has set mClient, because the failover listener is built with it,
        // and before any submit can use mRegistListener.
        setupListeners();

        return view;
    }

    /**
     * Clearing the dialog references lets callbacks that arrive after the view is gone skip
     * dismissing; the soft input mode is then set back to adjust-pan.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mAlertDialog = null;
        mProgressDialog = null;

        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * Hides the tab menu with animation while this screen is started; the cast requires the host
     * activity to be an EFBaseActivity.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (!mEnableMenu && getActivity() != null) {
            ((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(false);
        }
    }

    /**
     * Shows the tab menu again, mirroring onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (!mEnableMenu && getActivity() != null) {
            ((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(true);
        }
    }

    /**
     * Refills every text view each time the fragment resumes, from the fields set in onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume()");
        show();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Builds the two callbacks used by submit. mRegistListener handles the POST result. For REGIST
     * it starts a login whose outcome reaches mListener, and for UPDATE and RENEWAL it shows the
     * completion dialog directly. Both listeners dismiss the progress dialog on failure without
     * clearing it, so a retried submit can show it again.
     */
    private void setupListeners() {

        mRegistListener = new FailOverOnLoadListener<OAuthResponseModel>(getActivity(), mClient) {

            @Override
            public void onLoad(String url, OAuthResponseModel result) {
                switch (mMode) {
                case REGIST:
                    // In REGIST the progress dialog is left open here; it stays up during login
                    // and is dismissed by mListener.
                    if (UserRegistCheckFragment.this.isActive()) {
                        // 登録処理完了
                        mULM.login(UserRegistCheckFragment.this.getActivity(), mUsername, mPassword, false, mListener);
                    }
                    break;
                case UPDATE:
                case RENEWAL:
                    // updateは再ログインせず、そのまま継続ログインとする
                    // ProgressDialogを閉じる
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    // The completion dialog is only shown while the fragment is active; its close
                    // action flags EXTRA_BACK and leaves the screen.
                    if (UserRegistCheckFragment.this.isActive()) {
                        // 登録処理完了
                        CustomDialog customDialog = new CustomDialog();
                        customDialog.setResouce(R.layout.dialog_custom_close);
                        customDialog.setTitle(R.string.message_register_title);
                        customDialog.setMessage(R.string.message_register);
                        customDialog.setOnClickCustomDialog(new CustomDialog.onClickCustomDialogListener() {

                            @Override
                            public void onClickCustomDialog(CustomDialog.CustomAction action) {
                                Bundle args = UserRegistCheckFragment.this.getArguments();
                                if (args != null) {
                                    // The flag is written into the existing arguments Bundle
                                    // object rather than a new one.
                                    args.putBoolean(EXTRA_BACK, true);
                                }
                                UserRegistCheckFragment.this.getFragmentManager().popBackStack();
                            }
                        });
                        customDialog.show(UserRegistCheckFragment.this.getFragmentManager(),
                                UserRegistCheckFragment.this.getTag());
                    }
                    break;
                default:
                    // ProgressDialogを閉じる
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    break;
                }
            }
            // The base failover handling runs first. The dialog is dismissed but its reference is
            // kept, so pressing submit again can reuse it.
            @Override
            public void onFailAccess(String url, String errmsg, int statusCode, boolean isPostAccess) {
                super.onFailAccess(url, errmsg, statusCode, isPostAccess);
                // 画面破棄後は mProgressDialog が null になる
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        };

        // Receives the result of the login started after a successful registration.
        mListener = new UserLoginManager.OnLoginListener() {

            @Override
            public void onLoginSuccess() {
                // 登録処理完了
                // ProgressDialogを閉じる
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                // Same completion dialog as the update path, shown only while the fragment is
                // active.
                if (isActive()) {
                    CustomDialog customDialog = new CustomDialog();
                    customDialog.setResouce(R.layout.dialog_custom_close);
                    customDialog.setTitle(R.string.message_register_title);
                    customDialog.setMessage(R.string.message_register);
                    customDialog.setOnClickCustomDialog(new CustomDialog.onClickCustomDialogListener() {

                        @Override
                        public void onClickCustomDialog(CustomDialog.CustomAction action) {
                            Bundle args = UserRegistCheckFragment.this.getArguments();
                            if (args != null) {
                                args.putBoolean(EXTRA_BACK, true);
                            }
                            getFragmentManager().popBackStack();
                        }
                    });
                    customDialog.show(getFragmentManager(), getTag());
                }
            }

            @Override
            public void onLoginFail() {
                // ProgressDialogを閉じる
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        };
    }

    /**
     * Copies every captured field into its text view, using the same unpadded birthday format as
     * the request. It then swaps the loading group for the body group.
     */
    private void show() {
        mTextSei.setText(mSei);
        mTextMei.setText(mMei);
        mTextKanaSei.setText(mKanaSei);
        mTextKanaMei.setText(mKanaMei);
        mTextZipcode.setText(mZipcode);
        mTextRegion.setText(mRegion);
        mTextAddress1.setText(mAddress1);
        mTextAddress2.setText(mAddress2);
        mTextAddress3.setText(mAddress3);
        mTextTel.setText(mTel);
        mTextGender.setText(mGender);
        mTextBirthday.setText(mBirthdayYear + "-" + mBirthdayMonth + "-" + mBirthdayDay);
        mTextUsername.setText(mUsername);

        mGroupLoading.setVisibility(View.GONE);
        mGroupBody.setVisibility(View.VISIBLE);
    }

    /**
     * Returning false leaves every key event unhandled by this fragment.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return false;
    }

}
