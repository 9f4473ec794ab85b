/*
 * Runs the app's start screen, moving from splash to login to the main activity. onCreate either
 * forwards straight to the main activity with the update controller, starts a data reset, or
 * checks storage and config and then chains checkLicense, startAppUpdates and setupLoginScreen.
 * From there performLogin or a skip opens the main activity. The UI callbacks and background tasks
 * write the two volatile fields statusMessage and loginInProgress. SplashTextThread polls those
 * fields and animates the splash text and image from them, so statusMessage must be set before the
 * thread starts.
 */
package at.welrefen.lindeonline;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import at.welrefen.lindeonline.database.LexikonIndex;
import at.welrefen.lindeonline.database.UserDataStore;
import at.welrefen.lindeonline.login.LoginTask;
import at.welrefen.lindeonline.update.UpdateManagerController;
import at.welrefen.lindeonline.update.UpdateManagerService;
import at.welrefen.lindeonline.util.AppUtils;
import at.welrefen.lindeonline.util.LicenseChecker;

public class LoginSplashActivity extends AppCompatActivity {

	private static final String TAG = LoginSplashActivity.class.getSimpleName();
	/**
	 * Text shown under the splash image. It is written from the UI thread and polled by
	 * SplashTextThread, hence volatile. It must be non-null once the thread runs, because run()
	 * calls equals on it.
	 */
	private volatile String statusMessage;
	/**
	 * onDestroy sets its stopped flag, and the loop then ends at its next check, up to one 500 ms
	 * sleep later.
	 */
	private SplashTextThread splashThread;
	/**
	 * Kept so the retry dialog 104 can restart the same check and onDestroy can release its
	 * checker.
	 */
	private LicenseChecker licenseHelper;
	/**
	 * While true, the splash thread restarts the pulse on the splash image whenever the pulse is
	 * idle. It is cleared on failures and before opening the main activity.
	 */
	private volatile boolean loginInProgress = false;

	/**
	 * Every 500 ms this thread reads loginInProgress and statusMessage and posts any view change
	 * to the UI thread, because views are only touched there.
	 */
	class SplashTextThread extends Thread {

		/**
		 * Starts null, so the first poll always shows the current message.
		 */
		String lastStatusMessage = null;
		volatile boolean stopped = false;
		final TextView splashText;
		private Animation pulseAnimation;
		final LoginSplashActivity activity;
		AlphaAnimation fadeOutAnimation;
		AlphaAnimation fadeInAnimation;

		/**
		 * Built on the UI thread by startSplashThread, and it uses the activity's findViewById, so
		 * setContentView must already have run.
		 */
		SplashTextThread(Activity activity) {
			super(SplashTextThread.class.getSimpleName());
			this.activity = (LoginSplashActivity) activity;
			this.splashText = (TextView) findViewById(R.id.splash_text);

			// Load pulse animation for the splash image
			pulseAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.pulse);

			// Create animation for fade out TextView
			fadeOutAnimation = new AlphaAnimation(1, 0);
			// Both fades last 400 ms and keep their end alpha, so the text stays hidden after the
			// fade-out until the listener starts the fade-in.
			fadeOutAnimation.setDuration(400);
			fadeOutAnimation.setFillAfter(true);

			// Generate animation for fade in TextView
			fadeInAnimation = new AlphaAnimation(0, 1);
			fadeInAnimation.setDuration(400);
			fadeInAnimation.setFillAfter(true);

		}

