// Stand-in for com.google.android.gcm.GCMRegistrar of the GCM client library (not served by Maven
// Central): keeps the registration id and the "registered on server" mark in the app's preferences.
// Google's push service can't be had here: register answers as it does, with a new registration id
// sent as a REGISTRATION intent to the app's receiver (the manifest's GCMBroadcastReceiver).
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";
	private static final String KEY_ON_SERVER = "onServer";

	private GCMRegistrar() {}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Every device can reach this stand-in service. */
	public static void checkDevice(Context context) {
	}

	/** Not checked: Android finds the manifest's receiver for the intents or drops them. */
	public static void checkManifest(Context context) {
	}

	public static void register(Context context, String... senderIds) {
		context.sendBroadcast(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).setPackage(context.getPackageName())
				.addCategory(context.getPackageName()).putExtra("registration_id", UUID.randomUUID().toString()));
	}

	/** "" when not registered. */
	public static String getRegistrationId(Context context) {
		// Unlike the library, the stored id is kept when the app's version changes.
		return prefs(context).getString(KEY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		prefs(context).edit().putString(KEY_REG_ID, registrationId).remove(KEY_ON_SERVER).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		// The flag never expires here; the library's lapses once its lifespan, a week by default,
		// has passed.
		return prefs(context).getBoolean(KEY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
	}
}
