/*
 * Signs a member in and out through UserLoginManager and MemberFragment and checks what the member
 * screens, coupon and message lists, password reset and brand follow show from the server. Login
 * state survives between tests in one JVM, so login and loggedOutMemberScreen log out first, and
 * the status test logs out again at its end. Dialogs are found through dialog, which looks at the
 * showing CustomDialog fragments, and answerDialog presses through them.
 */
package com.quanovo.staffsnap.jobs;

import static com.quanovo.staffsnap.jobs.JobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.quanovo.staffsnap.BrandListFragment;
import com.quanovo.staffsnap.CouponListFragment;
import com.quanovo.staffsnap.CustomDialog;
import com.quanovo.staffsnap.MemberExtraBrandListFragment;
import com.quanovo.staffsnap.MemberExtraListFragment;
import com.quanovo.staffsnap.MemberFragment;
import com.quanovo.staffsnap.MessageDetailFragment;
import com.quanovo.staffsnap.MessageListFragment;
import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.SnapTabSwipeFragment;
import com.quanovo.staffsnap.SubActivity;
import com.quanovo.staffsnap.TopActivity;
import com.quanovo.staffsnap.UserPasswordResetFragment;
import com.quanovo.staffsnap.util.UserLoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Member login and privileges, coupons, messages, a password reset, and following a brand. */
@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {

	/** Presses the shown CustomDialog's button (positive if it has one). */
	static void answerDialog(FragmentActivity a) {
		// The positive button is used when present and shown, otherwise the negative one, so one
		// helper closes both confirm and notice dialogs.
		until("a dialog", () -> dialog(a) != null);
		View d = dialog(a).getDialog().getWindow().getDecorView();
		View b = d.findViewById(R.id.dialog_button_positive);
		if (b == null || !b.isShown()) b = d.findViewById(R.id.dialog_button_negative);
		click(b);
	}

	static DialogFragment dialog(FragmentActivity a) {
		// The first CustomDialog with a showing Dialog counts, except one whose text contains
		// メンテナンス, so that dialog never ends a wait here; null when none qualifies.
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof CustomDialog && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()
					&& !shows(((DialogFragment) f).getDialog().getWindow().getDecorView(), "メンテナンス"))
				return (DialogFragment) f;
		return null;
	}

	/** Ends a login (also one kept by an earlier test in this JVM) through the app's logout. */
	static void logout(TopActivity top) {
		// A one-element array carries the callback's result to the wait; a failed logout throws
		// from inside the callback.
		boolean[] done = { false };
		UserLoginManager.getInstance(top).logout(new UserLoginManager.OnLogoutListener() {
			public void onLogoutSuccess() {
				done[0] = true;
			}

			public void onLogoutFail() {
				throw new AssertionError("logout failed");
			}
		});
		until("logged out", () -> done[0]);
	}

	static MemberFragment loggedOutMemberScreen(TopActivity top) {
		waitScreen(top, SnapTabSwipeFragment.class);
		logout(top);
		// The member screen is shown through the activity's navigation after the logout, so it
		// comes up with its login group, which the wait checks.
		show(top, new MemberFragment());
		MemberFragment m = waitScreen(top, MemberFragment.class);
		until("login form", () -> m.getView().findViewById(R.id.member_group_login).isShown());
		return m;
	}

	static MemberFragment login(TopActivity top) {
		MemberFragment m = loggedOutMemberScreen(top);
		((EditText) m.getView().findViewById(R.id.fragment_member_login_edit_membername)).setText("taro@example.com");
		((EditText) m.getView().findViewById(R.id.fragment_member_login_edit_password)).setText("snap1234");
		click(m, R.id.fragment_member_login_button_login);
		// The login answers with a dialog, which must be closed before the status group is
		// awaited.
		answerDialog(top);
		until("member status", () -> m.getView().findViewById(R.id.member_group_status).isShown());
		return m;
	}

	/**
	 * Login shows the member's status from the server (30 points: ブロンズ, white on the bronze label); then the
	 * privileged brands and a brand's privilege coupons.
	 */
	@Test
	public void loginShowsStatusAndBrandPrivileges() {
		TopActivity top = top();
		MemberFragment m = login(top);
		waitText(top, "100001");
		assertTrue(shows(m.getView(), "山田"));
		assertTrue(shows(m.getView(), "ブロンズ"));
		// 0xFFFFFFFF is opaque white in ARGB, the text colour the status label must have.
		assertEquals(0xFFFFFFFF, ((TextView) m.getView().findViewById(R.id.fragment_member_status_text_status_label)).getCurrentTextColor());
		until("privilege button", () -> m.getView().findViewById(R.id.fragment_member_status_button_extra).isShown());
		click(m, R.id.fragment_member_status_button_extra);
		Fragment brands = waitScreen(top, MemberExtraBrandListFragment.class);
		waitList(brands);
		// The brand list must leave out Kokage, and the NAVY HARBOR privilege list must leave out
		// 会員特典 500円オフ.
		assertFalse(shows(brands.getView(), "Kokage"));
		tapRowShowing(brands, "NAVY HARBOR");
		waitList(waitScreen(top, MemberExtraListFragment.class));
		waitText(top, "NAVY HARBOR 5%オフ");
		assertFalse(shows(top, "会員特典 500円オフ"));
		// Logging out at the end keeps this login from reaching later tests in the JVM.
		logout(top);
	}

	/** The coupon list shows the server's coupons. */
	@Test
	public void couponListShowsCoupons() {
		TopActivity top = top();
		waitScreen(top, SnapTabSwipeFragment.class);
		show(top, new CouponListFragment());
		waitList(waitScreen(top, CouponListFragment.class));
		waitText(top, "新宿店限定 ノベルティ");
	}

	/** Messages list, a message's detail, and its read state coming back from the server. */
	@Test
	public void messageListAndDetail() {
		TopActivity top = top();
		waitScreen(top, SnapTabSwipeFragment.class);
		show(top, new MessageListFragment());
		Fragment list = waitScreen(top, MessageListFragment.class);
		waitList(list);
		waitText(top, "NAVY HARBOR 春の新作");
		tapRowShowing(list, "NAVY HARBOR 春の新作");
		Fragment detail = waitScreen(top, MessageDetailFragment.class);
		waitText(top, "NAVY HARBOR 春の新作");
		until("message image", () -> detail.getView().findViewById(R.id.fragment_message_detail_image_thrumb).isShown());
	}

	/** A password reset for the address typed in the login form is accepted by the server. */
	@Test
	public void passwordReset() {
		TopActivity top = top();
		MemberFragment m = loggedOutMemberScreen(top);
		((EditText) m.getView().findViewById(R.id.fragment_member_login_edit_membername)).setText("taro@example.com");
		// Only the member name was typed: the reset screen must carry it over, which the next
		// assertion checks.
		click(m, R.id.fragment_member_login_button_passwordreset);
		Fragment reset = waitScreen(top, UserPasswordResetFragment.class);
		assertTrue(shows(reset.getView(), "taro@example.com"));
		click(reset, R.id.fragment_user_passwordreset_button_submit);
		until("reset confirmed", () -> dialog(top) != null);
		String text = top.getString(R.string.warning_passwordreset);
		// Only the first eight characters of warning_passwordreset are looked for, or the whole
		// string when it is shorter, so a 30-character text is matched by its first 8.
		assertTrue(shows(dialog(top).getDialog().getWindow().getDecorView(), text.substring(0, Math.min(8, text.length()))));
	}

	/** Following a brand in the brand list (app top link's SubActivity) is kept by the server. */
	@Test
	public void followBrand() {
		// top() is called only for its setup; the SubActivity is what is tested, its screen picked
		// by the extras_fragment_name extra.
		JobsSupport.top();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SubActivity.class);
		i.putExtra("extras_fragment_name", "BrandListFragment");
		SubActivity sub = focused(Robolectric.buildActivity(SubActivity.class, i).setup().get());
		Fragment brands = waitScreen(sub, BrandListFragment.class);
		AdapterView<?> list = waitList(brands);
		until("rows drawn", () -> list.findViewById(R.id.list_row_brand_follow_button_follow) != null);
		CompoundButton first = (CompoundButton) list.findViewById(R.id.list_row_brand_follow_button_follow);
		// The expected state is the opposite of the current one, so the test flips whatever state
		// earlier tests left.
		boolean followed = !first.isChecked(); // earlier tests in this JVM may have followed it
		click(first);
		idle(2000);
		// Dropping the in-memory state and building a new SubActivity makes the checked state come
		// from the server, not from the app's memory.
		restartAppMemory();
		SubActivity again = focused(Robolectric.buildActivity(SubActivity.class, i).setup().get());
		AdapterView<?> list2 = waitList(waitScreen(again, BrandListFragment.class));
		until("followed, from the server", () -> {
			View t = list2.findViewById(R.id.list_row_brand_follow_button_follow);
			return t instanceof CompoundButton && ((CompoundButton) t).isChecked() == followed;
		});
	}
}
