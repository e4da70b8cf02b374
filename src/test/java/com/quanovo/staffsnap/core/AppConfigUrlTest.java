package com.quanovo.staffsnap.core;

import static org.junit.Assert.assertEquals;

import com.quanovo.staffsnap.AppConfig;
import com.quanovo.staffsnap.util.RequestUrlUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** AppConfig's API URLs as RequestUrlUtil rebuilds them (scheme + host + path) for the callers. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigUrlTest {

	@Test
	public void everyApiUrlSurvivesRequestUrlUtil() throws Exception {
		// setUrl drops port, user info and query: every URL must come back unchanged.
		int n = 0;
		for (Method m : AppConfig.class.getMethods()) {
			if (Modifier.isStatic(m.getModifiers()) && m.getParameterTypes().length == 0
					&& m.getReturnType() == String.class) {
				String url = (String) m.invoke(null);
				assertEquals(m.getName(), url, new RequestUrlUtil(url).getGetUrl());
				n++;
			}
		}
		assertEquals(true, n > 40);
	}

	@Test
	public void idsAndParamsAreAppendedAsCallersDo() {
		// TopActivity / MemberFragment: the logged-in user
		RequestUrlUtil user = new RequestUrlUtil();
		user.setUrl(AppConfig.getURLUserBaseForGET() + "_current");
		assertEquals("https://api.staffsnap.example/api/2.0/users/_current", user.getGetUrl());

		// ShopDetailFragment: base + shop id, with=follow
		RequestUrlUtil shop = new RequestUrlUtil();
		shop.setUrl(AppConfig.getURLShopDetailBaseForGET() + "s12");
		shop.putParam("with", "follow");
		assertEquals("https://api.staffsnap.example/api/2.0/shops/s12?with=follow", shop.getGetUrl());

		// ShopDetailFragment / SnapGridFragment: the query is cut off the snaps URL as a prefix
		RequestUrlUtil snaps = new RequestUrlUtil();
		snaps.setUrl(AppConfig.getURLSnapsForGET());
		snaps.putParam("brands", "b1,b2");
		snaps.putParam("start", 0);
		assertEquals("brands=b1,b2&start=0", snaps.getGetUrl().replace(AppConfig.getURLSnapsForGET() + "?", ""));
		assertEquals(AppConfig.getURLSnapsForGET() + "?brands=b1,b2", snaps.getClearUrl());

		// AppCostomizedConfig: contents under the 2.1 base
		assertEquals("https://api.staffsnap.example/api/2.1/contents/SnapTabList",
				new RequestUrlUtil(AppConfig.getApiBase2_1() + "/contents/SnapTabList").getGetUrl());
	}
}
