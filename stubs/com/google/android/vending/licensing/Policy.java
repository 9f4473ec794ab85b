/*
 * Stand-in for com.google.android.vending.licensing.Policy (Google Play licensing), which no
 * package registry serves. It holds only what the stand-in checker answers with.
 */
package com.google.android.vending.licensing;

public interface Policy {

	/** The answer for an app that is not licensed. */
	int NOT_LICENSED = 561;
}
