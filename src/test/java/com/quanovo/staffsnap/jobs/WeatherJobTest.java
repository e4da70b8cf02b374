/*
 * Drives the SNAP tab's weather page end to end. weatherPage opens the weather tab, waits for the
 * weather-type dialog and returns the SnapWeatherFragment's view. dialog reports that dialog only
 * while it shows, and text reads one TextView. The GPS test gives the shadow LocationManager a
 * last known fix before TopActivity starts, chooses GPS, and checks the area, both days'
 * temperatures and the snaps behind tomorrow's icon. The area test chooses area search, replays
 * the started intent as a SubActivity, searches and picks a place, then restarts TopActivity and
 * waits for the page to show that place.
 */
package com.quanovo.staffsnap.jobs;

import static com.quanovo.staffsnap.jobs.JobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.SnapDetailFragment;
import com.quanovo.staffsnap.SnapTabSwipeFragment;
import com.quanovo.staffsnap.SubActivity;
import com.quanovo.staffsnap.TopActivity;
import com.quanovo.staffsnap.WeatherAreaSelectFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The SNAP tab's weather page, its area from GPS or from a place search, and its snaps. */
@RunWith(RobolectricTestRunner.class)
public class WeatherJobTest {

	/**
	 * Returns the page while the dialog still covers it, since callers pick a type from the dialog
	 * next; throws AssertionError when no child fragment of the swipe tab has that simple class
	 * name.
	 */
	static View weatherPage(TopActivity top) {
		SnapTabSwipeFragment tab = waitScreen(top, SnapTabSwipeFragment.class);
		tab.switchToSnapTab(SnapTabSwipeFragment.TAB_WEATHER);
		until("weather type dialog", () -> dialog(top) != null);
		for (android.support.v4.app.Fragment f : tab.getChildFragmentManager().getFragments())
			if (f.getClass().getSimpleName().equals("SnapWeatherFragment")) return f.getView();
		throw new AssertionError("no weather page");
	}

	/**
	 * Null unless the fragment exists, its Dialog exists and it is showing, so until can poll this
	 * and callers can chain getDialog() on a non-null result.
	 */
	static DialogFragment dialog(TopActivity top) {
		DialogFragment d = (DialogFragment) top.getSupportFragmentManager().findFragmentByTag("SelectWeatherTypeDialog");
		return d != null && d.getDialog() != null && d.getDialog().isShowing() ? d : null;
	}

