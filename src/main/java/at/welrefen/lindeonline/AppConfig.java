/*
 * Reads the application configuration from an XML stream with a pull parser into a tree of plain
 * holder objects. Each start tag is matched by the slash-joined names of its ancestors below the
 * root, and only attributes are read. The root element's serverBase attribute is substituted for
 * "{base}" in every attribute value read through Attributes. Search requests are built while
 * parsing. Their language codes and the feed query's request index are resolved after the stream
 * ends, and whole-word rules at their end tag. The static languages list and SearchSql maps are
 * replaced only after parsing and resolving finish without an exception, so a failed load leaves
 * them unchanged.
 */
package at.welrefen.lindeonline;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Konfiguration der Anwendung, gelesen aus dem Asset XaverPlayerConfig.xml.
 *
 * Jedes Element der Datei entspricht dem gleichnamigen Feld dieser Klasse (verschachtelt wie die
 * Felder), die Attribute eines Elements füllen die einfachen Felder des Objekts. In allen
 * Attributwerten wird "{base}" durch das Attribut serverBase des Wurzelelements ersetzt.
 */
public class AppConfig {

	/** Konfigurierte Suchsprachen (eine Lexikon- und Postings-Tabelle je Sprache und Produkt) */
	public static final List<LanguageEntry> languages = new ArrayList<LanguageEntry>();

	/**
	 * Nested holders are created up front, so callers can read their fields even when the element
	 * is absent. Exceptions are downloads.staticFiles, feed.storage.retention,
	 * search.columns.searchTermSection, search.feedQuery.request and the URL fields, which stay
	 * null unless load sets them.
	 */
	public Player player = new Player();
	public App app = new App();
	public AppSettings appConfig = new AppSettings();
	public Login login = new Login();
	public LoginConfig loginConfig = new LoginConfig();
	public Account account = new Account();
	public License license = new License();
	public Security security = new Security();
	public Server server = new Server();
	public RequestSettings request = new RequestSettings();
	public Downloads downloads = new Downloads();
	public Features features = new Features();
	public PushSettings push = new PushSettings();
	public Content content = new Content();
	public StartPages startPages = new StartPages();
	public ActionBarSettings actionBar = new ActionBarSettings();
	public Feed feed = new Feed();
	public Settings settings = new Settings();
	public Options options = new Options();
	public ListSettings listSettings = new ListSettings();
	public PageSettings pageSettings = new PageSettings();
	public TocSettings tocSettings = new TocSettings();
	public Ui ui = new Ui();
	public Session session = new Session();
	public Texts texts = new Texts();
	public Search search = new Search();

	/** Ist die Anmeldung am Server eingeschaltet? */
	public boolean isLoginEnabled() {
		return login.enabled;
	}

	public static class Player {
		/** weitere Konfigurationsdatei in den Assets, die anschließend geladen wird */
		public String configFile;
	}

	public static class App {
		public AppInfo info = new AppInfo();
	}

	public static class AppInfo {
		/** Parameter appname der Server-Anfragen */
		public String name;
		/** Salz der Produkt-Prüfsumme (ident) */
		public String identSalt;
	}

	public static class AppSettings {
		public String forgotPasswordUrl;
		/** "never": es werden keine Updates gesucht */
		public String updatePolicy = "";
	}

	public static class Login {
		public boolean enabled;
		/** Millisekunden bis zur nächsten Anmeldung */
		public long timeout;
		public boolean saltEnabled;
		public boolean statisticsEnabled;
		public long eraseOffsetDays;

		/** Zeitspanne nach Ablauf eines Produkts bis zu seiner Löschung, in Millisekunden */
		public long getEraseOffset() {
			// Example: 30 days gives 30 × 86 400 000 = 2 592 000 000 ms, which is beyond int
			// range, so the product is computed as long.
			return eraseOffsetDays * 24L * 60L * 60L * 1000L;
		}
	}

	public static class LoginConfig {
		public boolean skipLogin;
		public boolean licenseCheckEnabled;
	}

	public static class Account {
		public boolean autoLogin;
	}

