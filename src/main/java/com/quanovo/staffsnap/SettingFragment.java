/*
 * Runs the side-menu settings. onCreateView attaches one shared click listener to every row, radio
 * button and checkbox in ROW_IDS. updateSettings, also run on resume, copies the login state,
 * gender, display mode and push flags from TopActivity and AppSettingManager into the views. The
 * listener either changes a setting directly, or builds a fragment with arguments and then closes
 * the menu and shows it. Logout and account removal go through UserLoginManager, and their
 * listeners refresh the menu afterwards. Every path casts getActivity() to TopActivity.
 */
package com.quanovo.staffsnap;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.dialog.SelectGenderDialog;
import com.quanovo.staffsnap.dialog.SelectViewTypeDialog;
import com.quanovo.staffsnap.util.UserLoginManager;

/**
 * サイドメニュー(設定)。TopActivity の activity_side_menu に置かれ、開く直前に updateSettings() で表示を更新する。
 * 性別・表示形式・プッシュ設定の切替と、タブからは辿れない各画面への入口を持つ。
 */
public class SettingFragment extends EFBaseFragment {

	private static final String TAG = "SettingFragment";

	/** RSS一覧で表示するフィード(SHOPLOG の新着記事。プロフィールのチャンネルは RSSListFragment が書き手の検索に使う) */
	private static final String RSS_URL = "http://www.shoplog.example/xml/rss.xml";

	private AppSettingManager mSetting;

	private TextView mTextLogin;
	private RadioGroup mGroupGender;
	private RadioGroup mGroupDisplay;
	private CheckBox mCheckPush;
	private CheckBox mCheckVibrate;

	/**
	 * Each id must exist in fragment_setting, since onCreateView sets a listener on every lookup.
	 * An id added here without a matching case in mRowListener gets clicks that do nothing.
	 */
	private static final int[] ROW_IDS = { R.id.fragment_setting_row_member, R.id.fragment_setting_row_coupon,
			R.id.fragment_setting_row_message, R.id.fragment_setting_row_logout, R.id.fragment_setting_row_unregister,
			R.id.fragment_setting_row_styling_search, R.id.fragment_setting_row_follow_brand,
			R.id.fragment_setting_row_follow_shop, R.id.fragment_setting_row_scan,
			R.id.fragment_setting_row_member_extra, R.id.fragment_setting_row_item, R.id.fragment_setting_row_styling,
			R.id.fragment_setting_row_blog, R.id.fragment_setting_row_rss, R.id.fragment_setting_row_links,
			R.id.fragment_setting_row_licenses, R.id.fragment_setting_row_help, R.id.fragment_setting_row_terms,
			R.id.fragment_setting_row_privacy, R.id.fragment_setting_row_intro,
			R.id.fragment_setting_gender_all, R.id.fragment_setting_gender_men, R.id.fragment_setting_gender_women,
			R.id.fragment_setting_display_list, R.id.fragment_setting_display_timeline,
			R.id.fragment_setting_check_push, R.id.fragment_setting_check_vibrate };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Push and vibrate flags are read and written through this manager under
		// is_enable_push_message and is_enable_push_vibrate.
		mSetting = new AppSettingManager(getActivity().getApplicationContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setting, container, false);

		// リンク画面と共用のレイアウト。サイドメニューでは戻るボタンとリンク欄を隠し、設定欄を出す
		view.findViewById(R.id.header_button_back).setVisibility(View.INVISIBLE);
		((TextView) view.findViewById(R.id.header_text_title)).setText(R.string.setting_menu_title);
		view.findViewById(R.id.fragment_setting_group_links).setVisibility(View.GONE);
		view.findViewById(R.id.fragment_setting_group_menu).setVisibility(View.VISIBLE);

		mTextLogin = (TextView) view.findViewById(R.id.fragment_setting_text_login);
		mGroupGender = (RadioGroup) view.findViewById(R.id.fragment_setting_group_gender);
		mGroupDisplay = (RadioGroup) view.findViewById(R.id.fragment_setting_group_display);
		mCheckPush = (CheckBox) view.findViewById(R.id.fragment_setting_check_push);
		mCheckVibrate = (CheckBox) view.findViewById(R.id.fragment_setting_check_vibrate);

		// Checkboxes and radio buttons share this listener. By the time onClick runs, a checkbox
		// already shows its toggled state, and that is the value mRowListener saves.
		for (int id : ROW_IDS) {
			view.findViewById(id).setOnClickListener(mRowListener);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on resume keeps the menu in step with changes made on other screens.
		updateSettings();
	}

