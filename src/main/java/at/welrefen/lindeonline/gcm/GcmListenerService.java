/*
 * Turns each incoming push message into a system notification. The notification's title and text
 * come from the message's "title" and "message" entries. Tapping it opens LoginSplashActivity
 * through a one-shot pending intent.
 */
package at.welrefen.lindeonline.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import at.welrefen.lindeonline.LoginSplashActivity;
import at.welrefen.lindeonline.R;

public class GcmListenerService extends com.google.android.gms.gcm.GcmListenerService
{
	private static final String TAG = GcmListenerService.class.getSimpleName();

	/**
	 * Shows a received message as a notification.
	 */
	@Override
	public final void onMessageReceived( final String from, final Bundle data )
	{
		// Bundle.getString returns null for a missing key, so a message without these entries
		// gives a notification with no title or text.
		final String title = data.getString( "title" );
		final String desc = data.getString( "message" );

		final Context context = getBaseContext();
		final Intent resultIntent = new Intent( context, LoginSplashActivity.class );
		// CLEAR_TOP closes any activities above an existing LoginSplashActivity in its task
		// instead of stacking another copy on top of them.
		resultIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		final PendingIntent resultPendingIntent = PendingIntent.getActivity( context, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE );
		final NotificationCompat.Builder builder =
				new NotificationCompat.Builder( context ).setSmallIcon( R.drawable.ic_notification_small ).setContentTitle( title ).setContentText( desc );
		builder.setLargeIcon( BitmapFactory.decodeResource( context.getResources(), R.drawable.ic_launcher ) );
		builder.setContentIntent( resultPendingIntent );
		builder.setCategory( "sys" );
		builder.setPriority( Notification.PRIORITY_LOW );

		final Intent launchImmediate = new Intent( getApplicationContext(), LoginSplashActivity.class );

		TaskStackBuilder.create( context ).addNextIntent( launchImmediate );

		final NotificationManager notificationManager =
				(NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );

		// The fixed id 0 means each new message replaces the notification still showing from the
		// previous one rather than adding a second.
		notificationManager.notify( 0, builder.build() );
	}
}
