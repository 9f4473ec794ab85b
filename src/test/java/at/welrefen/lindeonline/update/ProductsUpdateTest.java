/*
 * Robolectric tests of product updates. UpdateChecker stores offered updates in UpdateDao, and the
 * category list shows update buttons from those records. UpdateManagerController and
 * UpdateManagerService download and install the updates, and the service reports progress in a
 * notification. Updates the server builds move through status values that main.downloadTask polls.
 * Tests create an update by lowering a product's installed version in Products, then check
 * Products, Pages and UpdateDao afterwards.
 */
package at.welrefen.lindeonline.update;

import static at.welrefen.lindeonline.update.UpdateTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.welrefen.lindeonline.CategoryListFragment;
import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.TestEnv;
import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.database.Pages;
import at.welrefen.lindeonline.database.Products;
import at.welrefen.lindeonline.database.UpdateDao;
import at.welrefen.lindeonline.navigation.EntryAdapter;
import at.welrefen.lindeonline.navigation.ProductItem;
import at.welrefen.lindeonline.util.AppUtils;
import at.welrefen.lindeonline.util.HttpRequest;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

/** Update check, the update manager (controller and service), complete update, server-built updates, notifications. */
@RunWith(RobolectricTestRunner.class)
public class ProductsUpdateTest {

	/**
	 * Writes only currversion, so a lower number than the server offers makes an update available.
	 */
	private static void installedVersion(String productId, int version) {
		ContentValues values = new ContentValues();
		values.put("currversion", version);
		Products.updateProductValues(productId, values);
	}

	/** The product rows of the category "Fachliteratur", opened from the home list. */
	private static ListView fachliteratur(MainActivity main) throws Exception {
		// The click opens the category synchronously, so the top fragment is already the
		// CategoryListFragment.
		ListView home = main.fragmentStack.getHomeFragment().getListView();
		click(home, position(home, "Fachliteratur"));
		return ((CategoryListFragment) main.fragmentStack.getTopFragment()).getListView();
	}

	private static View row(ListView list, String title) {
		// Inflates the row afresh with no convertView.
		return list.getAdapter().getView(position(list, title), null, list);
	}

