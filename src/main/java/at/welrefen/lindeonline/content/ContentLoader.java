package at.welrefen.lindeonline.content;

import android.content.Context;

import at.welrefen.lindeonline.AppConfig;
import at.welrefen.lindeonline.XaverApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Basisklasse für alle {@link ContentLoader}, welche bestimmen und laden, um welchen Inhaltstyp es sich eigentlich
 * handelt.
 * 
 */
public abstract class ContentLoader {

	/** Beschreibung des Inhaltes. */
	public ContentInfo info;
	
	/** HTML, welches in den WebView geladen werden soll. */
	public String html = null;

	protected ContentLoader(ContentInfo info) {
		this.info = info;
	}
	
	public static String wrapHtml(String html) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
				"<html xmlns=\"http://www.w3.org/1999/xhtml\"><body>" +
					html + "</body></html>";
	}
	
	/**
	 * Führt HTML-Modifikationen aus, um den aktuellen Request zu zeichnen.
	 * 
	 * @param html
	 * 			HTML, in dem Textstellen gefunden und markiert werden sollen
	 * @param request
	 * 			Das aktuelle Suchobjekt
	 * @param source
	 * 			Quelle der Suche
	 * 
	 * @return
	 * 			Umwandeltes HTML oder das eingegebene falls keine Markierungen vorzunehmen sind
	 */
	protected static String highlight(String html, AppConfig.SearchRequest request, AppConfig.SearchSource source) {
		try {
			return XaverApplication.getPageHighlighter().highlight(html, request, source);
		} catch (Exception e) {
			// no highlight
		}
		return html;
	}
	
	/**
	 * Lädt den Inhalt, welcher von diesem {@link ContentLoader} repräsentiert wird und erzeugt dafür
	 * ein gültiges HTML. 
	 * 
	 * @param context
	 * 			Kontext, um auf die Datenbank zuzugreifen
	 */
	protected abstract void load(Context context);
	
	/** Liefert den Pfad des Artikels, welcher von diesem ContentLoader repräsentiert wird. */
	public String getContentUrl() {
		String url = "";
		try {
			String anchor = info.anchor != null ? "#" + info.anchor : "";
			url = "file://" + XaverApplication.documentsDir.getAbsolutePath() + "/"
					+ URLEncoder.encode(info.productId + info.guid, "UTF-8") + anchor;
		} catch (UnsupportedEncodingException e) {
		}
		return url;
	}

}
