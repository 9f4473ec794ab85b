package at.welrefen.lindeonline.update;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.ConditionVariable;
import android.text.TextUtils;
import android.widget.RemoteViews;

import at.welrefen.lindeonline.AppConfig;
import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.database.DatabaseManager;
import at.welrefen.lindeonline.database.HistoryTable;
import at.welrefen.lindeonline.database.LexikonIndex;
import at.welrefen.lindeonline.database.LexikonPostings;
import at.welrefen.lindeonline.database.NotesTable;
import at.welrefen.lindeonline.database.Pages;
import at.welrefen.lindeonline.database.PageOrders;
import at.welrefen.lindeonline.database.Products;
import at.welrefen.lindeonline.database.TableOfContents;
import at.welrefen.lindeonline.database.UpdateDao;
import at.welrefen.lindeonline.login.LoginTask;
import at.welrefen.lindeonline.util.AppUtils;
import at.welrefen.lindeonline.util.HttpRequest;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Updates products
 */
public class UpdateTask extends AsyncTask {

    /**
     * Each ProductUpdate passes through downloadProduct, then installProduct, then the account
     * record is updated. Result codes: 1 means cancelled or given up, 3 success, 4 update info
     * could not be fetched, 11 install failed. onPostExecute turns them into service states and
     * notifications.
     */
    private static final String TAG = UpdateTask.class.getSimpleName();

    /**
     * Maximale Anzahl an Wiederholungen, wenn beim Download Fehler aufgetreten sind
     */
    public final int maxRetries = 1;

    /**
     * Ticker fuer den Progressfortschritt bei der Installation eines Produkts auf dem Geraet
     */
    public int progressStep = 0;

    /**
     * Mit dieser ConditionVariable wird nach einem Downloadfehler blockiert, bis entschieden ist, ob fortgefahren
     * werden soll.
     */
    public ConditionVariable retryBlocker;

    /**
     * Wird gesetzt, wenn das Update nach einem Fehler wiederholt werden soll
     */
    public boolean resumeAfterError = false;

    /**
     * Speichert den aktuellen <code>ProductUpdate</code>
     */
    public ProductUpdate currentProduct = null;

    /**
     * Speichert fertig heruntergeladene Dateien
     */
    public List<File> downloadedFiles = new ArrayList<File>();
    /**
     * Der <code>UpdateManagerService</code>, der die Wartung uebernimmt
     */
    private UpdateManagerService service;

    /**
     * Request, der wahlweise fuer Download und Update verwendet wird
     */
    private UpdateRequest request;

    /**
     * Product-ID des zu updatenden Produkts
     */
    private String productId = null;

    /**
     * Constructs the UpdateTask that takes care of downloading and installing all product updates
     *
     * @param service   the UpdateManagerService that takes care of running the task
     * @param productId the product id to be updated
     */
    public UpdateTask(UpdateManagerService service, final String productId) {
        this.service = service;
        this.productId = productId;
        // Created closed, so block() waits until the UI opens it.
        retryBlocker = new ConditionVariable(false);
    }

