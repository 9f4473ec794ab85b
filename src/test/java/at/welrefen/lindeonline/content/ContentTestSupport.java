package at.welrefen.lindeonline.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

import at.welrefen.lindeonline.LoginSplashActivity;
import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.TestEnv;
import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.database.Products;
import at.welrefen.lindeonline.database.UserDataStore;
import at.welrefen.lindeonline.login.LoginTask;
import at.welrefen.lindeonline.update.UpdateManagerService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Brings the app to where the reading jobs start, through its own code against the stub server:
 * shipped data copied (behind the licence check), user "anna" logged in, products installed by
 * the update service, and the main screen open.
 */
final class ContentTestSupport {
	private ContentTestSupport() {
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		TestEnv.idleUntil(condition);
		assertTrue("condition not reached in time", condition.getAsBoolean());
	}

	/** Copies the shipped data and logs "anna" in, as the splash screen does after the licence check. */
	static void loggedIn() throws Exception {
		TestEnv.server();
		LoginSplashActivity splash = Robolectric.buildActivity(LoginSplashActivity.class).setup().get();
		idle();
		splash.startAppUpdates();
		idleUntil(() -> !XaverApplication.needsVersionUpgrade());
		UserDataStore.setValue("login", "anna");
		UserDataStore.setValue("password", "anna-pass");
		LoginTask login = new LoginTask(RuntimeEnvironment.getApplication(), 0);
		login.requestLogin();
		assertEquals(1, login.result.state);
		UserDataStore.setValue("lastLogin", String.valueOf(System.currentTimeMillis()));
	}

	/** Installs a product the way the update manager does: update info, then download and install. */
	static void install(String productId) throws Exception {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), UpdateManagerService.class)
				.putExtra("intentCommand", 1).putExtra("updateId", productId);
		final UpdateManagerService service = Robolectric.buildService(UpdateManagerService.class, start)
				.create().startCommand(0, 1).get();
		service.startUpdateInfoFetch();
		idleUntil(() -> state(service) != 4);
		assertEquals(5, state(service));
		service.startDownload();
		// 8 = download error, 9 = installed, 11 = install error
		idleUntil(() -> state(service) == 8 || state(service) == 9 || state(service) == 11);
		assertEquals(9, state(service));
		assertTrue(Products.isLocalProductInstalled(productId));
	}

	private static int state(UpdateManagerService service) {
		return (Integer) ReflectionHelpers.getField(service, "state");
	}

	/** Logged in, the given products installed, the main screen open. */
	static MainActivity mainWith(String... productIds) throws Exception {
		loggedIn();
		for (String productId : productIds)
			install(productId);
		return openMain();
	}

	/** The main screen as the splash screen opens it; its start runs the feed sync. */
	static MainActivity openMain() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntil(() -> main.syncTask == null);
		return main;
	}

	static ContentViewFragment content(MainActivity main) {
		return main.getContentFragment();
	}

	static ContentLoader current(MainActivity main) {
		return main.getCurrentContent();
	}

	static XaverWebView currentWebView(MainActivity main) {
		return ((ContentPagerAdapter) content(main).getPagerAdapter()).getCurrentWebView();
	}

	/** Taps a link in the page shown: the web view hands it to its client. */
	static boolean tapLink(MainActivity main, String url) {
		XaverWebView webView = currentWebView(main);
		boolean handled = webView.getWebViewClient().shouldOverrideUrlLoading(webView, url);
		idle();
		return handled;
	}

	/** The options menu the content view builds for the page shown. */
	static Menu contentMenu(MainActivity main) {
		Menu menu = new RoboMenu(main);
		content(main).onCreateOptionsMenu(menu, main.getMenuInflater());
		return menu;
	}

	/** Picks an item of the content view's options menu; it must be offered. */
	static void select(MainActivity main, int itemId) {
		MenuItem item = contentMenu(main).findItem(itemId);
		assertNotNull("menu item not offered", item);
		content(main).onOptionsItemSelected(item);
		idle();
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
