/*
 * Feedback form that checks the message and email address, then sends both to the server and
 * reports the outcome in a toast. Validation runs on the button click; only a passing form reaches
 * sendmessage, which checks connectivity, shows the progress dialog and posts the request from a
 * background thread. The reply returns to mhandler as what 1, which closes the dialog and reads
 * BaseInfo.IsDone from the JSON.
 */
package com.jalveto.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalveto.data.ProcessNewsData;
import com.jalveto.util.NetUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 反馈界面
 */
public class feedbackActivity extends BaseActivity {
	private EditText et01;
	private EditText et02;
	private Button bt;
	private ProgressDialog progressdialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		et01 = (EditText) findViewById(R.id.fb_et_01);
		et02 = (EditText) findViewById(R.id.fb_et_02);
		// Shows an email keyboard; the format is still checked by isEmail.
		et02.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		bt = (Button) findViewById(R.id.fb_bt_sd);
		setlisten();
		// The dialog is built once here and reused for every send.
		creteProgressDialog();
	}

	private void creteProgressDialog() {
		progressdialog = new ProgressDialog(this);
		progressdialog.setMessage("正在发送...");
	}

	public boolean isEmail(String strEmail) {

		String strPattern = "^[a-zA-Z][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";

		Pattern p = Pattern.compile(strPattern);

		Matcher m = p.matcher(strEmail);

		return m.matches();

	}

	private void setlisten() {
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: message present, email present, email format; the first
				// failure shows its toast and stops.
				if (InviatdInput()) {
					sendmessage();
				}
			}
		});
	}

	private void sendmessage() {
		boolean networkAvailable = NetUtil.isNetworkAvailable(this);
		if (!networkAvailable) {
			Toast.makeText(this, "没有可用的网络,请检查网络连接!", Toast.LENGTH_SHORT).show();
			return;
		}
		// Shown on the main thread before the request starts; mhandler dismisses it when the reply
		// arrives.
		progressdialog.show();
		new Thread() {
			@Override
			public void run() {
				super.run();
				JSONObject dataInfojsoncotent = new JSONObject();
				try {
					dataInfojsoncotent.put("Action", "Advise");
					dataInfojsoncotent.put("Email", et02.getText().toString());
					dataInfojsoncotent.put("Txt", et01.getText().toString());
					ProcessNewsData processnewsdata = new ProcessNewsData(feedbackActivity.this);
					String result = processnewsdata
							.sendmessage(dataInfojsoncotent);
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

	/**
	 * Created on the main thread, so the dialog and toasts are handled there.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				progressdialog.dismiss();
				progressdialog.cancel();
				String result = (String) msg.obj;
				// A null reply means the request itself failed.
				if (result == null) {
					Toast.makeText(feedbackActivity.this, "请求网络失败", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				try {
					JSONObject js = new JSONObject(result);
					JSONObject BaseInfo = js.getJSONObject("BaseInfo");
					String IsDone = BaseInfo.getString("IsDone");
					// Only the exact string "1" counts as success; a missing BaseInfo or IsDone
					// throws JSONException and is reported as a failure.
					if ("1".equals(IsDone)) {
						Toast.makeText(feedbackActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(feedbackActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(feedbackActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
				}

				break;
			}

		}
	};

	/* 检验输入方法 */
	private boolean InviatdInput() {
		String email = et02.getText().toString();// 邮箱
		String mess = et01.getText().toString();// 内容

		if (mess.length() == 0) {
			Toast.makeText(this, "您还没输入反馈内容!", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (email.length() == 0) {
			Toast.makeText(this, "您还没输入邮箱地址!", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!isEmail(email)) {
			Toast.makeText(this, "请输入正确的邮箱地址!", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
}
