/*
 * Gets a push registration token, caches it in the shared preferences under "registration_id" and
 * reports it to the content server by requesting getUpdates.xml with the update request's
 * parameters. onHandleIntent runs on the IntentService worker thread and fetches a token from
 * InstanceID only when none is cached. It then stores the token and starts the server request on
 * the AsyncTask thread pool. Finally it broadcasts "registration_complete" locally without waiting
 * for that request to finish.
 */
package at.welrefen.lindeonline.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.update.UpdateRequest;

import com.google.android.gms.iid.InstanceID;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class RegistrationIntentService extends IntentService
{
	static final String TAG = RegistrationIntentService.class.getSimpleName();

	public RegistrationIntentService()
	{
		super( TAG );
	}

	@Override
	protected void onHandleIntent( final Intent intent )
	{
		final InstanceID instanceId = InstanceID.getInstance( this );
		String token = null;
		try
		{
			//check if the device is already registered
			token = XaverApplication.preferences.getString( "registration_id",
			                                               "" );
			if( token.isEmpty() )
			{
				//no registration id registered on the device
				final String senderId = XaverApplication.getConfig().push
						.gcm.senderId;
				// InstanceID.getToken blocks on network I/O, so it is refused on the main thread.
				// The IOException skips storing and the server call and goes straight to the
				// broadcast.
				if( Looper.getMainLooper() == Looper.myLooper() )
				{
					throw new IOException( "MAIN_THREAD" );
				}
				token = instanceId.getToken( senderId, "GCM", null );
			}

			// A cached token is simply written back unchanged. commit writes synchronously, so the
			// value is stored before the request below builds its parameters from it.
			XaverApplication.preferences.edit().putString( "registration_id", token ).commit();

			new AsyncTask<Void, Void, String>()
			{
				@Override
				protected String doInBackground( final Void[] params )
				{
					return sendRegistrationToServer();
				}

				private String sendRegistrationToServer()
				{
					HttpURLConnection connection = null;
					try
					{
						// The update request's parameters carry the stored token as "push", with the
						// login and device it belongs to.
						final Uri.Builder query = Uri.parse( XaverApplication.getConfig().server
								.urls.baseUrl + "getUpdates.xml" ).buildUpon();
						for( final Map.Entry<String, String> param : new UpdateRequest( RegistrationIntentService.this ).buildParams().entrySet() )
						{
							query.appendQueryParameter( param.getKey(), param.getValue() );
						}
						final URL url = new URL( query.build().toString() );
						connection = (HttpURLConnection) url.openConnection();
						// Opening the input stream sends the GET request. For status codes of 400
						// and above it throws IOException, so the check below only ever sees codes
						// under 400.
						new BufferedInputStream( connection.getInputStream() );

						final int result = connection.getResponseCode();
						// getResponseCode returns -1 when the reply is not valid HTTP.
						if( result != -1 && result < 300 )
						{
							//server accepted the request
						}
					}
					catch( MalformedURLException e )
					{
					}
					catch( UnsupportedEncodingException e )
					{
					}
					catch( IOException e )
					{
					}
					finally
					{
						if( connection != null )
						{
							connection.disconnect();
						}
					}
					return null;
				}
			}.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );

		}
		catch( IOException exception )
		{
		}

		//Notify that registration has completed.
		final Intent registrationComplete = new Intent( "registration_complete" );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( registrationComplete );
	}
}
