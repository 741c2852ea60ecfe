/*
 * Library-wide logging switch, set off, and the tag for log lines.
 */
package com.zalmevia.ampslib;

public class DMOConstants {
	public static final boolean DEBUG_LOGGING = false;
	public static final String TAG = "DMOAssetManager";
}
