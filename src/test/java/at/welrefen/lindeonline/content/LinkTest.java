/*
 * These tests tap links in the page shown by passing the URL to the web view's client and then
 * check where each link lands. Targets include another page of the same or another product, an
 * anchor in the same page, the page-not-found dialog, the video viewer, viewer apps for audio and
 * PDF, the browser, and static popups. Two tests use a large landscape configuration to check that
 * the left-pane table of contents and the back stack move together. Started activities are read
 * from the shadow activity in the order they were started.
 */
package at.welrefen.lindeonline.content;

import static at.welrefen.lindeonline.content.ContentTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.VideoView;

import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.ProductListFragment2;
import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.TestEnv;
import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.database.DatabaseManager;
import at.welrefen.lindeonline.navigation.TocFragment;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Links inside a page, handled by XaverWebViewClient. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

	/**
	 * Runs after every test, also when it fails, so the next test's application does not start
	 * while work from this one is still pending.
	 */
	@After
	public void settle() throws InterruptedException {
		TestEnv.settle();
	}

	@Test
	public void textLinkOpensOtherPageAndBackReturns() throws Exception {
		// The back stack size is recorded before the link so that the test can check the link adds
		// exactly one step.
		MainActivity main = mainWith("7");
		main.contentNavigator.openProductPage("7", "einleitung", "", null, false);
		idle();
		int backSteps = main.fragmentStack.backStack.size();

		// A true result means the client handled the URL itself rather than letting the web view
		// load it.
		assertTrue(tapLink(main, "xaver://localhost/text.xav?pagename=fristen&productid=7"));

		assertEquals("fristen", current(main).info.guid);
		assertEquals(backSteps + 1, main.fragmentStack.backStack.size());
		main.onBackPressed();
		idle();
		assertEquals("einleitung", current(main).info.guid);
	}

	/** Two panes: the left pane follows the link to the level of its target, and one Back returns to both. */
	@Test
	@Config(qualifiers = "sw600dp-w960dp-h600dp-land")
	public void twoPaneTextLinkOpensTargetWithItsTocLevelAndBackReturns() throws Exception {
		// In this configuration the top fragment is the table of contents pane, and parentTocId
		// records the level it shows.
		MainActivity main = mainWith("7");
		main.contentNavigator.openProductPage("7", "einleitung", "", null, false);
		idle();
		int backSteps = main.fragmentStack.backStack.size();
		int rootLevel = ((TocFragment) main.fragmentStack.getTopFragment()).parentTocId;

		tapLink(main, "xaver://localhost/text.xav?pagename=fristen&productid=7");

		assertEquals("fristen", current(main).info.guid);
		assertEquals(2, ((TocFragment) main.fragmentStack.getTopFragment()).parentTocId); // below "Fristen"
		// A single Back restores both the page and the table of contents level.
		main.onBackPressed();
		idle();
		assertEquals("einleitung", current(main).info.guid);
		assertEquals(rootLevel, ((TocFragment) main.fragmentStack.getTopFragment()).parentTocId);
		// The back stack returns to its earlier size and again holds one entry per fragment on the
		// stack.
		assertEquals(backSteps, main.fragmentStack.backStack.size());
		assertEquals(main.fragmentStack.fragments.size(), main.fragmentStack.backStack.size());
	}

	/** Two panes: Home in the drawer after a link shows the home list and keeps the link's target shown. */
	@Test
	@Config(qualifiers = "sw600dp-w960dp-h600dp-land")
	public void twoPaneHomeAfterTextLinkShowsHomeListAndKeepsTarget() throws Exception {
		// Position 1 in the drawer is Home.
		MainActivity main = mainWith("7");
		main.contentNavigator.openProductPage("7", "einleitung", "", null, false);
		idle();
		tapLink(main, "xaver://localhost/text.xav?pagename=fristen&productid=7");

		shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(1);
		idle();

		// Home puts the product list on top and cuts the back stack to one entry, while the
		// content pane keeps showing the link's target.
		assertTrue(main.fragmentStack.getTopFragment() instanceof ProductListFragment2);
		assertEquals("fristen", current(main).info.guid);
		assertEquals(1, main.fragmentStack.backStack.size());
	}

	@Test
	public void anchorLinkToShownPageJumpsWithinIt() throws Exception {
		// Opening at one anchor and then tapping a link to another anchor of the same page checks
		// the jump within the page.
		MainActivity main = mainWith("7");
		// opened at another anchor, from the table of contents
		main.contentNavigator.openProductPage("7", "fristen", "verlaengerung", null, false);
		idle();
		// In the page's markup the link's ampersand is written as "&amp;".
		assertTrue(current(main).html.contains("href=\"xaver://localhost/text.xav?pagename=fristen&amp;productid=7#berechnung\""));

		tapLink(main, "xaver://localhost/text.xav?pagename=fristen&productid=7#berechnung");

		assertEquals("fristen", current(main).info.guid);
		// No other page is opened. The web view's last loaded URL ends with the product id, the
		// page name and the new anchor.
		assertTrue(shadowOf(currentWebView(main)).getLastLoadedUrl().endsWith("7fristen#berechnung"));
	}

	/** A link names an installed product's page from outside it; a product not installed gives the page-not-found dialog. */
	@Test
	public void linkToOtherProductOpensItsPageOrPageNotFoundDialog() throws Exception {
		// Only product "7" is installed, so the link to product "8" cannot resolve.
		MainActivity main = mainWith("7");
		main.contentNavigator.openStaticPage("hilfe");
		idle();

		tapLink(main, "xaver://localhost/text.xav?pagename=paragraph1&productid=8");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.PageNotFound), shadowOf(dialog).getMessage().toString());
		// The static page stays current behind the dialog.
		assertTrue(current(main) instanceof StaticPageLoader);

		tapLink(main, "xaver://localhost/text.xav?pagename=verfahren&productid=7");
		assertEquals("7", current(main).info.productId);
		assertEquals("verfahren", current(main).info.guid);
	}

	/** A link to another product's page that has the shown page's name opens that product's page. */
	@Test
	public void textLinkToSameNamedPageOfOtherProductOpensIt() throws Exception {
		// Renaming product 8's "overview" page makes both products hold a page named "einleitung".
		// The link must therefore be resolved by its product id, not by the page name alone.
		MainActivity main = mainWith("7", "8");
		DatabaseManager.getInstance().getProductsDatabase().execSQL("UPDATE p8_pages SET pagename = 'einleitung' WHERE pagename = 'overview'");
		main.contentNavigator.openProductPage("7", "einleitung", "", null, false);
		idle();

		tapLink(main, "xaver://localhost/text.xav?pagename=einleitung&productid=8");

		assertEquals("8", current(main).info.productId);
		assertEquals("einleitung", current(main).info.guid);
	}

	@Test
	public void videoLinkStartsViewerThatPlaysProductVideo() throws Exception {
		MainActivity main = mainWith();
		main.contentNavigator.openStaticPage("hilfe");
		idle();
		// A few bytes are enough for the file to exist in the videos directory.
		File video = new File(XaverApplication.videosDir, "intro.mp4");
		Files.write(video.toPath(), new byte[] { 0, 0, 0, 24 });

		tapLink(main, "xaver://localhost/popup.xav?pagename=Intro&type=video");

		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoViewer.class.getName(), intent.getComponent().getClassName());
		// The viewer gets the page name "Intro" in lower case as the video id.
		assertEquals("intro", intent.getStringExtra("videoId"));
		VideoViewer viewer = Robolectric.buildActivity(VideoViewer.class, intent).setup().get();
		assertFalse(viewer.isFinishing());
		assertEquals(video.getAbsolutePath(), shadowOf((VideoView) viewer.findViewById(R.id.surface_view)).getVideoPath());

		// An id that names no file makes the viewer finish right away.
		VideoViewer noVideo = Robolectric.buildActivity(VideoViewer.class, new Intent(intent).putExtra("videoId", "fehlt")).setup().get();
		assertTrue(noVideo.isFinishing());
	}

	/** Audio and PDF files go to viewer apps, a static popup opens in the content view, other schemes go to the browser. */
	@Test
	public void popupAndForeignLinksOpenTheirTargets() throws Exception {
		MainActivity main = mainWith();
		main.contentNavigator.openStaticPage("hilfe");
		idle();

		tapLink(main, "xaver://localhost/popup.xav?pagename=Track01.mp3&type=audio");
		Intent audio = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, audio.getAction());
		assertEquals("audio/mp3", audio.getType());
		// The audio file is looked up in the documents directory under the lower-cased page name,
		// for example "Track01.mp3" becomes "track01.mp3".
		assertEquals(Uri.fromFile(new File(XaverApplication.documentsDir, "track01.mp3")), audio.getData());

		tapLink(main, "xaver://localhost/popup.xav?pagename=Merkblatt.pdf");
		Intent pdf = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pdf.getAction());
		assertEquals("application/pdf", pdf.getType());
		// A popup without a type is opened from the static directory, and the file name keeps its
		// case.
		assertEquals("file://" + XaverApplication.staticDir.getAbsolutePath() + "/Merkblatt.pdf", pdf.getData().toString());

		// Any link that does not use the "xaver" scheme goes to the browser unchanged.
		String web = "http://127.0.0.1:" + TestEnv.PORT + "/statics/7.html";
		tapLink(main, web);
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(web, browser.getData().toString());

		// A static popup opens in the content view, and "impressum" gets the ".html" extension and
		// its configured title.
		tapLink(main, "xaver://localhost/popup.xav?pagename=impressum&type=static");
		assertEquals("impressum.html", ((StaticPageLoader) current(main)).getStaticFileName());
		assertEquals("Impressum", main.getSupportActionBar().getTitle().toString());
	}

	/** On a device with no app for audio files an audio link does nothing and the page stays. */
	@Test
	public void audioLinkWithoutAudioAppKeepsThePage() throws Exception {
		MainActivity main = mainWith();
		main.contentNavigator.openStaticPage("hilfe");
		idle();
		// checkActivities(true) makes Robolectric throw when no activity resolves a started
		// intent, just as a device without an audio app would.
		shadowOf(main.getApplication()).checkActivities(true);

		// The tap is still reported as handled, and the failed start leaves the static page in
		// place.
		assertTrue(tapLink(main, "xaver://localhost/popup.xav?pagename=Track01.mp3&type=audio"));

		assertEquals("hilfe.html", ((StaticPageLoader) current(main)).getStaticFileName());
	}
}
