// Stand-in for winterwell.jtwitter.OAuthSignpostClient of jtwitter (not served by Maven Central): the
// OAuth client. One built from a stored access token pair is signed in. Twitter's authorisation page
// can't be had here, so a client built with a callback URL answers authorizeUrl with that callback
// URL carrying a new verifier (as the page sends the user back once signed in), and getAccessToken,
// once given that verifier, with a new access token pair; without it, getAccessToken throws.
package winterwell.jtwitter;

import java.net.URI;
import java.util.UUID;

public class OAuthSignpostClient {

	private final String mCallbackUrl;
	private String mAccessToken;
	private String mAccessSecret;
	private String mIssuedVerifier;
	private String mVerifier;

	/**
	 * consumerKey and consumerSecret are ignored in both constructors, whereas the real client
	 * signs its requests with them; this one makes no request at all.
	 */
	public OAuthSignpostClient(String consumerKey, String consumerSecret, String accessToken, String accessSecret) {
		mCallbackUrl = null;
		mAccessToken = accessToken;
		mAccessSecret = accessSecret;
	}

	public OAuthSignpostClient(String consumerKey, String consumerSecret, String callbackUrl) {
		mCallbackUrl = callbackUrl;
	}

	public URI authorizeUrl() {
		mIssuedVerifier = UUID.randomUUID().toString();
		return URI.create(mCallbackUrl + "?oauth_verifier=" + mIssuedVerifier);
	}

	public void setAuthorizationCode(String verifier) {
		mVerifier = verifier;
	}

	/** [0] the access token, [1] its secret. */
	public String[] getAccessToken() {
		if (!isSignedIn()) {
			if (mIssuedVerifier == null || !mIssuedVerifier.equals(mVerifier)) {
				throw new TwitterException("no access token: verifier " + mVerifier + " was not issued");
			}
			mAccessToken = UUID.randomUUID().toString();
			mAccessSecret = UUID.randomUUID().toString();
		}
		return new String[] { mAccessToken, mAccessSecret };
	}

	boolean isSignedIn() {
		return mAccessToken != null && mAccessSecret != null;
	}
}
