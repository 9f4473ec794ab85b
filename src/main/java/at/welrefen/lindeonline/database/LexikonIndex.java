/*
 * Searches and rebuilds word lexicons. Each installed product has per-language tables in the
 * products database, and feed texts fill a lexikon table in the feeds database. searchLexikon
 * unions one select per table and attaches feeds.sqlite to the products connection when the feed
 * request is used. rebuild runs on a background thread: it optionally repopulates the feeds
 * lexicon, then recreates the combined ww_lexikon table that prefixSearch reads. The building and
 * cancelled flags let cancelBuild stop the single running rebuild.
 */
package at.welrefen.lindeonline.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import at.welrefen.lindeonline.AppConfig;
import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.feed.FeedUpdateTask;
import at.welrefen.lindeonline.feed.TextExtractor;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.xml.sax.InputSource;

public class LexikonIndex
{

	public static final String TAG = LexikonIndex.class.getSimpleName();

	/**
	 * Read by other threads to see whether a rebuild is running; it is set only through startBuild
	 * and cleared in rebuild's finally block.
	 */
	public static volatile boolean building = false;
	/**
	 * Checked between products and between rows during rebuild, and cleared together with building
	 * when the run ends.
	 */
	private static volatile boolean cancelled = false;

	public static Cursor searchLexikon(AppConfig.SearchRequest request, String projection, String query)
	{
		//bestimme Abfrageteil WHERE
		String matchOp = request.matchMode.type;
		// Whole-word matching uses the prefix operator and pattern against lexicon words.
		if (matchOp.equals("wholeword"))
			matchOp = "prefix";
		// The ? in the operator text for the match mode is replaced by the normalized query,
		// formatted into the mode's pattern and escaped as a quoted literal. The WHERE clause
		// therefore needs no bound arguments and is reused verbatim in every select of the union.
		String whereExpr = ("WHERE word " + AppConfig.SearchSql.operators.get(matchOp) + " ").
				replace("?", DatabaseUtils.sqlEscapeString(String.format(AppConfig.SearchSql.patterns.get(matchOp), 
						AppConfig.SearchSql.normalize(query))));
		String limit = String.valueOf(request.scope.limit);

		//erzeuge Einzelabfragen je Lexikon-Tabelle
		ArrayList<String> selectStmts = collectSelects(request, projection, whereExpr);
		
		// The feed request is recognized by reference identity, not by equality. Only then is
		// feeds.lexikon added and the feeds file attached, which must happen before rawQuery
		// because the union refers to the feeds alias.
		if(XaverApplication.getConfig().search.feedQuery.request == request)
		{
			StringBuilder feedSelect = new StringBuilder();
			feedSelect.append("SELECT " + projection + " FROM ").append("feeds.lexikon")
			.append(" " + whereExpr);
			selectStmts.add(feedSelect.toString());
			attachFeedsDatabase(DatabaseManager.getInstance().getProductsDatabase());
		}
		
		Cursor cursor;
		// When no select was collected there is nothing to union, and the method returns null
		// instead of a cursor.
		if (selectStmts.size() == 0)
			cursor = null;
		else
		{
			//vereinige Einzelabfragen
			StringBuilder unionStmt = unionQuery(selectStmts, limit); 

			//führe Lexikon-Suche aus
			SQLiteDatabase db = DatabaseManager.getInstance().getProductsDatabase();
			cursor = db.rawQuery(unionStmt.toString(), null);
		}
		return cursor;
	}

	/**
	 * Attaches feeds.sqlite as "feeds" to the products connection, once per connection.
	 */
	private static void attachFeedsDatabase(SQLiteDatabase db)
	{
		// SQLite refuses to attach a second database under an alias already in use, so the
		// attached list is checked first; a connection reopened by DatabaseManager has no
		// attachments and gets the file attached again.
		for (android.util.Pair<String, String> attached : db.getAttachedDbs())
			if (attached.first.equals("feeds"))
				return;
		DatabaseManager.DatabaseHelper.attachDatabase(db,
				DatabaseManager.getInstance().databaseFiles.get("feeds").getAbsolutePath(), "feeds");
	}

