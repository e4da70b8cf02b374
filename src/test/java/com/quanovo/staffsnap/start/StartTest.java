/*
 * Runs StartApp.run's whole first start and checks where it ends. The content area must hold
 * SnapTabSwipeFragment, and the printed screen texts must include the info screen, the follow
 * label and SNAP. The app settings must record the shown version and a finished wizard with a
 * followed brand.
 */
package com.quanovo.staffsnap.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.SnapTabSwipeFragment;
import com.quanovo.staffsnap.TopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.PrintStream;
import java.io.ByteArrayOutputStream;

/**
 * The start path of README's start command: splash, the new-version info, TopActivity's first-start
 * questions, the follow wizard, then TopActivity's SNAP tab with snaps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

	@Test
	public void firstStartShowsInfoThenWizardThenSnapsFromTheServer() throws Exception {
		ByteArrayOutputStream texts = new ByteArrayOutputStream();
		// Screens go to a separate folder from StartApp's own run. The texts go into an in-memory
		// buffer through an auto-flushing UTF-8 stream, so they can be read back as one string.
		TopActivity top = StartApp.run(new File("target/screens-test"), new PrintStream(texts, true, "UTF-8"));
		assertTrue(top.getSupportFragmentManager().findFragmentById(R.id.content) instanceof SnapTabSwipeFragment);
		String shown = texts.toString("UTF-8");
		// "(InfoActivity" matches saveScreen's header for the info screen. The whole printout is
		// the failure message.
		assertTrue(shown, shown.contains("(InfoActivity") && shown.contains("フォロー中") && shown.contains("SNAP"));
		// the info stored the version it showed and the wizard is done: the next start goes straight to TopActivity
		AppSettingManager setting = new AppSettingManager(top);
		assertEquals("2.0.0", setting.getString("app_version_name"));
		assertTrue(setting.getBoolean("init_finish"));
		assertTrue(setting.getBoolean("followed_brand"));
	}
}
