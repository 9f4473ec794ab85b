package at.welrefen.lindeonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import at.welrefen.lindeonline.database.Products;
import at.welrefen.lindeonline.database.UserDataStore;
import at.welrefen.lindeonline.login.LoginTask;
import at.welrefen.lindeonline.update.UpdateManagerService;

import java.io.File;
import java.net.BindException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Shared test set-up: the local server replacement from stubs/ on the port the shipped config names. */
public final class TestEnv {
	public static final int PORT = 18080;
	private static StubServer server;

	private TestEnv() {
	}

	/** Starts the stub server once for the whole test run (a fresh one after {@link #restartServer()}). */
	public static synchronized StubServer server() {
		if(server == null) {
			try {
				server = StubServer.start(PORT, new File("stubs/data"));
			}
			catch(Exception e) {
				if(!(e instanceof BindException)) {
					throw new IllegalStateException(e);
				}
			}
		}
		return server;
	}

	/** Runs the main looper until the condition holds (work of background threads posted back to it), 30 s at most; fails if it does not. */
	public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for(int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue("condition not reached in time", condition.getAsBoolean());
	}

	/** First start behind the licence check: shipped data copied, user "anna" logged in at the stub server. */
	public static void logIn() {
		server();
		XaverApplication.copyAssetsIfNeeded(RuntimeEnvironment.getApplication());
		UserDataStore.setValue("login", "anna");
		UserDataStore.setValue("password", "anna-pass");
		LoginTask login = new LoginTask(RuntimeEnvironment.getApplication(), 0);
		login.requestLogin();
		assertEquals("login http " + login.result.httpCode, 1, login.result.state);
	}

	/** Installs a product the way the update manager does: update info, then download and install. */
	public static void install(String productId) throws InterruptedException {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), UpdateManagerService.class)
				.putExtra("intentCommand", 1).putExtra("updateId", productId);
		UpdateManagerService service = Robolectric.buildService(UpdateManagerService.class, start).create().startCommand(0, 1).get();
		service.startUpdateInfoFetch();
		idleUntil(() -> state(service) != UpdateManagerService.STATE_GET_UPDATE_INFO);
		assertEquals("update info of " + productId, UpdateManagerService.STATE_UPDATE_INFO_AVAILABLE, state(service));
		service.startDownload();
		idleUntil(() -> state(service) == UpdateManagerService.STATE_UPDATE_DOWNLOAD_ERROR || state(service) == UpdateManagerService.STATE_UPDATE_SUCCESS
				|| state(service) == UpdateManagerService.STATE_UPDATE_INSTALL_ERROR);
		assertEquals("install of " + productId + ": " + UpdateManagerService.stateName(state(service)), UpdateManagerService.STATE_UPDATE_SUCCESS, state(service));
		assertTrue(Products.isLocalProductInstalled(productId));
	}

	private static int state(UpdateManagerService service) {
		return (Integer) ReflectionHelpers.getField(service, "state");
	}

	/**
	 * Lets the background work a test started end (AsyncTasks, the app's named threads) and runs what it
	 * posted, so that none of it runs into the next test's app. Call it after each test that starts the app.
	 */
	public static void settle() throws InterruptedException {
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		java.util.List<String> names = java.util.Arrays.asList("DoAppUpdatesThread", "DownloadKioskProductFilesThread", "BuildKioskThread", "BuildWWLexikonThread", "InitTOCListThread", "UpdateThread");
		for(int i = 0; i < 400; i++) {
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
			for(Thread thread : Thread.getAllStackTraces().keySet()) {
				busy |= thread.isAlive() && names.contains(thread.getName());
			}
			if(!busy) {
				break;
			}
			Thread.sleep(50);
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Stops the stub server so that the next {@link #server()} starts one with fresh state. */
	public static synchronized void restartServer() {
		if(server != null) {
			server.stop();
			server = null;
		}
		server();
	}
}
