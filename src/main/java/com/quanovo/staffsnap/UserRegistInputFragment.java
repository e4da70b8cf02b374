/*
 * Drives the first page of a user registration or profile edit form. It collects name, reading,
 * gender, birthday, prefecture, address, phone, mail address and, when registering, a password,
 * then passes them on in the argument bundle to UserRegistCheckFragment. onCreate picks the mode
 * from the arguments, and onCreateView binds the views, click handlers and network listeners. Each
 * onResume then fetches the prefecture list and, in update or renewal mode, the current user,
 * before show() fills the form. Typing a mail address schedules a delayed availability check; its
 * result toggles five status groups, which varidate() reads before navigation is allowed.
 */
package com.quanovo.staffsnap;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quanovo.libv2.model.CheckResponseModel;
import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.EverforthOAuth20StatusManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.util.MailAdressValidator;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.RegionListModel;
import com.quanovo.staffsnap.model.UserModel;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.TextNormalizeUtil;
import com.quanovo.staffsnap.util.UserLoginManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * ユーザー登録の1ページ目Fragmentクラスです
 * 
 */
public class UserRegistInputFragment extends EFBaseFragment {

    private static final String TAG = "UserRegistInputFragment";

    /**
     * Chosen in onCreate from the EXTRA_MODE argument. REGIST shows the password fields and needs
     * no server data before showing the form. UPDATE and RENEWAL hide the password fields and load
     * the current user first.
     */
    public static enum Mode {
        REGIST, UPDATE, RENEWAL
    }

    /**
     * String values expected under EXTRA_MODE. onCreate maps each one to a Mode; an absent or
     * unmatched value leaves the REGIST default in place.
     */
    public static final String MODE_USER_REGIST  = "mode_user_regist";
    public static final String MODE_USER_UPDATE  = "mode_user_update";
    public static final String MODE_USER_RENEWAL = "mode_user_renewal";
    /**
     * Boolean argument read in onCreateView. When it is true, the fragment pops the back stack
     * while its view is still being created.
     */
    private static final String EXTRA_BACK       = "extra_back";

    /**
     * Fragment引数のキー
     */
    public static final String EXTRA_MODE            = "extra_mode";
    /**
     * Keys under which the check button writes the entered values into the shared argument bundle
     * for UserRegistCheckFragment. The CODE keys carry indexes or gender codes, EXTRA_REGION_ID
     * carries the chosen prefecture's server id, and the rest carry display text or input strings.
     */
    private static final String EXTRA_SEI            = "extra_sei";
    private static final String EXTRA_MEI            = "extra_mei";
    private static final String EXTRA_KANA_SEI       = "extra_kana_sei";
    private static final String EXTRA_KANA_MEI       = "extra_kana_mei";
    private static final String EXTRA_GENDER_CODE    = "extra_gender_code";
    private static final String EXTRA_GENDER         = "extra_gender";
    private static final String EXTRA_BIRTHDAY_YEAR  = "extra_birthday_year";
    private static final String EXTRA_BIRTHDAY_MONTH = "extra_birthday_month";
    private static final String EXTRA_BIRTHDAY_DAY   = "extra_birthday_day";
    private static final String EXTRA_ZIPCODE        = "extra_zipcode";
    private static final String EXTRA_REGION_CODE    = "extra_region_code";
    private static final String EXTRA_REGION_ID      = "extra_region_id";
    private static final String EXTRA_REGION         = "extra_region";
    private static final String EXTRA_ADRESS1        = "extra_address1";
    private static final String EXTRA_ADRESS2        = "extra_address2";
    private static final String EXTRA_ADRESS3        = "extra_address3";
    private static final String EXTRA_TEL            = "extra_tel";
    private static final String EXTRA_USERNAME       = "extra_username";
    private static final String EXTRA_PASSWORD       = "extra_password";

    /** 性別 */
    private static final String[] GENDER       = { "不明", "男性", "女性" };

    /** 性別選択ダイアログ用 */
    private static final String[] GENDER_DRAM  = { "男性", "女性" };

    /**
     * Used only to post and cancel mCheckTask. Every post is preceded by removeCallbacks, so at
     * most one delayed username check is pending at a time.
     */
    private Handler               mHandler     = new Handler();

    /** モード(登録/更新/再登録) */
    private Mode                  mMode        = Mode.REGIST;

    /** 変更前ユーザーデータ */
    private UserModel.UserData    mBeforeModifiedUser;

    /** ヘッダーテキスト */
    private TextView              mTitleText;

    /** タイトル表示 */
    private boolean               mEnableTitle = true;

    /** タブメニューの表示状態 */
    private boolean               mEnableMenu  = false;

    /** 読み込み中ViewGroup */
    private ViewGroup             mGroupLoading;

    /** View表示用ViewGroup */
    private ViewGroup             mGroupBody;

    /** スクロールView */
    private ScrollView            mScrollView;

    /** 氏名・フリガナ */
    private EditText              mEditSei;
    private EditText              mEditMei;
    private EditText              mEditKanaSei;
    private EditText              mEditKanaMei;

    /** 郵便番号・住所・電話番号 */
    private EditText              mEditZipcode;
    private EditText              mEditAddress1;
    private EditText              mEditAddress2;
    private EditText              mEditAddress3;
    private EditText              mEditTel;

    /** メールアドレス */
    private EditText              mEditUsername;

    /** パスワード */
    private ViewGroup             mGroupPassword;
    private EditText              mEditPassword;

    /** パスワード(確認用) */
    private ViewGroup             mGroupPasswordCheck;
    private EditText              mEditPasswordCheck;

    /** 性別ボタン */
    private Button                mGenderButton;
    /** 生年月日ボタン */
    private Button                mBirthdayButton;
    /** 都道府県ボタン */
    private Button                mRegionButton;

    /** 空きメールアドレスかチェック中ViewGroup */
    private ViewGroup             mGroupChecking;

