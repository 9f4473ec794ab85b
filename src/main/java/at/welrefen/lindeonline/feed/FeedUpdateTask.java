/*
 * Background task that downloads the RSS of every available feed product, writes its items into
 * that product's p<id>_feed table and adds their words to the lexicon tables. updateFeeds opens
 * the feeds database and prepares the lexicon inserts. It then sends one HTTP request per product;
 * the success callback runs parseFeed inside a transaction, applies the retention delete and
 * renumbers positions. parseFeed walks the pull-parser events, binds item fields into an
 * InsertHelper and runs each item's text through the tagsoup Parser and TextExtractor.
 * onPreExecute must run first, since it builds the entity matcher that parseFeed uses. Only a
 * FINISHED status records the download, and the listener hears onUpdateFinished on both completion
 * and cancellation.
 */
package at.welrefen.lindeonline.feed;

import android.app.Activity;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.text.TextUtils;

import at.welrefen.lindeonline.AppConfig;
import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.database.DatabaseManager;
import at.welrefen.lindeonline.database.FeedContentTable;
import at.welrefen.lindeonline.database.LexikonIndex;
import at.welrefen.lindeonline.database.Products;
import at.welrefen.lindeonline.database.UserDataStore;
import at.welrefen.lindeonline.search.DelimitedTokenizer;
import at.welrefen.lindeonline.util.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Task zum Downloaden und Verarbeiten der FeedContent. Verwendet einen {@link Parser} als Parser.
 * 
 * @see TextExtractor
 * 
 */
public class FeedUpdateTask extends AsyncTask
{
    final static String TAG     = FeedUpdateTask.class.getSimpleName();
    private FeedUpdateListener listener;
    /**
     * Reset at the start of each parseFeed call. publishProgress runs before a product is parsed,
     * so the count sent with a product is the one left by the previous parse.
     */
    private int newItemCount = 0;

    /**
     * The format in which we receive dates in the feed
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US);

    /**
     * Strict parsing rejects out-of-range fields instead of rolling them over, so a day of 32
     * raises a ParseException.
     */
    static
    {
        dateFormat.setLenient(false);
    }

    // column indices in feed table
    int positionColumn,
        readColumn,
        newColumn,
        titleColumn,
        guidColumn,
        contentColumn,
        dateColumn,
        linkColumn,
        sectionColumn;

    private TextExtractor handler = new TextExtractor();
    /**
     * Built once per task around the shared handler, so each parse leaves its results in
     * handler.writer and handler.text.
     */
    private Parser parser = createParser(handler);
    
    /**
     * Filled in onPreExecute with the five XML entities and their characters.
     */
    private Map<String, String> entityMap = new HashMap<String, String>();
    
    /**
     * Null until onPreExecute compiles the entity pattern. It is reset for each item's content.
     */
    private Matcher matcher = null;

    private XmlPullParserFactory parserFactory = null;

    /**
     * Stays null if creating the factory or parser throws in the constructor.
     */
    private XmlPullParser xmlParser = null;

    private Activity activity = null;

    SQLiteDatabase database = null;

    /**
     * Static, so every task shares one tokenizer, created the first time indexTerms runs.
     */
    private static DelimitedTokenizer splitter = null;

    private SQLiteStatement feedLexikonInsert = null;
    private SQLiteStatement wwLexikonInsert = null;
    
    /**
     * Held as an ordinal of Status and compared against ordinals throughout.
     */
    private int status = Status.NONE.ordinal();
    
    private enum Status {
        NONE,
        STARTED,
        FINISHED,
        CANCELLED,
        ERROR;
    }

    /**
     * Maps raw pubDate strings to epoch seconds. It is created once per updateFeeds run and shared
     * by all products, so each repeated date string is parsed only once.
     */
    private HashMap<String,Long> pubDateCache = null;

    public FeedUpdateTask(Activity activity, FeedUpdateListener listener)
    {
        this.activity = activity;
        this.listener = listener;

        try {
            parserFactory = XmlPullParserFactory.newInstance();
            // Namespace awareness makes content:encoded report the prefix "content" and the name
            // "encoded", which parseFeed checks.
            parserFactory.setNamespaceAware(true);
            xmlParser = parserFactory.newPullParser();
        }
        catch (XmlPullParserException e) {}
    }

