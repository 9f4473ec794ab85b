package at.welrefen.lindeonline.content;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.TestEnv;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * Brings the app to where the reading tests start, through its own code against the stub server:
 * shipped data copied (behind the licence check), user "anna" logged in, products installed by
 * the update service, and the main screen open.
 */
final class ContentTestSupport {
	private ContentTestSupport() {
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logged in, the given products installed, the main screen open. */
	static MainActivity mainWith(String... productIds) throws Exception {
		TestEnv.logIn();
		for (String productId : productIds)
			TestEnv.install(productId);
		return openMain();
	}

	/** The main screen as the splash screen opens it; its start runs the feed sync. */
	static MainActivity openMain() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestEnv.idleUntil(() -> main.syncTask == null);
		return main;
	}

	static ContentViewFragment content(MainActivity main) {
		return main.getContentFragment();
	}

	static ContentLoader current(MainActivity main) {
		return main.getCurrentContent();
	}

	static XaverWebView currentWebView(MainActivity main) {
		return ((ContentPagerAdapter) content(main).getPagerAdapter()).getCurrentWebView();
	}

	/** Taps a link in the page shown: the web view hands it to its client. */
	static boolean tapLink(MainActivity main, String url) {
		XaverWebView webView = currentWebView(main);
		boolean handled = webView.getWebViewClient().shouldOverrideUrlLoading(webView, url);
		idle();
		return handled;
	}

	/** The options menu the content view builds for the page shown. */
	static Menu contentMenu(MainActivity main) {
		Menu menu = new RoboMenu(main);
		content(main).onCreateOptionsMenu(menu, main.getMenuInflater());
		return menu;
	}

	/** Picks an item of the content view's options menu; it must be offered. */
	static void select(MainActivity main, int itemId) {
		MenuItem item = contentMenu(main).findItem(itemId);
		assertNotNull("menu item not offered", item);
		content(main).onOptionsItemSelected(item);
		idle();
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
