/*
 * Stand-in for com.radaee.reader.PDFLayoutView, the page view of a PDF rendering SDK that no
 * package registry serves. It holds only the members the app uses, under the names the app's
 * (shrunk) code uses: b_3 = the shown document, c = the listener, a_4 = the page layout (null
 * while closed), a(int) = set the view mode (lays the document out), a() = close.
 * It is a plain View that draws nothing of the document.
 */
package com.radaee.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.view.PDFLayout;

public class PDFLayoutView extends View {

	public Document b_3;
	public Object c;
	public PDFLayout a_4;

	public PDFLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sets the view mode and lays out the document at zoom 1. */
	public void a(int viewMode) {
		a_4 = new PDFLayout();
	}

	/** Closes the view; safe when nothing was ever opened. */
	public void a() {
		a_4 = null;
		b_3 = null;
	}
}
