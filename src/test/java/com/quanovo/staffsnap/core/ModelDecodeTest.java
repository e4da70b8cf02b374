package com.quanovo.staffsnap.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quanovo.staffsnap.model.BrandData;
import com.quanovo.staffsnap.model.ShopListModel;
import com.quanovo.staffsnap.model.UserModel;

import net.arnx.jsonic.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/** Response bodies decoded with JSONIC the way JsonCacheManager does (JSON.decode(body, Model.class)). */
@RunWith(RobolectricTestRunner.class)
public class ModelDecodeTest {

	@Test
	public void shopListDecodesAndSortsByBrandName() {
		String body = "{\"status\":\"OK\",\"statuscode\":200,\"lifelimit\":\"60\",\"size\":3,\"data\":["
				+ "{\"id\":\"s1\",\"name\":\"Shibuya\",\"follow\":true,\"distance\":120.5,\"latitude\":\"35.65\",\"longitude\":\"139.7\","
				+ "\"targets\":[\"メンズ\",\"レディース\"],\"tags\":[{\"pathname\":\"company.shop.category.タイプ.SV取り扱い店舗\"}],"
				+ "\"brands\":[{\"id\":\"b2\",\"name\":\"Zeta\",\"follow\":true,\"images\":[{\"url\":\"https://media-ref.example/logo.png\"}]}],"
				+ "\"products\":[{\"id\":\"p1\",\"stock_quantity\":3,\"stock_timestamp\":\"2015-04-01T10:00:00+0900\"}]},"
				+ "{\"id\":\"s2\",\"name\":\"Ginza\",\"brands\":[{\"id\":\"b1\",\"name\":\"Alpha\"}]},"
				+ "{\"id\":\"s3\",\"name\":\"NoBrand\"}]}";
		ShopListModel model = JSON.decode(body, ShopListModel.class);

		assertTrue(model.isSuccess());
		ShopListModel.ShopData s1 = model.getData().get(0);
		assertEquals("Shibuya", s1.getName());
		assertTrue(s1.isFollow());
		assertNull(s1.isFollowed());
		assertEquals(120.5, s1.getDistance(), 0.0);
		assertEquals("メンズ、レディース", s1.getTargetText());
		assertEquals("", model.getData().get(1).getTargetText());
		assertEquals("company.shop.category.タイプ.SV取り扱い店舗", s1.getTags().get(0).getPathname());
		BrandData brand = s1.getBrands().get(0);
		assertTrue(brand.isFollow());
		assertFalse(brand.isFollowed());
		assertEquals("https://media-ref.example/logo.png", brand.getImageData(0).getUrl());
		assertNull(brand.getImageData(3));
		assertEquals(3, s1.getProducts().get(0).getStock_quantity());

		// ShopListFragment: sorted by the first brand's name, shops without brands last
		ArrayList<ShopListModel.ShopData> sorted = new ArrayList<ShopListModel.ShopData>(model.getData());
		Collections.sort(sorted, ShopListModel.brandNameComparator());
		assertEquals("s2", sorted.get(0).getId());
		assertEquals("s1", sorted.get(1).getId());
		assertEquals("s3", sorted.get(2).getId());
	}

	@Test
	public void userDataSurvivesTheSavedCopy() {
		// MemberFragment keeps JSON.encode(model.getData()) and decodes it as UserModel.UserData.
		String body = "{\"status\":\"OK\",\"statuscode\":200,\"data\":{\"username\":\"a@example.com\",\"gender\":2,"
				+ "\"birthday\":\"1990-04-07\",\"region\":\"13\",\"zipcode\":\"1000001\",\"address1\":\"千代田区\","
				+ "\"current_rank\":3,\"current_rank_name\":\"Gold\",\"expired_at\":\"2016-03-31\",\"rankup_point\":120,"
				+ "\"shop_follow\":[{\"id\":\"s1\",\"name\":\"Shibuya\"}],\"brand_follow\":[]}}";
		UserModel.UserData user = JSON.decode(JSON.encode(JSON.decode(body, UserModel.class).getData()),
				UserModel.UserData.class);

		assertEquals("a@example.com", user.getUsername());
		assertEquals(2, user.getGender());
		Calendar c = Calendar.getInstance();
		c.setTime(user.getBirthday());
		assertEquals(1990, c.get(Calendar.YEAR));
		assertEquals(Calendar.APRIL, c.get(Calendar.MONTH));
		assertEquals(7, c.get(Calendar.DATE));
		assertEquals(3, user.getCurrent_rank());
		assertEquals(120, user.getRankup_point());
		assertEquals("2016-03-31", user.getExpired_at());
		assertEquals(1, user.getShop_follow().size());
		assertEquals(0, user.getBrand_follow().size());
	}
}
