// Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services (not served by
// Maven Central): the one result code the callers use.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
