/*
 * Queries the per-product table of contents p<productId>_toc in the products database. Each entry
 * has an id, a parent, a page id, an anchor and display text, and root entries have parent 0.
 * Lookups go through createQueryBuilder with no explicit sort. getTocPath combines findTocEntryId,
 * which walks backwards through the page order from PageOrders until a page has entries, with
 * getParentId to build the chain of ancestors of that entry. hasChildren and getTocIdByPage run
 * raw SQL on the same table.
 */
package at.welrefen.lindeonline.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.navigation.TocFragment;

import java.util.ArrayList;
import java.util.List;

public final class TableOfContents {
	/**
	 * Rows come in SQLite's own order, and that order decides which entry findTocEntryId treats as
	 * the last one.
	 */
	public static final String ORDER_BY = null; // keine explizite Sortierung

	public static final Cursor queryChildren(
			final String productId, final int parent, final String[] columns)
	{
		final SQLiteQueryBuilder qb = createQueryBuilder(productId);
		qb.appendWhere("parent = ");
		// The int is turned into a string and escaped as a quoted literal.
		qb.appendWhereEscapeString(String.valueOf(parent));

		return qb.query(
				DatabaseManager.getInstance().getProductsDatabase(), columns, null, null, null,
				null, ORDER_BY);
	}

	public static final Cursor queryRootEntries(
			final String productId, final String[] columns)
	{
		final SQLiteQueryBuilder qb = createQueryBuilder(productId);
		qb.appendWhere("parent = 0");

		return qb.query(
				DatabaseManager.getInstance().getProductsDatabase(), columns, null, null, null,
				null, ORDER_BY);
	}

	public static final String getDisplayById(final String productId, final int id) {
		final SQLiteQueryBuilder qb = createQueryBuilder(productId);
		qb.appendWhere("id = ");
		qb.appendWhereEscapeString(String.valueOf(id));

		final Cursor cursor = qb.query(
				DatabaseManager.getInstance().getProductsDatabase(), new String[] { "display" },
				null, null, null, null, ORDER_BY);

		// Returns null, not an empty string, for an unknown id.
		final String display = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return display;
	}

	public static List<Integer> getTocPath(
			final String productId, final int pageId, final String anchor)
	{
		final ArrayList<Integer> path = new ArrayList<>();
		final int tocId = findTocEntryId(productId, pageId, anchor);
		if (tocId == -1)
			return path;

		// Climbs from the entry through its ancestors, prepending each one, until getParentId
		// finds no row. Example: entry 42 under 17, whose parent is the root value 0 with no row
		// of id 0, gives [0, 17]; 42 itself is not added here.
		int id = tocId;
		do {
			id = getParentId(productId, id);
			if (id != -1)
				path.add(0, id);
		} while (id != -1);

		// der gefundene Eintrag selbst wird nur angehängt, wenn er Kindelemente hat
		if (XaverApplication.getConfig().tocSettings.showFullPath) {
			path.remove(0); // erstes Element (Wurzel) entfernen
			// With showFullPath the example becomes [17], and 42 is appended only if some entry
			// has 42 as parent, giving [17, 42].
			final Cursor children = queryChildren(productId, tocId, TocFragment.COLUMNS);
			if (children.getCount() > 0)
				path.add(tocId);
			children.close();
		}

		return path;
	}

	public static void dropTable(final String productId) {
		final SQLiteDatabase productsDb = DatabaseManager.getInstance().getProductsDatabase();
		productsDb.execSQL("DROP TABLE main." + getTableName(productId));
	}

	public static final int getParentId(final String productId, final int id) {
		final SQLiteQueryBuilder qb = createQueryBuilder(productId);
		qb.appendWhere("id = ");
		qb.appendWhereEscapeString(String.valueOf(id));

		final Cursor cursor = qb.query(
				DatabaseManager.getInstance().getProductsDatabase(), new String[] { "parent" },
				null, null, null, null, ORDER_BY);

		// -1 marks a missing row, while a root entry returns 0.
		final int parentId = cursor.moveToFirst() ? cursor.getInt(0) : -1;
		cursor.close();
		return parentId;
	}