    /**
     * For a product whose id is 7 this gives "p7_feed".
     */
    private static String feedTableName(Products.Product product) {
        return "p" + product.id + "_feed";
    }

    public static Parser createParser(TextExtractor handler) {
        Parser parser = new Parser();
        try {
            // With namespaces off, tagsoup reports element names as written. If the feature cannot
            // be set, the parser keeps its default.
            parser.setFeature("http://xml.org/sax/features/namespaces", false);
        }
        catch (Exception e) {}
        parser.setContentHandler(handler);
        return parser;
    }

    /**
     * Liest den Feed via dem XMLPullParser ein
     * 
     * @param product
     * @param inputStream Der FeedContent
     * @throws IOException
     * @throws SAXException
     * @throws XmlPullParserException
     */
    final void parseFeed(Products.Product product, DatabaseUtils.InsertHelper insertHelper, InputStream inputStream, ArrayList<FeedContentTable.FeedItem> existingItems) throws IOException, SAXException, XmlPullParserException
    {
        // Eingabequelle für Pullparser festlegen
        xmlParser.setInput(inputStream, null);
        
        // box holds the text of the latest TEXT or CDSECT event inside an item. Each END_TAG uses
        // it as the value of the element just closed.
        String content = null,
               box = null,
               guid = null;
        
        int itemPosition = 0;
               
        newItemCount = 0;
        
        // readAllTokens: solange true, werden auch Kommentare gelesen (nextToken statt next)
        boolean item = false,
                hasGuid = false,
                readAllTokens = true;
        
        // The loop ends at the end of the document, on cancellation, or at the break for an item
        // that is already stored.
        int eventType = xmlParser.getEventType();
        
        while (eventType != XmlPullParser.END_DOCUMENT && !this.isCancelled())
        {
            final String prefix = xmlParser.getPrefix();
            
            if (eventType == XmlPullParser.COMMENT)
            {
                String comment = xmlParser.getText();
                
                // A stylesheet reference written as a comment is parsed into name="value" pairs.
                // For example, xml-stylesheet type="text/css" href="feed.css" yields type →
                // text/css and href → feed.css.
                if (comment.startsWith("xml-stylesheet "))
                {
                    Map<String,String> map = new HashMap<String,String>();
                    
                    int idx = 0,
                        equalsIndex = 0;
                    
                    // Skips the word before the first space, so pair parsing starts at the
                    // attributes.
                    idx = comment.indexOf(" ", 0);
                    
                    if (idx != -1)
                    {
                        idx++;
                        
                        while ((equalsIndex = comment.indexOf("=", idx)) != -1)
                        {
                            String name  = comment.substring(idx, equalsIndex).trim();
                            idx = equalsIndex + 1;
                            // Each value must be enclosed in double quotes, and the search for the
                            // next pair continues after the closing quote.
                            final int quoteStart = comment.indexOf("\"", idx);
                            final int quoteEnd = comment.indexOf("\"", quoteStart + 1);
                            String value = comment.substring(quoteStart + 1, quoteEnd).trim();
                            idx = quoteEnd + 1;
                            
                            map.put(name, value);
                        }
                    }
                    
                    String type = map.get("type");
                    String href = map.get("href");
                    
                    if (type != null && href != null && type.equals("text/css"))
                    {
                        downloadCss(product, href);
                    }   

                    // After one stylesheet comment, comments are no longer read.
                    readAllTokens = false;
                }
            }
            else if (eventType == XmlPullParser.START_TAG) // start of node
            {
                if (xmlParser.getName().equals("item"))
                {
                    item = true;
                    itemPosition++;
                    // prepareForReplace makes execute() run INSERT OR REPLACE, so a row with a
                    // conflicting key is overwritten.
                    insertHelper.prepareForReplace();
                    // Comments are no longer read once the first item starts.
                    readAllTokens = false;
                }
            }
            else if (eventType == XmlPullParser.END_TAG) // end of node
            {
                String name = xmlParser.getName();
                
                if (prefix != null)
                {
                    // content:encoded sets content on its own end tag. The description branch only
                    // fills content while it is still null, so content:encoded wins whichever of
                    // the two comes first.
                    if (prefix.equals("content") && name.equals("encoded"))
                    {
                        content = box;
                    }
                }
                else
                {
                    if (name.equals("item"))
                    {
                        //Pruefen, ob der Feed-Eintrag schon importiert wurde
                        FeedContentTable.FeedItem existingItem = FeedContentTable.findByGuid(existingItems, guid);

                        // Finding an item already stored under the same guid ends the whole parse,
                        // so any items after it in the feed are not read.
                        if ((existingItem != null && existingItem.guid.equals(guid)) || isCancelled())
                        {
                            break;
                        }

                        if (existingItem == null) {
                            // A new item keeps its place in the feed, counting from 1, and is
                            // stored unread and marked new.
                            newItemCount++;
                            insertHelper.bind(positionColumn, itemPosition);
                            insertHelper.bind(readColumn, 0);
                            insertHelper.bind(newColumn, 1);
                        }
                        else {
                            insertHelper.bind(positionColumn, existingItem.position);
                            insertHelper.bind(readColumn, existingItem.read);
                            insertHelper.bind(newColumn, existingItem.isNew);
                        }

                        //Entities in XML-Text auflösen
                        // An item with neither a description nor content:encoded is stored with
                        // empty text.
                        if (content == null)
                            content = "";
                        // Replaces the five escaped entities with their characters, so "&lt;p&gt;"
                        // becomes "<p>". This turns escaped HTML in the item text into markup that
                        // tagsoup can parse.
                        StringBuffer sb = new StringBuffer(content.length());
                        matcher.reset(content);
                        while (matcher.find())
                        {
                            String key = matcher.group(1);
                            String value = entityMap.get(key); 
                            matcher.appendReplacement(sb, value);
                        }
                        matcher.appendTail(sb);

                        // XML einlesen und parsen
                        StringReader reader = new StringReader(sb.toString());
                        InputSource input = new InputSource(reader);
                        // Fills handler.writer and handler.text, which are stored and indexed
                        // just below.
                        parser.parse(input);
                        // Feed in die Datenbank eintragen
                        insertHelper.bind(contentColumn, handler.writer.toString());
                        insertHelper.execute();
                        
                        // Terms are written here only while LexikonIndex.building is false.
                        if (!LexikonIndex.building)
                            indexTerms(handler.text, feedLexikonInsert, wwLexikonInsert);

                        // Per-item state is cleared. guid is not cleared; the next item's title
                        // or guid tag overwrites it.
                        item = false;
                        content = null;
                        hasGuid = false;
                    }
                    else if (item)
                    {
                        if (name.equals("title"))
                        {
                            // The title is indexed as well as stored.
                            insertHelper.bind(titleColumn, box);

                            if (!LexikonIndex.building)
                                indexTerms(box, feedLexikonInsert, wwLexikonInsert);

                            //Falls der Eintrag kein "guid"-Tag besitzt, dann wird einfach automatisch der Titel verwendet
                            if (!hasGuid)
                            {
                                // Until a guid tag is seen in this item, the title doubles as
                                // guid. A guid tag closing later overwrites it because it sets
                                // hasGuid.
                                insertHelper.bind(guidColumn, box);
                                guid = box;
                            }
                        }
                        else if (name.equals("description") && content == null)
                        {
                            content = box;
                        }
                        else if (xmlParser.getName().equals("pubDate"))
                        {
                            try
                            {
                                Long seconds;
                                // An empty pubDate stores 0, and an unparsable one also stores 0
                                // through the catch.
                                if (!TextUtils.isEmpty(box))
                                {
                                        if ((seconds = pubDateCache.get(box)) == null) 
                                        {
                                            // Only the leading weekday, day, month and year are
                                            // read, and any trailing time is ignored. The value is
                                            // midnight of that day in the device's default time
                                            // zone, divided down to seconds.
                                            seconds = dateFormat.parse(box).getTime() / 1000L;
                                            pubDateCache.put(box, seconds);
                                        }
                                }
                                else
                                {
                                    seconds = 0L;
                                }
                                // The seconds value is stored as an int.
                                insertHelper.bind(dateColumn, seconds.intValue());
                            }
                            catch (ParseException e)
                            {
                                insertHelper.bind(dateColumn, 0);
                            }
                        }
                        else if (xmlParser.getName().equals("guid"))
                        {
                            insertHelper.bind(guidColumn, box);
                            guid = box;

                            hasGuid = true;
                        }
                        else if (xmlParser.getName().equals("link"))
                        {
                            insertHelper.bind(linkColumn, box);
                        }
                        else if (xmlParser.getName().equals("category"))
                        {
                            insertHelper.bind(sectionColumn, box);
                        }
                    }
                }
            }
            else if (eventType == XmlPullParser.TEXT || eventType == XmlPullParser.CDSECT) // cdata
            {
                if (item)
                {
                    // Text outside items, such as the channel title, is never kept.
                    box = xmlParser.getText();
                }
            }
            if (readAllTokens) {
                // nextToken also reports comments, which the stylesheet check needs, while next
                // skips them.
                eventType = xmlParser.nextToken(); // don't ignore xml comments
            } else {
                eventType = xmlParser.next();
            }
        }
    }