	public static Cursor queryWords(String productId, String language, String[] columns,
			String[] keywords, String queryType, AppConfig.SearchRequest request)
	{
		// The operator's ? placeholder is bound to the formatted pattern through whereArgs rather
		// than inlined.
		SQLiteQueryBuilder stmtBuilder = builderForTable(wordTableName(productId, language));
		StringBuilder where = new StringBuilder();
		List<String> wordArgs = new ArrayList<String>();
		for (int i = 0; i <= 0; i++)
		{
			String word = keywords[0];
			if (where.length() > 0)
				where.append(" OR ");
			//verwende Suchsprache der Abfrage, ermittle Operator
			String whereExpr;
			// The match mode may pick a different query type for this word, and the chosen type
			// selects both the operator and the pattern format.
			queryType = request.matchMode.typeFor(word, queryType);
			whereExpr = "word" + AppConfig.SearchSql.operators.get(queryType);
			wordArgs.add(String.format(AppConfig.SearchSql.patterns.get(queryType), 
					AppConfig.SearchSql.normalize(word)));
			where.append(whereExpr);
		}
		String whereStr = null;
		String[] whereArgs = null;
		if (where.length() > 0)
		{
			whereStr = where.toString();
			whereArgs = wordArgs.toArray(new String[wordArgs.size()]);
		}
		SQLiteDatabase db = DatabaseManager.getInstance().getProductsDatabase();
		return stmtBuilder.query(db, columns, whereStr, whereArgs, null, null, 
				"word ASC");
	}

	/**
	 * Matches words in ww_lexikon that start with prefix, sorted alphabetically; limit becomes the
	 * SQL LIMIT clause, and null means no limit.
	 */
	public static Cursor prefixSearch(String[] columns, String prefix, String limit)
	{
		SQLiteQueryBuilder stmtBuilder = builderForTable("ww_lexikon");
		stmtBuilder.appendWhere("word LIKE ");
		stmtBuilder.appendWhereEscapeString(prefix+"%");
		SQLiteDatabase db = DatabaseManager.getInstance().getProductsDatabase();
		return stmtBuilder.query(db, columns, null, null, null, null, 
				"word ASC", limit);
	}

	private static SQLiteQueryBuilder builderForTable(String table)
	{
		SQLiteQueryBuilder stmtBuilder = new SQLiteQueryBuilder();
		stmtBuilder.setTables(table);
		return stmtBuilder;
	}
	
	public static String wordTableName(String productId, String language)
	{
		// For product "12" and language "de" this gives p12_de_lexikon.
		return String.format("p%s_%s_lexikon", productId, language);
	}

	/**
	 * UNION drops duplicate rows across tables, and the trailing LIMIT caps the combined result;
	 * for selects A and B with limit 50 the text is "A UNION B LIMIT 50".
	 */
	private static StringBuilder unionQuery(ArrayList<String> selectStmts, String limit)
	{
		StringBuilder unionStmt = new StringBuilder();
		for (String selectStmt : selectStmts)
		{
			if (unionStmt.length() > 0)
				unionStmt.append(" UNION ");
			unionStmt.append(selectStmt);
		}
		unionStmt.append(" LIMIT " + limit);
		return unionStmt;
	}

	/**
	 * Has no effect while no rebuild is running, so a cancel issued before rebuild starts is not
	 * remembered.
	 */
	public static void cancelBuild()
	{
		if (building)
			cancelled = true;
	}

	/**
	 * Sets building unless a rebuild already runs; false means one does.
	 */
	private static synchronized boolean startBuild()
	{
		if (building)
			return false;
		building = true;
		return true;
	}

	public static void dropFeedLexikonTables(SQLiteDatabase db, String productId)
	{
		// Drops the table for every configured language without IF EXISTS, so a missing table
		// makes execSQL throw and stops the loop.
		for (AppConfig.LanguageEntry language : AppConfig.languages)
			db.execSQL("DROP TABLE main." + wordTableName(productId, language.code));
	}