	public static class License {
		public String publicKey;
	}

	public static class Security {
		public Salt salt = new Salt();
	}

	public static class Salt {
		public String value;
	}

	public static class Server {
		public Credentials credentials = new Credentials();
		/** Anmelde-Adresse, die einzige Adresse, an die per POST gesendet wird */
		public Endpoint endpoint = new Endpoint();
		public ServerUrls urls = new ServerUrls();
	}

	public static class Credentials {
		/** Schlüssel der Anfrage-Signatur */
		public String key;
	}

	public static class Endpoint {
		public URL url;
	}

	public static class ServerUrls {
		/** Basisadresse des Update-Servers, endet mit "/" */
		public URL baseUrl;
	}

	public static class RequestSettings {
		/** "GET": nie per POST senden */
		public String method = "POST";
	}

	public static class Downloads {
		/** statische Dateien; baseUrl wird bei der Anmeldung durch StaticsURL ersetzt */
		public DownloadTarget staticFiles;
	}

	public static class DownloadTarget {
		/** Basisadresse ohne abschließendes "/" */
		public String baseUrl;
		/**
		 * One relative File per downloads/staticFiles/file element, in document order; a missing
		 * name attribute gives a File with an empty path.
		 */
		public List<File> files = new ArrayList<File>();

		public DownloadTarget() {
		}
	}

	public static class Features {
		public AssetFiles assetFiles = new AssetFiles();
		public Kiosk kiosk = new Kiosk();
		public Switch push = new Switch();
		public ProductMenu productMenu = new ProductMenu();
	}

	public static class AssetFiles {
		public String lexikonDatabase;
	}

	public static class Kiosk {
		public boolean enabled;
		public String templateFileName;
		public String outputFileName;
	}

	public static class Switch {
		public boolean enabled;
	}

	public static class ProductMenu {
		/** Produkte dürfen über das Kontextmenü gelöscht werden */
		public boolean deleteEnabled;
	}

	public static class PushSettings {
		public Gcm gcm = new Gcm();
	}

	public static class Gcm {
		public String senderId;
	}

	public static class Content {
		public Protection protection = new Protection();
		public StaticPages staticPages = new StaticPages();
	}

	public static class Protection {
		/** Seiteninhalte sind DES-verschlüsselt */
		public boolean encrypted;
		/** Seiteninhalte beginnen mit der Geräte-Prüfsumme */
		public boolean deviceBound;
	}

	public static class StaticPages {
		public List<SessionConfig> pages = new ArrayList<SessionConfig>();

		/** Liefert die statische Seite mit dem Dateinamen oder null */
		public SessionConfig find(String fileName) {
			// Linear scan in configuration order; the first page whose target equals fileName
			// wins. Pages without a target are skipped, and a null fileName finds nothing.
			for (SessionConfig page : pages) {
				if (page.target != null && page.target.equals(fileName)) {
					return page;
				}
			}
			return null;
		}
	}

	public static class StartPages {
		public SessionConfig home = new SessionConfig();

		public SessionConfig getHome() {
			return home;
		}
	}

	/** Ein Eintrag der Navigation: eine statische Seite ("html") oder ein Link ("external_link") */
	public static class SessionConfig {
		public String title;
		public String type = "html";
		/** Dateiname der statischen Seite bzw. Adresse des Links */
		public String target;
		/** Abschnitt der Startliste, zu dem der Eintrag gehört */
		public String productId = "";
	}

	public static class ActionBarSettings {
		public boolean showTitle;
	}

	public static class Feed {
		public FeedDownload download = new FeedDownload();
		public FeedStorage storage = new FeedStorage();
	}

	public static class FeedDownload {
		public Interval interval = new Interval();
	}

	public static class Interval {
		public long seconds;
	}

	public static class FeedStorage {
		/** null: Feed-Einträge werden nicht gelöscht */
		public RetentionConfig retention;
	}

	public static class RetentionConfig {
		/** beginnt mit " WHERE", $NOW$ steht für die aktuelle Zeit in Sekunden */
		public String condition = "";
	}

