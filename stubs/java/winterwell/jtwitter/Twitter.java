// Stand-in for winterwell.jtwitter.Twitter of jtwitter (not served by Maven Central): a client of a
// signed-in OAuthSignpostClient. Twitter can't be had here, so each status update is kept in this
// process (see getStatuses); as on Twitter, the same text twice in a row is refused.
package winterwell.jtwitter;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class Twitter {

	private static final List<String> sStatuses = new ArrayList<String>();

	private final OAuthSignpostClient mClient;

	public Twitter(String name, OAuthSignpostClient client) {
		mClient = client;
	}

	public void setStatus(String statusText) {
		post(statusText);
	}

	/**
	 * inReplyToStatusId is ignored and the media file is only checked for being readable, never
	 * sent, whereas Twitter posts the update as a reply with the image attached.
	 */
	public void updateStatusWithMedia(String statusText, BigInteger inReplyToStatusId, File media) {
		if (media == null || !media.canRead()) {
			throw new TwitterException("can't read media " + media);
		}
		post(statusText);
	}

	private void post(String statusText) {
		if (mClient == null || !mClient.isSignedIn()) {
			throw new TwitterException("not signed in");
		}
		synchronized (sStatuses) {
			if (!sStatuses.isEmpty() && sStatuses.get(sStatuses.size() - 1).equals(statusText)) {
				throw new TwitterException("Status is a duplicate: " + statusText);
			}
			sStatuses.add(statusText);
		}
	}

	/** The texts posted so far, oldest first. */
	public static List<String> getStatuses() {
		synchronized (sStatuses) {
			return new ArrayList<String>(sStatuses);
		}
	}
}
