/*
 * Loads a product page, found by productId and the pagename held in info.guid, as raw bytes that
 * may be encrypted, device-tagged and deflate-compressed. load first checks that the page id
 * exists, then readPageHtml rebuilds info from the row, reads the content in chunks, decrypts it
 * when the config says so, checks and skips a leading device byte when pages are device-bound, and
 * inflates the rest as UTF-8 text. The text then goes through the search highlighter. Any
 * exception along the way yields an error page and an info with zero position and note id.
 */
package at.welrefen.lindeonline.content;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import at.welrefen.lindeonline.AppConfig;
import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.database.NotesTable;
import at.welrefen.lindeonline.database.Pages;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.InflaterInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Lädt Inhalt aus der Datenbank, welcher verschlüsselt sein kann.
 * 
 */
public class EncryptedPageLoader extends ContentLoader {

	public static final String TAG = EncryptedPageLoader.class.getSimpleName();
	
	/** Spaltennamen der Suchabfragen. */
	public static final String[] PAGE_COLUMNS = { "pagename", "pagetitle", "id as _id" };


	
	public EncryptedPageLoader(ContentInfo info) {
		super(info);
	}

	
	/**
	 * Versucht eine Seite aus der DB zu lesen und gibt diese falls gefunden zurück.
	 * 
	 * @param context
	 *			Kontext auf Datenbank zuzugreifen
	 * @return 
	 * 			Seiteninhalt, welcher in einen WebView geladen werden kann
	 */
	private String readPageHtml(Context context) throws IOException, IllegalAccessException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, ShortBufferException
	{
		// Suche Seite in der Datenbank
		Cursor cursor = Pages.queryByPagename(info.productId, Pages.getColumnsWithExtras(PAGE_COLUMNS), info.guid);
		// load has already confirmed the page id exists before calling this, so a row is expected
		// here.
		cursor.moveToFirst();

		String pageTitle = cursor.getString(1);
		
		ContentInfo.Builder builder = new ContentInfo.Builder();
		builder.position = cursor.getLong(2);
		builder.noteId = NotesTable.findNoteIdByPage(context, info.guid);
		builder.productId = info.productId;
		builder.guid = info.guid;
		builder.anchor = info.anchor;
		builder.title = cursor.getString(1);
		builder.productName = pageTitle;
		info = builder.build();
		cursor.close();

		// Seiteninhalt blockweise lesen
		int blockSize = 1000000;
		int pageLength = Pages.getContentLength(info.productId, info.guid);
		byte[] pageContentRaw = new byte[pageLength];

		// The loop runs numChunks + 1 times and passes 1 + offset as the start, so the final
		// partial block is included; for pageLength 2500000, numChunks is 2 and reads start at
		// offsets 0, 1000000 and 2000000.
		int numChunks = (pageLength / blockSize);
		for (int i = 0; i <= numChunks; i++) {
			int offset = i * blockSize;
			byte[] content = Pages.getContentSubstring(1 + offset, info.productId, info.guid);
			System.arraycopy(content, 0, pageContentRaw, offset, content.length);
		}
		
		if (XaverApplication.getConfig().content.protection.encrypted) {
			// entschlüssele Seiteninhalt falls notwendig
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE,  XaverApplication.secretKey);
			// getOutputSize gives an upper bound, so the buffer can be longer than the plain data;
			// update fills the start and doFinal writes the rest after ctDecrypted bytes.
			byte[] decryptedData = new byte[cipher.getOutputSize(pageContentRaw.length)];
			int ctDecrypted = cipher.update(pageContentRaw, 0, pageContentRaw.length, decryptedData, 0);
			cipher.doFinal(decryptedData, ctDecrypted);
			pageContentRaw = decryptedData;
		}

		// check header for correct device id
		int skip = 0;
		if (XaverApplication.getConfig().content.protection.deviceBound) {
			// When pages are device-bound, the first byte must equal the application's device
			// type, otherwise IllegalAccessException aborts the read and load shows the error
			// page; on a match the byte is skipped before inflating.
			if (pageContentRaw[0] != XaverApplication.deviceType) {
				throw new IllegalAccessException("Ger\u00e4te-ID-Problem");
			}
			skip ++;
		}
		
		// entpacke und lese Seiteninhalt und gib diesen zurück
		final InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(pageContentRaw, skip,
				pageContentRaw.length - skip));
		// The inflated stream is decoded as UTF-8 and read 512 chars at a time into a
		// StringBuilder until the end of the stream.
		final BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"), 512);

		char[] cbuf = new char[512];
		int read = 0;
		StringBuilder sb = new StringBuilder();
		while ((read = br.read(cbuf)) != -1) {
			sb.append(cbuf, 0, read);
		}
		br.close();
		
		return sb.toString();
	}

	
	/**
	 * Lädt eine Seite aus der DB.
	 */
	@Override
	protected final void load(Context context) {
		html = null;
		try {
			// prüfe, ob die Seite in der Datenbank vorhanden ist
			if (Pages.getPageIdByPagename(info.productId, info.guid) == -1L) {
				throw new FileNotFoundException("Konnte Page nicht finden. ProductId: "
						+ info.productId + ", PageName: " + info.guid);
			}
			html = readPageHtml(context);
			
			AppConfig.SearchRequest request = XaverApplication.getConfig().search.getMainRequest();
			html = highlight(html, request, request.tokenizerConfig);
			
		} catch (Exception e) {
			// Fehlerseite liefern
			String error = "Konnte Artikel nicht laden, da Artikel nicht in Datenbank vorhanden, productId="
					+ info.productId + ", pagename=" + info.guid;
			// The error keeps productId, guid and anchor from the request but sets the not-found
			// title in both title and productName.
			Log.e(TAG, error, e);
			html = wrapHtml(context.getString(R.string.page_load_error_page_not_found_message));
			
			ContentInfo.Builder builder = new ContentInfo.Builder();
			builder.position = 0L;
			builder.noteId = 0L;
			builder.productId = info.productId;
			builder.guid = info.guid;
			builder.anchor = info.anchor;
			builder.title = context.getString(R.string.page_load_error_page_not_found_title);
			builder.productName = context.getString(R.string.page_load_error_page_not_found_title);
			info = builder.build();
		}
	}
	
	/** True falls es sich um die read-view handelt. */
	public final boolean isReadView() {
		// A null html, as right after load resets it, counts as not the read view.
		return html == null ? false : html.contains("id=\"readview\"");
	}
	
	/** True falls es sich um die main-view handelt. */
	public final boolean isMainView() {
		// Call only after load has set html, since this method has no null check.
		return html.contains("id=\"mainview\"");
	}
	
}
