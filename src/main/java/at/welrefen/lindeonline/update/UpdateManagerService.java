/*
 * Holds the state of an update run, which UpdateManagerController reads and changes through
 * LocalBinder; the controller also calls startUpdateInfoFetch, startDownload and resetState.
 * onStartCommand keeps the start intent and, only while idle, takes its command and product id.
 * The info fetch runs an UpdateChecker while the service is in the foreground and holds wake and
 * Wi-Fi locks; its result sets INFO_AVAILABLE or INFO_ERROR and posts a notification whose tap
 * rebuilds a back stack of MainActivity and the controller. startDownload hands the product id to
 * a new UpdateTask.
 */
package at.welrefen.lindeonline.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.app.PendingIntent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.Formatter;

import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.R;

public class UpdateManagerService extends Service {

  /**
   * These values also serve as dialog ids in UpdateManagerController.
   */
  public static final int STATE_NOT_RUNNING = 0;
  public static final int STATE_GET_UPDATE_INFO = 4;
  public static final int STATE_UPDATE_INFO_AVAILABLE = 5;
  public static final int STATE_UPDATE_INFO_ERROR = 6;
  public static final int STATE_UPDATE_DOWNLOAD = 7;
  public static final int STATE_UPDATE_DOWNLOAD_ERROR = 8;
  public static final int STATE_UPDATE_SUCCESS = 9;
  public static final int STATE_UPDATE_INSTALLING = 10;
  public static final int STATE_UPDATE_INSTALL_ERROR = 11;

  static final int INTENT_UPDATE_COMMAND = 1;

  static final String EXTRA_COMMAND = "intentCommand";
  static final String EXTRA_UPDATE_ID = "updateId";
  static final String EXTRA_REQUEST_CODE = "requestCode";
  static final String EXTRA_DONT_SHOW_UPDATE_INFO_DIALOG = "skipUpdateInfoDialog";

  private final static String TAG = UpdateManagerService.class.getSimpleName();
  /**
   * Static, and replaced on every onStartCommand; buildNotification and startUpdateInfoFetch read
   * their extras from it.
   */
  public static Intent startIntent = null;
  public Notification notification;
  public UpdateTask downloader;
  public NotificationManager notificationManager = null;
  protected UpdateResult updateInfo;
  /**
   * Changed by this service's methods and task callbacks, and also set directly by the controller.
   */
  int state = STATE_NOT_RUNNING;
  int intentCommand = -1;

  private PowerManager.WakeLock wakeLock;
  private WifiManager.WifiLock wifiLock;
  private final IBinder binder = new LocalBinder(this);
  private String productId;

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onCreate() {

  }

  @Override
  public void onDestroy() {
  }

  /**
   * @return Kilobytes
   */
  public static int bytesToKilobytes(long bytes) {
    // Integer division truncates: 1023 bytes give 0 and 1536 give 1; the int cast overflows above
    // about 2 TiB.
    return (int) (bytes / 1024);
  }