	@Test
	public void updateCheckGivesProductsWithNewerVersionAnUpdateButton() throws Exception {
		loggedIn();
		TestEnv.install("7");
		installedVersion("7", 1);

		MainActivity main = startMain();

		// The check run at start stored a record for product 7 with update status -1.
		assertEquals(-1, UpdateDao.findByProductId("7").updateStatus);
		ListView products = fachliteratur(main);
		assertEquals(View.VISIBLE, row(products, "Praxishandbuch Musterrecht").findViewById(R.id.update_available).getVisibility());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void updateManagerInstallsAProductWhichThenOpensOnItsFirstPage() throws Exception {
		loggedIn();
		MainActivity main = startMain();

		main.navigator.startUpdate("7", 100);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(100, started.requestCode);
		assertEquals("7", started.intent.getStringExtra("updateId"));
		runUpdateManager(started.intent);
		// Handing back the result lets the main activity react to the finished manager before the
		// lists are read.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();

		Products.Product product = Products.getProductById("7");
		assertEquals(3, product.currVersion);
		assertEquals("2024/1", product.currVersionDisplay);
		assertTrue(Pages.hasTable("7"));
		// After installing, the product is at version 3 with its pages table, and its update
		// record is removed.
		assertNull(UpdateDao.findByProductId("7"));

		ListView products = fachliteratur(main);
		click(products, position(products, "Praxishandbuch Musterrecht"));
		// The wait requires the "einleitung" page itself, not just any content.
		runUntil(() -> main.getCurrentContent() != null && "einleitung".equals(main.getCurrentContent().info.guid));
		assertEquals("7", main.getCurrentContent().info.productId);
		assertEquals("einleitung", main.getCurrentContent().info.guid);
	}

	@Test
	public void completeUpdateUpdatesAllProductsWithUpdates() throws Exception {
		loggedIn();
		TestEnv.install("7");
		installedVersion("7", 1);
		MainActivity main = startMain();

		row(fachliteratur(main), "Praxishandbuch Musterrecht").findViewById(R.id.update_available).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog choice = shownAlert(main);
		// The positive button of the dialog opened by the update button is the complete update.
		assertEquals(main.getString(R.string.complete_update), choice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// A complete update starts the manager with an empty updateId instead of one product's id.
		assertEquals("", started.intent.getStringExtra("updateId"));
		runUpdateManager(started.intent);

		assertEquals(3, Products.getProductById("7").currVersion);
		assertTrue(UpdateDao.getAll().isEmpty());
	}

	@Test
	public void updateTheServerBuildsFirstShowsProgressThenTheInstallDialog() throws Exception {
		// A restarted server starts without updates it built earlier.
		TestEnv.restartServer();
		loggedIn();
		installedVersion("8", 1);
		final MainActivity main = startMain();
		// Product 8 is one whose updates the server builds; its record starts at status 1.
		assertEquals(1, UpdateDao.findByProductId("8").updateStatus);

		final ListView products = fachliteratur(main);
		row(products, "Kommentar Beispielordnung").findViewById(R.id.update_available).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shownAlert(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Status 3 while the server builds; the row then shows the spinner and hides the update
		// button.
		runUntil(() -> UpdateDao.findByProductId("8").updateStatus == 3);
		View row = row(products, "Kommentar Beispielordnung");
		assertEquals(View.VISIBLE, row.findViewById(R.id.progressSpinner).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.update_available).getVisibility());

		// the thread polls every 15 s; the interrupt lets it poll at once
		main.downloadTask.interrupt();
		runUntil(() -> shownAlert(main) != null);
		// Once ready, the status is 2 and the install question is shown.
		assertEquals(2, UpdateDao.findByProductId("8").updateStatus);
		assertEquals(main.getString(R.string.update_process_ready_question), messageOf(shownAlert(main)));
	}

	@Test
	public void installingAnUpdateTheServerBuiltConfirmsIt() throws Exception {
		TestEnv.restartServer();
		loggedIn();
		TestEnv.install("8");
		installedVersion("8", 1);
		// the server is asked to build the update of version 1 and reports it ready (status 2) on the second check
		UpdateRequest request = new UpdateRequest(app());
		request.productId = "8";
		request.productVersion = "1";
		// Asks the server directly to build the update, as the app's install dialog would.
		new HttpRequest(request.buildUrl("createUpdate"), request.buildParams(), new HttpRequest.ResponseListener()).execute();
		new UpdateChecker(app(), "8", true).fetchUpdates();
		new UpdateChecker(app(), "8", true).fetchUpdates();
		assertEquals(2, UpdateDao.findByProductId("8").updateStatus);

		// Installing again picks up the ready update: version 2, pages table present and the
		// record removed.
		TestEnv.install("8");

		assertEquals(2, Products.getProductById("8").currVersion);
		assertTrue(Pages.hasTable("8"));
		assertNull(UpdateDao.findByProductId("8"));
	}

	/** The install dialog of a server-built update and the category's update button skip the info dialog: one download runs. */
	@Test
	public void updateManagerWithoutTheInfoDialogRunsOneDownload() throws Exception {
		loggedIn();
		// The last argument true skips the info dialog.
		Intent intent = UpdateManagerController.createIntent(app(), "7", 100, true);
		UpdateManagerService service = hostService(intent);
		final UpdateManagerController controller = Robolectric.buildActivity(UpdateManagerController.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The download started by the service is kept, so the test can show that it was not
		// replaced.
		UpdateTask download = service.downloader;

		runUntil(controller::isFinishing);
		assertTrue(controller.isFinishing());
		// The same task object means no second download was started.
		assertSame(download, service.downloader);
		assertEquals(3, Products.getProductById("7").currVersion);
	}

	@Test
	public void runningUpdateServiceShowsItsProgressInTheNotification() throws Exception {
		loggedIn();
		UpdateManagerService service = hostService(UpdateManagerController.createIntent(app(), "7", 100, true));
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

		service.startDownload();
		Set<String> progress = new LinkedHashSet<>();
		// Runs one main-looper task at a time, up to 100000, until the service reports success.
		// After each task it renders the notification's RemoteViews into a FrameLayout and records
		// the title and text; the LinkedHashSet keeps each distinct text once, in order.
		for (int i = 0; i < 100000 && service.state != UpdateManagerService.STATE_UPDATE_SUCCESS; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			Notification shown = shadowOf(notifications).getNotification(1);
			if (shown != null && shown.contentView != null) {
				View view = shown.contentView.apply(app(), new FrameLayout(app()));
				progress.add(((TextView) view.findViewById(R.id.progressTitle)).getText() + " "
						+ ((TextView) view.findViewById(R.id.progressText)).getText());
			}
			// A short sleep while the looper is idle gives the download thread time to post more
			// work.
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(1);
		}
		// The collected texts form the failure message; the download line ends in a size in KB.
		assertTrue(progress.toString(), progress.stream().anyMatch(p -> p.startsWith("Lade Praxishandbuch Musterrecht herunter") && p.endsWith(" KB")));
		// The install line counts steps; "6/6" is the final step.
		assertTrue(progress.toString(), progress.contains("Installiere Praxishandbuch Musterrecht … 6/6"));
		Notification done = shadowOf(notifications).getNotification(1);
		assertEquals(main(R.string.updates_successfully_installed_title), done.tickerText.toString());
		// tapping it leads back to the update manager above the main screen
		Intent[] stack = shadowOf(done.contentIntent).getSavedIntents();
		// The saved intents build a back stack: the main activity first, then the update manager.
		assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
		assertEquals(UpdateManagerController.class.getName(), stack[1].getComponent().getClassName());
	}

	/** Rows tinted red during a download and reused once the list is rebuilt show the next product's and a feed's title in the default colour. */
	@Test
	public void reusedRowsOfADownloadShowTheNextTitlesInTheDefaultColour() throws Exception {
		loggedIn();
		TestEnv.install("7");
		MainActivity main = startMain();
		UpdateDao.UpdateInfo download = new UpdateDao.UpdateInfo();
		download.productId = "7";
		// Status 3 marks product 7 as downloading, so its row title is red.
		download.updateStatus = 3;
		UpdateDao.insert(download);
		EntryAdapter downloading = new EntryAdapter(main);
		downloading.add(new ProductItem(Products.getProductById("7"), main));
		View productRow = downloading.getView(0, null, null);
		// A second row of the same product is later reused for the feed product 9.
		View feedRow = downloading.getView(0, null, null);
		assertEquals(Color.RED, ((TextView) productRow.findViewById(R.id.title)).getCurrentTextColor());

		UpdateDao.deleteByProductId("7");
		EntryAdapter rebuilt = new EntryAdapter(main);
		rebuilt.add(new ProductItem(Products.getProductById("7"), main));
		rebuilt.add(new ProductItem(Products.getProductById("9"), main));
		int defaultColour = main.getResources().getColor(R.color.primary_text);
		// Passing the old red rows as convertView shows that the adapter resets the title colour
		// when it reuses them.
		assertEquals(defaultColour, ((TextView) rebuilt.getView(0, productRow, null).findViewById(R.id.title)).getCurrentTextColor());
		assertEquals(defaultColour, ((TextView) rebuilt.getView(1, feedRow, null).findViewById(R.id.title)).getCurrentTextColor());
	}

	/** A connection that drops in the middle of the answer is an error, not the news that there is no update. */
	@Test
	public void updateCheckWhoseAnswerBreaksOffReportsAnError() throws Exception {
		loggedIn();
		// Port 0 lets the system pick a free loopback port.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The header announces 1000 bytes, but far fewer are written before the exchange
			// closes, so the answer ends early.
			exchange.sendResponseHeaders(200, 1000);
			exchange.getResponseBody().write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><getUpdates fileSizeTransfer=\"10\"".getBytes(StandardCharsets.UTF_8));
			exchange.getResponseBody().flush();
			exchange.close();
		});
		server.start();
		try {
			// Points the app's update base URL at this server.
			XaverApplication.getConfig().server.urls.baseUrl = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/update/");
			assertNotNull(new UpdateChecker(app(), "7", true).fetchUpdates().error);
		} finally {
			// The server is stopped even when the assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void cancelledUpdateReleasesItsLocksAndTheForeground() throws Exception {
		loggedIn();
		UpdateManagerService service = hostService(UpdateManagerController.createIntent(app(), "7", 100, true));
		service.startDownload();
		UpdateTask download = service.downloader;
		// the main looper stays still, so the task's result cannot have been delivered before the cancel
		while (download.currentProduct == null)
			Thread.sleep(1);
		// cancel(false) does not interrupt the running task; it only marks it cancelled.
		download.cancel(false);

		runUntil(() -> download.getStatus() == AsyncTask.Status.FINISHED);
		// After the cancel, the wake lock is released, the service has left the foreground and the
		// state is no longer download.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNotEquals(UpdateManagerService.STATE_UPDATE_DOWNLOAD, service.state);
	}

	@Test
	public void notEnoughSpaceShowsItsDialogAndInstallsNothing() throws Exception {
		loggedIn();
		// One block in total, free and available makes storage far too small for the update.
		ShadowStatFs.registerStats(XaverApplication.storageDir, 1, 1, 1);
		Intent intent = UpdateManagerController.createIntent(app(), "7", 100, false);
		hostService(intent);
		final UpdateManagerController controller = Robolectric.buildActivity(UpdateManagerController.class, intent).setup().get();
		runUntil(() -> controller.shownDialog == UpdateManagerService.STATE_UPDATE_INFO_AVAILABLE);

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The needed size comes from the update record, so the expected message is built from the
		// same numbers the dialog uses.
		long needed = UpdateDao.findByProductId("7").fileSizeNeeded;
		assertEquals(app().getString(R.string.not_enough_space_message, Formatter.formatFileSize(controller, needed),
				Formatter.formatFileSize(controller, AppUtils.availableBytes())), messageOf(dialog));
		// Confirming the dialog closes the manager without installing anything.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.isFinishing());
		assertFalse(Products.getProductById("7").isInstalled());
	}

	@Test
	public void serverErrorAppTooOldShowsTheAppUpdateDialog() throws Exception {
		loggedIn();
		// an app build older than the server serves (the stub's minAppVersion)
		XaverApplication.appVersionCode = 0;
		Intent intent = UpdateManagerController.createIntent(app(), "7", 100, false);
		hostService(intent);
		final UpdateManagerController controller = Robolectric.buildActivity(UpdateManagerController.class, intent).setup().get();
		runUntil(() -> controller.shownDialog == UpdateManagerService.STATE_UPDATE_INFO_ERROR);

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Activity.showDialog prepares the dialog through this method; Robolectric's shadow calls only the two-argument form
		controller.onPrepareDialog(UpdateManagerService.STATE_UPDATE_INFO_ERROR, dialog, null);
		assertTrue(dialog.isShowing());
		assertEquals(main(R.string.technical_update_required),
				((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
		assertEquals(main(R.string.please_update_app), messageOf(dialog));
		// The message view must also be visible, not just set.
		assertTrue("the message shows", dialog.findViewById(android.R.id.message).isShown());
		assertFalse(Products.getProductById("7").isInstalled());
	}

	/**
	 * Reads a string from the application's resources.
	 */
	private static String main(int resId) {
		return app().getString(resId);
	}
}