    /** メールアドレス入力待ちViewGroup */
    private ViewGroup             mGroupWaiting;

    /** 空きメールアドレスか確認済みViewGroup */
    private ViewGroup             mGroupValid;

    /** 使用済みメールアドレス確認済みViewGroup */
    private ViewGroup             mGroupUsed;

    /** メールアドレスエラーViewGroup */
    private ViewGroup             mGroupError;

    /** 空きメールアドレスかチェックCheckButton */
    private ImageButton           mCheckButton;

    /** 性別 */
    private int                   mSelectedGender;
    /** 都道府県の選択位置 */
    private int                   mSelectedRegion;
    /** 生年月日-年 */
    private int                   mBirthdayYear;
    /** 生年月日-月 */
    private int                   mBirthdayMonth;
    /** 生年月日-日 */
    private int                   mBirthdayDay;

    /** 都道府県名リスト */
    private ArrayList<String>     mRegionList;

    /**
     * Snapshot of the form, set by saveDisplay() or mUserListener and written back into the fields
     * by show(). The username and both passwords are stored after TextNormalizeUtil.toSmall; the
     * other fields are stored as typed.
     */
    private String                mUsername;
    private String                mPassword;
    private String                mPasswordCheck;
    /** 氏名・住所の入力値, kept as typed in the same way */
    private String                mSei;
    private String                mMei;
    private String                mKanaSei;
    private String                mKanaMei;
    private String                mZipcode;
    private String                mAddress1;
    private String                mAddress2;
    private String                mAddress3;
    private String                mTel;

    /**
     * Attached only to the mail address field, and only afterTextChanged does any work. That
     * method chooses which of the five status groups is visible and debounces the server check.
     */
    protected TextWatcher         mTextWatcher = new TextWatcher() {

                                                   @Override
                                                   public void onTextChanged(
                                                           CharSequence s,
                                                           int start,
                                                           int before,
                                                           int count) {
                                                   }

                                                   @Override
                                                   public void beforeTextChanged(
                                                           CharSequence s,
                                                           int start,
                                                           int count,
                                                           int after) {
                                                   }

                                                   @Override
                                                   public void afterTextChanged(
                                                           Editable s) {
                                                       String username = mEditUsername
                                                               .getText()
                                                               .toString();
                                                       // A non-empty address either matches the user loaded
                                                       // for editing or starts a new check. An empty one
                                                       // shows only the waiting group.
                                                       if (username != null
                                                               && !""
                                                                       .equals(username)) {
                                                           // In UPDATE and RENEWAL, the address the loaded user
                                                           // already holds needs no check, so the pending task
                                                           // is cancelled and the waiting group is shown.
                                                           // varidate() accepts the waiting group. This branch
                                                           // reads mBeforeModifiedUser, so it expects the user
                                                           // to have been loaded already.
                                                           if (Mode.REGIST != mMode
                                                                   && mBeforeModifiedUser
                                                                           .getUsername()
                                                                           .equals(username)) {
                                                               mHandler.removeCallbacks(mCheckTask);
                                                               mGroupWaiting
                                                                       .setVisibility(View.VISIBLE);
                                                               mGroupChecking
                                                                       .setVisibility(View.GONE);
                                                               mGroupValid
                                                                       .setVisibility(View.GONE);
                                                               mGroupUsed
                                                                       .setVisibility(View.GONE);
                                                               mGroupError
                                                                       .setVisibility(View.GONE);
                                                           } else {
                                                               // Any other address shows the checking group at once
                                                               // and restarts a 2000 ms timer. For example, typing
                                                               // five characters in quick succession sends a single
                                                               // request, two seconds after the last keystroke.
                                                               mGroupWaiting
                                                                       .setVisibility(View.GONE);
                                                               mGroupChecking
                                                                       .setVisibility(View.VISIBLE);
                                                               mGroupValid
                                                                       .setVisibility(View.GONE);
                                                               mGroupUsed
                                                                       .setVisibility(View.GONE);
                                                               mGroupError
                                                                       .setVisibility(View.GONE);
                                                               mHandler.removeCallbacks(mCheckTask);
                                                               mHandler.postDelayed(
                                                                       mCheckTask,
                                                                       2000);
                                                           }
                                                       } else {
                                                           mGroupWaiting
                                                                   .setVisibility(View.VISIBLE);
                                                           mGroupChecking
                                                                   .setVisibility(View.GONE);
                                                           mGroupValid
                                                                   .setVisibility(View.GONE);
                                                           mGroupUsed
                                                                   .setVisibility(View.GONE);
                                                           mGroupError
                                                                   .setVisibility(View.GONE);
                                                       }
                                                   }
                                               };
    /**
     * Runs on mHandler after the debounce delay. It checks the field's current text, passed
     * through TextNormalizeUtil.toSmall, rather than the text that scheduled it.
     */
    private Runnable              mCheckTask   = new Runnable() {

                                                   @Override
                                                   public void run() {
                                                       checkUsername(TextNormalizeUtil
                                                               .toSmall(mEditUsername
                                                                       .getText()
                                                                       .toString()));
                                                   }
                                               };

    /**
     * JSON client built in onCreate. The region list, current user and username check requests in
     * this class all go through it, and it is also handed to ZipcodeRequest.
     */
    private JsonCacheManager      mClient;
    /** 都道府県リスト */
    private FailOverOnLoadListener<RegionListModel> mRegionListListener;
    /**
     * Set once the region request succeeds. Its data list and mRegionList share the same order, so
     * index i names and identifies the same prefecture in both. While this is null,
     * requestListData() requests the list again on every resume.
     */
    private RegionListModel       mRegionListModel;
    /** ユーザー情報リスト */
    private FailOverOnLoadListener<UserModel>       mUserListener;

