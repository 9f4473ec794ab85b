/*
 * Stand-in for com.google.android.gms.iid.InstanceID (Google Play services push), which no
 * package registry serves. It holds only what the app uses: getInstance and getToken. The token
 * is made locally from the app's package, the sender id and the scope; nothing goes over the
 * network.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class InstanceID {

	private final String packageName;

	private InstanceID(Context context) {
		this.packageName = context.getPackageName();
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	/** Returns the token for the sender and scope; the same inputs give the same token. */
	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		String source = packageName + ":" + authorizedEntity + ":" + scope;
		return UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString();
	}
}
