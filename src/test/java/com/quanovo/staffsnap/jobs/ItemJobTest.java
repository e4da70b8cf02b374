/*
 * Opens the item tab from the side menu and exercises an item's paged detail, its like button and
 * the stock lookup that leads to a shop's detail. itemTab brings up the tab with all items loaded;
 * items and grid read the grid fragment's ListView, whose rows each hold two item cells, and tap
 * turns an item index into the right cell of the right row. page then finds the detail pager page
 * that shows a given item so that its buttons can be pressed.
 */
package com.quanovo.staffsnap.jobs;

import static com.quanovo.staffsnap.jobs.JobsSupport.*;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quanovo.staffsnap.ItemGridFragment;
import com.quanovo.staffsnap.ItemPagingDetailFragment;
import com.quanovo.staffsnap.ItemTabFragment;
import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.ShopDetailFragment;
import com.quanovo.staffsnap.ShopListFragment;
import com.quanovo.staffsnap.StockTabFragment;
import com.quanovo.staffsnap.StockVariationListFragment;
import com.quanovo.staffsnap.TopActivity;
import com.quanovo.staffsnap.base.EFCellAdapter;
import com.quanovo.staffsnap.model.ItemListModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Items (grid, detail, like) and the stock of a variation in shops, from the side menu's item row. */
@RunWith(RobolectricTestRunner.class)
public class ItemJobTest {

	/** The items of the grid shown in the item tab, in order. */
	static List<ItemListModel.ItemData> items(ItemTabFragment tab) {
		// Each ListView row wraps a CellDatas holding two cells; rows of another type are skipped
		// and an empty cell is dropped, so five items in three rows give a list of five.
		List<ItemListModel.ItemData> l = new ArrayList<>();
		ListView list = grid(tab);
		if (list != null) {
			for (int i = 0; i < list.getCount(); i++)
				if (list.getItemAtPosition(i) instanceof EFCellAdapter.CellDatas)
					for (int k = 0; k < 2; k++) {
						Object o = ((EFCellAdapter.CellDatas<?>) list.getItemAtPosition(i)).getCellData(k);
						if (o != null) l.add((ItemListModel.ItemData) o);
					}
		}
		return l;
	}

	/** The list of the item grid shown in the tab. */
	static ListView grid(ItemTabFragment tab) {
		// The child fragment manager can list several ItemGridFragments; only one whose view is
		// shown is used, its first ListView found depth-first, and null comes back when none is
		// shown.
		for (Fragment f : tab.getChildFragmentManager().getFragments())
			if (f instanceof ItemGridFragment && f.getView() != null && f.getView().isShown()) return (ListView) find(f.getView(), ListView.class);
		return null;
	}

	static ItemTabFragment itemTab(TopActivity top) {
		Fragment menu = top.getSupportFragmentManager().findFragmentById(R.id.activity_side_menu);
		// performClick is called directly, not through click(), so no shown check is made on the
		// side menu row; waitScreen below does the waiting.
		menu.getView().findViewById(R.id.fragment_setting_row_item).performClick();
		ItemTabFragment tab = waitScreen(top, ItemTabFragment.class);
		idle(1000);
		click(tab.getView().findViewById(R.id.menu_all));
		// Besides two items, the second cell's image view must exist, since the tests tap grid
		// position 1, which lies in row 0's second cell.
		until("all items", () -> items(tab).size() > 1 && grid(tab).findViewById(R.id.grid_cell_simple_photo_image2) != null);
		return tab;
	}

	/** The detail page (of the pager's pages) that shows the item. */
	static View page(Fragment detail, ItemListModel.ItemData item) {
		ViewPager pager = (ViewPager) find(detail.getView(), ViewPager.class);
		// Only pages the pager has created as children are searched, and a page matches when any
		// of its shown texts contains the product name.
		for (int i = 0; i < pager.getChildCount(); i++) if (shows(pager.getChildAt(i), item.getProduct_name())) return pager.getChildAt(i);
		throw new AssertionError("no page of " + item.getProduct_name());
	}

