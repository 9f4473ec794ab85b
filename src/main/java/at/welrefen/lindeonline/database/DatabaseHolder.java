/*
 * Lazily creates one shared SQLite helper for the user database, which holds a history table and a
 * notes table, and hands the same helper to every caller. The helper builds both tables when the
 * file is first created, and on any version change it drops them and builds them again.
 */
package at.welrefen.lindeonline.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHolder {

    /**
     * Created on the first getHelper call and reused after that, so only the context passed in
     * that first call is kept.
     */
    private static SQLiteOpenHelper helper;

    public static SQLiteOpenHelper getHelper(Context context) {
        if (helper == null) {
            helper = new UserDbHelper(context);
        }
        return helper;
    }

    private static final class UserDbHelper extends SQLiteOpenHelper {

        UserDbHelper(Context context) {
            // Version 1. Raising this number makes the framework call onUpgrade, which deletes all
            // stored history and notes.
            super(context, "user.sqlite", null, 1);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE history " + "(id INTEGER PRIMARY KEY AUTOINCREMENT," + "product_id TEXT," + "pagename TEXT,"
                    + "pagetitle TEXT," + "date INTEGER);");
            db.execSQL("CREATE TABLE notes " + "(id INTEGER PRIMARY KEY AUTOINCREMENT," + "product_id TEXT," + "pagename TEXT,"
                    + "pagetitle TEXT," + "note TEXT," + "creationdate INTEGER," + "modifydate INTEGER," + "syncdate INTEGER);");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
            // alle Daten werden gelöscht
            db.execSQL("DROP TABLE IF EXISTS history");
            db.execSQL("DROP TABLE IF EXISTS notes");
            // Rebuilding after the drops leaves the schema identical to a fresh install.
            onCreate(db);
        }

    }

}