	public static class Settings {
		public SettingsFeatures features = new SettingsFeatures();
		public FontSizes fontSizes = new FontSizes();
	}

	public static class SettingsFeatures {
		public boolean share;
		public boolean textSize;
		public boolean history;
	}

	public static class FontSizes {
		public FontSize small = new FontSize();
		public FontSize normal = new FontSize();
		public FontSize large = new FontSize();
	}

	public static class FontSize {
		public int value;
	}

	public static class Options {
		public NavigationOptions navigation = new NavigationOptions();
		public UpdateOptions updates = new UpdateOptions();
	}

	public static class NavigationOptions {
		public InPane inPane = new InPane();
	}

	public static class InPane {
		public boolean feeds;
		public boolean products;
	}

	public static class UpdateOptions {
		public boolean allowAll;
	}

	public static class ListSettings {
		public ProductSettings productSettings = new ProductSettings();
	}

	public static class ProductSettings {
		public SortSettings sortSettings = new SortSettings();
	}

	public static class SortSettings {
		/** ORDER BY der Tabelle products */
		public String orderBy;
		public boolean showAll;
	}

	public static class PageSettings {
		public PageColumns pageColumns = new PageColumns();
	}

	public static class PageColumns {
		public String[] extraColumns = new String[0];
		public KeyColumns keyColumns = new KeyColumns();
	}

	public static class KeyColumns {
		public String primaryKey = "id";
		public String secondaryKey;
	}

	public static class TocSettings {
		public boolean showFullPath;
	}

	public static class Ui {
		public boolean showPages;
	}

	public static class Session {
		public SessionState sessionState = new SessionState();
	}

	public static class SessionState {
		public ArrayList<SessionConfig> entries = new ArrayList<SessionConfig>();

		/** der erste Eintrag, sein Abschnitt steht in der Startliste oben */
		public SessionConfig current() {
			// On an empty list a fresh SessionConfig with type "html" and productId "" is
			// returned; it is not added to entries, so changes to it are not kept.
			return entries.isEmpty() ? new SessionConfig() : entries.get(0);
		}

		/** die Abschnitte (productId) der Einträge in ihrer Reihenfolge, als neue Liste */
		public List<String> productIds() {
			// Keeps the first occurrence of each id in entry order. Example: entries with
			// productIds "a", "b", "a" give ["a", "b"].
			List<String> ids = new ArrayList<String>();
			for (SessionConfig entry : entries) {
				if (!ids.contains(entry.productId)) {
					ids.add(entry.productId);
				}
			}
			return ids;
		}
	}

	public static class Texts {
		public SearchTexts search = new SearchTexts();
	}

	public static class SearchTexts {
		public TextFormat onlineSearchButton = new TextFormat();
	}

	public static class TextFormat {
		/** Format mit einem %s */
		public String format = "%s";
	}

	public static class Search {
		/** eine Anfrage je Suchfeld */
		public List<SearchRequest> requests = new ArrayList<SearchRequest>();
		public int timeoutSeconds;
		/** Suche in den Feeds; ihre Anfrage ist eine aus requests */
		public QueryConfig feedQuery = new QueryConfig();
		public SearchColumns columns = new SearchColumns();

		/** die Anfrage des ersten Suchfelds */
		public SearchRequest getMainRequest() {
			// Throws IndexOutOfBoundsException when the configuration contained no
			// search/requests/request element.
			return requests.get(0);
		}
	}

	public static class QueryConfig {
		public SearchSource tokenizerConfig = new SearchSource();
		public SearchRequest request;
	}

	public static class SearchColumns {
		public ColumnNames feed = new ColumnNames();
		public ColumnNames pages = new ColumnNames();
		/** null: kein eigener Abschnitt für den Suchbegriff */
		public SectionTitle searchTermSection;
	}

	public static class ColumnNames {
		public String titleColumn = "";
		public String subtitleColumn = "";
	}

	public static class SectionTitle {
		public String title;
	}

	/** Zeichen, die neben Buchstaben und Ziffern zu einem Wort gehören */
	public static class SearchSource {
		/**
		 * Filled from the tokenChars attribute as a raw character array, one char per character of
		 * the string; an absent attribute leaves it empty.
		 */
		public char[] tokenChars = new char[0];
	}

