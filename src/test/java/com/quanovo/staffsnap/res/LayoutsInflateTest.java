package com.quanovo.staffsnap.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quanovo.libv2.view.SideSlideLayout;
import com.quanovo.staffsnap.R;

/**
 * Every activity_/dialog_/list_/group_/pager_/search_ layout inflates with the app's theme, and
 * TopActivity's shell holds what TopActivity.onCreate looks up.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

	private static final String[] PREFIXES = {"activity_", "dialog_", "list_", "group_", "pager_", "search_"};

	@Test
	public void everyLayoutInflates() throws Exception {
		List<String> failed = new ArrayList<String>();
		int count = 0;
		for (Field f : R.layout.class.getFields()) {
			if (!isOurs(f.getName())) {
				continue;
			}
			count++;
			// A fresh activity each time: a layout with a <fragment> can be inflated only once per
			// activity.
			FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
			FrameLayout parent = new FrameLayout(activity);
			try {
				View v = LayoutInflater.from(activity).inflate(f.getInt(null), parent, false);
				assertNotNull(f.getName(), v);
			} catch (Throwable t) {
				failed.add(f.getName() + ": " + t);
			}
		}
		assertTrue("no layouts found", count >= 60);
		assertTrue(failed.toString(), failed.isEmpty());
	}

	@Test
	public void topShellHoldsSideMenuTabsAndDrawer() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.setContentView(R.layout.activity_top);

		// TopActivity casts the side menu fragment to SettingFragment and slides by its fixed width.
		Fragment menu = activity.getSupportFragmentManager().findFragmentById(R.id.activity_side_menu);
		assertEquals("com.quanovo.staffsnap.SettingFragment", menu.getClass().getName());
		ViewGroup side = (ViewGroup) activity.findViewById(R.id.activity_side_menu);
		assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.side_menu_width), side.getLayoutParams().width);

		assertTrue(activity.findViewById(R.id.menu_content_side_slide_layout) instanceof SideSlideLayout);
		SideSlideLayout ssl = (SideSlideLayout) activity.findViewById(R.id.menu_content_side_slide_layout);
		assertNotNull(ssl.findViewById(R.id.content));
		int[] menus = {R.id.menu1, R.id.menu2, R.id.menu3, R.id.menu4};
		int[] news = {R.id.new1, R.id.new2, R.id.new3, R.id.new4};
		for (int i = 0; i < menus.length; i++) {
			assertTrue(ssl.findViewById(menus[i]) instanceof ToggleButton);
			assertTrue(ssl.findViewById(news[i]) instanceof ViewGroup);
		}
		assertTrue(activity.findViewById(R.id.new3).findViewById(R.id.new_count3) instanceof TextView);

		// The submenu drawer opens and closes when the code clicks its handle.
		SlidingDrawer drawer = (SlidingDrawer) activity.findViewById(R.id.slidingdrawer);
		assertTrue(activity.findViewById(R.id.activity_submenu_group) instanceof ViewGroup);
		drawer.animateOpen();
		drawer.close();
		assertTrue(!drawer.isOpened());
		activity.findViewById(R.id.handle).performClick();
		assertTrue(drawer.isOpened() || drawer.isMoving());
	}

	private static boolean isOurs(String name) {
		for (String p : PREFIXES) {
			if (name.startsWith(p)) {
				return true;
			}
		}
		return false;
	}
}
