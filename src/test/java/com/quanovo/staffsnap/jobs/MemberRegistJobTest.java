/*
 * Robolectric tests that drive member registration, profile update and picker recreation through
 * TopActivity's own screens. Login state can outlast a test, so member() always logs out before it
 * opens the member screen, and loggedIn() builds on it with a login. The form helpers follow one
 * pattern: click a control, take the latest dialog, then confirm it. The two flow tests go member
 * screen, input form, check screen, confirm() and back to the member screen, polling with until()
 * between steps because each screen arrives asynchronously.
 */
package com.quanovo.staffsnap.jobs;

import static com.quanovo.staffsnap.jobs.JobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quanovo.staffsnap.util.UserLoginManager;
import com.quanovo.staffsnap.ChoicesDrumPickerDialog;
import com.quanovo.staffsnap.MemberFragment;
import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.TopActivity;
import com.quanovo.staffsnap.UserAgreementFragment;
import com.quanovo.staffsnap.UserRegistCheckFragment;
import com.quanovo.staffsnap.UserRegistInputFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Member registration and a profile update, opened from the side menu's member row. */
@RunWith(RobolectricTestRunner.class)
public class MemberRegistJobTest {

	/** The member screen from the side menu, logged out (a member may be left logged in by an earlier test). */
	static MemberFragment member(TopActivity top) {
		UserLoginManager ulm = UserLoginManager.getInstance(top);
		// The listener callbacks are left empty; the wait below polls isLogin() instead.
		ulm.logout(new UserLoginManager.OnLogoutListener() {
			public void onLogoutSuccess() {}
			public void onLogoutFail() {}
		});
		// Without this wait the member screen could open while still logged in and show the status
		// page instead of the login form.
		until("logged out", () -> !ulm.isLogin());
		// The side menu is found by its container id, and its member row is clicked directly,
		// without opening the menu first.
		Fragment menu = top.getSupportFragmentManager().findFragmentById(R.id.activity_side_menu);
		menu.getView().findViewById(R.id.fragment_setting_row_member).performClick();
		return waitScreen(top, MemberFragment.class);
	}

	/**
	 * Needs the fragment's view to exist: getView() returning null would throw here.
	 */
	static View v(Fragment f, int id) {
		return f.getView().findViewById(id);
	}

