/*
 * Keeps one process-wide helper that opens, caches and closes SQLite connections to three files in
 * the app storage directory, keyed "products", "account" and "feeds". The typed getters all go
 * through the synchronized openDatabase cache, and connections are released through closeDatabase
 * or closeAll. createSchema has to run before feed tables are queried, because it creates the
 * feeds lexikon table and one feed table per feed product.
 */
package at.welrefen.lindeonline.database;

import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import at.welrefen.lindeonline.XaverApplication;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 *   Verwaltung der Datenbanken (products.sqlite), (account.sqlite) und (feeds.sqlite).
 */
public final class DatabaseManager
{

	/**
	 * Lazily created singleton, guarded by the class lock in getInstance so that concurrent first
	 * calls still build only one helper.
	 */
	private static DatabaseHelper instance = null;

	public static synchronized DatabaseHelper getInstance()
	{
		if (instance == null)
			instance = new DatabaseHelper();
		return instance;
	}

	/*
	 *   Datenbankzugriffsverwaltung
	 */

	public static class DatabaseHelper 
	{

		private static final String TAG = DatabaseHelper.class.getSimpleName();

		/**
		 * Connections cached by logical name; an entry may be closed or read-only, which
		 * openDatabase checks before reusing it.
		 */
		private Map<String, SQLiteDatabase> databases;
		/**
		 * Fixed name-to-file mapping filled in the constructor; LexikonIndex reads the "feeds"
		 * entry to attach that file to the products connection.
		 */
		public Map<String, File> databaseFiles;

		/**
		 * Paths resolve against XaverApplication.storageDir as it is when the singleton is first
		 * created, so that directory must be set before the first getInstance call.
		 */
		public DatabaseHelper()
		{
			databases = new HashMap<String, SQLiteDatabase>();
			databaseFiles = new HashMap<String, File>();
			databaseFiles.put("products", new File(XaverApplication.storageDir, "products.sqlite"));
			databaseFiles.put("account", new File(XaverApplication.storageDir, "account.sqlite"));
			databaseFiles.put("feeds", new File(XaverApplication.storageDir, "feeds.sqlite"));
		}

		public static void attachDatabase(SQLiteDatabase database, String path, String attachAs) 
		{
			String sql = String.format("ATTACH DATABASE %s AS %s", 
					DatabaseUtils.sqlEscapeString(path), 
					DatabaseUtils.sqlEscapeString(attachAs));
			database.execSQL(sql);
		}

		public static boolean hasTable(SQLiteDatabase database, String tableName)
		{
			// Counts sqlite_master rows whose type is "table" and whose name matches, limited to
			// 1, so the result is 0 or 1 and any positive count means the table exists.
			String tableQuery = SQLiteQueryBuilder.buildQueryString(false, "sqlite_master",
					new String[] { "COUNT(1)" }, "type = ? and name = ?", null, null, null, "1");
			return DatabaseUtils.longForQuery(database, tableQuery, 
					new String[] { "table", tableName }) > 0L;
		}

		private synchronized SQLiteDatabase openDatabase(String name)
		{
			SQLiteDatabase db = databases.get(name);
			// A cached handle is reused only while it is open and writable; otherwise the file is
			// opened again read-write, created if absent, and the new handle replaces the cache
			// entry.
			if (db == null || !db.isOpen() || db.isReadOnly()) 
			{
				// Only the three names registered in the constructor have a file; any other name
				// gives null here, and getAbsolutePath then throws NullPointerException.
				File dbFile = databaseFiles.get(name);
				db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, 
						SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY
						| SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING
						| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				db.enableWriteAheadLogging();
				databases.put(name, db);
			}
			return db;
		}

		public final synchronized SQLiteDatabase getAccountDatabase() 
		{
			return openDatabase("account");
		}

		public final synchronized void closeDatabase(String name) 
		{
			SQLiteDatabase db = databases.get(name);
			if (db != null && db.isOpen()) 
			{
				db.close();
			}
			// The entry is removed even when the handle was already closed, so the next open for
			// this name always starts a new connection.
			databases.remove(name);
		}

		public final synchronized SQLiteDatabase getProductsDatabase() 
		{
			return openDatabase("products");
		}

		/**
		 *   Liefere Datenbankverbindung für die Feed-Steuerung und Feed-Volltexte
		 */
		public final synchronized SQLiteDatabase getFeedsDatabase()
		{
			return openDatabase("feeds");
		}

		/**
		 *   Öffnet die Feed- und die Account-Datenbank und erzeugt fehlende Tabellen,
		 *   nicht anlegbare Feed-Tabellen werden aus der Account-Datenbank entfernt
		 */
		public final void createSchema()
		{
			//Öffne und erzeuge Elemente in der Feed-Datenbank
			SQLiteDatabase db = getFeedsDatabase();
			{
				//Lexikon für Suche in Feed-Volltexte
				db.execSQL("CREATE TABLE IF NOT EXISTS lexikon(word TEXT PRIMARY KEY)");
				db.execSQL("CREATE INDEX IF NOT EXISTS lexikon_index ON lexikon(word)");
			}
			//erzeuge Volltext-Tabelle für Feeds aller installierten Produkte
			SQLiteDatabase accountDb = getAccountDatabase();
			// A failing CREATE for one product does not stop the loop: that product's row is
			// removed from the account database and the remaining products still get their tables.
			for (Products.Product product : Products.getFeedProducts())
			{
				try
				{
					db.execSQL(String.format(
							"CREATE TABLE IF NOT EXISTS p%s_feed(" + //FeedContent
									"title TEXT, " +
									"preview TEXT, " +
									"content TEXT, " +
									"date INTEGER, " +
									"author TEXT, " +
									"read INTEGER, " +
									"position INTEGER, " +
									"guid TEXT PRIMARY KEY ASC, " +
									"new INTEGER, " +
									"link TEXT, " +
									"section TEXT)", product.id));
				}
				catch(SQLException e)
				{
					//die Produkt-ID kann vermutlich nicht als Tabellenname verwendet werden,
					//das Produkt wird aus der account.sqlite Datenbank entfernt
					
					Products.deleteProductRow(accountDb, product.id);
				}
			}
		}

		public final synchronized void closeAll()
		{
			// Keys are copied first because closeDatabase removes entries from the map, which
			// would break iteration over the live key set.
			String[] names = databases.keySet().toArray(new String[0]);
			for (String name : names) 
			{
				closeDatabase(name);
			}
		}

	}
}
