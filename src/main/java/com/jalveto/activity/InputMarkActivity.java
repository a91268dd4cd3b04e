/*
 * Lets the user write a comment on an article, post it to the server, and report back to the
 * launching screen whether any post succeeded. The article id and type come from the launching
 * Intent, and the user id and nickname come from the "itshidai" preferences. Pressing send starts
 * a background thread that builds a "DComment" JSON request and passes the reply to mhandler on
 * the main thread. The handler closes the wait dialog and, when the reply is "1", clears the input
 * and sets markfalg. Both the on-screen back button and the hardware back key return markfalg with
 * result code 11.
 */
package com.jalveto.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.jalveto.data.ProcessNewsData;
import com.jalveto.util.NetUtil;

import org.json.JSONObject;

public class InputMarkActivity extends BaseActivity {
	/**
	 * Read only once in onCreate, for the stored user id and nickname.
	 */
	private SharedPreferences shp;

	// 按钮控件
	private ImageButton backbt;
	private Button sendbt;

	// 用户ID和别名
	private String userid;
	private String usernickname;

	// 文章ID
	private String artilid;

	// 输入框
	private EditText et;
	// 等待框
	private ProgressDialog progressdialog;

	//判断是否评论成功标志
	private boolean markfalg=false;
	// 文章类型
	private String Object;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inputmark);
		// 取得SHP引用
		shp = getSharedPreferences("itshidai", MODE_PRIVATE);
		// 创建等待框
		creteProgressDialog();
		// 获取文章ID
		artilid = this.getIntent().getStringExtra("id");
		Object = this.getIntent().getStringExtra("Object");
		// 取得用户ID和用户别名
		userid = shp.getString("id", "0");
		// When no user is stored, the defaults id "0" and nickname "匿名用户" are used, and the
		// request is sent with those values.
		usernickname = shp.getString("nickname", "匿名用户");

		// 取得返回按钮引用
		backbt = (ImageButton) findViewById(R.id.imbt_inputmarkback);
		// 用户昵称按钮
		Button usercartegbt = (Button) this
				.findViewById(R.id.inputmark_btcarte);
		// 设置标题为用户别名
		usercartegbt.setText(usernickname);
		// 输入框
		et = (EditText) findViewById(R.id.inputmark_et);
		// 发表按钮
		sendbt = (Button) this.findViewById(R.id.inputmark_sendbt);
		// 为发表按钮添加监听器
		sendbt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 点击发表后,判断是否为空
				String content = et.getText().toString();
				// Only an exactly empty string is rejected; text made only of spaces passes this
				// check and is posted.
				if (content.length() == 0) {
					Toast.makeText(InputMarkActivity.this, "请输入评论内容!",
							Toast.LENGTH_SHORT).show();
				} else {
					//再创建一个等待框,避免发表时不显示等待框,影响用户体验.
					creteProgressDialog();
					// 显示等待框
					progressdialog.show();
					// 发表
					sendMark(userid, usernickname, artilid, content,Object);
				}

			}
		});
		backbt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i=new Intent();
				//系统是否评论成功标志
				i.putExtra("markflag", markfalg);
				// The caller gets result code 11 with a boolean "markflag" extra, which stays
				// false unless some post in this session got a "1" reply.
				setResult(11, i);
				finish();

			}
		});

	}

	// 创建等待框
	private void creteProgressDialog() {
		// Each call replaces the field with a new dialog, so the dismiss in mhandler always acts
		// on the dialog most recently shown.
		progressdialog = new ProgressDialog(this);
		progressdialog.setMessage("正在请求...");

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Does the same as the back button, so leaving with the hardware key also reports the
		// comment flag.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i=new Intent();
			//系统是否评论成功标志
			i.putExtra("markflag", markfalg);
			setResult(11, i);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}


	// 提交评论
	private void sendMark(final String userid, final String usernikcname,
			final String articid, final String content,final String Object) {
		// The network check runs on the main thread; when it fails no message will ever reach
		// mhandler, so the dialog is dismissed here.
		if (!NetUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "修改昵称失败！没有可用的网络,请检查网络连接!",
					Toast.LENGTH_SHORT).show();
			progressdialog.dismiss();
		} else {
			new Thread() {
				public void run() {
					super.run();
					try {
						JSONObject dataInfojsoncotent = new JSONObject();
						// Action
						dataInfojsoncotent.put("Action", "DComment");
						dataInfojsoncotent.put("UserId", userid);
						// 文章ID
						dataInfojsoncotent.put("ArticleId", articid);
						// 用户别名
						dataInfojsoncotent.put("UserNick", usernikcname);
						// 内容
						dataInfojsoncotent.put("Comment", content);
						// 类型
						dataInfojsoncotent.put("Object", Object);
						// 处理返回的json数据
						ProcessNewsData processnewsdata = new ProcessNewsData(
								InputMarkActivity.this);
						// The reply string is passed on unparsed, and mhandler compares it with
						// "1".
						String result = processnewsdata
								.sendmarkcontent(dataInfojsoncotent);
						Message msg = new Message();
						msg.what = 1;
						msg.obj = result;
						mhandler.sendMessage(msg);

					} catch (Exception e) {
						e.printStackTrace();
						// Any failure, whether building the JSON or sending it, still posts what=1
						// with a null obj, so the dialog is closed and "请求网络失败" is shown.
						mhandler.sendEmptyMessage(1);
					}
				};
			}.start();
		}

	}

	/**
	 * Created on the main thread during field setup, so handleMessage runs on the UI thread and
	 * can touch the views.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 发表处理
			case 1:
				progressdialog.dismiss();
				if (msg.obj == null) {
					Toast.makeText(InputMarkActivity.this, "请求网络失败",
							Toast.LENGTH_SHORT).show();
				} else {
					// Only the exact string "1" counts as success; any other reply, including an
					// empty one, shows "评论失败".
					if ("1".equals(msg.obj)) {
						Toast.makeText(InputMarkActivity.this, "评论成功",
								Toast.LENGTH_SHORT).show();
						et.setText("");
						// Once true, the flag stays true even if later posts fail.
						markfalg=true;
					} else {
						Toast.makeText(InputMarkActivity.this, "评论失败",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		};
	};
}