    /**
     * Laedt die Dateien eines ProductUpdates
     *
     * @param product das herunterzuladende <code>ProductUpdate</code>
     * @return Statuscode
     */
    private int downloadProduct(final ProductUpdate product) {
        // Resetting downloadedSize and downloadedFiles means installProduct only sees this product's
        // files. request.productId must be set here because buildParams sends it for every file.
        service.state = UpdateManagerService.STATE_UPDATE_DOWNLOAD;
        product.downloadedSize = 0;
        downloadedFiles.clear();
        request.productId = product.productId;
        // Downloadfortschritt des Produkts anzeigen
        publishProgress(new ProductUpdate[]{product});
        for (final UpdateFile updateFile : product.files) {
            request.productVersion = String.valueOf(updateFile.version);
            // Wenn Downloadvorgang abgebrochen wurde
            if (this.isCancelled()) {
                return 1;
            }
            // With maxRetries = 1 a file gets two attempts, at retryCount 0 and 1, before the user
            // is asked. After a resume, retryCount is set to 0 and the loop's ++ makes it 1, so
            // exactly one more attempt follows before the user is asked again.
            for (long retryCount = 0; retryCount <= maxRetries; retryCount++) {
                final UpdateFileDownloader listener = new UpdateFileDownloader(new DownloadListener() {
                    // Starts at "now", so the first bytes read publish progress at once. After
                    // that, progress is published at most once per second.
                    private long nextProgressTime = System.currentTimeMillis();

                    @Override
                    public void onDownloadFinished() {
                        publishProgress(new ProductUpdate[]{product});
                    }

                    @Override
                    public void onBytesRead(long bytes) {
                        product.downloadedSize += bytes;

                        if (System.currentTimeMillis() >= nextProgressTime) {
                            // Mehr als 1 Sekunde seit dem letzten update?
                            publishProgress(new ProductUpdate[]{product});
                            nextProgressTime = System.currentTimeMillis() + 1000;
                        }
                    }
                });
                listener.downloadedFile = null;
                listener.bytesDownloaded = 0;
                listener.fileInfo = updateFile;
                try {
                    final Map<String, String> params = request.buildParams();
                    params.put("fileid", updateFile.name);
                    final HttpRequest httpRequest = new HttpRequest(request.buildUrl("getFile"), params, listener);
                    httpRequest.execute();
                    if (listener.responseCode != HttpURLConnection.HTTP_OK) {
                        throw new Exception("Download hat nicht funktioniert. Statuscode: " + listener.responseCode);
                    }
                    downloadedFiles.add(listener.downloadedFile);
                    publishProgress(new ProductUpdate[]{product});
                    // Success leaves the retry loop. The file is kept for installProduct in
                    // download order.
                    break;
                } catch (final Exception e) {
                    currentProduct.error = new UpdateError();
                    currentProduct.error.exception = e;
                    // downloadedBytes nullen, sonst werden die Bytes doppelt
                    // gezaehlt
                    product.downloadedSize -= listener.bytesDownloaded;

                    if (retryCount >= maxRetries) {
                        // Benachrichtige UI ueber Abbruch
                        service.state = UpdateManagerService.STATE_UPDATE_DOWNLOAD_ERROR;
                        service.stopForeground(true);
                        service.notifyStatus(
                                service.getString(R.string.transfer_error),
                                android.R.drawable.stat_notify_error,
                                service.getString(R.string.transfer_error),
                                service.getString(R.string.errors_occured_during_downloading_updates)
                        );

                        // Warte bis Fehlermeldung vom User quittiert wurde
                        retryBlocker.block();
                        // Re-closing makes the next error block again until the UI opens the
                        // variable.
                        retryBlocker.close();

                        if (!resumeAfterError) {
                            // Update abbrechen
                            return 1;
                        }

                        // Einmal nochmal die gleiche Datei probieren
                        service.startForeground(1, service.notification);
                        service.state = UpdateManagerService.STATE_UPDATE_DOWNLOAD;
                        publishProgress(new ProductUpdate[]{product});
                        // Only reached after the user chose to continue, so the flag is cleared
                        // for the next error.
                        retryCount = 0;
                        resumeAfterError = false;
                    }
                }
            }
        }
        return 3;
    }

    private static String tmpTableName(final String tableName) {
        return "products_tmp." + tableName;
    }

    private static String mainTableName(final String tableName) {
        return "main." + tableName;
    }

    private static void recreateTable(final SQLiteDatabase db, final String tableName) {
        // Copies the CREATE statement from the attached file into the main schema. Only the first
        // matching sqlite_master row is used. If the table is missing from the file, nothing is
        // created.
        final Cursor cur = db.rawQuery(String.format("SELECT sql FROM %s.sqlite_master WHERE tbl_name=?", "products_tmp"), new String[]{tableName});
        if (cur.moveToFirst()) {
            // Schema in produkt-spezifischer Tabelle hat nur "CREATE TABLE"
            final String createTableSql = cur.getString(cur.getColumnIndex("sql")).replaceAll("CREATE TABLE", "CREATE TABLE IF NOT EXISTS").replace(tableName, mainTableName(tableName));

            db.execSQL(createTableSql);
        }
        cur.close();
    }

