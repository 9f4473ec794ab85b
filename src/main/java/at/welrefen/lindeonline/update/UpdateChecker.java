/*
 * Asks the update server, in the background, which products have updates and saves the answers in
 * the database. It picks the products to check: one product by id, all installed products in kiosk
 * mode, or else all available free products. For each product it sends a getUpdates.xml request
 * with the product id and current version, and a SAX handler fills a ProductUpdate from the XML
 * reply. A product with a newer version is added to the UpdateResult and inserted or updated
 * through UpdateDao; for any other product, an existing record is deleted. A failed request, an
 * error with code 6 (or any error when failOnAnyError is set) or a failed insert ends the loop and
 * returns the result with its error set.
 */
package at.welrefen.lindeonline.update;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import at.welrefen.lindeonline.KioskBuilder;
import at.welrefen.lindeonline.database.Products;
import at.welrefen.lindeonline.database.UpdateDao;
import at.welrefen.lindeonline.util.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * NetworkTask für Updateprüfungen gegen Updateserver
 */
public class UpdateChecker extends AsyncTask
{
    private static final String TAG = UpdateChecker.class.getSimpleName();
    /**
     * Null or empty means every product chosen by the kiosk rule is checked.
     */
    private String productId = null;
    private Context context = null;
    /**
     * When false, server errors other than code 6 only skip that product; when true, every server
     * error ends the check.
     */
    private boolean failOnAnyError = false;
    /**
     * Built anew in each fetchUpdates call and reused across the loop, with its product fields
     * overwritten for each product.
     */
    private UpdateRequest request;

    /**
     * Instanziert einen neuen UpdateTask für ein angegebenes Produkt oder alle relevanten Produkte
     */
    public UpdateChecker(Context context, String productId, boolean failOnAnyError)
    {
        this.context = context;
        this.productId = productId;
        this.failOnAnyError = failOnAnyError;
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        // Parameters are ignored; the UpdateResult is returned as a plain Object because the task
        // is a raw AsyncTask.
        return fetchUpdates();
    }


