package com.quanovo.staffsnap.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.quanovo.staffsnap.SplashActivity;
import com.quanovo.staffsnap.TopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * The start: Robolectric hosts the app the way Android does. It starts the stand-in server, starts
 * the manifest's launcher SplashActivity, follows its Intent to TopActivity and runs the main looper
 * while the app's requests come back, until the first tab (SNAP) shows snaps. A screenshot of each
 * screen goes to target/screens/ and the texts on screen are printed.
 * <p>
 * Run by name: {@code mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		run(new File("target/screens"), System.out);
	}

	/** Runs the start and returns TopActivity showing its first tab; throws when it doesn't get there. */
	public static TopActivity run(File screens, PrintStream out) throws Exception {
		StandInServer.ensureStarted();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			loop(100);
			next = shadowOf(app).getNextStartedActivity();
		}
		if (next == null) throw new AssertionError("SplashActivity started nothing");
		show(splash, "splash", screens, out);

		TopActivity top = (TopActivity) Robolectric.buildActivity(TopActivity.class, next).setup().get();
		AdapterView<?> snaps = null;
		for (int i = 0; i < 300 && snaps == null; i++) {
			loop(100);
			snaps = filledList(top.getWindow().getDecorView());
		}
		show(top, "top-snap", screens, out);
		if (snaps == null) throw new AssertionError("TopActivity shows no snaps");
		return top;
	}

	/** Runs the main looper for ms of its clock, giving the app's request threads real time to answer. */
	static void loop(long ms) throws InterruptedException {
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The first shown list or grid with rows, or null. */
	static AdapterView<?> filledList(View v) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof AdapterView && ((AdapterView<?>) v).getCount() > 0) return (AdapterView<?>) v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				AdapterView<?> found = filledList(g.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Saves a screenshot of the activity's window and prints the texts shown on it. */
	static void show(Activity a, String name, File dir, PrintStream out) throws IOException {
		View root = a.getWindow().getDecorView();
		dir.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(dir, name + ".png");
		try (FileOutputStream os = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		List<String> texts = new ArrayList<>();
		texts(root, texts);
		out.println("== " + name + " (" + a.getClass().getSimpleName() + ", " + file + ")");
		for (String t : texts) out.println("   " + t);
	}

	static void texts(View v, List<String> into) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) into.add(t.toString().trim().replace('\n', ' '));
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), into);
		}
	}
}
