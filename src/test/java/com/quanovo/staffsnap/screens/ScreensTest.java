package com.quanovo.staffsnap.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.quanovo.staffsnap.jobs.JobsSupport.click;
import static com.quanovo.staffsnap.jobs.JobsSupport.filledList;
import static com.quanovo.staffsnap.jobs.JobsSupport.idle;
import static com.quanovo.staffsnap.jobs.JobsSupport.shows;
import static com.quanovo.staffsnap.jobs.JobsSupport.tapRowShowing;
import static com.quanovo.staffsnap.jobs.JobsSupport.until;
import static com.quanovo.staffsnap.jobs.JobsSupport.waitScreen;
import static com.quanovo.staffsnap.jobs.JobsSupport.waitText;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;

import android.app.Dialog;
import android.hardware.Camera;
import android.location.LocationManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.quanovo.libv2.model.BaseCacheModel;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.sns.TwitterAccessTokenManager;
import com.quanovo.libv2.util.NewStatusManager;
import com.quanovo.staffsnap.AppConfig;
import com.quanovo.staffsnap.CouponDetailFragment;
import com.quanovo.staffsnap.CouponListFragment;
import com.quanovo.staffsnap.FeatureDetailFragment;
import com.quanovo.staffsnap.FeatureTabFragment;
import com.quanovo.staffsnap.FeatureTabSwipeFragment;
import com.quanovo.staffsnap.ItemPagingDetailFragment;
import com.quanovo.staffsnap.MemberFragment;
import com.quanovo.staffsnap.NewsDetailFragment;
import com.quanovo.staffsnap.NewsListFragment;
import com.quanovo.staffsnap.ScanCaptureCodeFragment;
import com.quanovo.staffsnap.ScanTabFragment;
import com.quanovo.staffsnap.SnapDetailFragment;
import com.quanovo.staffsnap.jobs.SnapJobsTest;
import com.quanovo.staffsnap.model.ContentData;
import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.SnapTabSwipeFragment;
import com.quanovo.staffsnap.TopActivity;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.UserLoginManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import standin.StandInServer;
import winterwell.jtwitter.Twitter;

