/*
 * Runs the product-file download from KioskBuilder on its own thread. If the application has a
 * main activity at that point, it then posts a reload of that activity's static page onto the UI
 * thread.
 */
package at.welrefen.lindeonline;

/**
 * Lädt die Produktdaten im Hintergrund und aktualisiert danach die Ansicht.
 */
final class ApplicationInitThread
extends Thread {
    final XaverApplication application;

    ApplicationInitThread(XaverApplication application, String name) {
        super(name);
        this.application = application;
    }

    @Override
    public final void run() {
        try {
            KioskBuilder.downloadProductFiles();
            if (this.application.mainActivity != null) {
                this.application.mainActivity.runOnUiThread(new Runnable(){

                    @Override
                    public final void run() {
                        application.mainActivity.reloadStaticPage();
                    }
                });
            }
        }
        catch (Exception e) {
        }
        // Reset after a successful download or a caught exception, so the application no longer
        // holds a reference to a running init thread.
        this.application.initThread = null;
    }
}