	public static class LanguageEntry {
		/** Sprachkennung der Lexikon-Tabellen p&lt;id&gt;_&lt;code&gt;_lexikon */
		public String code;
		public double weight = 1.0;
	}

	/** Regel der Ganzwortsuche: passt pattern auf die Anfrage, wird sie als ein Wort gesucht */
	public static class PatternRule extends LanguageEntry {
		public String pattern;
	}

	public static class SearchRequest {
		public static final String OPERATOR_AND = "AND";
		public static final String OPERATOR_OR = "OR";

		/** Inhalt des Suchfelds */
		public String searchTerm;
		public String hint;
		public SearchSource tokenizerConfig = new SearchSource();
		/** Verknüpfung der Wörter: OPERATOR_AND oder OPERATOR_OR */
		public String termOperator = OPERATOR_AND;
		public MatchMode matchMode = new MatchMode();
		public Scope scope = new Scope();
		public WholeWordConfig wholeWordConfig = new WholeWordConfig();
		public PatternBuilder patternBuilder = new PatternBuilder();

		public boolean isMatchAll() {
			// The comparison is case-sensitive: only exactly "AND" counts; "and", "OR" or null all
			// give false.
			return OPERATOR_AND.equals(termOperator);
		}
	}

	public static class MatchMode {
		/** Suchart der Wortvorschläge */
		public String type = "prefix";

		/** Ein Wort mit Platzhalter * wird als "wildcard" gesucht, sonst mit der gegebenen Art. */
		public String typeFor(String word, String type) {
			// The type argument is returned unchanged unless the word contains *, and the field
			// type is not consulted here. Example: "recht*" gives "wildcard", "recht" gives the
			// type passed in. word must not be null.
			return word.indexOf('*') >= 0 ? "wildcard" : type;
		}
	}

	public static class Scope {
		/** Höchstzahl der Wortvorschläge */
		public int limit = 50;
		public List<LanguageEntry> languages = new ArrayList<LanguageEntry>();
	}

	public static class WholeWordConfig {
		public PatternRule[] patterns = new PatternRule[0];
	}

	/** Baut die Muster, mit denen Suchwörter im Text gefunden und hervorgehoben werden. */
	public static class PatternBuilder {
		/**
		 * A single Unicode letter or number. It serves both as the word-boundary test in the
		 * lookarounds and as the expansion of *.
		 */
		private static final String WORD_CHAR = "[\\p{L}\\p{N}]";

