/*
 * Stand-in for com.google.android.vending.licensing.LicenseChecker (Google Play licensing), which
 * no package registry serves. It ALWAYS refuses: checkAccess answers dontAllow(NOT_LICENSED) on
 * the main thread. There is no key, setting or path that lets a check pass.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

	private final Handler handler = new Handler(Looper.getMainLooper());

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	/** Answers the callback, later on the main thread: always not licensed. */
	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.dontAllow(Policy.NOT_LICENSED);
			}
		});
	}

	/** Drops an answer not yet given. */
	public synchronized void onDestroy() {
		handler.removeCallbacksAndMessages(null);
	}
}
