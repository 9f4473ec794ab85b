package at.welrefen.lindeonline.update;

import static at.welrefen.lindeonline.update.UpdateTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;
import android.widget.ListView;

import at.welrefen.lindeonline.KioskBuilder;
import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.TestEnv;
import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.content.StaticPageLoader;
import at.welrefen.lindeonline.content.XaverWebView;
import at.welrefen.lindeonline.database.Pages;
import at.welrefen.lindeonline.database.Products;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The kiosk page: built from the template with each product's state; its install and detail links. */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {

	/** On a phone the home list has no start page: its Kiosk entry opens the kiosk. */
	@Test
	public void kioskOpensFromTheHomeList() throws Exception {
		loggedIn();
		MainActivity main = startMain();

		ListView home = main.fragmentStack.getHomeFragment().getListView();
		click(home, position(home, "Kiosk"));
		runUntil(() -> main.getCurrentContent() != null);
		// The kiosk is shown as a static page loaded from "kiosk.html".
		assertEquals("kiosk.html", ((StaticPageLoader) main.getCurrentContent()).getStaticFileName());
	}

	/** A character of the template whose bytes fall on both sides of the 1024th byte stays whole. */
	@Test
	public void kioskPageKeepsTheTemplatesCharactersWhole() throws Exception {
		loggedIn();
		// The template's file name comes from the kiosk feature of the app config.
		File template = new File(XaverApplication.staticDir, XaverApplication.getConfig().features.kiosk.templateFileName);
		// the "ä" takes the bytes 1023 and 1024
		String line = "<p>" + " ".repeat(1017) + "Gewähr</p>\n";
		// The long line is put in front of the existing template and written back as UTF-8. "<p>",
		// 1017 spaces and "Gew" make 3 + 1017 + 3 = 1023 bytes before the "ä", so cutting the text
		// after 1024 bytes would split it.
		Files.write(template.toPath(), (line + new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));

		new KioskBuilder().build();
		String kiosk = new String(Files.readAllBytes(KioskBuilder.getOutputFile().toPath()), StandardCharsets.UTF_8);
		// The line must come through byte for byte at the top of the built page.
		assertTrue(kiosk.startsWith(line));
	}

	@Test
	public void kioskPageShowsEachProductsStateAndItsLinksStartTheUpdateOrOpenTheDescription() throws Exception {
		loggedIn();
		TestEnv.install("7");
		final MainActivity main = startMain();
		// The product files are downloaded before the build.
		KioskBuilder.downloadProductFiles();

		new KioskBuilder().build();
		String kiosk = new String(Files.readAllBytes(KioskBuilder.getOutputFile().toPath()), StandardCharsets.UTF_8);
		// Product 7 is marked installed and "neu", product 8 available; each has a detail link
		// with its icon.
		assertTrue(kiosk.contains("<div class=\"produkt installed neu\" id=\"produkt_7\">"));
		assertTrue(kiosk.contains("<div class=\"produkt available \" id=\"produkt_8\">"));
		assertTrue(kiosk.contains("<a href=\"xaver://localhost/kioskDetailPage.xav?productid=8\"><img src=\"../product_icons/8.png\""));
		assertFalse(kiosk.contains("Derzeit sind keine Produkte"));

		// The WebViewClient is taken from a fresh XaverWebView through its shadow; it handles a
		// URL from its string alone, so a null WebView is passed.
		WebViewClient links = shadowOf(new XaverWebView(main, null)).getWebViewClient();
		links.shouldOverrideUrlLoading(null, "xaver://localhost/update?productid=8");
		runUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult update = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(UpdateManagerController.class.getName(), update.intent.getComponent().getClassName());
		assertEquals("8", update.intent.getStringExtra("updateId"));
		// The update manager is started for a result with request code 100.
		assertEquals(100, update.requestCode);
		// a first install gets the ready package, also of a product whose updates the server builds
		runUpdateManager(update.intent);
		// The first install brings product 8 to version 2 and creates its pages table.
		assertEquals(2, Products.getProductById("8").currVersion);
		assertTrue(Pages.hasTable("8"));

		links.shouldOverrideUrlLoading(null, "xaver://localhost/kioskDetailPage.xav?productid=8");
		runUntil(() -> main.getCurrentContent() != null);
		// The detail link opens the static page named after the product id.
		assertEquals("8.html", ((StaticPageLoader) main.getCurrentContent()).getStaticFileName());
	}
}
