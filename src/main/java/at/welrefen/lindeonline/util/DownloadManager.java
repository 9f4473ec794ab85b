/*
 * Queues file downloads by URL and runs them one after another on a background AsyncTask. Callers
 * enqueue tasks and then call start. The worker polls tasks off the shared queue, downloads those
 * still WAITING and drops the rest. Each status change is published through the worker to the main
 * thread. The manager is a lazily created singleton whose queue and running flag are shared with
 * the worker.
 */
package at.welrefen.lindeonline.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadManager {
	private static final String TAG = DownloadManager.class.getSimpleName();

	private static DownloadManager instance = null;
	/**
	 * Tasks leave this queue when the worker polls them, so enqueue finds duplicates only among
	 * tasks not yet taken.
	 */
	private ConcurrentLinkedQueue<DownloadTask> downloads = new ConcurrentLinkedQueue<DownloadTask>();
	/**
	 * Volatile because the worker thread clears it and start reads it on the caller's thread.
	 */
	private volatile boolean running = false;
	/**
	 * Read by DownloadTask.setStatus to publish updates; null until the first start.
	 */
	DownloadWorker worker;
	private ConcurrentLinkedQueue<Object> listeners = new ConcurrentLinkedQueue();

	private DownloadManager() {
	}

	public static DownloadManager getInstance() {
		if (instance == null) instance = new DownloadManager();
		return instance;
	}

	public static void clearQueue() {
		getInstance().downloads.clear();
	}

	/**
	 * Matches by URL only, and a matched task keeps its own destination file. A matched task in
	 * EXCEPTION is always re-armed to WAITING. With force, any other status except DOWNLOADING is
	 * re-armed too. With no match, a new task is appended.
	 */
	public final void enqueue(String url, File destFile, boolean force) {
		DownloadTask download = null;
		for (DownloadTask dl : downloads) {
			if (dl.url.equals(url)) {
				download = dl;
				break;
			}
		}
		if (download != null) {
			if (download.status == STATUS_EXCEPTION) force = true;
			if (force) {
				if (download.status == DownloadManager.STATUS_DOWNLOADING) return;
				download.setStatus(DownloadManager.STATUS_WAITING);
			}
		} else {
			downloads.add(new DownloadTask(url, destFile));
		}
	}

	/**
	 * At most one worker runs. The worker clears running when the queue empties, so later enqueues
	 * need another start(). A start() that comes while the worker is ending leaves its tasks to that
	 * worker, which then starts a new one.
	 */
	public final void start() {
		if (running) {
			Log.d(TAG, "DownloadManager wurde bereits gestartet, Dateien in der Warteschlange=" + countWaiting());
		} else {
			running = true;
			Log.d(TAG, "DownloadManager wurde gestartet, Dateien in der Warteschlange=" + countWaiting());

			worker = new DownloadWorker();
			worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Counts only tasks still queued, so the task being downloaded is not included.
	 */
	public final int countWaiting() {
		int waiting = 0;
		for (DownloadTask dl: this.downloads)
			if (dl.status == STATUS_WAITING)
				waiting += 1;
		return waiting;
	}

	public final class DownloadWorker extends AsyncTask<Object,DownloadTask,Object> {
		private DownloadManager manager = DownloadManager.getInstance();

		private Object runQueue() {
			while (!manager.downloads.isEmpty()) {
				DownloadTask dl = manager.downloads.poll();
				// clearQueue can empty the queue between isEmpty and poll, so a null ends the
				// loop.
				if (dl == null) break;

				if (dl.status == STATUS_WAITING) {
					Log.d(TAG, "Starte nächsten Download, Downloads in der Warteschlange=" + manager.countWaiting());
					// Blocks this worker thread until the download ends, so tasks download
					// strictly in queue order.
					dl.download();
				} else {
					Log.d(TAG, "Download wurde überprungen, da dieser nicht den Wartestatus hat" +
							", status=" +
							(
									dl.status == STATUS_WAITING ? "STATUS_WAITING"
											: dl.status == STATUS_DOWNLOADING ? "STATUS_DOWNLOADING"
											: dl.status == STATUS_FINISHED ? "STATUS_FINISHED"
											: dl.status == STATUS_EXCEPTION ? "STATUS_EXCEPTION"
											: "UNKNOWN(=" + dl.status + ")"
							) + ", url=" + dl.url);
				}
			}
			// Tasks added after the last poll are still WAITING and need another start().
			manager.running = false;

			if (manager.countWaiting() > 0) {
				Log.d(TAG, "DownloadManager wird beendet, obwohl noch nicht alle Downloads abgeschlossen sind" +
						", anscheinend sind nachträglich Downloads hinzugekommen" +
						", Verbleibende Downloads in Warteschlange=" + manager.countWaiting()
				);
				// Their start() may have come while this worker still counted as running, and
				// returned.
				manager.start();
			}
			return null;
		}

		/**
		 * Public so DownloadTask can reach the protected publishProgress; the updates arrive in
		 * onProgressUpdate on the main thread.
		 */
		public final void publishDownload(DownloadTask download) {
			this.publishProgress(download);
		}

		@Override
		protected final Object doInBackground(Object... unused) {
			return this.runQueue();
		}

		@Override
		protected final void onProgressUpdate(DownloadTask[] updates) {
			super.onProgressUpdate(updates);
			for (Object listener: manager.listeners) {
			}
		}
	}

	final static public int STATUS_WAITING = 0;
	final static public int STATUS_DOWNLOADING = 1;
	final static public int STATUS_FINISHED = 2;
	final static public int STATUS_EXCEPTION = 99;
}
