/*
 * Downloads one URL to a destination file and tracks its status for DownloadManager. A malformed
 * URL fails the task already in the constructor. download streams the response into a file of the
 * same name in the cache directory, copies it to the destination, then deletes the temp file.
 * Every status change goes through setStatus to the manager's worker.
 */
package at.welrefen.lindeonline.util;

import android.util.Log;

import at.welrefen.lindeonline.XaverApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask {
  private static final String TAG = DownloadTask.class.getSimpleName();
  /**
   * Package-private so DownloadManager can match tasks by URL string.
   */
  String url;
  private URL parsedUrl;
  private Exception failure;
  private URLConnection connection;
  private File destFile;
  private int contentLength;

  public DownloadTask(String url, File destFile) {
    this.destFile = destFile;
    this.url = url;
    try {
      this.parsedUrl = new URL(url);
    } catch (MalformedURLException ex) {
      Log.d(TAG, "  Download-URL feherhaft, url=" + this.url);
      fail(ex);
    }
  }

  /*package*/ int status = DownloadManager.STATUS_WAITING;

  private void fail(Exception ex) {
    this.failure = ex;
    setStatus(DownloadManager.STATUS_EXCEPTION);
  }

  public final void download() {
    if (status == DownloadManager.STATUS_DOWNLOADING) return;

    try {
      Log.d(TAG, "  Download wird gestartet, url=" + this.parsedUrl + ", destFile=" + this.destFile);
      this.connection = this.parsedUrl.openConnection();
      // A read timeout of 60000 ms allows 60 seconds of silence per read; the connect timeout
      // stays at its default.
      connection.setReadTimeout(60000);
      contentLength = connection.getContentLength();

      if (connection instanceof HttpURLConnection) {
        HttpURLConnection httpConnection = (HttpURLConnection) connection;
        // The code is only logged. For an error status the later getInputStream throws, and the
        // catch marks the task failed.
        Log.d(TAG, "  Response-Code: " + httpConnection.getResponseCode());
      }
      setStatus(DownloadManager.STATUS_DOWNLOADING);

      File tempFile = new File(XaverApplication.cacheDir, destFile.getName());
      // download into the cache directory first, then copy to the destination
      AppUtils.copyStream(connection.getInputStream(), new FileOutputStream(tempFile), 10);
      // copyStream closes both streams, and the 10 means a 10 KiB buffer.
      AppUtils.copyStream(new FileInputStream(tempFile), new FileOutputStream(destFile), 10);
      tempFile.delete();
      Log.d(TAG, "  Datei erfolgreich heruntergeladen, url=" + this.parsedUrl);

      setStatus(DownloadManager.STATUS_FINISHED);
    } catch (Exception ex) {
      Log.d(TAG, "  Konnte Datei nicht downloaden, url=" + this.parsedUrl);
      fail(ex);
    }
  }

  /**
   * Package-private so enqueue can re-arm a task. Nothing is published until the first start
   * creates a worker.
   */
  final void setStatus(int status) {
    this.status = status;
    var manager = DownloadManager.getInstance();
    if (manager.worker != null) manager.worker.publishDownload(this);
  }
}
