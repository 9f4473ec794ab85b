package at.welrefen.lindeonline.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import at.welrefen.lindeonline.AppConfig;

public final class LexikonPostings {

	public static Cursor queryPostings(
			final String productId, final String language, final String[] columns,
			final Cursor wordsWithLexikonIds)
	{
		final String lexikonTableName = LexikonIndex.wordTableName(productId, language);
		final String postingsTableName = getPostingsTableName(productId, language);

		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// The LEFT JOIN keeps postings whose lexikon_id has no matching row in the word table.
		qb.setTables(postingsTableName + " p LEFT JOIN " + lexikonTableName + " l ON p.lexikon_id = l.id");

		final StringBuilder whereClause = new StringBuilder();
		// Reads column 0 of each remaining row and collects the values into "lexikon_id IN
		// (a,b,...)"; with no row left the list stays empty and matches nothing. The caller's
		// cursor is left positioned after its last row.
		while (wordsWithLexikonIds.moveToNext()) {
			if (whereClause.length() == 0)
				whereClause.append("lexikon_id IN (");
			else
				whereClause.append(",");
			whereClause.append(wordsWithLexikonIds.getLong(0));
		}
		if (whereClause.length() == 0)
			whereClause.append("lexikon_id IN (");
		whereClause.append(")");

		return qb.query(
				DatabaseManager.getInstance().getProductsDatabase(), columns,
				whereClause.toString(), null, null, null, null);
	}

	public static String getPostingsTableName(final String productId, final String lang) {
		// For example, product "42" with language "de" gives "p42_de_postings".
		return String.format("p%s_%s_postings", productId, lang);
	}

	public static void dropTables(final SQLiteDatabase db, final String productId) {
		for (final AppConfig.LanguageEntry singleLang: AppConfig.languages) {
			// Drops one postings table for every configured language.
			db.execSQL("DROP TABLE main." + getPostingsTableName(productId, singleLang.code));
		}
	}

}
