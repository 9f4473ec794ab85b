package at.welrefen.lindeonline.update;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.TestEnv;
import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.content.AlertDialogFragment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Set-up shared by the update tests: the app behind its start checks, the stub server, the host's part for the service. */
final class UpdateTestSupport {
	static final int FREE_BLOCKS = 100000;

	private UpdateTestSupport() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** {@link TestEnv#logIn()} with free storage registered, which the update checks compare the download size with. */
	static void loggedIn() {
		TestEnv.logIn();
		ShadowStatFs.registerStats(XaverApplication.storageDir, FREE_BLOCKS, FREE_BLOCKS, FREE_BLOCKS);
	}

	/** Runs the main looper (and its clock) until the condition holds, 30 s at most. */
	static void runUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The host's part for the update service: creates it with the controller's intent, starts it and lets bindService reach it. */
	static UpdateManagerService hostService(Intent intent) {
		UpdateManagerService service = Robolectric.buildService(UpdateManagerService.class, intent).create().startCommand(0, 1).get();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), UpdateManagerService.class), service.onBind(intent));
		return service;
	}

	/** Runs the update manager for an intent the app started: the controller's dialogs, with "Yes" to the storage question. */
	static UpdateManagerController runUpdateManager(Intent intent) throws Exception {
		hostService(intent);
		final UpdateManagerController controller = Robolectric.buildActivity(UpdateManagerController.class, intent).setup().get();
		runUntil(() -> controller.shownDialog == UpdateManagerService.STATE_UPDATE_INFO_AVAILABLE);
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(messageOf(question).startsWith("Das Update benötigt"));
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runUntil(controller::isFinishing);
		assertTrue(controller.isFinishing());
		return controller;
	}

	/** MainActivity as the login screen starts it, once its start-up update check, feed sync and downloads are done. */
	static MainActivity startMain() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		runUntil(() -> !main.isSyncRunning() && !main.isUpdateRunning());
		return main;
	}

	/** Clicks the row at the position, as a tap does. */
	static void click(ListView list, int position) throws InterruptedException {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Position of the first row showing the text as its title (section header, entry, category or product). */
	static int position(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row instanceof TextView ? text.equals(((TextView) row).getText().toString()) : text.equals(titleOf(row)))
				return i;
		}
		return -1;
	}

	static String titleOf(View row) {
		TextView title = (TextView) row.findViewById(at.welrefen.lindeonline.R.id.title);
		if (title == null)
			title = (TextView) row.findViewById(at.welrefen.lindeonline.R.id.item_title);
		return title == null ? null : title.getText().toString();
	}

	/** The dialog an AlertDialogFragment shows in the activity. */
	static AlertDialog shownAlert(MainActivity main) {
		DialogFragment fragment = (DialogFragment) main.getFragmentManager().findFragmentByTag(AlertDialogFragment.TAG);
		return fragment == null ? null : (AlertDialog) fragment.getDialog();
	}

	static String messageOf(android.app.Dialog dialog) {
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}
}
