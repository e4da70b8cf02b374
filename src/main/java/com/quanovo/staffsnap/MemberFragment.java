/*
 * Shows either a login form or the signed-in member's rank status, choosing by
 * UserLoginManager.isLogin() each time the fragment resumes or the user data changes. onCreate
 * reads the arguments and builds the shared clients, and onCreateView wires the views and then
 * calls setupListeners, so every callback exists before onResume first uses it. A logged-in resume
 * shows any user JSON cached in settings at once, then requests the current user; mUserListener
 * stores the reply and calls showDetail. showDetail then asks for one coupon, and
 * mCouponListAtFirstListener sets the extra group and hides the loading overlay. LanleBex is
 * started on a logged-in resume and after login; each result posts a point event and restarts
 * LanleBex from a dialog.
 */
package com.quanovo.staffsnap;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.net.RequestPoolManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.util.NewStatusManager;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseLanleBexFragment;
import com.quanovo.staffsnap.model.CouponListModel;
import com.quanovo.staffsnap.model.UserModel;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.quanovo.staffsnap.util.TextNormalizeUtil;
import com.quanovo.staffsnap.util.UserLoginManager;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import jp.lanlebex.LanleBexManager;

import net.arnx.jsonic.JSON;

/**
 * メンバーフラグメント
 * 
 */
public class MemberFragment extends EFBaseLanleBexFragment {

	/**
	 * Shows the login form when logged out, or the member's rank status when logged in, and runs
	 * LanleBex scanning only while logged in.
	 */
	private static final String TAG = "MemberFragment";
	private ViewGroup mGroupTitle;
	/**
	 * Read from EXTRA_SHOW_TITLE and defaulting to true; false makes the title INVISIBLE, so it
	 * keeps its space in the layout.
	 */
	private boolean mEnableTitle = true;
	/**
	 * When false, a back button replaces the side-menu button, and the tab menu stays hidden
	 * between onStart and onStop.
	 */
	private boolean mEnableMenu = true;
	/**
	 * When true, a logged-in showDetail opens CouponDetailFragment for mCouponId and sets
	 * mPopBackSoon.
	 */
	private boolean mLoginToCoupon;
	private String mCouponId;
	private ViewGroup mGroupBody;
	private ViewGroup mGroupLoginPage;
	private ViewGroup mGroupStatusPage;
	private ViewGroup mGroupLoading;
	private TextView mAccountid;
	private TextView mLast_name;
	private TextView mFirst_name;
	private ViewGroup mGroupStatus;
	private ViewGroup mGroupNull;
	private TextView mStatus_label;
	private ImageView mCurrent_rank_icon;
	private TextView mCurrent_rank;
	private TextView mExpired_at;
	private TextView mNext_rank;
	private TextView mRankup_point;
	private ViewGroup mGroupExtra;
	private ViewGroup mGroupNext;
	/**
	 * Indexed by the current rank number. Slot 0 is never read because showDetail requires a rank
	 * above 0, and ranks past the end fall back to the last slot.
	 */
	private int[] rank_colors = new int[] {
			0,
			R.color.rank_regular,
			R.color.rank_bronze,
			R.color.rank_silver,
			R.color.rank_gold,
			R.color.rank_pratinum,
			R.color.rank_brack,
	};
	/**
	 * ARGB text colours, read with the same index as rank_colors so each label background gets a
	 * matching text colour.
	 */
	private int[] rank_text_colors = new int[] {
			0,
			0xFF242424,
			0xFFFFFFFF,
			0xFF242424,
			0xFF242424,
			0xFF242424,
			0xFFFFFFFF,
	};
	/**
	 * Rank icons, read with the same index as rank_colors.
	 */
	private int[] rank_icons = new int[] {
			0,
			R.drawable.icon_member_regular,
			R.drawable.icon_member_bronze,
			R.drawable.icon_member_silver,
			R.drawable.icon_member_gold,
			R.drawable.icon_member_pratinum,
			R.drawable.icon_member_black,
	};
	/**
	 * Set by mCouponListAtFirstListener (true when the coupon list has entries). showDetail reuses
	 * the last value so the extra group appears before the new coupon reply arrives.
	 */
	private boolean mExtra;

