/*
 * Stores browsing history in a "history" table reached through DatabaseHolder's helper, with
 * product id, page name, title and a millisecond timestamp per visit. addHistory collapses
 * repeated visits to the same page by refreshing the newest row instead of adding another, and the
 * queries list entries newest first. removeStaleEntries walks the whole history and deletes rows
 * whose page can no longer be found among static files, product pages or feed items.
 */
package at.welrefen.lindeonline.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import at.welrefen.lindeonline.XaverApplication;

public class HistoryTable
{

	private static final String TAG = HistoryTable.class.getSimpleName();

	/**
	 * id is aliased to _id, the column name that Android cursor adapters require.
	 */
	public static final String[] columns = new String[] { "id as _id", "product_id",
		"pagename", "pagetitle", "date" };

	public static int clearHistory(Context context)
	{
		SQLiteDatabase db = DatabaseHolder.getHelper(context).getWritableDatabase();
		// A null where clause deletes every row; the return value is the number of rows removed.
		return db.delete("history", null, null);
	}

	public static long addHistory(Context context, String productId, String pagename,
			String pagetitle)
	{
		long id = 0;
		ContentValues values = new ContentValues();
		SQLiteDatabase db = DatabaseHolder.getHelper(context).getWritableDatabase();
		//prüfe, ob sich der Eintrag an letzter Stelle befindet
		Cursor cursor = HistoryTable.queryLatest(context, new String[] { "id as _id",
			"pagename"
		});
		values.put("product_id", productId);
		values.put("pagename", pagename);
		values.put("pagetitle", pagetitle);
		values.put("date", System.currentTimeMillis());
		// If the newest entry has the same pagename, that row is updated with the new title,
		// product and date, and its id is returned; visiting A, B, B yields two rows, not three.
		// pagename must not be null, since equals is called on it.
		if (cursor.moveToFirst())
		{
			//prüfe Seitenname
			String latestPagename = cursor.getString(1);
			if (pagename.equals(latestPagename))
			{
				id = cursor.getLong(0);
				db.update("history", values, "id = " + id, null);
			}
		}
		// id is still 0 when the table is empty or the newest page differs, so a new row is
		// inserted; insert returns -1 on failure.
		if (id == 0)
		{
			id = db.insert("history", null, values);
		}
		if (!cursor.isClosed())
			cursor.close();
		return id;
	}

	public static Cursor queryHistory(Context context, String[] columns)
	{
		SQLiteQueryBuilder builder = historyBuilder();
		SQLiteDatabase db = DatabaseHolder.getHelper(context).getReadableDatabase();
		return builder.query(db, columns, null, null, null, null, "date DESC");
	}

	private static SQLiteQueryBuilder historyBuilder()
	{
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("history");
		return builder;
	}

	public static void deleteByProduct(Context context, String productId)
	{
		SQLiteDatabase db = DatabaseHolder.getHelper(context).getWritableDatabase();
		db.delete("history", "product_id=?", new String[] { productId });
	}

	public static Cursor queryLatest(Context context, String[] columns)
	{
		SQLiteQueryBuilder builder = historyBuilder();
		SQLiteDatabase db = DatabaseHolder.getHelper(context).getReadableDatabase();
		// Limit "1" combined with date DESC returns only the most recent visit.
		return builder.query(db, columns, null, null, null, null, "date DESC", "1");
	}

	public static void removeStaleEntries(Context context)
	{
		Cursor cursor;
		//entferne Verlaufseinträge, deren Seite nicht mehr gefunden wird
		cursor = HistoryTable.queryHistory(context, HistoryTable.columns);
		while (cursor.moveToNext())
		{
			String productId = cursor.getString(1);
			String pagename = cursor.getString(2);
			boolean cannotRestore;
			// A null product id marks a static page, which is checked by file existence. An
			// unknown product always removes the entry. A product with an empty feedUrl needs its
			// page, a product with a feed URL needs the feed item, and any other case is kept.
			if (productId == null)
				cannotRestore = !XaverApplication.getStaticFile(pagename).exists();
			else
			{
				Products.Product product = Products.getProductById(productId);
				if (product == null)
					cannotRestore = true;
				else if (TextUtils.isEmpty(product.feedUrl))
					cannotRestore = Pages.getPageIdByPagename(productId, pagename) == -1;
				else if (product.hasFeedUrl())
					cannotRestore = FeedContentTable.findItem(productId, pagename) == null;
				else
					cannotRestore = false;
			}
			if (cannotRestore)
			{
				int id = cursor.getInt(0);
				SQLiteDatabase db = DatabaseHolder.getHelper(context).getWritableDatabase();
				db.delete("history", "id=?", new String[] { String.valueOf(id) });
			}
		}
		cursor.close();
	}
}