    /** 空きメールアドレスか結果リスナー */
    private JsonCacheManager.OnLoadListener<CheckResponseModel> mUsernameCheckListener;

    /**
     * Supplies the uuid sent with each username check.
     */
    private UserLoginManager      mULM;

    private EverforthOAuth20StatusManager mOAuth;

    /** 郵便番号から住所を検索 */
    private ZipcodeRequest        mZipcodeRequest;

    /** ソフトキーボード制御 */
    private InputMethodManager    mInputMethodManager;

    /**
     * デフォルトコンストラクタ
     */
    public UserRegistInputFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mClient = JsonCacheManagerBuilder
                .build(getActivity().getApplicationContext());

        mULM = UserLoginManager.getInstance(getActivity());

        mOAuth = EverforthOAuth20StatusManager.getInstance(getActivity());

        mInputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // 引数取得
        Bundle mBundle = getArguments();
        // With no arguments, or with an unknown mode string, mMode stays REGIST.
        if (mBundle != null) {
            String mode = mBundle.getString(EXTRA_MODE);
            if (MODE_USER_REGIST.equals(mode)) {
                mMode = Mode.REGIST;
            } else if (MODE_USER_UPDATE.equals(mode)) {
                mMode = Mode.UPDATE;
            } else if (MODE_USER_RENEWAL.equals(mode)) {
                mMode = Mode.RENEWAL;
            }
        }