	/** Opens the picker of button b, moves its first drum to pos and confirms. */
	static void pick(Fragment f, int b, int pos) {
		// The button is polled until enabled before it is clicked.
		until("picker enabled", () -> v(f, b).isEnabled());
		click(v(f, b));
		// The picker is taken to be the latest dialog, so the click above must have opened one.
		Dialog d = ShadowDialog.getLatestDialog();
		// Only drum 0 is moved; callers that need other drums, such as the birthday, use drum()
		// themselves.
		drum(d.getWindow().getDecorView(), 0, pos);
		click(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE));
	}

	static void confirm(TopActivity top, Fragment check) {
		// Submitting the check screen is followed by the dialog that shows the registration
		// message.
		click(v(check, R.id.fragment_user_regist_button_submit));
		answer(top.getString(R.string.message_register));
	}

	/** Closes the shown dialog that says message. */
	static void answer(String message) {
		// Both conditions are needed: the latest dialog may be an earlier, already closed one, or
		// a shown dialog with different text.
		until("dialog: " + message, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), message));
		// The positive button is the custom layout's dialog_button_positive, not an AlertDialog
		// button.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive));
	}

	/** The member screen after a login of the registered member. */
	static MemberFragment loggedIn(TopActivity top) {
		// member() has logged out, so the login form is polled before the credentials are typed.
		MemberFragment m = member(top);
		until("login form", () -> v(m, R.id.member_group_login).isShown());
		((EditText) v(m, R.id.fragment_member_login_edit_membername)).setText("taro@example.com");
		((EditText) v(m, R.id.fragment_member_login_edit_password)).setText("snap1234");
		click(v(m, R.id.fragment_member_login_button_login));
		answer(top.getString(R.string.message_login));
		// The status page's update button appearing means the login went through and replaced the
		// form.
		until("member status", () -> v(m, R.id.fragment_member_status_button_update).isShown());
		return m;
	}

	static void type(Fragment f, int id, String text) {
		((EditText) v(f, id)).setText(text);
	}

	/**
	 * Terms, the form with its pickers and postcode lookup, the check screen; the new member is registered, logged
	 * in, and complete enough for the status page.
	 */
	@Test
	public void registerNewMember() {
		TopActivity top = top();
		MemberFragment m = member(top);
		until("login form", () -> v(m, R.id.member_group_login).isShown());
		// The register button on the login form leads to the terms screen.
		click(v(m, R.id.fragment_member_login_button_regist));
		Fragment terms = waitScreen(top, UserAgreementFragment.class);
		android.webkit.WebView web = (android.webkit.WebView) v(terms, R.id.fragment_user_agreement_webview);
		org.robolectric.Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl()); // the terms page has loaded
		click(v(terms, R.id.fragment_useragreement_checkbox_agree));
		click(v(terms, R.id.fragment_useragreement_button_send));

		UserRegistInputFragment input = waitScreen(top, UserRegistInputFragment.class);
		((EditText) v(input, R.id.fragment_user_regist_edit_username)).setText("hanako.new@example.com");
		((EditText) v(input, R.id.fragment_user_regist_edit_password)).setText("hana5678");
		((EditText) v(input, R.id.fragment_user_regist_edit_password_check)).setText("hana5678");
		type(input, R.id.fragment_user_regist_edit_sei, "佐藤");
		type(input, R.id.fragment_user_regist_edit_mei, "花子");
		type(input, R.id.fragment_user_regist_edit_kanasei, "サトウ");
		type(input, R.id.fragment_user_regist_edit_kanamei, "ハナコ");
		// The pickers are used only after this group is shown.
		until("address free", () -> v(input, R.id.fragment_user_regist_group_valid).isShown());
		// Position 2 of the gender drum gives "女性", as asserted further down.
		pick(input, R.id.fragment_user_regist_button_gender, 2);
		// The first drum of the birthday goes to 30 before the dialog is opened again for the
		// other drums.
		pick(input, R.id.fragment_user_regist_button_birthday, 30);
		click(v(input, R.id.fragment_user_regist_button_birthday)); // 31 January turned to April is 30 April
		Dialog date = ShadowDialog.getLatestDialog();
		// Drum 1 is set to 11, drum 2 to 0, then drum 1 to 8; the button text must then end in
		// "-4-30".
		drum(date.getWindow().getDecorView(), 1, 11);
		drum(date.getWindow().getDecorView(), 2, 0);
		drum(date.getWindow().getDecorView(), 1, 8);
		click(((AlertDialog) date).getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(((Button) v(input, R.id.fragment_user_regist_button_birthday)).getText().toString().endsWith("-4-30"));
		// The lookup with an empty postcode shows a message dialog instead of looking anything up.
		click(v(input, R.id.fragment_user_regist_button_zipcode)); // no postcode yet
		until("postcode message", () -> ShadowDialog.getLatestDialog() != null
				&& shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "郵便番号を入力して下さい。"));
		// That dialog is closed by clicking its body view before the postcode is typed.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_body));
		type(input, R.id.fragment_user_regist_edit_zipcode, "1500041");
		click(v(input, R.id.fragment_user_regist_button_zipcode));
		// The lookup answers asynchronously, so address1 is polled until it holds the expected
		// district.
		until("address looked up", () -> ((EditText) v(input, R.id.fragment_user_regist_edit_address1)).getText().toString().equals("渋谷区神南"));
		type(input, R.id.fragment_user_regist_edit_address2, "1-2-3");
		type(input, R.id.fragment_user_regist_edit_tel, "0312345678");
		assertEquals("女性", ((Button) v(input, R.id.fragment_user_regist_button_gender)).getText().toString());
		click(v(input, R.id.fragment_user_regist_button_check));

		Fragment check = waitScreen(top, UserRegistCheckFragment.class);
		assertEquals("hanako.new@example.com", ((TextView) v(check, R.id.fragment_user_regist_text_username)).getText().toString());
		// No region was picked on the form, so this value is the one the form set itself after the
		// postcode lookup.
		assertEquals("東京都", ((TextView) v(check, R.id.fragment_user_regist_text_region)).getText().toString());
		// The shown value doubles as the assertion message, naming the value that is missing.
		for (String shown : new String[] { "佐藤", "花子", "サトウ", "ハナコ", "1500041", "渋谷区神南", "1-2-3", "0312345678" })
			assertTrue(shown, shows(check.getView(), shown));
		confirm(top, check);
		// After the confirm the content container holds a MemberFragment again, and the new member
		// is logged in.
		until("back at the member screen", () -> top.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MemberFragment);
		assertTrue(UserLoginManager.getInstance(top).isLogin());
		MemberFragment back = (MemberFragment) top.getSupportFragmentManager().findFragmentById(R.id.content);
		until("member status", () -> v(back, R.id.fragment_member_status_button_update).isShown());
		// The status page shows the family name and "レギュラー".
		assertTrue(shows(back.getView(), "佐藤") && shows(back.getView(), "レギュラー"));
	}

	/**
	 * A logged-in member changes the prefecture; the server keeps it and the form shows it next time. The form
	 * shows the stored name, kana and address and sends them back: the next login shows the member's status.
	 */
	@Test
	public void updateProfile() {
		TopActivity top = top();
		// Logs in as the stored member; the update button on the status page opens the same input
		// form, now prefilled.
		MemberFragment m = loggedIn(top);
		click(v(m, R.id.fragment_member_status_button_update));
		UserRegistInputFragment input = waitScreen(top, UserRegistInputFragment.class);
		// group_body appears once the stored profile has been loaded into the form.
		until("profile loaded", () -> v(input, R.id.group_body).isShown());
		assertEquals("taro@example.com", ((EditText) v(input, R.id.fragment_user_regist_edit_username)).getText().toString());
		assertEquals("ヤマダ", ((EditText) v(input, R.id.fragment_user_regist_edit_kanasei)).getText().toString());
		assertEquals("1500041", ((EditText) v(input, R.id.fragment_user_regist_edit_zipcode)).getText().toString());
		String before = ((Button) v(input, R.id.fragment_user_regist_button_region)).getText().toString();
		// The target always differs from the current value: a form that already shows "京都府" (as
		// after an earlier run) moves to "大阪府", and any other value moves to "京都府".
		String after = before.equals("京都府") ? "大阪府" : "京都府";
		// Example: before "東京都" gives after "京都府" and position 26; before "京都府" gives "大阪府" and
		// position 27.
		pick(input, R.id.fragment_user_regist_button_region, after.equals("京都府") ? 26 : 27);
		click(v(input, R.id.fragment_user_regist_button_check));
		Fragment check = waitScreen(top, UserRegistCheckFragment.class);
		assertEquals(after, ((TextView) v(check, R.id.fragment_user_regist_text_region)).getText().toString());
		confirm(top, check);
		MemberFragment back = waitScreen(top, MemberFragment.class);

		until("member status", () -> v(back, R.id.fragment_member_status_button_update).isShown());
		click(v(back, R.id.fragment_member_status_button_update));
		UserRegistInputFragment again = waitScreen(top, UserRegistInputFragment.class);
		// A fresh form must show the new prefecture, so the value came back from the server and
		// not from the old form.
		until("the server's prefecture", () -> v(again, R.id.group_body).isShown()
				&& ((Button) v(again, R.id.fragment_user_regist_button_region)).getText().toString().equals(after));
		assertNotEquals(before, after);
		// loggedIn() logs out and in again, so the status page is rebuilt from the server after
		// the update.
		assertTrue(shows(loggedIn(top).getView(), "山田"));
	}

	/** A picker that the system recreates (its choices and listeners gone) closes instead of crashing. */
	@Test
	public void recreatedPickerCloses() {
		// A plain FragmentActivity hosts the picker, so nothing from TopActivity is involved.
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		ChoicesDrumPickerDialog picker = new ChoicesDrumPickerDialog();
		// Choices and title are set only on this instance; the recreated one is restored without
		// them.
		picker.setChoiceData("性別を選択", new String[] { "男性", "女性" }, 0);
		picker.show(host.get().getSupportFragmentManager(), null);
		idle(500);
		// Recreating the activity makes the fragment manager rebuild the dialog fragment from its
		// saved state.
		host.recreate();
		idle(500);
		// The latest dialog is the rebuilt one, and it must be closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
