package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics SDK's StatService: the app only reports events, which are logged here
 * instead of being sent to the analytics service.
 */
public class StatService {

	public static void onEvent(Context context, String eventId, String label, int count) {
		Log.i("StatService", eventId + " " + label + " " + count);
	}
}