    /**
     * Lädt in der FeedContent angegebenen Stylesheet herunter und schreibt es im CSS-Verzeichnis des SD-Kartenverzeichnisses ab. 
     * 
     * @param product Der Feed wo in das Stylesheet laedt.
     * @param cssHref der HREF in der FeedContent
     */
    private static void downloadCss(Products.Product product, String cssHref) throws IOException
    {
        InputStream css = null;
        FileOutputStream os = null;
        try
        {
            URL productUrl = new URL(product.feedUrl);
            
            // The href is resolved against the feed URL. A relative href such as "feed.css" takes
            // the feed's directory, while an absolute href is used unchanged.
            URL cssURL = new URL(productUrl, cssHref);
            
            // Each product has one stylesheet file, product_<id>.css, which is overwritten on
            // every download.
            File cssOutputFile = new File(XaverApplication.cssDir, "product_" + product.id + ".css");

            os = new FileOutputStream(cssOutputFile);
            css = cssURL.openStream();
            // The stylesheet is copied in 10 KB chunks.
            byte[] buf = new byte[10240];
            int read = 0;
            while ((read = css.read(buf)) != -1) 
            {
                os.write(buf, 0, read);
            }
            os.flush();
        }
        catch (Exception e)
        {
            // Fehler beim Laden des Stylesheets werden ignoriert
        }
        finally 
        {
            // Errors while downloading are swallowed, but an IOException from closing either
            // stream still propagates to parseFeed.
            if (css != null)
            {
                css.close();
            }
            if (os != null)
            {
                os.close();
            }
        }
    }
    
