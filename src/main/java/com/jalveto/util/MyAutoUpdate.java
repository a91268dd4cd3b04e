/*
 * Downloads one file on a background thread into a folder on external storage while a custom
 * notification shows its progress, then opens the file with the package installer. The constructor
 * picks the file name from the URL, posts the notification and starts the thread. The thread
 * reports to mhandler on the main thread. mhandler updates the notification's RemoteViews, then on
 * success cancels it and launches the install intent, or on failure cancels it and shows a toast.
 */
package com.jalveto.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.jalveto.activity.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a package into the SD card folder GlobalVar.CACHEFILE with a progress notification,
 * then asks the system to install it.
 */
public class MyAutoUpdate {
	/**
	 * Fixed id: every instance posts, updates and cancels the same notification slot.
	 */
	private static final int NOTIFY_ID = 0x1234;
	private Context context;
	private String url;
	private String title;
	private File file;
	private Notification notification;
	private NotificationManager notificationManager;

	/**
	 * what 1: progress in arg1; what 2: done; what 3: failed.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				notification.contentView.setTextViewText(R.id.notificationPercent, msg.arg1 + "%");
				notification.contentView.setProgressBar(R.id.notificationProgress, 100, msg.arg1, false);
				notificationManager.notify(NOTIFY_ID, notification);
				break;
			case 2:
				notificationManager.cancel(NOTIFY_ID);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				// Needed because the context need not be an Activity.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
				break;
			case 3:
				notificationManager.cancel(NOTIFY_ID);
				Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	public MyAutoUpdate(Context context, String url, String title) {
		this.context = context;
		this.url = url;
		this.title = title;
		File dir = new File(Environment.getExternalStorageDirectory(), GlobalVar.CACHEFILE);
		dir.mkdirs();
		// The file name is the URL's last path segment, e.g. ".../files/app.apk" gives "app.apk";
		// an existing file with that name is overwritten.
		file = new File(dir, url.substring(url.lastIndexOf('/') + 1));
		createNotification();
		download();
	}

	private void createNotification() {
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = R.drawable.icon;
		notification.tickerText = title;
		notification.contentView = new RemoteViews(context.getPackageName(), R.layout.notification_update);
		notification.contentView.setTextViewText(R.id.notificationTitle, title);
		notification.contentView.setTextViewText(R.id.notificationPercent, "0%");
		notification.contentView.setProgressBar(R.id.notificationProgress, 100, 0, false);
		notification.contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
		notificationManager.notify(NOTIFY_ID, notification);
	}

	private void download() {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// -1 when the server sends no length; the percent then stays 0 until the end.
					int total = conn.getContentLength();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buf = new byte[4096];
					int n, done = 0, shown = -1;
					while ((n = is.read(buf)) != -1) {
						fos.write(buf, 0, n);
						done += n;
						// Multiplies in long so large files do not overflow, e.g. 30 MB done of
						// 100 MB gives 30.
						int percent = total > 0 ? (int) (done * 100L / total) : 0;
						// Posts only when the whole percent changes, so at most about 101 progress
						// messages are sent, not one for every 4 KB read.
						if (percent != shown) {
							shown = percent;
							mhandler.obtainMessage(1, percent, 0).sendToTarget();
						}
					}
					fos.close();
					is.close();
					mhandler.sendEmptyMessage(2);
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, from creating the file to reading, ends here and removes the
					// notification through message 3.
					mhandler.sendEmptyMessage(3);
				}
			}
		}.start();
	}
}
