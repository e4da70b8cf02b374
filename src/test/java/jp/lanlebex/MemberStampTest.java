/*
 * Drives TopActivity to MemberFragment with a member logged in on the server, while the shadow
 * microphone from LanleBexManagerTest hears one frame. It then checks the outcome both on screen
 * and in the server's request log. memberHears builds the activity, logs in, taps the member row
 * and waits until the content area holds MemberFragment. dialogShows searches the dialogs that are
 * showing for a text, and standinLogs reads the server's log body. Every wait goes through
 * JobsSupport.until with a description and a condition.
 */
package jp.lanlebex;

import static com.quanovo.staffsnap.jobs.JobsSupport.shows;
import static com.quanovo.staffsnap.jobs.JobsSupport.until;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.quanovo.staffsnap.MemberFragment;
import com.quanovo.staffsnap.TopActivity;
import com.quanovo.staffsnap.util.UserLoginManager;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The member screen's stamp job: with a member logged in on the stand-in, MemberFragment listens; a
 * sound code for a service of R.array.lanlebex_service_id is looked up and stamped, one the app does
 * not list is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberStampTest {

	/** True if a shown dialog of the activity has a text containing text. */
	static boolean dialogShows(FragmentActivity a, String text) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			// Looks only at fragments in this activity's support fragment manager. A dialog
			// fragment whose dialog is null or not showing is skipped.
			if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()
					&& shows(((DialogFragment) f).getDialog().getWindow().getDecorView(), text)) return true;
		}
		return false;
	}

	/** A member logged in on the stand-in, MemberFragment opened from the side menu and the microphone hearing frame. */
	static FragmentActivity memberHears(byte[] frame) throws InterruptedException {
		StandInServer.ensureStarted();
		// The microphone is set before the activity exists, so any AudioRecord the member screen
		// opens already reads from this source.
		LanleBexManagerTest.microphoneHears(frame);
		TopActivity a = com.quanovo.staffsnap.jobs.JobsSupport.buildTop(null).setup().get();
		// On a device the SNAP tab's focus dummy holds the focus when it is left; Robolectric reports only a set one.
		shadowOf(a).setCurrentFocus(a.findViewById(com.quanovo.staffsnap.R.id.header_focus_dummy));
		UserLoginManager ulm = UserLoginManager.getInstance(a);
		ulm.login(a, "taro@example.com", "snap1234");
		// Login answers asynchronously, so the member row is clicked only after isLogin holds.
		until("login", ulm::isLogin);
		a.findViewById(com.quanovo.staffsnap.R.id.fragment_setting_row_member).performClick();
		until("the member screen", () -> a.getSupportFragmentManager().findFragmentById(com.quanovo.staffsnap.R.id.content) instanceof MemberFragment);
		return a;
	}

	static String standinLogs() throws Exception {
		try (InputStream in = new URL("https://api.staffsnap.example/api/2.0/standin").openStream()) {
			// The "\\A" delimiter makes next() return the whole body as one token.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	@Test
	public void soundCodeGivesAStamp() throws Exception {
		// format 4, service 1002: the stand-in's service URL carries x=2&y=3
		FragmentActivity a = memberHears(new byte[] { 4, (byte) 0xea, 0x03, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 });
		until("the +1 dialog", () -> dialogShows(a, a.getString(com.quanovo.staffsnap.R.string.message_sv)));
		until("the stamp posted", () -> {
			try {
				// Splits the log at "}" so that each piece holds one request's fields. A request
				// matches when one piece has x 2, y 3, kind point_app and the current user's
				// events path.
				for (String log : standinLogs().split("\\}")) {
					if (log.contains("\"x\":\"2\"") && log.contains("\"y\":\"3\"") && log.contains("\"kind\":\"point_app\"")
							&& log.contains("/users/_current/events")) return true;
				}
				return false;
			} catch (Exception e) {
				// A checked exception from the read is rethrown unchecked as an AssertionError.
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void unlistedServiceIsRefused() throws Exception {
		// format 0, service 1999: not in R.array.lanlebex_service_id
		FragmentActivity a = memberHears(new byte[] { 0, (byte) 0xcf, 0x07, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 });
		until("the refusal", () -> dialogShows(a, "非対応のサービスです。"));
	}
}
