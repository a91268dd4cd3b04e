/*
 * When the device finishes booting, this schedules MyService to be started by a repeating wake-up
 * alarm every five minutes.
 */
package com.Cyvilix.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.Cyvilix.service.MyService;

public class MyBroadcast extends BroadcastReceiver{
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Intent i = new Intent(context, MyService.class);
		PendingIntent mAlarmSender = PendingIntent.getService(context, 0, i, 0);
		if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")){
			// The first trigger is the current elapsed time, so the service starts at once. The
			// interval 5 * 60 * 1000 is 300000 ms.
			long firstime = SystemClock.elapsedRealtime();
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			//取消闹钟
			am.cancel(mAlarmSender);
			//使用电子钟
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					firstime, 5 * 60 * 1000, mAlarmSender);
		}
	}
	

}
