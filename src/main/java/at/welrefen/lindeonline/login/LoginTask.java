/*
 * Runs a login against the configured server endpoint on an AsyncTask, where doInBackground only
 * calls requestLogin. requestLogin builds the request parameters from RequestSigner, the app
 * config and the locale, and adds statistics when they are enabled. Its response listener
 * pull-parses the XML reply into result, a user-data map and the products list, keeping only
 * products whose ident hash matches. After a successful login it stores user data and products in
 * one account-database transaction, first resetting app data if the user changed, then expires
 * products missing from the reply and runs the deletions. mode decides the statistics phase and
 * whether login data are stored or cleared.
 */
package at.welrefen.lindeonline.login;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;

import at.welrefen.lindeonline.AppConfig;
import at.welrefen.lindeonline.DeleteProductsTask;
import at.welrefen.lindeonline.KioskBuilder;
import at.welrefen.lindeonline.RequestSigner;
import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.database.DatabaseManager;
import at.welrefen.lindeonline.database.Products;
import at.welrefen.lindeonline.database.Products.Product;
import at.welrefen.lindeonline.database.UserDataStore;
import at.welrefen.lindeonline.util.AppUtils;
import at.welrefen.lindeonline.util.DownloadManager;
import at.welrefen.lindeonline.util.HttpRequest;
import at.welrefen.lindeonline.util.Md5Hasher;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Führt den Login-Request aus und übernimmt Benutzerdaten und Produkte aus der Antwort.
 */
public class LoginTask extends AsyncTask {
    private static final String TAG = LoginTask.class.getSimpleName();

    /**
     * Login-Modus:
     * 1 = Login nach Aktivierung ("afterActive")
     * 2 = Login nach Deaktivierung ("afterDeactive")
     * Nur bei anderen Werten werden die Login-Daten gespeichert bzw. gelöscht.
     */
    public int mode = 0;
    /**
     * Kontext, im dem der LoginTask ausgeführt wird
     */
    private final Context context;


    /**
     * The compact pattern is tried first and the dotted pattern second. Both are instance fields,
     * so each LoginTask uses its own formatter objects.
     */
    private final SimpleDateFormat compactDateFormat =
            new SimpleDateFormat("yyyyMMdd");
    private final SimpleDateFormat dottedDateFormat =
            new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Starts as a fresh RequestResult, which has state 1, and is updated in place by the response
     * listener. Callers read the outcome from this field, because doInBackground returns null.
     */
    public RequestResult result = null;
    /**
     * XML-Parser
     */
    private XmlPullParser parser = null;

    /**
     * Die aus der Login-Antwort geladenen Produkte
     */
    private List<Products.Product> products = new ArrayList<Products.Product>();

    /**
     * The parser is namespace-aware, so getAttributeValue(null, name) matches attributes that have
     * no namespace prefix.
     */
    public LoginTask(final Context context, final int mode) {
        this.context = context;
        this.mode = mode;
        this.result = new RequestResult();
        try {
            final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            this.parser = factory.newPullParser();
        } catch (final XmlPullParserException xpex) {
            // Parser bleibt null
        }
    }


    /**
     * Turns an attribute text into epoch milliseconds by trying the compact pattern, then the
     * dotted pattern. It returns 0 when the text is null or empty or neither pattern parses, and
     * the callers treat 0 as "no date".
     */
    private long parseMillis(final String text) {
        Date date = parseDate(text, compactDateFormat);
        if (date == null) {
            date = parseDate(text, dottedDateFormat);
        }
        return (date != null) ? (date.getTime()) : (0L);
    }

    /**
     *
     * @param text
     *            (mögliches) Datum als String
     * @param dateFormat
     *            Formatdefinition
     * @return parsed Date oder <code>null</code> falls es nicht geparst werden
     *         konnte
     */
    private static Date parseDate(final String text,
                                 final DateFormat dateFormat) {
        // Null or empty text skips parsing and returns null, as does a ParseException.
        Date date = null;
        if (!TextUtils.isEmpty(text)) {
            try {
                date = dateFormat.parse(text);
            } catch (final ParseException ex) {
                // kein gültiges Datum -> null
            }
        }
        return date;
    }