/** Six screens, each opened from its caller in TopActivity with the stand-in server's content. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/** Side menu: opens from a header menu button, switches gender, and opens the coupon list. */
	@Test
	public void sideMenuSwitchesGenderAndOpensCoupons() {
		loggedOut();
		TopActivity top = top();
		Fragment snap = snapTab(top);
		click(snap.getView().findViewById(R.id.header_button_menu));
		View menu = top.findViewById(R.id.activity_side_menu);
		assertTrue(shows(menu, "ログインしていません"));
		click(menu.findViewById(R.id.fragment_setting_gender_men));
		assertEquals("men", top.getGenderValue());
		click(menu.findViewById(R.id.fragment_setting_row_coupon));
		waitScreen(top, CouponListFragment.class);
	}

	/** Coupon detail from the coupon list: the coupon's period and shop; using it without login asks to log in first. */
	@Test
	public void couponDetailShowsPeriodAndAsksLoginToUse() {
		loggedOut();
		TopActivity top = top();
		followShinjuku(true);
		Fragment snap = snapTab(top);
		click(snap.getView().findViewById(R.id.header_button_menu));
		click(top.findViewById(R.id.fragment_setting_row_coupon));
		tapRowShowing(waitScreen(top, CouponListFragment.class), "新宿店限定 ノベルティ");
		CouponDetailFragment detail = waitScreen(top, CouponDetailFragment.class);
		SimpleDateFormat day = new SimpleDateFormat(top.getString(R.string.format_date_2));
		waitText(top, day.format(Date.from(OffsetDateTime.parse("2014-03-05T00:00:00+09:00").toInstant())) + "\u301c"
				+ day.format(Date.from(OffsetDateTime.parse("2030-06-30T23:59:59+09:00").toInstant())));
		click(detail.getView().findViewById(R.id.fragment_news_detail_button_shop_list));
		until("shop list", () -> ShadowDialog.getLatestDialog() != null && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Lumen 新宿店"));
		ShadowDialog.getLatestDialog().dismiss();
		idle(300);
		detail.getView().findViewById(R.id.fragment_extra_button_consume).performLongClick();
		idle(300);
		MemberFragment member = waitScreen(top, MemberFragment.class);
		assertTrue(member.getArguments().getBoolean("extra_login_to_coupon"));
		followShinjuku(false); // left as found: ScreenPathsTest's styling Follow page starts with no shop followed
	}

	/** FEATURE tab: a row of the feature list opens its article, marked read. */
	@Test
	public void featureRowOpensArticle() {
		TopActivity top = top();
		snapTab(top);
		click(top.findViewById(R.id.menu3));
		Fragment swipe = waitScreen(top, FeatureTabSwipeFragment.class);
		ContentData first = (ContentData) tapFirstRow(swipe.getView());
		waitScreen(top, FeatureDetailFragment.class);
		waitText(top, first.getTitle());
		assertFalse(new NewStatusManager(top, "pref_new_news_manager", 172800000L).isNew(first.getId()));
	}

	/** FeatureTabFragment's news list (NewsListFragment): the server's news, a row opens the news detail. */
	@Test
	public void newsListRowOpensNewsDetail() {
		TopActivity top = top();
		snapTab(top);
		top.showFragment(new FeatureTabFragment());
		Fragment tab = waitScreen(top, FeatureTabFragment.class);
		until("news list", () -> tab.getChildFragmentManager().findFragmentById(R.id.content) instanceof NewsListFragment);
		waitText(top, "アプリをリニューアルしました");
		ContentData first = (ContentData) tapFirstRow(tab.getView());
		waitScreen(top, NewsDetailFragment.class);
		waitText(top, first.getTitle());
	}

	/** Snap detail's slide: the snap's brand, shop and items, and a tweet of it with its photo. */
	@Test
	public void snapOverlayShowsSnapAndTweetsIt() {
		// location off: TopActivity's location wait (an AsyncTask polling up to 33 s for fixes) then ends after
		// one poll and frees the serial executor that the tweet's upload task runs on
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		TopActivity top = top();
		SnapTabSwipeFragment snap = (SnapTabSwipeFragment) snapTab(top);
		// the shown page's grid: the Follow page beside it has cells too once a brand is followed
		until("shown grid", () -> SnapJobsTest.shownGrid(snap) != null);
		View grid = SnapJobsTest.shownGrid(snap).getView();
		until("grid cells", () -> grid.findViewById(R.id.grid_cell_simple_photo_image1) != null);
		click(grid.findViewById(R.id.grid_cell_simple_photo_image1));
		SnapDetailFragment detail = waitScreen(top, SnapDetailFragment.class);
		idle(1000);
		click(detail.getView().findViewById(R.id.pager_detail_button_slide));
		waitText(top, "NAVY HARBOR 渋谷店 / ユウタ");
		waitText(top, "オックスフォードシャツ");

		new TwitterAccessTokenManager(top).updateAccessTokenPair("token", "secret");
		click(detail.getView().findViewById(R.id.snap_overlay_button_twitter));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(shows(dialog.getWindow().getDecorView(), "NAVY HARBOR"));
		click(dialog.findViewById(R.id.dialog_snap_share_submit));
		// the upload waits on that executor behind location waits of activities other test classes left open
		for (int i = 0; i < 40 && !Twitter.getStatuses().stream().anyMatch(t -> t.startsWith("NAVY HARBOR")); i++) sleep(1000);
		until("tweet posted", () -> Twitter.getStatuses().stream().anyMatch(t -> t.startsWith("NAVY HARBOR")));
	}

	/** Scan by camera from the side menu: a barcode in a preview frame looks the product up and opens it. */
	@Test
	public void cameraScanOpensScannedItem() throws Exception {
		TopActivity top = top();
		Fragment snap = snapTab(top);
		click(snap.getView().findViewById(R.id.header_button_menu));
		click(top.findViewById(R.id.fragment_setting_row_scan));
		ScanTabFragment scan = waitScreen(top, ScanTabFragment.class);
		until("camera tab", () -> scan.getChildFragmentManager().findFragmentById(R.id.scan_content) instanceof ScanCaptureCodeFragment);
		Fragment capture = scan.getChildFragmentManager().findFragmentById(R.id.scan_content);
		SurfaceView preview = (SurfaceView) capture.getView().findViewById(R.id.scan_capture_preview);
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(preview.getHolder());
		Field field = ScanCaptureCodeFragment.class.getDeclaredField("mCamera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(capture);
		assertTrue(shadowOf(camera).isPreviewing());

		// one NV21 preview frame: white, with the JAN code of the stand-in's item 401 (product number
		// 49000000011, its first 11 digits) across it
		Camera.Size size = camera.getParameters().getPreviewSize();
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 0xFF);
		BitMatrix code = new EAN13Writer().encode("4900000001105", BarcodeFormat.EAN_13, size.width * 3 / 4, size.height / 2);
		int left = (size.width - code.getWidth()) / 2, top0 = (size.height - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++)
			for (int x = 0; x < code.getWidth(); x++)
				if (code.get(x, y)) frame[(top0 + y) * size.width + left + x] = 0;
		shadowOf(camera).invokePreviewCallback(frame);

		waitScreen(top, ItemPagingDetailFragment.class);
		waitText(top, "オックスフォードシャツ");
	}

	// ---------------------------------------------------------------- helpers

	private ActivityController<TopActivity> mTop;

	/** TopActivity after the first start (gender and view type chosen, so no start dialogs), its info popup closed. */
	TopActivity top() {
		StandInServer.ensureStarted();
		Context c = RuntimeEnvironment.getApplication();
		c.getSharedPreferences("setting_pref", Context.MODE_PRIVATE).edit()
				.putString("preference_gender_tag", "all").putString("display_mode", "list")
				.putBoolean("did_show_setting_highlight_dialog", true).commit();
		mTop = com.quanovo.staffsnap.jobs.JobsSupport.buildTop(null).setup();
		com.quanovo.staffsnap.jobs.JobsSupport.answerInfo(mTop.get(), R.id.dialog_button_negative);
		return mTop.get();
	}

	/** The app is closed as on a device, which ends its location wait on the serial AsyncTask executor. */
	@After
	public void closeTop() {
		if (mTop != null) mTop.pause().stop().destroy();
	}

	/**
	 * Logged out through the app before TopActivity starts (which reads the user's follows): the login lives in
	 * singletons that outlast a test, and other test classes may log in.
	 */
	static void loggedOut() {
		StandInServer.ensureStarted();
		boolean[] done = new boolean[1];
		UserLoginManager.getInstance(RuntimeEnvironment.getApplication()).logout(new UserLoginManager.OnLogoutListener() {
			@Override
			public void onLogoutSuccess() {
				done[0] = true;
			}

			@Override
			public void onLogoutFail() {
			}
		});
		until("logged out", () -> done[0]);
	}

	/**
	 * Lumen 新宿店 followed (or unfollowed) through the app's client: once a user follows any shop the coupon list
	 * shows only the followed shops' coupons, and other test classes may follow shops.
	 */
	static void followShinjuku(boolean follow) {
		JsonCacheManager client = JsonCacheManagerBuilder.build(RuntimeEnvironment.getApplication());
		HashMap<String, String> params = new HashMap<>();
		params.put("follow", String.valueOf(follow));
		boolean[] done = new boolean[1];
		client.requestPut(AppConfig.getURLShopFollowBaseForPOST() + "202", BaseCacheModel.class, params,
				new JsonCacheManager.OnLoadListener<BaseCacheModel>() {
					@Override
					public void onLoad(String url, BaseCacheModel json) {
						done[0] = true;
					}

					@Override
					public void onFailAccess(String url, String message, int statusCode, boolean put) {
					}
				});
		until("follow answered", () -> done[0]);
	}

	/**
	 * The SNAP tab, the first screen. Leaving it, its onPause moves the focus to its focus dummy and hides the
	 * keyboard from the activity's focused view; Robolectric's Activity.getCurrentFocus() answers only what a
	 * test sets.
	 */
	static Fragment snapTab(TopActivity top) {
		Fragment snap = waitScreen(top, SnapTabSwipeFragment.class);
		shadowOf(top).setCurrentFocus(snap.getView().findViewById(R.id.header_focus_dummy));
		return snap;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Taps the first data row of the first filled list under v and returns its item. */
	static Object tapFirstRow(View v) {
		AdapterView<?>[] found = new AdapterView<?>[1];
		until("a list with rows", () -> (found[0] = filledList(v)) != null);
		AdapterView<?> list = found[0];
		for (int i = 0;; i++) {
			Object o = list.getItemAtPosition(i);
			if (o != null && !(o instanceof View)) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				idle(300);
				return o;
			}
		}
	}
}
