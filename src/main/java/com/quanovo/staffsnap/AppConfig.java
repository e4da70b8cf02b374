/*
 * Central table of server endpoints and a few app constants. Three base paths on one host select
 * API versions 2.0, 2.1 and 1.0, and every getter returns a fixed concatenation of a base and a
 * path. Getters whose names end in Base return a prefix for the caller to extend with an id. The
 * ForGET and ForPOST suffixes name the method each URL is meant for. getVersionCode is the only
 * member that needs a Context.
 */
package com.quanovo.staffsnap;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's server addresses. Base URLs are scheme and host only (RequestUrlUtil rebuilds URLs
 * without a port); names ending in "Base" get an id appended, so they end with "/".
 */
public class AppConfig {

	/**
	 * Scheme and host only, with no trailing slash, so every path joined to it below starts with
	 * "/".
	 */
	private static final String HOST = "https://api.staffsnap.example";
	/**
	 * Version 2.0 is the base for nearly every getter below.
	 */
	private static final String API_BASE = HOST + "/api/2.0";
	private static final String API_BASE_2_1 = HOST + "/api/2.1";
	private static final String API_BASE_V1 = HOST + "/api/1.0";

	/** 通知のバイブレーションパターン */
	public static final long[] PUSH_NOTIFY_VIBRATE_PATTERN = { 0, 200, 100, 200 };

	/**
	 * The only base exposed directly; the others stay private to the getters.
	 */
	public static String getApiBase2_1() { return API_BASE_2_1; }

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Falls back to 0 when looking up the app's own package fails, so callers get a number
			// instead of a checked exception.
			return 0;
		}
	}

	// user / auth
	public static String getURLRegisterProvisionalForPOST() { return API_BASE + "/oauth/register_provisional"; }
	public static String getURLTokenRefreshForPOST() { return API_BASE + "/oauth/token_refresh"; }
	public static String getURLLoginForPOST() { return API_BASE + "/oauth/login"; }
	public static String getURLLogoutForPOST() { return API_BASE + "/oauth/logout"; }
	public static String getURLUnregisterForPOST() { return API_BASE + "/oauth/unregister"; }
	/**
	 * Full registration sits under /users, while provisional registration, login and token refresh
	 * sit under /oauth.
	 */
	public static String getURLRegisterForPOST() { return API_BASE + "/users/register"; }
	public static String getURLUpdateProfileForPOST() { return API_BASE + "/users/update_profile"; }
	public static String getURLCheckUsernameForGET() { return API_BASE + "/users/check_username"; }
	public static String getURLCheckPasswordForGET() { return API_BASE + "/users/check_password"; }
	public static String getURLPasswordResetForPOST() { return API_BASE + "/users/password_reset"; }
	/**
	 * Prefix ending in "/" for appending a user id.
	 */
	public static String getURLUserBaseForGET() { return API_BASE + "/users/"; }
	/**
	 * This path and the actions path below end without "/", unlike the other Base getters.
	 */
	public static String getURLUserEventBaseForPOST() { return API_BASE + "/users/_current/events"; }
	public static String getURLUserActionBaseForPOST() { return API_BASE + "/users/_current/actions"; }

	// push, logs, app
	public static String getURLUpdatePushTokenForPOST() { return API_BASE + "/push/token"; }
	/**
	 * Prefix ending in "/"; the caller appends an id to form the acknowledgement URL.
	 */
	public static String getURLACKPushMessageBaseForPOST() { return API_BASE + "/push/ack/"; }
	public static String getURLAddAsyncLogForPOST() { return API_BASE + "/asynclog"; }
	public static String getURLNeedToUpdateForGET() { return API_BASE + "/app/need_to_update"; }
	public static String getURLFreeContentsBaseForGET() { return API_BASE + "/freecontents/"; }

	// news, blogs
	public static String getURLNewsForGET() { return API_BASE + "/news"; }
	public static String getURLNewsDetailBaseForGET() { return API_BASE + "/news/"; }
	/**
	 * Returns the same URL as getURLNewsForGET.
	 */
	public static String getURLPickUpForGET() { return API_BASE + "/news"; }
	public static String getURLBlogForGET() { return API_BASE + "/blogs"; }
	public static String getURLBlogDetailBaseForGET() { return API_BASE + "/blogs/"; }
	public static String getURLBlogLikeBaseForPOST() { return API_BASE + "/blogs/like/"; }

	// snaps, items, tags, brands
	public static String getURLSnapsForGET() { return API_BASE + "/snaps"; }
	public static String getURLSnapDetailBaseForGET() { return API_BASE + "/snaps/"; }
	public static String getURLSnapLikeBaseForPOST() { return API_BASE + "/snaps/like/"; }
	public static String getURLItemsForGET() { return API_BASE + "/items"; }
	public static String getURLItemDetailBaseForGET() { return API_BASE + "/items/"; }
	public static String getURLItemLikeBaseForPOST() { return API_BASE + "/items/like/"; }
	public static String getURLTagsForGET() { return API_BASE + "/tags"; }
	public static String getURLBrandsForGET() { return API_BASE + "/brands"; }
	public static String getURLBrandFollowBaseForPOST() { return API_BASE + "/brands/follow/"; }
	/**
	 * Unfollow has its own prefix instead of reusing the follow URL with another method.
	 */
	public static String getURLBrandFollowDeleteBaseForPOST() { return API_BASE + "/brands/unfollow/"; }

	// shops, regions
	public static String getURLShopsLocationForGET() { return API_BASE + "/shops/location"; }
	public static String getURLShopsBrandForGET() { return API_BASE + "/shops/brand"; }
	public static String getURLShopsRegionForGET() { return API_BASE + "/shops/region"; }
	public static String getURLShopDetailBaseForGET() { return API_BASE + "/shops/"; }
	public static String getURLShopFollowBaseForPOST() { return API_BASE + "/shops/follow/"; }
	/**
	 * The only endpoint on the 1.0 base.
	 */
	public static String getV1URLRegionForGET() { return API_BASE_V1 + "/regions"; }

	// coupons, messages
	public static String getURLCouponsForGET() { return API_BASE + "/coupons"; }
	public static String getURLCouponBaseForGET() { return API_BASE + "/coupons/"; }
	public static String getURLCouponconsumeBaseForPOST() { return API_BASE + "/coupons/consume/"; }
	/**
	 * Message paths come from AppCostomizedConfig constants joined to the 2.1 base, which has no
	 * trailing slash, so those constants must start with "/".
	 */
	public static String getURLMessageListForGET() { return API_BASE_2_1 + AppCostomizedConfig.GET_MESSAGE_LIST; }
	public static String getURLMessageDetailForGET() { return API_BASE_2_1 + AppCostomizedConfig.GET_MESSAGE_DETAIL; }
	public static String getURLMessageAllasReadForPOST() { return API_BASE_2_1 + AppCostomizedConfig.GET_MESSAGE_ALL_READ; }
}
