// Stand-in for winterwell.jtwitter.OAuthSignpostClient of jtwitter (not served by Maven Central): the
// OAuth client. One built from a stored access token pair is signed in. Twitter's authorisation page
// can't be had here, so a client built with a callback URL can't get its URL nor swap a verifier for a
// token pair: those calls throw TwitterException.
package winterwell.jtwitter;

import java.net.URI;

public class OAuthSignpostClient {

	private final String mCallbackUrl;
	private final String mAccessToken;
	private final String mAccessSecret;
	private String mVerifier;

	public OAuthSignpostClient(String consumerKey, String consumerSecret, String accessToken, String accessSecret) {
		mCallbackUrl = null;
		mAccessToken = accessToken;
		mAccessSecret = accessSecret;
	}

	public OAuthSignpostClient(String consumerKey, String consumerSecret, String callbackUrl) {
		mCallbackUrl = callbackUrl;
		mAccessToken = null;
		mAccessSecret = null;
	}

	public URI authorizeUrl() {
		throw new TwitterException("Twitter's authorisation page can't be reached here (callback " + mCallbackUrl + ")");
	}

	public void setAuthorizationCode(String verifier) {
		mVerifier = verifier;
	}

	/** [0] the access token, [1] its secret. */
	public String[] getAccessToken() {
		if (!isSignedIn()) {
			throw new TwitterException("no access token: verifier " + mVerifier + " can't be swapped here");
		}
		return new String[] { mAccessToken, mAccessSecret };
	}

	boolean isSignedIn() {
		return mAccessToken != null && mAccessSecret != null;
	}
}