	/**
	 * Sucht die letzte TOC-ID zur übergebenen Seite und zum Anker. Hat die Seite keine
	 * Einträge, wird bei der jeweils vorhergehenden Seite weitergesucht.
	 * Liefert -1, wenn kein Eintrag gefunden wird.
	 */
	public static Integer findTocEntryId(
			final String productId, final int pageId, final String anchor)
	{
		int currentPageId = pageId;
		ArrayList<Integer> tocIds = new ArrayList<>();
		// The page itself is searched first. The loop ends on the first page that has entries, or
		// when getPreviousPageId returns 0 for a page with no predecessor.
		while (currentPageId != 0) {
			tocIds = queryIdsForPage(productId, currentPageId, anchor);
			if (tocIds.size() > 0)
				break;

			// The cast to int drops the high bits of ids outside the int range.
			currentPageId = (int) PageOrders.getPreviousPageId(productId, currentPageId);
		}

		// When a page has several entries, the last id in query order wins.
		return tocIds.size() > 0 ? tocIds.get(tocIds.size() - 1) : -1;
	}

	// -------------------------------------------------------------------------

	public static final String getTableName(final String productId) {
		return String.format("p%s_toc", productId);
	}

	private static SQLiteQueryBuilder createQueryBuilder(final String productId) {
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(getTableName(productId));
		return qb;
	}

	private static ArrayList<Integer> queryIdsForPage(
			final String productId, final int pageId, String anchor)
	{
		// Runs at most twice: once with the anchor and, if that finds nothing, once more for the
		// whole page; a null or empty anchor needs only one pass.
		while (true) {
			final SQLiteQueryBuilder qb = createQueryBuilder(productId);
			qb.appendWhere("page_id = " + pageId);
			if (!TextUtils.isEmpty(anchor)) {
				qb.appendWhere(" AND anchor = ");
				qb.appendWhereEscapeString(anchor);
			}

			final Cursor cursor = qb.query(
					DatabaseManager.getInstance().getProductsDatabase(), new String[] { "id as _id" },
					null, null, null, null, ORDER_BY);

			final ArrayList<Integer> ids = new ArrayList<>();

			while (cursor.moveToNext())
				ids.add(cursor.getInt(0));
			cursor.close();

			// ohne Treffer mit Anker nochmals ohne Anker suchen
			if (!TextUtils.isEmpty(anchor) && ids.size() == 0)
				anchor = null;
			else
				return ids;
		}
	}

	public static boolean hasChildren(final String productId, final int pageId) {
		final String tableName = "p" + productId + "_toc";
		// Looks at only one entry of the page, the one getTocIdByPage returns, and answers whether
		// any row names it as parent.
		final long id = getTocIdByPage(productId, pageId);
		final String sqlQuery = "Select parent from " + tableName + " WHERE parent = " + id;
		final Cursor cursor = DatabaseManager.getInstance().getProductsDatabase().rawQuery(sqlQuery, null);
		final boolean found = cursor.moveToFirst();
		cursor.close();
		return found;
	}

	public static long getTocIdByPage(final String productId, final int pageId) {
		final String tableName = "p" + productId + "_toc";
		// LIMIT 1 without ORDER BY picks whichever matching entry SQLite yields first.
		final String sqlQuery = "SELECT id from " + tableName + " WHERE page_id=\"" + pageId
				+ "\" Limit 1";

		final SQLiteDatabase productsDb = DatabaseManager.getInstance().getProductsDatabase();
		// DatabaseUtils.longForQuery throws SQLiteDoneException when the query returns no row; a
		// page without an entry gives -1, which no entry has as its parent.
		try {
			return DatabaseUtils.longForQuery(productsDb, sqlQuery, null);
		}
		catch (SQLiteDoneException e) {
			return -1;
		}
	}

}
