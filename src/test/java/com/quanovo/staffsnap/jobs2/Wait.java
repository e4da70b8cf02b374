package com.quanovo.staffsnap.jobs2;

import java.util.concurrent.Executors;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.SnapTabSwipeFragment;
import com.quanovo.staffsnap.TopActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Runs the main looper while the app's request threads answer; finds texts on screen. */
final class Wait {
	private Wait() {}

	/** TopActivity after the first start (gender and list view already chosen). */
	static TopActivity top() {
		StandInServer.ensureStarted();
		RuntimeEnvironment.getApplication().getSharedPreferences("setting_pref", Context.MODE_PRIVATE).edit()
				.putString("preference_gender_tag", "all").putString("display_mode", "list")
				.putBoolean("did_show_setting_highlight_dialog", true).commit();
		// TopActivity's location wait (up to 33 s) would hold the shared serial AsyncTask queue for later tests
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
		return focus(Robolectric.buildActivity(TopActivity.class).setup().get());
	}

	/**
	 * Robolectric's ShadowActivity answers getCurrentFocus() only with what a test set, and the SNAP
	 * tab reads it when it is left: the focus goes where the tab's own onPause puts it.
	 */
	static TopActivity focus(TopActivity top) {
		SnapTabSwipeFragment tab = screen(top, SnapTabSwipeFragment.class);
		shadowOf(top).setCurrentFocus(tab.getView().findViewById(R.id.header_focus_dummy));
		return top;
	}

	/** Runs the main looper until cond holds; fails after about 20 s. */
	static void until(String what, BooleanSupplier cond) {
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

	static void idle(long ms) {
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the activity's content area shows a screen of class c with its view. */
	@SuppressWarnings("unchecked")
	static <T extends Fragment> T screen(FragmentActivity a, Class<T> c) {
		until(c.getSimpleName() + " shown", () -> {
			Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.content);
			return c.isInstance(f) && f.getView() != null;
		});
		return (T) a.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	static void click(View v) {
		if (v == null || !v.isShown()) throw new AssertionError("not shown: " + v);
		v.performClick();
		idle(300);
	}

	static boolean shows(View v, String text) {
		if (v == null || v.getVisibility() != View.VISIBLE) return false;
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	static void text(Activity a, String text) {
		until("\"" + text + "\" on screen", () -> shows(a.getWindow().getDecorView(), text));
	}

	/** Scrolls row of the drum picker under root to pos and lets go, as a finger does; the drum settles there. */
	static void drum(View root, int row, int pos) {
		ViewGroup picker = (ViewGroup) find(root, com.quanovo.libv2.view.drampicker.DrumPicker.class);
		android.widget.ScrollView drum = (android.widget.ScrollView) picker.getChildAt(row);
		int h = ((ViewGroup) drum.getChildAt(0)).getChildAt(0).getHeight();
		drum.scrollTo(0, pos * h);
		drum.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
		idle(1000);
	}

	static View find(View v, Class<?> c) {
		if (c.isInstance(v)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), c);
				if (f != null) return f;
			}
		return null;
	}
}
