package at.welrefen.lindeonline.content;

import android.os.Bundle;

import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.database.Products;
import at.welrefen.lindeonline.search.SearchFragment;

/**
 * Bietet Funktionen an, um Inhalte zu öffnen und diese Informationen an
 * {@link at.welrefen.lindeonline.MainActivity} weiterzureichen.
 * 
 */
public final class ContentNavigator {

	/** MainActivity, an die die Navigationsinformationen weitergereicht werden sollen. */
	private final MainActivity activity;
	
	public ContentNavigator(MainActivity activity) {
		this.activity = activity;
	}
	
	private void showFragment(Bundle args, Runnable callback, String productName) {
		ContentViewFragment fragment = activity.getContentFragment();
		if (fragment != null) {
			// replace (reuse) current fragment if possible
			fragment.loadArguments(args);
			
		} else if (!activity.twoPane) {
			// single-pane mode & no content view so far: open view in new fragment
			fragment = new ContentViewFragment();
			fragment.setArguments(args);
			activity.fragmentStack.showFragment(fragment, "", true, callback);
		}

		activity.setActionBarTitle(productName);
	}
	
	
	/**
	 * Ruft eine statische HTML-Seite auf, welche in dieser Anwendungs-Verison enthalten ist.
	 * 
	 * @param pageName
	 * 			Name der statischen Inhaltsseite, z.B. "update.html"
	 */
	public final void openStaticPage(String pageName) {
		if (!pageName.endsWith(".html")) {
			pageName += ".html";
		}
		Bundle args = new Bundle();
		args.putString("ACTION_TYPE", "LOAD_STATIC_PAGE");
		args.putString("STATIC_FILE_NAME", pageName);
		
		String title = StaticPageLoader.getStaticPageTitle(pageName);
		showFragment(args, null, title);
	}

	/**
	 * Ruft eine Seite mit den übergebenen Daten auf. Diese Methode versucht die Seite als FeedPage oder als ProductPage
	 * zu interpretieren und ruft nach erfolgreicher Analyse die entsprechende Methode auf.
	 * 
	 * @param productId
	 * 			ProductId des Produktes, auf welches zugegriffen werden soll
	 * @param pageName
	 * 			PageName oder Guid des Artikels, welcher geöffnet werden soll
	 */
	public final void openPage(String productId, String pageName) {
		if (productId == null) {
			// static page
			openStaticPage(pageName);
			
		} else {
			// look up product metadata
			Products.Product product = Products.getProductById(productId);
			
			if (product == null) {
				// product unknown, can not open
				
			} else if (product.hasFeedUrl()) {
				// feed page
				openFeedPage(productId, pageName, "");
				
			} else if (product.isInstalled()) {
				// common page
				openProductPageSimple(productId, pageName, "");
			}
		}
	}

	/**
	 * Ruft einen Artikel auf.
	 * 
	 * @param productId
	 *            ProductId des Produktes, zu dem der Artikel gehört
	 * @param guid
	 *            GUID-Identifikator des Artikels
	 * @param anchor
	 *            Anker, an welchem die Seite geöffnet werden soll
	 */
	public final void openFeedPage(String productId, String guid, String anchor) {
		openFeedPage(productId, guid, anchor, false);
	}

	/**
	 * Ruft eine HTML-Seite mit den übergebenen Daten auf.
	 * 
	 * @param productId
	 *            Produktname der HTML-Seite
	 * @param pageName
	 *            Inhaltsseite innerhalb des Produktes
	 * @param anchor
	 *            Anker, an welchem die Seite geöffnet werden soll
	 */
	public final void openProductPage(String productId, String pageName, String anchor, Runnable callback,
			boolean skipFirstSyncToc) {
		Bundle args = new Bundle();
		args.putString("ACTION_TYPE", "LOAD_PRODUCT_PAGE");
		args.putString("PRODUCT_ID", productId);
		args.putString("PAGE_NAME", pageName);
		args.putString("ANCHOR", anchor);
		args.putBoolean("SKIP_FIRST_SYNC_TOC", skipFirstSyncToc);

		showFragment(args, callback, Products.getDisplayById(productId));
	}

	/**
	 * Ruft einen Artikel auf.
	 * 
	 * @param productId
	 *            ProductId des Produktes, zu dem der Artikel gehört
	 * @param guid
	 *            GUID-Identifikator des Artikels
	 * @param anchor
	 *            Anker, an welchem die Seite geöffnet werden soll
	 * @param skipFirstSyncToc
	 * 			  ob die erste Synchronisation des Inhaltsverzeichnisses übersprungen werden soll
	 */
	public final void openFeedPage(String productId, String guid, String anchor, boolean skipFirstSyncToc) {
		Bundle args = new Bundle();
		args.putString("ACTION_TYPE", "LOAD_FEED_PAGE");
		args.putString("PRODUCT_ID", productId);
		args.putString("FEED_GUID", guid);
		args.putString("ANCHOR", anchor);
		args.putBoolean("SKIP_FIRST_SYNC_TOC", skipFirstSyncToc);

		showFragment(args, null, Products.getDisplayById(productId));
	}
	
	/** Öffnet die Seite eines Suchtreffers am Anker; die Hervorhebung setzt die Suche selbst. */
	public final void openSearchHit(String query, SearchFragment.PageHit hit, String anchor, Runnable callback,
			boolean skipFirstSyncToc) {
		openProductPage(hit.productId, hit.pageName, anchor, callback, skipFirstSyncToc);
	}

	/** Öffnet den Artikel eines Suchtreffers im Feed am Anker. */
	public final void openSearchHit(String query, SearchFragment.DocumentHit hit, String anchor) {
		openFeedPage(hit.productId, hit.guid, anchor);
	}

	/** Version von {@link ContentNavigator#openProductPage(String, String, String, Runnable, boolean)} mit null-Callback. */
	public final void openProductPageSimple(String productId, String pageName, String anchor) {
		openProductPage(productId, pageName, anchor, null, false);
	}

}