    private static void copyProductTables(final String productId, final SQLiteDatabase db) {
        for (AppConfig.LanguageEntry lang : AppConfig.languages) {
            String wordTableName = LexikonIndex.wordTableName(productId, lang.code);
            String postingsTableName = LexikonPostings.getPostingsTableName(productId, lang.code);

            recreateTable(db, wordTableName);
            db.execSQL(String.format("INSERT OR REPLACE INTO %s SELECT * FROM %s", mainTableName(wordTableName), tmpTableName(wordTableName)));
            // SQLite needs the schema prefix on the index name. The unqualified table name then
            // refers to the same schema.
            db.execSQL(String.format("CREATE INDEX IF NOT EXISTS %s_word_index ON %s(word)", mainTableName(wordTableName), wordTableName));
            recreateTable(db, postingsTableName);
            db.execSQL(String.format("INSERT OR REPLACE INTO %s SELECT * FROM %s", mainTableName(postingsTableName), tmpTableName(postingsTableName)));
        }
    }

    /**
     * Installiert ein Produkt
     *
     * @param product das ProductUpdate zum installieren
     */
    private void installProduct(final ProductUpdate product) throws IOException, URISyntaxException {
        service.state = UpdateManagerService.STATE_UPDATE_INSTALLING;

        for (final File file : downloadedFiles) {
            // Produktdatenbank
            if (file.getAbsolutePath().endsWith(".sqlite")) {
                progressStep = 0;
                publishProgress(new ProductUpdate[]{product});

                SQLiteDatabase db = DatabaseManager.getInstance().getProductsDatabase();
                // SQLite cannot ATTACH inside a transaction. Any open transaction is therefore
                // ended and the connection reopened before attaching.
                try {
                    // Datenbank vor dem Attachen sauber schliessen
                    if (db.isOpen() && db.inTransaction()) {
                        db.endTransaction();
                    }
                    db.close();

                    db = DatabaseManager.getInstance().getProductsDatabase();

                    DatabaseManager.DatabaseHelper.attachDatabase(db, file.getAbsolutePath(), "products_tmp");

                    db.beginTransaction();

                    final String productId = product.productId;

                    // A full update deletes the product first, so nothing from the old version
                    // survives. Other update types merge into the existing rows.
                    if (product.updateType.equals("full")) {
                        Products.deleteProductById(productId);
                    }

                    String pageTableName = Pages.getTableName(productId);
                    recreateTable(db, pageTableName);
                    // Seiten loeschen
                    db.execSQL(String.format("DELETE FROM %s WHERE id IN (SELECT id FROM %s WHERE deleted=1)", mainTableName(pageTableName), tmpTableName(pageTableName)));

                    // Seiten uebertragen
                    List<String> pageColumns = AppUtils.listOf(Pages.getColumnsWithExtras(Pages.COLUMNS));

                    // Zeichen vor den Inhalt stellen
                    if (XaverApplication.getConfig().content.protection.deviceBound) {
                        final String esc = "" + (char) XaverApplication.deviceType;
                        // The deviceType character is prepended to every page's content inside
                        // SQL, as a quoted literal joined with ||.
                        pageColumns.set(pageColumns.indexOf("content"), "'" + esc + "'||content as content");
                    }
                    db.execSQL(String.format("INSERT OR REPLACE INTO %s SELECT " + TextUtils.join(", ", pageColumns) + " FROM %s WHERE deleted=0", mainTableName(pageTableName), tmpTableName(pageTableName)));
                    db.execSQL(String.format("CREATE INDEX IF NOT EXISTS %s_pagename_index ON %s(pagename)", mainTableName(pageTableName), pageTableName));

                    progressStep++;
                    publishProgress(new ProductUpdate[]{product});

                    // Suchindex uebertragen
                    copyProductTables(productId, db);
                    progressStep++;
                    publishProgress(new ProductUpdate[]{product});

                    // TOC
                    String tocTableName = TableOfContents.getTableName(productId);
                    // TOC and page orders are dropped and rebuilt in full. Pages and the search
                    // index are merged.
                    db.execSQL("DROP TABLE IF EXISTS " + mainTableName(tocTableName));
                    recreateTable(db, tocTableName);
                    db.execSQL(String.format("INSERT OR REPLACE INTO %s SELECT * FROM %s", mainTableName(tocTableName), tmpTableName(tocTableName)));
                    db.execSQL(String.format("CREATE INDEX IF NOT EXISTS %s_pageid_index ON %s(page_id)", mainTableName(tocTableName), tocTableName));
                    db.execSQL(String.format("CREATE INDEX IF NOT EXISTS %s_parent_index ON %s(parent)", mainTableName(tocTableName), tocTableName));
                    progressStep++;
                    publishProgress(new ProductUpdate[]{product});

                    // Page orders
                    String pageOrderTableName = PageOrders.getTableName(productId);
                    db.execSQL("DROP TABLE IF EXISTS " + mainTableName(pageOrderTableName));
                    recreateTable(db, pageOrderTableName);
                    db.execSQL(String.format("INSERT OR REPLACE INTO %s SELECT * FROM %s", mainTableName(pageOrderTableName), tmpTableName(pageOrderTableName)));
                    db.execSQL(String.format("CREATE INDEX IF NOT EXISTS %s_nextpageid_index ON %s(nextpage_id)", mainTableName(pageOrderTableName), pageOrderTableName));
                    progressStep++;
                    publishProgress(new ProductUpdate[]{product});

                    // Runs after copyProductTables, so words listed as deleted are removed even
                    // when the same update inserted them.
                    applyDeletions(productId, db);
                    progressStep++;
                    publishProgress(new ProductUpdate[]{product});

                    // Jetzt ist alles fertig, alles committen!
                    db.setTransactionSuccessful();
                    // progressStep ends at 6, which matches the "/6" shown in onProgressUpdate.
                    // The steps are pages, search index, TOC, page orders, deletions and commit.
                    progressStep++;
                    publishProgress(new ProductUpdate[]{product});

                    // Stale History auswischen...
                    HistoryTable.removeStaleEntries(service);
                    // ...und Stale CompleteNotes
                    NotesTable.removeStaleNotes(service);

                } finally {
                    // If anything threw before setTransactionSuccessful, ending the transaction
                    // here rolls back all table changes for this product.
                    if (db.isOpen() && db.inTransaction()) {
                        db.endTransaction();
                    }
                    DatabaseManager.getInstance().closeDatabase("products");
                }
            } else {
                // Copy file to content directory
                final File destFile = new File(
                        XaverApplication.storageDir,
                        file.getAbsolutePath().replace(XaverApplication.tmpDir.getAbsolutePath(), "")
                );

                // The path relative to tmpDir is kept below storageDir. For example,
                // tmpDir/a/b.png becomes storageDir/a/b.png, and directory a is created first.
                destFile.getParentFile().mkdirs();

                AppUtils.copyStream(
                        new FileInputStream(file),
                        new BufferedOutputStream(new FileOutputStream(destFile),
                                8000),
                        8
                );
            }
        }

        // Nur confirmen, wenn alles erfolgreich war. Wirft ansonsten exceptions
        if (product.updateStatus == 2) {
            // This uses the productId and productVersion left on request by downloadProduct, so
            // the version is that of the last downloaded file. The response is not looked at.
            new HttpRequest(
                    request.buildUrl("confirmUpdate"),
                    request.buildParams(),
                    new HttpRequest.ResponseListener() //not interested in responses
            ).execute();
        }
    }