	/**
	 * Indiziert alle relevanten Wörter einer Ressource.
	 * 
	 * @param text
	 * @param lexikonInsert
	 * @param wwLexikonInsert
	 */
	public static void indexTerms (CharSequence text, SQLiteStatement lexikonInsert, SQLiteStatement wwLexikonInsert)
	{
		// The splitter is static and created lazily once. It throws IllegalStateException if
		// feedQuery.tokenizerConfig is not configured.
		if (splitter == null)
		{
		    if (XaverApplication.getConfig().search.feedQuery.tokenizerConfig == null) throw new IllegalStateException(
                "Für die Feedsuche wurde kein Term-Splitter in der Konfiguration gesetzt, dieser ist jedoch zwingend erforderlich!");
			splitter = new DelimitedTokenizer(XaverApplication.getConfig().search.feedQuery.tokenizerConfig);
		}
		
		// The shared splitter iterates over whatever tokenIterator holds, so it is bound to this
		// text before the loop and cleared afterwards.
		splitter.tokenIterator = splitter.new TokenIterator(text);
		
		for (String term: splitter)
		{
		    if (term == null) continue;
		    
		    //Erstmal alles lowercased
		    term = term.toLowerCase();
		    
            // The statement is "insert or ignore", so a term already in the lexicon leaves one
            // row.
            lexikonInsert.bindString(1, term);
            lexikonInsert.executeInsert();

		    // The second lexicon is optional; passing null indexes into the first only.
		    if (wwLexikonInsert != null)
		    {
                wwLexikonInsert.bindString(1, term);
                wwLexikonInsert.executeInsert();
		    }
		}
		splitter.tokenIterator = null;
	}

