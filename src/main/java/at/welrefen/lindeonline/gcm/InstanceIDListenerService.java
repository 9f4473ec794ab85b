package at.welrefen.lindeonline.gcm;

import android.content.Intent;

import com.google.android.gms.iid.b;

public class InstanceIDListenerService extends b
{
	private static final String TAG = InstanceIDListenerService.class.getSimpleName();

	/**
	 * Starts the registration service again.
	 */
	@Override
	public final void a()
	{
		// The service reuses a non-empty stored "registration_id", so this restart fetches no new
		// token while one is stored.
		final Intent intentService = new Intent( this, RegistrationIntentService.class );
		startService( intentService );
	}
}
