// Stand-in for winterwell.jtwitter.TwitterException of jtwitter (not served by Maven Central): unchecked.
package winterwell.jtwitter;

public class TwitterException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TwitterException(String message) {
		super(message);
	}
}
