/*
 * Shared steps for the job tests: starting TopActivity the way a device would, driving the
 * Robolectric main looper until a condition holds, and finding, reading and tapping views. top()
 * seeds the preferences, builds the activity and answers its start popup; every other helper then
 * waits through until or idle, which advance the paused looper's clock in 100 ms steps so that
 * posted and delayed work runs. Static state such as the AsyncTask executor and
 * RequestPoolManager's instance lives for the whole JVM, so tests share it.
 */
package com.quanovo.staffsnap.jobs;

import java.util.concurrent.Executors;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.libv2.net.RequestPoolManager;
import com.quanovo.staffsnap.CustomDialog;
import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.TopActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Hosts the app the way it runs and waits on the main looper while its requests come back. */
public class JobsSupport {
	protected JobsSupport() {}

	/**
	 * TopActivity after the first start, with gender and list view already chosen and the follow wizard (InitActivity) done,
	 * showing its SNAP tab; the info popup of its start (the newest information item is new) is closed.
	 */
	public static TopActivity top() {
		// dialog_button_negative is the button pressed on the start popup when a test asks for no
		// other.
		return top(R.id.dialog_button_negative);
	}

	/** The same, the start's info popup answered with its button infoButton. */
	public static TopActivity top(int infoButton) {
		// The preferences are committed, not applied, so they are written before the activity is
		// created and reads them; init_finish and the other flags skip the first-start screens.
		StandInServer.ensureStarted();
		Context c = RuntimeEnvironment.getApplication();
		c.getSharedPreferences("setting_pref", Context.MODE_PRIVATE).edit()
				.putString("preference_gender_tag", "all").putString("display_mode", "list")
				.putBoolean("did_show_setting_highlight_dialog", true).putBoolean("init_finish", true).commit();
		// setup() runs the activity through create, start and resume, and focused() gives it a
		// focus view before any screen hides the keyboard.
		TopActivity top = focused(buildTop(null).setup().get());
		waitScreen(top, com.quanovo.staffsnap.SnapTabSwipeFragment.class);
		answerInfo(top, infoButton);
		return top;
	}

	/** Presses a button of the info popup that TopActivity shows after it starts. */
	public static void answerInfo(TopActivity top, int button) {
		String title = top.getString(R.string.message_info_title);
		// A one-element array lets the waiting lambda hand out the dialog it matched; a dialog
		// counts only when it is showing and its window has a text containing the info title.
		Dialog[] popup = { null };
		until("info popup", () -> {
			for (Fragment f : top.getSupportFragmentManager().getFragments())
				if (f instanceof CustomDialog && (popup[0] = ((CustomDialog) f).getDialog()) != null && popup[0].isShowing()
						&& shows(popup[0].getWindow().getDecorView(), title)) return true;
			return false;
		});
		click(popup[0].findViewById(button));
	}

	/**
	 * TopActivity as Android creates it. Its location wait (up to 33 s, no fix under Robolectric)
	 * runs as an AsyncTask: a pool keeps it from holding the shared serial queue for later tests.
	 */
	public static ActivityController<TopActivity> buildTop(Intent intent) {
		// The executor is replaced on every build, before the activity exists, so every task the
		// new activity starts runs on the pool.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
		return Robolectric.buildActivity(TopActivity.class, intent);
	}

	/** Robolectric's Activity.getCurrentFocus() answers only what a test sets; on a device the
	 *  screens' focus dummies hold the focus that the app reads when it hides the keyboard. */
	public static <A extends Activity> A focused(A a) {
		shadowOf(a).setCurrentFocus(a.getWindow().getDecorView());
		return a;
	}

