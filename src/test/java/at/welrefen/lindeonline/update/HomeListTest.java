/*
 * Robolectric tests that drive the home list of MainActivity and the lists it opens, reading each
 * list back as a list of titles through rows(). Every test calls loggedIn() first, most install
 * product "7", and each then starts the main activity and clicks rows that position() finds by
 * title. Tests set up a situation by writing straight into the app's shared static state:
 * Products, UpdateDao, UserDataStore and the files under staticDir. They then trigger the UI and
 * wait with runUntil conditions for background work such as refresh, table-of-contents loading and
 * page loading.
 */
package at.welrefen.lindeonline.update;

import static at.welrefen.lindeonline.update.UpdateTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import at.welrefen.lindeonline.CategoryListFragment;
import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.ProductListFragment;
import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.TestEnv;
import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.content.ContentLoader;
import at.welrefen.lindeonline.content.StaticPageLoader;
import at.welrefen.lindeonline.database.DatabaseManager;
import at.welrefen.lindeonline.database.HistoryTable;
import at.welrefen.lindeonline.database.Pages;
import at.welrefen.lindeonline.database.Products;
import at.welrefen.lindeonline.database.UpdateDao;
import at.welrefen.lindeonline.database.UserDataStore;
import at.welrefen.lindeonline.navigation.TocFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Home list, category and product lists, table of contents, static entries and deleting a product. */
@RunWith(RobolectricTestRunner.class)
public class HomeListTest {