    /**
     * Fügt die Statistik-Parameter der vorgegebenen HashMap hinzu
     *
     * @param params
     * @return da die Referenz der übergebenen HashMap nicht verändert wird,
     *         kann das Ergebnis ignoriert werden
     */
    private HashMap<String, String> addStatisticsParams(HashMap<String, String> params) {
        // The ids of the installed products are joined with commas, so ids 3 and 7 give "3,7", and
        // no installed products give an empty string. The statistics phase is added only for modes
        // 1 and 2; any other mode leaves out stat.p.
        List<Products.Product> products = Products.getInstalledProducts();
        StringBuilder prodIds = new StringBuilder();
        for (Products.Product product : products) {
            if (prodIds.length() > 0) {
                prodIds.append(",");
            }
            prodIds.append(product.id);
        }
        params.put("stat.ib", prodIds.toString());
        if (this.mode == 1) {
            params.put("stat.p", "afterActive");
        } else if (this.mode == 2) {
            params.put("stat.p", "afterDeactive");
        }
        return params;
    }


    /**
     * Speichert die Produkte aus der Feed-Definition (this.products) in die products-Tabelle
     */
    final void saveProducts() {
        // Each product parsed from the reply is written to the products table: ids not yet in the
        // table are inserted, and existing ones are updated through Products.updateProductValues.
        // The id list is read once before the loop.
        final SQLiteDatabase db = DatabaseManager.getInstance().getAccountDatabase();
        final List<String> existingProductIds = Products.getAllIds();
        // This offset is added to validTo when the reply gives no erase date.
        final long offset = XaverApplication.getConfig().login.getEraseOffset();
        for (final Product p : this.products) {
            final ContentValues productValues = new ContentValues();
            productValues.put("display", p.display);
            productValues.put("subdisplay", p.subdisplay);
            productValues.put("validto", p.validTo);
            productValues.put("feedurl", p.feedUrl);
            productValues.put("iconurl", p.iconUrl);
            productValues.put("type", p.type);
            productValues.put("position", p.position);
            productValues.put("descriptionlink", p.descriptionLink);
            productValues.put("category", p.category);
            productValues.put("categorysort", p.categorySort);
            productValues.put("classification", p.classification);
            // Bestimmung des Löschdatums
            if (p.eraseOn == 0L) {
                if (p.validTo != 0L) {
                    productValues.put("eraseon", p.validTo + offset);
                } else {
                    productValues.put("eraseon", 0);
                }
            } else {
                productValues.put("eraseon", p.eraseOn);
            }
            // Only new rows get the id and the version columns, set to 0 and "Originalversion"
            // when the Product was built. Updates leave these columns out of the values.
            if (!existingProductIds.contains(p.id)) {
                productValues.put("id", p.id);
                productValues.put("currversion", p.currVersion);
                productValues.put("currversiondisplay", p.currVersionDisplay);

                db.insert("products", null,
                        productValues);
            } else {
                Products.updateProductValues(p.id, productValues);
            }
        }
    }


    /**
     * Markiert alle gespeicherten Produkte, die nicht in den Feed-Definitionen (this.products)
     * enthalten sind, als abgelaufen.
     */
    final void expireMissingProducts() {
        // Now and now plus the erase offset are computed once, so every product expired in this
        // call gets the same validto and eraseon.
        final long currentDate = new Date().getTime();
        final long eraseOn = currentDate + XaverApplication.getConfig().login.getEraseOffset();
        boolean found;
        // For each stored product, a linear search over the parsed products looks for the same id;
        // the cost is stored count times parsed count.
        for (Products.Product existingProduct : Products.getAllProducts()) {
            found = false;
            for (Product fetchedProduct : this.products) {
                if (fetchedProduct.id.equals(existingProduct.id)) {
                    found = true;
                    break;
                }
            }
            // Ablaufen lassen, wenn das Produkt nicht in den Produktdaten mitgeliefert wurde
            // und noch gültig ist
            if (!found && Product.isValidAt(existingProduct.validTo)) {
                final ContentValues productValues = new ContentValues();
                productValues.put("eraseon", eraseOn);
                productValues.put("validto", currentDate);
                Products.updateProductValues(existingProduct.id, productValues);
            }
        }
    }

