/*
 * Covers paths between TopActivity's screens, each test starting from top() and moving through the
 * side menu or header buttons. Helpers take care of the routine steps. menu opens the side menu
 * once its button is enabled, and weather switches the SNAP tab to its weather page and waits for
 * the forecast. topWithWeatherArea saves an area before the activity starts, and toggleFollow and
 * back send a tap or the Back key and then wait. Some tests change login or server state that
 * later tests in the same JVM can see, so they log out first or undo what they changed.
 */
package com.quanovo.staffsnap.jobs;

import static com.quanovo.staffsnap.jobs.JobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.quanovo.libv2.model.OAuthResponseModel;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.EverforthOAuth20StatusManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.staffsnap.AppConfig;
import com.quanovo.staffsnap.AppCostomizedConfig;
import com.quanovo.staffsnap.ItemCategoryTabFragment;
import com.quanovo.staffsnap.ItemTabFragment;
import com.quanovo.staffsnap.MemberFragment;
import com.quanovo.staffsnap.MessageListFragment;
import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.ShopBrandListFragment;
import com.quanovo.staffsnap.ShopListFragment;
import com.quanovo.staffsnap.ShopMenuFragment;
import com.quanovo.staffsnap.SnapDetailFragment;
import com.quanovo.staffsnap.SnapTabSwipeFragment;
import com.quanovo.staffsnap.StylingGridFragment;
import com.quanovo.staffsnap.StylingSearchFragment;
import com.quanovo.staffsnap.StylingTabFragment;
import com.quanovo.staffsnap.TopActivity;
import com.quanovo.staffsnap.UserAgreementFragment;
import com.quanovo.staffsnap.UserPasswordCheckFragment;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.UserLoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Paths between screens: the weather page's top panel and area name, the terms page, the side menu's logout, unregister,
 * message list and styling search, the styling Follow page after a follow, and Back from an item category.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenPathsTest {

	/** The side menu opened from the shown screen's header button. */
	static View menu(TopActivity top) {
		View button = screen(top).getView().findViewById(R.id.header_button_menu);
		// A click on a disabled button would do nothing, so the test waits until it is enabled.
		until("menu closed", button::isEnabled);
		click(button);
		// The side menu is a fragment of TopActivity itself, not of the shown screen, so it is
		// looked up in the activity's fragment manager.
		return top.getSupportFragmentManager().findFragmentById(R.id.activity_side_menu).getView();
	}

	/** The SNAP tab's weather page for the area saved before (Shibuya), once its forecast is shown. */
	static View weather(TopActivity top) {
		SnapTabSwipeFragment tab = waitScreen(top, SnapTabSwipeFragment.class);
		tab.switchToSnapTab(SnapTabSwipeFragment.TAB_WEATHER);
		// A one-element array lets the polling lambda hand the found view back out.
		View[] page = { null };
		until("forecast", () -> {
			// The weather page is matched by its simple class name rather than by type; when
			// several match, the last one wins.
			for (Fragment f : tab.getChildFragmentManager().getFragments())
				if (f != null && f.getClass().getSimpleName().equals("SnapWeatherFragment")) page[0] = f.getView();
			return page[0] != null && page[0].findViewById(R.id.fragment_snap_weather_base).isShown();
		});
		return page[0];
	}

	/** TopActivity with Shibuya saved as the weather area. */
	static TopActivity topWithWeatherArea() {
		// The area is written before top() so the weather page starts out with it.
		AppSettingManager s = new AppSettingManager(RuntimeEnvironment.getApplication());
		s.setString("weather_location_name", "東京都渋谷区");
		s.setString("weather_location_lat", "35.664");
		s.setString("weather_location_lng", "139.698");
		return top();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The weather page's top panel shows the day chosen: today after the forecast, tomorrow when its icon is touched. */
	@Test
	public void weatherTopPanelShowsTheChosenDay() {
		View page = weather(topWithWeatherArea());
		View today = page.findViewById(R.id.fragment_snap_weather_1), tomorrow = page.findViewById(R.id.fragment_snap_weather_2);
		// The row's day label is an ideographic space followed by date and weekday, so the top
		// panel's two texts are joined the same way before comparing.
		until("today on top", () -> ("　" + text(page, R.id.fragment_snap_weather_top_date) + text(page, R.id.fragment_snap_weather_top_day))
				.equals(text(today, R.id.list_row_week_weather_day)));
		// A single ACTION_DOWN at (1,1) is sent with no up event, and the assertion expects the
		// panel to switch on it alone.
		tomorrow.findViewById(R.id.list_row_week_weather_weater_icon)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(text(tomorrow, R.id.list_row_week_weather_day),
				"　" + text(page, R.id.fragment_snap_weather_top_date) + text(page, R.id.fragment_snap_weather_top_day));
	}

	/** The area name, the only way to change the area, is still shown after coming back from a snap detail. */
	@Test
	public void weatherAreaNameStaysAfterASnapDetail() {
		TopActivity top = topWithWeatherArea();
		View thumb = weather(top).findViewById(R.id.weather_thumbnail_image1);
		// The thumbnail must be shown and carry a click listener before it is clicked.
		until("the day's snaps", () -> thumb.isShown() && thumb.hasOnClickListeners());
		click(thumb);
		waitScreen(top, SnapDetailFragment.class);
		// Popping the back stack returns to the weather page, which weather() looks up again in
		// case its view was recreated.
		top.getSupportFragmentManager().popBackStack();
		assertEquals("東京都渋谷区", text(weather(top), R.id.fragment_snap_weather_area_name));
	}

	/** Registration's terms page is the app's terms, served by the stand-in. */
	@Test
	public void termsPageLoadsTheTerms() throws Exception {
		TopActivity top = top();
		UserLoginManager ulm = UserLoginManager.getInstance(top);
		ulm.logout(null); // a member may be left logged in by an earlier test
		until("logged out", () -> !ulm.isLogin());
		click(menu(top).findViewById(R.id.fragment_setting_row_member));
		MemberFragment m = waitScreen(top, MemberFragment.class);
		until("login form", () -> m.getView().findViewById(R.id.member_group_login).isShown());
		// Registration is reached from the login form's register button.
		click(m, R.id.fragment_member_login_button_regist);
		WebView web = (WebView) waitScreen(top, UserAgreementFragment.class).getView().findViewById(R.id.fragment_user_agreement_webview);
		assertEquals(AppCostomizedConfig.EULA_URL, web.getUrl());
		// Opens the URL directly to check that the server answers 200 with the terms text, and not
		// only that the WebView was pointed at it.
		HttpURLConnection page = (HttpURLConnection) new URL(web.getUrl()).openConnection();
		assertEquals(200, page.getResponseCode());
		try (InputStream in = page.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("利用規約"));
		}
	}

	/**
	 * The side menu logs a member out, and the member page behind it shows the login form (no stale status page
	 * with its update button); it unregisters one after the password check, which tells a wrong password and stays:
	 * the server forgets the account.
	 */
	@Test
	public void sideMenuLogsOutAndUnregisters() {
		TopActivity top = top();
		// Creates the account through the register API first, so it exists for the login and
		// unregister steps.
		HashMap<String, String> form = new HashMap<>();
		form.put("username", "jiro.leaving@example.com");
		form.put("password", "jiro5678");
		// The first flag is for the registration answer and the second for the final login;
		// success and failure both count as answered.
		boolean[] answered = { false, false };
		// A failed registration, such as for an account that already exists, also sets the flag,
		// so the test carries on either way.
		JsonCacheManagerBuilder.build(top).requestPost(AppConfig.getURLRegisterForPOST(), OAuthResponseModel.class, form,
				new JsonCacheManager.OnLoadListener<OAuthResponseModel>() {
					public void onLoad(String url, OAuthResponseModel m) { answered[0] = true; }
					public void onFailAccess(String url, String message, int code, boolean post) { answered[0] = true; }
				});
		until("registered", () -> answered[0]);
		UserLoginManager ulm = UserLoginManager.getInstance(top);
		MemberJobsTest.login(top);

		View menu = menu(top);
		click(menu.findViewById(R.id.fragment_setting_row_logout));
		// Waits for both the logged-out state and the menu's login-off label, since the menu text
		// may update after the state changes.
		until("logged out", () -> !ulm.isLogin() && shows(menu, top.getString(R.string.setting_menu_login_off)));
		// Unregister is not offered once logged out.
		assertFalse(menu.findViewById(R.id.fragment_setting_row_unregister).isShown());
		until("login form", () -> screen(top) instanceof MemberFragment
				&& screen(top).getView().findViewById(R.id.member_group_login).isShown());
		// The status group must be hidden, so the login form is not sharing the screen with an
		// older status page.
		assertFalse(screen(top).getView().findViewById(R.id.member_group_status).isShown());

		// the reopened page takes a provisional token; a login typed before it lands would be overwritten by it
		until("provisional token", EverforthOAuth20StatusManager.getInstance(top)::isLoginedByUUID);
		ulm.login(top, "jiro.leaving@example.com", "jiro5678");
		until("logged in again", ulm::isLogin);
		// Closing the menu lets menu() open it afresh, with the rows of a logged-in member.
		top.closeSideMenu();
		click(menu(top).findViewById(R.id.fragment_setting_row_unregister));
		UserPasswordCheckFragment check = waitScreen(top, UserPasswordCheckFragment.class);
		EditText password = (EditText) check.getView().findViewById(R.id.fragment_user_passwordcheck_edit_password);
		password.setText("wrong");
		click(check, R.id.activity_user_passwordcheck_button_check);
		// Holds the latest alert dialog the poll found, for the button click after it.
		AlertDialog[] told = { null };
		until("told", () -> (told[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && told[0].isShowing()
				&& shows(told[0].getWindow().getDecorView(), "パスワードが正しくありません"));
		click(told[0].getButton(DialogInterface.BUTTON_POSITIVE));
		// A wrong password keeps the check screen shown and the member logged in.
		assertTrue(screen(top) == check && ulm.isLogin());
		password.setText("jiro5678");
		click(check, R.id.activity_user_passwordcheck_button_check);
		// After the right password the member is logged out and sent back to the login form.
		until("unregistered", () -> !ulm.isLogin() && screen(top) instanceof MemberFragment
				&& screen(top).getView().findViewById(R.id.member_group_login).isShown());
		// A new login with the same credentials must fail once the account is removed.
		ulm.login(top, "jiro.leaving@example.com", "jiro5678", false, new UserLoginManager.OnLoginListener() {
			public void onLoginSuccess() { answered[1] = true; }
			public void onLoginFail() { answered[1] = true; }
		});
		until("login answered", () -> answered[1]);
		assertFalse("the account is gone", ulm.isLogin());
	}

	/** The side menu's message list has a back button, which goes back. */
	@Test
	public void messageListFromTheSideMenuGoesBack() {
		TopActivity top = top();
		click(menu(top).findViewById(R.id.fragment_setting_row_message));
		click(waitScreen(top, MessageListFragment.class), R.id.header_button_back);
		waitScreen(top, SnapTabSwipeFragment.class);
	}

	/** Taps the first shop's follow toggle and lets the request go out. */
	static void toggleFollow(ShopListFragment shops) {
		// Clicks the follow button in the first row of the list; calling this again on the same
		// shop unfollows it.
		click(waitList(shops).findViewById(R.id.list_row_shop_follow_button_follow));
		// A fixed wait, since nothing on screen shows that the follow request is done.
		idle(2000);
	}

	/** Following a shop makes the styling tab's Follow page ask the server again, and so does unfollowing it. */
	@Test
	public void stylingFollowPageFollowsTheShops() {
		TopActivity top = top();
		click(menu(top).findViewById(R.id.fragment_setting_row_styling));
		StylingTabFragment tab = waitScreen(top, StylingTabFragment.class);
		click(tab, R.id.menu_follow);
		Fragment follow = tab.getChildFragmentManager().findFragmentById(R.id.content);
		// The test expects no followed shop at the start, which is why it unfollows the shop again
		// at the end.
		until("no shop followed", () -> follow.getView().findViewById(R.id.group_shop_empty).isShown());
		click(follow, R.id.fragment_top_button_addfollowedshop);
		click(waitScreen(top, ShopMenuFragment.class), R.id.fragment_shop_menu_button_brand);
		tapRowShowing(waitScreen(top, ShopBrandListFragment.class), "Lumen");
		toggleFollow(waitScreen(top, ShopListFragment.class));
		// Three pops undo the shop list, brand list and shop menu, going back to the styling tab.
		for (int i = 0; i < 3; i++) top.getSupportFragmentManager().popBackStack();
		// A non-null filledList means the Follow page reloaded with the followed shop's stylings.
		until("the followed shop's stylings", () -> screen(top) == tab && filledList(follow.getView()) != null);

		click(menu(top).findViewById(R.id.fragment_setting_row_follow_shop)); // unfollowed again, as found
		toggleFollow(waitScreen(top, ShopListFragment.class));
		// One pop leaves the followed-shops list and returns to the styling tab.
		top.getSupportFragmentManager().popBackStack();
		// The loading group must be hidden too, so an empty list seen in the middle of a reload
		// does not pass early.
		until("no stylings", () -> screen(top) == tab && !follow.getView().findViewById(R.id.group_loading).isShown()
				&& filledList(follow.getView()) == null);
	}

	/** Back as the device's key sends it. */
	static void back(TopActivity top) {
		// Down then up, as a device key press sends both events.
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(500);
	}

	/** Back after an item category reaches the item tab shown again, which first closes its category drawer. */
	@Test
	public void backGoesToTheScreenShown() {
		TopActivity top = top();
		click(menu(top).findViewById(R.id.fragment_setting_row_item));
		ItemTabFragment tab = waitScreen(top, ItemTabFragment.class);
		click(tab, R.id.header_button_menu);
		AdapterView<?> categories = (AdapterView<?>) tab.getView().findViewById(R.id.sidedrawer_tags_list_list);
		until("categories", () -> data(categories).size() > 0);
		// The first tap opens the first category, and the second picks that category's first row.
		tapRow(categories, 0);
		tapRow(categories, 0); // a category's first row: all of it
		waitScreen(top, ItemCategoryTabFragment.class);
		// The first Back leaves the category screen; the second is expected to close the drawer
		// opened above, not leave the item tab.
		back(top);
		waitScreen(top, ItemTabFragment.class);
		back(top);
		assertTrue("the drawer took Back", screen(top) == tab);
	}

	/** The side menu's styling search finds a brand's stylings in the styling grid. */
	@Test
	public void stylingSearchFromTheSideMenu() {
		TopActivity top = top();
		click(menu(top).findViewById(R.id.fragment_setting_row_styling_search));
		StylingSearchFragment search = waitScreen(top, StylingSearchFragment.class);
		ViewGroup rows = (ViewGroup) search.getView().findViewById(R.id.fragment_search_group);
		// Child 1 of the search form is the brand row.
		click(rows.getChildAt(1)); // the brand
		until("brand picker", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choices_drum_picker) != null);
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picks an entry on the dialog's drum picker before confirming it.
		drum(picker.getWindow().getDecorView(), 0, 1);
		click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
		click(search, R.id.fragment_search_button_submit);
		// Passes once the styling grid shows results for the chosen brand.
		waitList(waitScreen(top, StylingGridFragment.class));
	}
}
