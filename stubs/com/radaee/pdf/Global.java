/*
 * Stand-in for com.radaee.pdf.Global, part of a PDF rendering SDK that no package registry
 * serves. It holds only the members the app calls: a(...) initialises the SDK with its licence
 * data, def_view is the default view mode.
 */
package com.radaee.pdf;

import android.content.Context;

public class Global {

	/** Default view mode handed to PDFLayoutView.PDFSetView(int). */
	public static int def_view = 0;

	private Global() {
	}

	/**
	 * Initialises the SDK with the licence data the app hands over. The stand-in keeps nothing
	 * and checks nothing; it answers true (initialised).
	 */
	public static boolean a(Context context, String company, String email, String key) {
		return true;
	}
}
