/*
 * Robolectric tests of push messaging. Registration started by MainActivity stores a token under
 * "registration_id", and UpdateRequest's params carry it as "push". A registration run sends that
 * token to a loopback HTTP server set as the update base URL. A token refresh through
 * InstanceIDListenerService starts a registration that replaces a stale token. An incoming message
 * posts a notification that opens LoginSplashActivity. Each registration test first copies assets
 * and clears or seeds the stored token, then runs onHandleIntent on its own thread and joins it
 * before asserting.
 */
package at.welrefen.lindeonline.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import at.welrefen.lindeonline.LoginSplashActivity;
import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.update.UpdateRequest;

import com.google.android.gms.iid.InstanceID;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void registrationKeepsTokenAndUpdateRequestsCarryIt() throws Exception {
		XaverApplication.copyAssetsIfNeeded(RuntimeEnvironment.getApplication());
		// Clearing the stored token means a non-empty value afterwards can only come from this
		// run's registration.
		XaverApplication.preferences.edit().remove("registration_id").commit();
		// MainActivity registers the client when it starts.
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent started;
		// Starting the activity may queue other services first, so the queue is drained until the
		// RegistrationIntentService intent comes up.
		do {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!RegistrationIntentService.class.getName().equals(started.getComponent().getClassName()));
		final Intent registration = started;
		final RegistrationIntentService service =
				Robolectric.buildService(RegistrationIntentService.class, registration).create().get();

		// The service fetches tokens only off the main thread, as on its IntentService worker.
		final Thread worker = new Thread(() -> service.onHandleIntent(registration));
		worker.start();
		// Joining waits for the worker, so the preference read below sees whatever token the
		// service stored.
		worker.join();

		final String token = XaverApplication.preferences.getString("registration_id", "");
		assertFalse(token.isEmpty());
		// The update request reads the same stored token, so the "push" parameter must equal it
		// exactly.
		assertEquals(token, new UpdateRequest(service).buildParams().get("push"));
	}

	@Test
	public void registrationSendsTheTokenToTheServer() throws Exception {
		XaverApplication.copyAssetsIfNeeded(RuntimeEnvironment.getApplication());
		XaverApplication.preferences.edit().remove("registration_id").commit();
		// the server's part: it keeps the query of each request
		final BlockingQueue<String> queries = new LinkedBlockingQueue<>();
		// Port 0 lets the system pick a free loopback port. The handler records each raw query and
		// answers 200 with no body, since -1 means no response body.
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			queries.add(String.valueOf(exchange.getRequestURI().getRawQuery()));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			// Pointing the base URL at this server makes the registration's request arrive in the
			// handler above.
			XaverApplication.getConfig().server.urls.baseUrl = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/update/");
			final RegistrationIntentService service = Robolectric.buildService(RegistrationIntentService.class).create().get();
			final Thread worker = new Thread(() -> service.onHandleIntent(new Intent()));
			worker.start();
			worker.join();

			// Waits up to 30 seconds for the first request. The leading "?" lets Uri.parse read
			// the raw query as query parameters.
			final String query = queries.poll(30, TimeUnit.SECONDS);
			assertEquals(XaverApplication.preferences.getString("registration_id", ""), Uri.parse("?" + query).getQueryParameter("push"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void tokenRefreshFetchesANewToken() throws Exception {
		XaverApplication.copyAssetsIfNeeded(RuntimeEnvironment.getApplication());
		// A known stale token is seeded so the final assertion proves it was overwritten.
		XaverApplication.preferences.edit().putString("registration_id", "invalidated-token").commit();
		Robolectric.buildService(InstanceIDListenerService.class).create().startCommand(0, 1);
		// Starting the listener service queues a service intent, which is then handed to a new
		// RegistrationIntentService as its restart.
		final Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		final RegistrationIntentService service = Robolectric.buildService(RegistrationIntentService.class, restart).create().get();
		final Thread worker = new Thread(() -> service.onHandleIntent(restart));
		worker.start();
		worker.join();

		// The expected value is a token fetched directly from InstanceID for the configured sender
		// id with scope "GCM".
		assertEquals(InstanceID.getInstance(service).getToken(XaverApplication.getConfig().push.gcm.senderId, "GCM", null),
				XaverApplication.preferences.getString("registration_id", ""));
	}

	@Test
	public void pushMessageShowsNotificationThatOpensLoginSplash() {
		final GcmListenerService service = Robolectric.buildService(GcmListenerService.class).create().get();
		final Bundle data = new Bundle();
		data.putString("title", "Neue Ausgabe");
		data.putString("message", "Heft 3 ist erschienen");

		// Called directly with the bundle's "title" and "message", as a delivered push would be.
		service.onMessageReceived("sender", data);

		final NotificationManager notificationManager =
				(NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is expected to have been posted under id 0.
		final Notification notification = shadowOf(notificationManager).getNotification(0);
		assertEquals("Neue Ausgabe", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Heft 3 ist erschienen", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The tap target must be an activity PendingIntent aimed at LoginSplashActivity.
		final ShadowPendingIntent pendingIntent = shadowOf(notification.contentIntent);
		assertTrue(pendingIntent.isActivityIntent());
		assertEquals(LoginSplashActivity.class.getName(), pendingIntent.getSavedIntent().getComponent().getClassName());
	}
}
