// Part of the local replacement for the app's servers (stubs/stubserver), for runs and tests:
// builds a product's update package, an SQLite file with the tables UpdateTask merges, from the
// product's data folder (content.xml and its XHTML pages).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class PackageBuilder {
	private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

	private PackageBuilder() {
	}

	/** Returns the bytes of the SQLite package of product id, built from productDir. */
	static byte[] build(String id, File productDir, List<String> languages) throws Exception {
		Element content = StubServer.readXml(new File(productDir, "content.xml"));
		File file = File.createTempFile("stub-p" + id + "-", ".sqlite");
		file.delete();
		try (Connection db = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file.getAbsolutePath(), new Properties())) {
			db.setAutoCommit(false);
			try (Statement st = db.createStatement()) {
				// Plain "CREATE TABLE" and no indexes: UpdateTask.recreateTable copies this text.
				st.execute("CREATE TABLE p" + id + "_pages(id INTEGER PRIMARY KEY, pagename TEXT, pagetitle TEXT, content BLOB, orisize INTEGER, deleted INTEGER, read INTEGER)");
				st.execute("CREATE TABLE p" + id + "_toc(id INTEGER PRIMARY KEY, display TEXT, page_id INTEGER, parent INTEGER, anchor TEXT)");
				st.execute("CREATE TABLE p" + id + "_orders(page_id INTEGER, nextpage_id INTEGER)");
				for (String lang : languages) {
					st.execute("CREATE TABLE p" + id + "_" + lang + "_lexikon(id INTEGER PRIMARY KEY, word TEXT)");
					st.execute("CREATE TABLE p" + id + "_" + lang + "_postings(lexikon_id INTEGER, postings BLOB, ief REAL)");
				}
			}

			// pages; their words per language: word -> (page id -> count)
			Map<String, Long> pageIds = new HashMap<>();
			Map<String, TreeMap<String, TreeMap<Long, Integer>>> index = new HashMap<>();
			Map<String, Integer> pagesPerLanguage = new HashMap<>();
			try (PreparedStatement insert = db.prepareStatement("INSERT INTO p" + id + "_pages(id, pagename, pagetitle, content, orisize, deleted, read) VALUES (?, ?, ?, ?, ?, 0, 0)")) {
				for (Element page : StubServer.children(StubServer.child(content, "pages"), "page")) {
					long pageId = Long.parseLong(page.getAttribute("id"));
					String fileName = page.getAttribute("file");
					String pageName = fileName.replaceFirst("\\.xhtml$", "");
					File pageFile = new File(productDir, fileName);
					byte[] xhtml = Files.readAllBytes(pageFile.toPath());
					Element html = StubServer.readXml(pageFile);
					pageIds.put(pageName, pageId);

					insert.setLong(1, pageId);
					insert.setString(2, pageName);
					insert.setString(3, html.getElementsByTagName("title").item(0).getTextContent().trim());
					insert.setBytes(4, deflate(xhtml));
					insert.setLong(5, xhtml.length);
					insert.executeUpdate();

					String lang = page.getAttribute("lang");
					pagesPerLanguage.merge(lang, 1, Integer::sum);
					StringBuilder text = new StringBuilder();
					collectText(html.getElementsByTagName("body").item(0), text);
					Matcher m = WORD.matcher(text);
					while (m.find()) {
						String word = m.group().toLowerCase(Locale.ROOT);
						if (word.length() < 2)
							continue;
						index.computeIfAbsent(lang, l -> new TreeMap<>())
								.computeIfAbsent(word, w -> new TreeMap<>())
								.merge(pageId, 1, Integer::sum);
					}
				}
			}

			// reading order: each page names the page that follows it
			try (PreparedStatement insert = db.prepareStatement("INSERT INTO p" + id + "_orders(page_id, nextpage_id) VALUES (?, ?)")) {
				List<Element> order = StubServer.children(StubServer.child(content, "order"), "page");
				for (int i = 0; i + 1 < order.size(); i++) {
					insert.setLong(1, pageIds.get(order.get(i).getAttribute("name")));
					insert.setLong(2, pageIds.get(order.get(i + 1).getAttribute("name")));
					insert.executeUpdate();
				}
			}

			try (PreparedStatement insert = db.prepareStatement("INSERT INTO p" + id + "_toc(id, display, page_id, parent, anchor) VALUES (?, ?, ?, ?, ?)")) {
				insertToc(insert, StubServer.child(content, "toc"), 0, new int[] { 0 }, pageIds);
			}

			for (String lang : languages) {
				TreeMap<String, TreeMap<Long, Integer>> words = index.getOrDefault(lang, new TreeMap<>());
				try (PreparedStatement word = db.prepareStatement("INSERT INTO p" + id + "_" + lang + "_lexikon(id, word) VALUES (?, ?)");
						PreparedStatement postings = db.prepareStatement("INSERT INTO p" + id + "_" + lang + "_postings(lexikon_id, postings, ief) VALUES (?, ?, ?)")) {
					long lexikonId = 0;
					for (Map.Entry<String, TreeMap<Long, Integer>> entry : words.entrySet()) {
						lexikonId++;
						word.setLong(1, lexikonId);
						word.setString(2, entry.getKey());
						word.executeUpdate();
						postings.setLong(1, lexikonId);
						postings.setBytes(2, encodePostings(entry.getValue()));
						postings.setDouble(3, Math.log((double) pagesPerLanguage.get(lang) / entry.getValue().size()));
						postings.executeUpdate();
					}
				}
			}
			db.commit();
		}
		try {
			return Files.readAllBytes(file.toPath());
		} finally {
			file.delete();
		}
	}

	/** The varint format SearchFragment.readPostings reads: (id delta << 1 | relevance==1), then the relevance if not 1. */
	static byte[] encodePostings(TreeMap<Long, Integer> pages) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long previous = 0;
		for (Map.Entry<Long, Integer> page : pages.entrySet()) {
			int count = page.getValue();
			writeVarint(out, ((page.getKey() - previous) << 1) | (count == 1 ? 1 : 0));
			if (count != 1)
				writeVarint(out, count);
			previous = page.getKey();
		}
		return out.toByteArray();
	}

	private static void writeVarint(ByteArrayOutputStream out, long value) {
		while ((value & ~0x7FL) != 0) {
			out.write((int) ((value & 0x7F) | 0x80));
			value >>>= 7;
		}
		out.write((int) value);
	}

	static byte[] deflate(byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
			deflater.write(data);
		}
		return out.toByteArray();
	}

	private static void insertToc(PreparedStatement insert, Element parent, int parentId, int[] lastId, Map<String, Long> pageIds) throws Exception {
		for (Element entry : StubServer.children(parent, "entry")) {
			int id = ++lastId[0];
			insert.setInt(1, id);
			insert.setString(2, entry.getAttribute("display"));
			insert.setLong(3, pageIds.get(entry.getAttribute("page")));
			insert.setInt(4, parentId);
			insert.setString(5, entry.hasAttribute("anchor") ? entry.getAttribute("anchor") : null);
			insert.executeUpdate();
			insertToc(insert, entry, id, lastId, pageIds);
		}
	}

	/** Appends the text of node, leaving out scripts and styles, with a space between elements. */
	private static void collectText(Node node, StringBuilder text) {
		if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
			text.append(node.getNodeValue());
		} else if (node.getNodeType() == Node.ELEMENT_NODE
				&& !node.getNodeName().equals("script") && !node.getNodeName().equals("style")) {
			text.append(' ');
			for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
				collectText(c, text);
			text.append(' ');
		}
	}

	static List<String> split(String list) {
		List<String> items = new ArrayList<>();
		for (String item : list.split(","))
			if (!item.trim().isEmpty())
				items.add(item.trim());
		return items;
	}
}
