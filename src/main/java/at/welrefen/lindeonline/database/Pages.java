/*
 * Reads rows of the per-product pages table p<productId>_pages in the products database. Each row
 * holds a page's id, name and title, a content column and an orisize column. Every query starts
 * from createQueryBuilder and sorts by page title. The public getters close their cursors
 * themselves, while queryByPagename and queryByIds hand open cursors to the caller to close.
 * getColumnsWithExtras merges the configured extra and key columns into a projection, and
 * getPageIdByPagename depends on the order of that result.
 */
package at.welrefen.lindeonline.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.content.EncryptedPageLoader;
import at.welrefen.lindeonline.util.AppUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Eine Datenbanktabelle mit den einzelnen Dokumenten als Binärdaten.
 * Die Tabelle enthält neben dem eigentlichen Inhalt noch den Pagenamen und den Pagetitle
 */
public class Pages {
	private static final String TAG = Pages.class.getSimpleName();

	/**
	 * Projection of the whole row; its order fixes the index at which a caller reads each column
	 * from a cursor built with it.
	 */
	public static final String[] COLUMNS = {
		BaseColumns.ID,
		BaseColumns.PAGENAME,
		BaseColumns.PAGETITLE,
		Columns.CONTENT,
		Columns.ORISIZE,
		BaseColumns.DELETED,
		BaseColumns.READ,
	};

	private static final String[] PAGENAME_COLUMNS = {
		BaseColumns.PAGENAME,
	};

	private static final String[] PAGETITLE_COLUMNS = {
		BaseColumns.PAGETITLE,
	};

	// ========================================================================

	public static int getContentLength(final String productId, final String pageName) {
		// Asks SQLite for length(content) instead of loading the blob, so only a number crosses
		// into Java. appendWhereEscapeString wraps the name in a quoted literal, so quotes inside
		// a page name do not end the string.
		final SQLiteQueryBuilder qb = createQueryBuilder(productId);
		qb.appendWhere(BaseColumns.PAGENAME + "=");
		qb.appendWhereEscapeString(pageName);
		final String[] columns = { Columns.LENGTH_CONTENT };
		final Cursor cursor = qb.query(DatabaseManager.getInstance().getProductsDatabase(), columns,
				null, null, null, null, BaseColumns.PAGETITLE + " ASC");
		cursor.moveToFirst();
		final int length = cursor.getInt(0);
		cursor.close();
		return length;
	}

	private static Cursor queryById(
			final String productId, final String[] columns, final long pageId)
	{
		final SQLiteQueryBuilder qb = createQueryBuilder(productId);
		// pageId is a long, so it is appended as a plain number without escaping.
		qb.appendWhere(BaseColumns.ID + "=" + pageId);
		return qb.query(DatabaseManager.getInstance().getProductsDatabase(), columns, null, null,
				null, null, BaseColumns.PAGETITLE + " ASC");
	}

	public static Cursor queryByPagename(
			final String productId, final String[] columns, final String pageName)
	{
		final SQLiteQueryBuilder qb = createQueryBuilder(productId);
		qb.appendWhere(BaseColumns.PAGENAME + "=");
		qb.appendWhereEscapeString(pageName);
		return qb.query(DatabaseManager.getInstance().getProductsDatabase(), columns, null, null,
				null, null, BaseColumns.PAGETITLE + " ASC");
	}

	public static Cursor queryByIds(
			final String productId, final String[] columns, final Collection<Long> ids)
	{
		final SQLiteQueryBuilder qb = createQueryBuilder(productId);
		final StringBuilder selection = new StringBuilder();
		// The selection is built by hand; ids 3 and 7 give "id IN (3,7)". An empty collection
		// gives "1 = 0", which matches no row, so the caller gets an empty cursor.
		if (ids.size() > 0) {
			for (final Long id : ids) {
				if (0 == selection.length()) {
					selection.append(BaseColumns.ID);
					selection.append(" IN (");
				}
				else {
					selection.append(",");
				}
				selection.append(id);
			}
			selection.append(")");
		}
		else {
			selection.append("1 = 0");
		}

		return qb.query(
				DatabaseManager.getInstance().getProductsDatabase(), columns, selection.toString(),
				null, null, null, Pages.BaseColumns.PAGETITLE + " ASC");
	}

	/**
	 * Diese Methode liefert den Pagename der Seite mit der übergebenen ID der Pages-Tabelle.
	 */
	public static String getPagenameById(final String productId, final long pageId) {
		final Cursor cursor = queryById(productId, PAGENAME_COLUMNS, pageId);
		// Returns an empty string, not null, when no page has the id.
		String pagename = "";
		if (cursor.moveToFirst())
			pagename = cursor.getString(0);
		if (!cursor.isClosed()) cursor.close();
		return pagename;
	}

