// Stand-in for com.facebook.Session of the Facebook SDK 3 (not served by Maven Central): a sign-in
// session holding the permissions it was granted. Facebook's sign-in can't be had here, so
// openActiveSession signs in at once (no permissions asked) and makes that session the active one.
package com.facebook;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Session {

	private static Session sActiveSession;

	private final List<String> mPermissions = new ArrayList<String>();

	public static Session getActiveSession() {
		return sActiveSession;
	}

	/** The callers pass none. */
	public interface StatusCallback {
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		// Unlike the SDK, this shows no login and never calls the callback.
		sActiveSession = new Session();
		return sActiveSession;
	}

	public List<String> getPermissions() {
		return mPermissions;
	}
}
