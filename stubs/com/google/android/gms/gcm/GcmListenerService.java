/*
 * Stand-in for com.google.android.gms.gcm.GcmListenerService (Google Play services push), which
 * no package registry serves. It holds only what the app uses: a Service that hands each message
 * it is started with (the intent's extras, sender under "from") to onMessageReceived. Nothing
 * connects to a push server.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	/** Called for each received message; data holds the message's key/value pairs. */
	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
			String from = data.getString("from");
			data.remove("from");
			onMessageReceived(from, data);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