		/**
		 * "wholeword" findet das Wort nur vollständig, jede andere Art auch als Wortanfang. Ein *
		 * steht für beliebig viele Wortzeichen. Gruppe 1 ist der Fund.
		 */
		public Set<Pattern> build(List<String> words, String type) {
			// Pattern does not override equals, so a word given twice yields two separate
			// patterns. The iteration order of the returned set is unspecified.
			Set<Pattern> patterns = new HashSet<Pattern>();
			for (String word : words) {
				// Null and empty words are skipped, so an empty list, or a list of only empty
				// words, gives an empty set.
				if (TextUtils.isEmpty(word)) {
					continue;
				}
				StringBuilder body = new StringBuilder();
				// The limit of -1 keeps trailing empty parts, so "ab*" splits into ["ab", ""] and
				// still ends in a word-char run. Without it the trailing * would be lost. Example:
				// "*" splits into ["", ""], giving a body of just [\p{L}\p{N}]*.
				String[] parts = word.split("\\*", -1);
				for (int i = 0; i < parts.length; i++) {
					if (i > 0) {
						body.append(WORD_CHAR).append('*');
					}
					if (parts[i].length() > 0) {
						// Pattern.quote makes regex metacharacters in the word match literally, so
						// only * acts as a placeholder.
						body.append(Pattern.quote(parts[i]));
					}
				}
				// For "wholeword" the group closes and a negative lookahead forbids a following
				// word char. Otherwise the group swallows the rest of the word. Example: "recht"
				// as wholeword finds "Recht" in "das Recht." but not in "Rechte". As prefix it
				// captures "Rechte".
				String end = "wholeword".equals(type) ? ")(?!" + WORD_CHAR + ")" : WORD_CHAR + "*)";
				// The lookbehind makes each match start at a word start. UNICODE_CASE together
				// with CASE_INSENSITIVE makes letters such as umlauts match in either case.
				patterns.add(Pattern.compile("(?<!" + WORD_CHAR + ")(" + body + end,
						Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
			}
			return patterns;
		}
	}

	/** SQL-Bausteine der Lexikon-Suche je Suchart ("term", "prefix", "wholeword", "wildcard") */
	public static class SearchSql {
		/** Vergleich mit einem "?", beginnt mit einem Leerzeichen, z.B. " LIKE ?" */
		public static final Map<String, String> operators = new HashMap<String, String>();
		/** Format des Vergleichswerts mit einem %s, z.B. "%s%%" */
		public static final Map<String, String> patterns = new HashMap<String, String>();

		/** Suchwort in Kleinbuchstaben, der Platzhalter * wird zu SQL %. */
		public static String normalize(String word) {
			// toLowerCase() uses the default locale. Example: " Recht* " becomes "recht%", ready
			// for a LIKE comparison.
			return word.trim().toLowerCase().replace('*', '%');
		}
	}

	/**
	 * Liest die Konfiguration. Die Sprachen und SQL-Bausteine der Suche sind statisch und werden
	 * dabei ersetzt.
	 */
	public static AppConfig load(Context context, InputStream in) throws XmlPullParserException, IOException {
		AppConfig config = new AppConfig();
		// Collected locally and copied into the statics only at the end, so an exception mid-file
		// leaves the previously loaded languages and SQL maps in place.
		List<LanguageEntry> loadedLanguages = new ArrayList<LanguageEntry>();
		Map<String, String> loadedOperators = new HashMap<String, String>();
		Map<String, String> loadedPatterns = new HashMap<String, String>();
		// Scope language codes are kept as raw strings per request and resolved after parsing,
		// because the languages element may come after the requests in the file.
		Map<SearchRequest, String> scopeLanguages = new HashMap<SearchRequest, String>();
		// Zero-based index into search.requests; without a search/feedQuery element the first
		// request is used.
		int feedRequestIndex = 0;
		List<PatternRule> wholeWordRules = null;
		// The request most recently started; the tokenizerConfig, matchMode, scope and
		// wholeWordConfig children that follow are applied to it.
		SearchRequest request = null;
		// Replaced by the root's serverBase attribute, which may be null; Attributes turns null
		// into "", so "{base}" is then simply removed.
		String serverBase = "";

		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(in, "UTF-8");
			// Stack of element names below the root; the root itself is never pushed, so top-level
			// children have one-segment paths such as "player".
			List<String> path = new ArrayList<String>();
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.END_TAG) {
					// At an END_TAG the depth is that of the closing element. The root's end tag
					// (depth 1) has nothing on the path to pop.
					if (parser.getDepth() > 1) {
						String ended = TextUtils.join("/", path);
						// The rules gathered from the pattern children become the request's array
						// only when wholeWordConfig closes, after all of them were added.
						if (ended.equals("search/requests/request/wholeWordConfig")) {
							request.wholeWordConfig.patterns = wholeWordRules.toArray(new PatternRule[wholeWordRules.size()]);
						}
						path.remove(path.size() - 1);
					}
					continue;
				}
				// Text, comments and other events are ignored, so element content is never read;
				// only attributes carry values.
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				// The root element's name is not checked; only its serverBase attribute is used.
				if (parser.getDepth() == 1) {
					serverBase = parser.getAttributeValue(null, "serverBase");
					continue;
				}
				path.add(parser.getName());
				Attributes a = new Attributes(parser, serverBase);
				// Unknown paths fall through to default but stay on the stack, so their children
				// get longer paths that match no case. Example: a player element inside an unknown
				// x element becomes "x/player" and is ignored.
				switch (TextUtils.join("/", path)) {
				case "player":
					config.player.configFile = a.string("configFile", config.player.configFile);
					break;
				case "app/info":
					// Attributes whose default is null are reset by a repeated element even if
					// missing. Those given the current field value as default keep it.
					config.app.info.name = a.string("name", null);
					config.app.info.identSalt = a.string("identSalt", null);
					break;
				case "appConfig":
					config.appConfig.forgotPasswordUrl = a.string("forgotPasswordUrl", null);
					config.appConfig.updatePolicy = a.string("updatePolicy", config.appConfig.updatePolicy);
					break;
				case "login":
					// Absent boolean attributes give false and absent numbers give 0, regardless
					// of any earlier value.
					config.login.enabled = a.bool("enabled");
					config.login.timeout = a.number("timeout");
					config.login.saltEnabled = a.bool("saltEnabled");
					config.login.statisticsEnabled = a.bool("statisticsEnabled");
					config.login.eraseOffsetDays = a.number("eraseOffsetDays");
					break;
				case "loginConfig":
					config.loginConfig.skipLogin = a.bool("skipLogin");
					config.loginConfig.licenseCheckEnabled = a.bool("licenseCheckEnabled");
					break;
				case "account":
					config.account.autoLogin = a.bool("autoLogin");
					break;
				case "license":
					config.license.publicKey = a.string("publicKey", null);
					break;
				case "security/salt":
					config.security.salt.value = a.string("value", null);
					break;
				case "server/credentials":
					config.server.credentials.key = a.string("key", null);
					break;
				case "server/endpoint":
					// An empty or absent url leaves null. A malformed one throws
					// MalformedURLException, an IOException that aborts the whole load.
					config.server.endpoint.url = a.url("url");
					break;
				case "server/urls":
					config.server.urls.baseUrl = a.url("baseUrl");
					break;
				case "request":
					config.request.method = a.string("method", config.request.method);
					break;
				case "downloads/staticFiles":
					// A new target replaces any earlier one together with its file list.
					config.downloads.staticFiles = new DownloadTarget();
					config.downloads.staticFiles.baseUrl = a.string("baseUrl", null);
					break;
				case "downloads/staticFiles/file":
					// The file path can only match after its staticFiles parent started, so
					// staticFiles is non-null here.
					config.downloads.staticFiles.files.add(new File(a.string("name", "")));
					break;
				case "features/assetFiles":
					config.features.assetFiles.lexikonDatabase = a.string("lexikonDatabase", null);
					break;
				case "features/kiosk":
					config.features.kiosk.enabled = a.bool("enabled");
					config.features.kiosk.templateFileName = a.string("templateFileName", null);
					config.features.kiosk.outputFileName = a.string("outputFileName", null);
					break;
				case "features/push":
					config.features.push.enabled = a.bool("enabled");
					break;
				case "features/productMenu":
					config.features.productMenu.deleteEnabled = a.bool("deleteEnabled");
					break;
				case "push/gcm":
					config.push.gcm.senderId = a.string("senderId", null);
					break;
				case "content/protection":
					config.content.protection.encrypted = a.bool("encrypted");
					config.content.protection.deviceBound = a.bool("deviceBound");
					break;
				case "content/staticPages/page":
					// Appended in document order; find returns the first page with a matching
					// target.
					config.content.staticPages.pages.add(a.sessionConfig());
					break;
				case "startPages/home":
					config.startPages.home = a.sessionConfig();
					break;
				case "actionBar":
					config.actionBar.showTitle = a.bool("showTitle");
					break;
				case "feed/download/interval":
					config.feed.download.interval.seconds = a.number("seconds");
					break;
				case "feed/storage/retention":
					// Created only when the element is present; without it retention stays null.
					config.feed.storage.retention = new RetentionConfig();
					config.feed.storage.retention.condition = a.string("condition", "");
					break;
				case "settings/features":
					config.settings.features.share = a.bool("share");
					config.settings.features.textSize = a.bool("textSize");
					config.settings.features.history = a.bool("history");
					break;
				case "settings/fontSizes/small":
					// The cast to int truncates values outside int range.
					config.settings.fontSizes.small.value = (int) a.number("value");
					break;
				case "settings/fontSizes/normal":
					config.settings.fontSizes.normal.value = (int) a.number("value");
					break;
				case "settings/fontSizes/large":
					config.settings.fontSizes.large.value = (int) a.number("value");
					break;
				case "options/navigation/inPane":
					config.options.navigation.inPane.feeds = a.bool("feeds");
					config.options.navigation.inPane.products = a.bool("products");
					break;
				case "options/updates":
					config.options.updates.allowAll = a.bool("allowAll");
					break;
				case "listSettings/productSettings/sortSettings":
					config.listSettings.productSettings.sortSettings.orderBy = a.string("orderBy", null);
					config.listSettings.productSettings.sortSettings.showAll = a.bool("showAll");
					break;
				case "pageSettings/pageColumns":
					// Comma-separated, with surrounding whitespace dropped. Example: "a, b ,c"
					// gives ["a", "b", "c"]; an empty or blank value gives an empty array.
					config.pageSettings.pageColumns.extraColumns = a.list("extraColumns");
					break;
				case "pageSettings/pageColumns/keyColumns":
					config.pageSettings.pageColumns.keyColumns.primaryKey = a.string("primaryKey", "id");
					config.pageSettings.pageColumns.keyColumns.secondaryKey = a.string("secondaryKey", null);
					break;
				case "tocSettings":
					config.tocSettings.showFullPath = a.bool("showFullPath");
					break;
				case "ui":
					config.ui.showPages = a.bool("showPages");
					break;
				case "session/sessionState/entries/entry":
					config.session.sessionState.entries.add(a.sessionConfig());
					break;
				case "texts/search/onlineSearchButton":
					config.texts.search.onlineSearchButton.format = a.string("format", "%s");
					break;
				case "languages/language": {
					LanguageEntry language = new LanguageEntry();
					language.code = a.string("code", null);
					// A missing weight defaults to 1.0. A non-numeric one throws
					// NumberFormatException out of load.
					language.weight = a.decimal("weight", 1.0);
					loadedLanguages.add(language);
					break;
				}
				case "searchSql/matchType":
					// Keyed by the name attribute. A later matchType with the same name overwrites
					// the earlier one, and a missing name uses a null key.
					loadedOperators.put(a.string("name", null), a.string("operator", null));
					loadedPatterns.put(a.string("name", null), a.string("pattern", null));
					break;
				case "search":
					config.search.timeoutSeconds = (int) a.number("timeoutSeconds");
					break;
				case "search/requests/request":
					// Added to the list at once; search-field order follows document order, so the
					// first request element is the one getMainRequest returns.
					request = new SearchRequest();
					request.hint = a.string("hint", null);
					request.termOperator = a.string("termOperator", request.termOperator);
					config.search.requests.add(request);
					break;
				case "search/requests/request/tokenizerConfig":
					// The path requires an enclosing request element, so request is non-null here.
					// A missing tokenChars gives an empty array.
					request.tokenizerConfig.tokenChars = a.string("tokenChars", "").toCharArray();
					break;
				case "search/requests/request/matchMode":
					request.matchMode.type = a.string("type", request.matchMode.type);
					break;
				case "search/requests/request/scope":
					// A missing limit attribute gives 0, not the field default of 50.
					request.scope.limit = (int) a.number("limit");
					scopeLanguages.put(request, a.string("languages", ""));
					break;
				case "search/requests/request/wholeWordConfig":
					// A fresh list per wholeWordConfig element; the end-tag handling above moves
					// it into the request.
					wholeWordRules = new ArrayList<PatternRule>();
					break;
				case "search/requests/request/wholeWordConfig/pattern": {
					PatternRule rule = new PatternRule();
					rule.code = a.string("code", null);
					rule.weight = a.decimal("weight", 1.0);
					rule.pattern = a.string("pattern", null);
					// The path guarantees the wholeWordConfig start ran first, so wholeWordRules
					// is non-null.
					wholeWordRules.add(rule);
					break;
				}
				case "search/feedQuery":
					// Only stored here; it is mapped to a request after parsing, when all requests
					// exist.
					feedRequestIndex = (int) a.number("request");
					break;
				case "search/feedQuery/tokenizerConfig":
					config.search.feedQuery.tokenizerConfig.tokenChars = a.string("tokenChars", "").toCharArray();
					break;
				case "search/columns/feed":
					config.search.columns.feed.titleColumn = a.string("titleColumn", "");
					config.search.columns.feed.subtitleColumn = a.string("subtitleColumn", "");
					break;
				case "search/columns/pages":
					config.search.columns.pages.titleColumn = a.string("titleColumn", "");
					config.search.columns.pages.subtitleColumn = a.string("subtitleColumn", "");
					break;
				case "search/columns/searchTermSection":
					// Created only when present; its absence keeps searchTermSection null.
					config.search.columns.searchTermSection = new SectionTitle();
					config.search.columns.searchTermSection.title = a.string("title", null);
					break;
				default:
					break;
				}
			}
		}
		finally {
			// The stream is closed even when parsing fails, so callers must not read from it
			// afterwards.
			in.close();
		}

