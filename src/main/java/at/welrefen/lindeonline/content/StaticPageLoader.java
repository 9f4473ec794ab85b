package at.welrefen.lindeonline.content;

import android.content.Context;

import at.welrefen.lindeonline.AppConfig;
import at.welrefen.lindeonline.XaverApplication;

import java.io.File;

/**
 * Lädt statische Inhalte aus den Assets-Ordner.
 * 
 */
public class StaticPageLoader extends ContentLoader {

	public StaticPageLoader(ContentInfo info) {
		super(info);
	}

	/** Liefert den Titel einer statischen Seite. */
	public static String getStaticPageTitle(String pageName) {
		String title;
		if (!pageName.endsWith(".html")) {
			pageName += ".html";
		}
		
		AppConfig.SessionConfig staticPage = XaverApplication.getConfig().content.staticPages.find(pageName);
		if (staticPage != null) {
			title = staticPage.title;
		} else {
			// falls kein Titel gefunden wird, dann dem Dateinamen folgen
			String name = new File(pageName.replace(".html", "")).getName();
			title = name.substring(0, 1).toUpperCase() + name.substring(1);
		}
		
		return title;
	}
	
	
	/** Liefert den Dateinamen, welcher von dieser statischen Seite repräsentiert wird. */
	public final String getStaticFileName() {
		String pageName = info.guid;
		if (!pageName.endsWith(".html")) {
			pageName += ".html";
		}
		
		return pageName;
	}
	
	@Override
	public final String getContentUrl() {
		String url = "file://" + XaverApplication.getStaticFile(getStaticFileName()).getAbsolutePath();
		url += info.anchor != null ? "#" + info.anchor : "";
		return url;
	}

	@Override
	protected final void load(Context context) {
		// statische Seiten werden direkt über ihre URL geladen
	}

}
