package at.welrefen.lindeonline.gcm;

import android.content.Intent;

public class InstanceIDListenerService extends com.google.android.gms.iid.InstanceIDListenerService
{
	private static final String TAG = InstanceIDListenerService.class.getSimpleName();

	/**
	 * Starts the registration service again.
	 */
	@Override
	public final void onTokenRefresh()
	{
		// The service reuses a non-empty stored "registration_id", so this restart fetches no new
		// token while one is stored.
		final Intent intentService = new Intent( this, RegistrationIntentService.class );
		startService( intentService );
	}
}
