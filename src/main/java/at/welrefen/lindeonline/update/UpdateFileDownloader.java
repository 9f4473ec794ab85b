package at.welrefen.lindeonline.update;

import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.util.HttpRequest;
import at.welrefen.lindeonline.util.Md5Hasher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

public class UpdateFileDownloader extends HttpRequest.ResponseListener
{
    private static final String TAG = UpdateFileDownloader.class.getSimpleName();
    UpdateFile fileInfo;
    public long bytesDownloaded = 0;
    public File downloadedFile = null;
    private DownloadListener listener;

    public UpdateFileDownloader(DownloadListener listener)
    {
        this.listener = listener;
    }

    @Override
    public final void onSuccess(InputStream responseStream)
            throws IOException
    {
        // die Daten der Updatedatei werden in eine temporäre Datei geladen
        this.downloadedFile = null;
        bytesDownloaded = 0;

        if (this.fileInfo != null)
        {
            File tempFile = new File(XaverApplication.tmpDir, this.fileInfo.name);

            // die temporäre Datei muss innerhalb des temporären Verzeichnisses liegen
            String basePath = new File(XaverApplication.tmpDir, ".").getCanonicalPath();
            if (!basePath.endsWith(File.separator))
            {
                basePath += File.separator;
            }
            if (!tempFile.getCanonicalPath().startsWith(basePath))
            {
                throw new IOException("Ungültiger Dateiname: " + this.fileInfo.name);
            }

            // Verzeichnis für die temporäre Datei erstellen
            tempFile.getParentFile().mkdirs();

            // Die Daten kommen ZLIB-komprimiert,
            // daher werden sie über einen ZLib-Decompressor-Stream in die Datei geschrieben
            InputStream downloadStream = new BufferedInputStream(responseStream, 64 * 1024);
            // Closing the stream does not end an Inflater that was passed in, so it is ended here.
            Inflater inflater = new Inflater();
            InflaterOutputStream inflaterStream = new InflaterOutputStream(
                    new BufferedOutputStream(new FileOutputStream(tempFile), 1024 * 1024),
                    inflater,
                    3 * 1024 * 1024);
            byte[] buffer = new byte[64 * 1024];
            Md5Hasher hash = new Md5Hasher();
            MessageDigest digest = hash.digest;
            long readTotal = 0;
            int read;

            try
            {
                while ((read = downloadStream.read(buffer)) >= 0)
                {
                    digest.update(buffer, 0, read);
                    inflaterStream.write(buffer, 0, read);
                    readTotal += read;
                    this.bytesDownloaded = readTotal;
                    this.listener.onBytesRead(read);
                }
                inflaterStream.flush();
            }
            finally
            {
                // Also after a failed read, so the file is not left open.
                inflaterStream.close();
                inflater.end();
            }

            // Dateigröße muss mit heruntergeladener Größe übereinstimmen
            if (this.fileInfo.transferSize != readTotal)
            {
                throw new IOException("Dateigröße stimmt nicht überrein, erwartet="
                        + fileInfo.transferSize + ", heruntergeladen=" + readTotal);
            }

            // wir berechnen die Hashsumme des Inputs und vergleichen diese mit der checksum
            String checksum = Md5Hasher.toHex(hash.digest.digest()).toUpperCase();
            if (!this.fileInfo.checksum.equals(checksum))
            {
                throw new IOException("checksum invalid: " + this.fileInfo.checksum + " - " + hash.toString());
            }
            this.listener.onDownloadFinished();
            this.downloadedFile = tempFile;
        }
    }
}
