/*
 * This service fetches a push message from the server and posts it as a system notification each
 * time it is started. Each start spawns a worker thread that sends {"Action":"GetPush"} through
 * ProcessNewsData and hands the raw reply to a handler as message 1. The handler parses the
 * reply's Type and Message fields and passes them on. Whether a notification appears depends on
 * two switches kept in the "itshidai" preferences, and tapping it opens MainActivity.
 */
package com.Cyvilix.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.jalveto.activity.R;
import com.jalveto.data.ProcessNewsData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyService extends Service {
	
	/**
	 * This handler is created in a field initializer, so it binds to the looper of the thread that
	 * constructs the service. Parsing and notifying therefore run there rather than on the worker
	 * thread.
	 */
	private Handler mhandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:{
				String logString = (String)msg.obj;				
				// A null or empty reply shows nothing. A reply missing the Type or Message key
				// throws JSONException, which is only logged.
				if(logString != null && logString.length() != 0){
					JSONObject json;
					try {
						json = new JSONObject(logString);
						String type = json.getString("Type");
						String message = json.getString("Message");
						
						showNotifycation(type, message);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}	
				}
				break;
			}
			}
		}
		
		
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service can only be started.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	private void getMessageFromPush(){

		new Thread(){

			@Override
			public void run() {
				super.run();				

				List<Map<String, String>> data = new ArrayList<Map<String, String>>();
				JSONObject dataInfojsoncotent;
				try {
					dataInfojsoncotent = new JSONObject();
					dataInfojsoncotent.put("Action", "GetPush");	
					ProcessNewsData processnewsdata = new ProcessNewsData(MyService.this);
					String logString = processnewsdata.processPushData(dataInfojsoncotent);
					
					Message m = new Message();
					m.obj = logString;
					m.what = 1;
					mhandler.sendMessage(m);
					
				} catch (JSONException e1) {
					e1.printStackTrace();
				}				
			}

		}.start();

	}
	
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		getMessageFromPush();
	}
	
	private void showNotifycation(String type,String message){
		
		SharedPreferences shp= this.getSharedPreferences("itshidai", Context.MODE_PRIVATE);
		// Both switches default to true, so notifications stay on until the user turns them off.
		boolean bzazhi = shp.getBoolean("zazhi", true);
		boolean bnews = shp.getBoolean("news", true);
		
		// Type "1" is gated by zazhi and type "2" by news. Any other type, or a type whose switch
		// is off, shows nothing.
		if(("1".equals(type) || "2".equals(type)) && ("1".equals(type) && bzazhi || "2".equals(type) && bnews)){
			
			Notification notification = new Notification();
			NotificationManager notificationManager = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);
			notification.icon =  R.drawable.icon_a114;
			notification.flags=Notification.FLAG_AUTO_CANCEL;
			Context mContext = getApplicationContext();
			Intent appIntent = new Intent();
			appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			appIntent.setComponent(new ComponentName(this.getPackageName(), "com.jalveto.activity.MainActivity"));
			appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent intent3 = PendingIntent.getActivity(mContext, 0,appIntent, 0);
			notification.tickerText = message;
			notification.setLatestEventInfo(getApplicationContext(), "IT时代周刊", message, intent3);
			Object object = new Object();
			// A fresh object's hash code serves as the id, so successive notifications usually get
			// different ids and stack instead of replacing each other.
			notificationManager.notify(object.hashCode(), notification);
		}
				
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
