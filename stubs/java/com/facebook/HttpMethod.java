// Stand-in for com.facebook.HttpMethod of the Facebook SDK 3 (not served by Maven Central): the one
// method the callers use.
package com.facebook;

public enum HttpMethod {
	/**
	 * Only POST is declared here; the SDK's HttpMethod also has GET and DELETE.
	 */
	POST
}