	/**
	 * Forgets the follow and like states the app keeps in memory (RequestPoolManager), as a new start
	 * of the app does, so that the next screen shows what the server kept.
	 */
	static void restartAppMemory() {
		try {
			// The private static field sInstance is set to null by reflection; a missing or
			// inaccessible field fails the test with an AssertionError.
			java.lang.reflect.Field f = RequestPoolManager.class.getDeclaredField("sInstance");
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper (its clock too) until cond holds; fails after about 20 s. */
	public static void until(String what, BooleanSupplier cond) {
		// Each of the 400 tries advances the looper clock by 100 ms before checking cond and
		// sleeps 40 ms of real time, so the clock moves up to 40 s and the real wait is at least
		// about 16 s before the failure names what never came.
		for (int i = 0; i < 400; i++) {
			idle(100);
			if (cond.getAsBoolean()) return;
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("never came: " + what);
	}

	public static void idle(long ms) {
		// Time goes by in 100 ms steps with a 10 ms real sleep between them for background
		// threads; 300 ms is three steps, 150 ms rounds up to two steps (200 ms), and 0 runs
		// nothing.
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The screen shown in the activity's content area. */
	static Fragment screen(FragmentActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/** Waits until the content area shows a screen of class c and its view. */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T waitScreen(FragmentActivity a, Class<T> c) {
		// A fragment can sit in the content area before its view exists, so the view is awaited
		// too; the unchecked cast follows from the isInstance test.
		until(c.getSimpleName() + " shown", () -> c.isInstance(screen(a)) && screen(a).getView() != null);
		return (T) screen(a);
	}

	public static void click(View v) {
		// A null or hidden view fails at once, and 300 ms of looper time after the click lets the
		// click's posted work run.
		assertTrue("clickable " + v, v != null && v.isShown());
		v.performClick();
		idle(300);
	}

	static void click(Fragment f, int id) {
		click(f.getView().findViewById(id));
	}

	/** Texts of the shown TextViews under v (list rows included). */
	static List<String> texts(View v) {
		List<String> into = new ArrayList<>();
		texts(v, into);
		return into;
	}

	private static void texts(View v, List<String> into) {
		// A view that is INVISIBLE or GONE is skipped with its whole subtree; texts are trimmed
		// and blank ones left out, in depth-first order.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) into.add(t.toString().trim());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), into);
	}

	public static boolean shows(View v, String text) {
		// Matching is by substring, so 梅田店 is found inside a longer shop name.
		for (String t : texts(v)) if (t.contains(text)) return true;
		return false;
	}

	static boolean shows(Activity a, String text) {
		return shows(a.getWindow().getDecorView(), text);
	}

	/** Waits until the screen shows text and returns the screen's texts. */
	public static List<String> waitText(Activity a, String text) {
		// The text list in the failure message is taken once, when the wait starts.
		until("\"" + text + "\" on screen; shown: " + texts(a.getWindow().getDecorView()), () -> shows(a, text));
		return texts(a.getWindow().getDecorView());
	}

	/** The first shown list with rows under v, or null. */
	public static AdapterView<?> filledList(View v) {
		if (v == null || v.getVisibility() != View.VISIBLE) return null;
		// An AdapterView with no data rows is still searched as a ViewGroup, and the first match
		// in depth-first order wins.
		if (v instanceof AdapterView && data(((AdapterView<?>) v)).size() > 0) return (AdapterView<?>) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> found = filledList(((ViewGroup) v).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}

	/** Waits for a list with rows in the screen f. */
	static AdapterView<?> waitList(Fragment f) {
		until(f.getClass().getSimpleName() + " shows rows", () -> f.getView() != null && filledList(f.getView()) != null);
		return filledList(f.getView());
	}

	/** Taps the row showing text (a list row's own text). */
	public static void tapRowShowing(Fragment f, String text) {
		AdapterView<?> list = waitList(f);
		until("row " + text, () -> {
			for (int i = 0; i < list.getChildCount(); i++) if (shows(list.getChildAt(i), text)) return true;
			return false;
		});
		for (int i = 0; i < list.getChildCount(); i++)
			if (shows(list.getChildAt(i), text)) {
				// Child indexes start at the first visible row, so child 2 with first visible
				// position 4 is adapter position 6.
				int pos = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), pos, list.getItemIdAtPosition(pos));
				idle(300);
				return;
			}
	}

	/** The data rows of a list (headers and footers left out). */
	static List<Object> data(AdapterView<?> list) {
		List<Object> rows = new ArrayList<>();
		ListAdapter a = list instanceof ListView ? ((ListView) list).getAdapter() : null;
		for (int i = 0; i < list.getCount(); i++) {
			// Only ListView adapters are asked about rows, and a row is left out when it is
			// disabled and of the header or footer type; null items and View items are dropped for
			// every list.
			if (a != null && !a.isEnabled(i) && a.getItemViewType(i) == AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) continue;
			Object o = list.getItemAtPosition(i);
			if (o != null && !(o instanceof View)) rows.add(o);
		}
		return rows;
	}

	/** Taps row n of the data rows, as a user tap reaches the list's item listener. */
	static void tapRow(AdapterView<?> list, int n) {
		// n counts from 0 over the non-null, non-View items, so header views are passed over; when
		// there is no row n the test fails.
		int seen = -1;
		for (int i = 0; i < list.getCount(); i++) {
			Object o = list.getItemAtPosition(i);
			if (o == null || o instanceof View) continue;
			if (++seen == n) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				idle(300);
				return;
			}
		}
		throw new AssertionError("no row " + n);
	}

	/** Shows a screen through the activity's own navigation, as the app's buttons do. */
	static void show(TopActivity top, Fragment f) {
		top.showFragment(f);
		idle(300);
	}

	/** Scrolls row of the drum picker under root to pos and lets go, as a finger does; the drum settles there. */
	public static void drum(View root, int row, int pos) {
		ViewGroup picker = (ViewGroup) find(root, com.quanovo.libv2.view.drampicker.DrumPicker.class);
		android.widget.ScrollView drum = (android.widget.ScrollView) picker.getChildAt(row);
		// The first item of the drum's content sets the row height h, so position 30 with h of 40
		// pixels scrolls to y 1200; the ACTION_UP event then lets the drum settle as after a drag,
		// and 1000 ms of looper time covers the settling.
		int h = ((ViewGroup) drum.getChildAt(0)).getChildAt(0).getHeight();
		drum.scrollTo(0, pos * h);
		drum.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
		idle(1000);
	}

	static View find(View v, Class<?> c) {
		// Depth-first with v itself checked first; null when nothing under v is an instance of c.
		if (c.isInstance(v)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), c);
				if (f != null) return f;
			}
		return null;
	}
}
