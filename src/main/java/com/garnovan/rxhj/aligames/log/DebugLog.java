/*
 * Sends debug messages to Android's log only while a static switch, off by default, is enabled.
 */
package com.garnovan.rxhj.aligames.log;

import android.util.Log;

public class DebugLog {
	private static boolean debugEnabled = false;

    public static boolean setDebugEnabled(boolean enabled) {
		// Returns the value just stored.
		return debugEnabled = enabled;
	}

    public static void logDebug(String tag, String msg) {
		if(debugEnabled) {
			// Concatenating "" turns a null msg into the text "null".
			Log.d(tag, msg + "");
		}
	}
}
