/*
 * Creates a JsonCacheManager bound to the application context rather than the given one. It passes
 * in AppConfig's endpoints for provisional registration, token refresh, async logging, login,
 * logout and unregistration, along with fixed client id and secret strings.
 */
package com.quanovo.staffsnap.util;

import android.content.Context;

import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.staffsnap.AppConfig;

public class JsonCacheManagerBuilder {
	public static JsonCacheManager build(Context context) {
		return JsonCacheManager.getInstance(context.getApplicationContext(),
				AppConfig.getURLRegisterProvisionalForPOST(),
				AppConfig.getURLTokenRefreshForPOST(),
				"clientid",
				"clientSecret",
				AppConfig.getURLAddAsyncLogForPOST(),
				AppConfig.getURLLoginForPOST(),
				AppConfig.getURLLogoutForPOST(),
				AppConfig.getURLUnregisterForPOST()
				);
	}
}
