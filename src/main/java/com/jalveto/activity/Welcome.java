/*
 * Splash screen that opens the next screen only after two completion signals and at least 3
 * seconds. It points the image cache at external storage and, one second in, shows a welcome image
 * whose address was cached by an earlier header-title fetch. With a network it fetches header
 * titles, checks for an app update and schedules a repeating alarm that starts MyService; the
 * title fetch and the update path each send one message 1. Offline, the counter is preset so a
 * single message 1 is enough.
 */
package com.jalveto.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.Cyvilix.service.MyService;
import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.jalveto.data.ProcessNewsData;
import com.jalveto.util.MyAutoUpdate;
import com.jalveto.util.NetUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Welcome extends BaseActivity {
	private SharedPreferences shp;
	
	/**
	 * Counts message-1 signals; navigation needs count >= 2, one from the title fetch and one from
	 * the update path.
	 */
	private int count=0;
	private AQuery aq;
	private ImageView layout;

	/**
	 * Start time used to enforce the 3-second minimum display.
	 */
	private long starttime=0;
	private long Endtime=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		layout = (ImageView)findViewById(R.id.iv_welcome);
		aq =new AQuery(this);
		//使用aq进行缓存
		File ext = Environment.getExternalStorageDirectory();
		File cacheDir = new File(ext,"itshidai/cache");
		AQUtility.setCacheDir(cacheDir);
		shp = getSharedPreferences("itshidai", Context.MODE_PRIVATE);
		// Message 5 loads the welcome image after a delay of 1000 ms.
		mhandler.sendEmptyMessageDelayed(5, 1000);//1秒钟后显示欢迎图
	
		starttime=System.currentTimeMillis();
		if (!NetUtil.isNetworkAvailable(this)) {
			// Presetting 2 means the next message 1 raises it to 3, which already meets the
			// threshold.
			count=2;
			mhandler.sendEmptyMessage(1);
			Toast.makeText(this, "网络不可用", Toast.LENGTH_SHORT).show();
			return;
		}
		GetHeardtitleData();
	    checkappupdata();
	    getPushMessage();
		
	}
	
	
	//消息推送获取消息方法
	private void getPushMessage() {
		//每隔5分钟刷新一次
		AlarmManager am =(AlarmManager)getSystemService(ALARM_SERVICE);
		PendingIntent mAlarmSender = PendingIntent.getService(this,
	            0,new Intent(this,MyService.class),0);
		long firstTime = SystemClock.elapsedRealtime();
		// Cancelling the matching PendingIntent first keeps a single schedule across launches; the
		// first run is immediate and the interval is 300*1000 ms, i.e. 5 minutes.
		am.cancel(mAlarmSender);
		am =(AlarmManager)getSystemService(ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
				firstTime, 300*1000, mAlarmSender);	
	}


	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Redelivered delayed messages also increment, which is harmless because the check
				// is >= 2.
				count++;
				if (count >= 2) {
					Endtime=System.currentTimeMillis();
					long time = Endtime-starttime;
					// Example: both signals done after 1200 ms gives time 1200, so message 1 is
					// re-sent after 1800 ms; on that delivery count is 3 and time is about 3000,
					// so navigation proceeds.
					if (time<3000) {
						mhandler.sendEmptyMessageDelayed(1, 3000-time);//最少停留3秒钟
						return;
					}
					
					Intent i;
					// Goes to the guide screen while firststart is true or absent, otherwise to
					// the main screen.
					if (shp.getBoolean("firststart", true)) {//引导页面
					i = new Intent(Welcome.this, InductActivity.class);
					}else{
						i = new Intent(Welcome.this,MainActivity.class);
					}
					i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
					// Finishing removes the splash from the back stack.
					finish();
				}
				break;
			case 4://检查更新结果
				String link = (String) msg.obj;
				System.out.println(link);
				// Null or empty link means no update, so it counts as this path's completion
				// signal.
				if (link == null) {
					mhandler.sendEmptyMessage(1);
					return;
				}
				if (link.length()==0) {
					mhandler.sendEmptyMessage(1);
					return;
				}
				// The dialog's buttons send message 1 themselves, so navigation waits for the
				// user's choice.
				updatadilog(link);
				break;
			case 5 ://显示欢迎图
			    String loadingpic = shp.getString("loadpic", ""); 
			   Log.i("Welcome", "loadingpic:"+loadingpic);
			    // Empty until savecache has stored a URL; AQuery loads it with memory cache off
			    // and file cache on.
			    if (loadingpic.length()!=0) {
			    	Animation animation = AnimationUtils.loadAnimation(Welcome.this, R.anim.anim_set);
			    	layout.setAnimation(animation);
					aq.id(layout).image(loadingpic, false, true).animate(animation);
				}
				break;
			default:
				break;
			}
		}
	};
	
	
	/*检验新的APpupdata*/
	private void checkappupdata() {
		new Thread(){
			@Override
			public void run() {
				super.run();
				try {
					JSONObject dataInfojsoncotent = new JSONObject();
					dataInfojsoncotent.put("Action", "CheckIfHaveNew");
					ProcessNewsData processnewsdata = new ProcessNewsData(Welcome.this);
					String result = processnewsdata
							.CheckappUpdata(dataInfojsoncotent);
					System.out.println("========="+result);
					Message msg = new Message();
					msg.what = 4;
					msg.obj = result;
					mhandler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					// Still signals completion so the splash cannot wait forever on this path.
					mhandler.sendEmptyMessage(1);
				}
			}
		}.start();
	
	}
	
	private void updatadilog(final String link){
		new AlertDialog.Builder(this).setTitle("更新提示")
		.setMessage("发现有新的版本，是否需要更新？")
		.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new MyAutoUpdate(Welcome.this, link, "正在下载晨光资讯应用");
				mhandler.sendEmptyMessage(1);
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mhandler.sendEmptyMessage(1);
			}
		}).show();
		
		
	}

	/**
	 * Null or empty responses are ignored so a failed fetch keeps the previous cache.
	 */
	private void savecache(String newslist) {
		if (newslist == null) {
			return;
		}
		if (newslist.length()==0) {
			return;
		}
		SharedPreferences.Editor edit = shp.edit();
		if (newslist != null) {
			edit.putString("Heardtitles", newslist);
		}
		edit.commit();
		try {
			// Pulls Data.Loading as the welcome-image URL for message 5; if parsing fails the raw
			// titles stay saved and loadpic keeps its old value.
			JSONObject js = new JSONObject(newslist);
			JSONObject Data = js.getJSONObject("Data");
			String loadingpic_url = Data.getString("Loading");
			edit.putString("loadpic", loadingpic_url).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void GetHeardtitleData() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					JSONObject dataInfojsoncotent = new JSONObject();
					dataInfojsoncotent.put("Action", "NewsItemList");
					ProcessNewsData processnewsdata = new ProcessNewsData(Welcome.this);
					String result = processnewsdata.getHeradtiltes(dataInfojsoncotent);
					System.out.println("result=========info=======" + result);
					// Message 1 follows whether or not the result was usable.
					savecache(result);
					mhandler.sendEmptyMessage(1);
				} catch (JSONException e) {
					e.printStackTrace();
					mhandler.sendEmptyMessage(1);
				}
			}
		}.start();
	}

	



}
