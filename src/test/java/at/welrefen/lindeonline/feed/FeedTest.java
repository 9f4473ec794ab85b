package at.welrefen.lindeonline.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.TestEnv;
import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.content.ArticleLoader;
import at.welrefen.lindeonline.content.ContentPagerAdapter;
import at.welrefen.lindeonline.content.ContentViewFragment;
import at.welrefen.lindeonline.database.DatabaseManager;
import at.welrefen.lindeonline.database.FeedContentTable;
import at.welrefen.lindeonline.database.LexikonIndex;
import at.welrefen.lindeonline.database.UserDataStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * News feeds against the feed the stub server serves (stubs/data/feeds/9.xml):
 * four items, newest first, dated 2, 9, 16 and 40 days before the request. The shipped retention (older than
 * 30 days) deletes the last at each sync.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
	private static final String FEED = "9";

	private MainActivity activity;

	@Before
	public void logIn() {
		TestEnv.logIn();
	}

	@After
	public void settle() throws InterruptedException {
		TestEnv.settle();
	}

	/** Starts the main screen; its start runs the feed sync (due, as none ran yet) to the end. */
	private void startAndSync() throws InterruptedException {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestEnv.idleUntil(() -> activity.syncTask == null && UserDataStore.getValue("feedDownloadTimestamp") != null);
		TestEnv.idleUntil(() -> !LexikonIndex.building);
	}

	/** The date the app stores for an item dated that many days ago: the start of that day, local time. */
	private static long pubDateSeconds(int daysAgo) {
		return LocalDate.now().minusDays(daysAgo).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
	}

	private static List<String> column(Cursor c, int index) {
		List<String> values = new ArrayList<>();
		while (c.moveToNext()) {
			values.add(c.getString(index));
		}
		c.close();
		return values;
	}

	private static boolean hasWord(String db, String table, String word) {
		Cursor c = ("feeds".equals(db) ? DatabaseManager.getInstance().getFeedsDatabase() : DatabaseManager.getInstance().getProductsDatabase())
				.rawQuery("SELECT word FROM " + table + " WHERE word = ?", new String[] { word });
		boolean found = c.moveToFirst();
		c.close();
		return found;
	}

	// ---------------------------------------------------------------- features

	/** The sync at start stores new items with text, section and date, fetches the CSS, applies the retention and indexes the words. */
	@Test
	public void syncAtStartStoresItemsFetchesCssAppliesRetentionAndIndexesWords() throws Exception {
		// the shipped retention (older than 30 days): the item of 40 days ago goes, the three newer stay
		assertEquals(" WHERE date < $NOW$ - 2592000", XaverApplication.getConfig().feed.storage.retention.condition);

		startAndSync();

		Cursor c = FeedContentTable.queryFeed(FEED, new String[] { "guid", "title", "content", "section", "date", "read", "new", "position" });
		assertEquals(3, c.getCount());
		c.moveToFirst();
		assertEquals("news-fristenregelung", c.getString(0));
		assertEquals("Neue Fristenregelung tritt in Kraft", c.getString(1));
		assertTrue(c.getString(2), c.getString(2).startsWith("<p>Die neue Fristenregelung gilt ab Juni. Fristen enden"));
		assertEquals("Gesetzgebung", c.getString(3));
		assertEquals(pubDateSeconds(2), c.getLong(4));
		assertEquals(0, c.getInt(5));
		assertEquals(1, c.getInt(6));
		assertEquals(0, c.getInt(7));
		c.moveToNext();
		assertEquals("news-pruefpflicht", c.getString(0));
		assertEquals("Verordnungen", c.getString(3));
		assertEquals(pubDateSeconds(9), c.getLong(4));
		c.moveToNext();
		assertEquals("news-nachrichtendienst", c.getString(0));
		assertEquals(pubDateSeconds(16), c.getLong(4));
		c.close();

		String css = new String(Files.readAllBytes(new File(XaverApplication.cssDir, "product_" + FEED + ".css").toPath()), StandardCharsets.UTF_8);
		assertTrue(css.contains("line-height: 1.4"));

		assertTrue(hasWord("feeds", "lexikon", "fristenregelung"));
		assertTrue(hasWord("products", "ww_lexikon", "fristenregelung"));
		assertFalse(hasWord("products", "ww_lexikon", "tagungsband"));
	}

	/** The article list has the tabs all, read and unread, with a date row before each day; unread titles are bold. */
	@Test
	public void articleListHasThreeTabsWithDateSectionsAndBoldUnread() throws Exception {
		startAndSync();
		FeedContentTable.markRead(FEED, "news-pruefpflicht");

		activity.navigator.showFeedToc(FEED);
		shadowOf(Looper.getMainLooper()).idle();
		FeedPagerFragment fragment = (FeedPagerFragment) activity.fragmentStack.getTopFragment();
		ViewPager pager = fragment.pager;
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("Alle", pager.getAdapter().getPageTitle(0));
		assertEquals("Gelesen", pager.getAdapter().getPageTitle(1));
		assertEquals("Ungelesen", pager.getAdapter().getPageTitle(2));

		pager.setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		ListView all = page(pager, 0);
		ListView read = page(pager, 1);
		ListView unread = page(pager, 2);

		// one date row per day, then the article
		assertEquals(6, all.getAdapter().getCount());
		assertEquals(2, read.getAdapter().getCount());
		assertEquals(4, unread.getAdapter().getCount());
		assertEquals(java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL).format(new java.util.Date(pubDateSeconds(2) * 1000L)),
				((TextView) all.getAdapter().getView(0, null, all)).getText().toString());

		TextView readTitle = row(read, 1);
		assertEquals("Prüfpflicht für Anlagen erweitert", readTitle.getText().toString());
		assertSame(XaverApplication.robotoRegular, readTitle.getTypeface());
		TextView unreadTitle = row(unread, 1);
		assertEquals("Neue Fristenregelung tritt in Kraft", unreadTitle.getText().toString());
		assertSame(XaverApplication.robotoBold, unreadTitle.getTypeface());
	}

	/** A tap on an article fills it into the feed template and marks it read; swiping opens the next one. */
	@Test
	public void openedArticleIsFilledIntoTemplateMarkedReadAndSwipesOn() throws Exception {
		startAndSync();
		activity.navigator.showFeedToc(FEED);
		shadowOf(Looper.getMainLooper()).idle();
		ListView all = page(((FeedPagerFragment) activity.fragmentStack.getTopFragment()).pager, 0);

		all.performItemClick(all.getAdapter().getView(1, null, all), 1, all.getAdapter().getItemId(1));
		shadowOf(Looper.getMainLooper()).idle();

		ContentViewFragment content = activity.getContentFragment();
		assertNotNull(content);
		ArticleLoader article = (ArticleLoader) content.getCurrentContent();
		assertEquals("news-fristenregelung", article.info.guid);
		assertTrue(article.html.contains("<div class=\"feedTitle\">Neue Fristenregelung tritt in Kraft</div>"));
		assertTrue(article.html.contains("Fristen enden künftig erst am nächsten Werktag."));
		assertTrue(article.html.contains("css/product_" + FEED + ".css"));
		assertEquals(1, FeedContentTable.findItem(FEED, "news-fristenregelung").read);
		assertEquals(0, FeedContentTable.findItem(FEED, "news-pruefpflicht").read);

		content.viewPager.setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		ContentPagerAdapter pages = (ContentPagerAdapter) content.getPagerAdapter();
		assertEquals(3, pages.getCount());
		assertEquals("news-pruefpflicht", pages.getContent(1).info.guid);
		assertEquals(1, FeedContentTable.findItem(FEED, "news-pruefpflicht").read);

		// back in the article list, both show as read
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = ((FeedPagerFragment) activity.fragmentStack.getTopFragment()).pager;
		assertEquals(4, page(pager, 1).getAdapter().getCount());
		assertSame(XaverApplication.robotoRegular, row(page(pager, 0), 1).getTypeface());
	}

	// ---------------------------------------------------------------- rules

	/** A later sync stops at the first item it already holds: known items keep their read state, nothing is stored twice. */
	@Test
	public void resyncKeepsKnownItemsAndTheirReadState() throws Exception {
		startAndSync();
		FeedContentTable.markRead(FEED, "news-fristenregelung");

		activity.startSync(true);
		TestEnv.idleUntil(() -> activity.syncTask == null);

		assertEquals(3, FeedContentTable.queryFeed(FEED, FeedContentTable.columns).getCount());
		assertEquals(1, FeedContentTable.findItem(FEED, "news-fristenregelung").read);
		assertEquals(0, FeedContentTable.findItem(FEED, "news-nachrichtendienst").read);
		// the item without content:encoded keeps its description as text
		Cursor c = FeedContentTable.queryByGuid(FEED, new String[] { "content" }, "news-nachrichtendienst");
		assertEquals("<p>Ab sofort gibt es hier regelmäßig Neuigkeiten.</p>", column(c, 0).get(0).trim());
	}

	/** The retention condition runs at every sync against the stored items; without one nothing is deleted. */
	@Test
	public void retentionDeletesStoredItemsPastTheCondition() throws Exception {
		at.welrefen.lindeonline.AppConfig.RetentionConfig shipped = XaverApplication.getConfig().feed.storage.retention;
		XaverApplication.getConfig().feed.storage.retention = null;
		startAndSync();
		assertEquals(4, FeedContentTable.queryFeed(FEED, FeedContentTable.columns).getCount());

		// the shipped condition: older than 30 days. The resync stores nothing new; the item of 40 days ago goes.
		XaverApplication.getConfig().feed.storage.retention = shipped;
		assertEquals(" WHERE date < $NOW$ - 2592000", shipped.condition);
		activity.startSync(true);
		TestEnv.idleUntil(() -> activity.syncTask == null);

		assertEquals(Arrays.asList("news-fristenregelung", "news-pruefpflicht", "news-nachrichtendienst"),
				column(FeedContentTable.queryFeed(FEED, new String[] { "guid" }), 0));
		assertNull(FeedContentTable.findItem(FEED, "news-tagungsband"));
	}

	/** An item with neither a description nor content:encoded is stored with empty text, and the feed with it. */
	@Test
	public void itemWithoutTextIsStoredWithEmptyText() throws Exception {
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] rss = ("<rss version=\"2.0\"><channel><item><title>Mit Text</title><guid>with-text</guid><description>Ein Text.</description></item>"
					+ "<item><title>Nur ein Titel</title><guid>title-only</guid></item></channel></rss>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, rss.length);
			exchange.getResponseBody().write(rss);
			exchange.close();
		});
		server.start();
		try {
			android.content.ContentValues feedUrl = new android.content.ContentValues();
			feedUrl.put("feedurl", "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml");
			at.welrefen.lindeonline.database.Products.updateProductValues(FEED, feedUrl);
			activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			TestEnv.idleUntil(() -> activity.syncTask == null);
		} finally {
			server.stop(0);
		}

		assertEquals(Arrays.asList("with-text", "title-only"), column(FeedContentTable.queryFeed(FEED, new String[] { "guid" }), 0));
		assertEquals("", column(FeedContentTable.queryByGuid(FEED, new String[] { "content" }, "title-only"), 0).get(0).trim());
	}

	/** The rows bound beside an open article leave no cursor open. */
	@Test
	public void articleListRowsBesideAnOpenArticleLeaveNoCursorOpen() throws Exception {
		startAndSync();
		activity.navigator.showFeedToc(FEED);
		shadowOf(Looper.getMainLooper()).idle();
		ListView all = page(((FeedPagerFragment) activity.fragmentStack.getTopFragment()).pager, 0);
		all.performItemClick(all.getAdapter().getView(1, null, all), 1, all.getAdapter().getItemId(1));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getCurrentContent() instanceof ArticleLoader);

		row(all, 3);
		for (Throwable open : org.robolectric.shadows.ShadowCloseGuard.getErrors()) {
			for (StackTraceElement frame : open.getStackTrace()) {
				assertFalse("left open: " + open, frame.getClassName().equals(TocAdapter.class.getName()));
			}
		}
	}

	// ---------------------------------------------------------------- helpers

	private static ListView page(ViewPager pager, int position) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			if (child instanceof ListView && (int) ReflectionHelpers.getField(child.getLayoutParams(), "position") == position) {
				return (ListView) child;
			}
		}
		throw new AssertionError("page " + position + " not instantiated");
	}

	private static TextView row(ListView list, int position) {
		View view = list.getAdapter().getView(position, null, list);
		return (TextView) view.findViewById(R.id.item_title);
	}
}
