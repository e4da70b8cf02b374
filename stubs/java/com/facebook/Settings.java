// Stand-in for com.facebook.Settings of the Facebook SDK 3 (not served by Maven Central).
package com.facebook;

import android.content.Context;

public final class Settings {

	private Settings() {}

	/** The install report goes to Facebook's servers, which can't be had here: nothing is sent. */
	public static void publishInstallAsync(Context context, String applicationId) {
	}
}