		@Override
		public void run() {
			try {
				while (!stopped) {
					// Pulse the splash image while login is in progress
					if (activity.loginInProgress) {
						// The pulse is restarted only when it has never started or has ended, so a
						// running pulse is not cut off on each tick.
						if (!pulseAnimation.hasStarted() || pulseAnimation.hasEnded()) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									activity.findViewById(R.id.splash_image).startAnimation(
											pulseAnimation);
								}
							});

						}
					}

					// Detect change of status message
					if (!activity.statusMessage.equals(lastStatusMessage)) {
						// Recorded on this thread before posting, so the next poll does not post
						// the same change again. The end listener reads the field when the
						// fade-out finishes, so a newer message set in between is the one shown.
						lastStatusMessage = activity.statusMessage;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The listener is attached in the same UI-thread task, before any
								// animation frame runs. When the fade-out ends, it swaps in the
								// text and fades it back in.
								splashText.startAnimation(fadeOutAnimation);
									// Listen for the fadeout animation to finish
									fadeOutAnimation
											.setAnimationListener(new Animation.AnimationListener() {
												@Override
												public void onAnimationStart(Animation animation) {
												}

												@Override
												public void onAnimationRepeat(Animation animation) {
												}

												@Override
												public void onAnimationEnd(Animation animation) {
													splashText.setText(lastStatusMessage);
													splashText.startAnimation(fadeInAnimation);
												}
											});
							}
						});

					}
					// With a 500 ms poll, a status change reaches the screen up to half a second
					// later.
					sleep(500);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets the enabled state of each direct child of the login container. A TextInputLayout also
	 * has its first child switched. performLogin and the skip button disable the inputs, and a
	 * failed login enables them again.
	 */
	final void setLoginInputsEnabled(boolean enabled) {
		RelativeLayout loginContainer = (RelativeLayout) findViewById(R.id.login_container);
		for (int i = 0; i < loginContainer.getChildCount(); i++) {
			View view = loginContainer.getChildAt(i);
			if (view instanceof TextInputLayout) {
				((TextInputLayout)view).getChildAt(0).setEnabled(enabled);
			}
			view.setEnabled(enabled);
		}
	}

	/**
	 * Must run on the UI thread and only after statusMessage has a value.
	 */
	private void startSplashThread() {
		splashThread = new SplashTextThread(this);
		splashThread.start();
	}

	/**
	 * Reached after the licence and asset steps. The form is shown only when sync is allowed and
	 * the config does not request a login skip; otherwise the main activity opens at once.
	 */
	private void setupLoginScreen() {

		// Do not show login screen if sync is not allowed or login skip is requested
		if (UserDataStore.isSyncAllowed(this) && !XaverApplication.getConfig().loginConfig.skipLogin) {
			
			// Setup login view
			final RelativeLayout loginContainer = (RelativeLayout) findViewById(R.id.login_container);
			loginContainer.setVisibility(View.VISIBLE);
			// Fades the container from fully transparent to opaque over 200 ms.
			ObjectAnimator loginContainerAnim = ObjectAnimator.ofFloat(loginContainer, "alpha", 0f, 1f);
			loginContainerAnim.setDuration(200).setStartDelay(0);
			loginContainerAnim.start();
			loginContainerAnim = ObjectAnimator.ofFloat(loginContainer, "alpha", 0f, 1f);
			loginContainerAnim.setDuration(200).setStartDelay(0);
			loginContainerAnim.start();
			
			
			// Stores the typed credentials in UserDataStore before calling performLogin. The
			// keyboard Done action set up in onCreate does the same steps.
			final Button loginButton = (Button) findViewById(R.id.login_button);
			loginButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					EditText username = (EditText) findViewById(R.id.login_input_username);
					EditText password = (EditText) findViewById(R.id.login_input_password);
					String login = username.getText().toString();
					String pass = password.getText().toString();
					AppUtils.hideKeyboard(LoginSplashActivity.this);

					// save data to db
					UserDataStore.setValue("login", login);
					UserDataStore.setValue("password", pass);

					performLogin();
				}
			});

			final Button skipLoginButton = (Button) findViewById(R.id.login_skip_button);
			skipLoginButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					// Skipping disables the inputs, sets the application's loading flag and opens
					// the main activity without a login.
					setLoginInputsEnabled(false);
					((XaverApplication) getApplication()).loading = true;
					openMainActivity();
				}
			});

			TextView forgotPassword = (TextView) findViewById(R.id.forgot_password);
			forgotPassword.setOnClickListener(new TextView.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppUtils.openInBrowser(LoginSplashActivity.this, Uri.parse(XaverApplication
							.getConfig().appConfig.forgotPasswordUrl));
				}
			});

			// Handle save login data switch
			CheckBox saveLoginData = (CheckBox) findViewById(R.id.save_login_data);
			// The listener is registered before setChecked, so restoring a stored true value fires
			// it once and writes the same value back.
			saveLoginData
					.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton checkbox, boolean checked) {
							// Save current state
							XaverApplication.preferences.edit()
									.putBoolean("pref_save_logindata", checked).commit();
						}
					});
			saveLoginData.setChecked(XaverApplication.preferences.getBoolean("pref_save_logindata",
					false));

			// Hide skip login button for devices which have not had a successful
			// login yet
			if (!UserDataStore.getBoolean("userHasAlreadyLoggedIn")) {
				skipLoginButton.setVisibility(View.GONE);
			}

			EditText login = (EditText) findViewById(R.id.login_input_username);
			// On any focus change, gained or lost, the scroll view moves to the login button's Y
			// position, keeping the button in view.
			login.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					ScrollView loginScrollView = (ScrollView) findViewById(R.id.login_scrollview);
					loginScrollView.scrollTo(0,(int) loginButton.getY());
				}
			});
			// Prefills the username with the last stored login.
			login.setText(UserDataStore.getValue("login"));

			EditText password = (EditText) findViewById(R.id.login_input_password);
			password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					ScrollView loginScrollView = (ScrollView) findViewById(R.id.login_scrollview);
					loginScrollView.scrollTo(0,(int) loginButton.getY());
				}
			});
			// Reset here, and performLogin sets it to true again when an auto-login starts.
			loginInProgress = false;
			statusMessage = getString(R.string.please_login);

			// Try to auto login
			if (UserDataStore.isLoginSaved()) {
				performLogin();
				// Runs after performLogin has set check_user_data, so it replaces that text. An
				// auto-login therefore shows do_auto_login until the task result arrives.
				statusMessage = getString(R.string.do_auto_login);
			}
		} else {
			if (XaverApplication.getConfig().loginConfig.skipLogin) {
				// as the skip button does: MainActivity.onStart must not send back to the login
				((XaverApplication) getApplication()).loading = true;
			}
			openMainActivity();
		}

	}

	/**
	 * Disables the inputs, starts LoginTask on the thread pool, and marks a login as running.
	 * onPostExecute runs later on the UI thread. State 1 opens the main activity; any other state
	 * enables the inputs again, stops the pulse and turns the result into statusMessage.
	 */
	final void performLogin() {
		setLoginInputsEnabled(false);
		// starts the login task
		new LoginTask(this, 0) {
			@Override
			protected void onPostExecute(Object param) {
				if (result.state == 1) {
					// login successful: open main activity
					openMainActivity();
				} else {
					setLoginInputsEnabled(true);
					loginInProgress = false;
					String message;
					// State 3 appends the exception in brackets. State 4 maps the HTTP code, so
					// for example 403 gives the unknown_error text plus " (Code: 403)". Any other
					// state uses result.message, or appends loginState when that message is null.
					switch (result.state) {
						case 3:
							message = LoginSplashActivity.this.getString(R.string.internal_error_occured)
									+ "\n(" + result.exception + ")";
							break;
						case 4:
							// Map the HTTP response code to a message
							if (result.httpCode == 404) {
								message = LoginSplashActivity.this.getString(R.string.please_check_login_data);
							} else if (result.httpCode == 500) {
								message = LoginSplashActivity.this.getString(R.string.internal_error_occured);
							} else if (result.httpCode == 200) {
								// For HTTP 200 with a non-success state, the server's own message
								// is shown.
								message = result.message;
							} else {
								message = LoginSplashActivity.this.getString(R.string.unknown_error)
										+ " (Code: " + result.httpCode + ")";
							}
							break;
						default:
							if (result.message != null) {
								message = result.message;
							} else {
								message = LoginSplashActivity.this.getString(R.string.unknown_error)
										+ ", loginState=" + result.state;
							}
							break;
					}
					statusMessage = message;
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// Runs right after the task is queued and before its onPostExecute, which is posted to the
		// UI thread later, so the final result message is never overwritten by these lines.
		loginInProgress = true;
		statusMessage = getString(R.string.check_user_data);
	}

	/**
	 * When licence checking is on and the "licenseChecked" preference is unset, it shows dialog
	 * 100 and starts an access check. A result of 256 stores the flag, so later starts skip the
	 * check, and then continues to startAppUpdates. Other results only reach super.handleResult.
	 * With checking off or already passed, it goes straight to startAppUpdates.
	 */
	public final void checkLicense() {
		if (XaverApplication.getConfig().loginConfig.licenseCheckEnabled) {
			boolean mustCheckLicense = !XaverApplication.preferences.getBoolean("licenseChecked",
					false);
			if (mustCheckLicense) {
				licenseHelper = new at.welrefen.lindeonline.util.LicenseChecker(
						LoginSplashActivity.this) {
					@Override
					public void handleResult(int result) {
						super.handleResult(result);
						if (result == 256) {
							XaverApplication.preferences.edit().putBoolean("licenseChecked", true).commit();
							startAppUpdates();
						}
					}
				};
				licenseHelper.activity.showDialog(100);
				licenseHelper.checker.checkAccess(licenseHelper.callback);

			} else {
				startAppUpdates();
			}
		} else {
			startAppUpdates();
		}
	}

	/**
	 * Managed dialogs of the licence check (util/LicenseChecker): 100 while checking, 102 not
	 * licensed, 103 application error (bundle key "applicationError"), 104 retry.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Shared by dialogs 102, 103 and 104, where quitting finishes the activity.
		DialogInterface.OnClickListener quit = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
		switch (id) {
			case 100:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.license_checking));
				progressDialog.setIndeterminate(true);
				// Not cancelable, so the progress dialog cannot be dismissed while the check runs.
				progressDialog.setCancelable(false);
				return progressDialog;
			case 102:
				return new AlertDialog.Builder(this).setMessage(R.string.license_not_licensed)
						.setCancelable(false).setPositiveButton(R.string.license_quit_button, quit).create();
			case 103:
				// the message names the error, set in onPrepareDialog
				return new AlertDialog.Builder(this).setMessage(getString(R.string.license_application_error, ""))
						.setCancelable(false).setPositiveButton(R.string.license_quit_button, quit).create();
			case 104:
				return new AlertDialog.Builder(this).setMessage(R.string.license_retry).setCancelable(false)
						.setPositiveButton(R.string.license_retry_button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Repeats the same two calls as checkLicense, using the stored
								// licenseHelper.
								licenseHelper.activity.showDialog(100);
								licenseHelper.checker.checkAccess(licenseHelper.callback);
							}
						}).setNegativeButton(R.string.license_quit_button, quit).create();
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		// Only with a bundle. Showing 103 without one keeps the message built with an empty
		// argument.
		if (id == 103 && args != null) {
			((AlertDialog) dialog).setMessage(getString(R.string.license_application_error, args.getString("applicationError")));
		}
	}

	/**
	 * When an upgrade is needed, assets are copied on a named background thread and the result is
	 * handled back on the UI thread. Otherwise it saves the framework version and goes straight to
	 * setupLoginScreen.
	 */
	public final void startAppUpdates() {
		if (XaverApplication.needsVersionUpgrade()) {
			// copy files to SD card
			new Thread("DoAppUpdatesThread") {
				@Override
				public void run() {

					final boolean copied = XaverApplication.copyAssetsIfNeeded(LoginSplashActivity.this);
					
					runOnUiThread(new Runnable() {
						public void run() {
							// On a failed copy, the pulse stops and the copy error is shown. The
							// chain halts here and no login screen appears.
							if (!copied) {
								statusMessage = LoginSplashActivity.this
										.getString(R.string.could_not_copy_data_to_sd_card);
								loginInProgress = false;
							} else {
								// Update index
								if (XaverApplication.getConfig().appConfig.updatePolicy.equals("never")) {
									LexikonIndex.rebuild(false);
								}

								setupLoginScreen();
							}
						}
					});
				}
			}.start();
		} else {
			XaverApplication.saveFrameworkVersion();
			setupLoginScreen();
		}
	}

	@Override
	public void finish() {
		super.finish();
	}
	
	/**
	 * In kiosk mode it starts the kiosk build and the application's init thread. It then clears
	 * loginInProgress, starts MainActivity and finishes this activity, so Back does not return
	 * here.
	 */
	public final void openMainActivity() {
		// If we are running in kiosk mode, build the kiosk data first
		if (KioskBuilder.isKioskEnabled()) {
			
			KioskBuilder.buildInBackground();
			
			// Download product data
			final XaverApplication app = (XaverApplication) getApplication();
			// The application-wide field means a second call reuses the existing thread instead of
			// starting another.
			if (app.initThread == null) {
				app.initThread = new ApplicationInitThread(app, "DownloadKioskProductFilesThread");
				app.initThread.start();
			}
		}
		
		loginInProgress = false;
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.login_dialog_with_splash);
		
		// While the update service runs, login is skipped entirely. startActivities puts the
		// update controller on top of MainActivity, and this activity finishes.
		if (XaverApplication.isUpdateServiceRunning(this)) {
			Intent main = new Intent(this, MainActivity.class);
			Intent update = new Intent(this, UpdateManagerController.class).putExtras(UpdateManagerService.startIntent);
			startActivities(new Intent[]{main, update});
			finish();
		} else {
			// hide login container
			final RelativeLayout loginContainer = (RelativeLayout) findViewById(R.id.login_container);
			// Hidden until setupLoginScreen fades it in.
			loginContainer.setVisibility(View.GONE);
			
			// handle enter keypress
			EditText etPassword = (EditText) findViewById(R.id.login_input_password);
			etPassword.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
					// The Done action repeats the login button's steps and consumes the event;
					// other actions return false.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						EditText username = (EditText) findViewById(R.id.login_input_username);
						EditText password = (EditText) findViewById(R.id.login_input_password);
						String login = username.getText().toString();
						String pass = password.getText().toString();
						AppUtils.hideKeyboard(LoginSplashActivity.this);
						// save data to db
						UserDataStore.setValue("login", login);
						UserDataStore.setValue("password", pass);
						performLogin();
						return true;
					}
					return false;
				}
			});
			
			// Defaults to LOGIN when there are no extras or no COMMAND key. A command other than
			// RESET or LOGIN starts nothing further.
			String command = "LOGIN";
			if (getIntent().getExtras() != null) {
				command = getIntent().getExtras().getString("COMMAND", "LOGIN");
			}
	
			// Show loading text
			if (command.equals("RESET")) {
				// statusMessage is set before startSplashThread because the first poll calls
				// equals on it.
				loginInProgress = true;
				statusMessage = getString(R.string.app_is_resetting);
				startSplashThread();
				// Reset data and restart in login mode
				new RestartAppTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	
			} else if (command.equals("LOGIN")) {
				loginInProgress = true;
				statusMessage = getString(R.string.copying_sd_files);
				startSplashThread();
				// check if SDCard is readable
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					statusMessage = getString(R.string.sd_card_not_available,
							Environment.getExternalStorageState());
					loginInProgress = false;
				} else {
					// check config
					if (XaverApplication.getConfig() != null) {
						checkLicense();
					} else {
						// kill this activity
						finish();
					}
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the licence checker's resources.
		if (licenseHelper != null) {
			licenseHelper.checker.onDestroy();
		}
		if (splashThread != null) {
			splashThread.stopped = true;
		}
	}

	/**
	 * Resets the app data off the UI thread, schedules this activity to start again by alarm, and
	 * ends the process with System.exit.
	 */
	private final class RestartAppTask extends AsyncTask {
		
		private Context context;

		public RestartAppTask(Context context) {
			super();
			this.context = context;
		}

		@Override
		protected Object doInBackground(Object... params) {
			XaverApplication.resetAppData(context);
			final int PENDING_INTENT_ID = 123456;

			// Close the app and start it again.
			Intent restartIntent = new Intent(context, LoginSplashActivity.class);
			// FLAG_CANCEL_CURRENT cancels any pending intent with the same request code before
			// creating the new one.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, PENDING_INTENT_ID,
					restartIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			// Notify alarm manager to restart the app soon.
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Fires about 100 ms after now on the wall clock. An RTC alarm does not wake a
			// sleeping device.
			alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);

			// Kill app
			System.exit(0);
			return null;
		}

		@Override
		protected void onPostExecute(Object param) {
			// Continues with checkLicense, the same startup chain the LOGIN command runs.
			checkLicense();
		}
	}

}