	/**
	 * findViewById searches only page's subtree, so passing one day's row reads that day's field;
	 * the id must name a TextView.
	 */
	static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** GPS: the place of the device's fix names the area; its forecast and the snaps of its weather show. */
	@Test
	public void gpsAreaShowsForecastAndWeatherSnaps() {
		Context c = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled and a fix with the current time is set before the activity
		// starts and before GPS is chosen, so a last known location is already there when the app
		// asks.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.664);
		fix.setLongitude(139.698);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		TopActivity top = top();
		View page = weatherPage(top);
		click(dialog(top).getDialog().findViewById(R.id.dialog_select_weather_type_gps));

		// fragment_snap_weather_1 and _2 are today's and tomorrow's rows; the forecast loads
		// asynchronously, so the wait needs today's row shown with a non-empty maximum.
		View today = page.findViewById(R.id.fragment_snap_weather_1), tomorrow = page.findViewById(R.id.fragment_snap_weather_2);
		until("forecast", () -> today.isShown() && text(today, R.id.fragment_snap_weather_max_temp).length() > 0);
		assertEquals("東京都渋谷区", text(page, R.id.fragment_snap_weather_area_name));
		assertEquals("19℃", text(today, R.id.fragment_snap_weather_max_temp));
		assertEquals("16℃", text(tomorrow, R.id.fragment_snap_weather_max_temp));
		// The differences are tomorrow against today: 16 − 19 = −3 for the maximum.
		assertEquals(" [-3℃]", text(tomorrow, R.id.fragment_snap_weather_max_temp_diff));
		assertEquals(" [-1℃]", text(tomorrow, R.id.fragment_snap_weather_min_temp_diff));

		// tomorrow is cloudy: its snaps are the cloudy-weather ones (304: 8 likes, 306: 15 likes)
		View icon = tomorrow.findViewById(R.id.list_row_week_weather_weater_icon);
		View thumb = page.findViewById(R.id.weather_thumbnail_image1);
		until("today's snaps", () -> thumb.isShown() && thumb.hasOnClickListeners());
		// Today's listener is kept so the next wait can tell when the thumbnail is rebound to
		// tomorrow's snaps, which installs a different listener object.
		View.OnClickListener todays = org.robolectric.Shadows.shadowOf(thumb).getOnClickListener();
		// A lone ACTION_DOWN at (1, 1) inside the icon selects tomorrow; no ACTION_UP is sent.
		icon.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		until("tomorrow's snaps", () -> org.robolectric.Shadows.shadowOf(thumb).getOnClickListener() != todays);
		click(thumb);
		SnapDetailFragment detail = waitScreen(top, SnapDetailFragment.class);
		android.support.v4.view.ViewPager pager = ((com.handmark.pulltorefresh.extras.viewpager.PullToRefreshViewPager) detail.getView()
				.findViewById(R.id.fragment_snap_detail_viewpager)).getRefreshableView();
		// currentPage from SnapJobsTest gives the pager's shown page; the like count is read there
		// once it is visible and filled.
		until("the page shown", () -> SnapJobsTest.currentPage(pager) != null);
		TextView likes = (TextView) SnapJobsTest.currentPage(pager).findViewById(R.id.detail_like_count);
		until("like count", () -> likes.isShown() && likes.getText().length() > 0);
		// other tests may have liked one of them since (one like each at most)
		assertTrue(likes.getText().toString(), List.of("8", "9", "15", "16").contains(likes.getText().toString()));
	}

	/** Area: the place search in WeatherAreaSelectFragment (SubActivity) picks the area the page then shows. */
	@Test
	public void areaSearchPicksTheArea() {
		ActivityController<TopActivity> ctl = buildTop(null);
		top();
		// Keeping ctl lets the test pause and stop TopActivity while SubActivity runs, then
		// restart and resume it as on returning.
		TopActivity top = focused(ctl.setup().get());
		View page = weatherPage(top);
		click(dialog(top).getDialog().findViewById(R.id.dialog_select_weather_type_area));
		// Choosing area search starts SubActivity with the fragment's simple class name under
		// extras_fragment_name; that same intent builds the SubActivity below.
		Intent i = shadowOf(top).getNextStartedActivity();
		assertEquals(WeatherAreaSelectFragment.class.getSimpleName(), i.getStringExtra("extras_fragment_name"));
		ctl.pause().stop();

		SubActivity sub = Robolectric.buildActivity(SubActivity.class, i).setup().get();
		WeatherAreaSelectFragment select = waitScreen(sub, WeatherAreaSelectFragment.class);
		EditText box = (EditText) select.getView().findViewById(R.id.header_search_box);
		// Robolectric's getCurrentFocus answers only what a test sets, so the box is made the
		// current focus before the search action.
		shadowOf(sub).setCurrentFocus(box);
		box.setText("大阪");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView list = (ListView) select.getView().findViewById(R.id.fragment_weather_area_list);
		until("places", () -> list.getCount() > 0);
		assertEquals("大阪府大阪市", list.getItemAtPosition(0));
		// Row 0 is the first place found; SubActivity finishing marks the choice made.
		list.performItemClick(null, 0, 0);
		until("area screen closed", sub::isFinishing);

		ctl.restart().resume();
		// Both the area name and Osaka's maximum are awaited, since the resumed page refreshes
		// them asynchronously.
		until("Osaka forecast", () -> text(page, R.id.fragment_snap_weather_area_name).equals("大阪府大阪市")
				&& text(page.findViewById(R.id.fragment_snap_weather_1), R.id.fragment_snap_weather_max_temp).equals("17℃"));
	}
}