	private EditText mEditUsername;
	private EditText mEditPassword;
	/**
	 * Username text kept across pause and resume: onPause saves it and showDetail writes it back
	 * into the login field.
	 */
	private String mUsername;
	/**
	 * InputMethodManager
	 */
	private InputMethodManager mInputMethodManager;
	private UserLoginManager mULM;
	// Preference NAME
	private static final String PREF_NAME_USERDATA = "pref_name_userdata";

	/**
	 * リクエストプール
	 * 
	 */
	private RequestPoolManager mRPM;

	/**
	 * リクエストユーザーデータクライアント
	 * 
	 */
	private JsonCacheManager mClient;
	/**
	 * Current member data. It is null until it is decoded from settings or loaded from the
	 * network, and it is set back to null on login and when the profile lacks a zipcode or
	 * address.
	 */
	private UserModel.UserData mUserData;
	private AppSettingManager mSetting;
	private UserLoginManager.OnLoginListener mListener;
	/**
	 * Created in setupListeners with the activity present during onCreateView. It stores each
	 * loaded user and redraws through showDetail.
	 */
	private FailOverOnLoadListener<UserModel> mUserListener;
	private FailOverOnLoadListener<CouponListModel> mCouponListAtFirstListener;
	public static final String EXTRA_SHOW_TITLE = "extra_show_title";
	public static final String EXTRA_SHOW_MENU = "extra_show_menu";
	public static final String EXTRA_LOGIN_COUPON = "extra_login_to_coupon";
	public static final String EXTRA_COUPON_ID = "extras_coupon_id";
	/**
	 * Set when showDetail forwards to the coupon detail, so that coming back here pops this
	 * fragment straight away.
	 */
	private boolean mPopBackSoon = false;
	/**
	 * Makes showDetail alternate when the profile is incomplete: the first pass shows the terms
	 * dialog and sets it, and the next pass pops back and clears it.
	 */
	private boolean mPopBackSoonAtNoUpdate = false;
	/**
	 * Pattern taken from a string resource, used only for the expiry date.
	 */
	private SimpleDateFormat mDateFormat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The client, settings and request pool are built from the application context, so they do
		// not hold this activity.
		mClient = JsonCacheManagerBuilder.build(getActivity().getApplicationContext());
		mSetting = new AppSettingManager(getActivity().getApplicationContext());
		mULM = UserLoginManager.getInstance(getActivity());
		mRPM = RequestPoolManager.getInstance(getActivity()
				.getApplicationContext(), mClient);
		mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		mDateFormat = new SimpleDateFormat(getString(R.string.format_date_2));
		// 受け取り
		Bundle args = getArguments();
		// With no arguments the defaults stay in place: title and menu shown, and no coupon
		// forwarding.
		if (args != null) {
			mEnableTitle = args.getBoolean(EXTRA_SHOW_TITLE, true);
			mEnableMenu = args.getBoolean(EXTRA_SHOW_MENU, true);
			mLoginToCoupon = args.getBoolean(EXTRA_LOGIN_COUPON, false);
			mCouponId = args.getString(EXTRA_COUPON_ID);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_member,
				container,
				false);

		// Runs on the whole inflated tree before any click listeners are set, giving text fields
		// the keyboard and lowercase behaviour and buttons the focus-release behaviour.
		settingChildView(view);

		mGroupTitle = (ViewGroup) view.findViewById(R.id.group_title);
		if (mEnableTitle)
			mGroupTitle.setVisibility(ViewGroup.VISIBLE);
		else
			mGroupTitle.setVisibility(ViewGroup.INVISIBLE);

