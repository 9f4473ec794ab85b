/*
 * Reads and updates per-product feed article tables in the feeds database, each named "p" plus the
 * product id plus "_feed" (product "12" gives p12_feed). Most queries start from feedTableBuilder
 * and share the order "date DESC, position ASC", so rows come newest first with ties broken by
 * position. The columns array fixes the index layout that readItem decodes into FeedItem, so any
 * cursor passed to readItem must be queried with that array. The tables are created in
 * DatabaseManager.createSchema and removed through dropFeedTable.
 */
package at.welrefen.lindeonline.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import at.welrefen.lindeonline.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class FeedContentTable
{

	private static final String TAG = FeedContentTable.class.getSimpleName();

	/**
	 * Index order matters: readItem and getPositionByGuid read guid at 0, position at 1, title at
	 * 2, read at 3 and new at 4.
	 */
	public static final String[] columns = new String[] { "guid", "position", "title", "read", "new" };

	/**
	 * Returns the position column of the first row with this guid, or 0 when no row matches; the
	 * guid is embedded as an escaped literal.
	 */
	public static int getPositionByGuid(String productId, String guid)
	{
		SQLiteQueryBuilder queryBuilder = FeedContentTable.feedTableBuilder(productId);
		queryBuilder.appendWhere("guid = ");
		queryBuilder.appendWhereEscapeString(guid);
		SQLiteDatabase db = DatabaseManager.getInstance().getFeedsDatabase();
		int position = 0;
		Cursor cursor = queryBuilder.query(db, FeedContentTable.columns, null, null, null, null, 
				"date DESC, position ASC");
		if (cursor.moveToFirst())
			position = cursor.getInt(1);
		cursor.close();
		return position;
	}

	public static Cursor queryAllLexikonWords()
	{
		SQLiteDatabase db = DatabaseManager.getInstance().getFeedsDatabase();
		// The caller owns the returned cursor and must close it; the rows come from the lexikon
		// table that createSchema creates and LexikonIndex.rebuild fills.
		return db.rawQuery("select word from lexikon", null);
	}

	public static Cursor queryFeedWithDatabase(SQLiteDatabase db, String productId, String[] columns)
	{
		SQLiteQueryBuilder queryBuilder = feedTableBuilder(productId);
		return queryBuilder.query(db, columns, null, null, null, null, "date DESC, position ASC");
	}

	public static Cursor queryFeed(String productId, String[] columns)
	{
		SQLiteDatabase db = DatabaseManager.getInstance().getFeedsDatabase();
		return queryFeedWithDatabase(db, productId, columns);
	}

	public static Cursor queryByGuid(String productId, String[] columns, String guid)
	{
		SQLiteQueryBuilder queryBuilder = feedTableBuilder(productId);
		queryBuilder.appendWhere("guid = ");
		queryBuilder.appendWhereEscapeString(guid);
		SQLiteDatabase db = DatabaseManager.getInstance().getFeedsDatabase();
		return queryBuilder.query(db, columns, null, null, null, null, "date DESC, position ASC");
	}

	/**
	 * Each keyword becomes its own parenthesized pair of substring matches on title and content,
	 * and the groups are joined with OR, so a row matches if any keyword occurs in either column.
	 * For normalized words a and b the selection is (title LIKE '%a%' OR content LIKE '%a%') OR
	 * (title LIKE '%b%' OR content LIKE '%b%'). An empty list leaves the selection empty, so the
	 * builder adds no WHERE and every row is returned.
	 */
	public static Cursor queryByKeywords(String productId, String[] columns, 
			List<String> distinctKeywords)
	{
		SQLiteQueryBuilder queryBuilder = FeedContentTable.feedTableBuilder(productId);
		StringBuilder keywordsSql = new StringBuilder();
		for (String keyword : distinctKeywords)
		{
			if (keywordsSql.length() > 0)
				keywordsSql.append(" OR ");
			//Gruppiere OR-Teile in ()
			keywordsSql.append("(");
			String word =  AppConfig.SearchSql.normalize(keyword);
			keywordsSql.append("title LIKE ");
			DatabaseUtils.appendEscapedSQLString(keywordsSql, "%" + word + "%");
			keywordsSql.append(" OR ");
			keywordsSql.append("content LIKE ");
			DatabaseUtils.appendEscapedSQLString(keywordsSql, "%" + word + "%");
			keywordsSql.append(")");
		}
		SQLiteDatabase db = DatabaseManager.getInstance().getFeedsDatabase();
		String selection = keywordsSql.toString();
		return queryBuilder.query(db, columns, selection, null, null, null, "date DESC, position ASC");
	}

	public static Cursor queryByReadState(String productId, String[] columns, boolean read)
	{
		SQLiteQueryBuilder queryBuilder = feedTableBuilder(productId);
		SQLiteDatabase db = DatabaseManager.getInstance().getFeedsDatabase();
		// The read flag is stored as an integer, so true binds 1 and false binds 0.
		return queryBuilder.query(db, columns, "read = ?", new String[] { String.valueOf(
				read ? 1 : 0) }, null, null, "date DESC, position ASC");
	}

	public static SQLiteQueryBuilder feedTableBuilder(String productId)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		// The product id is inserted unchanged, so it must form a valid table-name suffix;
		// createSchema drops products whose id cannot.
		queryBuilder.setTables(String.format("p%1$s_feed", productId));
		return queryBuilder;
	}

	private static FeedItem readItem(Cursor c)
	{
		FeedItem item = new FeedItem();
		item.guid = c.getString(0);
		item.read = c.getInt(3);
		item.isNew = c.getInt(4);
		item.position = c.getInt(1);
		item.title = c.getString(2);
		return item;
	}

	/**
	 * Linear scan by guid equality that returns null when no item matches; an item with a null
	 * guid throws NullPointerException before any later item is checked.
	 */
	public static FeedItem findByGuid(List<FeedItem> items, String guid)
	{
		for (FeedItem item : items)
			if (item.guid.equals(guid))
				return item;
		return null;
	}

	public static final class FeedItem
	{
		public String guid;
		public String title;
		public int position;
		public int read;
		public int isNew;
	}

	/**
	 * The position is numeric, so it is appended directly into the WHERE clause; when no row
	 * matches, the result is an empty string rather than null.
	 */
	public static String guidAtPosition(String productId, long position)
	{
		SQLiteQueryBuilder queryBuilder = FeedContentTable.feedTableBuilder(productId);
		queryBuilder.appendWhere("position = " + position);
		SQLiteDatabase db = DatabaseManager.getInstance().getFeedsDatabase();
		Cursor cursor = queryBuilder.query(db, columns, null, null, null, null, "date DESC, position ASC");
		String result = "";
		if (cursor.moveToFirst())
			result = cursor.getString(0);
		cursor.close();
		return result;
	}

	/**
	 * Loads every row of the product's table into FeedItem objects in display order and closes the
	 * cursor before returning.
	 */
	public static ArrayList<FeedItem> queryAllItems(SQLiteDatabase db, String productId)
	{
		SQLiteQueryBuilder queryBuilder = feedTableBuilder(productId);
		Cursor cursor = queryBuilder.query(db, columns, null, null, null, null, "date DESC, position ASC");
		ArrayList<FeedItem> result = new ArrayList<FeedItem>();
		while (cursor.moveToNext())
			result.add(readItem(cursor));
		cursor.close();
		return result;
	}

	/**
	 * count(title) counts only rows that have a non-null title and read = 0; a missing table or
	 * any other SQLite error is caught and reported as 0 unread.
	 */
	public static int countUnread(String productId)
	{
		int unread = 0;
		try
		{
			SQLiteDatabase db = DatabaseManager.getInstance().getFeedsDatabase();
			Cursor cursor = db.rawQuery("SELECT count(title) FROM p" + productId + "_feed WHERE " +
					"read = 0", null);
			cursor.moveToFirst();
			unread = cursor.getInt(0);
			cursor.close();
		}
		catch (SQLiteException e)
		{
			unread = 0;
		}

		return unread;
	}

	public static int markRead(String productId, String articleGuid)
	{
		//markiere Artikel im Feed als gelesen
		ContentValues values = new ContentValues();
		values.put("read", 1);
		SQLiteDatabase db = DatabaseManager.getInstance().getFeedsDatabase();
		// Returns the number of rows updated, which is 0 when the guid is not in the table.
		return db.update(String.format("p%1$s_feed", productId), values, "guid=?", 
				new String[] { articleGuid });
	}

	public static void dropFeedTable(SQLiteDatabase db, String productId)
	{
		String table = String.format("p%1$s_feed", productId);
		// Plain DROP TABLE without IF EXISTS, so a missing table makes execSQL throw.
		db.execSQL("DROP TABLE " + table);
	}

	/**
	 * Returns null when no row has the guid; otherwise it returns the first row in feed order,
	 * decoded through readItem.
	 */
	public static FeedItem findItem(String productId, String guid)
	{
		FeedItem result = null;
		Cursor cursor = FeedContentTable.queryByGuid(productId, FeedContentTable.columns, 
				guid);
		if (cursor.moveToFirst())
		{
			result = FeedContentTable.readItem(cursor);
		}
		cursor.close();
		return result;
	}

}
