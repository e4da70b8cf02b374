/*
 * Drives the FIND tab of a freshly started TopActivity through its four search paths and checks
 * the snap ids each search yields. Every test starts with top(), opens the tab through findTab,
 * walks the picker screens by tapping rows by their text and pressing OK, then reads the result
 * grid through results. Picker screens replace each other in the activity's content area, so each
 * step waits for the next screen class before touching it; the expected ids depend on the server's
 * data.
 */
package com.quanovo.staffsnap.jobs;

import static com.quanovo.staffsnap.jobs.JobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.support.v4.app.Fragment;
import android.widget.AdapterView;

import com.quanovo.staffsnap.FindByCoordinateFragment;
import com.quanovo.staffsnap.FindByItemFragment;
import com.quanovo.staffsnap.FindCategoryListFragment;
import com.quanovo.staffsnap.FindItemListFragment;
import com.quanovo.staffsnap.FindLookListFragment;
import com.quanovo.staffsnap.FindMenuFragment;
import com.quanovo.staffsnap.FindTrendWordListFragment;
import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.SnapGridFragment;
import com.quanovo.staffsnap.TopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The FIND tab's searches, each ending in a snap grid of the matching snaps. */
@RunWith(RobolectricTestRunner.class)
public class FindJobsTest {

	/**
	 * Waits for the SNAP tab first so that the tab bar exists, then presses menu1 and returns the
	 * FIND menu once it and its view are up.
	 */
	static FindMenuFragment findTab(TopActivity top) {
		waitScreen(top, com.quanovo.staffsnap.SnapTabSwipeFragment.class);
		click(top.findViewById(R.id.menu1));
		return waitScreen(top, FindMenuFragment.class);
	}

	/**
	 * A grid can show before its rows arrive, so this waits until SnapJobsTest.ids yields at least
	 * one id and then reads them again; a search with no hits would time out here, which is why
	 * the empty case below waits on body_empty instead.
	 */
	static List<String> results(TopActivity top) {
		SnapGridFragment grid = waitScreen(top, SnapGridFragment.class);
		until("search results", () -> SnapJobsTest.ids(grid).size() > 0);
		return SnapJobsTest.ids(grid);
	}

	/** A category's own row (all of it) chosen; reopened and confirmed again, the category stays chosen. */
	@Test
	public void findByWholeItemCategoryKeepsIt() {
		TopActivity top = top();
		click(findTab(top), R.id.find_menu_item);
		FindByItemFragment byItem = waitScreen(top, FindByItemFragment.class);
		click(byItem, R.id.find_by_item_item_row);
		tapRowShowing(waitScreen(top, FindCategoryListFragment.class), "トップス");
		tapRowShowing(waitScreen(top, FindItemListFragment.class), "All");
		click(screen(top), R.id.find_item_ok_button);
		String path = waitScreen(top, FindByItemFragment.class).baseItemTagPath;
		assertNotEquals("", path);
		// Reopening the item list from the same FindByItemFragment and confirming without tapping
		// any row checks that a bare OK keeps the earlier choice instead of resetting it.
		click(byItem, R.id.find_by_item_item_row);
		waitList(waitScreen(top, FindItemListFragment.class));
		click(screen(top), R.id.find_item_ok_button);
		assertEquals(path, waitScreen(top, FindByItemFragment.class).baseItemTagPath);
	}

	/** Item category and sub-category chosen from the server's tags, then GO; with a colour no snap's shirt has, none. */
	@Test
	public void findByItemCategory() {
		TopActivity top = top();
		click(findTab(top), R.id.find_menu_item);
		FindByItemFragment byItem = waitScreen(top, FindByItemFragment.class);
		click(byItem, R.id.find_by_item_item_row);
		tapRowShowing(waitScreen(top, FindCategoryListFragment.class), "トップス");
		tapRowShowing(waitScreen(top, FindItemListFragment.class), "シャツ");
		click(screen(top), R.id.find_item_ok_button);
		waitScreen(top, FindByItemFragment.class);
		waitText(top, "シャツ");
		click(screen(top), R.id.find_by_item_go);
		assertEquals(List.of("301", "306"), results(top));

		// Popping the result grid returns to the item search with the shirt category still chosen,
		// so the colour narrows that same search.
		top.getSupportFragmentManager().popBackStack();
		click(waitScreen(top, FindByItemFragment.class), R.id.find_by_item_color_row);
		tapRowShowing(waitScreen(top, FindItemListFragment.class), "ブラック系");
		click(screen(top), R.id.find_item_ok_button);
		waitText(top, "ブラック系");
		click(waitScreen(top, FindByItemFragment.class), R.id.find_by_item_go);
		SnapGridFragment none = waitScreen(top, SnapGridFragment.class);
		// With no hits results() would never return, so the empty grid is recognised by its
		// body_empty view being shown.
		until("no snaps", () -> none.getView().findViewById(R.id.body_empty).isShown());
		assertEquals(List.of(), SnapJobsTest.ids(none));
	}

	/** A coordinate row's colour, then GO. */
	@Test
	public void findByCoordinateColour() {
		TopActivity top = top();
		click(findTab(top), R.id.find_menu_coordinate);
		click(waitScreen(top, FindByCoordinateFragment.class), R.id.find_by_coordinate_color_row1);
		tapRowShowing(waitScreen(top, FindItemListFragment.class), "ホワイト系");
		click(screen(top), R.id.find_item_ok_button);
		waitScreen(top, FindByCoordinateFragment.class);
		waitText(top, "ホワイト系");
		// The coordinate screen's GO button shares the id find_by_item_go with the item search.
		click(screen(top), R.id.find_by_item_go);
		assertEquals(List.of("302", "304", "305"), results(top));
	}

	/** A trend word from the server's list. */
	@Test
	public void findByTrendWord() {
		TopActivity top = top();
		click(findTab(top), R.id.find_menu_trend);
		tapRowShowing(waitScreen(top, FindTrendWordListFragment.class), "リネン");
		// The trend and scene lists have no GO step: OK on the list itself runs the search.
		click(screen(top), R.id.find_item_ok_button);
		assertEquals(List.of("302"), results(top));
	}

	/** A scene from the server's tags. */
	@Test
	public void findByScene() {
		TopActivity top = top();
		click(findTab(top), R.id.find_menu_scene);
		tapRowShowing(waitScreen(top, FindLookListFragment.class), "デート");
		click(screen(top), R.id.find_item_ok_button);
		assertEquals(List.of("304", "305"), results(top));
	}
}
