/*
 * Manages the products table in the account database. It reads rows into Product objects, filters
 * them by feed URL, hidden list, validity and installation state, updates their values, and
 * deletes a product together with its content tables. Reads go through createProductQueryBuilder
 * and, for full rows, PRODUCT_COLUMNS, whose fixed order cursorToProducts decodes by index. The
 * filter helpers remove entries from the list they are given and return that same list, so calls
 * like removeExpiredValidTo(removeHiddenProducts(getFreeProducts())) chain. Products without a
 * feed URL keep pages, page order, TOC, lexikon and postings tables in the products database,
 * while feed products keep one table in the feeds database.
 */
package at.welrefen.lindeonline.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;
import android.widget.TextView;

import at.welrefen.lindeonline.KioskBuilder;
import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.util.AppUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Products {
	private static final String TAG = Products.class.getSimpleName() + " DB";

	/**
	 * Column order is a contract with cursorToProducts, which reads by index. Index 9 is the _id
	 * alias of id, which cursorToProducts skips, so inserting or moving an entry shifts every
	 * later index.
	 */
	public static final String[] PRODUCT_COLUMNS = {
		BaseColumns.ID,
		BaseColumns.DISPLAY,
		BaseColumns.CURRVERSION,
		BaseColumns.CURRVERSIONDISPLAY,
		BaseColumns.VALIDTO,
		BaseColumns.ERASEON,
		BaseColumns.FEEDURL,
		BaseColumns.ICONURL,
		BaseColumns.TYPE,
		BaseColumns.ID + " as " + FakeBaseColumns._ID,
		BaseColumns.SUBDISPLAY,
		BaseColumns.POSITION,
		BaseColumns.DESCRIPTIONLINK,
		BaseColumns.CATEGORY,
		BaseColumns.CATEGORY_SORT,
		BaseColumns.CLASSIFICATION,
	};

	/**
	 * Projection for list queries: id is qualified with the products table name, every row gets
	 * the constant 0 as _id, and unread is not a column of this table, so the query using this
	 * projection has to supply it.
	 */
	public final static String[] PRODUCT_LIST_COLUMNS = {
		Products.BASE_TABLE + "." + BaseColumns.ID,
		"0 as " + FakeBaseColumns._ID,
		Products.BaseColumns.DISPLAY,
		"unread",
		Products.BaseColumns.ERASEON,
		Products.BaseColumns.VALIDTO,
		Products.BaseColumns.ICONURL,
		Products.BaseColumns.TYPE,
		Products.BaseColumns.SUBDISPLAY,
	};

	/**
	 * The configured orderBy string is passed as the ORDER BY clause as it stands; the caller
	 * closes the returned cursor.
	 */
	private static Cursor queryAllOrdered(final String[] columns) {
		final SQLiteQueryBuilder qb = createProductQueryBuilder();
		return qb.query(DatabaseManager.getInstance().getAccountDatabase(), columns, null, null, null, null,
				XaverApplication.getConfig().listSettings.productSettings
						.sortSettings.orderBy);
	}

	private static Cursor queryProductById(final String[] columns, final String productId) {
		final SQLiteQueryBuilder qb = createProductQueryBuilder();
		qb.appendWhere(Products.BaseColumns.ID + "=");
		// The product id is escaped as a quoted literal, so any string is matched as text.
		qb.appendWhereEscapeString(productId);
		return qb.query(
				DatabaseManager.getInstance().getAccountDatabase(), columns, null, null, null,
				null, null);
	}

	public static String getDisplayById(final String productId) {
		final Cursor c = queryProductById(new String[] {
				Products.BaseColumns.DISPLAY }, productId);
		// An unknown product id yields an empty string rather than null.
		final String display = c.moveToFirst() ? c.getString(0) : "";
		c.close();
		return display;
	}

	public static List<Product> getAllProducts() {
		// Full rows in configured sort order, with no filtering for hidden, expired or uninstalled
		// products.
		final Cursor c = queryAllOrdered(PRODUCT_COLUMNS);
		final List<Product> products = cursorToProducts(c);
		c.close();
		return products;
	}

	private static List<Product> cursorToProducts(final Cursor c) {
		final List<Product> products = new ArrayList<>(c.getCount());
		// Reads from the cursor's current position onward, so it expects a cursor not yet moved.
		// The indexes match PRODUCT_COLUMNS, with subdisplay at 10 and position at 11, and the
		// cursor is left for the caller to close.
		while (c.moveToNext()) {
			products.add(new Product(/*id*/c.getString(0), /*display*/c.getString(1),
					/*subdisplay*/c.getString(10), /*currVersion*/c.getInt(2),
					/*currVersionDisplay*/c.getString(3), /*validTo*/c.getLong(4),
					/*eraseOn*/c.getLong(5), /*feedUrl*/c.getString(6), /*iconUrl*/c.getString(7),
					/*type*/c.getInt(8), /*position*/c.getInt(11), /*descriptionLink*/c.getString(12),
					/*category*/c.getString(13), /*categorySort*/c.getInt(14), /*classification*/c.getString(15)));
		}

		return products;
	}

	private static List<Product> removeHiddenProducts(final List<Product> products) {
		// Removes entries in place through the iterator, so the list passed in is changed and
		// returned. A product counts as hidden when its id is in the saved list of deleted product
		// ids.
		final List<String> hiddenProductIds = XaverApplication.getDeletedProductIds();
		for (final Iterator<Product> iterator = products.iterator(); iterator.hasNext();) {
			final Product product = iterator.next();
			if (hiddenProductIds.contains(product.id))
				iterator.remove();
		}

		return products;
	}

	public static void deleteCompleteProduct(
			final Context context, final Product product, final boolean isKioskMode)
	{
		final SQLiteDatabase accountDb = DatabaseManager.getInstance().getAccountDatabase();
		final SQLiteDatabase products = DatabaseManager.getInstance().getProductsDatabase();

		// Each database gets its own transaction, opened before any change. The transactions are
		// committed one after the other at the end, the account database first.
		accountDb.beginTransactionNonExclusive();
		products.beginTransactionNonExclusive();

		// Löscht nur Tabellen, aber nicht heruntergeladene Dateien
		deleteProductTables(product);

		NotesTable.deleteNotesByProduct(context, product.id);

		HistoryTable.deleteByProduct(context, product.id);

		// This branch runs only for products without a feed URL, which also lose their update
		// records and their folder under the documents directory.
		if (TextUtils.isEmpty(product.feedUrl)) {
			UpdateDao.deleteByProductId(product.id);

			final File documentDir = new File(XaverApplication.documentsDir, product.id);
			AppUtils.deleteRecursive(documentDir);
		}

		// Im Kiosk-Modus bleibt die Produktzeile erhalten, nur Version und Gültigkeit
		// werden auf 0 gesetzt
		if (!isKioskMode)
			deleteProductRow(accountDb, product.id);
		else {
			// The row stays, with currversion, validto and eraseon set to 0. With currversion 0
			// and its pages table dropped, a product without a feed URL no longer passes
			// isInstalled.
			final ContentValues values = new ContentValues();
			values.put(Products.BaseColumns.CURRVERSION, 0);
			values.put(Products.BaseColumns.VALIDTO, 0);
			values.put(Products.BaseColumns.ERASEON, 0);
			updateProductValues(product.id, values);

			// Produkt zu den gelöschten Produkten hinzufügen, außer bei aktivem Kiosk
			// für Produkte ohne Feed-URL
			if (!KioskBuilder.isKioskEnabled() || product.hasFeedUrl()) {
				// The saved id list is what removeHiddenProducts filters on, so after this the
				// product drops out of the free and feed product lists.
				final ArrayList<String> deletedProductIds = XaverApplication.getDeletedProductIds();
				deletedProductIds.add(product.id);
				XaverApplication.saveDeletedProductIds(deletedProductIds);
			}
		}

		accountDb.setTransactionSuccessful();
		accountDb.endTransaction();
		products.setTransactionSuccessful();
		products.endTransaction();
	}

	public static void deleteProductRow(final SQLiteDatabase accountDb, final String productId) {
		// The id is bound as a parameter; an unknown id deletes nothing.
		accountDb.delete(Products.BASE_TABLE,
				Products.BaseColumns.ID + "=?", new String[] { productId });
	}

	public static void updateProduct(final Product product) {
		final String productId = product.id;
		// Every field that has a column is written, id included, to the row matched by the same
		// id; extraFlags is not stored.
		final ContentValues values = new ContentValues();
		values.put(Products.BaseColumns.ID, product.id);
		values.put(Products.BaseColumns.TYPE, product.type);
		values.put(Products.BaseColumns.DISPLAY, product.display);
		values.put(Products.BaseColumns.SUBDISPLAY, product.subdisplay);
		values.put(Products.BaseColumns.ICONURL, product.iconUrl);
		values.put(Products.BaseColumns.CURRVERSION, product.currVersion);
		values.put(Products.BaseColumns.CURRVERSIONDISPLAY, product.currVersionDisplay);
		values.put(Products.BaseColumns.VALIDTO, product.validTo);
		values.put(Products.BaseColumns.ERASEON, product.eraseOn);
		values.put(Products.BaseColumns.FEEDURL, product.feedUrl);
		values.put(Products.BaseColumns.POSITION, product.position);
		values.put(Products.BaseColumns.DESCRIPTIONLINK, product.descriptionLink);
		values.put(Products.BaseColumns.CATEGORY, product.category);
		values.put(Products.BaseColumns.CATEGORY_SORT, product.categorySort);
		values.put(Products.BaseColumns.CLASSIFICATION, product.classification);

		updateProductValues(productId, values);
	}

	public static void updateProductValues(final String productId, final ContentValues values) {
		final SQLiteDatabase db = DatabaseManager.getInstance().getAccountDatabase();
		// update only changes existing rows, so nothing is inserted for an id that has no row.
		db.update(Products.BASE_TABLE, values, Products.BaseColumns.ID + "=?",
				new String[] { productId });
	}

	public static List<String> getAllIds() {
		// Same configured order as getAllProducts, with only the id column loaded.
		final Cursor c = queryAllOrdered(new String[] { Products.BaseColumns.ID });
		final List<String> ids = new ArrayList<>();
		while (c.moveToNext()) {
			ids.add(c.getString(0));
		}
		c.close();
		return ids;
	}

	private static List<Product> removeExpiredValidTo(final List<Product> products) {
		for (final Iterator<Product> iterator = products.iterator(); iterator.hasNext();) {
			final Product product = iterator.next();
			// isValidAt treats validTo 0 as unlimited, so such products are always kept.
			if (!Product.isValidAt(product.validTo))
				iterator.remove();
		}

		return products;
	}

	private static void deleteProductTables(final Product product) {
		// Only installed products are touched, and which tables are dropped depends on whether a
		// feed URL is set.
		if (product.isInstalled()) {
			final SQLiteDatabase products = DatabaseManager.getInstance().getProductsDatabase();

			// A local product owns five kinds of table in the products database. Lexikon postings
			// exist once per configured language, as LexikonPostings.dropTables loops over
			// AppConfig.languages.
			if (TextUtils.isEmpty(product.feedUrl)) {
				PageOrders.dropTable(products, product.id);
				Pages.dropTable(products, product.id);
				TableOfContents.dropTable(product.id);
				LexikonIndex.dropFeedLexikonTables(products, product.id);
				LexikonPostings.dropTables(products, product.id);
			}
			else {
				final SQLiteDatabase feeds = DatabaseManager.getInstance().getFeedsDatabase();
				FeedContentTable.dropFeedTable(feeds, product.id);
			}
		}
	}

	public static void deleteProductById(final String productId) {
		// Unlike deleteCompleteProduct, this drops only the content tables; the products row,
		// notes, history, update records and files remain.
		final Product product = getProductById(productId);
		deleteProductTables(product);
	}

	public static Product getProductById(final String productId) {
		final Cursor c = queryProductById(PRODUCT_COLUMNS, productId);
		final List<Product> products = cursorToProducts(c);
		c.close();
		// Returns null when the id has no row.
		return products.size() == 0 ? null : products.get(0);
	}

	public static List<Product> getFreeProducts() {
		final SQLiteDatabase db = DatabaseManager.getInstance().getAccountDatabase();
		final SQLiteQueryBuilder qb = createProductQueryBuilder();
		// nur Produkte ohne Feed-URL
		qb.appendWhere("coalesce(" + BaseColumns.FEEDURL + ", '') = ''");

		// coalesce maps a NULL feedurl to '', so rows with NULL and rows with an empty string both
		// count as free products. This query applies no hidden or validity filter.
		final Cursor c = qb.query(db, PRODUCT_COLUMNS, null, null, null, null,
				XaverApplication.getConfig().listSettings.productSettings
						.sortSettings.orderBy);
		final List<Product> freeProducts = cursorToProducts(c);
		c.close();
		return freeProducts;
	}

	public static Cursor queryIdsByCategory(final String category) {
		final SQLiteDatabase accountDatabase = DatabaseManager.getInstance().getAccountDatabase();

		// Only products with a nonzero current version are returned. The category is bound as a
		// parameter, and the open cursor belongs to the caller.
		final String sql = "SELECT " + BaseColumns.ID + " FROM " + BASE_TABLE +
				" WHERE " + BaseColumns.CATEGORY + " == ?" +
				" AND " + BaseColumns.CURRVERSION + " != 0";

		return accountDatabase.rawQuery(sql, new String[] { category });
	}

	public static List<Product> getAvailableFreeProducts() {
		// Hidden ids are filtered out first, then expired validTo values; both filters act on the
		// same list.
		return removeExpiredValidTo(removeHiddenProducts(getFreeProducts()));
	}

	public static List<Product> getInstalledProducts() {
		// Starts from free, non-hidden products, so feed products never appear here even though
		// isInstalled would accept them.
		final List<Product> products = removeHiddenProducts(getFreeProducts());
		for (final Iterator<Product> iterator = products.iterator(); iterator.hasNext();) {
			final Product product = iterator.next();
			if (!product.isInstalled())
				iterator.remove();
		}

		return products;
	}

	public static boolean isLocalProductInstalled(final String productId) {
		boolean isInstalled = false;
		for (final Product product: getInstalledProducts()) {
			// Linear scan over getInstalledProducts, which runs the query and may check a table
			// per product; the scan stops at the first match.
			if (TextUtils.isEmpty(product.feedUrl) && product.id.equals(productId)) {
				isInstalled = true;
				break;
			}
		}

		return isInstalled;
	}

	public static List<Product> getFeedProducts() {
		final SQLiteDatabase db = DatabaseManager.getInstance().getAccountDatabase();
		final SQLiteQueryBuilder qb = createProductQueryBuilder();
		// nur Produkte mit Feed-URL
		qb.appendWhere("coalesce(" + BaseColumns.FEEDURL + ", '') != ''");

		final Cursor c = qb.query(db, PRODUCT_COLUMNS, null, null, null, null,
				XaverApplication.getConfig().listSettings.productSettings
						.sortSettings.orderBy);
		final List<Product> feedProducts = cursorToProducts(c);
		c.close();
		// Hidden products are removed here, whereas getFreeProducts leaves that to its callers.
		return removeHiddenProducts(feedProducts);
	}

	public static List<Product> getAvailableFeedProducts() {
		return removeExpiredValidTo(getFeedProducts());
	}

	public static List<Product> getProductsToErase() {
		final List<Product> products = new ArrayList<>();
		final long currentTimestamp = new Date().getTime();
		for (final Product product: getAllProducts()) {
			// A product qualifies when it is no longer valid and the current time is past eraseOn.
			// Example with validTo 1000 and eraseOn 2000 in milliseconds: at time 1500 it is
			// expired but not yet due, and at 2500 it is returned. A validTo of 0 never qualifies.
			if (!Product.isValidAt(product.validTo) && currentTimestamp > product.eraseOn)
				products.add(product);
		}

		return products;
	}

	public static List<Product> getExpiredProducts() {
		final List<Product> products = getAllProducts();
		for (final Iterator<Product> iterator = products.iterator(); iterator.hasNext();) {
			final Product product = iterator.next();
			// continue keeps a product whose validTo has passed; every product still valid,
			// including those with validTo 0, is removed.
			if (!Product.isValidAt(product.validTo))
				continue;
			iterator.remove();
		}

		return products;
	}

	// -------------------------------------------------------------------------

	public static List<Product> getVisibleProducts() {
		final List<Product> products = new ArrayList<>();
		// With kiosk enabled or showAll set, only installed free products are shown; otherwise
		// every free, non-hidden product is shown, installed or not.
		if (KioskBuilder.isKioskEnabled() ||
				XaverApplication.getConfig().listSettings.productSettings.
						sortSettings.showAll) {
			products.addAll(Products.getInstalledProducts());
		}
		else {
			products.addAll(getAllFreeProducts());
		}

		return products;
	}

	// -------------------------------------------------------------------------

	private static interface FakeBaseColumns {
		/**
		 * Wird nicht in der Tabelle gespeichert, sondern nur in Queries übergeben
		 */
		public static final String _ID = "_id";
	}

	private static interface BaseColumns {
		/**
		 * Produkt-ID
		 */
		public static final String ID = "id";

		/**
		 * Anzeigetext
		 */
		public static final String DISPLAY = "display";

		/**
		 * Zusätzlicher Anzeigetext
		 */
		public static final String SUBDISPLAY = "subdisplay";

		/**
		 * Produkt Typ
		 */
		public static final String TYPE = "type";

		/**
		 * Aktuelle Version
		 */
		public static final String CURRVERSION = "currversion";

		/**
		 * Anzeigbare Version der aktuellen Datenbank
		 */
		public static final String CURRVERSIONDISPLAY = "currversiondisplay";

		/**
		 * Bis wann dieses Produkt gültig ist, 0 = unbegrenzt gültig
		 */
		public static final String VALIDTO = "validto";

		/**
		 * Wann das Produkt gelöscht wird
		 */
		public static final String ERASEON = "eraseon";

		/**
		 * URL für Feeds
		 */
		public static final String FEEDURL = "feedurl";

		/**
		 * URL für Icons
		 */
		public static final String ICONURL = "iconurl";

		/**
		 * Product Position in all Products
		 */
		public static final String POSITION = "position";

		public static final String DESCRIPTIONLINK = "descriptionlink";

		public static final String CATEGORY = "category";

		/**
		 * Position in the category
		 */
		public static final String CATEGORY_SORT = "categorysort";

		public static final String CLASSIFICATION = "classification";
	}

	// -------------------------------------------------------------------------

	private static final String BASE_TABLE = "products";

	/**
	 * Holds one row of the products table in public fields, filled by the constructor below or set
	 * directly by callers.
	 */
	public static class Product {
		public static final String TAG = Product.class.getSimpleName();

		/**
		 * Same order as PRODUCT_COLUMNS, but _id appears as a plain name rather than as an alias
		 * of id.
		 */
		public static final String[] COLUMNS = {
			BaseColumns.ID,
			BaseColumns.DISPLAY,
			BaseColumns.CURRVERSION,
			BaseColumns.CURRVERSIONDISPLAY,
			BaseColumns.VALIDTO,
			BaseColumns.ERASEON,
			BaseColumns.FEEDURL,
			BaseColumns.ICONURL,
			BaseColumns.TYPE,
			FakeBaseColumns._ID,
			BaseColumns.SUBDISPLAY,
			BaseColumns.POSITION,
			BaseColumns.DESCRIPTIONLINK,
			BaseColumns.CATEGORY,
			BaseColumns.CATEGORY_SORT,
			BaseColumns.CLASSIFICATION
		};

		public static final String[] SEARCH_COLUMNS = new String[] {
			FakeBaseColumns._ID,
			"_" + BaseColumns.DISPLAY,
		};

		public String id;
		public int type;
		public String display;
		/**
		 * Neither read from nor written to the products table by this class.
		 */
		public int extraFlags = 0;
		public int position;
		public String descriptionLink;
		public String category;
		public int categorySort;
		public String classification;

		// ====================================================================

		public Product() {}

		public static boolean isValidAt(final long validTo) {
			// validTo is compared with the current time in milliseconds since the epoch, as
			// Date.getTime returns it; 0 means no end date, so the product is valid at any time.
			return validTo == 0 || validTo > new Date().getTime();
		}

		public static void setDisplayText(final TextView tv, final String displayText) {
			tv.setText(displayText);
		}

		public final boolean hasFeedUrl() {
			return !TextUtils.isEmpty(feedUrl);
		}

		public final boolean isInstalled() {
			// The cheap checks come first: a feed URL or a nonzero version return at once, and
			// only otherwise is the products database asked whether p<id>_pages exists.
			return this.hasFeedUrl() || currVersion != 0 ||
					Pages.hasTable(this.id);
		}

		/**
		 * Liefert den Dateinamen aus der Icon-URL, oder die URL selbst, wenn sie nicht
		 * geparst werden kann.
		 */
		public final String getIconFileName() {
			final String iconFileName;
			if (this.iconUrl == null)
				iconFileName = null;
			else {
				try {
					// URL.getFile returns the path plus any query part, and File.getName keeps
					// what follows the last slash. A file part of /img/logo.png gives logo.png,
					// and /img/logo.png?v=2 gives logo.png?v=2.
					iconFileName = new File(new URL(this.iconUrl).getFile()).getName();
				}
				catch (final MalformedURLException e) {
					return this.iconUrl;
				}
			}
			return iconFileName;
		}

		public final File getHtmlFile() {
			// Only builds the path <id>.html under the static directory; it does not check that
			// the file exists.
			return new File(XaverApplication.staticDir, this.id + ".html");
		}

		public final File getIconFile() {
			// Null for a null or empty icon URL. The name comes from getIconFileName, so an
			// unparsable URL is used as the file name as it stands.
			return TextUtils.isEmpty(this.iconUrl)
					? null
					: new File(XaverApplication.productIconsDir, getIconFileName());
		}

		/**
		 * Aktuelle Version
		 */
		public int currVersion;

		/**
		 * Anzeigbare Version der aktuellen Datenbank
		 */
		public String currVersionDisplay;

		/**
		 * Bis wann dieses Produkt gültig ist, 0 = unbegrenzt gültig
		 */
		public long validTo;

		/**
		 * Wann das Produkt gelöscht wird
		 */
		public long eraseOn;

		/**
		 * URL für Feeds
		 */
		public String feedUrl;

		/**
		 * URL für Icons
		 */
		public String iconUrl;

		/**
		 * Zusätzlicher Anzeigetext
		 */
		public String subdisplay;

		/**
		 * Parameters follow the argument order used in cursorToProducts, which differs from the
		 * column order; only type is derived, and every other value is stored as given.
		 */
		public Product(final String productId, final String display, final String subdisplay,
				final int currVersion, final String currVersionDisplay,
				final long validTo, final long eraseOn,
				final String feedUrl, final String iconUrl, final int type,
				final int position, final String descriptionLink,
				final String category, final int categorySort,
				final String classification)
		{
			this.id = productId;
			this.display = display;
			this.subdisplay = subdisplay;
			this.currVersion = currVersion;
			this.currVersionDisplay = currVersionDisplay;
			this.validTo = validTo;
			this.eraseOn = eraseOn;
			this.feedUrl = feedUrl;
			this.iconUrl = iconUrl;
			this.position = position;
			this.descriptionLink = descriptionLink;
			this.category = category;
			this.categorySort = categorySort;
			this.classification = classification;

			// Wenn der Produkttyp nicht bestimmt ist (-1),
			// erhalten Feeds den Typ 0, alle anderen den Typ 1
			this.type = type == -1
					? !this.hasFeedUrl() ? 1 : 0
					: type;
		}
	}

	/**
	 * Alle freien Produkte (ohne Feeds), ohne die ausgeblendeten Produkte.
	 */
	private static List<Product> getAllFreeProducts() {
		return removeHiddenProducts(Products.getFreeProducts());
	}

	/**
	 * Each call returns a fresh builder, because appendWhere adds to any earlier WHERE text on the
	 * same builder.
	 */
	private static SQLiteQueryBuilder createProductQueryBuilder() {
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(BASE_TABLE);
		return qb;
	}
}
