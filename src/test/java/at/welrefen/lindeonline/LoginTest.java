/*
 * Robolectric tests of the login flow. Each test usually reaches the login screen through
 * StartTest.startBehindLicenceCheck, fills the form, triggers a login and waits with
 * awaitLoginAnswer. MainActivity being started means success, while a null intent with the form
 * enabled again means a refusal or error. Outcomes are checked through stored products,
 * UserDataStore values and the activity's status message, read by reflection. Some tests change
 * the shared configuration or stored state first, such as the signing key, endpoint URL,
 * saved-login preference or last-login time, to steer the activity into other paths.
 * TestEnv.server() runs before each test and TestEnv.settle() after.
 */
package at.welrefen.lindeonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import at.welrefen.lindeonline.database.DatabaseManager;
import at.welrefen.lindeonline.database.Products;
import at.welrefen.lindeonline.database.UserDataStore;
import at.welrefen.lindeonline.login.LoginTask;
import at.welrefen.lindeonline.navigation.CategoryItem;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void startServer() {
		TestEnv.server();
	}

	@After
	public void settle() throws InterruptedException {
		TestEnv.settle();
	}

	/**
	 * Only fills the fields; the caller decides how the login is triggered.
	 */
	static void enterCredentials(LoginSplashActivity activity, String login, String password) {
		((EditText) activity.findViewById(R.id.login_input_username)).setText(login);
		((EditText) activity.findViewById(R.id.login_input_password)).setText(password);
	}

	/** Waits until the login task has answered: MainActivity was started, or the inputs are enabled again. */
	static Intent awaitLoginAnswer(final LoginSplashActivity activity) throws InterruptedException {
		// The peek does not consume the started intent, so the getNextStartedActivity below still
		// returns it; that call returns null when nothing was started.
		TestEnv.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null
				|| activity.findViewById(R.id.login_button).isEnabled());
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Logs in through the login form, as the user does. */
	static Intent logIn(String login, String password) throws InterruptedException {
		// The assertion message carries the status text, so a refused login fails the test with
		// the reason shown.
		LoginSplashActivity activity = StartTest.startBehindLicenceCheck();
		enterCredentials(activity, login, password);
		activity.findViewById(R.id.login_button).performClick();
		Intent next = awaitLoginAnswer(activity);
		assertNotNull("login answered: " + statusMessage(activity), next);
		return next;
	}

	static String statusMessage(LoginSplashActivity activity) {
		// Reads the activity's field by the name "statusMessage", so renaming that field in
		// LoginSplashActivity breaks these tests.
		return ReflectionHelpers.getField(activity, "statusMessage");
	}

	@Test
	public void loginStoresTheServersProductsDownloadsIconsAndOpensHome() throws Exception {
		Intent next = logIn("anna", "anna-pass");

		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Products 7 and 8 and their names come from what the server answers for anna.
		assertEquals("Praxishandbuch Musterrecht", Products.getDisplayById("7"));
		assertEquals("Kommentar Beispielordnung", Products.getDisplayById("8"));
		assertTrue(Products.getProductById("9").hasFeedUrl());
		assertEquals("Anna", UserDataStore.getValue("firstname"));
		assertTrue(UserDataStore.getBoolean("userHasAlreadyLoggedIn"));
		// Icons arrive asynchronously, so the test waits until both icon files exist before
		// asserting.
		TestEnv.idleUntil(() -> Products.getProductById("7").getIconFile().isFile() && Products.getProductById("8").getIconFile().isFile());
		assertTrue(Products.getProductById("7").getIconFile().isFile());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Runs the work MainActivity posted to the main looper before the fragment stack is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.isFinishing());
		ProductListFragment2 home = (ProductListFragment2) main.fragmentStack.getTopFragment();
		List<String> feedEntries = new ArrayList<String>();
		// Only CategoryItem rows are feed categories; other rows in the home list are skipped.
		for (int i = 0; i < home.getListAdapter().getCount(); i++) {
			Object item = home.getListAdapter().getItem(i);
			if (item instanceof CategoryItem)
				feedEntries.add(((CategoryItem) item).category.title);
		}
		assertTrue(feedEntries.toString(), feedEntries.contains("Nachrichten"));
	}

	@Test
	public void doneOnThePasswordFieldLogsIn() throws Exception {
		LoginSplashActivity activity = StartTest.startBehindLicenceCheck();
		enterCredentials(activity, "bernd", "bernd-pass");

		((EditText) activity.findViewById(R.id.login_input_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		Intent next = awaitLoginAnswer(activity);

		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("bernd", UserDataStore.getValue("lastLoginUsername"));
	}

	@Test
	public void wrongPasswordOrEmptyFieldsKeepTheLoginScreenWithTheRefusal() throws Exception {
		LoginSplashActivity activity = StartTest.startBehindLicenceCheck();
		enterCredentials(activity, "anna", "wrong");
		activity.findViewById(R.id.login_button).performClick();

		// Null: no activity was started, so the screen stayed on the login form.
		assertNull(awaitLoginAnswer(activity));
		assertEquals(activity.getString(R.string.please_check_login_data), statusMessage(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_container).getVisibility());
		assertTrue(activity.findViewById(R.id.login_input_password).isEnabled());
		assertFalse(UserDataStore.getBoolean("userHasAlreadyLoggedIn"));
		// A refused login stores no products.
		assertNull(Products.getProductById("7"));

		// empty fields are not checked before sending: the server refuses them the same way
		enterCredentials(activity, "", "");
		activity.findViewById(R.id.login_button).performClick();
		assertNull(awaitLoginAnswer(activity));
		// The empty login is stored even though the server refused it.
		assertEquals("", UserDataStore.getValue("login"));
		assertEquals(activity.getString(R.string.please_check_login_data), statusMessage(activity));
	}

	@Test
	public void aRefusalInsideTheAnswerIsShownAndClearsTheCredentials() throws Exception {
		// a request signed with another key: the server answers 200 with an <error>
		XaverApplication.getConfig().server.credentials.key = "another-key";
		LoginSplashActivity activity = StartTest.startBehindLicenceCheck();
		enterCredentials(activity, "anna", "anna-pass");
		activity.findViewById(R.id.login_button).performClick();

		assertNull(awaitLoginAnswer(activity));
		assertEquals("Die Anfrage ist ungültig signiert.", statusMessage(activity));
		// Both the password and the "sec" value are cleared after the refusal.
		assertNull(UserDataStore.getValue("password"));
		assertNull(UserDataStore.getValue("sec"));
	}

	@Test
	public void unreachableServerShowsTheConnectionError() throws Exception {
		int freePort;
		// Binding to port 0 takes a free port, and closing the socket leaves nothing listening
		// there, so the login connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		XaverApplication.getConfig().server.endpoint.url = new URL("http://127.0.0.1:" + freePort + "/login");
		LoginSplashActivity activity = StartTest.startBehindLicenceCheck();
		enterCredentials(activity, "anna", "anna-pass");
		activity.findViewById(R.id.login_button).performClick();

		assertNull(awaitLoginAnswer(activity));
		// The connection failure is reported as the generic error with code -10 appended.
		assertEquals(activity.getString(R.string.unknown_error) + " (Code: -10)", statusMessage(activity));
	}

	@Test
	public void savedLoginDataLogsInAutomaticallyOnTheNextStart() throws Exception {
		logIn("anna", "anna-pass");
		// the login is due again
		UserDataStore.resetLastLogin();

		LoginSplashActivity activity = StartTest.startBehindLicenceCheck();
		// Still checked from the saved first login.
		assertTrue(((CheckBox) activity.findViewById(R.id.save_login_data)).isChecked());
		// No click: the login runs by itself from the saved data.
		Intent next = awaitLoginAnswer(activity);

		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void withoutSaveLoginDataTheNextStartAsksAgain() throws Exception {
		LoginSplashActivity first = StartTest.startBehindLicenceCheck();
		((CheckBox) first.findViewById(R.id.save_login_data)).performClick();
		assertFalse(XaverApplication.preferences.getBoolean("pref_save_logindata", true));
		enterCredentials(first, "anna", "anna-pass");
		first.findViewById(R.id.login_button).performClick();
		// The login still succeeds; only the saving is off.
		assertNotNull(awaitLoginAnswer(first));
		UserDataStore.resetLastLogin();

		LoginSplashActivity activity = StartTest.startBehindLicenceCheck();

		// No activity started: without saved data the start waits for the user.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(UserDataStore.isLoginSaved());
		assertEquals(activity.getString(R.string.please_login), statusMessage(activity));
	}

	@Test
	public void skipLoginOpensHomeWithTheStoredProducts() throws Exception {
		logIn("anna", "anna-pass");
		UserDataStore.resetLastLogin();
		// Turning off saved login prevents the automatic login, so the start shows the form with
		// the skip button.
		XaverApplication.preferences.edit().putBoolean("pref_save_logindata", false).commit();

		LoginSplashActivity activity = StartTest.startBehindLicenceCheck();
		Button skip = (Button) activity.findViewById(R.id.login_skip_button);
		assertEquals(View.VISIBLE, skip.getVisibility());
		skip.performClick();

		// The skip starts MainActivity directly, without waiting for any login answer.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// login is due, but the skip holds: no way back to the login screen
		assertFalse(main.isFinishing());
		assertTrue(main.fragmentStack.getTopFragment() instanceof ProductListFragment2);
		assertEquals("Praxishandbuch Musterrecht", Products.getDisplayById("7"));
	}

	@Test
	public void skipLoginIsHiddenBeforeTheFirstLogin() throws Exception {
		LoginSplashActivity activity = StartTest.startBehindLicenceCheck();

		// No earlier login, so there is nothing to skip to.
		assertEquals(View.GONE, activity.findViewById(R.id.login_skip_button).getVisibility());
	}

	@Test
	public void forgotPasswordOpensTheConfiguredPageInTheBrowser() throws Exception {
		LoginSplashActivity activity = StartTest.startBehindLicenceCheck();

		activity.findViewById(R.id.forgot_password).performClick();

		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The browser gets the configured forgot-password page on the test server's port.
		assertEquals(Uri.parse("http://127.0.0.1:" + TestEnv.PORT + "/forgot"), browser.getData());
	}

	@Test
	public void logoutClearsCredentialsAndTheRowThenLeadsBackToLogin() throws Exception {
		Intent next = logIn("anna", "anna-pass");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);

		// Row 0 of the drawer holds the login/logout button. getView with no convert view builds a
		// fresh row, so the text reflects the current state.
		Button row = (Button) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.drawer_item_login_button);
		assertEquals(main.getString(R.string.logout_button), row.getText().toString());
		row.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(UserDataStore.getValue("password"));
		assertNull(UserDataStore.getValue("sec"));
		// After logout the last-login time is stored as "0".
		assertEquals("0", UserDataStore.getValue("lastLogin"));
		row = (Button) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.drawer_item_login_button);
		assertEquals(main.getString(R.string.login_button), row.getText().toString());

		row.performClick();
		// The second click now leads to the login screen with COMMAND "LOGIN" and finishes
		// MainActivity.
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginSplashActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("LOGIN", login.getStringExtra("COMMAND"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void anotherUserStartsFromFreshDataAndItsDownloadsStillWork() throws Exception {
		logIn("anna", "anna-pass");
		UserDataStore.resetLastLogin();
		// Clears anna's credentials so the second login uses only bernd's.
		UserDataStore.clearCredentials();

		Intent next = logIn("bernd", "bernd-pass");

		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Product 8 belonged to anna's data and is gone after the user switch.
		assertNull(Products.getProductById("8"));
		assertEquals("bernd", UserDataStore.getValue("lastLoginUsername"));
		// Every app directory exists again after the switch.
		for (File dir : new File[] { XaverApplication.cacheDir, XaverApplication.tmpDir, XaverApplication.cssDir,
				XaverApplication.videosDir, XaverApplication.productIconsDir, XaverApplication.staticDir })
			assertTrue(dir.getName(), dir.isDirectory());
		TestEnv.idleUntil(() -> Products.getProductById("7").getIconFile().isFile());
		assertTrue(Products.getProductById("7").getIconFile().isFile());
		// bernd's credentials stay for the next start and sign his requests
		assertEquals("bernd", UserDataStore.getValue("login"));
		assertTrue(UserDataStore.isLoginSaved());
		// Installs product 7 to exercise downloads after the switch.
		TestEnv.install("7");
	}

	/**
	 * Inserts a row straight into the products table of the account database, bypassing the
	 * server; validTo and eraseOn are milliseconds.
	 */
	static void storeProduct(String id, String feedUrl, long validTo, long eraseOn) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("display", "Produkt " + id);
		values.put("currversion", 0);
		values.put("feedurl", feedUrl);
		values.put("validto", validTo);
		values.put("eraseon", eraseOn);
		DatabaseManager.getInstance().getAccountDatabase().insert("products", null, values);
	}

	@Test
	public void productsTheServerNoLongerListsExpireAndThoseDueAreErased() throws Exception {
		logIn("anna", "anna-pass");
		long now = System.currentTimeMillis();
		String feedUrl = "http://127.0.0.1:" + TestEnv.PORT + "/feeds/9.xml";
		storeProduct("4", null, now + 86400000L, 0);                // not installed, no longer listed
		storeProduct("5", feedUrl, now - 86400000L, now - 1000L);   // installed feed, expired, erase date passed
		storeProduct("6", feedUrl, now + 86400000L, 0);             // installed feed, no longer listed
		DatabaseManager.getInstance().createSchema();

		// Runs the login task directly, without the login screen, so the stored rows above meet
		// the server's product list.
		LoginTask task = new LoginTask(RuntimeEnvironment.getApplication(), 0);
		task.requestLogin();
		// Waits until product 5, whose erase date has passed, has been deleted.
		TestEnv.idleUntil(() -> Products.getProductById("5") == null);

		assertEquals(1, task.result.state);
		assertNull(Products.getProductById("4"));
		assertNull(Products.getProductById("5"));
		Products.Product expired = Products.getProductById("6");
		// Product 6 is installed but no longer listed, so it now counts as expired, with an erase
		// date in the future.
		assertFalse(Products.Product.isValidAt(expired.validTo));
		assertTrue(expired.eraseOn > now);
		// Product 7 is still listed by the server and stays valid.
		assertTrue(Products.Product.isValidAt(Products.getProductById("7").validTo));
	}
}
