/*
 * Stand-in for com.google.android.vending.licensing.ServerManagedPolicy (Google Play licensing),
 * which no package registry serves. The app only constructs it and hands it to the checker; the
 * stand-in keeps no licence state, so nothing can be cached as licensed.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

	public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
	}
}
