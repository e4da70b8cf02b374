// Stand-in for com.google.android.gcm.GCMBroadcastReceiver of the GCM client library (not served by
// Maven Central), the receiver the manifest names: it hands each registration or message intent to
// the app's GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		// No wake lock is held while the service runs, unlike the library's receiver.
		context.startService(intent);
	}
}
