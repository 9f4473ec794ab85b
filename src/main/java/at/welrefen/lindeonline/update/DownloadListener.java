/*
 * Callback for progress and completion of a single update file download.
 */
package at.welrefen.lindeonline.update;

public interface DownloadListener
{
    /**
     * Receives the size of the latest chunk read, not a running total.
     */
    void onBytesRead(long count);
    /**
     * Called only after the download's size and checksum both match.
     */
    void onDownloadFinished();
}