		// The back button and the menu button are mutually exclusive, both decided by mEnableMenu.
		if (!mEnableMenu) {
			view.findViewById(R.id.header_button_back).setVisibility(ViewGroup.VISIBLE);
			view.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().getSupportFragmentManager().popBackStack();
				}
			});
		}
		else
			view.findViewById(R.id.header_button_back).setVisibility(ViewGroup.GONE);

		if (mEnableMenu) {
			view.findViewById(R.id.header_button_menu).setVisibility(ViewGroup.VISIBLE);
			view.findViewById(R.id.header_button_menu).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((EFBaseActivity) getActivity()).sideMenuOpen(v);
				}
			});
		}
		else
			view.findViewById(R.id.header_button_menu).setVisibility(ViewGroup.GONE);

		// Starts with the loading overlay shown and the body gone. Only showDetail or the coupon
		// listener reveal the body.
		mGroupLoading = (ViewGroup) view.findViewById(R.id.group_loading);
		mGroupLoading.setVisibility(ViewGroup.VISIBLE);
		mGroupBody = (ViewGroup) view.findViewById(R.id.group_body);
		mGroupBody.setVisibility(ViewGroup.GONE);

		// ログイン
		mGroupLoginPage = (ViewGroup) view.findViewById(R.id.member_group_login);
		mEditUsername = (EditText) view.findViewById(R.id.fragment_member_login_edit_membername);
		mEditPassword = (EditText) view.findViewById(R.id.fragment_member_login_edit_password);
		view.findViewById(R.id.fragment_member_login_button_status).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				{
					Fragment nextFragment = new InAppBrowzerFragment();
					Bundle nextArgs = new Bundle();
					nextArgs.putString("url", "");
					nextFragment.setArguments(nextArgs);
					((EFBaseActivity) getActivity()).showFragment(nextFragment);
				}
			}
		});
		view.findViewById(R.id.fragment_member_status_button_status).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				{
					Fragment nextFragment = new InAppBrowzerFragment();
					Bundle nextArgs = new Bundle();
					nextArgs.putString("url", "");
					nextFragment.setArguments(nextArgs);
					((EFBaseActivity) getActivity()).showFragment(nextFragment);
				}
			}
		});
		view.findViewById(R.id.fragment_member_login_button_regist).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Making the tapped button focusable and taking focus moves focus off any
				// EditText. Its focus listener then hides the keyboard and normalizes the text
				// before the screen changes.
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				v.requestFocus();

				// 遷移
				Fragment nextFragment = new UserAgreementFragment();
				((EFBaseActivity) getActivity()).showFragment(nextFragment);
			}
		});
		view.findViewById(R.id.fragment_member_login_button_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				v.requestFocus();

				// Both fields go through TextNormalizeUtil.toSmall before login, and the result
				// arrives at mListener.
				mULM.login(
						getActivity(),
						TextNormalizeUtil.toSmall(mEditUsername.getText().toString()),
						TextNormalizeUtil.toSmall(mEditPassword.getText().toString()),
						mListener);
			}
		});
		view.findViewById(R.id.fragment_member_login_button_passwordreset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				v.requestFocus();

				// 遷移
				Fragment nextFragment = new UserPasswordResetFragment();
				Bundle args = new Bundle();
				// The typed username is handed to the reset screen as EXTRA_USERNAME.
				String mailAddr = mEditUsername.getText().toString();
				args.putString(UserPasswordResetFragment.EXTRA_USERNAME, mailAddr);
				nextFragment.setArguments(args);
				((EFBaseActivity) getActivity()).showFragment(nextFragment);
			}
		});

		// ログイン済み
		mGroupStatusPage = (ViewGroup) view.findViewById(R.id.member_group_status);
		mAccountid = (TextView) view.findViewById(R.id.fragment_member_status_text_accountid);
		mLast_name = (TextView) view.findViewById(R.id.fragment_member_status_text_last_name);
		mFirst_name = (TextView) view.findViewById(R.id.fragment_member_status_text_first_name);
		mGroupStatus = (ViewGroup) view.findViewById(R.id.fragment_member_status_group_status);
		mGroupNull = (ViewGroup) view.findViewById(R.id.fragment_member_status_group_null);
		mStatus_label = (TextView) view.findViewById(R.id.fragment_member_status_text_status_label);
		mCurrent_rank_icon = (ImageView) view.findViewById(R.id.fragment_member_status_logo_current_rank);
		mCurrent_rank = (TextView) view.findViewById(R.id.fragment_member_status_text_current_rank);
		mExpired_at = (TextView) view.findViewById(R.id.fragment_member_status_text_expired_at);
		mNext_rank = (TextView) view.findViewById(R.id.fragment_member_status_text_next_rank);
		mRankup_point = (TextView) view.findViewById(R.id.fragment_member_status_text_rankup_point);
		mGroupExtra = (ViewGroup) view.findViewById(R.id.fragment_member_status_group_extra);
		mGroupNext = (ViewGroup) view.findViewById(R.id.fragment_member_status_group_next);
		view.findViewById(R.id.fragment_member_status_button_update)
		.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Fragment nextFragment = new UserRegistInputFragment();
				Bundle args = new Bundle();
				args.putString("extra_mode", "mode_user_update");
				nextFragment.setArguments(args);
				((EFBaseActivity) getActivity()).showFragment(nextFragment);
			}
		});
		view.findViewById(R.id.fragment_member_status_button_extra)
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment nextFragment = new MemberExtraBrandListFragment();
				Bundle args = new Bundle();
				// Passes the rank number and rank name from mUserData to the brand list.
				args.putInt("extra_current_rank", mUserData.getCurrent_rank());
				args.putString("extra_current_rank_name", mUserData.getCurrent_rank_name());
				nextFragment.setArguments(args);
				((EFBaseActivity) getActivity()).showFragment(nextFragment);
			}
		});

		// Must run after the views are found, because the callbacks touch mGroupBody,
		// mGroupLoading and mGroupExtra.
		setupListeners();

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with onStop: the tab menu is hidden only while a menu-less instance is started.
		if (!mEnableMenu)
			if (getActivity() != null)
				((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(false);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (!mEnableMenu)
			if (getActivity() != null)
				((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the username before the view is paused so that showDetail can put it back on the
		// login page.
		save();

		// キーボードを閉じる
		if (getActivity() != null && getActivity().getCurrentFocus() != null)
			mInputMethodManager.hideSoftInputFromWindow(
					getActivity().getCurrentFocus().getWindowToken(), 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// ユーザデータ取得
		Log.d(TAG, "onResume()");

		// This branch is reached after showDetail forwarded to the coupon detail. Returning pops
		// this fragment and skips the data load.
		if (mPopBackSoon) {
			mPopBackSoon = false;
			getFragmentManager().popBackStack();
		}
		else if (!mULM.isLogin()) {
			// When logged out, LanleBex is stopped and showDetail shows the login page.
			stopLanleBex();
			showDetail();
		}
		else {
			startLanleBex();
			// Restores the last saved user from settings. An empty value or a decode failure
			// leaves mUserData null, so the screen waits for the network reply.
			if (mUserData == null) {
				try {
					String json = mSetting.getString(PREF_NAME_USERDATA);
					if (json != null && !"".equals(json))
						mUserData = JSON.decode(json, UserModel.UserData.class);
				}
				catch (Exception e) {
					mUserData = null;
				}
			}

			// Cached data is drawn at once while the fresh request below runs.
			if (mUserData != null)
				showDetail();

			RequestUrlUtil requestURL = new RequestUrlUtil();
			String url = AppConfig.getURLUserBaseForGET() + "_current";
			requestURL.setUrl(url);
			// Clears the endpoint's entry in mClient before the GET, and the reply goes to
			// mUserListener.
			mClient.clearEndpoint(requestURL.getClearUrl());
			mClient.requestGet(requestURL.getGetUrl(), UserModel.class,
					mUserListener);
		}
	}

	private void setupListeners() {
		// ログインリスナー
		mListener = new UserLoginManager.OnLoginListener() {
			@Override
			public void onLoginSuccess() {
				// Dialogs are shown only while isActive() holds, so a login result that arrives
				// after leaving the screen shows nothing.
				if (isActive()) {
					CustomDialog fragment = new CustomDialog();
					fragment.setResouce(R.layout.dialog_custom_close);
					fragment.setTitle(R.string.message_login_title);
					fragment.setMessage(R.string.message_login);
					fragment.setOnClickCustomDialog(new CustomDialog.onClickCustomDialogListener() {
						@Override
						public void onClickCustomDialog(CustomDialog.CustomAction action) {
							// 取得リクエストをクリア
							mRPM.clear();
							mClient.clearAllCache();
							if (getActivity() != null) {
								// The window is given in milliseconds: 86400000 ms is one day, so
								// 86400000L * 14 = 1,209,600,000 ms (14 days) and 86400000L * 2 is
								// two days.
								NewStatusManager man = new NewStatusManager(getActivity(), "pref_new_blog_manager", 86400000L * 14);
								man.clear();
								man = new NewStatusManager(getActivity(), "pref_new_news_manager", 86400000L * 2);
								man.clear();
								man = new NewStatusManager(getActivity(), "pref_new_coupon_manager", 86400000L * 14);
								man.clear();
							}
							if (getActivity() != null)
								((EFBaseActivity) getActivity()).checkNewStatus();

							// Flags the other screens to reload their followed or liked lists on
							// their next showing.
							mSetting.setBoolean("need_to_refresh_blog_followbrand", true);
							mSetting.setBoolean("need_to_refresh_blog_followshop", true);
							mSetting.setBoolean("need_to_refresh_blog_like", true);
							mSetting.setBoolean("need_to_refresh_news_follow", true);
							mSetting.setBoolean("need_to_refresh_news_info", true);
							mSetting.setBoolean("need_to_refresh_coupon", true);
							mSetting.setBoolean("need_to_refresh_shop_follow", true);

							// Returns to the loading state and discards the previous user, both in
							// memory and in settings, so showDetail draws only the newly fetched
							// account.
							mGroupBody.setVisibility(ViewGroup.GONE);
							mGroupLoading.setVisibility(ViewGroup.VISIBLE);

							mUserData = null;
							mSetting.setString(PREF_NAME_USERDATA, "");
							// ユーザデータ取得
							RequestUrlUtil requestURL = new RequestUrlUtil();
							String url = AppConfig.getURLUserBaseForGET() + "_current";
							requestURL.setUrl(url);
							mClient.clearEndpoint(requestURL.getClearUrl());
							mClient.requestGet(requestURL.getGetUrl(), UserModel.class,
									mUserListener);

							// Starts LanleBex now because the user is logged in, as onResume does
							// on a logged-in resume.
							startLanleBex();
						}
					});
					fragment.show(getFragmentManager(), getTag());
				}
			}

			@Override
			public void onLoginFail() {
				// A failed login only shows an error dialog. The form keeps its contents and
				// LanleBex is not started.
				if (isActive()) {
					CustomDialog fragment = new CustomDialog();
					fragment.setResouce(R.layout.dialog_custom_ok);
					fragment.setTitle(R.string.error_login_title);
					fragment.setMessage(R.string.error_login);
					fragment.show(getFragmentManager(), getTag());
				}
			}
		};

		// ユーザー取得リスナー
		mUserListener = new FailOverOnLoadListener<UserModel>(
				getActivity(), mClient) {
			@Override
			public void onLoad(String url, UserModel model) {
				super.onLoad(url, model);
				// The reply's data replaces mUserData and is saved as JSON so that the next
				// onResume can show it before the network answers.
				mUserData = model.getData();

				// 保存
				String json = JSON.encode(mUserData);
				mSetting.setString(PREF_NAME_USERDATA, json);

				showDetail();
			}
		};

		mCouponListAtFirstListener = new FailOverOnLoadListener<CouponListModel>(
				getActivity(), mClient) {
			@Override
			public void onFailAccess(String url, String message,
					int httpResponseCode, boolean isPostAccess) {
				// On failure the overlay is still removed, so the screen does not stay on loading.
				super.onFailAccess(url, message, httpResponseCode, isPostAccess);
				mGroupLoading.setVisibility(ViewGroup.GONE);
				mGroupBody.setVisibility(ViewGroup.VISIBLE);
			}

			@Override
			public void onLoad(String url, CouponListModel data) {
				super.onLoad(url, data);
				// 記念クーポンがあるかどうかを判別
				if (data != null && data.getData() != null && data.getData().size() > 0) {
					mExtra = true;
					mGroupExtra.setVisibility(ViewGroup.VISIBLE);
				}
				else {
					mExtra = false;
					mGroupExtra.setVisibility(ViewGroup.GONE);
				}

				mGroupLoading.setVisibility(ViewGroup.GONE);
				mGroupBody.setVisibility(ViewGroup.VISIBLE);
			}
		};
	}

	private void save() {
		// Saves only the username field; the password is not kept.
		mUsername = mEditUsername.getText().toString();
	}

	private void showDetail() {
		// When logged out, the login page is shown with the saved username and loading ends here,
		// with no request sent.
		if (!mULM.isLogin()) {
			mGroupLoginPage.setVisibility(ViewGroup.VISIBLE);
			mGroupStatusPage.setVisibility(ViewGroup.GONE);
			// 復元
			mEditUsername.setText(mUsername);

			mGroupLoading.setVisibility(ViewGroup.GONE);
			mGroupBody.setVisibility(ViewGroup.VISIBLE);
		}
		else {
			// Forwarding does not stop the rest of this method, and the next onResume pops back
			// because mPopBackSoon is set.
			if (mLoginToCoupon) {
				mPopBackSoon = true;

				{
					Fragment nextFragment = new CouponDetailFragment();
					Bundle nextArgs = new Bundle();
					nextArgs.putString(EXTRA_COUPON_ID, mCouponId);
					nextFragment.setArguments(nextArgs);
					((EFBaseActivity) getActivity()).showFragment(nextFragment);
				}
			}

			// ログイン済み
			if (mUserData.getZipcode() != null && !"".equals(mUserData.getZipcode())
					&& mUserData.getAddress1() != null && !"".equals(mUserData.getAddress1())) {
				// ユーザー情報に不足がない場合
				mGroupLoginPage.setVisibility(ViewGroup.GONE);
				mGroupStatusPage.setVisibility(ViewGroup.VISIBLE);

				mAccountid.setText(mUserData.getAccountid());
				mLast_name.setText(mUserData.getLast_name());
				mFirst_name.setText(mUserData.getFirst_name());
				// The rank block needs a rank above 0 plus a non-null expiry, current rank name
				// and next rank name; otherwise mGroupNull is shown in its place.
				if (mUserData.getCurrent_rank() > 0
						&& mUserData.getExpired_at() != null
						&& mUserData.getCurrent_rank_name() != null
						&& mUserData.getNext_rank_name() != null) {
					mGroupStatus.setVisibility(ViewGroup.VISIBLE);
					mGroupNull.setVisibility(ViewGroup.GONE);

					// Clamps the index to the arrays. Rank 3 uses index 3, and rank 9 uses 7 - 1 =
					// 6, the last entry.
					int index = mUserData.getCurrent_rank() < rank_colors.length ?
							mUserData.getCurrent_rank() : rank_colors.length - 1;
					mStatus_label.setBackgroundResource(rank_colors[index]);
					mStatus_label.setTextColor(rank_text_colors[index]);
					mCurrent_rank_icon.setBackgroundResource(rank_icons[index]);
					mCurrent_rank.setText(mUserData.getCurrent_rank_name());
					// The parsed Date is formatted with mDateFormat when it is available;
					// otherwise the raw expiry string is shown with every dash turned into a
					// slash.
					if (mUserData.getExpiredAtInDate() != null)
						mExpired_at.setText(mDateFormat.format(mUserData.getExpiredAtInDate()));
					else if (mUserData.getExpired_at() != null)
						mExpired_at.setText(mUserData.getExpired_at().replaceAll("-", "/"));

					// Appending an empty string turns the number into text, so it is not passed to
					// the setText overload that takes a resource id.
					mRankup_point.setText(mUserData.getRankup_point() + "");
					mNext_rank.setText(mUserData.getNext_rank_name());

					// もとも最上位会員だったので次のランクなし
					if (mUserData.getCurrent_rank() == 6
							|| mUserData.getNext_rank() == 6
							|| (mUserData.getNext_rank() == 5 && mUserData.getRankup_point() == 0))
						mGroupNext.setVisibility(ViewGroup.GONE);
					else
						// 違うので次のランクありの表示
						mGroupNext.setVisibility(ViewGroup.VISIBLE);

					// Uses the previous coupon result until mCouponListAtFirstListener updates it.
					if (mExtra)
						mGroupExtra.setVisibility(ViewGroup.VISIBLE);
					else
						mGroupExtra.setVisibility(ViewGroup.GONE);

					// 記念クーポンを取得
					RequestUrlUtil requestURL = new RequestUrlUtil();
					// Requests coupons from index 0 with a limit of 1, filtered by the tag below.
					// Only whether the list is empty matters, and the listener ends the loading
					// state for this branch.
					requestURL.setUrl(AppConfig.getURLCouponsForGET());
					requestURL.putParam("tags",
							"company.coupon.category.\u30af\u30fc\u30dd\u30f3\u7a2e\u5225.\u7279\u5178");
					requestURL.putParam("start", 0);
					requestURL.putParam("limit", 1);
					mClient.requestGet(requestURL.getGetUrl(), CouponListModel.class, mCouponListAtFirstListener);
				}
				else {
					// INVISIBLE keeps the status area's space while mGroupNull fills in.
					mGroupStatus.setVisibility(ViewGroup.INVISIBLE);
					mGroupNull.setVisibility(ViewGroup.VISIBLE);
					mGroupExtra.setVisibility(ViewGroup.GONE);

					mGroupBody.setVisibility(ViewGroup.VISIBLE);
					mGroupLoading.setVisibility(ViewGroup.GONE);
				}
			}
			else {
				// ユーザー情報に不足がある

				// データ削除
				mUserData = null;
				mSetting.setString(PREF_NAME_USERDATA, "");

				// 同意確認してない場合
				{
					if (isActive()) {
						// The second incomplete pass leaves the screen instead of repeating the
						// dialog, for example on returning from the agreement with the profile
						// still incomplete.
						if (mPopBackSoonAtNoUpdate) {
							mPopBackSoonAtNoUpdate = false;
							getFragmentManager().popBackStack();
						} else {
							mPopBackSoonAtNoUpdate = true;
							CustomDialog fragment = new CustomDialog();
							fragment.setResouce(R.layout.dialog_custom_ok);
							fragment.setTitle(R.string.warning_terms_title);
							fragment.setMessage(R.string.warning_terms);
							fragment.setOnClickCustomDialog(new CustomDialog.onClickCustomDialogListener() {
								@Override
								public void onClickCustomDialog(CustomDialog.CustomAction action) {
									// Action 0 opens the user agreement; any other action leaves
									// this screen.
									if (action.action == 0) {
										Fragment nextFragment = new UserAgreementFragment();
										if (getActivity() != null)
											((EFBaseActivity) getActivity()).showFragment(nextFragment);
									} else {
										getFragmentManager().popBackStack();
									}
								}
							});
							fragment.show(getFragmentManager(), getTag());
						}
					}
				}

			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false, so this fragment never consumes a key event.
		return false;
	}

	private void settingChildView(View view) {
		// Walks the view tree recursively: EditTexts get keyboard handling, Buttons and
		// ImageButtons get focus release, and nested ViewGroups are walked in turn.
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			View child = ((ViewGroup) view).getChildAt(i);

			// EditTextの場合
			if (child instanceof EditText) {
				// フォーカスを取得したらキーボード表示、外れたらキーボードを閉じる
				child.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// フォーカス取得時
						if (hasFocus) {
							// キーボード表示
							mInputMethodManager.showSoftInput(v,
									InputMethodManager.SHOW_FORCED);
						}
						// フォーカス喪失時
						else {
							// キーボードを閉じる
							mInputMethodManager.hideSoftInputFromWindow(v
									.getWindowToken(), 0);

							// Only the membername and password fields are rewritten with
							// TextNormalizeUtil.toSmall when they lose focus.
							if (v instanceof EditText)
								switch (v.getId()) {
								// 英数字のみのTextView
								case R.id.fragment_member_login_edit_membername:
								case R.id.fragment_member_login_edit_password:
									((EditText) v)
											.setText(
													TextNormalizeUtil
															.toSmall(((EditText) v)
																	.getText()
																	.toString()));
									break;
								}
						}
					}
				});
			}
			// ボタンの場合
			else if (child instanceof Button || child instanceof ImageButton)
				// フォーカス外れたとき自分にフォーカスを持たせon-focusable off
				child.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Undoes the focusability that the click handlers grant, so a button holds
						// focus only briefly while it pulls focus away from a text field.
						if (!hasFocus) {
							v.setFocusable(false);
							v.setFocusableInTouchMode(false);
						}
					}
				});
			else if (child instanceof ViewGroup) {
				settingChildView(child);
			}
		}
	}

	@Override
	protected void onErrorLanleBex(String errorMsg) {
		// Shows the error only while active, and LanleBex restarts once the message is dismissed.
		if (isActive())
			MessageDialog.showMessage(getFragmentManager(), errorMsg, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					startLanleBex();
				}
			});
	}

	@Override
	protected void onLoadLanleBex(LanleBexManager.LanleBexFormatType type,
			int selectedItemNo, String stringResult,
			String binaryResult) {
		// POINTアップ
		RequestUrlUtil request = new RequestUrlUtil(stringResult);
		String url = AppConfig.getURLUserEventBaseForPOST();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("x", (String) request.getParams().get("x"));
		params.put("y", (String) request.getParams().get("y"));
		params.put("kind", "point_app");
		// Queued through mRPM instead of being sent with mClient directly, so mRPM.clear() on a
		// later login drops any event still pending.
		mRPM.addRequest(url, "POSTLTSV", params);
		// '+1'スタンプゲットのポップアップ表示
		if (isActive()) {
			CustomDialog fragment = new CustomDialog();
			fragment.setResouce(R.layout.dialog_custom_ok);
			fragment.setMessage(R.string.message_sv);
			fragment.setOnClickCustomDialog(new CustomDialog.onClickCustomDialogListener() {
				@Override
				public void onClickCustomDialog(CustomDialog.CustomAction action) {
					// 再開
					startLanleBex();
				}
			});
			fragment.show(getFragmentManager(), getTag());
		}
	}
}
