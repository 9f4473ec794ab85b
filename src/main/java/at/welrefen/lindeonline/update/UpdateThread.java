package at.welrefen.lindeonline.update;

import android.widget.Toast;

import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.database.Products;
import at.welrefen.lindeonline.database.UpdateDao;
import at.welrefen.lindeonline.util.HttpRequest;

/**
 * Update von einem Einzelnen Produkt
 */
public class UpdateThread extends Thread {

    private static final String TAG = UpdateThread.class.getSimpleName();

    /**
     * Solange gesetzt, wird auf das Update gewartet
     */
    public boolean running = false;

    /**
     * Aktivierte <code>MainActivity</code>
     */
    private MainActivity activity;
    /**
     * Installationsstatus
     */
    public UpdateResult updateInfo;
    /**
     * Auf welches Produkt sich das Update bezieht
     */
    public String productId;

    private Runnable onReady;

    /**
     * Erzeugt den Update Thread fuer ein Produkt
     *
     * @param activity  die <code>MainActivity</code>
     * @param productId die Produkt-ID
     * @param onReady   executed if update is finished
     */
    public UpdateThread(final MainActivity activity, final String productId, final Runnable onReady) {
        // The thread is named after the class and has no Runnable target, so all work happens in
        // this run().
        super(UpdateThread.class.getSimpleName());

        this.activity = activity;
        this.productId = productId;
        this.onReady = onReady;
    }

    @Override
    public void run() {
        super.run();

        this.running = true;

        // Setze das Produkt auf Update im Auftrag
        final UpdateDao.UpdateInfo update = UpdateDao.findByProductId(productId);
        // Status 3 is saved and shown before the server is asked to create the update.
        update.updateStatus = 3;
        UpdateDao.update(update);
        activity.refreshViews();

        final String productId = this.productId;
        final UpdateRequest request = new UpdateRequest(activity);

        final Products.Product localProduct = Products.getProductById(productId);
        request.productId = productId;
        request.productVersion = "" + localProduct.currVersion;
        try {
            HttpRequest.ResponseListener listener = new HttpRequest.ResponseListener();
            final HttpRequest httpRequest = new HttpRequest(request.buildUrl("createUpdate"), request.buildParams(), listener);
            // A failed createUpdate is ignored. Polling still runs and picks up an update that
            // already exists.
            httpRequest.execute();
        } catch (Exception e) {
            // kann natürlich mal passieren. Geht mit dem Update-check weiter...
        }

        // Polls every 15 seconds until the update info reports an error or status 2. Exceptions
        // and interrupts only lead to another poll. The loop also ends when running is cleared.
        while (this.running) {
            try {
                updateInfo = new UpdateChecker(activity, this.productId, true).fetchUpdates();

                activity.refreshViews();
                if (updateInfo.error != null || updateInfo.getStatus() == 2) {
                    this.running = false;
                    break;
                }

                Thread.sleep(15 * 1000);
            } catch (InterruptedException ie) {
                // weiter warten
            } catch (Exception e) {
                // erneut versuchen
            }
        }

        // Check, ob updates nun verfuegbar sind
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.refreshViews();
                // onReady runs only when status 2 was reached. An error shows a short toast
                // instead.
                if (updateInfo.error != null) {
                    Toast.makeText(activity, activity.getString(R.string.update_error), Toast.LENGTH_SHORT).show();
                } else if (updateInfo.getStatus() == 2) {
                    onReady.run();
                }
            }
        });
    }
}
