/*
 * Stand-in for com.google.android.vending.licensing.LicenseCheckerCallback (Google Play
 * licensing), which no package registry serves. It holds only the answers the app handles.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

	/** Access is allowed; reason is a Policy code. */
	void allow(int reason);

	/** Access is refused; reason is a Policy code. */
	void dontAllow(int reason);

	/** The check could not be made; errorCode names the fault. */
	void applicationError(int errorCode);
}