    /**
     * Renumbers the positions of the remaining rows from 0 upward, in the order
     * queryFeedWithDatabase returns them. With three rows left after the retention delete, they
     * get positions 0, 1 and 2.
     */
    private void updatePositions(final String table, final String productId)
    {
        // The table name is formatted into the SQL because table names cannot be bound as
        // parameters.
        String sql = String.format("update %1$s set position = ? where guid = ?", table);
        SQLiteStatement posUpdateStatement = database.compileStatement(sql);
        // The only projected column is the guid, so column 0 is what is matched in the update.
        Cursor posCursor = FeedContentTable.queryFeedWithDatabase(database, productId, new String[]{"guid as _id"});
        long posCount = 0;
        while (posCursor.moveToNext())
        {
            posUpdateStatement.bindLong(1, posCount);
            posUpdateStatement.bindString(2, posCursor.getString(0));
            
            posUpdateStatement.execute();
            posCount++;
        }
        posCursor.close();
        posUpdateStatement.close();
    }
    
    /**
     * Hier findet das eigentliche Herunterladen und Verarbeiten der FeedContent statt
     */
    private Void updateFeeds()
    {
        // Nur starten, wenn noch keine Aktualisierung läuft
        if(status == Status.NONE.ordinal())
        {
            final List<Products.Product> feeds = Products.getAvailableFeedProducts();
            
            if (feeds.size() == 0)
            {
                // With no feed products the run counts as finished, so onPostExecute still records
                // a download.
                status = Status.FINISHED.ordinal();
                return null;
            }
            
            status = Status.STARTED.ordinal();
            
            try  //Fange Exceptions ab
            {
                // Feed products added at login need their p<id>_feed table before the sync.
                DatabaseManager.getInstance().createSchema();
                this.database = DatabaseManager.getInstance().getFeedsDatabase();
                
                // Both statements are compiled once, reused for every product, and closed in the
                // finally block.
                feedLexikonInsert = database.compileStatement("insert or ignore into lexikon values(?)");
                wwLexikonInsert = DatabaseManager.getInstance().getProductsDatabase().compileStatement("insert or ignore into ww_lexikon values(?)");
                
                pubDateCache = new HashMap<String,Long>();
                
                int i = 0;
                
                for (final Products.Product product: feeds)
                {
                    if (isCancelled()) {
                        break;
                    }
                    
                    i++;
                    
                    // Five values are sent, so onProgressUpdate takes its product branch. i is the
                    // 1-based index out of feeds.size().
                    publishProgress(status, product, feeds.size(), i, newItemCount);
                    
                    URL url = new URL(product.feedUrl);
                    
                    HttpRequest request = new HttpRequest(url, null, new HttpRequest.ResponseListener() {
                        
                        @Override
                        public void onSuccess(InputStream inputStream)
                        {
                            DatabaseUtils.InsertHelper insertHelper = null;
                            try
                            {
                                final String feedTable = feedTableName(product);
                                // All writes for one product are committed together at
                                // endTransaction, or dropped if setTransactionSuccessful is never
                                // reached.
                                database.beginTransactionNonExclusive();
                                insertHelper = new DatabaseUtils.InsertHelper(database, feedTable);
                                // The indices are fetched for each product because every product
                                // has its own table. The parseFeed call relies on these fields.
                                titleColumn = insertHelper.getColumnIndex("title");
                                contentColumn = insertHelper.getColumnIndex("content");
                                dateColumn = insertHelper.getColumnIndex("date");
                                readColumn = insertHelper.getColumnIndex("read");
                                positionColumn = insertHelper.getColumnIndex("position");
                                guidColumn = insertHelper.getColumnIndex("guid");
                                newColumn = insertHelper.getColumnIndex("new");
                                sectionColumn = insertHelper.getColumnIndex("section");
                                linkColumn = insertHelper.getColumnIndex("link");

                                // The stored items are loaded so parseFeed can find them by guid.
                                ArrayList<FeedContentTable.FeedItem> feedItems = FeedContentTable.queryAllItems(database, product.id);

                                //Parse feed
                                FeedUpdateTask.this.parseFeed(product, insertHelper, inputStream, feedItems);

                                if (FeedUpdateTask.this.isCancelled())
                                {
                                    // Ending the transaction without marking it successful rolls
                                    // back everything parsed for this product.
                                    database.endTransaction();
                                    return;
                                }

                                //Feeds nach bestimmten Zeit vergehen wieder löschen
                                AppConfig.RetentionConfig config = XaverApplication.getConfig().feed.storage.retention;

                                // The condition must begin with " WHERE", since it is appended
                                // straight to the table name. $NOW$ becomes the current time in
                                // seconds, for example " WHERE date < $NOW$ - 86400".
                                if (config != null && config.condition.length() > 0)
                                {
                                    String condition = config.condition.replace("$NOW$", String.valueOf(System.currentTimeMillis() / 1000L));
                                    final String table = feedTableName(product);
                                    final String deleteStatement = "DELETE FROM " + table + condition + ";";
                                    database.execSQL(deleteStatement);
                                }
                                // Runs after the retention delete, in the same transaction, so the
                                // gaps left by deleted rows are closed.
                                FeedUpdateTask.this.updatePositions(feedTable, product.id);

                                //Daten in die DB schreiben
                                database.setTransactionSuccessful();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                // The error is recorded, but the loop goes on to the next product.
                                status = Status.ERROR.ordinal();
                            }
                            finally
                            {
                                if (insertHelper != null)
                                    insertHelper.close();
                                // Commits if setTransactionSuccessful was reached and rolls back
                                // otherwise.
                                if (database.isOpen() && database.inTransaction())
                                    database.endTransaction();
                            }
                        }

                        @Override
                        public void onError(int errorCode)
                        {
                            // An HTTP failure marks the run as ERROR but does not stop the
                            // remaining products.
                            status = Status.ERROR.ordinal();
                        }
                        
                    });
                    request.execute();
                }
                
                if (!isCancelled())
                    LexikonIndex.rebuild(true);
                
                // A feed that failed keeps the status ERROR, so the download is not recorded.
                if (status != Status.ERROR.ordinal())
                    status = Status.FINISHED.ordinal();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                status = Status.ERROR.ordinal();
            }
            finally
            {
                // The statements are closed only when both were compiled.
                if(feedLexikonInsert != null && wwLexikonInsert != null) {
                    feedLexikonInsert.close();
                    wwLexikonInsert.close();
                }
            }
        }
        return null;
    }

