// Stand-in for com.facebook.Session of the Facebook SDK 3 (not served by Maven Central): a sign-in
// session holding the permissions it was granted; the active session is the one the app set.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class Session {

	private static Session sActiveSession;

	private final List<String> mPermissions;

	public Session(List<String> permissions) {
		mPermissions = new ArrayList<String>(permissions);
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	public List<String> getPermissions() {
		return mPermissions;
	}
}
