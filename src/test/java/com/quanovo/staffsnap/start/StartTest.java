package com.quanovo.staffsnap.start;

import static org.junit.Assert.assertTrue;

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

/** The start path of README's start command: splash, then TopActivity's SNAP tab with snaps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

	@Test
	public void splashHandsOverToTopActivityShowingSnapsFromTheServer() throws Exception {
		ByteArrayOutputStream texts = new ByteArrayOutputStream();
		TopActivity top = StartApp.run(new File("target/screens-test"), new PrintStream(texts, true, "UTF-8"));
		assertTrue(top.getSupportFragmentManager().findFragmentById(R.id.content) instanceof SnapTabSwipeFragment);
		assertTrue(texts.toString("UTF-8").contains("SNAP"));
	}
}