    @Override
    protected Object doInBackground(Object... params)
    {
        return updateFeeds();
    }
    
    @Override
    protected void onCancelled()
    {
        // AsyncTask calls this instead of onPostExecute after a cancel, so this is where the
        // listener is told and the lexicon build is stopped.
        status = Status.CANCELLED.ordinal();
        LexikonIndex.cancelBuild();
        listener.onUpdateFinished();
    }

    @Override
    protected void onPostExecute(Object result)
    {
        // A single product that failed leaves the status at ERROR, and then the download is not
        // recorded.
        if (status == Status.FINISHED.ordinal())
            UserDataStore.markFeedDownloaded();
        listener.onUpdateFinished();
    }

    @Override
    protected void onPreExecute()
    {
        entityMap.put("&amp;", "&");
        entityMap.put("&apos;", "\'");
        entityMap.put("&gt;", ">");
        entityMap.put("&lt;", "<");
        entityMap.put("&quot;", "\"");
        
        // Builds an alternation of the five keys, such as "(&amp;|&lt;|…)", in the HashMap's key
        // order.
        Pattern entityPattern = Pattern.compile("(" + TextUtils.join("|", entityMap.keySet()) + ")");
        matcher = entityPattern.matcher("");
        
        // A task already STARTED keeps its status. Any other status is reset to NONE, which
        // updateFeeds requires before it does any work.
        if (status != Status.STARTED.ordinal()) {
            status = Status.NONE.ordinal();
        }
    }

    @Override
    protected void onProgressUpdate(Object... values)
    {
        if (values.length == 1)
        {
            int progress = (Integer) values[0];
        }
        else
        {
            // Five-value updates from updateFeeds carry the product at index 1.
            listener.onFeedProgress((Products.Product) values[1]);
        }
    }

}