    /**
     * Wendet die im Update enthaltenen Löschungen im Suchindex an
     *
     * @param productId ID des Produkts, das mit diesem Update geliefert wird
     * @param db        Write Connection zur GesamtDB
     */
    private static void applyDeletions(final String productId, final SQLiteDatabase db) {
        for (final AppConfig.LanguageEntry lang : AppConfig.languages) {
            String wordTableName = LexikonIndex.wordTableName(productId, lang.code);
            final String postingsTableName = LexikonPostings.getPostingsTableName(productId, lang.code);

            // Pruefe, ob die Tabelle mit geloeschten Woertern existiert
            Cursor cursor = db.rawQuery("SELECT * FROM products_tmp.sqlite_master WHERE tbl_name=?", new String[]{wordTableName + "_deleted"});
            // The _deleted tables are optional in an update file. Deleting without this check
            // would fail on a missing table.
            if (cursor.moveToFirst()) {
                db.execSQL(String.format("DELETE FROM %s WHERE word IN (SELECT word FROM %s_deleted)",
                        mainTableName(wordTableName), tmpTableName(wordTableName)));
            }
            cursor.close();

            // Pruefe, ob die Tabelle mit geloeschten Postings existiert
            Cursor postingsCursor = db.rawQuery("SELECT * FROM products_tmp.sqlite_master WHERE tbl_name=?", new String[]{postingsTableName + "_deleted"});
            if (postingsCursor.moveToFirst()) {
                db.execSQL(String.format("DELETE FROM %s WHERE word IN (SELECT word FROM %s_deleted)",
                        mainTableName(postingsTableName), tmpTableName(postingsTableName)));
            }
            postingsCursor.close();
        }
    }

