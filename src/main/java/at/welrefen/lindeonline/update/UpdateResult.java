package at.welrefen.lindeonline.update;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public final class UpdateResult
{
    /** Gesamtgröße aller Downloads in Byte **/
    public long transferSize;
    public long neededSize;
    /** die Updates pro Produkt **/
    public List<ProductUpdate> updates = new ArrayList<>();
    /** UpdateError wenn eine Fehler geworfen wurde **/
    public UpdateError error = null;
    /** Hilfsfunktion, gibt die Summe von downloadedSize aller Produktupdates zurück **/
    public final long getTotalDownloadedSize()
    {
        long totalDownloaded = 0;
        for (ProductUpdate p : updates)
        {
            totalDownloaded += p.downloadedSize;
        }
        return totalDownloaded;
    }
    /**
     * Hilfsfunktion, gibt die Gesamtgröße aller Downloads als Byte zurück
     */
    public final long getTotalTransferSize()
    {
        long totalTransfer = 0;
        for (ProductUpdate p : updates)
        {
            totalTransfer += p.fileSizeTransfer;
        }
        return totalTransfer;
    }
    /** gibt den Updatestatus des ersten Updates zurück, -1 wenn keine Updates vorhanden sind **/
    public final int getStatus()
    {
        return updates.size() == 0 ? -1 : updates.get(0).updateStatus;
    }


}
