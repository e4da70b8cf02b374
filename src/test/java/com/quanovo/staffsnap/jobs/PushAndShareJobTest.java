/*
 * Drives three end-to-end flows through the real TopActivity under Robolectric: push registration
 * with its setting, a Facebook photo post, and a first Twitter sign-in followed by a tweet. Each
 * test starts from top() and reaches its screen by clicking the views a user would. It waits with
 * until on a visible condition instead of fixed delays, so background loading can finish.
 * snapOverlay opens the first grid snap's detail and its slide overlay, and the two sharing tests
 * both go through it. PushJobTest supplies the service runner and the server-log reader used to
 * see the registration token arrive.
 */
package com.quanovo.staffsnap.jobs;

import static com.quanovo.staffsnap.jobs.JobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.Request;
import com.google.android.gcm.GCMRegistrar;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.sns.TwitterAccessTokenManager;
import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.SnapDetailFragment;
import com.quanovo.staffsnap.TopActivity;
import com.quanovo.staffsnap.util.ActivityBridgeData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import winterwell.jtwitter.Twitter;

/** The push, Facebook and Twitter stand-ins run the app's own registration, session and sign-in code. */
@RunWith(RobolectricTestRunner.class)
public class PushAndShareJobTest {

	/** A start registers for push and posts the token; the side menu's push setting then lasts over the next start. */
	@Test
	public void startPostsPushTokenAndPushSettingLasts() {
		Application app = RuntimeEnvironment.getApplication();
		TopActivity top = top();
		// Registration is queued as a service start while TopActivity starts, and nothing reaches
		// the server until these queued starts are run by hand.
		PushJobTest.runStartedServices();
		// The expected log fragment is built from the id GCMRegistrar stored, so the check holds
		// for whatever id registration produced.
		until("the registration id at the server",
				() -> PushJobTest.serverLogs().contains("\"pushtoken\":\"" + GCMRegistrar.getRegistrationId(app) + "\""));

		click(top.findViewById(R.id.header_button_menu));
		// The push setting is on after a start, as PushJobTest relies on, so one click on the
		// check turns it off.
		click(top.findViewById(R.id.fragment_setting_check_push));
		assertFalse(new AppSettingManager(app).getBoolean("is_enable_push_message"));
		// A second activity start must not switch the stored preference back on, which the
		// repeated assertion checks.
		buildTop(null).setup();
		assertFalse(new AppSettingManager(app).getBoolean("is_enable_push_message"));
	}

	/** The snap overlay's Facebook post sends the user's text with the snap's photo. */
	@Test
	public void snapOverlayPostsToFacebook() {
		TopActivity top = snapOverlay();
		click(top.findViewById(R.id.snap_overlay_button_facebook));
		Dialog dialog = ShadowDialog.getLatestDialog();
		until("photo loaded", () -> dialog.findViewById(R.id.dialog_snap_share_photo).isShown());
		((EditText) dialog.findViewById(R.id.dialog_snap_share_edit)).setText("週末はこれで");
		// The count is taken before the click so the new post is found by index even when earlier
		// tests in this JVM already posted.
		int before = Request.getPosted().size();
		click(dialog.findViewById(R.id.dialog_snap_share_submit));
		until("posted", () -> Request.getPosted().size() > before);
		Request post = Request.getPosted().get(before);
		assertEquals("me/photos", post.getGraphPath());
		assertTrue(post.getParameters().getString("message").startsWith("週末はこれで"));
		// The photo has to be sent as a Bitmap parcelable, which is why the test waits for the
		// dialog's photo view before submitting.
		assertTrue(post.getParameters().getParcelable("picture") instanceof Bitmap);
	}

	/** A user without stored tokens signs in to Twitter from the snap overlay; the tokens are kept and the tweet posts. */
	@Test
	public void snapOverlayFirstTwitterSignInTweets() {
		ActivityBridgeData.twitter = null; // no client from an earlier test in this JVM
		TopActivity top = snapOverlay();
		click(top.findViewById(R.id.snap_overlay_button_twitter));
		WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(com.quanovo.libv2.R.id.dialog_twitter_login_webview);
		until("authorisation page asked for", () -> shadowOf(web).getLastLoadedUrl() != null);
		// the WebView's page-started call for the URL it was asked to load, as on a device
		shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
		// Gives the sign-in handling time to store the tokens before TwitterAccessTokenManager is
		// asked.
		idle(300);
		assertTrue(new TwitterAccessTokenManager(top).hasAccessToken());

		// After sign-in, the share dialog is the latest dialog, in place of the login dialog.
		Dialog tweet = ShadowDialog.getLatestDialog();
		// nanoTime makes the text unique, so a status left by an earlier tweet in the same JVM
		// cannot satisfy the check.
		String text = "初めてのツイート " + System.nanoTime();
		((EditText) tweet.findViewById(R.id.dialog_snap_share_edit)).setText(text);
		click(tweet.findViewById(R.id.dialog_snap_share_submit));
		until("tweet posted", () -> Twitter.getStatuses().contains(text));
	}

	/** TopActivity with the first snap's detail open and its slide (SnapOverlay) shown. */
	static TopActivity snapOverlay() {
		TopActivity top = top();
		// The grid fills asynchronously, and clicking before the first cell exists would pass null
		// to click.
		until("grid cells", () -> top.findViewById(R.id.grid_cell_simple_photo_image1) != null);
		click(top.findViewById(R.id.grid_cell_simple_photo_image1));
		waitScreen(top, SnapDetailFragment.class);
		// Lets the detail pager lay out its pages before the slide button is looked up.
		idle(1000);
		click(top.findViewById(R.id.pager_detail_button_slide));
		// Both existence and visibility are required, because the button's view can exist before
		// the overlay is shown.
		until("snap overlay", () -> top.findViewById(R.id.snap_overlay_button_twitter) != null
				&& top.findViewById(R.id.snap_overlay_button_twitter).isShown());
		return top;
	}
}
