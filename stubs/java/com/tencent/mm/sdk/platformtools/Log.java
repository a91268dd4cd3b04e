package com.tencent.mm.sdk.platformtools;

/**
 * Stand-in for the messaging SDK's log helper: writes through android.util.Log.
 */
public class Log {

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}
}
