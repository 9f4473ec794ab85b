/*
 * Loads one feed article by productId and guid and turns it into HTML through the application's
 * feed template. On a hit it rebuilds info with the row's position, the page's note id and the
 * product display name, fills the template placeholders, then runs the result through the shared
 * feed-search highlighter. On a miss it sets an error page and an info with zero position and note
 * id. Callers read html and the rebuilt info only after load has run.
 */
package at.welrefen.lindeonline.content;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.database.FeedContentTable;
import at.welrefen.lindeonline.database.NotesTable;
import at.welrefen.lindeonline.database.Products;
import at.welrefen.lindeonline.util.AppUtils;

import java.text.DateFormat;
import java.util.Date;

/**
 * Bietet Methoden an, um Artikel aus der Datenbank zu laden.
 * 
 */
public class ArticleLoader extends ContentLoader {

	private static final String TAG = ArticleLoader.class.getSimpleName();

	/** Spaltennamen der Suchabfragen. */
	public static final String[] ARTICLE_COLUMNS = { "guid as _id", "title", "content", "position", "date",
			"section", "link" };
	

	public ArticleLoader(ContentInfo info) {
		super(info);
	}

	
	/**
	 * Lädt eine Artikelseite aus der DB.
	 */
	@Override
	public final void load(Context context) {
		// Cleared first so a result from an earlier load never survives a new one.
		html = null;
		
		String productId = info.productId;
		String guid = info.guid;
		String anchor = info.anchor;
		
		// Prüfe auf Existenz des Artikels
		Cursor cursor = FeedContentTable.queryByGuid(productId, ARTICLE_COLUMNS, guid);

		// Konnte Artikel nicht finden
		if (!cursor.moveToFirst()) {
			// Closed here because the early return skips the close at the end of the method.
			cursor.close();

			// Fehlerseite liefern
			html = wrapHtml(context.getString(R.string.page_load_error_page_not_found_message));
			
			ContentInfo.Builder builder = new ContentInfo.Builder();
			builder.position = 0L;
			builder.noteId = 0L;
			builder.productId = productId;
			builder.guid = guid;
			builder.title = context.getString(R.string.page_load_error_page_not_found_title);
			builder.productName = context.getString(R.string.page_load_error_page_not_found_title);
			info = builder.build();
			return;
		}

		// Lese Titel, Datum und Inhalt
		String title = cursor.getString(1);
		// The date column holds seconds, and Date expects milliseconds; for example 1000 becomes
		// 1000000 ms.
		Date date = new Date(cursor.getLong(4) * 1000L);
		String dateString = DateFormat.getDateInstance(DateFormat.FULL).format(date);
		
		ContentInfo.Builder builder = new ContentInfo.Builder();
		builder.position = cursor.getLong(3);
		builder.noteId = NotesTable.findNoteIdByPage(context, guid);
		builder.productId = productId;
		builder.guid = guid;
		builder.anchor = anchor;
		builder.title = title;
		builder.productName = Products.getDisplayById(productId);
		info = builder.build();

		String href = cursor.getString(cursor.getColumnIndex("link"));
		// A null or empty link hides the feed-link block through an inline style, while a
		// non-empty link leaves the style blank.
		String feedLinkStyle = !TextUtils.isEmpty(href) ? "" : "display: none;";
		// Title and link are XML-escaped before insertion, but the content column is inserted
		// unescaped; the CSS path is built per product as product_<productId>.css.
		String template = XaverApplication.feedTemplate
				.replace(	"$CUSTOM_CSS_HREF$", XaverApplication.cssDir.getName() + "/product_" + info.productId + ".css")
				.replace(	"$DATE$",				dateString)
				.replace(	"$TITLE$",				AppUtils.xmlEscape(title))
				.replace(	"$CONTENT$",			cursor.getString(2))
				.replace(	"$FEED_LINK_STYLE$",	feedLinkStyle)
				.replace(	"$LINK$",				AppUtils.xmlEscape(href));

		// update html
		html = highlight(template, XaverApplication.getConfig().search.feedQuery.request,
				XaverApplication.getConfig().search.feedQuery.tokenizerConfig);
		
		// Cursor schließen
		cursor.close();
	}
	
}
