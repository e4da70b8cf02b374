package com.quanovo.staffsnap.jobs2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.SnapTabSwipeFragment;
import com.quanovo.staffsnap.TopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherJobTest {
	static void idle(long ms) {
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	@Test
	public void gps() {
		StandInServer.ensureStarted();
		Context c = RuntimeEnvironment.getApplication();
		c.getSharedPreferences("setting_pref", Context.MODE_PRIVATE).edit()
				.putString("preference_gender_tag", "all").putString("display_mode", "list")
				.putBoolean("did_show_setting_highlight_dialog", true).commit();
		LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(35.664); l.setLongitude(139.698); l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
		idle(3000);
		SnapTabSwipeFragment tab = (SnapTabSwipeFragment) top.getSupportFragmentManager().findFragmentById(R.id.content);
		tab.switchToSnapTab("Weather");
		idle(3000);
		DialogFragment d = (DialogFragment) top.getSupportFragmentManager().findFragmentByTag("SelectWeatherTypeDialog");
		System.out.println("dialog " + d + " gps " + lm.isProviderEnabled(LocationManager.GPS_PROVIDER) + " " + lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
		d.getDialog().findViewById(R.id.dialog_select_weather_type_gps).performClick();
		idle(15000);
		System.out.println(c.getSharedPreferences("setting_pref", 0).getAll());
	}
}