		// Die Sprachen der Suchanfragen verweisen über ihre Kennung auf die konfigurierten Sprachen
		for (Map.Entry<SearchRequest, String> scope : scopeLanguages.entrySet()) {
			for (String code : TextUtils.split(scope.getValue(), ",")) {
				for (LanguageEntry language : loadedLanguages) {
					if (language.code.equals(code.trim())) {
						scope.getKey().scope.languages.add(language);
					}
				}
			}
		}
		// An index past the last request leaves feedQuery.request null.
		if (feedRequestIndex < config.search.requests.size()) {
			config.search.feedQuery.request = config.search.requests.get(feedRequestIndex);
		}
		// The statics are shared by all AppConfig instances, so each load replaces what the
		// previous load set.
		languages.clear();
		languages.addAll(loadedLanguages);
		SearchSql.operators.clear();
		SearchSql.operators.putAll(loadedOperators);
		SearchSql.patterns.clear();
		SearchSql.patterns.putAll(loadedPatterns);
		return config;
	}

	/** Attribute des aktuellen Elements, "{base}" ist durch serverBase ersetzt */
	private static final class Attributes {
		private final XmlPullParser parser;
		private final String serverBase;

		Attributes(XmlPullParser parser, String serverBase) {
			this.parser = parser;
			// A null serverBase becomes "", so replace always has a non-null replacement.
			this.serverBase = serverBase == null ? "" : serverBase;
		}

		String string(String name, String defaultValue) {
			String value = parser.getAttributeValue(null, name);
			return value == null ? defaultValue : value.replace("{base}", serverBase);
		}

		boolean bool(String name) {
			// Boolean.parseBoolean yields true only for "true" in any letter case; any other text
			// gives false.
			return Boolean.parseBoolean(string(name, "false"));
		}

		long number(String name) {
			// Absent gives 0. Whitespace around the value is allowed, but decimals, other text or
			// out-of-range values throw NumberFormatException out of load.
			return Long.parseLong(string(name, "0").trim());
		}

		double decimal(String name, double defaultValue) {
			// The default goes through String.valueOf and back through parseDouble, so an absent
			// attribute yields exactly defaultValue.
			return Double.parseDouble(string(name, String.valueOf(defaultValue)).trim());
		}

		URL url(String name) throws IOException {
			String value = string(name, null);
			// Treats both absent and empty values as "no URL".
			return TextUtils.isEmpty(value) ? null : new URL(value);
		}

		String[] list(String name) {
			String value = string(name, "");
			return value.trim().length() == 0 ? new String[0] : value.trim().split("\\s*,\\s*");
		}

		SessionConfig sessionConfig() {
			// Missing type and productId keep the defaults "html" and "". Missing title and target
			// stay null.
			SessionConfig entry = new SessionConfig();
			entry.title = string("title", null);
			entry.type = string("type", entry.type);
			entry.target = string("target", null);
			entry.productId = string("productId", entry.productId);
			return entry;
		}
	}
}
