/*
 * Runs an update from the user's side. It starts UpdateManagerService, binds to it in onStart and
 * polls the service's state once per second on the UI thread through stateChecker, showing one
 * managed dialog per state. The state constants also serve as dialog ids, so shownDialog records
 * which state's dialog is open, with -1 meaning none. Dialog buttons call back into the service
 * (startDownload, resetState, the downloader's retry blocker) and then call refreshState to poll
 * again. closeController unbinds, stops the service and finishes the activity, while onStop only
 * unbinds.
 */
package at.welrefen.lindeonline.update;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.WindowManager;

import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.database.UpdateDao;
import at.welrefen.lindeonline.util.AppUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class UpdateManagerController extends AppCompatActivity {

  private final static String TAG = UpdateManagerController.class.getSimpleName();

  /**
   * Assigned when the binder connects and read by stateChecker and the dialog callbacks;
   * onServiceDisconnected leaves this reference in place.
   */
  UpdateManagerService service;

  private ProgressDialog progressDialog = null;
  private Intent serviceIntent;
  /**
   * Atomic, so onStop's compareAndSet unbinds only while still bound; after closeController has
   * cleared the flag, onStop skips unbinding.
   */
  private AtomicBoolean serviceBound = new AtomicBoolean();
  /**
   * Id of the dialog currently shown through showDialog, which equals a service state, or -1 for
   * none.
   */
  int shownDialog = -1;
  /**
   * Created during field initialisation on the activity's thread, so stateChecker and everything
   * it calls run on the UI thread.
   */
  Handler handler = new Handler();
  /**
   * Taken from the start intent; when true, a fresh update command goes straight to the download
   * without the storage info dialog.
   */
  boolean skipInfoDialog;

  /**
   * True when the start intent carried no update id or an empty one; sizes and cache checks then
   * cover every update in UpdateDao instead of one product.
   */
  boolean updateIdMissing = false;
  String updateId = null;

  private ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      UpdateManagerService.LocalBinder localBinder =
          (UpdateManagerService.LocalBinder) binder;
      service = localBinder.service;
      serviceBound.set(true);
      // Starts polling as soon as the binder arrives; until then stateChecker returns immediately.
      refreshState();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound.set(false);
    }
  };

  /**
   * Runnable, das den Status des Services auswertet, die passenden Dialoge
   * anzeigt und sich, solange nötig, jede Sekunde erneut einplant.
   */
  Runnable stateChecker = new Runnable() {

    // Each tick first bails out when unbound. If the state's dialog is already shown, progress
    // dialogs are refreshed and error dialogs end polling. Otherwise the state either starts work,
    // swaps in a new dialog or ends the run, and then the tick reposts itself unless requeue was
    // cleared.
    @Override
    public final void run() {
      if (!serviceBound.get()) {
        return;
      }

      int state = service.state;

      boolean requeue = false;
      UpdateManagerController self = UpdateManagerController.this;

      requeue = true;

      // Wenn der Dialog für diesen Status bereits angezeigt wird, dann wird
      // ein Fortschrittsdialog aktualisiert, bei einem Fehlerdialog wird
      // das Abfragen beendet.
      if (state == self.shownDialog) {
        if (state == UpdateManagerService.STATE_UPDATE_DOWNLOAD
            || state == UpdateManagerService.STATE_UPDATE_INSTALLING) {
          // Showing an already created managed dialog again makes the framework call
          // onPrepareDialog, which copies the latest progress values into it.
          self.showDialog(state);
          requeue = true;
        } else if (state == UpdateManagerService.STATE_UPDATE_DOWNLOAD_ERROR
            || state == UpdateManagerService.STATE_UPDATE_INSTALL_ERROR) {
          // Wenn ein Fehler dialog beim Downloaden der Dateien
          // angezeigt wurde, dann den Runner stoppen.
          self.handler.removeCallbacks(self.stateChecker);
          self.showStateDialog(state);
          requeue = false;
        }
      } else {
        // Das entsprechende Result auswerten, wenn der Service eines der
        // Ergebnis-States
        // erhält, dann den Prozess anhalten.
        switch (state) {
          case UpdateManagerService.STATE_NOT_RUNNING:
            // Je nachdem was der Intent Command ist, den entsprechenden
            // Prozess starten.
            switch (self.service.intentCommand) {
              // Only the update command is handled. Any other intentCommand, such as -1 after
              // resetState(true), leaves the state unchanged, so polling continues without a
              // dialog.
              case UpdateManagerService.INTENT_UPDATE_COMMAND:
                // Wenn der Initiale Dialog geskippt werden
                // soll, dann wird der Prozess einfach mit dem
                // Download gestartet.
                if (self.skipInfoDialog) {
                  // startDownload sets STATE_UPDATE_DOWNLOAD before returning, so the tick queued
                  // by refreshState shows the progress dialog.
                  self.service.startDownload();
                  refreshState();
                  break;
                }

                // Decides whether update info is already cached: any stored entries when no id was
                // given, or the entry for the given product id.
                boolean hasUpdate = false;
                // Wenn keine UpdateID übermittelt worden ist, dann wird
                // UpdateDao.allPresent verwendet, ansonsten
                // findByProductId.
                if (self.updateIdMissing) {
                  hasUpdate = UpdateDao.allPresent();
                } else if (UpdateDao.findByProductId(self.updateId) != null) {
                  hasUpdate = true;
                }

                // Prüfen, ob bereits Update-Informationen vorhanden sind.
                if (!hasUpdate) {
                  self.service.startUpdateInfoFetch();
                  refreshState();
                } else {
                  // Vorhandene Update-Informationen direkt anzeigen.
                  self.service.state = UpdateManagerService.STATE_UPDATE_INFO_AVAILABLE;
                  refreshState();
                }
                break;
            }
            break;
          // The first tick in one of these states replaces any open dialog with this state's
          // dialog; later ticks in the same state take the shownDialog branch above.
          case UpdateManagerService.STATE_GET_UPDATE_INFO:
          case UpdateManagerService.STATE_UPDATE_DOWNLOAD:
          case UpdateManagerService.STATE_UPDATE_INSTALLING:
            // Vorhandenen Dialog entfernen und neue erzeugen.
            self.dismissStateDialog();
            self.showStateDialog(state);
            break;
          // Result states that wait for the user. Polling stops here, and the dialog buttons
          // restart it through refreshState or close the controller.
          case UpdateManagerService.STATE_UPDATE_INFO_AVAILABLE:
          case UpdateManagerService.STATE_UPDATE_INFO_ERROR:
          case UpdateManagerService.STATE_UPDATE_DOWNLOAD_ERROR:
          case UpdateManagerService.STATE_UPDATE_INSTALL_ERROR:
            // Zuerst Handler abmelden:
            self.handler.removeCallbacks(self.stateChecker);
            requeue = false;

            // Dann Dialog schließen.
            self.dismissStateDialog();

            self.showStateDialog(state);
            break;
          // Success ends the run: the dialog is removed, the service state and command are
          // cleared, and then the service is stopped and the activity closed.
          case UpdateManagerService.STATE_UPDATE_SUCCESS:
            self.handler.removeCallbacks(self.stateChecker);
            requeue = false;

            self.dismissStateDialog();

            self.service.resetState(true);
            self.closeController();
            break;
        }
      }

      if (requeue) {
        // Poll again after 1000 ms.
        self.handler.postDelayed(this, 1000);
      }
    }
  };

  /**
   * Records the state as the open dialog before showing it; onCreateDialog sets shownDialog back
   * to -1 when the state has no dialog.
   */
  final void showStateDialog(int what) {
    if (!serviceBound.get()) {
      return;
    }

    shownDialog = what;

    showDialog(shownDialog);
  }

  public final void refreshState() {
    // Posts instead of running inline, so a tick never runs nested inside a dialog callback or
    // inside another tick.
    handler.post(stateChecker);
  }


  /**
   * Lässt den offenen Dialog verschwinden.
   */
  public final void dismissStateDialog() {
    // Returns when no dialog is recorded, because Activity.dismissDialog throws for an id that was
    // never shown.
    if (shownDialog == -1) {
      return;
    }

    dismissDialog(shownDialog);
    shownDialog = -1;
  }

  /**
   * Trennt die Verbindung zum Service, beendet ihn und schließt diese
   * Activity.
   */
  final void closeController() {
    // The flag is cleared after unbinding, so the later onStop does not unbind a second time.
    unbindService(serviceConnection);
    service.stopSelf();
    serviceBound.set(false);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Keeps the screen on while this activity shows update progress.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getSupportActionBar().hide();

    skipInfoDialog = getIntent().getBooleanExtra(UpdateManagerService.EXTRA_DONT_SHOW_UPDATE_INFO_DIALOG, false);
    updateId = getIntent().getStringExtra(UpdateManagerService.EXTRA_UPDATE_ID);
    updateIdMissing = TextUtils.isEmpty(updateId);

    serviceIntent = new Intent(this, UpdateManagerService.class);
    // Forwards every start extra (command, update id, request code, skip flag) to the service; the
    // service reads the command and id in onStartCommand and reuses the extras for its
    // notification.
    serviceIntent.putExtras(getIntent());

    // Started as well as bound, so the service keeps running across the unbind in onStop until
    // closeController stops it.
    startService(serviceIntent);
  }

  /**
   * Builds the managed dialog for a state id. The framework caches the dialog per id, so content
   * that changes between shows is filled in by onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    if (service == null) {
      // Ohne verbundenen Service den Standarddialog verwenden.
      return super.onCreateDialog(id);
    }

    Dialog dialog = null;

    switch (id) {
      // Kein Dialog
      case UpdateManagerService.STATE_NOT_RUNNING:
        switch (service.intentCommand) {
          case UpdateManagerService.INTENT_UPDATE_COMMAND:
            break;
        }
        break;
      // Spinner / Warteartikel beim Abrufen der Informationen
      case UpdateManagerService.STATE_GET_UPDATE_INFO: {
        String title = getString(R.string.get_update_info);
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(title);
        progressDialog.setCancelable(false);
        dialog = progressDialog;
      }
      break;
      // Infos, dass Updates vorhanden sind, welche Speicher am Gerät fordern
      case UpdateManagerService.STATE_UPDATE_INFO_AVAILABLE:
        // Bytes needed: the sum over all cached updates when no id was given, otherwise that
        // product's fileSizeNeeded, or 0 when it is not cached.
        final long totalSize = getTotalSize(updateIdMissing, updateId);

        // For example, 600 MB needed with 400 MB free shows the not-enough-space message, whose
        // button closes everything; 300 MB needed goes on to the confirmation dialog.
        if (totalSize > AppUtils.availableBytes()) {
          return new AlertDialog.Builder(this).setMessage(getString(R.string.not_enough_space_message,
              Formatter.formatFileSize(this, totalSize), Formatter.formatFileSize(this, AppUtils.availableBytes()))).setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                  closeController();
                }
              }).create();
        }

        // Returned directly, so shownDialog keeps this state. Yes starts the download and resumes
        // polling; Cancel resets the service, reports RESULT_CANCELED and closes.
        return new AlertDialog.Builder(this).setMessage(getString(R.string.update_manager_storage_info,
            Formatter.formatFileSize(this, totalSize), Formatter.formatFileSize(this, AppUtils.availableBytes()))).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            service.startDownload();
            refreshState();
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            service.resetState(true);
            setResult(RESULT_CANCELED);
            closeController();
          }
        }).create();

      // Fehlerdialog, Abrufen der Update-Informationen fehlgeschlagen
      case UpdateManagerService.STATE_UPDATE_INFO_ERROR:
        // Title and message are replaced in onPrepareDialog according to the error. A message must
        // be given here, as the dialog leaves out its message view otherwise.
        dialog = new AlertDialog.Builder(this).setCancelable(false)
          .setTitle("Titel").setMessage("").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

            // Service kurz resetten, um den Fetcher nochmal zu starten.
            service.resetState(false);
            // Resets to NOT_RUNNING but keeps intentCommand and clears shownDialog, so the next
            // tick runs the update command branch again and fetches the info anew when none is
            // cached.
            shownDialog = -1;
            refreshState();
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            service.resetState(true);
            setResult(RESULT_CANCELED);
            closeController();
          }
        }).create();
        break;
      // Fortschrittsdialog für Download und Installation
      case UpdateManagerService.STATE_UPDATE_DOWNLOAD:
      case UpdateManagerService.STATE_UPDATE_INSTALLING:
        // The message, maximum and progress are filled in by onPrepareDialog on every showDialog
        // call.
        dialog = new ProgressDialog(this);
        ProgressDialog progressDialog = (ProgressDialog) dialog;
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("");
        progressDialog.setCancelable(false);
        break;
      // Fehler beim Downloaden
      case UpdateManagerService.STATE_UPDATE_DOWNLOAD_ERROR:
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.errors_occured_during_downloading_updates);

        dialog = builder.setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The flag is set before open() so that it is already in place when the blocker
            // releases the downloader.
            service.downloader.resumeAfterError = true;
            service.downloader.retryBlocker.open();
            refreshState();
          }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog,
              int which) {
            // No releases the downloader with resumeAfterError false and then closes the
            // controller.
            service.downloader.resumeAfterError = false;
            service.downloader.retryBlocker.open();
            closeController();
          }
        }).create();
        break;
      case UpdateManagerService.STATE_UPDATE_INSTALL_ERROR:
        // The install error text is the exception's toString when one is recorded, otherwise
        // "Unbekannt".
        ProductUpdate product = service.downloader.currentProduct;
        String errorMessage = null;

        if (product.error != null && product.error.exception != null) {
          errorMessage = product.error.exception.toString();
        } else {
          errorMessage = "Unbekannt";
        }

        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.product_installation_error_title).setMessage(errorMessage)
          .setCancelable(false).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              closeController();
            }
          }).create();
        break;
    }

    // States without a dialog leave nothing open, so the marker is cleared.
    if (dialog == null) {
      shownDialog = -1;
    }

    return dialog;
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    super.onPrepareDialog(id, dialog, args);
    // Runs on every show of a managed dialog, including cached dialogs that are reused.
    AppUtils.disableCancel(dialog);

    switch (id) {
      case UpdateManagerService.STATE_UPDATE_INFO_ERROR:
        AlertDialog errorDialog = (AlertDialog) dialog;
        UpdateError error = service.updateInfo.error;
        Context context = errorDialog.getContext();

        // Error code 6 switches to the app-update title and message. Any other code shows the
        // fetch-failed text with the exception string, or with the plain message when there is no
        // exception.
        if (error.errorCode == 6L) {
          errorDialog.setTitle(R.string.technical_update_required);
          errorDialog.setMessage(context.getString(R.string.please_update_app));
        } else {
          String errorMessage;

          if (error.exception != null) {
            errorMessage = error.exception.toString();
          } else {
            errorMessage = error.message;
          }

          errorDialog.setTitle(R.string.get_update_info_failed_title);
          errorDialog.setMessage(
              context.getString(R.string.get_update_info_failed_message, errorMessage)
          );
        }
        break;
      case UpdateManagerService.STATE_UPDATE_DOWNLOAD:
        ProgressDialog downloadDialog = (ProgressDialog) dialog;
        if (service.downloader.currentProduct == null) {
          downloadDialog.setMessage(getString(R.string.downloading_unknown));
        } else {
          downloadDialog.setMessage(getString(R.string.downloading_product, service.downloader.currentProduct.productName));
        }

        UpdateResult updateInfo = service.updateInfo;
        if (updateInfo != null) {
          long downloadedSize = updateInfo.getTotalDownloadedSize();
          // Progress is kept in kilobytes for the int-based ProgressDialog; for example, 5,242,880
          // of 10,485,760 bytes become 5120 of 10240.
          int totalTransferSize = UpdateManagerService.bytesToKilobytes(updateInfo.getTotalTransferSize());
          int totalDownloadedSize = UpdateManagerService.bytesToKilobytes(downloadedSize);
          downloadDialog.setMax(totalTransferSize);
          downloadDialog.setProgress(totalDownloadedSize);
        }
        break;
      case UpdateManagerService.STATE_UPDATE_INSTALLING:
        ProgressDialog progress = (ProgressDialog) dialog;
        if (service.downloader.currentProduct == null) {
          progress.setMessage(getString(R.string.installation_unknown));
        } else {
          progress.setMessage(getString(R.string.installation_product, service.downloader.currentProduct.productName));
        }
        // Installation progress is counted in six steps, taken from the downloader's progressStep.
        progress.setMax(6);
        progress.setProgress(service.downloader.progressStep);
    }
  }


  @Override
  protected void onResume() {
    super.onResume();
    // Forgets the previous dialog so the next tick shows the dialog for the current state.
    shownDialog = -1;
  }

  @Override
  public boolean onSearchRequested() {
    // Returning false keeps the search UI from opening over the update dialogs.
    return false;
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Drops ticks left over from before the stop; polling resumes through onServiceConnected.
    // Flags 0 means the bind does not create the service, which onCreate already started.
    handler.removeCallbacks(stateChecker);
    bindService(serviceIntent, serviceConnection, 0);
    shownDialog = -1;
  }

  @Override
  protected void onStop() {
    super.onStop();
    handler.removeCallbacks(stateChecker);
    // Unbinds only while still bound, leaving the started service running.
    if (serviceBound.compareAndSet(true, false)) {
      unbindService(serviceConnection);
    }
  }

  /**
   * Berechnet den vollständigen Aufwand der benötigten Dateien in Bytes.
   *
   * @return long Gesamte Datenmenge an zu downloadenden Dateien.
   */
  public static long getTotalSize(boolean missing, String updateId) {
    long totalSize = 0;

    if (missing) {
      for (UpdateDao.UpdateInfo update : UpdateDao.getAll()) {
        // For example, with no id and cached updates of 10, 20 and 5 MB, the total is 35 MB.
        totalSize += update.fileSizeNeeded;
      }
    } else {
      UpdateDao.UpdateInfo info = UpdateDao.findByProductId(updateId);

      if (info != null) {
        totalSize = info.fileSizeNeeded;
      }
    }
    return totalSize;
  }

  /**
   * @param updateId       Falls leer, dann werden alle Updates überprüft.
   */
  public static Intent createIntent(Context context, String updateId, int requestCode, boolean skipInfoDialog) {
    // updateId may be null or empty, in which case the controller handles all updates. The request
    // code is only carried along in the extras.
    Intent intent = new Intent(context, UpdateManagerController.class);
    intent.putExtra(UpdateManagerService.EXTRA_COMMAND, UpdateManagerService.INTENT_UPDATE_COMMAND);
    intent.putExtra(UpdateManagerService.EXTRA_UPDATE_ID, updateId);
    intent.putExtra(UpdateManagerService.EXTRA_REQUEST_CODE, requestCode);
    intent.putExtra(UpdateManagerService.EXTRA_DONT_SHOW_UPDATE_INFO_DIALOG, skipInfoDialog);
    return intent;
  }

}
