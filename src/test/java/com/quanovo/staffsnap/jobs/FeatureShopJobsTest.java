package com.quanovo.staffsnap.jobs;

import static com.quanovo.staffsnap.jobs.JobsSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.quanovo.staffsnap.CustomDialog;
import com.quanovo.staffsnap.FeatureTabSwipeFragment;
import com.quanovo.staffsnap.NewsDetailFragment;
import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.ShopBrandListFragment;
import com.quanovo.staffsnap.ShopDetailFragment;
import com.quanovo.staffsnap.ShopListFragment;
import com.quanovo.staffsnap.ShopMenuFragment;
import com.quanovo.staffsnap.ShopRegionListFragment;
import com.quanovo.staffsnap.SnapTabSwipeFragment;
import com.quanovo.staffsnap.TopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs J, K (FEATURE tab, info popup to news detail) and L, M, O (SHOP tab, shop detail, follow). */
@RunWith(RobolectricTestRunner.class)
public class FeatureShopJobsTest {

	static Fragment tab(TopActivity top, int menuId, Class<? extends Fragment> c) {
		waitScreen(top, SnapTabSwipeFragment.class);
		click(top.findViewById(menuId));
		return waitScreen(top, c);
	}

	/** J: the FEATURE tab lists the server's news of its first tab. */
	@Test
	public void featureTabListsNews() {
		TopActivity top = top();
		Fragment feature = tab(top, R.id.menu3, FeatureTabSwipeFragment.class);
		waitList(feature);
		waitText(top, "Lumen 新作入荷のお知らせ");
		assertFalse(shows(feature.getView(), "特集：春のデニム"));
	}

	/** K: the newest information item pops up at start; its button opens the article. */
	@Test
	public void infoPopupOpensNewsDetail() {
		TopActivity top = top();
		until("info popup", () -> {
			for (Fragment f : top.getSupportFragmentManager().getFragments())
				if (f instanceof CustomDialog && ((DialogFragment) f).getDialog() != null) return true;
			return false;
		});
		for (Fragment f : top.getSupportFragmentManager().getFragments())
			if (f instanceof CustomDialog) click(((DialogFragment) f).getDialog().findViewById(R.id.dialog_button_positive));
		waitScreen(top, NewsDetailFragment.class);
		waitText(top, "メンテナンスのお知らせ");
	}

	/** L, M: shops of a region, then one shop's detail from the server. */
	@Test
	public void regionShopsAndShopDetail() {
		TopActivity top = top();
		click(tab(top, R.id.menu4, ShopMenuFragment.class), R.id.fragment_shop_menu_button_region);
		FindJobsTest.tapRowShowing(waitScreen(top, ShopRegionListFragment.class), "大阪府");
		ShopListFragment shops = waitScreen(top, ShopListFragment.class);
		waitList(shops);
		waitText(top, "NAVY HARBOR 梅田店");
		assertTrue(shows(top, "Kokage 心斎橋店"));
		assertFalse(shows(top, "Lumen 新宿店"));
		FindJobsTest.tapRowShowing(shops, "Kokage 心斎橋店");
		waitScreen(top, ShopDetailFragment.class);
		waitText(top, "大阪府大阪市中央区心斎橋筋2-3-4");
	}

	/** O: following a shop from the follow list reaches the server: the list shown again has it followed. */
	@Test
	public void followShopByBrand() {
		TopActivity top = top();
		tab(top, R.id.menu4, ShopMenuFragment.class);
		ShopMenuFragment follow = new ShopMenuFragment();
		android.os.Bundle b = new android.os.Bundle();
		b.putBoolean("extras_follow", true);
		follow.setArguments(b);
		show(top, follow);
		click(waitScreen(top, ShopMenuFragment.class), R.id.fragment_shop_menu_button_brand);
		FindJobsTest.tapRowShowing(waitScreen(top, ShopBrandListFragment.class), "Lumen");
		ShopListFragment shops = waitScreen(top, ShopListFragment.class);
		AdapterView<?> list = waitList(shops);
		waitText(top, "Lumen 新宿店");
		CompoundButton toggle = (CompoundButton) list.findViewById(R.id.list_row_shop_follow_button_follow);
		assertFalse(toggle.isChecked());
		click(toggle);
		idle(2000);
		top.getSupportFragmentManager().popBackStack();
		FindJobsTest.tapRowShowing(waitScreen(top, ShopBrandListFragment.class), "Lumen");
		ShopListFragment again = waitScreen(top, ShopListFragment.class);
		AdapterView<?> list2 = waitList(again);
		until("followed after the server's answer", () -> {
			View t = list2.findViewById(R.id.list_row_shop_follow_button_follow);
			return t instanceof CompoundButton && ((CompoundButton) t).isChecked();
		});
	}
}
