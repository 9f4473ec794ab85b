/*
 * Robolectric tests of the settings screen, each run after the test user has logged in against the
 * stub server and MainActivity's first feed sync has ended. A test opens the settings through the
 * drawer, acts on its views or on the dialogs they raise, and checks the effect. The effect is
 * read from the shared preferences, the history table, the deleted-product list, the feeds
 * database or the activity that was started. After each test the background work it started is let
 * finish so that none of it reaches the next test.
 */
package at.welrefen.lindeonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import at.welrefen.lindeonline.database.DatabaseManager;
import at.welrefen.lindeonline.database.HistoryTable;
import at.welrefen.lindeonline.database.Products;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Built anew for each test from the intent the login hands back; every test reaches the
	 * settings screen through this activity's drawer and fragment stack.
	 */
	private MainActivity main;

	@Before
	public void logInAndOpenSettings() throws Exception {
		// The stub server has to run before the login and before MainActivity starts, since both
		// the login and the sync waited for below go to it.
		TestEnv.server();
		Intent next = LoginTest.logIn("anna", "anna-pass");
		// setup() takes the activity through create, start and resume with the login's intent, so
		// it starts as it does right after a login.
		main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// the feed sync MainActivity starts has ended: deleting a feed while it writes blocks both on the databases
		TestEnv.idleUntil(() -> main.syncTask == null);
	}

	@After
	public void settle() throws InterruptedException {
		TestEnv.settle();
	}

	/**
	 * Drawer position 5 is the settings screen, as the drawer test in StartTest checks; idling the
	 * main looper lets the fragment transaction run before the top of the stack is read.
	 */
	private SettingsFragment openSettings() {
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		shadowOf(drawer).performItemClick(5);
		shadowOf(Looper.getMainLooper()).idle();
		return (SettingsFragment) main.fragmentStack.getTopFragment();
	}

	/**
	 * Presses the given DialogInterface button of the newest dialog and idles so that the click's
	 * work runs. The dialog must be the support-library AlertDialog or the cast fails, and a
	 * missing dialog fails on the isShowing call.
	 */
	private static void confirm(int button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((AlertDialog) dialog).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsShowVersionKeepSaveLoginAndSetTextSizeThroughTheMenu() {
		View settings = openSettings().getView();
		// The version name is shown in the sub text.
		assertEquals("1.0", ((TextView) settings.findViewById(R.id.sub_text)).getText().toString());
		CheckBox saveLogin = (CheckBox) settings.findViewById(R.id.save_login_data);
		assertTrue(saveLogin.isChecked());
		saveLogin.performClick();
		// The default passed is true, so only a stored false makes this pass.
		assertFalse(XaverApplication.preferences.getBoolean("pref_save_logindata", true));

		settings.findViewById(R.id.textsize_selector_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView items = ((android.app.AlertDialog) menu).getListView();
		// Item 2 of the text-size menu is the third choice; the checks below expect it to store 20
		// and to show the large label.
		shadowOf(items).performItemClick(2);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(20, XaverApplication.preferences.getInt("pref_font_size", 0));
		assertEquals(main.getString(R.string.fontsize_large), ((TextView) settings.findViewById(R.id.current_text_size)).getText().toString());
		// a new settings screen shows the kept choices
		main.fragmentStack.popToRoot();
		// After popToRoot the settings fragment is built again, so these checks read what was
		// stored and not the state left in the old views.
		View again = openSettings().getView();
		assertFalse(((CheckBox) again.findViewById(R.id.save_login_data)).isChecked());
		assertEquals(main.getString(R.string.fontsize_large), ((TextView) again.findViewById(R.id.current_text_size)).getText().toString());
	}

	@Test
	public void clearHistoryAsksFirstThenEmptiesTheHistory() {
		// One entry is added before the screen opens, so the count is 1 until the question is
		// confirmed.
		HistoryTable.addHistory(main, "7", "einleitung.xhtml", "Einleitung");
		View settings = openSettings().getView();

		settings.findViewById(R.id.clear_history).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The click alone only raises the question; nothing is cleared before the positive button
		// is pressed.
		assertEquals(1, historyCount());
		confirm(DialogInterface.BUTTON_POSITIVE);

		assertEquals(0, historyCount());
	}

	private int historyCount() {
		// Counts every history row and closes the cursor, so that repeated calls hold no cursor
		// open.
		Cursor cursor = HistoryTable.queryHistory(main, HistoryTable.columns);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void tappingADeletedProductRestoresIt() throws Exception {
		// the feed is deleted as from the home list's menu; with the kiosk on, only feeds go on the list that way,
		// so the product is put there as a setup without kiosk does
		main.deleteProduct("9", null);
		// deleteProduct runs off the main thread; the wait ends once feed 9 is on the deleted
		// list.
		TestEnv.idleUntil(() -> XaverApplication.getDeletedProductIds().contains("9"));
		// This overwrites the stored list, putting product 7 in front of feed 9, which is the
		// order of the rows below.
		XaverApplication.saveDeletedProductIds(Arrays.asList("7", "9"));
		View settings = openSettings().getView();
		ListView deleted = (ListView) settings.findViewById(R.id.deletedProductList);
		assertEquals(2, deleted.getAdapter().getCount());

		// Creates the row views so that getChildAt returns one. It is run again after the first
		// click because the restore takes that row out, and feed 9 then becomes row 0.
		shadowOf(deleted).populateItems();
		deleted.getChildAt(0).performClick(); // product 7: through the update check
		assertNotNull(main.refreshTask);
		shadowOf(deleted).populateItems();
		deleted.getChildAt(0).performClick(); // feed 9: through a new sync
		shadowOf(Looper.getMainLooper()).idle();

		// With both entries restored the list is empty and its container is hidden.
		assertTrue(XaverApplication.getDeletedProductIds().isEmpty());
		assertEquals(View.GONE, settings.findViewById(R.id.deleted_product_list_container).getVisibility());
		// The new sync has brought the feed's table back into the feeds database.
		assertTrue(DatabaseManager.DatabaseHelper.hasTable(DatabaseManager.getInstance().getFeedsDatabase(), "p9_feed"));
	}

	@Test
	public void aDeletedProductNoLongerKnownIsLeftOutOfTheList() {
		XaverApplication.saveDeletedProductIds(Arrays.asList("9", "77"));

		View settings = openSettings().getView();

		ListView deleted = (ListView) settings.findViewById(R.id.deletedProductList);
		// Product 77 is not among the known products, so the adapter holds only feed 9.
		assertEquals(1, deleted.getAdapter().getCount());
		assertEquals("9", ((Products.Product) deleted.getAdapter().getItem(0)).id);
	}

	@Test
	public void resetAsksThenDeletesTheDataAndRestartsAtTheLoginScreen() throws Exception {
		View settings = openSettings().getView();
		settings.findViewById(R.id.reset_application).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Before the confirmation the activity goes on.
		assertFalse(main.isFinishing());
		confirm(DialogInterface.BUTTON_POSITIVE);

		assertTrue(main.isFinishing());
		// Confirming finishes the activity and starts the splash activity with the RESET command.
		Intent reset = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginSplashActivity.class.getName(), reset.getComponent().getClassName());
		assertEquals("RESET", reset.getStringExtra("COMMAND"));

		// what the RESET start does before it ends the process (System.exit stays out of the test)
		XaverApplication.resetAppData(RuntimeEnvironment.getApplication());
		// All three databases and the documents directory are gone, and no preference is left.
		for (String name : new String[] { "account.sqlite", "products.sqlite", "feeds.sqlite", "documents" })
			assertFalse(name, new File(XaverApplication.storageDir, name).exists());
		assertTrue(XaverApplication.preferences.getAll().isEmpty());

		// the restarted app copies its data again and asks for the login
		LoginSplashActivity restarted = StartTest.startBehindLicenceCheck();
		// The login form is shown and its skip button hidden, as on a first start.
		assertEquals(View.VISIBLE, restarted.findViewById(R.id.login_container).getVisibility());
		assertEquals(View.GONE, restarted.findViewById(R.id.login_skip_button).getVisibility());
	}
}
