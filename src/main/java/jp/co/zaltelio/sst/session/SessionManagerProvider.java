/*
 * Static route to the shared SessionManager instance for the given Context.
 */
package jp.co.zaltelio.sst.session;

import android.content.Context;

public class SessionManagerProvider {
	public static SessionManager getInstance(Context context) {
		return SessionManager.getInstance(context);
	}
}
