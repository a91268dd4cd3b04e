/*
 * Lets the user view and change a nickname kept in the shared preferences, and registers the
 * device with the server once to obtain an id. onCreate fills the field from the stored nickname,
 * then starts registration only when it has not succeeded before and a network is available.
 * Requests run on plain background threads and report back through mhandler: what 3 carries the
 * nickname-change reply and what 1 the registration reply. A registration reply stores the id, the
 * registered flag and the default nickname, and the nickname change later sends that stored id.
 */
package com.jalveto.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalveto.data.ProcessNewsData;
import com.jalveto.util.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**修改用户昵称的页面*/
public class UserloginActivity extends BaseActivity {
	/**
	 * Nickname input; its trimmed text is what gets saved once the server accepts the change.
	 */
	private EditText et01;
	private Button bt01;
	private SharedPreferences shp;
	/**
	 * Created only when a change is submitted, so it stays null until the first submit.
	 */
	private ProgressDialog progressdialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userlogin);
		et01 = (EditText) findViewById(R.id.et_userlong1);
		bt01 = (Button) findViewById(R.id.bt_userlogin1);
		// Same preferences file that Welcome uses; keys used here are nickname, id and
		// registerflag.
		shp = getSharedPreferences("itshidai", Context.MODE_PRIVATE);
		initview();
		regist();
		setLisen();
	}

	private void creteProgressDialog() {
		progressdialog = new ProgressDialog(this);
		progressdialog.setMessage("正在请求服务器...");
		progressdialog.show();
	}

	private void initview() {
		String tx01 = shp.getString("nickname", "匿名用户");
		et01.setText(tx01);
	}

	/**
	 * Built during activity construction on the main thread, so handleMessage runs there and may
	 * touch views and show toasts.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3://接收网络
				if (progressdialog != null) {
					progressdialog.dismiss();
				}
				// A null reply is treated as a network failure; any non-null string is treated as
				// success without reading its contents.
				if (msg.obj == null) {
					Toast.makeText(UserloginActivity.this, "请求网络失败！", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(UserloginActivity.this, "修改昵称成功！", Toast.LENGTH_SHORT)
					.show();
					// Saves the field's text as it is when the reply arrives, which matches what
					// was sent unless it was edited in between.
					shp.edit()
					.putString("nickname", et01.getText().toString().trim())
					.commit();
					finish();
				}
				break;
			case 1:
				if (msg.obj != null) {
					// Setting registerflag makes later regist() calls return at once, so
					// registration succeeds at most once; a null reply leaves it unset so the next
					// launch retries.
					shp.edit().putString("id", (String) msg.obj).commit();
					shp.edit().putBoolean("registerflag", true).commit();
					shp.edit().putString("nickname", "匿名用户").commit();
				}
				break;
			default:
				break;
			}
		}
	};

	private void changenickname(final String newnickname,final String id) {
		// The caller trims the text, so input made only of spaces arrives as "" and is rejected
		// here.
		if (newnickname.length() == 0) {
			Toast.makeText(this, "请输入昵称", Toast.LENGTH_SHORT).show();
			return;
		} 
		String tx01 = shp.getString("nickname", "匿名用户");
		// Blocks a request when nothing changed; with no saved nickname the default string counts
		// as the current value.
		if (tx01.equals(newnickname)) {
			Toast.makeText(this, "请您修改后，再提交", Toast.LENGTH_SHORT).show();
			return;
		}
		creteProgressDialog();
		// The network call must not run on the main thread; the result is handed back to mhandler
		// as what 3.
		new Thread() {
			@Override
			public void run() {
				super.run();
				JSONObject dataInfojsoncotent = new JSONObject();
				try {
					dataInfojsoncotent.put("Action", "ChangeNick");
					dataInfojsoncotent.put("Id", id);
					dataInfojsoncotent.put("Nick", newnickname);
					ProcessNewsData processnewsdata = new ProcessNewsData(UserloginActivity.this);
					String result = processnewsdata
							.changenick(dataInfojsoncotent);
					Message msg = new Message();
					msg.what = 3;
					msg.obj = result;
					mhandler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void regist() {
		// Already registered: nothing to do.
		boolean regsitflag = shp.getBoolean("registerflag", false);
		
		if (regsitflag) {
			return;
		}
		// Offline: skip quietly; registration is attempted again next time this screen is created.
		if (!NetUtil.isNetworkAvailable(this)) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				super.run();
				JSONObject dataInfojsoncotent = new JSONObject();
				try {
					dataInfojsoncotent.put("Action", "Regist");
					ProcessNewsData processnewsdata = new ProcessNewsData(UserloginActivity.this);
					String result = processnewsdata
							.register(dataInfojsoncotent);
					Message msg = new Message();
					msg.what = 1;
					msg.obj = result;
					mhandler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void setLisen() {
		bt01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button label serves as the state: the first click enables the field and
				// relabels the button, and every later click submits.
				if ("修改".equals(bt01.getText())) {
					et01.setEnabled(true);
					bt01.setText("完成");
					return;
				}
				// Falls back to "" when registration has not yet stored an id.
				String id = shp.getString("id", "");
				String nickname=et01.getText().toString().trim();
				changenickname(nickname,id);
			}
		});
	}

}
