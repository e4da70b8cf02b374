package com.quanovo.staffsnap.jobs;

import static com.quanovo.staffsnap.jobs.JobsSupport.*;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.extras.viewpager.PullToRefreshViewPager;

import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.SnapDetailFragment;
import com.quanovo.staffsnap.SnapGridFragment;
import com.quanovo.staffsnap.SnapTabSwipeFragment;
import com.quanovo.staffsnap.TopActivity;
import com.quanovo.staffsnap.model.SnapListModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The SNAP tab grid, keyword search, a snap's detail and its like. */
@RunWith(RobolectricTestRunner.class)
public class SnapJobsTest {

	static List<String> ids(SnapGridFragment grid) {
		List<String> ids = new ArrayList<>();
		if (grid.getAdapter() != null)
			for (SnapListModel.SnapData s : grid.getAdapter().getDatas()) if (!ids.contains(s.getId())) ids.add(s.getId());
		return ids;
	}

	public static SnapGridFragment shownGrid(SnapTabSwipeFragment tab) {
		ViewPager pager = (ViewPager) tab.getView().findViewById(R.id.pager);
		for (android.support.v4.app.Fragment f : tab.getChildFragmentManager().getFragments())
			if (f instanceof SnapGridFragment && f.getView() != null && f.getUserVisibleHint()
					&& pager.indexOfChild(f.getView()) >= 0 && f.getArguments().getString("snap_tab_title")
					.equals(pager.getAdapter().getPageTitle(pager.getCurrentItem())))
				return (SnapGridFragment) f;
		return null;
	}

	/** The first start asks gender and view, then the SNAP tab shows that gender's snaps. */
	@Test
	public void firstStartAsksGenderAndViewThenShowsThatGendersSnaps() {
		StandInServer.ensureStarted();
		TopActivity top = focused(buildTop(null).setup().get());
		until("gender dialog", () -> top.getSupportFragmentManager().findFragmentByTag("SelectGenderDialog") != null);
		DialogFragment gender = (DialogFragment) top.getSupportFragmentManager().findFragmentByTag("SelectGenderDialog");
		click(gender.getDialog().findViewById(R.id.dialog_select_gender_button_men));
		until("view dialog", () -> top.getSupportFragmentManager().findFragmentByTag("SelectViewTypeDialog") != null);
		DialogFragment view = (DialogFragment) top.getSupportFragmentManager().findFragmentByTag("SelectViewTypeDialog");
		click(view.getDialog().findViewById(R.id.dialog_select_view_type_list));

		SnapTabSwipeFragment tab = waitScreen(top, SnapTabSwipeFragment.class);
		until("snaps in the All tab", () -> shownGrid(tab) != null && ids(shownGrid(tab)).size() > 0);
		assertEquals("the men's snaps, newest first", List.of("301", "303", "305"), ids(shownGrid(tab)));
	}

	/** A keyword in the header search box opens a grid titled with it, showing the matching snaps. */
	@Test
	public void keywordSearchShowsMatchingSnaps() {
		TopActivity top = top();
		SnapTabSwipeFragment tab = waitScreen(top, SnapTabSwipeFragment.class);
		EditText box = (EditText) tab.getView().findViewById(R.id.header_search_box);
		box.requestFocus();
		box.setText("デニム");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		SnapGridFragment result = waitScreen(top, SnapGridFragment.class);
		until("search results", () -> ids(result).size() > 0);
		assertEquals(List.of("301", "303"), ids(result));
		assertEquals("デニム", ((TextView) result.getView().findViewById(R.id.header_text_title)).getText().toString());
	}

	/** The SNAP tab's Daily Ranking ranks the snaps by likes: 302 (20 and the member's like) before 306 (15) and 301 (12). */
	@Test
	public void dailyRankingRanksByLikes() {
		TopActivity top = top();
		SnapTabSwipeFragment tab = waitScreen(top, SnapTabSwipeFragment.class);
		((ViewPager) tab.getView().findViewById(R.id.pager)).setCurrentItem(3); // Daily Ranking
		until("ranked snaps", () -> shownGrid(tab) != null && ids(shownGrid(tab)).size() > 0);
		assertEquals("302", ids(shownGrid(tab)).get(0));
	}

	/** The SNAP tab's banner (the server's app top link) opens the snaps of its trend word. */
	@Test
	public void bannerOpensItsTrendWordSnaps() {
		TopActivity top = top();
		SnapTabSwipeFragment tab = waitScreen(top, SnapTabSwipeFragment.class);
		until("banner", () -> shownGrid(tab) != null && shownGrid(tab).getView().findViewById(R.id.fragment_styling_grid_top_link_button).isShown());
		click(shownGrid(tab).getView().findViewById(R.id.fragment_styling_grid_top_link_button));
		SnapGridFragment result = waitScreen(top, SnapGridFragment.class);
		until("search results", () -> ids(result).size() > 0);
		assertEquals(List.of("302"), ids(result));
		assertEquals("トレンドワード", ((TextView) result.getView().findViewById(R.id.header_text_title)).getText().toString());
	}

	/** The page of a ViewPager shown now (pages are laid out side by side in position order). */
	public static android.view.View currentPage(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
		return null;
	}

	/** A tapped snap opens its detail; a like there counts and puts it in the Like tab's answer. */
	@Test
	public void snapDetailLikeCountsAndAppearsInLikeTab() {
		TopActivity top = top();
		SnapTabSwipeFragment tab = waitScreen(top, SnapTabSwipeFragment.class);
		until("snaps", () -> shownGrid(tab) != null && ids(shownGrid(tab)).size() > 0);
		SnapGridFragment grid = shownGrid(tab);
		assertEquals("301", ids(grid).get(0));
		until("grid cells drawn", () -> grid.getView().findViewById(R.id.grid_cell_simple_photo_image1) != null);
		click(grid.getView().findViewById(R.id.grid_cell_simple_photo_image1));

		SnapDetailFragment detail = waitScreen(top, SnapDetailFragment.class);
		waitText(top, "NAVY HARBOR");
		ViewPager pager = ((PullToRefreshViewPager) detail.getView().findViewById(R.id.fragment_snap_detail_viewpager)).getRefreshableView();
		until("the page shown", () -> currentPage(pager) != null);
		TextView likes = (TextView) currentPage(pager).findViewById(R.id.detail_like_count);
		ToggleButton like = (ToggleButton) currentPage(pager).findViewById(R.id.detail_detail_button_like);
		until("like state", () -> likes.isShown() && like.isEnabled());
		if (like.isChecked()) { // liked by an earlier test in this JVM: taken back first
			click(like);
			idle(1500);
		}
		int before = Integer.parseInt(likes.getText().toString());
		click(like);
		assertEquals(String.valueOf(before + 1), likes.getText().toString());
		idle(1500); // the liked dialog closes itself after 1 s

		top.getSupportFragmentManager().popBackStack();
		waitScreen(top, SnapTabSwipeFragment.class);
		((ViewPager) tab.getView().findViewById(R.id.pager)).setCurrentItem(2);
		until("Like tab lists the liked snap", () -> shownGrid(tab) != null
				&& "mode_like".equals(shownGrid(tab).getArguments().getString("extra_mode"))
				&& ids(shownGrid(tab)).contains("301"));
	}
}