	/**
	 * ログイン状態・性別・表示形式・プッシュ設定を現在の値で表示し直す。
	 */
	public void updateSettings() {
		// Returns when the view has not been created yet or is already gone, since every step
		// below uses it.
		if (getView() == null) {
			return;
		}
		TopActivity top = (TopActivity) getActivity();
		boolean login = top.checkedLoginStatus();
		mTextLogin.setText(login ? R.string.setting_menu_login_on : R.string.setting_menu_login_off);
		// ログアウト・退会はログイン中だけ
		getView().findViewById(R.id.fragment_setting_row_logout).setVisibility(login ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.fragment_setting_row_unregister).setVisibility(login ? View.VISIBLE : View.GONE);

		// Any gender other than men or women, null included, selects the all button.
		String gender = top.getGenderValue();
		if (SelectGenderDialog.GENDER_MEN.equals(gender)) {
			mGroupGender.check(R.id.fragment_setting_gender_men);
		} else if (SelectGenderDialog.GENDER_WOMEN.equals(gender)) {
			mGroupGender.check(R.id.fragment_setting_gender_women);
		} else {
			mGroupGender.check(R.id.fragment_setting_gender_all);
		}
		// Only the timeline value selects timeline; any other value, null included, shows list.
		mGroupDisplay.check(SelectViewTypeDialog.VIEW_TYPE_TIMELINE.equals(top.getDisplayMode())
				? R.id.fragment_setting_display_timeline : R.id.fragment_setting_display_list);

		mCheckPush.setChecked(mSetting.getBoolean("is_enable_push_message"));
		mCheckVibrate.setChecked(mSetting.getBoolean("is_enable_push_vibrate"));
	}

