/*
 * Drives the app's first start under Robolectric and records each screen it passes. run builds
 * every activity from the Intent the previous one started, which next collects by pumping the main
 * looper until Robolectric's shadow Application reports a started activity. The app's requests are
 * answered on other threads, so answer, imagesShown and the polling loops wait for dialogs, lists
 * and images in bounded rounds of loop. saveScreen draws a window twice around a second of looper
 * time, writes a PNG and prints every visible text, and StartTest reads that printout back.
 */
package com.quanovo.staffsnap.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.app.DialogFragment;

import com.quanovo.staffsnap.InfoActivity;
import com.quanovo.staffsnap.InitActivity;
import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.SplashActivity;
import com.quanovo.staffsnap.TopActivity;
import com.quanovo.staffsnap.jobs.JobsSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
 * the manifest's launcher SplashActivity and follows the Intents each screen starts, running the main
 * looper while the app's requests come back: the new-version info (InfoActivity), TopActivity with its
 * first-start questions, the follow wizard (InitActivity, two brands followed), then TopActivity again
 * until its first tab (SNAP) shows snaps. A screenshot of each screen goes to target/screens/ and the
 * texts on screen are printed.
 * <p>
 * Run by name: {@code mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		// Screens go to target/screens under the working directory and the texts go to standard
		// output; StartTest calls run with its own folder and stream.
		run(new File("target/screens"), System.out);
	}

	/** Runs the start and returns TopActivity showing its first tab; throws when it doesn't get there. */
	public static TopActivity run(File screens, PrintStream out) throws Exception {
		// Started before any activity, so the server already answers whatever the activities
		// request from their setup on.
		StandInServer.ensureStarted();
		Application app = RuntimeEnvironment.getApplication();
		// The manifest's launcher Intent, so SplashActivity receives the same Intent a home-screen
		// start would give it.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		// Called before the screenshot, so the splash has already been looped until it started
		// InfoActivity; next fails if it started anything else.
		Intent next = next(app, InfoActivity.class);
		saveScreen(splash, "splash", screens, out);

		// A new version (a first start too): the info pages, skipped as a user may
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, next).setup().get();
		// At most 100 rounds, each 100 ms of looper clock plus 20 ms of real sleep. There is no
		// assertion here: if the skip button never shows, the wait ends and next reports what was
		// started instead.
		for (int i = 0; i < 100 && !info.findViewById(R.id.fragment_info_btn_skip).isShown(); i++) loop(100);
		saveScreen(info, "info", screens, out);
		info.findViewById(R.id.fragment_info_btn_skip).performClick();
		next = next(app, TopActivity.class);

		// The controller is kept so that this same TopActivity can be paused and stopped under the
		// wizard and later brought back with a new Intent.
		ActivityController<TopActivity> topCtl = JobsSupport.buildTop(next).setup();
		TopActivity top = JobsSupport.focused(topCtl.get());
		// The first start asks the gender, then the view type: answered as a user would.
		answer(top, "SelectGenderDialog", R.id.dialog_select_gender_button_men, "dialog-gender", screens, out);
		// Gender comes before view type, and each answer call waits for its own dialog's tag. The
		// click inside answer dismisses one dialog before the next is looked up.
		answer(top, "SelectViewTypeDialog", R.id.dialog_select_view_type_list, "dialog-view-type", screens, out);
		// and pops up the new information item
		answer(top, "", R.id.dialog_button_negative, "dialog-info", screens, out);

		// The wizard of the first start covers TopActivity: two brands followed, then submit
		next = next(app, InitActivity.class);
		// Paused and stopped but not destroyed, as an activity covered by another would be. The
		// pause and stop must come before the wizard is built so that the restart below matches
		// them.
		topCtl.pause().stop();
		ActivityController<InitActivity> initCtl = Robolectric.buildActivity(InitActivity.class, next).setup();
		InitActivity init = initCtl.get();
		AdapterView<?> brands = null;
		// Polls until a filled list in the wizard's window has at least two children, because two
		// follow buttons are clicked below.
		for (int i = 0; i < 100 && (brands == null || brands.getChildCount() < 2); i++) {
			loop(100);
			brands = JobsSupport.filledList(init.getWindow().getDecorView());
		}
		if (brands == null) throw new AssertionError("InitActivity shows no brands");
		// its slideshow of the free contents' images above the brands
		for (int i = 0; i < 100 && init.findViewById(R.id.group_loading).isShown(); i++) loop(100);
		// Gives the slideshow at most 30 rounds to load its images, so a missing image delays the
		// screenshot by about 3 s of looper time instead of failing the run.
		for (int i = 0; i < 30 && !imagesShown(init.getWindow().getDecorView()); i++) loop(100);
		saveScreen(init, "init", screens, out);
		// row advances on every pass, including the continue, and followed counts only rows that
		// have a follow button. With the header at row 0, rows 1 and 2 are followed and the loop
		// ends after row 2.
		for (int row = 0, followed = 0; followed < 2; row++) {
			View follow = brands.getChildAt(row).findViewById(R.id.list_row_brand_follow_button_follow);
			if (follow == null) continue; // the list's header
			// Only an unchecked button is clicked, so a brand that is already followed still
			// counts toward the two and is not unfollowed by the click.
			if (!((android.widget.CompoundButton) follow).isChecked()) follow.performClick();
			followed++;
			loop(300);
		}
		saveScreen(init, "init-followed", screens, out);
		init.findViewById(R.id.activity_init_button_submit).performClick();
		next = next(app, TopActivity.class);
		// Destroyed only after next has collected TopActivity's Intent, so the wizard's own
		// onPause and onStop run as they would on a device.
		initCtl.pause().stop().destroy(); // the wizard finished itself: its screens save what was followed

		// TopActivity is singleTask: the one there comes back with the new Intent
		top = topCtl.newIntent(next).restart().resume().get();
		AdapterView<?> snaps = null;
		// Allows up to 300 rounds, about 30 s of looper clock, because the snap list needs the
		// server's answer.
		for (int i = 0; i < 300 && snaps == null; i++) {
			loop(100);
			snaps = JobsSupport.filledList(top.getWindow().getDecorView());
		}
		for (int i = 0; i < 30 && snaps != null && !imagesShown(snaps); i++) {
			loop(100);
		}
		// The screenshot comes before the assertion, so a run that shows no snaps still leaves its
		// screen to look at.
		saveScreen(top, "top-snap", screens, out);
		if (snaps == null) throw new AssertionError("TopActivity shows no snaps");
		return top;
	}

	/** Runs the looper until the app starts an activity, which must be c; returns its Intent. */
	static Intent next(Application app, Class<?> c) throws InterruptedException {
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			loop(100);
			// getNextStartedActivity removes the Intent it returns, so each started activity is
			// seen once and the next call waits for a newer one.
			next = shadowOf(app).getNextStartedActivity();
		}
		// Only the first Intent started after the call is checked. A different activity fails with
		// that Intent in the message, and no activity at all reads "started null".
		if (next == null || !next.getComponent().getClassName().equals(c.getName())) throw new AssertionError("expected " + c.getSimpleName() + ", started " + next);
		return next;
	}

	/**
	 * Waits for the dialog fragment with this tag, saves the dialog's own window, clicks choice in
	 * it and loops 100 ms so the dismissal runs before the caller looks for the next dialog.
	 */
	static void answer(TopActivity top, String tag, int choice, String name, File screens, PrintStream out) throws Exception {
		DialogFragment dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++) {
			loop(100);
			dialog = (DialogFragment) top.getSupportFragmentManager().findFragmentByTag(tag);
		}
		if (dialog == null) throw new AssertionError(tag + " did not show");
		// A dialog has its own window, so its decor view is drawn; the activity's decor view would
		// not show the dialog.
		saveScreen(dialog.getDialog().getWindow().getDecorView(), dialog.getClass().getSimpleName(), name, screens, out);
		dialog.getDialog().findViewById(choice).performClick();
		loop(100);
	}

	/** Runs the main looper for ms of its clock, giving the app's request threads real time to answer. */
	static void loop(long ms) throws InterruptedException {
		// The real 20 ms sleep lets the request threads run. idleFor then advances the looper
		// clock by ms and runs every task due, so ten loop(100) calls cover 1 s of app time in
		// about 200 ms of wall time.
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Whether every image the cells asked for (tagged with its URL) came from the server. */
	static boolean imagesShown(View v) {
		// An ImageView counts as shown only when it has a String tag and its drawable is a
		// BitmapDrawable. Untagged images and all other leaf views count as shown.
		if (v instanceof ImageView && v.getTag() instanceof String) return ((ImageView) v).getDrawable() instanceof BitmapDrawable;
		if (v instanceof ViewGroup) {
			// Stops at the first child that is not shown, so one missing image makes the whole
			// tree false.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (!imagesShown(((ViewGroup) v).getChildAt(i))) return false;
		}
		return true;
	}

	/** Saves a screenshot of the activity's window and prints the texts shown on it. */
	static void saveScreen(Activity a, String name, File dir, PrintStream out) throws IOException {
		saveScreen(a.getWindow().getDecorView(), a.getClass().getSimpleName(), name, dir, out);
	}

	static void saveScreen(View root, String what, String name, File dir, PrintStream out) throws IOException {
		dir.mkdirs();
		// A view that has not been laid out has width or height 0, which Bitmap.createBitmap
		// rejects, so the bitmap is at least 1x1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		// The first draw starts the views' fade-in animations; the second shows where they end.
		root.draw(new Canvas(bitmap));
		try {
			// saveScreen declares only IOException, so an interrupt while looping is wrapped in
			// one.
			loop(1000);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		root.draw(new Canvas(bitmap));
		File file = new File(dir, name + ".png");
		try (FileOutputStream os = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 does not change the file.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		List<String> texts = new ArrayList<>();
		texts(root, texts);
		// The header reads "== name (ActivityClass, path)". StartTest looks for "(InfoActivity" in
		// it.
		out.println("== " + name + " (" + what + ", " + file + ")");
		for (String t : texts) out.println("   " + t);
	}

	static void texts(View v, List<String> into) {
		// A view that is invisible or gone skips its whole subtree. Only the view's own visibility
		// flag is checked, not whether it is on screen.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			// Blank texts are skipped, and each text is trimmed and put on one line so that one
			// printed line holds one view's text.
			if (t != null && t.toString().trim().length() > 0) into.add(t.toString().trim().replace('\n', ' '));
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), into);
		}
	}
}
