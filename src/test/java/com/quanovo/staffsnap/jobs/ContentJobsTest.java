/*
 * Runs end-to-end UI jobs on TopActivity under Robolectric with the JobsSupport helpers. Each test
 * starts the app and opens a screen with show() or a tab click. It then waits for that screen and
 * its server-fed text, drives taps and checks what appears. The expected titles, ids and URL are
 * the canned server data the tests are written against. Tests share one JVM, so the blog like is
 * reset first when an earlier test left it on.
 */
package com.quanovo.staffsnap.jobs;

import static com.quanovo.staffsnap.jobs.JobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.quanovo.staffsnap.BlogDetailFragment;
import com.quanovo.staffsnap.BlogTabFragment;
import com.quanovo.staffsnap.InAppBrowzerFragment;
import com.quanovo.staffsnap.ItemPagingDetailFragment;
import com.quanovo.staffsnap.LinksFragment;
import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.ScanInputCodeFragment;
import com.quanovo.staffsnap.ScanTabFragment;
import com.quanovo.staffsnap.SnapTabSwipeFragment;
import com.quanovo.staffsnap.StylingGridFragment;
import com.quanovo.staffsnap.StylingSearchFragment;
import com.quanovo.staffsnap.StylingTabFragment;
import com.quanovo.staffsnap.TopActivity;
import com.quanovo.staffsnap.model.SnapCellAdapter;
import com.quanovo.staffsnap.model.SnapListModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Blogs and a blog like, styling lists, the product number lookup, and links in the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {

	/**
	 * Plain findViewById from root, which gives null until the view exists; it is used inside
	 * until() to wait for cells.
	 */
	static View first(View root, int id) {
		return root.findViewById(id);
	}

	/** Blog list, a blog's detail, and its like answered in the Like sub-tab. */
	@Test
	public void blogDetailAndLike() {
		TopActivity top = top();
		waitScreen(top, SnapTabSwipeFragment.class);
		show(top, new BlogTabFragment());
		BlogTabFragment tab = waitScreen(top, BlogTabFragment.class);
		waitText(top, "春のシャツ着こなし3選");
		// The grid fills after the server answers, so the test waits for the first cell before
		// clicking it.
		until("blog cells", () -> first(tab.getView(), R.id.grid_cell_content1) != null);
		click(first(tab.getView(), R.id.grid_cell_content1));
		Fragment detail = waitScreen(top, BlogDetailFragment.class);
		waitText(top, "春のシャツ着こなし3選");
		ToggleButton like = (ToggleButton) detail.getView().findViewById(R.id.fragment_blog_detail_button_like);
		until("like button", () -> like.isShown());
		if (like.isChecked()) { // liked by an earlier test in this JVM: taken back first
			click(like);
			// Gives the unlike request time to finish before liking again.
			idle(2000);
		}
		click(like);
		// The toggle changes on the click itself, before any answer.
		assertTrue(like.isChecked());
		idle(2000);
		// Back to the blog tab, whose Like sub-tab is opened next.
		top.getSupportFragmentManager().popBackStack();
		waitScreen(top, BlogTabFragment.class);
		click(tab, R.id.menu_like);
		// Passes only when the liked blog is listed and the other one is not, so the sub-tab
		// really filters.
		until("liked blog in the Like sub-tab", () -> shows(tab.getView(), "春のシャツ着こなし3選")
				&& !shows(tab.getView(), "入荷情報：リネン特集"));
	}

	/** The styling tab shows snaps of the server. */
	@Test
	public void stylingTabShowsSnaps() {
		TopActivity top = top();
		waitScreen(top, SnapTabSwipeFragment.class);
		show(top, new StylingTabFragment());
		StylingTabFragment tab = waitScreen(top, StylingTabFragment.class);
		// Success here is only that a filled list appears; the snap contents are not checked.
		until("styling grid", () -> filledList(tab.getView()) != null);
	}

	/** The styling search by タイプ, from the server's company.type tags, shows the snaps of that type. */
	@Test
	public void stylingSearchByType() {
		TopActivity top = top();
		show(top, new StylingSearchFragment());
		Fragment search = waitScreen(top, StylingSearchFragment.class);
		click(((ViewGroup) search.getView().findViewById(R.id.fragment_search_group)).getChildAt(0)); // タイプ
		// Waits until the dialog shows WOMEN, a sign that the type tags have loaded, before the
		// picker is turned.
		until("type picker", () -> ShadowDialog.getLatestDialog().isShowing() && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "WOMEN"));
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		drum(picker.getWindow().getDecorView(), 0, 1); // MEN
		click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
		click(search, R.id.fragment_search_button_submit);
		ListAdapter cells = ((ListView) waitList(waitScreen(top, StylingGridFragment.class))).getAdapter();
		// Header rows wrap the adapter, so it is unwrapped before the cast to SnapCellAdapter.
		if (cells instanceof HeaderViewListAdapter) cells = ((HeaderViewListAdapter) cells).getWrappedAdapter();
		List<String> ids = new ArrayList<>();
		for (SnapListModel.SnapData s : ((SnapCellAdapter) cells).getDatas()) ids.add(s.getId());
		// The ids are compared as an ordered list, so both membership and order must match.
		assertEquals(List.of("301", "303", "305"), ids);
	}

	/** A product number typed in the scan screen opens that item's detail. */
	@Test
	public void productNumberOpensItem() {
		TopActivity top = top();
		waitScreen(top, SnapTabSwipeFragment.class);
		ScanTabFragment scan = new ScanTabFragment();
		Bundle b = new Bundle();
		// The scan screen is opened with this key set to 1; the test relies on it to reach the
		// number input awaited below.
		b.putInt("extras_scan_select_key", 1);
		scan.setArguments(b);
		show(top, scan);
		waitScreen(top, ScanTabFragment.class);
		until("number input", () -> top.findViewById(R.id.scan_number_input_text) != null);
		((EditText) top.findViewById(R.id.scan_number_input_text)).setText("49000000011");
		// The next button submits the typed number; the detail screen and its item name are then
		// awaited.
		click(top.findViewById(R.id.scan_number_next_btn));
		waitScreen(top, ItemPagingDetailFragment.class);
		waitText(top, "オックスフォードシャツ");
	}

	/** The links screen opens the copyright page in the in-app browser. */
	@Test
	public void linksOpenInAppBrowser() {
		TopActivity top = top();
		waitScreen(top, SnapTabSwipeFragment.class);
		show(top, new LinksFragment());
		click(waitScreen(top, LinksFragment.class), R.id.fragment_links_group_licenses);
		InAppBrowzerFragment browser = waitScreen(top, InAppBrowzerFragment.class);
		android.webkit.WebView web = (android.webkit.WebView) browser.getView().findViewById(R.id.activity_inappbrowzer_webview);
		until("page requested", () -> web.getUrl() != null);
		// Compared exactly, so the link's URL must match in full.
		assertEquals("http://www.vendor.example/app/copyright.html", web.getUrl());
	}
}
