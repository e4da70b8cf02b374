/*
 * Checks on-screen fit at a 360×640 dp screen with native graphics, so text measurement and layout
 * follow real drawing. Each test walks from TopActivity to a screen through JobsSupport helpers,
 * waits for its content, then asserts with the helpers below. fits compares a TextView's measured
 * text with its inner width; logoBesideTitle waits for a header to lay out, then checks its title
 * fits and clears the logo. aboveTabBar compares a view's bottom with the tab bar's top in window
 * coordinates; tap sends a real down-and-up through the activity window, so whatever lies on top
 * at that point receives it.
 */
package com.quanovo.staffsnap.screens;

import static com.quanovo.staffsnap.jobs.JobsSupport.click;
import static com.quanovo.staffsnap.jobs.JobsSupport.drum;
import static com.quanovo.staffsnap.jobs.JobsSupport.filledList;
import static com.quanovo.staffsnap.jobs.JobsSupport.idle;
import static com.quanovo.staffsnap.jobs.JobsSupport.shows;
import static com.quanovo.staffsnap.jobs.JobsSupport.tapRowShowing;
import static com.quanovo.staffsnap.jobs.JobsSupport.top;
import static com.quanovo.staffsnap.jobs.JobsSupport.until;
import static com.quanovo.staffsnap.jobs.JobsSupport.waitScreen;
import static com.quanovo.staffsnap.jobs.JobsSupport.waitText;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.staffsnap.FeatureTabSwipeFragment;
import com.quanovo.staffsnap.FindByCoordinateFragment;
import com.quanovo.staffsnap.FindByItemFragment;
import com.quanovo.staffsnap.FindItemListFragment;
import com.quanovo.staffsnap.FindMenuFragment;
import com.quanovo.staffsnap.NewsDetailFragment;
import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.SnapGridFragment;
import com.quanovo.staffsnap.SnapTabSwipeFragment;
import com.quanovo.staffsnap.StylingGridFragment;
import com.quanovo.staffsnap.StylingSearchFragment;
import com.quanovo.staffsnap.TopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The FIND buttons and the FEATURE tab's titles on the run's screen size, under TopActivity's tab bar (text measured as drawn);
 * the weather page's temperatures, headers with a logo and a title, and the styling grid's rows.
 */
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
		// Reset is checked before leaving for the colour list, while the by-item screen is shown.
		aboveTabBar(top, byItem, R.id.find_by_item_reset);
		click(byItem.getView().findViewById(R.id.find_by_item_color_row));
		Fragment colours = waitScreen(top, FindItemListFragment.class);
		aboveTabBar(top, colours, R.id.find_item_reset_button);
		// tapRowShowing picks the row showing that colour's name.
		tapRowShowing(colours, "ホワイト系");
		// tap, not click, so OK only works if it is the view on top at its own centre in the
		// window.
		tap(top, colours.getView().findViewById(R.id.find_item_ok_button));
		waitScreen(top, FindByItemFragment.class);
		waitText(top, "ホワイト系");
		tap(top, byItem.getView().findViewById(R.id.find_by_item_go));
		waitScreen(top, SnapGridFragment.class);

		// Two pops leave the grid and the by-item screen and return to the FIND menu.
		top.getSupportFragmentManager().popBackStack();
		top.getSupportFragmentManager().popBackStack();
		click(waitScreen(top, FindMenuFragment.class).getView().findViewById(R.id.find_menu_coordinate));
		Fragment coordinate = waitScreen(top, FindByCoordinateFragment.class);
		// The coordinate screen reuses the by-item screen's reset and go ids.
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
		// The server's tabs are added after the built-in ones; once its title shows, a pause lets
		// layout settle before measuring.
		idle(300);
		// The indicator's first child holds one TextView per tab.
		ViewGroup tabs = (ViewGroup) indicator.getChildAt(0);
		for (int i = 0; i < tabs.getChildCount(); i++) fits((TextView) tabs.getChildAt(i));
	}

	/** SNAP tab, Weather, with an area chosen and tomorrow's icon touched: the top panel's temperatures and differences show whole. */
	@Test
	public void weatherTopTemperaturesFit() {
		// A stored area name and coordinates, written before TopActivity starts, let the page load
		// a forecast for that area.
		AppSettingManager s = new AppSettingManager(RuntimeEnvironment.getApplication());
		s.setString("weather_location_name", "東京都渋谷区");
		s.setString("weather_location_lat", "35.664");
		s.setString("weather_location_lng", "139.698");
		SnapTabSwipeFragment tab = waitScreen(top(), SnapTabSwipeFragment.class);
		tab.switchToSnapTab(SnapTabSwipeFragment.TAB_WEATHER);
		until("forecast", () -> tab.getView().findViewById(R.id.fragment_snap_weather_base) != null
				&& tab.getView().findViewById(R.id.fragment_snap_weather_base).isShown());
		View page = tab.getView(), tomorrow = page.findViewById(R.id.fragment_snap_weather_2).findViewById(R.id.list_row_week_weather_weater_icon);
		TextView diff = (TextView) page.findViewById(R.id.fragment_snap_weather_max_temp_diff);
		// The touch is re-sent on every poll while the difference is empty, and the loop ends only
		// once it has text and no layout is pending, so the widths measured below are final.
		until("tomorrow on top", () -> { // a refresh that ends later shows today again
			if (diff.length() == 0) tomorrow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			return diff.length() > 0 && !diff.isLayoutRequested();
		});
		for (int id : new int[] { R.id.fragment_snap_weather_max_temp, R.id.fragment_snap_weather_max_temp_diff,
				R.id.fragment_snap_weather_min_temp, R.id.fragment_snap_weather_min_temp_diff })
			fits((TextView) page.findViewById(id));
	}

	/** The start's info popup, 見る: the news detail's header shows its logo and its title. */
	@Test
	public void newsDetailHeaderShowsLogoAndTitle() {
		logoBesideTitle(waitScreen(top(R.id.dialog_button_positive), NewsDetailFragment.class));
	}

	/** Side menu, styling search by a brand: the results' header shows its logo and its title; no row shows a third cell. */
	@Test
	public void stylingSearchResultsShowTitleAndTwoCellRows() {
		TopActivity top = top();
		click(waitScreen(top, SnapTabSwipeFragment.class).getView().findViewById(R.id.header_button_menu));
		click(top.findViewById(R.id.fragment_setting_row_styling_search));
		Fragment search = waitScreen(top, StylingSearchFragment.class);
		click(((ViewGroup) search.getView().findViewById(R.id.fragment_search_group)).getChildAt(1)); // the brand
		// Waits until the latest dialog is the one with the drum picker, since other dialogs may
		// have shown before it.
		until("brand picker", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choices_drum_picker) != null);
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		drum(picker.getWindow().getDecorView(), 0, 1);
		click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
		click(search.getView().findViewById(R.id.fragment_search_button_submit));
		Fragment grid = waitScreen(top, StylingGridFragment.class);
		logoBesideTitle(grid);
		until("rows", () -> filledList(grid.getView()) != null && filledList(grid.getView()).getChildCount() > 0);
		ViewGroup list = filledList(grid.getView());
		for (int i = 0; i < list.getChildCount(); i++) {
			// Two-cell rows leave the third cell absent, hidden or without background; any of the
			// three passes.
			View third = list.getChildAt(i).findViewById(R.id.grid_cell_simple_photo_image_layer3);
			assertTrue("row " + i + ": a grey third cell", third == null || !third.isShown() || third.getBackground() == null);
		}
	}

	/** t's text is drawn whole: it fits t's width. */
	static void fits(TextView t) {
		// measureText gives the width of the whole string drawn on one line; room excludes
		// compound paddings, e.g. 58.5 px of text in a 120 px view with 8 px padding each side
		// fits, as 58.5 ≤ 104.
		float text = t.getPaint().measureText(t.getText().toString());
		int room = t.getWidth() - t.getTotalPaddingLeft() - t.getTotalPaddingRight();
		assertTrue(t.getText() + ": " + text + " px in " + room, t.isShown() && text <= room);
	}

	/** The header of f shows its logo and, whole and clear of it, its title. */
	static void logoBesideTitle(Fragment f) {
		View logo = f.getView().findViewById(R.id.header_image_info);
		TextView title = (TextView) f.getView().findViewById(R.id.header_text_title);
		// Text, a width and no pending layout are all required so fits and the rects below see
		// final geometry.
		until("the header laid out", () -> title.length() > 0 && title.getWidth() > 0 && !title.isLayoutRequested());
		fits(title);
		Rect l = new Rect(), t = new Rect();
		// getGlobalVisibleRect returns false for a view not visible on screen, failing the
		// assertion; rects that only share an edge do not count as intersecting.
		boolean shown = logo.getGlobalVisibleRect(l) && title.getGlobalVisibleRect(t);
		assertTrue("logo " + l + ", title " + t, shown && !Rect.intersects(l, t));
	}

	/**
	 * The view's bottom is its window y plus its height, e.g. y 1100 and height 96 end at 1196,
	 * which fails under a bar starting at 1180; the view must also be shown.
	 */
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
		// The centre in window coordinates, e.g. a 200×80 view at (40, 900) gives (140, 940).
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// DOWN and UP share down time t and UP comes 50 ms later, so they form one short tap; the
		// pause after lets the click handler and any transaction run.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(300);
	}
}
