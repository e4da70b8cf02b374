package com.quanovo.staffsnap.screens;

import static com.quanovo.staffsnap.jobs.JobsSupport.click;
import static com.quanovo.staffsnap.jobs.JobsSupport.idle;
import static com.quanovo.staffsnap.jobs.JobsSupport.shows;
import static com.quanovo.staffsnap.jobs.JobsSupport.tapRowShowing;
import static com.quanovo.staffsnap.jobs.JobsSupport.top;
import static com.quanovo.staffsnap.jobs.JobsSupport.until;
import static com.quanovo.staffsnap.jobs.JobsSupport.waitScreen;
import static com.quanovo.staffsnap.jobs.JobsSupport.waitText;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanovo.staffsnap.FeatureTabSwipeFragment;
import com.quanovo.staffsnap.FindByCoordinateFragment;
import com.quanovo.staffsnap.FindByItemFragment;
import com.quanovo.staffsnap.FindItemListFragment;
import com.quanovo.staffsnap.FindMenuFragment;
import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.SnapGridFragment;
import com.quanovo.staffsnap.TopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The FIND buttons and the FEATURE tab's titles on the run's screen size, under TopActivity's tab bar (text measured as drawn). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LayoutFitTest {

	/** FIND by item: a colour's OK and then GO, tapped where they show, search; Reset and the coordinate screen's buttons clear the tab bar too. */
	@Test
	public void findButtonsLieAboveTheTabBar() {
		TopActivity top = top();
		click(top.findViewById(R.id.menu1));
		click(waitScreen(top, FindMenuFragment.class).getView().findViewById(R.id.find_menu_item));
		Fragment byItem = waitScreen(top, FindByItemFragment.class);
		aboveTabBar(top, byItem, R.id.find_by_item_reset);
		click(byItem.getView().findViewById(R.id.find_by_item_color_row));
		Fragment colours = waitScreen(top, FindItemListFragment.class);
		aboveTabBar(top, colours, R.id.find_item_reset_button);
		tapRowShowing(colours, "ホワイト系");
		tap(top, colours.getView().findViewById(R.id.find_item_ok_button));
		waitScreen(top, FindByItemFragment.class);
		waitText(top, "ホワイト系");
		tap(top, byItem.getView().findViewById(R.id.find_by_item_go));
		waitScreen(top, SnapGridFragment.class);

		top.getSupportFragmentManager().popBackStack();
		top.getSupportFragmentManager().popBackStack();
		click(waitScreen(top, FindMenuFragment.class).getView().findViewById(R.id.find_menu_coordinate));
		Fragment coordinate = waitScreen(top, FindByCoordinateFragment.class);
		aboveTabBar(top, coordinate, R.id.find_by_item_reset);
		aboveTabBar(top, coordinate, R.id.find_by_item_go);
	}

	/** FEATURE tab: every tab's title, the server's included, fits its tab. */
	@Test
	public void featureTabTitlesFit() {
		TopActivity top = top();
		click(top.findViewById(R.id.menu3));
		ViewGroup indicator = (ViewGroup) waitScreen(top, FeatureTabSwipeFragment.class).getView().findViewById(R.id.indicator);
		until("the server's tabs", () -> shows(indicator, "ニュース"));
		idle(300);
		ViewGroup tabs = (ViewGroup) indicator.getChildAt(0);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			TextView tab = (TextView) tabs.getChildAt(i);
			float title = tab.getPaint().measureText(tab.getText().toString());
			int room = tab.getWidth() - tab.getTotalPaddingLeft() - tab.getTotalPaddingRight();
			assertTrue(tab.getText() + ": " + title + " px in " + room, title <= room);
		}
	}

	static void aboveTabBar(TopActivity top, Fragment f, int id) {
		int[] button = new int[2], bar = new int[2];
		View v = f.getView().findViewById(id);
		v.getLocationInWindow(button);
		top.findViewById(R.id.tab_menu).getLocationInWindow(bar);
		assertTrue(v.getResources().getResourceEntryName(id) + " ends at " + (button[1] + v.getHeight()) + ", the tab bar starts at " + bar[1],
				v.isShown() && button[1] + v.getHeight() <= bar[1]);
	}

	/** A finger's tap at the middle of v, through the window as the screen delivers it. */
	static void tap(Activity a, View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(300);
	}
}
