/*
 * Stand-in for com.google.android.gms.common.GoogleApiAvailability (Google Play services), which
 * no package registry serves. It holds only what the app calls. The stand-in always reports the
 * services as available (0 = success).
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	/** 0 = the services are available. */
	public int isGooglePlayServicesAvailable(Context context) {
		return 0;
	}

	/** No error of the stand-in can be resolved by the user. */
	public boolean isUserResolvableError(int errorCode) {
		return false;
	}

	/** A plain dialog naming the error code. */
	public Dialog getErrorDialog(Activity activity, int errorCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services: " + errorCode)
				.create();
	}
}
