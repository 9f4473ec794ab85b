/*
 * These tests cover reading content: product pages in the pager, the page-not-found page, the PDF
 * view and its switch to HTML, text size, sharing, and static pages. Each test starts from a
 * logged-in state, with product "7" installed where it needs product pages. Some tests change the
 * products database or the installed files before opening a page, to produce a deep table of
 * contents level, a missing page or a broken PDF. Tests that need the table of contents beside the
 * page run in a large landscape configuration, where that pane's fragment is the top of the
 * fragment stack.
 */
package at.welrefen.lindeonline.content;

import static at.welrefen.lindeonline.content.ContentTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.View;

import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.TestEnv;
import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.database.DatabaseManager;
import at.welrefen.lindeonline.database.FeedContentTable;
import at.welrefen.lindeonline.navigation.TocAdapter;
import at.welrefen.lindeonline.navigation.TocFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Reading: product pages in the pager, the page-not-found page, PDF view, text size, sharing, static pages. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

	/**
	 * Runs after every test, also when it fails, so the next test's application does not start
	 * while work from this one is still pending.
	 */
	@After
	public void settle() throws InterruptedException {
		TestEnv.settle();
	}

	/** Two-pane, so the table of contents stands beside the page. */
	@Test
	@Config(qualifiers = "sw600dp-land")
	public void productPageOpensInReadingOrderAndTocFollowsSwipe() throws Exception {
		MainActivity main = mainWith("7");

		main.contentNavigator.openProductPage("7", "fristen", "", null, false);
		idle();

		PdfPageAdapter pager = (PdfPageAdapter) content(main).getPagerAdapter();
		// The pager holds the product's pages in reading order by page id. "fristen" is item 1,
		// the second page.
		assertEquals(Arrays.asList(1L, 2L, 3L, 4L), pager.pageIds);
		assertEquals(1, content(main).viewPager.getCurrentItem());
		assertEquals("Fristen", current(main).info.title);
		assertTrue(current(main).html.contains("<h1>Fristen</h1>"));
		// Opening these pages showed no toast, so pages without a PDF raise no PDF error.
		assertEquals("no PDF error on pages without a PDF", 0, ShadowToast.shownToastCount());

		// Swiping to the next item makes that page current and moves the table of contents
		// highlight with it.
		content(main).viewPager.setCurrentItem(2);
		idle();

		assertEquals("verfahren", current(main).info.guid);
		TocFragment toc = (TocFragment) main.fragmentStack.getTopFragment();
		assertEquals(5, ((TocAdapter) toc.getListAdapter()).highlightedId); // toc entry "Verfahren"
	}

	/** A page deep in the table of contents gets its levels titled root first, also below an entry without a title. */
	@Test
	@Config(qualifiers = "sw600dp-land")
	public void pageDeepInTocGetsItsLevelsTitledInOrder() throws Exception {
		MainActivity main = mainWith("7");
		SQLiteDatabase db = DatabaseManager.getInstance().getProductsDatabase();
		// Adds a level below "berechnung": entry 100, "Beispiel", on the same page with its own
		// anchor, so that the page opens three levels deep.
		db.execSQL("INSERT INTO p7_toc(id, display, page_id, parent, anchor) SELECT 100, 'Beispiel', page_id, id, 'beispiel' FROM p7_toc WHERE anchor = 'berechnung'");

		main.contentNavigator.openProductPage("7", "fristen", "beispiel", null, false);
		idle();
		// The label chain runs root first: the product title, then each parent entry down to the
		// target's parent.
		assertEquals(Arrays.asList("Praxishandbuch Musterrecht", "Fristen", "Berechnung der Frist"), tocTitles(main));

		db.execSQL("UPDATE p7_toc SET display = NULL WHERE anchor = 'berechnung'");
		main.contentNavigator.openProductPage("7", "verfahren", "", null, false);
		idle();
		main.contentNavigator.openProductPage("7", "fristen", "beispiel", null, false);
		idle();
		// An entry with a NULL title stays in the chain as null, and the walk still reaches the
		// root above it.
		assertEquals(Arrays.asList("Praxishandbuch Musterrecht", "Fristen", null), tocTitles(main));
	}

	/**
	 * Reads the chain of level labels the table of contents fragment was given as its arguments.
	 */
	private static List<String> tocTitles(MainActivity main) {
		return main.fragmentStack.getTopFragment().getArguments().getStringArrayList(TocFragment.KEY_PARENT_LABEL_CHAIN);
	}

	/** A page the reading order names but the product does not hold shows the page-not-found page. */
	@Test
	public void pageMissingFromProductShowsPageNotFoundPage() throws Exception {
		MainActivity main = mainWith("7");
		// Page id 3 is removed from the pages table, while the reading order still lists it at
		// pager item 2.
		DatabaseManager.getInstance().getProductsDatabase().delete("p7_pages", "id = ?", new String[] { "3" });

		main.contentNavigator.openProductPage("7", "fristen", "", null, false);
		idle();
		content(main).viewPager.setCurrentItem(2);
		idle();

		assertEquals(main.getString(R.string.page_load_error_page_not_found_title), current(main).info.title);
		// The page shows the error title, and its body is the error message wrapped as page HTML.
		assertEquals(ContentLoader.wrapHtml(main.getString(R.string.page_load_error_page_not_found_message)), current(main).html);
	}

	/** A page with a PDF opens in the PDF view; the menu switches to HTML and back. */
	@Test
	public void pdfPageMenuSwitchesBetweenHtmlAndPdfView() throws Exception {
		MainActivity main = mainWith("7");
		// the product's install delivers the page's PDF: documents/<product>/<page>.pdf
		assertTrue(new File(XaverApplication.documentsDir, "7/summary.pdf").isFile());

		// A page with a PDF opens in the PDF view by default and hides the web view.
		main.contentNavigator.openProductPage("7", "summary", "", null, false);
		idle();
		PdfPageAdapter pager = (PdfPageAdapter) content(main).getPagerAdapter();
		assertTrue(pager.isPdfVisible());
		assertEquals(View.GONE, currentWebView(main).getVisibility());
		assertNull(contentMenu(main).findItem(R.id.large_sized)); // no text size over a PDF

		select(main, R.id.switch_content_to_html);
		assertFalse(pager.isPdfVisible());
		assertEquals(View.VISIBLE, currentWebView(main).getVisibility());
		// Each default is the opposite of the expected value, so each assertion shows that the
		// choice was written to the preferences.
		assertFalse(XaverApplication.preferences.getBoolean("showPDFView", true));

		select(main, R.id.switch_content_to_pdf);
		assertTrue(pager.isPdfVisible());
		assertTrue(XaverApplication.preferences.getBoolean("showPDFView", false));
	}

	/** A PDF that does not open is reported, and the page stays in its HTML view. */
	@Test
	public void pdfThatDoesNotOpenLeavesHtmlView() throws Exception {
		MainActivity main = mainWith("7");
		File pdf = new File(XaverApplication.documentsDir, "7/summary.pdf");
		// Overwrites the PDF with text that is not a PDF, so that opening it fails.
		Files.write(pdf.toPath(), "kaputt".getBytes(StandardCharsets.US_ASCII));

		main.contentNavigator.openProductPage("7", "summary", "", null, false);
		idle();

		assertTrue(ShadowToast.showedToast("Konnte PDF-Datei nicht öffnen:\nPDF ist beschädigt oder hat ein falsches Format\nPfad: "
				+ pdf.getAbsolutePath()));
		// After the failure the pager falls back to the HTML view.
		assertFalse(((PdfPageAdapter) content(main).getPagerAdapter()).isPdfVisible());
		assertEquals(View.VISIBLE, currentWebView(main).getVisibility());
	}

	/** The sizes from the menu reach every page shown and stay for pages loaded later. */
	@Test
	public void textSizeFromMenuChangesPagesAndIsKept() throws Exception {
		MainActivity main = mainWith("7");
		main.contentNavigator.openProductPage("7", "einleitung", "", null, false);
		idle();
		ContentPagerAdapter pager = (ContentPagerAdapter) content(main).getPagerAdapter();

		select(main, R.id.large_sized);
		// "Large" is stored as 20 and sent as a Zoom call to every web view the pager has created,
		// not only to the current one.
		assertEquals(20, XaverApplication.preferences.getInt("pref_font_size", 0));
		for (int position : pager.views.keySet())
			assertEquals("javascript:Zoom(20)", shadowOf(pager.getWebView(position)).getLastLoadedUrl());

		select(main, R.id.small_sized);
		assertEquals("javascript:Zoom(14)", shadowOf(currentWebView(main)).getLastLoadedUrl());

		// The newly current page's load does not call onPageFinished here, so the test calls it by
		// hand. The stored size of 14 must then be applied to that page.
		content(main).viewPager.setCurrentItem(2);
		idle();
		XaverWebView later = currentWebView(main);
		later.getWebViewClient().onPageFinished(later, current(main).getContentUrl());
		assertEquals("javascript:Zoom(14)", shadowOf(currentWebView(main)).getLastLoadedUrl());

		select(main, R.id.normal_sized);
		// "Normal" is stored as 16.
		assertEquals(16, XaverApplication.preferences.getInt("pref_font_size", 0));
	}

	/** Sharing an article hands its title and link to the chooser. */
	@Test
	public void shareSendsArticleTitleAndLinkToChooser() throws Exception {
		TestEnv.logIn();
		final MainActivity main = openMain();

		// A feed article is shared without any product installed.
		main.contentNavigator.openFeedPage("9", "news-fristenregelung", "");
		idle();
		select(main, R.id.action_share);

		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(main.getString(R.string.share_via), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// The shared text is the article title, a blank line and the article's link.
		assertEquals("Neue Fristenregelung tritt in Kraft\n\n" + "http://127.0.0.1:" + TestEnv.PORT + "/statics/7.html", send.getStringExtra(Intent.EXTRA_TEXT));
		// The subject starts with the logged-in user name.
		assertEquals("anna " + main.getString(R.string.share_suggests_link), send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** Static pages get no bookmark, share or text size items. */
	@Test
	public void staticPagesOfferNoBookmarkShareOrTextSize() throws Exception {
		MainActivity main = mainWith();
		main.contentNavigator.openStaticPage("hilfe");
		idle();
		// Static pages build a content menu without the share, bookmark and text size items.
		Menu menu = contentMenu(main);
		assertNull(menu.findItem(R.id.action_share));
		assertNull(menu.findItem(R.id.action_bookmark));
		assertNull(menu.findItem(R.id.large_sized));
	}

	/** Static pages open in the content view under their configured title, else their file name. */
	@Test
	public void staticPagesOpenWithConfiguredTitles() throws Exception {
		MainActivity main = mainWith();

		// A name without an extension loads the ".html" file of that name from the static
		// directory, under its configured title.
		main.contentNavigator.openStaticPage("info");
		idle();
		assertTrue(current(main) instanceof StaticPageLoader);
		assertEquals("Information", main.getSupportActionBar().getTitle().toString());
		assertEquals("file://" + new File(XaverApplication.staticDir, "info.html").getAbsolutePath(),
				shadowOf(currentWebView(main)).getLastLoadedUrl());

		// A name that already has the extension is used as given, and the title shown is "Hilfe".
		main.contentNavigator.openStaticPage("hilfe.html");
		idle();
		assertEquals("Hilfe", main.getSupportActionBar().getTitle().toString());
		assertEquals("hilfe.html", ((StaticPageLoader) current(main)).getStaticFileName());
	}
}
