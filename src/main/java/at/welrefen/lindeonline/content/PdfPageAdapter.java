package at.welrefen.lindeonline.content;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.welrefen.lindeonline.R;

import com.radaee.pdf.Document;
import com.radaee.reader.PDFLayoutView;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Erweitert {@link ContentPagerAdapter} dahingehend, als dass es zusätzlich auch PDF-Inhalte anzeigen kann.
 * 
 */
public final class PdfPageAdapter extends ContentPagerAdapter {

	/** Liste von Seiten-IDs. */
	public LinkedList<Long> pageIds;
	
	/** Cache für bereits geöffnete PDF-Seiten. */
	public HashMap<Integer, Document> documents;

	public PdfPageAdapter(LayoutInflater inflater, PageLoaderFactory pageFactory) {
		super(inflater, pageFactory);
		
		documents = new HashMap<Integer, Document>();
	}

	/** Liefert die {@link PDFLayoutView} der View an einer gegebenen Position zurück. */
	private PDFLayoutView getPdfView(int position) {
		return (PDFLayoutView) views.get(position).findViewById(R.id.pdfView);
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		documents.put(position, new Document());
		return super.instantiateItem(container, position);
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		PDFLayoutView pdf = getPdfView(position);
		pdf.PDFClose();
		
		Document doc = documents.get(position);
		doc.Close();
		
		documents.remove(position);
		super.destroyItem(container, position, object);
	}
	
	/**
	 * Zeigt die PDF-View einer übergebenen Position an und versteckt dabei die HTML-View.
	 * 
	 * @param visible
	 * 			true falls die PDF-Ansicht angezeigt, false falls die HTML-Ansicht angezeigt werden soll
	 */
	public final void setPdfVisible(int position, boolean visible) {
		getPdfView(position).setVisibility(visible ? View.VISIBLE : View.GONE);
		getWebView(position).setVisibility(!visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Setzt den Anzeigemodus der Darstellung: entweder PDF oder HTML
	 * 
	 * @param pdfMode
	 * 			true falls die PDF-Ansicht angezeigt, false falls die HTML-Ansicht angezeigt werden soll
	 */
	public final void setPdfMode(boolean pdfMode) {
		for (int position : views.keySet()) {
			EncryptedPageLoader pageLoader = (EncryptedPageLoader) getContent(position);
			
			if (pdfMode && pageLoader.isMainView()) {
				setPdfVisible(position, true);
				
			} else if (!pdfMode && pageLoader.isReadView()) {
				setPdfVisible(position, false);
			}
		}
	}
	
	/** Liefert die {@link PDFLayoutView} der View an der aktuellen Position zurück. */
	public final PDFLayoutView getCurrentPdfView() {
		return hasCurrentView() ?
				(PDFLayoutView) views.get(currentPosition).findViewById(R.id.pdfView) : null;
	}
	
	/** true falls an der aktuellen Position die PDFLayoutView angezeigt wird, ansonsten false */
	public final boolean isPdfVisible() {
		return hasCurrentView() && getCurrentPdfView().getVisibility() == View.VISIBLE;
	}

}
