/*
 * Stand-in for the page layout of a PDF rendering SDK that no package registry serves. It holds
 * only what the app reads: vGetZoom() is the current zoom factor.
 */
package com.radaee.view;

public class PDFLayout {

	public PDFLayout() {
	}

	/** Current zoom factor (1 = not zoomed). The stand-in never zooms. */
	public float vGetZoom() {
		return 1;
	}
}