    /**
     * Führt die Updates durch
     *
     * @return Statuscode
     */
    private Integer runUpdate() {
        // The locks are released in onPostExecute, on every result code, also for a cancelled task.
        service.acquireLocks();

        final UpdateChecker updateChecker = new UpdateChecker(service, productId, true);
        service.updateInfo = updateChecker.fetchUpdates();

        if (service.updateInfo.error != null) {
            return 4;
        }

        request = new UpdateRequest(service);

        // Cleared before and after, so leftover files never get into downloadedFiles.
        XaverApplication.clearTmpDirectory();

        // Update notification to something useful now that the data is available
        service.startForeground(1, service.buildNotification());

        // Download and install all products
        int result = installUpdates(service.updateInfo);
        XaverApplication.clearTmpDirectory();

        // Finde alle Produkte
        HashSet<String> productIds = new HashSet<String>();
        for (ProductUpdate p : service.updateInfo.updates) productIds.add(p.productId);

        // When all updates belong to one product, the follow-up check is limited to that product.
        // Otherwise null is passed and all products are checked.
        String singleProductId = productIds.size() == 1 ? productIds.iterator().next() : null;

        // Hole neue Liste an Updates
        final UpdateChecker followUpChecker = new UpdateChecker(service, singleProductId, false);
        // The returned result is not used here.
        followUpChecker.fetchUpdates();

        if (result == 3) {
            // Lexikon index bauen
            LexikonIndex.rebuild(false);
            if (XaverApplication.getConfig().login.statisticsEnabled) {
                new LoginTask(service, 1).requestLogin();
            }
        }
        return result;
    }

    /**
     * Installiert ProductUpdates, d.h. laedt die Daten herunter, führt das Update aus und schickt gegebenenfalls ein confirmUpdate
     *
     * @return Statuscode
     */
    private int installUpdates(UpdateResult updateResult) {
        // Install all product updates
        for (final ProductUpdate product : updateResult.updates) {
            // currentProduct must be set before the download, because the download and install
            // error paths write their error to it.
            Products.Product dbProduct = Products.getProductById(product.productId);
            product.productName = dbProduct.display;
            currentProduct = product;

            // Produkt herunterladen
            int downloadResult = downloadProduct(product);
            // The first failure stops the loop, and later products in the list are not attempted.
            if (downloadResult != 3) {
                // Download wurde abgebrochen
                return downloadResult;
            }

            try {
                // Produkt installieren
                installProduct(product);

                XaverApplication.clearTmpDirectory();
            } catch (final Exception e) {
                // Produkt nicht installierbar
                currentProduct.error = new UpdateError();
                currentProduct.error.exception = e;

                // Benachrichtige UI ueber Abbruch
                return 11;
            }

            // Produkt in der account-Datenbank aktualisieren
            dbProduct.currVersion = product.newVersion;
            if (product.newVersionDisplay != null) {
                dbProduct.currVersionDisplay = product.newVersionDisplay;
            } else {
                dbProduct.currVersionDisplay = "Unbenannte Version";
            }

            Products.updateProduct(dbProduct);

            // Update endgueltig in Datenbank loeschen
            UpdateDao.deleteByProductId(product.productId);
        }
        return 3;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runUpdate();
    }