  /**
   * Liefert den Namen des übergebenen States.
   */
  public static String stateName(int state) {
    String name = "UNKNOWN";
    switch (state) {
      case STATE_NOT_RUNNING:
        name = "STATE_NOT_RUNNING";
        break;
      case STATE_GET_UPDATE_INFO:
        name = "STATE_GET_UPDATE_INFO";
        break;
      case STATE_UPDATE_INFO_AVAILABLE:
        name = "STATE_UPDATE_INFO_AVAILABLE";
        break;
      case STATE_UPDATE_DOWNLOAD:
        name = "STATE_UPDATE_DOWNLOAD";
        break;
      case STATE_UPDATE_INSTALLING:
        name = "STATE_UPDATE_INSTALLING";
        break;
      case STATE_UPDATE_SUCCESS:
        name = "STATE_UPDATE_SUCCESS";
        break;
      case STATE_UPDATE_INFO_ERROR:
        name = "STATE_UPDATE_INFO_ERROR";
        break;
      case STATE_UPDATE_DOWNLOAD_ERROR:
        name = "STATE_UPDATE_DOWNLOAD_ERROR";
        break;
      case STATE_UPDATE_INSTALL_ERROR:
        name = "STATE_UPDATE_INSTALL_ERROR";
        break;
      default:
        // Unknown values give, for example, "UNKNOWN(=3)".
        return "UNKNOWN(=" + state + ")";
    }
    return name;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);
    // Every start replaces the intent, but the command and product id are only taken while
    // NOT_RUNNING, so a second start during a run does not change which product is downloaded.
    startIntent = intent;
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Intent-Ids sind: 1 -> INTENT_UPDATE_COMMAND, ...
    // Führt bei bestimmten Intent-Ids unterschiedliche Aktionen durch.
    if (state == STATE_NOT_RUNNING) {
      // A missing extra yields -1, which no case handles.
      intentCommand = intent.getIntExtra(EXTRA_COMMAND, -1);
      switch (intentCommand) {
        // Produkt-ID für das Update merken
        case INTENT_UPDATE_COMMAND:
          this.productId = startIntent.getStringExtra(EXTRA_UPDATE_ID);
          break;
      }
    }
    // The system does not restart the service after killing it.
    return Service.START_NOT_STICKY;
  }

  /**
   * Erstellt die Notification neu und zeigt sie, falls gewünscht, in der
   * Statuszeile an.
   */
  private void showNotification(CharSequence tickerText, int icon, CharSequence contentTitle,
      CharSequence contentText, boolean pushToLauncher) {

    // An icon of 0 or a null ticker reuses the previous notification's values; this relies on an
    // existing notification, which is why the first call in startUpdateInfoFetch passes both.
    icon = icon == 0 ? notification.icon : icon;
    tickerText = tickerText == null ? notification.tickerText : tickerText;

    notification = buildNotification();
    notification.icon = icon;
    notification.tickerText = tickerText;
    notification.extras.putCharSequence(Notification.EXTRA_TITLE, contentTitle);
    notification.extras.putCharSequence(Notification.EXTRA_TEXT, contentText);

    if (pushToLauncher) {
      // Fixed id 1, the same as in startForeground, so each call replaces the one status
      // notification.
      notificationManager.notify(1, notification);
    }
  }

  public final Notification buildNotification() {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

    long when = System.currentTimeMillis();
    builder.setWhen(when);

    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
    // MainActivity als Erstes hinzufügen
    stackBuilder.addNextIntent(new Intent(getApplicationContext(), MainActivity.class));
    // Checker als Zweites hinzufügen
    stackBuilder.addNextIntent(new Intent(getApplicationContext(), UpdateManagerController.class).putExtras(startIntent));

    // Only the first intent gets the flags that start a new task and clear the old one.
    builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

    return builder.build();
  }

  public final void notifyStatus(CharSequence tickerText, int icon, CharSequence contentTitle, CharSequence contentText) {
    showNotification(tickerText, icon, contentTitle, contentText, true);
  }

  /**
   * Drops foreground status and every notification and returns to NOT_RUNNING. With false, the
   * command is kept, so the controller's next poll starts the update flow again.
   */
  public final void resetState(boolean shouldClearIntent) {
    stopForeground(true);
    notificationManager.cancelAll();
    state = STATE_NOT_RUNNING;
    if (shouldClearIntent) {
      intentCommand = -1;
    }
  }

  /**
   * Ruft die Update-Informationen im Hintergrund über einen
   * {@link UpdateChecker} ab. Währenddessen läuft der Service im Vordergrund
   * und hält Wake- und WLAN-Lock; das Ergebnis setzt den Status und die
   * Notification.
   */
  public synchronized final void startUpdateInfoFetch() {
    // Builds the notification without posting it; startForeground shows it.
    showNotification(getString(R.string.get_update_info), android.R.drawable.stat_sys_download, getString(R.string.get_update_info), "", false);
    startForeground(1, notification);
    acquireLocks();
    state = STATE_GET_UPDATE_INFO;

    final String updateId = startIntent.getStringExtra(EXTRA_UPDATE_ID);
    new UpdateChecker(this, updateId, true) {
      @Override
      protected final void onPostExecute(Object updateResultObject) {
        UpdateResult updateResult = (UpdateResult) updateResultObject;
        stopForeground(true);
        releaseLocks();

        // Kept for the controller's error and progress dialogs.
        updateInfo = updateResult;

        if (updateResult.error == null) {
          state = STATE_UPDATE_INFO_AVAILABLE;
          notifyStatus(
              getString(R.string.get_update_info_available),
              android.R.drawable.stat_sys_download_done,
              getString(R.string.get_update_info_available),
              Formatter.formatFileSize(UpdateManagerService.this, updateResult.transferSize)
          );
        } else {
          state = STATE_UPDATE_INFO_ERROR;
          String errorMessage = updateResult.error.message, errorDetailMessage;

          if (updateResult.error.exception != null) {
            errorDetailMessage = updateResult.error.exception.toString();
          } else {
            errorDetailMessage = errorMessage;
          }

          notifyStatus(
              getString(R.string.get_update_info_failed_title),
              android.R.drawable.stat_notify_error,
              getString(R.string.get_update_info_failed_title),
              errorDetailMessage
          );
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Creates new lock objects on each call; releaseLocks releases the most recently created pair.
   */
  public final void acquireLocks() {
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);

    wakeLock.acquire();
    wifiLock.acquire();
  }

  public final void releaseLocks() {
    if (wakeLock != null) {
      wakeLock.release();
    }
    if (wifiLock != null) {
      wifiLock.release();
    }
  }

  public final void startDownload() {
    // Each call creates a new UpdateTask for the product id taken from the start intent. The state
    // is set first, so the controller's state checker waits for this task instead of starting another.
    state = STATE_UPDATE_DOWNLOAD;
    // productId is the id recorded in onStartCommand, and null when the start intent had none.
    downloader = new UpdateTask(this, productId);
    downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Binder, über den der Controller auf den Service zugreift.
   */
  public final static class LocalBinder extends Binder {
    /**
     * Read by the controller in onServiceConnected to reach this service directly.
     */
    public UpdateManagerService service;

    /**
     * Konstruktor mit dem gleich eine Referenz für die Instanz der
     * UpdateManagerService mit gegeben wird.
     */
    public LocalBinder(UpdateManagerService service) {
      this.service = service;
    }
  }

}