	public static void dropTable(final SQLiteDatabase db, final String productId) {
		db.execSQL("DROP TABLE main." + getTableName(productId));
	}

	public static boolean hasTable(final String productId) {
		return DatabaseManager.DatabaseHelper.hasTable(DatabaseManager.getInstance().getProductsDatabase(),
				getTableName(productId));
	}

	public static byte[] getContentSubstring(
			final int size, final String productId, final String pageName)
	{
		final SQLiteQueryBuilder qb = createQueryBuilder(productId);
		qb.appendWhere(Pages.BaseColumns.PAGENAME + "=");
		qb.appendWhereEscapeString(pageName);
		// SQLite's substr counts from 1, so size 5 returns the blob from its fifth byte on,
		// skipping the first four bytes, and returns at most 1000000 bytes.
		final String[] columns = { "substr(" + Columns.CONTENT + ", " + size + ", 1000000)" };
		final Cursor cursor = qb.query(
				DatabaseManager.getInstance().getProductsDatabase(), columns,
				null, null, null, null, BaseColumns.PAGETITLE + " ASC");
		cursor.moveToFirst();
		final byte[] substrCompressedContentBytes = cursor.getBlob(0);
		cursor.close();
		return substrCompressedContentBytes;
	}

	public static String[] getColumnsWithExtras(final String[] columns) {
		// Result order is the given columns, then the configured extra columns, then the primary
		// key and the secondary key, each key added only if not already present; a null or empty
		// secondary key is skipped. Example: columns {a}, extras {b}, primary key a and secondary
		// key c give {a, b, c}.
		final ArrayList<String> columnsList = AppUtils.listOf(columns);
		AppUtils.addAllTo(columnsList,
				XaverApplication.getConfig().pageSettings.pageColumns.extraColumns);

		// Wenn gar kein Secondary Key konfiguriert ist, nur Primary Key verwenden
		final String primaryKey = XaverApplication.getConfig().pageSettings.pageColumns.keyColumns.primaryKey;
		final String secondaryKey = XaverApplication.getConfig().pageSettings.pageColumns.keyColumns.secondaryKey;

		if (!columnsList.contains(primaryKey)) {
			columnsList.add(primaryKey);
		}

		if (!TextUtils.isEmpty(secondaryKey) &&
				!columnsList.contains(secondaryKey)) {
			columnsList.add(secondaryKey);
		}

		return columnsList.toArray(new String[columnsList.size()]);
	}

	public static long getPageIdByPagename(final String productId, final String pagename) {
		final String[] columns = getColumnsWithExtras(EncryptedPageLoader.PAGE_COLUMNS);
		final Cursor c = queryByPagename(productId, columns, pagename);
		// Reads the third column of the combined projection, so the result depends on the order of
		// EncryptedPageLoader.PAGE_COLUMNS; -1 means no page has that name.
		final long pageId = c.moveToFirst() ? c.getLong(2) : -1;
		c.close();
		return pageId;
	}

	public static String getTableName(final String productId) {
		// Product id 12 gives p12_pages; the product's other tables follow the same pattern with
		// _orders, _toc and _postings.
		return String.format("p%s_pages", productId);
	}

	public static String getPagetitleById(final String productId, final long pageId) {
		final Cursor cursor = queryById(productId, PAGETITLE_COLUMNS, pageId);
		// Like getPagenameById, this returns an empty string when no row matches.
		String pagetitle = "";
		if (cursor.moveToFirst())
			pagetitle = cursor.getString(0);
		if (!cursor.isClosed()) cursor.close();
		return pagetitle;
	}

	// ========================================================================

	private static final class Columns {
		public static final String CONTENT = "content";
		/**
		 * This is an SQL expression rather than a column name, so it only works inside a
		 * projection, as getContentLength uses it.
		 */
		public static final String LENGTH_CONTENT = "length(" + CONTENT + ")";

		public static final String ORISIZE = "orisize";
	}

	private static interface BaseColumns {
		/**
		 * ID der Seite
		 */
		public static final String ID = "id";

		/**
		 * Titel der Seite
		 */
		public static final String PAGETITLE = "pagetitle";

		/**
		 * Name der Seite
		 */
		public static final String PAGENAME = "pagename";

		public static final String DELETED = "deleted";

		public static final String READ = "read";
	}

	/**
	 * Each call builds a fresh builder, because appendWhere adds to the builder's WHERE text and a
	 * reused builder would keep earlier conditions.
	 */
	private static SQLiteQueryBuilder createQueryBuilder(final String productId) {
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(getTableName(productId));
		return qb;
	}
}
