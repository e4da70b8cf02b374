/*
 * Runs UI jobs on the FEATURE and SHOP tabs against canned server data. It reuses the JobsSupport
 * helpers and SnapJobsTest.currentPage to reach the visible ViewPager page. The shop-follow job
 * changes server state: it reads the starting state, flips it, reloads after restartAppMemory and
 * checks the new state, then flips it back for later tests.
 */
package com.quanovo.staffsnap.jobs;

import static com.quanovo.staffsnap.jobs.JobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quanovo.staffsnap.FeatureTabSwipeFragment;
import com.quanovo.staffsnap.NewsDetailFragment;
import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.ShopBrandListFragment;
import com.quanovo.staffsnap.ShopDetailFragment;
import com.quanovo.staffsnap.ShopListFragment;
import com.quanovo.staffsnap.ShopMenuFragment;
import com.quanovo.staffsnap.SnapTabSwipeFragment;
import com.quanovo.staffsnap.TopActivity;
import com.quanovo.staffsnap.model.ContentData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The FEATURE tab and its info popup to a news detail; the SHOP tab, a shop's detail and a shop follow. */
@RunWith(RobolectricTestRunner.class)
public class FeatureShopJobsTest {

	/**
	 * Tab switch from the start screen: waits for SnapTabSwipeFragment, taps the menu item and
	 * returns the screen of class c once it is shown.
	 */
	static Fragment tab(TopActivity top, int menuId, Class<? extends Fragment> c) {
		waitScreen(top, SnapTabSwipeFragment.class);
		click(top.findViewById(menuId));
		return waitScreen(top, c);
	}

	/**
	 * The FEATURE tab's badge counts the news of the last 48 hours (602 only); the tab lists the server's news of its
	 * first tab, and its Ranking page ranks them by page views (603: 720, 602: 640).
	 */
	@Test
	public void featureTabListsNews() {
		TopActivity top = top();
		until("FEATURE badge", () -> top.findViewById(R.id.new3).isShown());
		assertEquals("1", ((TextView) top.findViewById(R.id.new_count3)).getText().toString());
		Fragment feature = tab(top, R.id.menu3, FeatureTabSwipeFragment.class);
		ViewPager pager = (ViewPager) feature.getView().findViewById(R.id.pager);
		until("the News page's rows", () -> SnapJobsTest.currentPage(pager) != null
				&& shows(SnapJobsTest.currentPage(pager), "Lumen 新作入荷のお知らせ"));
		assertFalse(shows(SnapJobsTest.currentPage(pager), "特集：春のデニム"));
		// Index 2 is the third page, the Ranking page found below by its extra_mode argument.
		pager.setCurrentItem(2);
		// A one-element array, so the lambda can store the page's view.
		View[] ranking = { null };
		until("the Ranking page's rows", () -> {
			// The Ranking page is found by its mode argument, not by its pager position.
			for (Fragment f : feature.getChildFragmentManager().getFragments())
				if ("mode_ranking".equals(f.getArguments().getString("extra_mode"))) ranking[0] = f.getView();
			// Size 2 waits for both ranked rows, not only the first to arrive.
			return ranking[0] != null && filledList(ranking[0]) != null && data(filledList(ranking[0])).size() == 2;
		});
		List<String> ids = new ArrayList<>();
		for (Object row : data(filledList(ranking[0]))) ids.add(((ContentData) row).getId());
		// 603 (720 views) comes before 602 (640 views), so the order follows page views
		// descending.
		assertEquals(List.of("603", "602"), ids);
	}

	/** The newest information item (604, days old) pops up at start as new; its button opens the article. */
	@Test
	public void infoPopupOpensNewsDetail() {
		// The popup's positive button id goes to top(), after which the news detail is expected to
		// open.
		TopActivity top = top(R.id.dialog_button_positive);
		waitScreen(top, NewsDetailFragment.class);
		waitText(top, "メンテナンスのお知らせ");
	}

	/** Shops of a brand, then one shop's detail from the server. */
	@Test
	public void brandShopsAndShopDetail() {
		TopActivity top = top();
		click(tab(top, R.id.menu4, ShopMenuFragment.class), R.id.fragment_shop_menu_button_brand);
		tapRowShowing(waitScreen(top, ShopBrandListFragment.class), "Kokage");
		ShopListFragment shops = waitScreen(top, ShopListFragment.class);
		waitList(shops);
		waitText(top, "Kokage 心斎橋店");
		assertTrue(shows(top, "NAVY HARBOR 渋谷店"));
		// Under Kokage, NAVY HARBOR 渋谷店 is shown but Lumen 新宿店 is not, as the canned data has it.
		assertFalse(shows(top, "Lumen 新宿店"));
		tapRowShowing(shops, "Kokage 心斎橋店");
		Fragment detail = waitScreen(top, ShopDetailFragment.class);
		waitText(top, "大阪府大阪市中央区心斎橋筋2-3-4");
		// Checked as the whole text: the postal code, a newline, then the street address.
		assertEquals("〒542-0085\n大阪府大阪市中央区心斎橋筋2-3-4",
				((TextView) detail.getView().findViewById(R.id.fragment_shop_detail_text_address)).getText().toString());
	}

	/** Following a shop from the follow list reaches the server: the list shown again has it followed. */
	@Test
	public void followShopByBrand() {
		TopActivity top = top();
		tab(top, R.id.menu4, ShopMenuFragment.class);
		ShopMenuFragment follow = new ShopMenuFragment();
		android.os.Bundle b = new android.os.Bundle();
		// With extras_follow set, the list rows are expected to carry the follow toggle found
		// below.
		b.putBoolean("extras_follow", true);
		follow.setArguments(b);
		show(top, follow);
		click(waitScreen(top, ShopMenuFragment.class), R.id.fragment_shop_menu_button_brand);
		tapRowShowing(waitScreen(top, ShopBrandListFragment.class), "Lumen");
		ShopListFragment shops = waitScreen(top, ShopListFragment.class);
		AdapterView<?> list = waitList(shops);
		waitText(top, "Lumen 新宿店");
		// The first toggle found in the list is the one flipped here and checked again later.
		CompoundButton toggle = (CompoundButton) list.findViewById(R.id.list_row_shop_follow_button_follow);
		boolean followed = !toggle.isChecked(); // earlier tests in this JVM may have followed it
		click(toggle);
		idle(2000);
		// Called so that the reloaded list is checked against the server rather than against state
		// left in memory.
		restartAppMemory();
		top.getSupportFragmentManager().popBackStack();
		tapRowShowing(waitScreen(top, ShopBrandListFragment.class), "Lumen");
		ShopListFragment again = waitScreen(top, ShopListFragment.class);
		AdapterView<?> list2 = waitList(again);
		// Polls until a new ShopListFragment shows a toggle in the expected state; the again !=
		// shops check rules out the old screen.
		until("the follow state the server keeps", () -> {
			View t = list2.findViewById(R.id.list_row_shop_follow_button_follow);
			return again != shops && t instanceof CompoundButton && ((CompoundButton) t).isChecked() == followed;
		});
		click(list2.findViewById(R.id.list_row_shop_follow_button_follow)); // left as found: a followed shop narrows the coupon list
		idle(2000);
	}
}
