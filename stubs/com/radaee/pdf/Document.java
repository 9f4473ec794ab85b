/*
 * Stand-in for com.radaee.pdf.Document, part of a PDF rendering SDK that no package registry
 * serves. It holds only the members the app calls, under the SDK's names: Open(path, password)
 * opens a file, Close() closes it. It renders nothing.
 */
package com.radaee.pdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Document {

	private String path;

	public Document() {
	}

	/**
	 * Opens the PDF file at the given path; the stand-in reads no encrypted files and ignores the
	 * password. Returns the codes the caller (ContentViewFragment) tells apart: 0 = opened,
	 * -3 = damaged or not a PDF, -10 = no access or wrong path.
	 */
	public int Open(String path, String password) {
		File file = new File(path);
		if (!file.isFile() || !file.canRead()) {
			return -10;
		}
		byte[] head = new byte[4];
		try (InputStream in = new FileInputStream(file)) {
			if (in.read(head) != head.length || !"%PDF".equals(new String(head, StandardCharsets.US_ASCII))) {
				return -3;
			}
		} catch (IOException e) {
			return -10;
		}
		this.path = path;
		return 0;
	}

	/** Closes the document; safe on a document that was never opened. */
	public void Close() {
		path = null;
	}
}
