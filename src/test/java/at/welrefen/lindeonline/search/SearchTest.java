package at.welrefen.lindeonline.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import at.welrefen.lindeonline.AppConfig;
import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.TestEnv;
import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.content.ContentViewFragment;
import at.welrefen.lindeonline.content.EncryptedPageLoader;
import at.welrefen.lindeonline.database.DatabaseManager;
import at.welrefen.lindeonline.database.LexikonIndex;
import at.welrefen.lindeonline.database.Products;
import at.welrefen.lindeonline.database.UserDataStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Full-text search over product 7 as the stub server builds it (stubs/data/products/7:
 * pages einleitung, fristen, verfahren in "de", summary in "en") and the news feed 9.
 * Field 1 is the feed request, terms joined by AND; field 2 joins them by OR (XaverPlayerConfig.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private MainActivity activity;
	private SearchFragment search;

	@Before
	public void installProductSyncFeedAndOpenSearch() throws Exception {
		TestEnv.logIn();
		TestEnv.install("7");
		TestEnv.idleUntil(() -> !LexikonIndex.building);

		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestEnv.idleUntil(() -> activity.syncTask == null && UserDataStore.getValue("feedDownloadTimestamp") != null);
		TestEnv.idleUntil(() -> !LexikonIndex.building);
		activity.navigator.showSearch();
		shadowOf(Looper.getMainLooper()).idle();
		search = (SearchFragment) activity.fragmentStack.getTopFragment();
	}

	@After
	public void settle() throws InterruptedException {
		ShadowPausedAsyncTask.overrideExecutor(null);
		TestEnv.settle();
	}

	// ---------------------------------------------------------------- helpers

	private MultiAutoCompleteTextView field(int index) {
		return search.searchFields.get(index);
	}

	/** Types the text into the field and presses Enter; waits for the search it starts. */
	private void enter(int index, String text) throws InterruptedException {
		field(index).setText(text);
		field(index).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		if (search.searchTask != null) {
			TestEnv.idleUntil(() -> search.searchTask.getStatus() == AsyncTask.Status.FINISHED);
		}
	}

	/** The suggestions the field's adapter offers for the text, through its filter. */
	private List<String> suggestions(int index, String text) throws InterruptedException {
		CursorAdapter adapter = (CursorAdapter) field(index).getAdapter();
		adapter.changeCursor(null);
		adapter.getFilter().filter(text);
		TestEnv.idleUntil(() -> adapter.getCursor() != null);
		List<String> words = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			words.add(adapter.convertToString((Cursor) adapter.getItem(i)).toString());
		}
		return words;
	}

	private String message() {
		TextView message = (TextView) activity.findViewById(R.id.search_message);
		return message.getVisibility() == View.VISIBLE ? message.getText().toString() : null;
	}

	private Fragment top() {
		return activity.fragmentStack.getTopFragment();
	}

	/** The groups of the result list, or the single opened group's hits, as "title" strings. */
	private static List<String> titles(ListAdapter adapter) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			titles.add(item instanceof SearchFragment.ProductHits ? "group " + ((SearchFragment.ProductHits) item).product.id : String.valueOf(item));
		}
		return titles;
	}

	private static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/** Adds a word to product 7's German lexicon, with a postings blob as the varint bytes given. */
	private static void addLexikonWord(long id, String word, byte[] postings, double ief) {
		DatabaseManager.getInstance().getProductsDatabase().execSQL("INSERT INTO p7_de_lexikon(id, word) VALUES (?, ?)", new Object[] { id, word });
		DatabaseManager.getInstance().getProductsDatabase().execSQL("INSERT INTO p7_de_postings(lexikon_id, postings, ief) VALUES (?, ?, ?)", new Object[] { id, postings, ief });
	}

	// ---------------------------------------------------------------- features

	/** Field 1 suggests from the word index (product and feed words), field 2 from the products' lexicons. */
	@Test
	public void suggestionsComeFromWordIndexAndProductLexicons() throws Exception {
		assertEquals(Arrays.asList("frist", "fristen", "fristenregelung"), suggestions(0, "Frist"));
		assertEquals(Arrays.asList("frist", "fristen"), suggestions(1, "Frist"));
	}

	/** Results are grouped by product; a group lists its hits by score; a hit opens its page highlighted at the first match. */
	@Test
	public void resultsGroupedByProductOpenRankedHitsAndHighlightedPage() throws Exception {
		enter(0, "Frist");

		SearchCategoryFragment groups = (SearchCategoryFragment) top();
		// no online-search row: the app has no online search to open
		assertEquals(Arrays.asList("Publikationen", "group 7", "Nachrichten", "group 9"), titles(groups.getListAdapter()));

		click(groups.getListView(), 1);
		shadowOf(Looper.getMainLooper()).idle();
		SearchResultFragment hits = (SearchResultFragment) top();
		assertEquals(Arrays.asList("Fristen", "Einleitung", "Verfahren"), titles(hits.getListAdapter()));
		double first = ((SearchFragment.ScoredHit) hits.getListAdapter().getItem(0)).score;
		double second = ((SearchFragment.ScoredHit) hits.getListAdapter().getItem(1)).score;
		assertTrue(first > second);

		click(hits.getListView(), 0);
		shadowOf(Looper.getMainLooper()).idle();
		ContentViewFragment page = activity.getContentFragment();
		EncryptedPageLoader loader = (EncryptedPageLoader) page.getCurrentContent();
		assertEquals("fristen", loader.info.guid);
		assertEquals("dtXaverPlayer4iPhoneSearchHitLink", loader.info.anchor);
		assertTrue(loader.html, loader.html.contains(
				"<a name=\"dtXaverPlayer4iPhoneSearchHitLink\"><span class=\"dtXaverPlayer4iPhoneSearchHit\">Frist</span></a>"));
	}

	/** Field 1 and field 2 (terms joined by OR) must both match a page; matching feed articles are listed too. */
	@Test
	public void fieldsCombineAndMatchingFeedArticlesAreListed() throws Exception {
		field(1).setText("Antrag Zustellung");
		enter(0, "Frist");

		SearchCategoryFragment groups = (SearchCategoryFragment) top();
		SearchFragment.ProductHits product = (SearchFragment.ProductHits) groups.getListAdapter().getItem(1);
		assertEquals(Arrays.asList("Fristen", "Verfahren"), Arrays.asList(product.hits.get(0).title, product.hits.get(1).title));
		assertEquals(2, product.hits.size());
		SearchFragment.ProductHits feed = (SearchFragment.ProductHits) groups.getListAdapter().getItem(3);
		assertEquals("9", feed.product.id);
		assertEquals(1, feed.hits.size());
		SearchFragment.DocumentHit article = (SearchFragment.DocumentHit) feed.hits.get(0);
		assertEquals("news-fristenregelung", article.guid);
		assertEquals("Neue Fristenregelung tritt in Kraft", article.title);
	}

	/** An empty field starts no search; nothing found shows its message; the clear button empties the field and the highlighting. */
	@Test
	public void emptyFieldNothingFoundAndClearButton() throws Exception {
		enter(0, "");
		assertNull(search.searchTask);
		assertNull(message());

		enter(0, "Xylophon");
		assertEquals("Keine Treffer gefunden.", message());
		assertSame(search, top());
		assertEquals("Xylophon", XaverApplication.preferences.getString("searchfield.0.enteredSearchTerm", null));

		search.searchFieldViews.get(0).findViewById(R.id.clear_button).performClick();
		assertEquals("", field(0).getText().toString());
		assertNull(XaverApplication.getPageHighlighter().query);
		assertEquals("", XaverApplication.preferences.getString("searchfield.0.enteredSearchTerm", null));
	}

	/** The word index follows an install, a feed sync and a delete. */
	@Test
	public void wordIndexFollowsInstallFeedSyncAndDelete() throws Exception {
		assertEquals(Arrays.asList("zustellung"), suggestions(0, "zust"));
		assertEquals(Arrays.asList("nachrichtendienst"), suggestions(0, "nachrichtend"));

		activity.deleteProduct("7", null);
		TestEnv.idleUntil(() -> !Products.isLocalProductInstalled("7"));
		TestEnv.idleUntil(() -> !LexikonIndex.building);

		assertEquals(Arrays.asList(), suggestions(0, "zust"));
		assertEquals(Arrays.asList("nachrichtendienst"), suggestions(0, "nachrichtend"));
	}

	// ---------------------------------------------------------------- rules

	/** A search that runs past the configured timeout ends with what it has and says so. */
	@Test
	public void searchPastTheTimeoutShowsItsMessage() throws Exception {
		XaverApplication.getConfig().search.timeoutSeconds = 1;
		final List<Runnable> started = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				started.add(command);
			}
		});
		field(0).setText("Frist");
		field(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(2, started.size());

		// the watchdog runs first and finds the search still running after a second
		Thread watchdog = new Thread(started.get(1));
		watchdog.start();
		watchdog.join(5000);
		assertTrue(search.searchTask.timedOut);
		new Thread(started.get(0)).start();
		TestEnv.idleUntil(() -> search.searchTask.getStatus() == AsyncTask.Status.FINISHED);

		assertEquals("Die Suche hat zu lange gedauert, die Ergebnisse sind unvollständig.", message());
		assertSame(search, top());
	}

	/** The search field's tokenizer splits at everything but letters, digits, the configured word characters and '*'. */
	@Test
	public void tokenizerKeepsWordCharactersAndWildcard() {
		AppConfig.SearchRequest request = XaverApplication.getConfig().search.getMainRequest();
		DelimitedTokenizer tokenizer = new DelimitedTokenizer(request.tokenizerConfig, DelimitedTokenizer.defaultDelimiters);
		assertEquals(Arrays.asList("Fristen-Regelung", "Werk*tag", "12"), tokenizer.tokenize("  Fristen-Regelung, Werk*tag.. (§12) "));
		assertEquals(Arrays.asList("a b"), new DelimitedTokenizer(null).tokenize("a b"));
		assertEquals(Arrays.asList(), tokenizer.tokenize(""));

		// the feed indexing walks the tokens through the iterator, where '*' separates words
		DelimitedTokenizer feedSplitter = new DelimitedTokenizer(XaverApplication.getConfig().search.feedQuery.tokenizerConfig);
		feedSplitter.tokenIterator = feedSplitter.new TokenIterator("Fristen-Regelung, Werk*tag.. ");
		List<String> walked = new ArrayList<>();
		for (String token : feedSplitter) {
			if (token != null) {
				walked.add(token);
			}
		}
		assertEquals(Arrays.asList("Fristen-Regelung", "Werk", "tag"), walked);
	}

	/** Postings are varints: id deltas from 0 with the low bit set for relevance 1, else a relevance varint follows; ids of no page drop out. */
	@Test
	public void postingsVarintsGivePagesAndScores() throws Exception {
		// page 3 with relevance 2; page 4 with relevance 1; id delta 65 in two bytes (0x83 0x01) to page 69, which does not exist
		addLexikonWord(9001, "zzvarint", new byte[] { 0x06, 0x02, 0x03, (byte) 0x83, 0x01 }, 1.0);

		// field 2 (OR) doubles an exact word: relevance * weight 1.0 * (1 + ief 1.0) * 2
		enter(1, "zzvarint");

		SearchResultFragment hits = (SearchResultFragment) top();
		assertEquals(Arrays.asList("Verfahren", "Summary"), titles(hits.getListAdapter()));
		assertEquals(8.0, ((SearchFragment.ScoredHit) hits.getListAdapter().getItem(0)).score, 1e-9);
		assertEquals(4.0, ((SearchFragment.ScoredHit) hits.getListAdapter().getItem(1)).score, 1e-9);
	}

	/** A query that matches a whole-word rule is looked up as one whole word first; its hits come back alone. */
	@Test
	public void wholeWordRuleLooksUpTheWholePhrase() throws Exception {
		addLexikonWord(9002, "frist-ende", new byte[] { 0x05 }, 0.0);
		addLexikonWord(9003, "frist-endet", new byte[] { 0x07 }, 0.0);

		// the rule "-" matches: only the exact word, where a term search would also take "frist-endet"
		enter(0, "Frist-Ende");

		SearchResultFragment hits = (SearchResultFragment) top();
		assertEquals(Arrays.asList("Fristen"), titles(hits.getListAdapter()));
		assertEquals("wholeword", ReflectionHelpers.getField(XaverApplication.getPageHighlighter(), "searchType"));
	}

	/** Terms of a field joined by AND keep only the pages that hold every term. */
	@Test
	public void andFieldKeepsPagesWithEveryTerm() throws Exception {
		enter(0, "Frist Antrag");

		SearchResultFragment hits = (SearchResultFragment) top();
		assertEquals(Arrays.asList("Fristen", "Verfahren"), titles(hits.getListAdapter()));
	}

	/** Terms whose words also occur in the highlight markup are each marked once, with no markup inside markup. */
	@Test
	public void termsAlsoInTheMarkupAreHighlightedOnce() throws Exception {
		AppConfig.SearchRequest request = XaverApplication.getConfig().search.getMainRequest();
		SearchHighlighter highlighter = XaverApplication.getPageHighlighter();
		highlighter.setQuery("name class", "term");
		String html = highlighter.highlight("<html><head><title>Form</title></head><body><p>Enter the name and class.</p></body></html>",
				request, request.tokenizerConfig);
		assertTrue(html, html.contains("<p>Enter the <a name=\"dtXaverPlayer4iPhoneSearchHitLink\"><span class=\"dtXaverPlayer4iPhoneSearchHit\">name</span></a>"
				+ " and <a name=\"dtXaverPlayer4iPhoneSearchHitLink\"><span class=\"dtXaverPlayer4iPhoneSearchHit\">class</span></a>.</p>"));
	}

	/** A search cancelled by the clear button, with no new one after it, takes its running message away. */
	@Test
	public void clearButtonDuringASearchTakesTheRunningMessageAway() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
			}
		});
		field(0).setText("Frist");
		field(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(activity.getString(R.string.search_is_running), message());

		search.searchFieldViews.get(0).findViewById(R.id.clear_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(message());
	}
}