	public static void rebuild(final boolean includeFeedContent)
	{
		new Thread("BuildWWLexikonThread")
		{
			@Override
			public void run()
			{
				// startBuild's synchronized check-and-set lets only one thread proceed; a second
				// call made during a build ends its thread without doing anything.
				if (startBuild())
				{
					try
					{
						//Erzeuge ww_lexikon Tabelle aus den Lexikon-Tabellen der installierten Produkte
						
						if(includeFeedContent)
						{
							TextExtractor textCollector = new TextExtractor();
							org.ccil.cowan.tagsoup.Parser parser = FeedUpdateTask.createParser(textCollector);
	
							//Lösche feeds Datenbank-Lexikon
							SQLiteDatabase feedsDb = DatabaseManager.getInstance().getFeedsDatabase();
							SQLiteStatement insert = feedsDb.compileStatement(
									"insert or ignore into lexikon values(?)");
							// The table is cleared once before the loop, so the feeds lexicon is
							// rebuilt from scratch out of all feed products.
							feedsDb.execSQL("DELETE FROM lexikon");
	
							for (Products.Product product : Products.getFeedProducts())
							{
								if (!cancelled)
								{
									Cursor feedCursor = null;
									try
									{
										// Each product gets its own transaction.
										// setTransactionSuccessful is reached whenever the row
										// loop exits without an exception, including when
										// cancellation stops it early. On any exception the error
										// is swallowed and endTransaction rolls back that
										// product's words, while other products keep theirs and
										// the loop continues.
										feedsDb.beginTransactionNonExclusive();
										feedCursor = FeedContentTable.feedTableBuilder(product.id).
												query(feedsDb, new String[] { "title", "content" }, 
														null, null, null, null, "date DESC, position ASC");
										while (feedCursor.moveToNext() && !cancelled)
										{
											//übertrage Titel
											String title = feedCursor.getString(0);
											FeedUpdateTask.indexTerms(title, insert, null);
											//übertrage Text
											String content = feedCursor.getString(1);
											// TagSoup parses the content as HTML and fills
											// textCollector.text with the extracted text, which is
											// then indexed.
											parser.parse(new InputSource(new StringReader(content)));
											FeedUpdateTask.indexTerms(textCollector.text, insert, null);
										}
										feedsDb.setTransactionSuccessful();
									}
									catch (CancellationException e)
									{
									}
									catch (Exception e)
									{
									}
									finally
									{
										if (feedCursor != null)
											feedCursor.close();
										if (feedsDb.inTransaction())
											feedsDb.endTransaction();
									}
								}
								else
									break;
							}
							insert.close();
						}
						
						SQLiteDatabase productsDb = DatabaseManager.getInstance().getProductsDatabase();
						//Lösche ww_lexikon
						{
							// ww_lexikon is dropped and recreated on each run, so a cancelled or
							// failed run leaves it partly filled and without its index until the
							// next complete rebuild.
							productsDb.execSQL("drop table if exists ww_lexikon");
							String createTable = "create table %1$s (" +
									"%2$s TEXT PRIMARY KEY)";
							productsDb.execSQL(String.format(createTable, "ww_lexikon", 
									"word"));
						}
						//Übertrage Lexikon-Wörter in ww_lexikon
						{
							List<Products.Product> products = Products.getInstalledProducts();
							// Languages come from the first configured search request, so only
							// those languages' product tables are merged.
							AppConfig.SearchRequest request = 
									XaverApplication.getConfig().search.requests.get(0);
	
							for (Products.Product product : products)
								for (AppConfig.LanguageEntry language : request.scope.languages)
								{
									// Cancellation here throws CancellationException, which the
									// outer catch turns into an early return; the finally block
									// still resets both flags.
									if (cancelled)
										throw new CancellationException();
									String insertStr = String.format(
											"insert or ignore into %1$s %2$s",
											"ww_lexikon", String.format("select %1$s from %2$s",
													"word", wordTableName(product.id, language.code)));
									// Because word is the primary key, insert or ignore keeps
									// ww_lexikon free of duplicates across products and languages.
									productsDb.execSQL(insertStr);
								}
						}
						//Wörter aus Feeds
						{
							// When includeFeedContent is false, the words left in the feeds
							// lexikon by earlier indexing are copied unchanged.
							Cursor c = FeedContentTable.queryAllLexikonWords();
							try
							{
								while (c.moveToNext())
								{
									if (cancelled)
										throw new CancellationException();

									ContentValues values = new ContentValues();
									values.put("word", c.getString(0));
									productsDb.insertWithOnConflict("ww_lexikon", null, values, 
											SQLiteDatabase.CONFLICT_IGNORE);
								}
							}
							finally
							{
								c.close();
							}
						}
						
						//erzeuge Suchindex
						{
							// The index is created last, after all inserts, and only when no
							// earlier step threw.
							String createIndex = "create index %1$s_index on %2$s(%3$s)";
							productsDb.execSQL(String.format(createIndex, "ww_lexikon", 
									"ww_lexikon", "word"));
						}
					}
					catch (Exception e)
					{
						return;
					}
					finally
					{
						building = false;
						cancelled = false;
					}
				}
			}
		}.start();
	}

	private static ArrayList<String> collectSelects(AppConfig.SearchRequest request,
			String projection, String whereExpr)
	{
		ArrayList<String> selectStmts = new ArrayList<String>();

		List<Products.Product> products = Products.getInstalledProducts();
		// One select per installed product and requested language; 2 products with 3 languages
		// give 6 selects.
		for (Products.Product product : products)
			for (AppConfig.LanguageEntry language : request.scope.languages)
			{
				StringBuilder selectStmt = new StringBuilder();
				selectStmt.append("SELECT " + projection + " FROM ").append(
						wordTableName(product.id, language.code)).append(" " + whereExpr);
				selectStmts.add(selectStmt.toString());
			}

		return selectStmts;
	}

}
