/*
 * Inflates every layout found by reflection on R.layout, each into a FrameLayout of a freshly
 * set-up FragmentActivity, and gathers every failure with its field name so one run reports all of
 * them. activity_top is checked instead by creating TopActivity and finding a SettingFragment in
 * the side menu slot.
 */
package com.quanovo.staffsnap.res;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.SettingFragment;
import com.quanovo.staffsnap.TopActivity;

/** Every layout inflates with the app's theme; activity_top, with its side menu, in TopActivity itself. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

	@Test
	public void everyLayoutInflates() throws Exception {
		List<String> failed = new ArrayList<String>();
		// R.layout's public static int fields are the layout ids; getInt(null) reads each one as a
		// static.
		for (Field f : R.layout.class.getFields()) {
			try {
				if (f.getInt(null) == R.layout.activity_top) {
					TopActivity top = Robolectric.buildActivity(TopActivity.class).create().get();
					assertTrue(top.getSupportFragmentManager().findFragmentById(R.id.activity_side_menu) instanceof SettingFragment);
					continue;
				}
				// A fresh activity each time: a layout with a <fragment> inflates once per activity.
				FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
				LayoutInflater.from(activity).inflate(f.getInt(null), new FrameLayout(activity), true);
			} catch (Throwable t) {
				// Catching Throwable records Errors from inflation too, and the loop goes on to
				// the next layout.
				failed.add(f.getName() + ": " + t);
			}
		}
		// Guards against reflection finding few fields, which would let the empty-failure check
		// pass with nothing inflated.
		assertTrue("no layouts found", R.layout.class.getFields().length >= 122);
		assertTrue(failed.toString(), failed.isEmpty());
	}
}
