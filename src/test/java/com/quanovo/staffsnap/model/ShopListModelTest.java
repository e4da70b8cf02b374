/*
 * Decodes a three-shop JSON body with JSONIC into ShopListModel, sorts a copy of its data with
 * brandNameComparator and checks the order by shop id.
 */
package com.quanovo.staffsnap.model;

import static org.junit.Assert.assertEquals;

import net.arnx.jsonic.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

/** ShopListFragment's rule for lists not found by GPS: shops sorted by their first brand's name, shops without brands last. */
@RunWith(RobolectricTestRunner.class)
public class ShopListModelTest {

	@Test
	public void shopListSortsByBrandNameWithBrandlessShopsLast() {
		String body = "{\"status\":\"OK\",\"statuscode\":200,\"data\":["
				+ "{\"id\":\"s1\",\"name\":\"Shibuya\",\"brands\":[{\"id\":\"b2\",\"name\":\"Zeta\"}]},"
				+ "{\"id\":\"s2\",\"name\":\"Ginza\",\"brands\":[{\"id\":\"b1\",\"name\":\"Alpha\"}]},"
				+ "{\"id\":\"s3\",\"name\":\"NoBrand\"}]}";
		// s3 carries no brands key, so after decoding it has no brands and must sort after both
		// branded shops.
		ShopListModel model = JSON.decode(body, ShopListModel.class);

		// A copy is sorted so the model's own list keeps its order; expected: Alpha (s2), then
		// Zeta (s1), then s3.
		ArrayList<ShopListModel.ShopData> sorted = new ArrayList<ShopListModel.ShopData>(model.getData());
		Collections.sort(sorted, ShopListModel.brandNameComparator());
		assertEquals("s2", sorted.get(0).getId());
		assertEquals("s1", sorted.get(1).getId());
		assertEquals("s3", sorted.get(2).getId());
	}
}
