/*
 * Stand-in for com.google.android.vending.licensing.Obfuscator (Google Play licensing), which no
 * package registry serves. The app only hands one to the policy; it has no members the app calls.
 */
package com.google.android.vending.licensing;

public interface Obfuscator {
}