    @Override
    protected void onPostExecute(Object o) {
        Integer result = (Integer) o;

        service.releaseLocks();

        // Code 4 comes from runUpdate before startForeground is called with the update
        // notification.
        if (result == 4) {
            service.stopForeground(false);
            service.state = UpdateManagerService.STATE_UPDATE_INFO_ERROR;

            String infoText = service.updateInfo.error.message;
            if (service.updateInfo.error.exception != null) {
                infoText = service.updateInfo.error.exception.toString();
            }

            service.notifyStatus(
                    service.getString(R.string.get_update_info_failed_title),
                    android.R.drawable.stat_notify_error,
                    service.getString(R.string.get_update_info_failed_title),
                    infoText
            );
        } else if (result == 3) {
            // Wenn alles erfolgreich, cleanup
            service.stopForeground(true);
            service.state = UpdateManagerService.STATE_UPDATE_SUCCESS;
            service.notifyStatus(
                    service.getString(R.string.updates_successfully_installed_title),
                    android.R.drawable.stat_sys_download_done,
                    service.getString(R.string.updates_successfully_installed_title),
                    service.getString(R.string.updates_successfully_installed)
            );
            currentProduct = null;
        } else if (result == 1) {
            service.stopForeground(true);
            service.resetState(true);
            currentProduct = null;
        } else if (result == 11) {
            service.stopForeground(false);
            service.state = UpdateManagerService.STATE_UPDATE_INSTALL_ERROR;
            service.notifyStatus(
                    service.getString(R.string.product_installation_error_title),
                    android.R.drawable.stat_notify_error,
                    service.getString(R.string.product_installation_error_title),
                    service.getString(R.string.product_installation_error_message, currentProduct.productName, currentProduct.error.exception.toString())
            );
        }
    }

    @Override
    protected void onCancelled(Object o) {
        // A cancelled task gets no onPostExecute. Its result, 1 once the download has seen the
        // cancellation, still releases the locks and the foreground state there. A task cancelled
        // before it ran has no result and took no locks.
        if (o != null) {
            onPostExecute(o);
        }
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        final ProductUpdate[] productUpdates = (ProductUpdate[]) values;
        if (productUpdates.length == 0) {
            return;
        }
        final ProductUpdate productUpdate = productUpdates[0];

        // STATE_UPDATE_INSTALLING is set by installProduct and shows install steps. Any other state
        // shows download progress in KB.
        if (service.state == UpdateManagerService.STATE_UPDATE_INSTALLING) {
            // Informiert den User, wie viele Installationsschritte bereits durchgefuehrt wurden
            if (productUpdate != null) {
                service.notification = service.buildNotification();
                service.notification.contentView = new RemoteViews(service.getPackageName(), R.layout.update_manager_progress);
                service.notification.tickerText = service.getString(R.string.installation_product, productUpdate.productName);
                service.notification.contentView.setTextViewText(R.id.progressTitle, service.notification.tickerText);
                service.notification.icon = android.R.drawable.stat_sys_download;
                service.notification.contentView.setTextViewText(R.id.progressText, progressStep + "/" + 6);
                service.notification.contentView.setProgressBar(R.id.progressBar, 6, progressStep, false);

                final NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(1, service.notification);
            }
        } else {
            // Aktualisiere Fortschritt
            if (productUpdate != null) {
                service.notification = service.buildNotification();
                service.notification.contentView = new RemoteViews(service.getPackageName(), R.layout.update_manager_progress);
                service.notification.tickerText = service.getString(R.string.downloading_product, productUpdate.productName);
                service.notification.contentView.setTextViewText(R.id.progressTitle, service.notification.tickerText);
                service.notification.icon = android.R.drawable.stat_sys_download;
                final long downloadedBytes = service.updateInfo.getTotalDownloadedSize();
                final long totalSize = service.updateInfo.getTotalTransferSize();
                service.notification.contentView.setTextViewText(R.id.progressText, UpdateManagerService.bytesToKilobytes(downloadedBytes) + "/" + UpdateManagerService.bytesToKilobytes(totalSize) + " KB");
                // Both the maximum and the current value are converted to KB before being passed
                // to the progress bar.
                service.notification.contentView.setProgressBar(R.id.progressBar, UpdateManagerService.bytesToKilobytes(totalSize), UpdateManagerService.bytesToKilobytes(downloadedBytes), false);

                final NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(1, service.notification);
            }
        }
    }

}