        // -1 means nothing has been chosen for gender or region. The birthday starts at 1990-1-1,
        // so the date picker first opens there, and required() does not report this default as
        // missing.
        mSelectedGender = -1;
        mSelectedRegion = -1;
        mBirthdayYear = 1990;
        mBirthdayMonth = 1;
        mBirthdayDay = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // 引数取得
        Bundle mBundle = getArguments();
        // When EXTRA_BACK is set, the fragment removes itself with popBackStack before its view is
        // even returned.
        if (mBundle != null && mBundle.getBoolean(EXTRA_BACK, false)) {
            getFragmentManager().popBackStack();
        }
        // ADJUST_RESIZE lets the scroll view shrink above the soft keyboard. onDestroyView
        // switches the window back to ADJUST_PAN.
        if (getActivity() != null) {
            getActivity()
                    .getWindow()
                    .setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // ビューの生成
        View view = inflater.inflate(R.layout.fragment_user_regist_input,
                container, false);
        mTitleText = (TextView) view.findViewById(R.id.header_text_title);

        mGroupLoading = (ViewGroup) view.findViewById(R.id.group_loading);
        mGroupBody = (ViewGroup) view.findViewById(R.id.group_body);
        mScrollView = (ScrollView) view
                .findViewById(R.id.fragment_user_regist_scrollview);
        // 氏名・住所編集
        mEditSei = (EditText) view.findViewById(R.id.fragment_user_regist_edit_sei);
        mEditMei = (EditText) view.findViewById(R.id.fragment_user_regist_edit_mei);
        mEditKanaSei = (EditText) view.findViewById(R.id.fragment_user_regist_edit_kanasei);
        mEditKanaMei = (EditText) view.findViewById(R.id.fragment_user_regist_edit_kanamei);
        mEditZipcode = (EditText) view.findViewById(R.id.fragment_user_regist_edit_zipcode);
        mEditAddress1 = (EditText) view.findViewById(R.id.fragment_user_regist_edit_address1);
        mEditAddress2 = (EditText) view.findViewById(R.id.fragment_user_regist_edit_address2);
        mEditAddress3 = (EditText) view.findViewById(R.id.fragment_user_regist_edit_address3);
        mEditTel = (EditText) view.findViewById(R.id.fragment_user_regist_edit_tel);

        // メールアドレス編集
        mEditUsername = (EditText) view
                .findViewById(R.id.fragment_user_regist_edit_username);
        // Every setText on this field runs the watcher and can schedule a check. That includes the
        // calls from show() and the normalization done when the field loses focus.
        mEditUsername.addTextChangedListener(mTextWatcher);

        // パスワード編集
        mGroupPassword = (ViewGroup) view.findViewById(R.id.group_password);
        mEditPassword = (EditText) view
                .findViewById(R.id.fragment_user_regist_edit_password);
        // パスワード(確認用)
        mGroupPasswordCheck = (ViewGroup) view
                .findViewById(R.id.group_password_check);
        mEditPasswordCheck = (EditText) view
                .findViewById(R.id.fragment_user_regist_edit_password_check);

        // 性別ボタン
        mGenderButton = (Button) view
                .findViewById(R.id.fragment_user_regist_button_gender);
        // 生年月日ボタン
        mBirthdayButton = (Button) view
                .findViewById(R.id.fragment_user_regist_button_birthday);
        // 都道府県ボタン
        mRegionButton = (Button) view
                .findViewById(R.id.fragment_user_regist_button_region);

        // 空きメールアドレスかチェック中ViewGroup
        mGroupChecking = (ViewGroup) view
                .findViewById(R.id.fragment_user_regist_group_checking);
        mGroupWaiting = (ViewGroup) view
                .findViewById(R.id.fragment_user_regist_group_waiting);
        // 空きメールアドレスかマーク Viewgroup
        mGroupValid = (ViewGroup) view
                .findViewById(R.id.fragment_user_regist_group_valid);

        // 使用済みメールアドレスViewGroup
        mGroupUsed = (ViewGroup) view
                .findViewById(R.id.fragment_user_regist_group_used);

        // メールアドレスエラーViewGroup
        mGroupError = (ViewGroup) view
                .findViewById(R.id.fragment_user_regist_group_error);

        // 空きメールアドレスかチェックCheckButton
        mCheckButton = (ImageButton) view
                .findViewById(R.id.fragment_user_regist_button_check);

        // Must run after the fields are bound. It walks the whole inflated tree and installs the
        // focus listeners that the button click handlers below rely on.
        settingChildView(view);

        // 出力処理
        switch (mMode) {
        case REGIST:
            mTitleText.setText(R.string.title_register);
            mGroupPassword.setVisibility(View.VISIBLE);
            mEditPassword.setVisibility(View.VISIBLE);
            mGroupPasswordCheck.setVisibility(View.VISIBLE);
            mEditPasswordCheck.setVisibility(View.VISIBLE);
            mGroupLoading.setVisibility(View.GONE);
            mGroupBody.setVisibility(View.VISIBLE);
            break;
        case UPDATE:
        case RENEWAL:
            if (Mode.UPDATE == mMode) {
                mTitleText.setText(R.string.title_update);
            } else {
                mTitleText.setText(R.string.title_register);
            }
            mGroupPassword.setVisibility(View.GONE);
            mEditPassword.setVisibility(View.GONE);
            mGroupPasswordCheck.setVisibility(View.GONE);
            mEditPasswordCheck.setVisibility(View.GONE);
            mGroupLoading.setVisibility(View.VISIBLE);
            mGroupBody.setVisibility(View.GONE);
            break;

        default:
            break;
        }

        // Hides the keyboard from whichever view has focus, then asks whether to leave. onKeyDown
        // shows the same alert for the hardware back key.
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

                        // 終了
                        showCloseAlert();
                    }
                });

        mGenderButton.setText("性別を選択");
        mGenderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Making the button focusable and giving it focus pulls focus off any EditText.
                // That EditText's blur handler from settingChildView then hides the keyboard and
                // normalizes its text before the picker opens. The button's own blur handler makes
                // it unfocusable again afterwards.
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                v.requestFocus();

                final ChoicesDrumPickerDialog choicesDialog = new ChoicesDrumPickerDialog();
                // GENDER_DRAM lacks GENDER's first entry, so picker positions are one lower than
                // gender codes. A stored code of 2 opens position 1, and -1 stays -1 for no
                // selection.
                choicesDialog.setChoiceData(
                        "性別を選択",
                        GENDER_DRAM,
                        (mSelectedGender >= 0 ? mSelectedGender - 1 : -1));
                choicesDialog
                        .setOnClickListener(new ChoicesDrumPickerDialog.OnClickListener() {

                            @Override
                            public void onPositiveButtonClick(
                                    ArrayList<ChoicesDrumPickerDialog.ChoiceData> choiceDatas) {
                                ChoicesDrumPickerDialog.ChoiceData choiceData = choiceDatas.get(0);
                                // A negative choice means nothing was picked: the button shows the
                                // dialog title again and the gender is cleared. Picking position 1
                                // stores code 2, which show() maps back through GENDER.
                                if (choiceData.getChoice() >= 0) {
                                    mGenderButton.setText(choiceData.getData());
                                    // +1: UI項目分の数値ズレ補正
                                    mSelectedGender = choiceDatas.get(0)
                                            .getChoice() + 1;
                                } else {
                                    mGenderButton.setText(choiceData.getTitle());
                                    mSelectedGender = -1;
                                }
                            }

                            @Override
                            public void onNegativeButtonClick(
                                    ArrayList<ChoicesDrumPickerDialog.ChoiceData> choiceDatas) {
                                // キャンセル
                            }
                        });
                choicesDialog.show(getFragmentManager(), null);
            }
        });
        mBirthdayButton.setText("生年月日を選択");
        mBirthdayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same focus hand-off as the gender button, so any edited field is blurred first.
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                v.requestFocus();

                final DateDrumPickerDialog dateDrumPickerDialog = new DateDrumPickerDialog();
                // Years run from 1900 to the current calendar year. The picker opens at the stored
                // date, which is 1990-1-1 until a date is chosen or loaded.
                dateDrumPickerDialog.setMinYear(1900);
                Calendar calendar = Calendar.getInstance();
                dateDrumPickerDialog.setMaxYear(calendar.get(Calendar.YEAR));
                dateDrumPickerDialog.setDate(
                        mBirthdayYear,
                        mBirthdayMonth,
                        mBirthdayDay);
                dateDrumPickerDialog
                        .setOnClickListener(new DateDrumPickerDialog.OnClickListener() {

                            @Override
                            public void onPositiveButtonClick(int year,
                                    int month,
                                    int day,
                                    Date date) {

                                // Values are stored in the same form that was passed to setDate
                                // and shown unpadded. For example, 2001, 3, 9 gives "2001-3-9",
                                // the same text show() builds.
                                mBirthdayYear = year;
                                mBirthdayMonth = month;
                                mBirthdayDay = day;
                                mBirthdayButton.setText(mBirthdayYear + "-"
                                        + mBirthdayMonth + "-" + mBirthdayDay);
                            }

                            @Override
                            public void onNegativeButtonClick(int year,
                                    int month,
                                    int day,
                                    Date date) {
                                // キャンセル
                            }
                        });
                dateDrumPickerDialog.show(getFragmentManager(), null);

            }
        });

        // Stays disabled until the region list arrives, because the picker needs mRegionList.
        // mRegionListListener or requestListData enables it.
        mRegionButton.setEnabled(false);
        mRegionButton.setText("都道府県を選択");
        mRegionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same focus hand-off as the gender button.
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                v.requestFocus();

                final ChoicesDrumPickerDialog choicesDialog = new ChoicesDrumPickerDialog();
                // mSelectedRegion is an index into mRegionList, so the picker opens at the current
                // prefecture, or at -1 when none is selected.
                choicesDialog.setChoiceData(
                        "都道府県を選択",
                        mRegionList,
                        mSelectedRegion);
                choicesDialog
                        .setOnClickListener(new ChoicesDrumPickerDialog.OnClickListener() {

                            @Override
                            public void onPositiveButtonClick(
                                    ArrayList<ChoicesDrumPickerDialog.ChoiceData> choiceDatas) {
                                ChoicesDrumPickerDialog.ChoiceData choiceData = choiceDatas.get(0);
                                // Stores the picker position directly. The check button later uses
                                // the same number as an index into mRegionListModel data to get
                                // the region id.
                                if (choiceData.getChoice() >= 0) {
                                    mRegionButton.setText(choiceData.getData());
                                    mSelectedRegion = choiceDatas.get(0)
                                            .getChoice();
                                } else {
                                    mRegionButton.setText(choiceData.getTitle());
                                    mSelectedRegion = -1;
                                }
                            }

                            @Override
                            public void onNegativeButtonClick(
                                    ArrayList<ChoicesDrumPickerDialog.ChoiceData> choiceDatas) {
                                // キャンセル
                            }
                        });
                choicesDialog.show(getFragmentManager(), null);
            }
        });

        // 郵便番号検索: the result fills the prefecture choice and the first address line
        mZipcodeRequest = new ZipcodeRequest(getActivity(), mClient,
                new ZipcodeRequest.OnLoadListener() {

                    @Override
                    public void onLoad(int prefNo,
                            String zipcode,
                            String address1,
                            String address2,
                            String address3) {
                        // The region list is in prefecture code order, so code n is index n - 1.
                        if ((mRegionList != null) && (prefNo > 0)
                                && (prefNo <= mRegionList.size())) {
                            // For example, prefNo 13 selects index 12. A code outside 1 to the
                            // list size, or a list that has not loaded yet, leaves the prefecture
                            // as it was.
                            mSelectedRegion = prefNo - 1;
                            mRegionButton.setText(mRegionList.get(mSelectedRegion));
                        }
                        // The first address line is replaced by the lookup's second and third
                        // parts, joined with no separator.
                        mEditAddress1.setText(address2 + address3);
                    }

                    @Override
                    public void onFailAccess(String zipcode) {
                        // ZipcodeRequest has shown its message
                    }
                });
        view.findViewById(R.id.fragment_user_regist_button_zipcode).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Same focus hand-off as the picker buttons, so the zip code field is
                        // blurred before the request.
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                        v.requestFocus();

                        // Sends the zip code text as typed. The listener above handles the result.
                        mZipcodeRequest.requestAddress(mEditZipcode.getText().toString());
                    }
                });

        mCheckButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Blurs any edited field first, so its normalization and keyboard hiding happen
                // before validation.
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                v.requestFocus();

                // Missing-item errors take priority: format errors are only collected and shown
                // when required() returns empty. At most one dialog appears per tap.
                String resultRequired = required();
                String result = "";
                if (!"".equals(resultRequired)) {
                    showErrorAlert(
                            resultRequired,
                            R.layout.dialog_custom_required);
                } else {
                    result = varidate();
                    if (!"".equals(result)) {
                        showErrorAlert(result, R.layout.dialog_custom_ok);
                    }
                }

                // Both checks already ran saveDisplay(), so the m-fields hold the screen values;
                // this call keeps that true before they are copied out.
                if ("".equals(resultRequired) && "".equals(result)) {
                    // 編集中の項目で確認画面に遷移

                    // 保持データの保存
                    saveDisplay();

                    Fragment fragment = new UserRegistCheckFragment();
                    // 保持データの引渡し
                    Bundle bundle = getArguments();
                    if (bundle != null) {

                        bundle.putInt(EXTRA_REGION_CODE, mSelectedRegion);
                        // required() has ensured mSelectedRegion is at least 0. It indexes
                        // mRegionListModel data, which is in the same order as mRegionList, to get
                        // the region's id.
                        bundle.putString(
                                EXTRA_REGION_ID,
                                mRegionListModel.getData()
                                        .get(mSelectedRegion)
                                        .getId());
                        bundle.putString(
                                EXTRA_REGION,
                                mRegionButton.getText().toString());

                        // The gender code follows GENDER, so it is 1 or 2 after a choice.
                        // EXTRA_GENDER carries the button's text instead.
                        bundle.putInt(EXTRA_GENDER_CODE, mSelectedGender);
                        bundle.putString(
                                EXTRA_GENDER,
                                mGenderButton.getText().toString());
                        bundle.putInt(EXTRA_BIRTHDAY_YEAR, mBirthdayYear);
                        bundle.putInt(EXTRA_BIRTHDAY_MONTH, mBirthdayMonth);
                        bundle.putInt(EXTRA_BIRTHDAY_DAY, mBirthdayDay);
                        bundle.putString(EXTRA_USERNAME, mUsername);
                        bundle.putString(EXTRA_PASSWORD, mPassword);
                        bundle.putString(EXTRA_SEI, mSei);
                        bundle.putString(EXTRA_MEI, mMei);
                        bundle.putString(EXTRA_KANA_SEI, mKanaSei);
                        bundle.putString(EXTRA_KANA_MEI, mKanaMei);
                        bundle.putString(EXTRA_ZIPCODE, mZipcode);
                        bundle.putString(EXTRA_ADRESS1, mAddress1);
                        bundle.putString(EXTRA_ADRESS2, mAddress2);
                        bundle.putString(EXTRA_ADRESS3, mAddress3);
                        bundle.putString(EXTRA_TEL, mTel);

                        fragment.setArguments(bundle);
                        ((EFBaseActivity) getActivity()).showFragment(fragment);
                    }

                }
            }
        });

        // The listeners are created here, after the view and before onResume, so requestListData
        // finds them set.
        setupListeners();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Switches the window back to ADJUST_PAN after the view is gone, undoing the resize mode
        // set in onCreateView.
        super.onDestroyView();

        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // mEnableMenu is initialized false and not assigned anywhere else in this class. So the
        // tab menu is hidden while this fragment is started and shown again in onStop.
        if (!mEnableMenu) {
            if (getActivity() != null) {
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
                ((EFBaseActivity) getActivity())
                        .setVisibleTabMenuWithAnim(true);
            }
        }
    }

    /* View制御系メソッド */
    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume()");

        // Runs on every resume, including the first. Each fetch is skipped once its result is
        // held, so returning from the check screen only repaints the form from the saved fields.
        requestListData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // [保持データの保存]
        saveDisplay();

        // Saving first lets show() put the typed values back after resume; then the keyboard is
        // hidden from the focused view.
        if ((getActivity() != null) && (getActivity().getCurrentFocus() != null)) {
            mInputMethodManager.hideSoftInputFromWindow(getActivity()
                    .getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Builds the three network callbacks. Each one runs later, when its request completes, and
     * updates this fragment's fields and views.
     */
    private void setupListeners() {

        this.mRegionListListener = new FailOverOnLoadListener<RegionListModel>(
                getActivity(),
                mClient) {

            @Override
            public void onLoad(String endpoint,
                    RegionListModel result) {

                // Keeps the model for id lookups and copies the names in the same order. The
                // button is enabled only after mRegionList is filled, so the picker does not open
                // with a null list.
                mRegionListModel = result;

                mRegionList = new ArrayList<String>();
                for (RegionListModel.RegionData r : mRegionListModel.getData()) {
                    mRegionList.add(r.getName());
                }
                mRegionButton.setEnabled(true);
            }
        };

        // 重複するメールアドレスかチェック
        this.mUsernameCheckListener = new JsonCacheManager.OnLoadListener<CheckResponseModel>() {

            // Judges the field's current text, not the address that was sent. If that text is no
            // longer a valid address, the error group shows whatever the server said; otherwise
            // isFound picks the used or valid group.
            @Override
            public void onLoad(String endpoint,
                    CheckResponseModel result) {

                // 入力されたユーザー名をチェックする
                if (!MailAdressValidator.isMailAddress(mEditUsername.getText()
                        .toString())) {
                    // ユーザー名表示エリアの状態切替
                    mGroupWaiting.setVisibility(View.GONE);
                    mGroupChecking.setVisibility(View.GONE);
                    mGroupValid.setVisibility(View.GONE);
                    mGroupUsed.setVisibility(View.GONE);
                    mGroupError.setVisibility(View.VISIBLE);
                } else {
                    if (result.getData().isFound()) {
                        // 入力されたユーザー名は既に存在
                        mGroupWaiting.setVisibility(View.GONE);
                        mGroupChecking.setVisibility(View.GONE);
                        mGroupValid.setVisibility(View.GONE);
                        mGroupUsed.setVisibility(View.VISIBLE);
                        mGroupError.setVisibility(View.GONE);
                    } else {
                        // 入力されたユーザー名は存在しない
                        mGroupWaiting.setVisibility(View.GONE);
                        mGroupChecking.setVisibility(View.GONE);
                        mGroupValid.setVisibility(View.VISIBLE);
                        mGroupUsed.setVisibility(View.GONE);
                        mGroupError.setVisibility(View.GONE);
                    }
                }
            }

            // A failed check shows the used group, which varidate() rejects. Navigation stays
            // blocked until a later check succeeds.
            @Override
            public void onFailAccess(String endpoint,
                    String url,
                    int status,
                    boolean notificationAtOffline) {
                // 既に存在判定エラー
                mGroupWaiting.setVisibility(View.GONE);
                mGroupChecking.setVisibility(View.GONE);
                mGroupValid.setVisibility(View.GONE);
                mGroupUsed.setVisibility(View.VISIBLE);
                mGroupError.setVisibility(View.GONE);
            }

        };

        // ユーザー情報受信
        this.mUserListener = new FailOverOnLoadListener<UserModel>(
                getActivity(),
                mClient) {
            @Override
            public void onLoad(String endpoint,
                    UserModel result) {

                Log.d(TAG, "mUserListener.onLoad()");

                UserModel.UserData user = result.getData();
                // Keeping the loaded user stops requestListData from fetching it again and lets
                // the text watcher recognise the unchanged address.
                mBeforeModifiedUser = user;

                mUsername = user.getUsername();
                mSei = user.getLast_name();
                mMei = user.getFirst_name();
                mKanaSei = user.getPhonetic_last_name();
                mKanaMei = user.getPhonetic_first_name();
                mZipcode = user.getZipcode();
                mAddress1 = user.getAddress1();
                mAddress2 = user.getAddress2();
                mTel = user.getTel();

                // The gender code is taken as it is; show() resets any value outside 0 to 2 to -1.
                mSelectedGender = user.getGender();

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(user.getBirthday());
                mBirthdayYear = calendar.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, so a March birthday gives 2 and is stored as 3.
                mBirthdayMonth = calendar.get(Calendar.MONTH) + 1;
                mBirthdayDay = calendar.get(Calendar.DATE);

                String region = user.getRegion();
                // The region id is matched against the region list already loaded. If the list has
                // not arrived yet, or no id matches, no prefecture is selected.
                mSelectedRegion = -1;
                if ((mRegionListModel != null)
                        && (mRegionListModel.getData() != null)) {
                    for (int index = 0; index < mRegionListModel.getData()
                            .size(); index++) {
                        RegionListModel.RegionData r = mRegionListModel.getData().get(index);
                        if (r.getId().equals(region)) {
                            mSelectedRegion = index;
                            break;
                        }
                    }
                }

                // show() writes mUsername into the field, which fires the text watcher. Because it
                // equals the loaded user's address, the watcher shows the waiting group instead of
                // starting a check.
                show();
            }
        };
    }

    /**
     * Copies every text field into its m-field. The username and both passwords go through
     * toSmall, so later comparisons and the request use the normalized form. Called from onPause,
     * required(), varidate() and the check button.
     */
    private void saveDisplay() {
        mUsername = TextNormalizeUtil.toSmall(mEditUsername.getText()
                .toString());
        mPassword = TextNormalizeUtil.toSmall(mEditPassword.getText()
                .toString());
        mPasswordCheck = TextNormalizeUtil.toSmall(mEditPasswordCheck.getText()
                .toString());
        mSei = mEditSei.getText().toString();
        mMei = mEditMei.getText().toString();
        mKanaSei = mEditKanaSei.getText().toString();
        mKanaMei = mEditKanaMei.getText().toString();
        mZipcode = mEditZipcode.getText().toString();
        mAddress1 = mEditAddress1.getText().toString();
        mAddress2 = mEditAddress2.getText().toString();
        mAddress3 = mEditAddress3.getText().toString();
        mTel = mEditTel.getText().toString();
    }

    /**
     * Repaints the form from the m-fields and ends the loading state. In UPDATE and RENEWAL this
     * is the only place where the loading group is hidden and the body shown.
     */
    private void show() {
        // Gender codes 0 to 2 index GENDER; for example, 1 shows 男性 and 0 shows 不明. Any other
        // value becomes -1 and the button shows the prompt text.
        if ((mSelectedGender >= 0)
                && (mSelectedGender < GENDER.length)) {
            mGenderButton.setText(GENDER[mSelectedGender]);
        } else {
            mSelectedGender = -1;
            mGenderButton.setText("性別を選択");
        }

        // A year of 0 or less shows the prompt. Otherwise, for example, 1990, 1, 1 shows
        // "1990-1-1".
        if (mBirthdayYear > 0) {
            mBirthdayButton.setText(mBirthdayYear + "-" + mBirthdayMonth + "-"
                    + mBirthdayDay);
        } else {
            mBirthdayButton.setText("生年月日を選択");
        }

        // The index is kept only when the region list is loaded and the index fits inside it.
        // Otherwise it is reset, so required() reports the prefecture as missing.
        if ((mSelectedRegion >= 0)
                && (mRegionList != null)
                && (mSelectedRegion < mRegionList.size())) {
            mRegionButton.setText(mRegionList.get(mSelectedRegion));
        } else {
            mSelectedRegion = -1;
            mRegionButton.setText("都道府県を選択");
        }

        // Setting the username text runs the text watcher. A non-empty restored address is
        // therefore shown as checking and rechecked two seconds later, unless it matches the
        // loaded user.
        mEditUsername.setText(mUsername);
        mEditPassword.setText(mPassword);
        mEditPasswordCheck.setText(mPasswordCheck);
        mEditSei.setText(mSei);
        mEditMei.setText(mMei);
        mEditKanaSei.setText(mKanaSei);
        mEditKanaMei.setText(mKanaMei);
        mEditZipcode.setText(mZipcode);
        mEditAddress1.setText(mAddress1);
        mEditAddress2.setText(mAddress2);
        mEditAddress3.setText(mAddress3);
        mEditTel.setText(mTel);

        mGroupLoading.setVisibility(View.GONE);
        mGroupBody.setVisibility(View.VISIBLE);
    }

    /**
     * 表示に使用するWebAPIからの情報を取得する
     */
    private void requestListData() {
        // The region list is requested only while no model is held. Once it is held, the button is
        // just re-enabled, because a newly created view starts with it disabled.
        if (mRegionListModel == null) {
            // Asks for the region entries labelled state, sorted in ascending order, with up to
            // 500 rows.
            String url = AppConfig.getV1URLRegionForGET()
                    + ";label=state?order=ASC&fields=id,name,children&limit=500&offset=0";
            mClient.requestGet(url, RegionListModel.class, mRegionListListener);
        } else {
            mRegionButton.setEnabled(true);
        }

        // ユーザー情報を受信
        if ((Mode.UPDATE == mMode) || (Mode.RENEWAL == mMode)) {
            // The current user is fetched only until mBeforeModifiedUser is set. Later resumes
            // repaint from the fields saved in onPause.
            if (mBeforeModifiedUser == null) {
                String url = AppConfig.getURLUserBaseForGET() + "_current";
                mClient.clearEndpoint(url);
                mClient.requestGet(
                        url,
                        UserModel.class,
                        mUserListener);
            } else {
                show();
            }
        } else {
            // 画面表示設定
            show();
        }
    }

    /** エラーアラートの表示 */
    private void showErrorAlert(String message, int drawableId) {

        // Null or empty messages produce no dialog, and neither does an inactive fragment, where
        // isActive() is false. drawableId is passed to setResouce; callers here pass layout ids.
        if ((message != null) && !"".equals(message)) {
            if (isActive()) {
                CustomDialog customDialog = new CustomDialog();
                customDialog.setResouce(drawableId);
                customDialog.setMessage(message);
                customDialog.show(getFragmentManager(), getTag());
            }
        }
    }

    /** 閉じる確認アラートの表示 */
    private void showCloseAlert() {
        // Only action 0 leaves the screen, by popping the back stack. Any other action does
        // nothing here.
        if (isActive()) {
            CustomDialog customDialog = new CustomDialog();
            customDialog.setMessage(R.string.warning_register_back);
            customDialog
                    .setOnClickCustomDialog(new CustomDialog.onClickCustomDialogListener() {

                        @Override
                        public void onClickCustomDialog(CustomDialog.CustomAction action) {
                            if (action.action == 0) {
                                // OKが押された時の処理
                                getFragmentManager().popBackStack();
                            }
                        }
                    });
            customDialog.show(getFragmentManager(), getTag());
        }
    }

    /** ユーザー名チェック【API】 */
    private void checkUsername(String username) {

        // ボタンの表示を切替
        mGroupWaiting.setVisibility(View.GONE);
        mGroupChecking.setVisibility(View.VISIBLE);
        mGroupValid.setVisibility(View.GONE);
        mGroupUsed.setVisibility(View.GONE);
        mGroupError.setVisibility(View.GONE);

        // リクエストパラメータ
        String url = AppConfig.getURLCheckUsernameForGET()
                + "?username=" + username + "&uuid=" + mULM.getUuid();

        // The username and the device uuid are appended to the URL as query parameters as given.
        // The result arrives in mUsernameCheckListener.
        mClient.requestGet(
                url,
                CheckResponseModel.class,
                mUsernameCheckListener);
    }

    /**
     * 必須項目のチェックを行う処理</br>
     * 入力をチェックして引っかかった項目名を連絡事項に追加
     * 
     * @return 未入力項目の一覧(問題なければ空文字)
     */
    private String required() {

        StringBuilder sb = new StringBuilder();

        // [保持データの保存]
        saveDisplay();

        // 性別
        if (mSelectedGender < 0) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append("・性別　");
        }
        // With the 1990 default from onCreate and picker years starting at 1900, this check only
        // fails if a loaded birthday has a year of 0 or less.
        if (mBirthdayYear <= 0) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append("・生年月日　");
        }
        if (mSelectedRegion < 0) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append("・都道府県　");
        }

        // メールアドレス（ログインID）
        if ("".equals(mUsername)) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append("・メールアドレス　");
        }

        // パスワード
        if (Mode.REGIST == mMode) {
            // The password is required only when registering, since the field is hidden in the
            // other modes.
            if ("".equals(mPassword)) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append("・パスワード　");
            }
        }

        return sb.toString();
    }

    /**
     * 入力形式のチェック</br>
     * 入力をチェックして引っかかった内容を連絡事項に追加
     * 
     * @return エラー内容(問題なければ空文字)
     */
    public String varidate() {
        StringBuilder sb = new StringBuilder();

        // [保持データの保存]
        saveDisplay();

        // Format and availability are checked only for a non-empty address, and both errors can
        // appear together.
        if (!"".equals(mUsername)) {
            // ユーザー名入力があった場合のみチェック

            // メールアドレス形式
            if (!MailAdressValidator.isMailAddress(mUsername)) {
                sb.append("・メールアドレスの形式が一致しません。入力内容を確認ください。").append("\n");
            }

            // チェック完了まだ
            if ((mGroupChecking.getVisibility() == View.VISIBLE)
                    || (mGroupError.getVisibility() == View.VISIBLE)
                    || (mGroupUsed.getVisibility() == View.VISIBLE)) {
                // The status groups act as the check result: checking, error and used all block
                // here, while valid and waiting pass.
                sb.append("・このメールアドレスは空き確認が取れていません").append("\n");
            }
        }

        if (Mode.REGIST == mMode) {
            // Password rules apply only in REGIST and only to a non-empty password. When called
            // from the check button, required() has already rejected an empty password.
            if (!"".equals(mPassword)) {

                // パスワード文字数
                if (4 > mPassword.length()) {
                    // Length is counted after toSmall; for example, "abc" fails this rule and
                    // "abcd" passes it.
                    sb.append("・パスワードは4文字以上必要です。").append("\n");
                }
                // パスワード形式
                if (!mPassword
                        .matches("^[0-9a-zA-Z@!#\\$%’\\*\\+\\-/=\\?\\^_`\\{|\\}~\\.\"\\(\\)<>\\[\\]:;,\\\\]+$")) {
                    // The pattern allows only characters from its listed set of letters a-z and
                    // A-Z, digits and symbols, with at least one character.
                    sb.append("・パスワードは半角英数記号のみでお願いします。")
                            .append("\n");
                }

                // パスワードと確認パスワードの一致
                if (!mPasswordCheck.equals(mPassword)) {
                    // mPasswordCheck went through the same normalization, so two inputs that
                    // toSmall maps to the same text count as matching.
                    sb.append("・パスワードとパスワード確認の入力内容が一致しません。")
                            .append("\n");
                }
            }
        }

        return sb.toString();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes only the back key, returning true after showing the leave alert. Every other
        // key returns false.
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ret = true;
            showCloseAlert();
        }
        return ret;
    }

    /**
     * 子階層出ある子Viewの内容を解析し共通化できるものが存在した場合は
     * 適用してしまう
     * 
     * @param view
     */
    private void settingChildView(View view) {
        // The cast is unchecked, so the first call must receive a ViewGroup. The recursion only
        // descends into children that are neither EditText nor Button nor ImageButton.
        ViewGroup node = (ViewGroup) view;
        int count = node.getChildCount();

        for (int i = 0; i < count; i++) {
            View child = node.getChildAt(i);
            if (child instanceof EditText) {
                child.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            // SHOW_FORCED opens the keyboard every time an EditText gains focus.
                            mInputMethodManager.showSoftInput(
                                    v,
                                    InputMethodManager.SHOW_FORCED);
                        } else {
                            mInputMethodManager.hideSoftInputFromWindow(
                                    v.getWindowToken(),
                                    0);

                            // On blur, the username and both password fields are rewritten through
                            // toSmall. For the username, this setText also reaches the text
                            // watcher.
                            if (v instanceof EditText) {
                                switch (v.getId()) {
                                case R.id.fragment_user_regist_edit_username:
                                case R.id.fragment_user_regist_edit_password:
                                case R.id.fragment_user_regist_edit_password_check:
                                    // テキストを変換
                                    ((EditText) v)
                                            .setText(TextNormalizeUtil
                                                    .toSmall(((EditText) v)
                                                            .getText()
                                                            .toString()));
                                    break;

                                default:
                                    break;
                                }
                            }
                        }
                    }
                });
            } else if (child instanceof Button || child instanceof ImageButton) {
                child.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Undoes the focusability that the click handlers grant, so a button stays
                        // focusable only until focus leaves it after the click.
                        if (!hasFocus) {
                            v.setFocusable(false);
                            v.setFocusableInTouchMode(false);
                        }
                    }
                });
            } else if (child instanceof ViewGroup) {
                // 再帰処理
                settingChildView(child);
            }
        }
    }
}
