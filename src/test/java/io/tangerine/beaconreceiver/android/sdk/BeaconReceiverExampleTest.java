/*
 * Feeds one hand-built BLE advertising record through Robolectric's shadow Bluetooth adapter into
 * BeaconReceiverController. It checks the enter action that comes back and the beacon log kept by
 * StandInServer. The service is created in-process and its binder is registered for bindService.
 * The controller is then initialized and started, and the test waits for the scan callback the
 * controller registers on the adapter. The listener puts every event-ID onEnterAction on a
 * blocking queue, and the test polls that queue while it repeats the scan.
 */
package io.tangerine.beaconreceiver.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import io.tangerine.beaconreceiver.android.sdk.application.ActionType;
import io.tangerine.beaconreceiver.android.sdk.application.BeaconReceiverController;
import io.tangerine.beaconreceiver.android.sdk.application.BeaconReceiverListener;
import io.tangerine.beaconreceiver.android.sdk.application.ErrorType;
import io.tangerine.beaconreceiver.android.sdk.application.HandsetId;
import io.tangerine.beaconreceiver.android.sdk.application.LocationManager;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconReceiverService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** README's example: a scan record of a beacon in the server's action list leads to onEnterAction. */
@RunWith(RobolectricTestRunner.class)
public class BeaconReceiverExampleTest {

	/**
	 * A blocking queue carries events from whichever thread calls the listener to the test thread,
	 * which polls it with a timeout.
	 */
	private final BlockingQueue<Object[]> enter = new LinkedBlockingQueue<>();

	private final BeaconReceiverListener listener = new BeaconReceiverListener() {
		// Only this overload is recorded. The other callbacks ignore what they get, so only an
		// event-ID enter action can end the wait below.
		public void onEnterAction(String eventID, HashMap params) { enter.add(new Object[] { eventID, params }); }
		public void onEnterAction(String title, String description, Bitmap bitmap, Integer actionId) { }
		public void onExitAction(String eventID, HashMap params) { }
		public void onExitAction(String title, String description, Bitmap bitmap, Integer actionId) { }
		public void onError(ErrorType errorType, String errorMessage) { }
	};

	@Test
	public void listedBeaconScannedNearGivesEnterActionWithDetailAndImageAndLogsIt() throws Exception {
		StandInServer.ensureStarted();
		Application app = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		// The service runs in the app's process; Robolectric hands its binder to bindService.
		BeaconReceiverService service = Robolectric.setupService(BeaconReceiverService.class);
		// From here on, bindService for this component connects to the service built above instead
		// of creating a new one.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconReceiverService.class),
				service.onBind(new Intent(app, BeaconReceiverService.class)));

		BeaconReceiverController controller = new BeaconReceiverController(app, listener);
		controller.setHandsetIdMode(HandsetId.Type.Guid);
		// Always answers the same longitude and latitude.
		controller.setLocationManager(new LocationManager() {
			public double getLongitude() { return 139.7005; }
			public double getLatitude() { return 35.6595; }
		});
		controller.initialize(1, 1, ActionType.All.getId());
		// Runs what initialize posted to the main looper before scanning starts.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.startScanning());

		long until = System.currentTimeMillis() + 20000;
		// Waits at most 20 s of real time for a callback to be registered on the shadow adapter.
		while (shadowOf(adapter).getLeScanCallbacks().isEmpty() && System.currentTimeMillis() < until) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Takes the first registered callback. If none was registered before the deadline,
		// iterator().next() throws NoSuchElementException.
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getLeScanCallbacks().iterator().next();
		// iBeacon b9407f30-f5f8-466e-aff9-25556b57fe6d, major 1, minor 1, measured power -59; rssi -49 is NEAR (0.32 m).
		byte[] record = new byte[] { 0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15,
				(byte) 0xb9, 0x40, 0x7f, 0x30, (byte) 0xf5, (byte) 0xf8, 0x46, 0x6e, (byte) 0xaf, (byte) 0xf9, 0x25, 0x55, 0x6b, 0x57, (byte) 0xfe, 0x6d,
				0x00, 0x01, 0x00, 0x01, (byte) 0xc5, 0x00 };
		Object[] got = null;
		// Each round delivers the record again and then waits up to 250 ms for an enter action, so
		// at most 40 rounds take about 10 s.
		for (int i = 0; i < 40 && got == null; i++) {
			scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -49, record);
			got = enter.poll(250, TimeUnit.MILLISECONDS);
		}
		assertNotNull("no onEnterAction", got);
		assertEquals("welcome", got[0]);
		HashMap<?, ?> params = (HashMap<?, ?>) got[1];
		assertEquals("ようこそ", params.get("displayTitle"));
		assertEquals("NAVY HARBOR 渋谷店へようこそ", params.get("displayText"));
		assertEquals("11", params.get("actionID"));
		// The action's image arrives as a decoded Bitmap inside params.
		assertTrue(params.get("image") instanceof Bitmap);

		// The beacon log goes out on its own thread: the stand-in lists what it kept.
		String kept = "";
		// Polls up to 50 times 100 ms. The "\\A" delimiter makes next() return the whole response
		// body as one token.
		for (int i = 0; i < 50 && !kept.contains("SetLogBeacon"); i++) {
			Thread.sleep(100);
			HttpURLConnection logs = (HttpURLConnection) new URL("http://api.staffsnap.example/standin/logs").openConnection();
			kept = new Scanner(logs.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		}
		assertTrue(kept.contains("SetLogBeacon"));
	}
}
