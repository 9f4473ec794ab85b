/*
 * Stand-in for com.radaee.reader.PDFLayoutView, the page view of a PDF rendering SDK that no
 * package registry serves. It holds only the members the app uses, under the SDK's names: m_doc =
 * the shown document, m_listener = the listener, m_layout = the page layout (null while closed),
 * PDFSetView(int) = set the view mode (lays the document out), PDFClose() = close.
 * It is a plain View that draws nothing of the document.
 */
package com.radaee.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.view.PDFLayout;

public class PDFLayoutView extends View {

	public Document m_doc;
	public Object m_listener;
	public PDFLayout m_layout;

	public PDFLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sets the view mode and lays out the document at zoom 1. */
	public void PDFSetView(int viewMode) {
		m_layout = new PDFLayout();
	}

	/** Closes the view; safe when nothing was ever opened. */
	public void PDFClose() {
		m_layout = null;
		m_doc = null;
	}
}
