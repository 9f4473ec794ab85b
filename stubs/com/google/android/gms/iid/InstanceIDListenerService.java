/*
 * Stand-in for com.google.android.gms.iid.InstanceIDListenerService (Google Play services push),
 * which no package registry serves. It holds only what the app uses: a Service that calls
 * onTokenRefresh when it is started.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

	/** Called when the stored token should be fetched again. */
	public void onTokenRefresh() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onTokenRefresh();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