	/** The titles of the rows; section headers start with "#". */
	private static List<String> rows(ListView list) {
		// Each row is inflated afresh by calling getView with no convertView, so no row reuse can
		// mix titles. Plain TextView rows give their text, prefixed "#" when the adapter reports
		// the position as disabled. Any other row layout goes through titleOf. For example, a
		// disabled "Service" row becomes "#Service".
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// A disabled position counts as a section header, but only the TextView branch adds
			// the "#" mark.
			boolean header = !list.getAdapter().isEnabled(i);
			rows.add(row instanceof TextView ? (header ? "#" : "") + ((TextView) row).getText() : titleOf(row));
		}
		return rows;
	}

	/**
	 * Casts the top fragment to a ListFragment, which throws ClassCastException for any other
	 * fragment type; callers first wait until a list fragment is on top.
	 */
	private static ListView topList(MainActivity main) {
		return ((android.app.ListFragment) main.fragmentStack.getTopFragment()).getListView();
	}

	@Test
	public void homeListShowsSectionsAndPullToRefreshChecksSyncsAndDownloads() throws Exception {
		loggedIn();
		TestEnv.install("7");
		final MainActivity main = startMain();

		ListView home = main.fragmentStack.getHomeFragment().getListView();
		// Expected order: the service section, the publications section with "Alle" and the one
		// installed category, then the news section.
		assertEquals(Arrays.asList("#Service", "Information", "Kiosk", "Website", "#Publikationen", "Alle", "Fachliteratur",
				"#Nachrichten", "Nachrichten"), rows(home));

		// an older version is installed, nothing has been checked, synced or fetched yet
		Products.updateProductValues("7", values("currversion", 1));
		UpdateDao.deleteByProductId("7");
		// A zero timestamp makes the feed download due, so the later isFeedDownloadDue check shows
		// that the refresh fetched the feed.
		UserDataStore.setValue("feedDownloadTimestamp", "0");
		// With info.html gone, its reappearance in the wait condition proves that static pages
		// were downloaded again.
		new File(XaverApplication.staticDir, "info.html").delete();

		SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.fragmentStack.getHomeFragment().getView().findViewById(R.id.swiperefresh);
		swipe.setRefreshing(true);
		// setRefreshing(true) does not notify the listener, so the private listener is read from
		// the "mListener" field and called directly, as a pull gesture would.
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
		// The wait covers all four results; stopping when only the spinner is off could end before
		// the sync, the update check or the static download have finished.
		runUntil(() -> !swipe.isRefreshing() && !main.isSyncRunning() && !main.isUpdateRunning()
				&& new File(XaverApplication.staticDir, "info.html").exists());

		assertFalse(swipe.isRefreshing());
		// The update check stored a record for product 7 offering version 3 against the installed
		// version 1.
		assertEquals(3, UpdateDao.findByProductId("7").newVersion);
		assertFalse(UserDataStore.isFeedDownloadDue());
		assertTrue(new File(XaverApplication.staticDir, "info.html").exists());
	}

	@Test
	public void categoryOpensItsProductsAndTheProductItsTableOfContentsDownToAPage() throws Exception {
		loggedIn();
		TestEnv.install("7");
		final MainActivity main = startMain();

		ListView home = main.fragmentStack.getHomeFragment().getListView();
		// Opening a category is synchronous: the CategoryListFragment is on top right after the
		// click.
		click(home, position(home, "Fachliteratur"));
		assertTrue(main.fragmentStack.getTopFragment() instanceof CategoryListFragment);
		ListView category = topList(main);
		assertEquals(Arrays.asList("#Fachliteratur", "Praxishandbuch Musterrecht"), rows(category));

		// Row 0 is the "#Fachliteratur" header, so the product sits at row 1.
		click(category, 1);
		// The table of contents loads in the background, so the wait needs both the TocFragment on
		// top and its adapter set.
		runUntil(() -> main.fragmentStack.getTopFragment() instanceof TocFragment
				&& ((TocFragment) main.fragmentStack.getTopFragment()).getListAdapter() != null);
		ListView toc = topList(main);
		assertEquals(Arrays.asList("Einleitung", "Fristen", "Verfahren", "Summary (English)"), rows(toc));

		// This reference lets the next wait tell the second-level TocFragment from this one.
		final TocFragment firstLevel = (TocFragment) main.fragmentStack.getTopFragment();
		// "Fristen" at row 1 has children, so the click pushes a deeper level instead of opening a
		// page.
		click(toc, 1);
		runUntil(() -> main.fragmentStack.getTopFragment() != firstLevel
				&& ((TocFragment) main.fragmentStack.getTopFragment()).getListAdapter() != null);
		ListView secondLevel = topList(main);
		assertEquals(Arrays.asList("Berechnung der Frist", "Verlängerung"), rows(secondLevel));

		// "Verlängerung" leads to a position inside its parent page: the page content has guid
		// "fristen" and anchor "verlaengerung".
		click(secondLevel, 1);
		runUntil(() -> main.getCurrentContent() != null);
		ContentLoader page = main.getCurrentContent();
		assertEquals("7", page.info.productId);
		assertEquals("fristen", page.info.guid);
		assertEquals("verlaengerung", page.info.anchor);
	}

	@Test
	public void staticEntriesOpenTheirDownloadedPageOrTheBrowser() throws Exception {
		loggedIn();
		final MainActivity main = startMain();
		final File info = new File(XaverApplication.staticDir, "info.html");
		// Waits for the first static download after start, so the later delete removes a file that
		// exists.
		runUntil(info::exists);
		ListView home = main.fragmentStack.getHomeFragment().getListView();

		// not downloaded (yet): only a notice
		assertTrue(info.delete());
		// Without the file, the entry only raises a toast and opens no content.
		click(home, position(home, "Information"));
		assertEquals(main.getString(R.string.static_file_not_downloaded_yet), ShadowToast.getTextOfLatestToast());
		assertNull(main.getCurrentContent());

		// refreshData downloads the static files again, after which the same entry opens its page.
		main.refreshData();
		runUntil(info::exists);
		click(home, position(home, "Information"));
		runUntil(() -> main.getCurrentContent() != null);
		assertEquals("info.html", ((StaticPageLoader) main.getCurrentContent()).getStaticFileName());

		// The Website entry starts an external ACTION_VIEW activity instead of loading content.
		click(home, position(home, "Website"));
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1:18080/", browser.getDataString());
	}

	@Test
	public void deletingAProductFromItsContextMenuRemovesItsDataAndItsHomeEntry() throws Exception {
		loggedIn();
		TestEnv.install("7");
		// A history entry for product 7 lets the test show that deleting the product also clears
		// its history.
		HistoryTable.addHistory(app(), "7", "fristen", "Fristen");
		File documents = new File(XaverApplication.documentsDir, "7");
		// A nested folder under the product's documents directory checks that the whole tree is
		// removed, not just the empty directory.
		assertTrue(new File(documents, "video").mkdirs());
		final MainActivity main = startMain();
		ListView home = main.fragmentStack.getHomeFragment().getListView();
		click(home, position(home, "Fachliteratur"));

		final CategoryListFragment category = (CategoryListFragment) main.fragmentStack.getTopFragment();
		final int row = position(category.getListView(), "Praxishandbuch Musterrecht");
		// The menu info carries the product's list position as both position and id; no target
		// view is needed.
		final ContextMenu.ContextMenuInfo menuInfo = new AdapterView.AdapterContextMenuInfo(null, row, row);
		// onContextItemSelected finds the row through the item's menu info, so RoboMenuItem is
		// subclassed to return it.
		category.onContextItemSelected(new RoboMenuItem(R.id.menu_item_delete_product) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return menuInfo;
			}
		});
		// Deleting the category's only product takes the category list off the top of the stack.
		runUntil(() -> main.fragmentStack.getTopFragment() != category);

		assertFalse(Products.getProductById("7").isInstalled());
		assertFalse(Pages.hasTable("7"));
		assertFalse(DatabaseManager.DatabaseHelper.hasTable(DatabaseManager.getInstance().getProductsDatabase(), "p7_toc"));
		assertFalse(documents.exists());
		assertFalse(HistoryTable.queryHistory(app(), HistoryTable.columns).moveToFirst());
		// The whole "#Publikationen" section disappears, because no installed product is left in
		// it.
		assertEquals(Arrays.asList("#Service", "Information", "Kiosk", "Website", "#Nachrichten", "Nachrichten"), rows(home));
	}

	@Test
	public void productsOfATypeStayInTheirSectionWhenAnotherTypeCameBetween() throws Exception {
		loggedIn();
		TestEnv.install("7");
		// Product 8 gets type 0, an installed version and the category "Kommentare"; product 9
		// gets type 1.
		ContentValues other = values("type", 0);
		other.put("currversion", 1);
		other.put("category", "Kommentare");
		Products.updateProductValues("8", other);
		Products.updateProductValues("9", values("type", 1)); // the feed, listed after all other products
		final MainActivity main = startMain();

		// Asserted order: "Nachrichten" stays in the publications section and "Kommentare" follows
		// the "#Nachrichten" header.
		assertEquals(Arrays.asList("#Service", "Information", "Kiosk", "Website", "#Publikationen", "Alle", "Fachliteratur",
				"Nachrichten", "#Nachrichten", "Kommentare"), rows(main.fragmentStack.getHomeFragment().getListView()));
	}

	@Test
	public void productListsOfferTheirDeleteMenuForProductsOnly() throws Exception {
		loggedIn();
		TestEnv.install("7");
		final MainActivity main = startMain();
		ListView home = main.fragmentStack.getHomeFragment().getListView();
		click(home, position(home, "Fachliteratur"));
		assertDeleteMenuForProductsOnly(main);

		// popToRoot makes the home list current again before the second click.
		main.fragmentStack.popToRoot();
		click(home, position(home, "Nachrichten") + 1); // the category row below its section header
		assertTrue(main.fragmentStack.getTopFragment() instanceof ProductListFragment);
		assertEquals(Arrays.asList("#Nachrichten", "Nachrichten"), rows(topList(main)));
		assertDeleteMenuForProductsOnly(main);
	}

	/** Row 0 is the section header, row 1 a product. */
	private static void assertDeleteMenuForProductsOnly(MainActivity main) {
		// ContextMenuBuilder is an internal Android class, usable here because Robolectric
		// provides the framework. One menu is reused for both calls; the size check after row 0
		// shows that headers add nothing.
		ContextMenu menu = new ContextMenuBuilder(main);
		main.fragmentStack.getTopFragment().onCreateContextMenu(menu, topList(main), new AdapterView.AdapterContextMenuInfo(null, 0, 0));
		assertEquals(0, menu.size());
		main.fragmentStack.getTopFragment().onCreateContextMenu(menu, topList(main), new AdapterView.AdapterContextMenuInfo(null, 1, 1));
		assertNotNull(menu.findItem(R.id.menu_item_delete_product));
	}

	/** Back while the table of contents still loads (here it waits for a write to the products database): the list is dropped, the app goes on. */
	@Test
	public void backWhileTableOfContentsLoadsLeavesTheAppRunning() throws Exception {
		loggedIn();
		TestEnv.install("7");
		final MainActivity main = startMain();
		ListView home = main.fragmentStack.getHomeFragment().getListView();
		click(home, position(home, "Fachliteratur"));
		final CategoryListFragment category = (CategoryListFragment) main.fragmentStack.getTopFragment();
		SQLiteDatabase products = DatabaseManager.getInstance().getProductsDatabase();
		products.disableWriteAheadLogging(); // a device without write-ahead logging: readers wait for a write
		// The open transaction holds the write lock, so the loading thread's read blocks until
		// endTransaction.
		products.beginTransaction();

		click(category.getListView(), 1);
		// Finds the table-of-contents loader by its thread name; get() fails the test if that
		// thread was not started.
		Thread loading = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("InitTOCListThread")).findFirst().get();
		List<Throwable> crashes = new ArrayList<>();
		// Exceptions thrown on the loader thread are collected here, so the test can assert that
		// none were thrown.
		loading.setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		// Back is pressed while the loader is still blocked. Idling the looper applies the pop,
		// then the lock is released, and the join waits up to 10 s. The second idle delivers
		// anything the loader posted back to the main thread.
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		products.endTransaction();
		loading.join(10000);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList(), crashes);
		// After the drop, the category list is on top again.
		assertSame(category, main.fragmentStack.getTopFragment());
	}

	/**
	 * Builds a ContentValues holding one integer column, for single-field product updates.
	 */
	private static ContentValues values(String column, int value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		return values;
	}
}