	private final View.OnClickListener mRowListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TopActivity top = (TopActivity) getActivity();
			Bundle args = new Bundle();
			// fragment stays null for the setting toggles, for logout and for unknown ids, so
			// those leave the menu open. Every other case sets fragment and fills args before the
			// shared code at the end.
			Fragment fragment = null;
			switch (v.getId()) {
			// 設定の切替。反映はメニューを閉じた時に TopActivity が行う
			case R.id.fragment_setting_gender_all:
				top.changeGender(SelectGenderDialog.GENDER_ALL);
				break;
			case R.id.fragment_setting_gender_men:
				top.changeGender(SelectGenderDialog.GENDER_MEN);
				break;
			case R.id.fragment_setting_gender_women:
				top.changeGender(SelectGenderDialog.GENDER_WOMEN);
				break;
			case R.id.fragment_setting_display_list:
				top.changeDisplayMode(SelectViewTypeDialog.VIEW_TYPE_LIST);
				break;
			case R.id.fragment_setting_display_timeline:
				top.changeDisplayMode(SelectViewTypeDialog.VIEW_TYPE_TIMELINE);
				break;
			case R.id.fragment_setting_check_push:
				mSetting.setBoolean("is_enable_push_message", mCheckPush.isChecked());
				break;
			case R.id.fragment_setting_check_vibrate:
				mSetting.setBoolean("is_enable_push_vibrate", mCheckVibrate.isChecked());
				break;
			// 各画面へ
			case R.id.fragment_setting_row_member:
				fragment = new MemberFragment();
				break;
			case R.id.fragment_setting_row_coupon:
				fragment = new CouponListFragment();
				break;
			case R.id.fragment_setting_row_message:
				fragment = new MessageListFragment();
				args.putBoolean(MessageListFragment.EXTRA_SHOW_MENU, false);
				break;
			case R.id.fragment_setting_row_logout:
				// Logout opens no screen; mLogoutListener refreshes the menu when it succeeds.
				UserLoginManager.getInstance(top).logout(top, mLogoutListener);
				break;
			case R.id.fragment_setting_row_unregister:
				// パスワードを確かめてから退会する
				UserPasswordCheckFragment check = new UserPasswordCheckFragment();
				// The listener is set before the check screen is shown, because that screen
				// reports its result only through it.
				check.setOnCheckListener(mPasswordCheckListener);
				fragment = check;
				break;
			case R.id.fragment_setting_row_follow_brand:
				fragment = new BrandListFragment();
				args.putString(BrandListFragment.EXTRAS_MODE, BrandListFragment.EXTRAS_MODE_SETTING);
				break;
			case R.id.fragment_setting_row_follow_shop:
				fragment = new ShopListFragment();
				args.putString(ShopListFragment.EXTRAS_MODE, ShopListFragment.EXTRAS_MODE_FOLLOW);
				break;
			case R.id.fragment_setting_row_scan:
				fragment = new ScanTabFragment();
				args.putInt("extras_scan_select_key", ScanTabFragment.CAMERAVIEW);
				break;
			case R.id.fragment_setting_row_member_extra:
				fragment = new MemberExtraMenuFragment();
				break;
			case R.id.fragment_setting_row_item:
				fragment = new ItemTabFragment();
				break;
			case R.id.fragment_setting_row_styling:
				fragment = new StylingTabFragment();
				break;
			case R.id.fragment_setting_row_styling_search:
				fragment = new StylingSearchFragment();
				break;
			case R.id.fragment_setting_row_blog:
				fragment = new BlogTabFragment();
				break;
			case R.id.fragment_setting_row_rss:
				fragment = new RSSListFragment();
				// The row's own text becomes the title, so this row must be a TextView or the cast
				// fails.
				args.putString(RSSListFragment.EXTRA_TITLE, ((TextView) v).getText().toString());
				args.putString(RSSListFragment.EXTRA_RSS_URL, RSS_URL);
				args.putBoolean(RSSListFragment.EXTRA_SHOW_MENU, false);
				break;
			case R.id.fragment_setting_row_links:
				fragment = new LinksFragment();
				break;
			case R.id.fragment_setting_row_licenses:
				fragment = new LicensesFragment();
				break;
			case R.id.fragment_setting_row_help:
				fragment = browser(args, v, AppCostomizedConfig.HELP_URL);
				break;
			case R.id.fragment_setting_row_terms:
				fragment = browser(args, v, AppCostomizedConfig.EULA_URL);
				break;
			case R.id.fragment_setting_row_privacy:
				fragment = browser(args, v, AppCostomizedConfig.PRIVACY_POLICY_URL);
				break;
			case R.id.fragment_setting_row_intro:
				fragment = browser(args, v, AppCostomizedConfig.INTRO_MOVIE_URL);
				break;
			}
			// The menu closes before the new screen is shown, and args is attached even when it is
			// empty.
			if (fragment != null) {
				top.closeSideMenu();
				fragment.setArguments(args);
				top.showFragment(fragment);
			}
		}
	};

	/** ログアウト後、メニューのログイン状態を更新し、表示中の会員ページは開き直す(ログインフォームになる) */
	private final UserLoginManager.OnLogoutListener mLogoutListener = new UserLoginManager.OnLogoutListener() {
		@Override
		public void onLogoutSuccess() {
			updateSettings();
			// Only the fragment in R.id.content is checked; any other screen shown there is left
			// as it is.
			if (getFragmentManager().findFragmentById(R.id.content) instanceof MemberFragment) {
				getFragmentManager().popBackStack();
				((TopActivity) getActivity()).showFragment(new MemberFragment());
			}
		}

		@Override
		public void onLogoutFail() {
		}
	};

	/**
	 * パスワード確認が通ったら退会し、確認画面を閉じてメニューのログイン状態を更新する。
	 * 閉じた後の会員ページは作り直されてログインフォームになる。違っていたらそう伝え、確認画面は残す
	 */
	private final UserPasswordCheckFragment.OnCheckListener mPasswordCheckListener = new UserPasswordCheckFragment.OnCheckListener() {
		@Override
		public void onCheckSuccess(String password) {
			// The checked password is not used here; unregister runs once the check has passed.
			UserLoginManager.getInstance(getActivity()).unregister(getActivity(), new UserLoginManager.OnUnregisterListener() {
				@Override
				public void onUnregisterSuccess() {
					getFragmentManager().popBackStack();
					updateSettings();
				}

				@Override
				public void onUnregisterFail() {
				}
			});
		}

		@Override
		public void onCheckFail() {
			// The alert's OK button has no listener, so dismissing it changes nothing else.
			new AlertDialog.Builder(getActivity()).setTitle("パスワード確認失敗").setMessage("パスワードが正しくありません")
					.setPositiveButton("OK", null).show();
		}
	};

	/** 行の表示名をタイトルにしてアプリ内ブラウザで開く */
	private Fragment browser(Bundle args, View row, String url) {
		// Fills the caller's args in place and returns a fresh browser fragment. The shared code
		// at the end of mRowListener attaches those args to it. The row passed in must be a
		// TextView.
		args.putString(InAppBrowzerFragment.EXTRA_TITLE, ((TextView) row).getText().toString());
		args.putString(InAppBrowzerFragment.EXTRA_URL, url);
		return new InAppBrowzerFragment();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Always false, so key events are never consumed here.
		return false;
	}
}