    /**
     * Liest die Updateinformationen beim Updateserver ab und speichert diese in der Datenbank.
     */
    public final UpdateResult fetchUpdates()
    {
        // Liste für alle zu prüfenden Produkte
        List<Products.Product> products = new ArrayList<>();

        // Hilfsfunktion
        UpdateResult result = new UpdateResult();

        // Wurde ein bestimmtes Produkt angegeben, das zu prüfen ist?
        if (!TextUtils.isEmpty(this.productId))
        {
            // nur das angegebene Produkt
            products.add(Products.getProductById(this.productId));
        }
        // Ist KioskBuilder aktiv?
        else if (KioskBuilder.isKioskEnabled())
        {
            // dann alle installierten Produkte
            products = Products.getInstalledProducts();
        }
        else
        {
            // dann alle verfügbaren Produkte
            products = Products.getAvailableFreeProducts();
        }

        // Objekt zum Durchführen der Anfragen
        this.request = new UpdateRequest(this.context);

        // The outer try catches what is thrown outside the request block, such as from the
        // database calls or a null product, so the caller still gets an error.
        try
        {
            // nun alle Produkte durchiterieren, welche Updates vorhanden sein könnten
            for (Products.Product p : products)
            {
                // Produktspezifische Werte ins UpdateRequestobjekt übernehmen
                this.request.productId = p.id;
                // The server receives the installed version as a decimal string, for example 12
                // becomes "12".
                this.request.productVersion = String.valueOf(p.currVersion);

                // Final so that the anonymous parser handler can fill it while parsing.
                final ProductUpdate productUpdate;
                try
                {
                    // Hilfsvariablen
                    productUpdate = new ProductUpdate();
                    // Preset to the requested id; a product element in the reply overwrites it
                    // with the server's id.
                    productUpdate.productId = this.request.productId;
                    // Folgehandler für die Auswertung der Rückgabe definieren
                    HttpRequest.ResponseListener xmlResponseHandler
                            = new HttpRequest.ResponseListener()
                    {
                        // Fills productUpdate in place from the response body while the request
                        // runs.
                        @Override
                        public void onSuccess(InputStream responseStream)
                                throws IOException, SAXException
                        {
                            // StreamReader zum lesen des Responsestreams
                            // The platform's SAX parser, namespace-aware so that localName is set,
                            // reading UTF-8 as android.util.Xml.parse does.
                            InputSource source = new InputSource(responseStream);
                            // An encoding set on the InputSource takes precedence over any
                            // encoding named in the XML declaration.
                            source.setEncoding("UTF-8");
                            SAXParser parser;
                            try
                            {
                                SAXParserFactory factory = SAXParserFactory.newInstance();
                                factory.setNamespaceAware(true);
                                parser = factory.newSAXParser();
                            }
                            catch (ParserConfigurationException e)
                            {
                                // Wrapped because onSuccess may only throw IOException or
                                // SAXException.
                                throw new SAXException(e);
                            }
                            parser.parse(source,
                                    // SAX-Implementierung.
                                    new DefaultHandler()
                                    {
                                        // Local name of the most recently started element, reset
                                        // to "" at every end tag; characters uses it to route
                                        // text.
                                        private String currentElement = null;

                                        @Override
                                        public void characters(char[] ch, int start, int length)
                                                throws SAXException
                                        {
                                            super.characters(ch, start, length);
                                            // The parser may deliver the text in several chunks.
                                            if (this.currentElement.equals("error"))
                                            {
                                                // Chunks are appended, with null treated as empty,
                                                // so "Produkt " followed by "fehlt" becomes "Produkt
                                                // fehlt". This relies on startElement having created
                                                // productUpdate.error for this error element.
                                                productUpdate.error.message = (productUpdate.error.message == null ? "" : productUpdate.error.message) + new String(ch, start, length);
                                            }
                                        }

                                        @Override
                                        public void endElement(String uri, String localName, String qName)
                                                throws SAXException
                                        {
                                            super.endElement(uri, localName, qName);
                                            // Text after an element's end belongs to no element.
                                            this.currentElement = "";
                                        }

                                        @Override
                                        public void startElement(String uri,
                                                                 String localName,
                                                                 String qName,
                                                                 Attributes attributes)
                                                throws SAXException
                                        {
                                            super.startElement(uri, localName, qName, attributes);
                                            // Remembered so that characters knows which element's
                                            // text it is receiving.
                                            this.currentElement = localName;
                                            if (localName.equals("getUpdates"))
                                            {
                                                // Both size attributes must be present; a missing
                                                // one makes Long.parseLong throw, which aborts the
                                                // whole check through the catch below.
                                                productUpdate.fileSizeTransfer = Long.parseLong(attributes.getValue("fileSizeTransfer"));
                                                productUpdate.fileSizeNeeded = Long.parseLong(attributes.getValue("fileSizeNeeded"));
                                            }
                                            else if (localName.equals("error"))
                                            {
                                                // Each error element replaces any earlier error
                                                // object and its message.
                                                productUpdate.error = new UpdateError();
                                                productUpdate.error.errorCode = Long.parseLong(attributes.getValue("errorCode"));
                                            }
                                            else if (localName.equals("product"))
                                            {
                                                productUpdate.productId = attributes.getValue("id");
                                                String updateStatus = attributes.getValue("updateStatus");
                                                // A missing updateStatus becomes -1, which counts as
                                                // "no update" unless newVersion is set.
                                                productUpdate.updateStatus = updateStatus == null ? -1 : Integer.parseInt(updateStatus);
                                            }
                                            else if (localName.equals("update"))
                                            {
                                                // newVersion is required here; it is later tested
                                                // against 0 to decide whether an update exists.
                                                productUpdate.newVersion = Integer.parseInt(attributes.getValue("newVersion"));
                                                productUpdate.newVersionDisplay = attributes.getValue("newVersionDisplay");
                                                String type = attributes.getValue("type");
                                                if (type != null)
                                                    productUpdate.updateType = type.toLowerCase();
                                            }
                                            else if (localName.equals("file"))
                                            {
                                                // Each file copies the version values read so far,
                                                // so a file element must follow its update element
                                                // to get its version; otherwise it keeps 0 and null.
                                                UpdateFile file = new UpdateFile();
                                                file.name = attributes.getValue("id");
                                                file.transferSize = Long.parseLong(attributes.getValue("fileSizeTransfer"));
                                                file.neededSize = Long.parseLong(attributes.getValue("fileSizeNeeded"));
                                                file.checksum = attributes.getValue("checksum");
                                                file.version = productUpdate.newVersion;
                                                file.versionDisplay = productUpdate.newVersionDisplay;
                                                productUpdate.files.add(file);
                                            }
                                        }
                                    });
                        }
                    };

                    // Runs synchronously, so the response has been parsed into productUpdate by
                    // the time the status code is checked.
                    new HttpRequest(this.request.buildUrl("getUpdates.xml"),
                            this.request.buildParams(), xmlResponseHandler).execute();
                    // Any status other than 200 fails the check, even when the body was parsed.
                    if (xmlResponseHandler.responseCode != 200)
                    {
                        throw new Exception("Server meldet Fehler beim Beziehen von Updateinformationen, statusCode=" + xmlResponseHandler.responseCode);
                    }
                }
                catch (final Exception e)
                {
                    // The first failed request ends the whole check. Updates gathered for earlier
                    // products stay in the result and in the database.
                    result.error = new UpdateError();
                    result.error.exception = e;
                    return result;
                }

                // Wurde ein Fehler zurückgemeldet oder gab es einen Fehler?
                if (productUpdate.error != null)
                {
                    // Fehler außer Code 6 werden übersprungen,
                    // sofern nicht bei jedem Fehler abgebrochen werden soll
                    if (productUpdate.error.errorCode != 6 && !this.failOnAnyError)
                        continue;
                    // alle weiteren Fehler sind als UpdateError zurückzumelden
                    result.error = productUpdate.error;
                    // For example, code 3 with failOnAnyError false skips the product, while code
                    // 6 always ends the check here.
                    return result;

                }

                // Wurde ein neueres Update zurückgemeldet?
                boolean isNewVersionAvailable = productUpdate.newVersion != 0
                        || productUpdate.updateStatus > 0;
                // An update exists when newVersion is non-zero or updateStatus is positive. For
                // example, newVersion 0 with updateStatus -1 means no update, and a stale record
                // is removed.
                if (isNewVersionAvailable)
                {
                    // Anzahl zu ladender Bytes hochzählen
                    result.transferSize += productUpdate.fileSizeTransfer;
                    // These running totals cover only the products that have an update.
                    result.neededSize += productUpdate.fileSizeNeeded;
                    // Updateinformationen für später merken
                    result.updates.add(productUpdate);

                    // Updateinformationen in Datenbank speichern bzw. Datensatz aktualisieren
                    if (UpdateDao.exists(productUpdate.productId))
                    {
                        // An existing record for the product is overwritten with the new
                        // information.
                        UpdateDao.update(productUpdate);
                    }
                    else
                    {
                        // A return value of -1 is treated as a failed insert and ends the check
                        // with a message naming the product.
                        if (UpdateDao.insert(productUpdate) == -1)
                        {
                            result.error = new UpdateError();
                            result.error.message = "Die Updateinformationen zum Produkt "
                                    + p.display + " konnten nicht verarbeitet werden. " +
                                    "(Datenbankfehler) ";
                            return result;
                        }
                    }
                }
                else
                {
                    // keine Updates verfügbar, dann eventuell einen existierenden
                    // Eintrag für productUpdate.productId aus der Datenbank löschen
                    if (UpdateDao.exists(productUpdate.productId))
                        UpdateDao.deleteByProductId(productUpdate.productId);
                }
            }
        }
        catch (Exception e)
        {
            // Updates added before the failure remain in the result together with the error.
            e.printStackTrace();
            // The check is incomplete, which the caller must not take for success.
            result.error = new UpdateError();
            result.error.exception = e;
        }
        // A null error means every product was checked or skipped without ending the loop.
        return result;
    }
}
