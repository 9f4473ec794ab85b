/*
 * Robolectric tests of the app start. They cover the licence-check refusal, the first start that
 * copies the shipped data, the choice between login screen and home screen, a database upgrade
 * from the first framework, storage that cannot be listed or is not mounted, and the drawer of
 * MainActivity. The static helpers launch and startBehindLicenceCheck build the splash activity
 * and run its start past the licence dialog; SettingsTest uses the second one for the restarted
 * app. Each test ends with TestEnv.settle so its background work does not run into the next test.
 */
package at.welrefen.lindeonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import at.welrefen.lindeonline.database.DatabaseManager;
import at.welrefen.lindeonline.database.UserDataStore;
import at.welrefen.lindeonline.search.SearchFragment;
import at.welrefen.lindeonline.util.AppUtils;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void settle() throws InterruptedException {
		TestEnv.settle();
	}

	/** The splash activity as the launcher starts it; its licence check has answered. */
	static LoginSplashActivity launch() {
		LoginSplashActivity activity = Robolectric.buildActivity(LoginSplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** A first start behind the licence check: the shipped data is copied and setupLoginScreen has run. */
	static LoginSplashActivity startBehindLicenceCheck() throws InterruptedException {
		final LoginSplashActivity activity = launch();
		// startAppUpdates is called directly, since launch leaves the refusal dialog showing and
		// the start would otherwise wait behind it.
		activity.startAppUpdates();
		// Either outcome ends the wait: the login form shown, or another activity started when no
		// login is due. This lets callers on both paths use the helper.
		TestEnv.idleUntil(() -> activity.findViewById(R.id.login_container).getVisibility() == View.VISIBLE
				|| shadowOf(activity).peekNextStartedActivity() != null);
		return activity;
	}

	@Test
	public void licenceCheckRunsAndTheRefusalShowsTheNotLicensedDialog() {
		LoginSplashActivity activity = launch();

		Dialog dialog = ShadowDialog.getLatestDialog();
		// Here it is the framework AlertDialog, with the refusal text as its message.
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		assertEquals(activity.getString(R.string.license_not_licensed), shadowOf((AlertDialog) dialog).getMessage().toString());
		// the start stays behind the check
		assertEquals(View.GONE, activity.findViewById(R.id.login_container).getVisibility());
		// A refused check stores no licenseChecked flag.
		assertFalse(XaverApplication.preferences.getBoolean("licenseChecked", false));

		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void firstStartCopiesShippedDataAndShowsLoginScreen() throws Exception {
		LoginSplashActivity activity = startBehindLicenceCheck();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_container).getVisibility());
		// Each of the three databases is a regular file in the storage directory.
		for (String name : new String[] { "account.sqlite", "products.sqlite", "feeds.sqlite" })
			assertTrue(name, new File(XaverApplication.storageDir, name).isFile());
		assertTrue(XaverApplication.getStaticFile("kiosk_template.html").isFile());
		// The copy is recorded against the current version code.
		assertEquals(XaverApplication.appVersionCode, XaverApplication.preferences.getInt("filesCopiedForVersion", 0));
		// No activity is started; the splash activity stays on its login form.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void withNoLoginDueTheHomeScreenOpens() throws Exception {
		startBehindLicenceCheck();
		// A login time of now means no login is due on the next start; that second start then
		// opens MainActivity directly and finishes.
		UserDataStore.setValue("lastLogin", String.valueOf(new Date().getTime()));

		LoginSplashActivity activity = launch();
		activity.startAppUpdates();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(View.GONE, activity.findViewById(R.id.login_container).getVisibility());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withSkipLoginConfiguredTheHomeScreenOpensAndStays() throws Exception {
		// The configuration is changed before the start, so the start reads skipLogin as true.
		XaverApplication.getConfig().loginConfig.skipLogin = true;

		LoginSplashActivity activity = startBehindLicenceCheck();

		assertTrue(UserDataStore.isSyncAllowed(activity));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// MainActivity built from that intent neither finishes nor starts another activity, so the
		// user stays on the home screen without a login.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/** The data of an install from before any framework version was saved gets all later product columns. */
	@Test
	public void upgradeFromTheFirstFrameworkAddsAllLaterProductColumns() {
		// Builds an old account database with only the first product columns and no saved
		// framework version, ahead of copyAssetsIfNeeded.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(new File(XaverApplication.storageDir, "account.sqlite"), null);
		old.execSQL("CREATE TABLE products(id TEXT PRIMARY KEY, display TEXT, currversion INTEGER, currversiondisplay TEXT, validto INTEGER, eraseon INTEGER, feedurl TEXT)");
		old.execSQL("CREATE TABLE userdata(key TEXT PRIMARY KEY, value TEXT)");
		old.close();

		// The copy must report true on this old data.
		assertTrue(XaverApplication.copyAssetsIfNeeded(RuntimeEnvironment.getApplication()));
		// SQLite fails on a column it does not know, so the query only runs if every later column
		// was added; the cursor is closed at once because only the error matters.
		DatabaseManager.getInstance().getAccountDatabase()
				.rawQuery("SELECT iconurl, type, subdisplay, position, descriptionlink, category, categorysort, classification FROM products", null).close();
	}

	/** A storage directory that cannot be listed does not stop the app's set-up, here when the language changes. */
	@Test
	public void unlistableStorageDirectoryDoesNotStopTheAppSetUp() throws Exception {
		File storage = XaverApplication.storageDir;
		// A plain file replaces the storage directory, so listing its contents yields no entries.
		AppUtils.deleteRecursive(storage);
		assertTrue(storage.createNewFile());
		Configuration french = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		french.setLocale(Locale.FRENCH);

		// A configuration change with a French locale runs the app's set-up; it must not throw,
		// and it keeps the storage path.
		RuntimeEnvironment.getApplication().onConfigurationChanged(french);
		assertEquals(storage, XaverApplication.storageDir);
	}

	@Test
	public void withoutMountedStorageTheStartStopsBeforeTheLicenceCheck() {
		// Removed external storage stops the start before the licence dialog.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

		LoginSplashActivity activity = launch();

		assertNull(ShadowDialog.getLatestDialog());
		// The status message holds the not-available text formatted with the storage state; it is
		// a private field, so it is read by reflection.
		assertEquals(activity.getString(R.string.sd_card_not_available, Environment.MEDIA_REMOVED),
				ReflectionHelpers.getField(activity, "statusMessage"));
	}

	@Test
	public void mainActivityOpensOnHomeListAndDrawerItemsOpenTheirScreens() throws Exception {
		startBehindLicenceCheck();
		UserDataStore.setValue("lastLogin", String.valueOf(new Date().getTime()));

		// Built without an intent, since a login was just recorded and none is due.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.isFinishing());
		assertTrue(main.fragmentStack.getTopFragment() instanceof ProductListFragment2);

		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		Class<?>[] screens = { ProductListFragment2.class, BookmarkListFragment.class, HistoryFragment.class, SearchFragment.class, SettingsFragment.class };
		// Counting down from 5 makes each click leave the screen before it. It ends at position 1,
		// whose home list was already on top at the start.
		for (int position = screens.length; position >= 1; position--) {
			shadowOf(drawer).performItemClick(position);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(position, drawer.getCheckedItemPosition());
			Fragment top = main.fragmentStack.getTopFragment();
			// Drawer positions start at 1 while the array starts at 0: position 1 maps to
			// ProductListFragment2 and position 5 to SettingsFragment.
			assertEquals(screens[position - 1], top.getClass());
			assertTrue(top.isVisible());
		}
	}
}
