// A local replacement for the app's servers (login, update/download, static files, news feeds),
// for runs and tests. It serves HTTP on 127.0.0.1 and answers from the data folder (stubs/data)
// and the requests it gets:
//   {base}login                      login (GET or POST form)
//   {base}update/getUpdates.xml      update information; getFile, createUpdate, confirmUpdate
//   {base}statics/...                static files (kiosk template, icons, description and static pages)
//   {base}feeds/<id>.xml, <id>.css   news feeds
//   {base}forgot                     forgot-password page
// In the text files it serves, ${base} becomes its URL and ${daysAgo:N HH:mm} the RFC-822 date N days
// before the day of the request at that local time, so that the feed's items are recent, as a live feed's are.
// Start: StubServer.start(port, dataDir) in-process, or main [port] (-Dstubs.port, -Dstubs.data).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class StubServer {
	private final HttpServer server;
	private final File dataDir;
	private final Element settings;
	private final Element users;
	private final Element products;
	/** Update status per product: -1 ready, 1 must be built, 3 being built, 2 built. */
	private final Map<String, Integer> updateStatus = new HashMap<>();
	private final Map<String, Integer> pollsLeft = new HashMap<>();
	/** The files of each product's update per product id: file id -> [raw, zlib-compressed]; the SQLite package first. */
	private final Map<String, Map<String, byte[][]>> packages = new HashMap<>();

	private StubServer(int port, File dataDir) throws Exception {
		this.dataDir = dataDir;
		settings = readXml(new File(dataDir, "server.xml"));
		users = readXml(new File(dataDir, "users.xml"));
		products = readXml(new File(dataDir, "products.xml"));
		for (Element product : children(products, "product"))
			updateStatus.put(product.getAttribute("id"), intOr(product.getAttribute("updateStatus"), -1));
		// The default executor handles one exchange at a time, so the state needs no locking.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public static StubServer start(int port, File dataDir) throws IOException {
		try {
			StubServer stub = new StubServer(port, dataDir);
			stub.server.start();
			return stub;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Stub server data not readable: " + dataDir, e);
		}
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String base() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubs.port", 18080);
		File data = new File(System.getProperty("stubs.data", "stubs/data"));
		StubServer stub = start(port, data);
		System.out.println("Stub server at " + stub.base() + " with data from " + data.getAbsolutePath());
	}

	// ---------------------------------------------------------------- dispatch

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = params(exchange);
			if (path.equals("/login"))
				login(exchange, params);
			else if (path.equals("/update/getUpdates.xml"))
				send(exchange, 200, "application/xml; charset=utf-8", getUpdates(params).getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/update/getFile"))
				getFile(exchange, params);
			else if (path.equals("/update/createUpdate"))
				createUpdate(exchange, params);
			else if (path.equals("/update/confirmUpdate"))
				sendXml(exchange, "<confirmUpdate productid=\"" + esc(params.get("productid")) + "\"/>");
			else if (path.equals("/forgot"))
				sendFile(exchange, dataDir, "forgot.html");
			else if (path.startsWith("/statics/"))
				sendFile(exchange, new File(dataDir, "statics"), path.substring("/statics/".length()));
			else if (path.startsWith("/feeds/"))
				sendFile(exchange, new File(dataDir, "feeds"), path.substring("/feeds/".length()));
			else
				sendText(exchange, 404, "not found");
		} catch (Exception e) {
			sendText(exchange, 500, "stub server error: " + e);
		} finally {
			exchange.close();
		}
	}

	// ---------------------------------------------------------------- login

	private void login(HttpExchange exchange, Map<String, String> params) throws IOException {
		Element user = findUser(params.get("login"), params.get("pwd"));
		if (user == null) {
			// LoginSplashActivity shows "please check login data" for 404
			sendText(exchange, 404, "wrong login or password");
			return;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<userinfo>");
		if (!signature(params).equals(params.get("ident"))) {
			// state 4 with this message
			xml.append("<error errorCode=\"2\" errorMessage=\"Die Anfrage ist ungültig signiert.\"/></userinfo>");
			sendXml(exchange, xml.toString());
			return;
		}
		xml.append("\n<setting key=\"StaticsURL\" value=\"").append(esc(base() + "statics/")).append("\"/>\n<user>");
		for (Element data : children(user, "userdata"))
			xml.append("<userdata key=\"").append(esc(data.getAttribute("key"))).append("\" value=\"").append(esc(data.getAttribute("value"))).append("\"/>");
		xml.append("</user>\n<products>\n");
		for (Element holds : children(user, "holds")) {
			Element product = findProduct(holds.getAttribute("product"));
			if (product == null)
				continue;
			String id = product.getAttribute("id");
			String validTo = product.getAttribute("validTo");
			xml.append('<').append(product.getTagName());
			for (String name : new String[] { "id", "type", "display", "subdisplay", "validTo", "position", "category", "categorySort", "classification" })
				xml.append(' ').append(name).append("=\"").append(esc(product.getAttribute(name))).append('"');
			if (new File(dataDir, "statics/icons/" + id + ".png").isFile())
				xml.append(" icon-url=\"").append(esc(base() + "statics/icons/" + id + ".png")).append('"');
			if (new File(dataDir, "statics/" + id + ".html").isFile())
				xml.append(" descriptionLink=\"").append(esc(base() + "statics/" + id + ".html")).append('"');
			xml.append(" url=\"").append(product.getTagName().equals("feed") ? esc(base() + "feeds/" + id + ".xml") : "").append('"');
			xml.append(" ident=\"").append(md5(id + validTo + params.get("device") + settings.getAttribute("identSalt"))).append("\"/>\n");
		}
		xml.append("</products>\n</userinfo>\n");
		sendXml(exchange, xml.toString());
	}

	/** The user whose login and hashed password (UserDataStore.hashPassword) match, or null. */
	private Element findUser(String login, String pwd) {
		for (Element user : children(users, "user"))
			if (user.getAttribute("login").equals(login)
					&& md5(user.getAttribute("password") + settings.getAttribute("passwordSalt")).equals(pwd))
				return user;
		return null;
	}

	/** The request signature of RequestSigner: login + pwd + device + day (GMT+2) + key. */
	private String signature(Map<String, String> params) {
		SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy");
		day.setTimeZone(TimeZone.getTimeZone("GMT+02:00"));
		return md5(params.get("login") + params.get("pwd") + params.get("device") + day.format(new Date()) + settings.getAttribute("requestKey"));
	}

	/** The user of a signed update request holding the requested product, or null. */
	private Element authorisedUser(Map<String, String> params) {
		Element user = findUser(params.get("login"), params.get("pwd"));
		if (user == null || !signature(params).equals(params.get("ident")))
			return null;
		for (Element holds : children(user, "holds"))
			if (holds.getAttribute("product").equals(params.get("productid")))
				return user;
		return null;
	}

	// ---------------------------------------------------------------- updates

	/** The update product (not a feed) of the request's productid, if the signed request's user holds it; else null. */
	private Element heldProduct(Map<String, String> params) {
		Element product = findProduct(params.get("productid"));
		if (authorisedUser(params) == null || product == null || !product.getTagName().equals("product"))
			return null;
		return product;
	}

	private String getUpdates(Map<String, String> params) throws Exception {
		String id = params.get("productid");
		Element product = heldProduct(params);
		if (product == null)
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><getUpdates fileSizeTransfer=\"0\" fileSizeNeeded=\"0\"><error errorCode=\"2\">Keine Berechtigung für Produkt " + esc(id) + ".</error></getUpdates>";
		// error 6: the app (appversion = versionCode) is older than server.xml's minAppVersion
		if (intOr(params.get("appversion"), 0) < intOr(settings.getAttribute("minAppVersion"), 0))
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><getUpdates fileSizeTransfer=\"0\" fileSizeNeeded=\"0\"><error errorCode=\"6\">Bitte aktualisieren Sie die App.</error></getUpdates>";
		int version = Integer.parseInt(product.getAttribute("version"));
		int clientVersion = intOr(params.get("productversion"), 0);
		if (clientVersion >= version)
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><getUpdates fileSizeTransfer=\"0\" fileSizeNeeded=\"0\"><product id=\"" + esc(id) + "\"/></getUpdates>";

		// a client without the product gets the ready package; the server builds updates for older versions only
		int status = clientVersion == 0 ? -1 : updateStatus.get(id);
		if (status == 3) {
			// being built: report 3 for the configured number of polls, then 2
			int left = pollsLeft.getOrDefault(id, 0);
			if (left <= 0)
				updateStatus.put(id, status = 2);
			else
				pollsLeft.put(id, left - 1);
		}
		Map<String, byte[][]> files = updateFiles(product);
		long transfer = 0, needed = 0;
		for (byte[][] file : files.values()) {
			transfer += file[1].length;
			needed += file[0].length;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<getUpdates fileSizeTransfer=\"").append(transfer).append("\" fileSizeNeeded=\"").append(needed).append("\">");
		xml.append("<product id=\"").append(esc(id)).append('"');
		if (status != -1)
			xml.append(" updateStatus=\"").append(status).append('"');
		xml.append("/><update newVersion=\"").append(version).append("\" newVersionDisplay=\"").append(esc(product.getAttribute("versionDisplay"))).append("\" type=\"full\"/>");
		if (status == -1 || status == 2)
			for (Map.Entry<String, byte[][]> file : files.entrySet())
				xml.append("<file id=\"").append(esc(file.getKey())).append("\" fileSizeTransfer=\"").append(file.getValue()[1].length)
						.append("\" fileSizeNeeded=\"").append(file.getValue()[0].length).append("\" checksum=\"").append(md5(file.getValue()[1])).append("\"/>");
		return xml.append("</getUpdates>").toString();
	}

	private void getFile(HttpExchange exchange, Map<String, String> params) throws Exception {
		Element product = heldProduct(params);
		if (product == null) {
			sendText(exchange, 403, "not authorised");
			return;
		}
		// a file of the current version: getUpdates lists the files only once they are ready for the client
		byte[][] file = updateFiles(product).get(params.get("fileid"));
		if (file == null || !product.getAttribute("version").equals(params.get("productversion"))) {
			sendText(exchange, 404, "no such file");
			return;
		}
		// zlib-compressed, no Content-Encoding: UpdateFileDownloader inflates it itself
		send(exchange, 200, "application/octet-stream", file[1]);
	}

	private void createUpdate(HttpExchange exchange, Map<String, String> params) throws IOException {
		String id = params.get("productid");
		Element product = heldProduct(params);
		if (product == null) {
			sendText(exchange, 403, "not authorised");
			return;
		}
		if (updateStatus.get(id) == 1) {
			updateStatus.put(id, 3);
			pollsLeft.put(id, intOr(product.getAttribute("buildPolls"), 1));
		}
		sendXml(exchange, "<createUpdate productid=\"" + esc(id) + "\" updateStatus=\"" + updateStatus.get(id) + "\"/>");
	}

	/**
	 * The files of the product's update: its SQLite package p<id>.sqlite, then each page PDF of its data
	 * folder as documents/<id>/<page>.pdf, where UpdateTask puts it below the app's storage.
	 */
	private Map<String, byte[][]> updateFiles(Element product) throws Exception {
		String id = product.getAttribute("id");
		Map<String, byte[][]> files = packages.get(id);
		if (files == null) {
			File dir = new File(dataDir, "products/" + id);
			files = new LinkedHashMap<>();
			byte[] raw = PackageBuilder.build(id, dir, PackageBuilder.split(settings.getAttribute("languages")));
			files.put("p" + id + ".sqlite", new byte[][] { raw, PackageBuilder.deflate(raw) });
			File[] pdfs = dir.listFiles((d, name) -> name.endsWith(".pdf"));
			Arrays.sort(pdfs);
			for (File pdf : pdfs) {
				raw = Files.readAllBytes(pdf.toPath());
				files.put("documents/" + id + "/" + pdf.getName(), new byte[][] { raw, PackageBuilder.deflate(raw) });
			}
			packages.put(id, files);
		}
		return files;
	}

	// ---------------------------------------------------------------- files

	private void sendFile(HttpExchange exchange, File dir, String name) throws IOException {
		File file = new File(dir, name);
		if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator) || !file.isFile()) {
			sendText(exchange, 404, "not found");
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		String type = name.endsWith(".png") ? "image/png"
				: name.endsWith(".css") ? "text/css; charset=utf-8"
				: name.endsWith(".xml") ? "application/xml; charset=utf-8"
				: "text/html; charset=utf-8";
		if (!type.startsWith("image/"))
			body = DAYS_AGO.matcher(new String(body, StandardCharsets.UTF_8).replace("${base}", base()))
					.replaceAll(m -> daysAgo(Integer.parseInt(m.group(1)), m.group(2))).getBytes(StandardCharsets.UTF_8);
		send(exchange, 200, type, body);
	}

	private static final Pattern DAYS_AGO = Pattern.compile("\\$\\{daysAgo:(\\d+) (\\d\\d:\\d\\d)\\}");

	/** The RFC-822 date (as in an RSS pubDate) that many days before today, at that local time. */
	private static String daysAgo(int days, String time) {
		return LocalDate.now().minusDays(days).atTime(LocalTime.parse(time)).atZone(ZoneId.systemDefault())
				.format(DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US));
	}

	private static void sendXml(HttpExchange exchange, String xml) throws IOException {
		send(exchange, 200, "application/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private static void sendText(HttpExchange exchange, int code, String text) throws IOException {
		send(exchange, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Query parameters, plus the form body of a POST. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		addParams(params, exchange.getRequestURI().getRawQuery());
		if (exchange.getRequestMethod().equals("POST")) {
			try (InputStream in = exchange.getRequestBody()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				in.transferTo(body);
				addParams(params, body.toString(StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void addParams(Map<String, String> params, String encoded) {
		if (encoded == null || encoded.isEmpty())
			return;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	// ---------------------------------------------------------------- helpers

	private Element findProduct(String id) {
		for (Node n = products.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getAttribute("id").equals(id))
				return (Element) n;
		return null;
	}

	static Element readXml(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
	}

	static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(name))
				list.add((Element) n);
		return list;
	}

	private static int intOr(String value, int fallback) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	static String md5(String text) {
		return md5(text.getBytes(StandardCharsets.UTF_8));
	}

	static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				hex.append(String.format("%02X", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String esc(String text) {
		if (text == null)
			return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
