package at.welrefen.lindeonline.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import java.util.LinkedList;

/**
 * Diese Tabelle enthält Informationen, wie die Seiten zueinander geordnet sind, d.h. wie
 * die einzelnen Seiten aufeinander folgen. Die jeweils nächste Seite ist in der Spalte
 * "nextpage_id" gespeichert.
 */
public class PageOrders {
	public static final String TAG = PageOrders.class.getSimpleName();

	private static final String[] ORDER_COLUMNS = new String[] {
		Columns.PAGE_ID, Columns.NEXT_PAGE_ID,
	};

	private static class Columns {
		/**
		 * ID der Seite
		 */
		public static final String PAGE_ID = "page_id";

		/**
		 * ID-Referenz zu einer anderen Seite, die hinter dieser Seite folgt
		 */
		public static final String NEXT_PAGE_ID = "nextpage_id";
	}

	// ========================================================================

	public static long findFirstPageId(final String productId) {
		final SQLiteDatabase db = DatabaseManager.getInstance().getProductsDatabase();
		final String tableName = getTableName(productId);

		// The first page is the one that no row names as its successor, which the correlated NOT
		// EXISTS finds. If several rows qualify, limit 1 keeps an arbitrary one of them.
		final Cursor cursor = db.rawQuery("Select " + Columns.PAGE_ID + " FROM " + tableName
				+ " o WHERE NOT EXISTS (SELECT " + Columns.NEXT_PAGE_ID + " FROM " + tableName
				+ " p WHERE p." + Columns.NEXT_PAGE_ID + "=o." + Columns.PAGE_ID + ")  limit 1", null);

		// Returns -1 when no page qualifies, for example when the table is empty.
		final long pageId = cursor.moveToFirst() ? cursor.getLong(0) : -1;
		cursor.close();
		return pageId;
	}

	/**
	 * Liefert die ID der vorhergehenden Seite, oder 0, wenn es keine vorhergehende Seite gibt.
	 */
	public static long getPreviousPageId(final String productId, final long pageId) {
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(getTableName(productId));
		// pageId is a long, so it can go straight into the SQL text without escaping.
		qb.appendWhere(Columns.NEXT_PAGE_ID + " = " + pageId);
		final Cursor cursor = qb.query(
				DatabaseManager.getInstance().getProductsDatabase(), ORDER_COLUMNS, null, null,
				null, null, null);

		// Column 0 is page_id from ORDER_COLUMNS. The fallback 0 means "no previous page", the
		// same end marker that getPageOrderChain and TableOfContents.findTocEntryId stop on.
		final long previousPageId = cursor.moveToFirst() ? cursor.getLong(0) : 0;
		if (!cursor.isClosed()) cursor.close();
		return previousPageId;
	}

	public static void dropTable(final SQLiteDatabase db, final String productId) {
		db.execSQL("DROP TABLE main." + getTableName(productId));
	}

	public static String getTableName(final String productId) {
		// For example, product "42" gives the table name "p42_orders".
		return String.format("p%s_orders", productId);
	}

	/**
	 * Diese Methode liefert eine Liste, die mit allen pageIds beginnt, die vor der
	 * als Parameter übergebenen pageId kommen, dann die pageId selbst enthält,
	 * und mit allen pageIds, die nach der übergebenen pageId kommen, endet.
	 */
	public static LinkedList<Long> getPageOrderChain(final String productId, long pageId) {
		// zuerst fügen wir die aktuelle pageId in die Liste ein
		final LinkedList<Long> orderedList = new LinkedList<>();
		orderedList.add(pageId);

		final SQLiteDatabase db = DatabaseManager.getInstance().getProductsDatabase();
		final String tableName = getTableName(productId);

		// jetzt suchen wir nach Paaren, die im nextpage_id-Wert den Stammwert enthalten,
		// und fügen deren page_id ganz vorne in die Liste ein
		final SQLiteStatement previousStatement = db.compileStatement(
				"Select " + Columns.PAGE_ID + " FROM " + tableName
						+ " WHERE " + Columns.NEXT_PAGE_ID + "= ?");

		// Walks backwards from pageId. Each predecessor is inserted at the front, so the list
		// stays in reading order. With the chain 3→5→7 and pageId 5, this pass gives [3, 5] and
		// the forward pass then gives [3, 5, 7].
		long previousPageId = pageId;
		do {
			previousStatement.bindLong(1, previousPageId);
			try {
				previousPageId = previousStatement.simpleQueryForLong();
				orderedList.add(0, previousPageId);
			}
			catch (SQLiteDoneException e) {
				// simpleQueryForLong throws SQLiteDoneException when no row matches, so the page
				// has no predecessor. Setting 0 ends the loop, and a stored id of 0 ends it the
				// same way.
				previousPageId = 0;
			}
			// Clears the bound value before the next pass binds the new id.
			previousStatement.clearBindings();
		} while (previousPageId != 0);
		previousStatement.close();

		// jetzt suchen wir nach Paaren, die im page_id-Wert den Stammwert enthalten,
		// und fügen die nachfolgenden Seiten ganz hinten in die Liste ein

		final SQLiteStatement nextStatement = db.compileStatement(
				"Select " + Columns.NEXT_PAGE_ID + " FROM " + tableName
						+ " WHERE " + Columns.PAGE_ID + "= ?");

		do {
			nextStatement.bindLong(1, pageId);
			try {
				// pageId is reused as the walking position. The caller's value is already in the
				// list, so overwriting it loses nothing.
				pageId = nextStatement.simpleQueryForLong();
				orderedList.add(pageId);
			}
			catch (SQLiteDoneException e) {
				// No row for this page_id means the chain ends here, and 0 stops the loop.
				pageId = 0;
			}
			nextStatement.clearBindings();
		} while (pageId != 0);
		nextStatement.close();

		return orderedList;
	}
 }
