/*
 * Stand-in for com.google.android.vending.licensing.AESObfuscator (Google Play licensing), which
 * no package registry serves. The app only constructs it and hands it to the policy; the
 * stand-in keeps and encrypts nothing.
 */
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
