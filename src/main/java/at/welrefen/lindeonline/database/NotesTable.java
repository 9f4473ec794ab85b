/*
 * Manages per-page notes in a "notes" table reached through DatabaseHolder's helper; each row
 * keeps product id, page name, title, note text and creation, modification and sync timestamps.
 * Lists and lookups order by modifydate descending, so the most recently edited note comes first.
 * addNote creates a row without text and updateNote fills it in, while removeStaleNotes deletes
 * notes whose page can no longer be found.
 */
package at.welrefen.lindeonline.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

public class NotesTable
{

	private static final String TAG = NotesTable.class.getSimpleName();

	/**
	 * id is aliased to _id for Android cursor adapters; removeStaleNotes reads the product id at
	 * index 1 and the page name at index 2.
	 */
	public static final String[] columns = new String[] { "id as _id", "product_id",
		"pagename", "pagetitle", "note" };

	/**
	 * Sets the text and refreshes modifydate, which moves the note to the front of queryNotes;
	 * returns the number of rows changed, which is 0 for an unknown id.
	 */
	public static int updateNote(Context context, long id, String text)
	{
		ContentValues values = new ContentValues();
		values.put("note", text);
		values.put("modifydate", System.currentTimeMillis());
		return DatabaseHolder.getHelper(context).getWritableDatabase().update("notes", values, "id=?", 
				new String[] { String.valueOf(id) });
	}

	/** 
	 * Liefere die ID des aktuellsten Lesezeichens für den Seitennamen pagename.
	 */
	public static long findNoteIdByPage(Context context, String pagename)
	{
		// 0 means no note exists for the page; when several notes share a page name, the most
		// recently modified one wins.
		long id = 0;
		SQLiteQueryBuilder noteQueryBuilder = NotesTable.notesBuilder();
		noteQueryBuilder.appendWhere("pagename=");
		noteQueryBuilder.appendWhereEscapeString(pagename);
		SQLiteDatabase db = DatabaseHolder.getHelper(context).getReadableDatabase();
		Cursor cursor = noteQueryBuilder.query(db, new String[] { "id as _id" }, null, 
				null, null, null, "modifydate DESC");
		if (cursor.moveToFirst())
			id = cursor.getLong(0);
		cursor.close();
		return id;
	}

	public static long addNote(Context context, String productId, String pagename,
			String pagetitle)
	{
		ContentValues values = new ContentValues();
		values.put("product_id", productId);
		values.put("pagename", pagename);
		values.put("pagetitle", pagetitle);
		values.put("creationdate", System.currentTimeMillis());
		values.put("modifydate", System.currentTimeMillis());
		values.put("syncdate", System.currentTimeMillis());
		// note is left out of the values, so the new row has no text until updateNote sets it; the
		// result is the new row id, or -1 on failure.
		return DatabaseHolder.getHelper(context).getWritableDatabase().
				insert("notes", "note", values);
	}

	public static Cursor queryNotes(Context context, String[] columns)
	{
		SQLiteQueryBuilder noteQueryBuilder = notesBuilder();
		SQLiteDatabase db = DatabaseHolder.getHelper(context).getReadableDatabase();
		return noteQueryBuilder.query(db, columns, null, null, 
				null, null, "modifydate DESC");
	}

	private static Cursor queryNoteById(Context context, String[] columns, long noteId)
	{
		SQLiteQueryBuilder noteQueryBuilder = notesBuilder();
		// noteId is a long, so appending it directly yields a numeric comparison such as id=42.
		noteQueryBuilder.appendWhere("id=" + noteId);
		SQLiteDatabase db = DatabaseHolder.getHelper(context).getReadableDatabase();
		return noteQueryBuilder.query(db, columns, null, null, null, 
				null, "modifydate DESC");
	}

	private static SQLiteQueryBuilder notesBuilder()
	{
		SQLiteQueryBuilder noteQueryBuilder = new SQLiteQueryBuilder();
		noteQueryBuilder.setTables("notes");
		return noteQueryBuilder;
	}

	public static void removeStaleNotes(Context context)
	{
		Cursor cursor;
		//lösche Lesezeichen, falls keine passende Seitenquelle mehr gefunden wurde
		cursor = NotesTable.queryNotes(context, NotesTable.columns);
		while (cursor.moveToNext())
		{
			String productId = cursor.getString(1);
			String pagename = cursor.getString(2);
			// Unlike history, no null-product case is handled here; every note goes through the
			// product lookup.
			Products.Product product = Products.getProductById(productId);
			boolean cannotRestore;
			// An unknown product removes the note. A product with an empty feedUrl needs its page,
			// a product with a feed URL needs the feed item, and any other case is kept.
			if (product == null)
				cannotRestore = true;
			else if (TextUtils.isEmpty(product.feedUrl))
				cannotRestore = Pages.getPageIdByPagename(productId, pagename) == -1;
			else if (product.hasFeedUrl())
				cannotRestore = FeedContentTable.findItem(productId, pagename) == null;
			else
				cannotRestore = false;
			if (cannotRestore)
			{
				int id = cursor.getInt(0);
				NotesTable.deleteNote(context, id);
			}
		}
		cursor.close();
	}

	public static boolean hasNote(Context context, long noteId)
	{
		Cursor cursor = queryNoteById(context, new String[] { "id" }, noteId);
		// True only when a row with this id exists.
		boolean result = cursor.moveToFirst();
		cursor.close();
		return result;
	}

	public static String getNoteText(Context context, long noteId)
	{
		Cursor cursor = queryNoteById(context, new String[] { "note" }, noteId);
		// Returns null both for a missing note and for a note whose text was never set.
		String text = null;
		if (cursor.moveToFirst())
			text = cursor.getString(0);
		cursor.close();
		return text;
	}

	public static void deleteNotesByProduct(Context context, String productId)
	{
		// Removes every note belonging to the product and ignores the deleted count.
		DatabaseHolder.getHelper(context).getWritableDatabase().
		delete("notes", "product_id=?", new String[] 
				{ productId });
	}

	public static int deleteNote(Context context, long noteId)
	{
		return DatabaseHolder.getHelper(context).getWritableDatabase().
				delete("notes", "id=?", new String[] { String.valueOf(noteId) });
	}

}
