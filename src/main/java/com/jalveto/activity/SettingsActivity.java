/*
 * A settings screen backed by the "itshidai" SharedPreferences file. From here the user edits
 * preferences, opens other screens, starts an offline download, clears the WebView and SD-card
 * caches, and checks for an app update. onCreate binds the views and checkbox listeners, and each
 * listener commits its change at once. onResume rereads font size, nickname and the push flags, so
 * changes made on other screens appear on return. The update check runs on a worker thread, which
 * posts its result as message 4. The handler then closes the waiting dialog and either reports the
 * outcome or offers the download.
 */
package com.jalveto.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.CacheManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalveto.data.ProcessNewsData;
import com.jalveto.download.DownWebHtml;
import com.jalveto.util.MyAutoUpdate;
import com.jalveto.util.NetUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends BaseActivity {
	private EditText et01;
	private TextView showtxsize;
	private CheckBox ckzazhipush, cknewspush;
	private CheckBox ckpic;
	private SharedPreferences shp;
	/**
	 * First holds the "checking" dialog and, once a new version is found, the update prompt. The
	 * handler cancels whichever one it holds.
	 */
	private AlertDialog appupdatedialog;
	private ProgressBar pb;
	private TextView downloadtiptv;
	private ImageButton ibt_downloaddel;
	private String[] str;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("MyTag", "--------SettingsActivity-onCreate-------");
		setContentView(R.layout.settingnew);
		et01 = (EditText) findViewById(R.id.et_setting01);
		showtxsize = (TextView) findViewById(R.id.tv_setting_showtxsize);
		ckpic = (CheckBox) findViewById(R.id.ck_setting_pic);
		ckzazhipush = (CheckBox) findViewById(R.id.cb_setting_zazhipush);
		cknewspush = (CheckBox) findViewById(R.id.cb_setting_newspush);
		pb = (ProgressBar) findViewById(R.id.pb_setting_download);
		downloadtiptv = (TextView) findViewById(R.id.tv_setting_downloadtip);
		ibt_downloaddel = (ImageButton) findViewById(R.id.ibt_setting_downloaddel);
		// Every preference read and write in this class goes through this one file.
		shp = getSharedPreferences("itshidai", MODE_PRIVATE);
		// 设置昵称
		String nicknamestr = shp.getString("nickname", "匿名用户");
		// When no nickname is saved, the default anonymous-user text is shown.
		et01.setText(nicknamestr);
		setlisten();
	}

	

	// 监听
	private void setlisten() {
		ckpic
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// showpic is stored inverted: a checked box means pictures are hidden.
						// setSizeText reads it back with the same inversion, so checking the box
						// saves showpic=false and the box shows checked again.
						shp.edit().putBoolean("showpic", !isChecked).commit();
					}
				});
		ckzazhipush
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// commit writes the preference synchronously before the listener returns.
						shp.edit().putBoolean("zazhi", isChecked).commit();
					}
				});
		cknewspush
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						shp.edit().putBoolean("news", isChecked).commit();
					}
				});
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("MyTag", "--------SettingsActivity-onResume-------");
		// 设置字体显示
		int txsize = shp.getInt("size", 2);
		// A missing size defaults to 2, which setSizeText shows as 中.
		setSizeText(txsize);
		DownWebHtml.refres(this, pb,
				downloadtiptv, ibt_downloaddel);
		String nicknamestr = shp.getString("nickname", "匿名用户");
		et01.setText(nicknamestr);
		// Both push flags default to true when unset.
		ckzazhipush.setChecked(shp.getBoolean("zazhi", true));
		cknewspush.setChecked(shp.getBoolean("news", true));
	}

	// 显示字体大小
	@SuppressWarnings("unused")
	private void setSizeText(int txsize) {
		// Values 0 to 3 map from largest to smallest. Any other value leaves the label unchanged.
		if (txsize == 0) {
			showtxsize.setText("特大");
		} else if (txsize == 1) {
			showtxsize.setText("大");
		} else if (txsize == 2) {
			showtxsize.setText("中");
		} else if (txsize == 3) {
			showtxsize.setText("小");
		}
		boolean b = shp.getBoolean("showpic", true);
		// setChecked can fire the ckpic listener, which writes back the same showpic value it just
		// read.
		ckpic.setChecked(!b);
	}

	// 点击事件
	public void onClick(View v) {
		// Dispatches by view id. Clicks from views with any other id do nothing.
		switch (v.getId()) {
		case R.id.btn_setting_01:
			startActivity(new Intent(SettingsActivity.this,
					UserloginActivity.class));
			break;
		case R.id.bt_setting_bind:
			startActivity(new Intent(SettingsActivity.this,
					BindShareActivity.class));
			break;
		case R.id.imbt_setting_setsize:
			startActivity(new Intent(SettingsActivity.this,
					ChangeSizeActivity.class));

			break;
		case R.id.btn_setting_download:
			// The progress bar's tag marks a started download. Null means not started, and setting
			// it to "" afterwards stops later taps from starting another download in this
			// instance.
			if (pb.getTag() == null) {
				pb.setVisibility(View.VISIBLE);
				downloadtiptv.setVisibility(View.VISIBLE);
				ibt_downloaddel.setVisibility(View.VISIBLE);
				// 开始下载离线文件
				DownWebHtml.getInstance(this, pb,
						downloadtiptv, ibt_downloaddel);
				pb.setTag("");
			}
			break;
		// 清理缓存
		case R.id.tv_setting_clerdata:
			// The cache clearing below runs synchronously on the UI thread, so this dialog is
			// shown and closed within the same click.
			final AlertDialog clerdatedialog = new AlertDialog.Builder(this).setMessage("正在清除缓存，请稍后...").create();
				clerdatedialog.show();
				// 手动清除WebView缓存文件夹
				File cacheDir = CacheManager.getCacheFileBaseDir();
				Log.i("MyTag", "------dele cache----------");
				// Deletes the directory's direct entries and then the directory itself. The delete
				// results are not checked.
				if(cacheDir != null && cacheDir.exists() && cacheDir.isDirectory()) {
					for(File item : cacheDir.listFiles()) {
					item.delete();
					Log.i("MyTag", "-------item.delete();-----------");
					}
					cacheDir.delete();
					Log.i("MyTag", "-------file.delete();-----------");
				}
				// Removes the WebView databases that belong to this app.
				deleteDatabase("webview.db");
				deleteDatabase("webviewCache.db"); 
				//清空SD卡下的itshidai/cache缓存文件夹
				File sdcardpathfile = Environment.getExternalStorageDirectory();
				// The cache folder path is resolved under external storage.
				File file =new File(sdcardpathfile,"itshidai/cache");
				if(file != null && file.exists() && file.isDirectory()) {
					for(File item : file.listFiles()) {
					item.delete();
					Log.i("MyTag", "-------cacheDir.itemdelete();-----------");
					}
					file.delete();
					Log.i("MyTag", "-------cacheDir.delete();-----------");
				}
					clerdatedialog.cancel();
					clerdatedialog.dismiss();
					Toast.makeText(this, "清理缓存完毕", Toast.LENGTH_SHORT).show();
			break;
		case R.id.bt_setting_appabout:
			startActivity(new Intent(SettingsActivity.this,
					AppAboutActivity.class));
			break;
		case R.id.bt_setting_checkupdata:
			// The dialog is shown before the check starts, so the handler always has a dialog to
			// close when the result arrives.
			appupdatedialog = new AlertDialog.Builder(this).setMessage(
					"正在检查更新，请稍后...").create();
			appupdatedialog.show();
			checkappupdata();
			break;
			
		case R.id.setting_feedbackbt:
			startActivity(new Intent(SettingsActivity.this,
					feedbackActivity.class));
			break;
		case R.id.bt_setting_induct:
			startActivity(new Intent(SettingsActivity.this,
					InductActivity.class));
			break;
		case R.id.bt_setting_apprecomm:
			startActivity(new Intent(SettingsActivity.this,
					AppRecommendActivity.class));
			break;
		}
	}

	// 检查更新
	private void checkappupdata() {
		// Without a network, the dialog is closed at once and no thread is started.
		if (!NetUtil.isNetworkAvailable(this)) {

			Toast.makeText(this, "没有可用的网络,请检查网络连接!", Toast.LENGTH_SHORT)
					.show();
			appupdatedialog.dismiss();
		} else {
			new Thread() {
				public void run() {
					super.run();
					// Only a JSONException is caught, and in that case no message is posted.
					try {
						JSONObject dataInfojsoncotent = new JSONObject();
						dataInfojsoncotent.put("Action", "CheckIfHaveNew");
						ProcessNewsData processnewsdata = new ProcessNewsData(
								SettingsActivity.this);
						String result = processnewsdata
								.CheckappUpdata(dataInfojsoncotent);
						Message msg = new Message();
						msg.what = 4;
						msg.obj = result;
						mhandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	// 请求数据
	private Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 4:
				final String link = (String) msg.obj;
				if (appupdatedialog != null) {
					appupdatedialog.cancel();
					appupdatedialog.dismiss();
				}
				// A null result means the request failed, an empty string means the app is
				// current, and any other string is taken as the download link passed to
				// updatadilog.
				if (link == null) {
					Toast.makeText(SettingsActivity.this, "请求网络失败！",
							Toast.LENGTH_SHORT).show();
				} else if (link.length() == 0) {
					Toast.makeText(SettingsActivity.this, "当前为最新版本，不用更新！",
							Toast.LENGTH_SHORT).show();
				} else {
					updatadilog(link);
				}
				break;
			}
		};
	};

	private void updatadilog(final String link) {
		// Confirm starts MyAutoUpdate with the link and a progress title. Cancel only closes the
		// prompt.
		appupdatedialog = new AlertDialog.Builder(this)
				.setTitle("更新提示")
				.setMessage("发现有新的版本，是否需要更新？")
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						new MyAutoUpdate(SettingsActivity.this, link,"正在下载示例资讯应用");
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();

	}
}