	/** The second item of the grid opens at its own page; liking it puts it in the Like sub-tab. */
	@Test
	public void itemDetailAndLike() {
		TopActivity top = top();
		ItemTabFragment tab = itemTab(top);
		ItemListModel.ItemData second = items(tab).get(1);
		tap(grid(tab), 1);
		Fragment detail = waitScreen(top, ItemPagingDetailFragment.class);
		waitText(top, second.getProduct_name());
		// Current item 1 shows that the pager opened at the tapped grid position rather than at
		// its start.
		assertEquals(1, ((ViewPager) find(detail.getView(), ViewPager.class)).getCurrentItem());

		click(page(detail, second).findViewById(R.id.detail_detail_button_like));
		// The pause lets the work the like button started run on the looper before the detail
		// screen is left.
		idle(1500);
		top.getSupportFragmentManager().popBackStack();
		waitScreen(top, ItemTabFragment.class);
		click(tab.getView().findViewById(R.id.menu_like));
		// a member logged in by an earlier test may like other items too
		until("liked item in the Like sub-tab", () -> items(tab).stream().anyMatch(i -> i.getId().equals(second.getId())));
	}

	/**
	 * A variation's stock in the shops of the location tab, then a shop's detail. With no location fix the tab asks
	 * for a wide area: of the brand's shops there only 渋谷店 has an L left, 梅田店 has none.
	 */
	@Test
	public void stockOfAVariationInShops() {
		TopActivity top = top();
		ItemTabFragment tab = itemTab(top);
		ItemListModel.ItemData shirt = null;
		for (ItemListModel.ItemData i : items(tab)) if ("401".equals(i.getId())) shirt = i;
		tap(grid(tab), items(tab).indexOf(shirt));
		Fragment detail = waitScreen(top, ItemPagingDetailFragment.class);
		waitText(top, "オックスフォードシャツ");
		click(page(detail, shirt).findViewById(R.id.pager_detail_button_stock));

		Fragment variations = waitScreen(top, StockVariationListFragment.class);
		waitText(top, "ブルー - L");
		waitText(top, "在庫なし"); // ホワイト - M has none
		ListView rows = (ListView) find(variations.getView(), ListView.class);
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItemAtPosition(i) instanceof com.quanovo.staffsnap.model.Variation
					&& ((com.quanovo.staffsnap.model.Variation) rows.getItemAtPosition(i)).getSize().equals("L")) {
				// The first Variation row with size L is chosen, passing only its position, with
				// no row view and id 0.
				rows.performItemClick(null, i, 0);
				break;
			}
		// with no followed shop, the follow tab first offers the shops to follow
		// (it may come just after the stock screen shows): back from it to the stock screen
		for (int i = 0; i < 3; i++) {
			until("stock screen", () -> top.getSupportFragmentManager().findFragmentById(R.id.content) instanceof StockTabFragment
					|| top.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ShopListFragment);
			idle(1000);
			if (top.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ShopListFragment) top.getSupportFragmentManager().popBackStack();
		}
		StockTabFragment stock = waitScreen(top, StockTabFragment.class);
		click(stock.getView().findViewById(R.id.menu_distance));
		waitText(top, "NAVY HARBOR 渋谷店");
		assertEquals(false, shows(stock.getView(), "梅田店"));
		// The shop rows live in the child fragment that the stock tab shows in its own content
		// area; the first ShopData row is tapped.
		ListView shops = (ListView) find(stock.getChildFragmentManager().findFragmentById(R.id.content).getView(), ListView.class);
		for (int i = 0; i < shops.getCount(); i++)
			if (shops.getItemAtPosition(i) instanceof com.quanovo.staffsnap.model.ShopListModel.ShopData) {
				shops.performItemClick(null, i, 0);
				break;
			}
		waitScreen(top, ShopDetailFragment.class);
		waitText(top, "東京都渋谷区神南1-2-3");
	}

	/** Taps the n-th item's cell in the item grid, as a finger does. */
	static void tap(ViewGroup list, int n) {
		// Index n maps to row n / 2 and cell n % 2, so item 3 is the second cell (image2) of row
		// 1; rows are counted among the list's current child views that carry image1, and a
		// missing row fails the test.
		int row = n / 2;
		for (int i = 0, seen = -1; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			if (r.findViewById(R.id.grid_cell_simple_photo_image1) != null && ++seen == row) {
				click(r.findViewById(n % 2 == 0 ? R.id.grid_cell_simple_photo_image1 : R.id.grid_cell_simple_photo_image2));
				return;
			}
		}
		throw new AssertionError("no row " + row);
	}
}
