// Stand-in for com.facebook.FacebookRequestError of the Facebook SDK 3 (not served by Maven Central).
package com.facebook;

public class FacebookRequestError {

	private final int mErrorCode;
	private final String mErrorMessage;

	FacebookRequestError(int errorCode, String errorMessage) {
		mErrorCode = errorCode;
		mErrorMessage = errorMessage;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}
}
