package at.welrefen.lindeonline.gcm;

import android.content.Intent;

import at.welrefen.lindeonline.XaverApplication;

public class InstanceIDListenerService extends com.google.android.gms.iid.InstanceIDListenerService
{
	private static final String TAG = InstanceIDListenerService.class.getSimpleName();

	/**
	 * Starts the registration service again.
	 */
	@Override
	public final void onTokenRefresh()
	{
		// The service reuses a non-empty stored "registration_id", so the invalidated token is
		// dropped first and the restart fetches a new one.
		XaverApplication.preferences.edit().remove( "registration_id" ).commit();
		final Intent intentService = new Intent( this, RegistrationIntentService.class );
		startService( intentService );
	}
}
