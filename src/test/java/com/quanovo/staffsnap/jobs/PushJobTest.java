/*
 * Tests the receiving side of push: a message delivered as GCM delivers it becomes a notification,
 * and opening that notification makes the app acknowledge the message's pushid to the server.
 * deliver passes the intent through GCMBroadcastReceiver, then runStartedServices runs the
 * resulting GCMIntentService starts by hand, because Robolectric only records service starts.
 * serverLogs reads back what the server recorded, and PushAndShareJobTest uses it and
 * runStartedServices too.
 */
package com.quanovo.staffsnap.jobs;

import static com.quanovo.staffsnap.jobs.JobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.quanovo.staffsnap.GCMIntentService;
import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.TopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** A message shows a notification; opening it acknowledges it (the token's way to the server: PushAndShareJobTest). */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

	/** What the stand-in server kept of logs, push tokens and acks. */
	static String serverLogs() {
		try (InputStream in = new URL("http://api.staffsnap.example/standin/logs").openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Any network or read failure becomes an AssertionError, so callers need not declare
			// checked exceptions and the test fails at once.
			throw new AssertionError(e);
		}
	}

	/** Hands the intent to GCMIntentService the way GCM's receiver does. */
	static void deliver(Intent gcm) {
		Application app = RuntimeEnvironment.getApplication();
		new GCMBroadcastReceiver().onReceive(app, gcm);
		runStartedServices();
	}

	/** Runs the GCMIntentService starts asked for so far (a start's registration too), oldest first, as Android does. */
	static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		// Drains Robolectric's queue of started services in order; starts for any other component
		// are taken off the queue without running.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;)
			if (new ComponentName(app, GCMIntentService.class).equals(started.getComponent()))
				Robolectric.buildIntentService(GCMIntentService.class, started).create().get().onStartCommand(started, 0, 1);
	}

	@Test
	public void messageNotifiesAndOpeningAcknowledges() {
		Application app = RuntimeEnvironment.getApplication();
		top(); // the first start switches push messages on
		// Reports this package's process as cached to the shadow ActivityManager before the
		// message arrives, so the app looks like it is in the background.
		ActivityManager.RunningAppProcessInfo me = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		me.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(me));
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "春の新作が入荷しました")
				.putExtra("pushid", "p-message-7"));

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up under id 0.
		until("notification", () -> shadowOf(nm).getNotification(0) != null);
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals(app.getString(R.string.notification_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("春の新作が入荷しました", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The content intent's saved Intent is what tapping the notification would launch, so
		// starting TopActivity with it reproduces opening the notification.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		buildTop(open).setup();
		// The ack path carries the pushid sent above, which ties the acknowledgement to this
		// message.
		until("ack at the server", () -> serverLogs().contains("push/ack/p-message-7"));
	}
}