    /**
     * Verarbeitet die nicht installierten Produkte und startet das Löschen der zu löschenden Produkte.
     */
    final void startDownloads() {
        // Despite the method name, no downloads are started here. Expired products that are not
        // installed are deleted directly with Products.deleteCompleteProduct.
        for (final Product product : Products.getExpiredProducts()) {
            if (!product.isInstalled()) {
                Products.deleteCompleteProduct(context, product, false);
            }
        }

        final List<Product> toErase = Products.getProductsToErase();
        // The remaining products due for erasing are handed to a DeleteProductsTask, and only when
        // the list is not empty.
        if (toErase.size() != 0) {
            (new DeleteProductsTask(context, toErase)).execute();
        }
    }


    /**
     * Führt den Login-Request aus und verarbeitet die Antwort.
     */
    public final void requestLogin() {
        final HashMap<String, String> params = new HashMap<String, String>();
        // Standardparameter aus den Benutzerdaten zusammenkratzen

        final RequestSigner signer = new RequestSigner(this.context);

        // The credentials, device id and signature come from RequestSigner. The app version and
        // the default locale's language are sent as text.
        params.put("appname", XaverApplication.getConfig().app.info.name);
        params.put("login", signer.login);
        params.put("pwd", signer.secret);
        params.put("device", signer.androidId);
        params.put("ident", signer.signature);
        params.put("appversion", String.valueOf(XaverApplication.appVersionCode));
        params.put("lang", Locale.getDefault().getLanguage());
        // addStatisticsParams adds its entries to the same map and returns it, so both branches
        // send params.
        HashMap<String, String> requestParameters = XaverApplication.getConfig().login.statisticsEnabled ? this.addStatisticsParams(params) : params;
        final HttpRequest.ResponseListener responseListener = new HttpRequest.ResponseListener() {
            @Override
            public void onError(int httpCode) {
                // Fehlerbehandlung
                result.state = 4;
                result.httpCode = httpCode;
            }

            @Override
            public void onSuccess(InputStream responseInputStream) {
                // The code is set to 200 before parsing, so a later parse failure still reports
                // HTTP 200 together with state 3.
                result.httpCode = 200;
                try {
                    // The inside flags are only set, never cleared on end tags, so once an element
                    // has been seen, its later siblings also count as being inside it.
                    boolean insideUserinfo = false;
                    boolean insideUser = false;
                    boolean insideProducts = false;
                    // lastTag holds the most recent start tag and is not reset on end tags. Text
                    // events are therefore matched against the last opened element, including
                    // whitespace that follows its closing tag.
                    String lastTag = "";
                    final Md5Hasher hasher = new Md5Hasher();
                    parser.setInput(new InputStreamReader(responseInputStream));
                    int eventType = parser.getEventType();
                    final HashMap<String, String> userData = new HashMap<String, String>();
                    do {
                        if (eventType == XmlPullParser.START_TAG) {
                            lastTag = parser.getName();
                            if (lastTag.equals("userinfo")) {
                                insideUserinfo = true;
                            } else if (lastTag.equals("setting")) {
                                final String key = parser.getAttributeValue(null, "key");
                                final String value = parser.getAttributeValue(null, "value");
                                // For the StaticsURL setting, the static-files download target is
                                // created if it does not exist yet, and one trailing slash is
                                // removed, so "a/b/" becomes "a/b".
                                if (key.equals("StaticsURL")) {
                                    if(XaverApplication.getConfig().downloads.staticFiles == null){
                                        XaverApplication.getConfig().downloads.staticFiles = new AppConfig.DownloadTarget();
                                    }
                                    String staticUrl = value;
                                    if(value.lastIndexOf("/") == value.length()-1){
                                        staticUrl = value.substring(0, value.length() - 1);
                                    }
                                    XaverApplication.getConfig().downloads.staticFiles.baseUrl = staticUrl;
                                }

                            } else if (lastTag.equals("user")) {
                                // momentan ohne Auswertung der Attribute
                                if (insideUserinfo) {
                                    // A user element counts only inside userinfo. It marks the
                                    // login as successful unless a later error or loginerror sets
                                    // state 4.
                                    insideUser = true;
                                    result.state = 1;
                                }
                            } else if (lastTag.equals("userdata")) {
                                if (insideUser) {
                                    final String key = parser.getAttributeValue(null, "key");
                                    final String value = parser.getAttributeValue(null, "value");
                                    // Pairs with an empty key or an empty value are skipped, and a
                                    // key that appears twice keeps its last value.
                                    if ((!TextUtils.isEmpty(key)) && (!TextUtils.isEmpty(value))) {
                                        userData.put(key, value);
                                    }
                                }
                            } else if (lastTag.equals("products")) {
                                if (insideUserinfo) {
                                    insideProducts = true;
                                }
                            } else if (lastTag.equals("product") || lastTag.equals("feed")) {
                                // Both product and feed elements describe a product, but only when
                                // they appear inside a products element that itself is inside
                                // userinfo.
                                if (insideProducts) {
                                    final String id = parser.getAttributeValue(null, "id");
                                    final String type = parser.getAttributeValue(null, "type");
                                    final String display = parser.getAttributeValue(null, "display");
                                    final String subdisplay = parser.getAttributeValue(null, "subdisplay");
                                    final String iconUrl = parser.getAttributeValue(null, "icon-url");
                                    final String validTo = parser.getAttributeValue(null, "validTo");
                                    final String eraseOn = parser.getAttributeValue(null, "eraseOn");
                                    final String url = parser.getAttributeValue(null, "url");
                                    final String position = parser.getAttributeValue(null, "position");
                                    final String descriptionLink = parser.getAttributeValue(null, "descriptionLink");
                                    final String category = parser.getAttributeValue(null, "category");
                                    final String categorySort = parser.getAttributeValue(null, "categorySort");
                                    final String classification = parser.getAttributeValue(null, "classification");
                                    final String ident = parser.getAttributeValue(null, "ident");
                                    // Missing or non-numeric values fall back to the second
                                    // argument: position 1, categorySort 0 and type -1.
                                    final int productPosition = AppUtils.parseIntOr(position, 1);
                                    final int productCategorySort = AppUtils.parseIntOr(categorySort, 0);
                                    final int productType = AppUtils.parseIntOr(type, -1);
                                    // A date that parses in neither format becomes 0. In
                                    // saveProducts, an eraseOn of 0 makes the erase date come from
                                    // validTo.
                                    final long validToMillis = parseMillis(validTo);
                                    final long eraseOnMillis = parseMillis(eraseOn);

                                    // leere URL als null behandeln
                                    String feedUrl = ("".equals(url)) ? null : url;

                                    // Prüfsumme bilden
                                    final String expectedHash = hasher.md5(id + (validTo != null ? validTo : "")
                                                    + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                                                    + XaverApplication.getConfig().app.info.identSalt)
                                            .toUpperCase();
                                    // Identität prüfen
                                    if ((ident != null) && ident.toUpperCase().equals(expectedHash)) {
                                        // Produkt anlegen
                                        final Product p = new Product(id, display, subdisplay, 0, "Originalversion",
                                                validToMillis, eraseOnMillis, feedUrl, iconUrl,
                                                productType, productPosition, descriptionLink, category, productCategorySort, classification);
                                        // Icons are queued for download only when an icon URL
                                        // exists and the kiosk mode is off.
                                        if (p.iconUrl != null && !KioskBuilder.isKioskEnabled()) {
                                            DownloadManager.getInstance().enqueue(iconUrl, p.getIconFile(), false);
                                        }
                                        products.add(p);
                                    } else {
                                        // Identitätsprüfung nicht bestanden -> Produkt wird ignoriert
                                    }
                                }
                            } else if (lastTag.equals("error")) {
                                final String errorCode = parser.getAttributeValue(null, "errorCode");
                                if (errorCode != null) {
                                    Integer.parseInt(errorCode);
                                }
                                // An error element marks the login as failed and takes
                                // errorMessage as the message, which may be null.
                                result.message = parser.getAttributeValue(null, "errorMessage");
                                // Bei Fehler auf fehlgeschlagen setzen
                                result.state = 4;
                            }
                        } else if (eventType == XmlPullParser.TEXT) {
                            // Text inside a loginerror element also marks the login as failed and
                            // becomes the message.
                            if (lastTag.equals("loginerror")) {
                                result.state = 4;
                                result.message = parser.getText();
                            }
                        }
                        eventType = parser.next();
                    } while (eventType != XmlPullParser.END_DOCUMENT);
                    // RequestResult starts in state 1. If the reply had no user element inside
                    // userinfo and no error, the state is still 1, so it is changed to 3 with an
                    // explanatory exception. States 4 set by an error stay as they are.
                    if ((!insideUser) && (result.state == 1)) {
                        // die Login-Antwort ist ungültig
                        result.state = 3;
                        result.exception = new IllegalArgumentException("Login-Antwort ist ung\u00fcltig.");
                    }

                    // Startet den Kiosk-Download und den DownloadManager und übernimmt die geladenen Daten
                    if (result.state == 1) {
                        if (KioskBuilder.isKioskEnabled()) {
                            KioskBuilder.downloadCatalog();
                        }
                        DownloadManager.getInstance().start();
                        String lastUserName = UserDataStore.getValue("lastLoginUsername");
                        String currentUserName = UserDataStore.getValue("login");
                        // If a different user logs in than last time, all app data are reset. On a
                        // first login there is no stored name, so nothing is reset.
                        if ((lastUserName != null) && !lastUserName.equals(currentUserName)) {
                            // die Zugangsdaten dieses Logins überstehen das Zurücksetzen
                            final String password = UserDataStore.getValue("password");
                            final String secret = UserDataStore.getValue("sec");
                            final boolean saveLogin = XaverApplication.preferences.getBoolean("pref_save_logindata", true);
                            XaverApplication.resetAppData(context);
                            // resetAppData löscht documents/ samt Unterordnern, die hier neu angelegt werden
                            for (File dir : new File[] { XaverApplication.documentsDir, XaverApplication.cssDir, XaverApplication.cacheDir,
                                    XaverApplication.tmpDir, XaverApplication.videosDir, XaverApplication.productIconsDir, XaverApplication.staticDir }) {
                                dir.mkdirs();
                            }
                            // After the reset, the directories are recreated and the assets copied
                            // before any new data are stored.
                            XaverApplication.copyAssetsIfNeeded(context);
                            UserDataStore.setValue("login", currentUserName);
                            XaverApplication.preferences.edit().putString("password", password).putString("sec", secret)
                                    .putBoolean("pref_save_logindata", saveLogin).commit();
                        }
                        // The current user name is stored as the last login name on every
                        // successful login, so the next call compares against it.
                        UserDataStore.setValue("lastLoginUsername", currentUserName);

                        final SQLiteDatabase db = DatabaseManager.getInstance().getAccountDatabase();

                        // User data, product rows and expiry are written in one transaction. If
                        // any step throws, setTransactionSuccessful is not reached, endTransaction
                        // rolls everything back, and the outer catch sets state 3.
                        db.beginTransactionNonExclusive();
                        try {
                            for (String key : userData.keySet()) {
                                UserDataStore.setValue(key, userData.get(key));
                            }

                            saveProducts();
                            expireMissingProducts();
                            db.setTransactionSuccessful();
                        } finally {
                            // auch bei einem Fehler beenden, sonst bleibt die Datenbank gesperrt
                            db.endTransaction();
                        }
                        // The database is closed before startDownloads and createSchema run.
                        db.close();
                        // Startet die frische Downloads
                        startDownloads();
                        DatabaseManager.getInstance().createSchema();
                    }

                    // Modes 1 and 2 neither record the login nor clear the credentials.
                    if ((mode == 1) || (mode == 2)) {
                        // bei diesen Login-Modi werden die Login-Daten weder gespeichert noch gelöscht
                    } else if (result.state == 1) {
                        // The login time is stored as epoch milliseconds in decimal form.
                        UserDataStore.setValue("lastLogin", String.format("%d", (new Date()).getTime()) );
                        UserDataStore.setValue("userHasAlreadyLoggedIn", "true");
                    } else {
                        // Fehlerfall -> gespeicherte Benutzerdaten löschen
                        UserDataStore.clearCredentials();
                    }
                } catch (Exception e) {
                    // Any exception during parsing or storage sets state 3 and keeps the
                    // exception. This path skips the mode handling above, so the credentials are
                    // not cleared.
                    result.state = 3;
                    result.exception = e;
                }
            }
        };
        //Login-Request durchführen
        new HttpRequest(XaverApplication.getConfig().server.endpoint.url, requestParameters, responseListener).execute();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The login runs on the task's background thread, and the result is read from the result
        // field instead of the return value.
        this.requestLogin();
        return null;
    }
}
