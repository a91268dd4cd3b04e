/*
 * Shows the article list of one magazine issue. A header built from the launching Intent's title,
 * date, issue number and cover URL sits above rows fetched from the server. onCreate shows a
 * loading dialog, builds the adapter and header, then asks for 20 articles of page 0 with a
 * "MagazineSubList" request on a background thread. The parsed list is posted to mhandler, which
 * closes the dialog and fills the adapter. Tapping an article opens NewsDetail with fields taken
 * from that row's tag map and Object set to "magazine".
 */
package com.jalveto.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.jalveto.adpter.NewsAdpter;
import com.jalveto.data.ProcessNewsData;
import com.jalveto.util.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MagazineList extends BaseActivity {
	private ProgressDialog progressdialog;

	// 刊物集合
	private ListView lv01;
	private NewsAdpter madpter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.magazinelist);
		creteProgressDialog();
		lv01 = (ListView) this.findViewById(R.id.list_magazine);
		// 获得期号和标题
		TextView tvtitle = (TextView) this.findViewById(R.id.tv_title);
		// For example, publishnum "12" gives "第12期" followed by four spaces and the publish date;
		// a missing extra appears as "null" through string concatenation.
		String titletxt = "第"
				+ this.getIntent().getStringExtra("publishnum") + "期    "
				+ this.getIntent().getStringExtra("publishdate");
		tvtitle.setText(titletxt);
		madpter = new NewsAdpter(6, 2, MagazineList.this,
				R.layout.list_news_item3);
		// 添加头部数据
		addHeard();
		// Set after addHeard because older ListView versions accept header views only before the
		// adapter is attached.
		lv01.setAdapter(madpter);
		lv01.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Position 0 is the header view from addHeard, which carries no tag map, so it is
				// ignored and articles start at position 1.
				if (arg2 != 0) {
					@SuppressWarnings("unchecked")
					Map<String, String> tagmap = (Map<String, String>) arg1
							.getTag();
					Log.i("MyTag",
							"文章链接------------"
									+ tagmap.get("link"));
					// 跳转到新闻详细界面 并传递文章ID
					Intent i1 = new Intent(MagazineList.this, NewsDetail.class);
					i1.putExtra("url", tagmap.get("link"));
					i1.putExtra("content", tagmap.get("tx1"));
					i1.putExtra("imgurl", tagmap.get("pic1"));
					// The "tx2" value gets "评论" appended, so "101" is sent as "101评论".
					i1.putExtra("marknum", tagmap.get("tx2") + "评论");
					i1.putExtra("id", tagmap.get("id"));
					i1.putExtra("Object", "magazine");
					startActivity(i1);
				}
			}
		});

		// 网络获取新闻数据
		// 由启动的Intent传递id值
		GetNewsData(getIntent().getIntExtra("id", 77), 0, 20);
	}

	// 添加headtext
	private void addHeard() {
		AQuery aq = new AQuery(this);
		View v = this.getLayoutInflater().inflate(
				R.layout.magazinelist_heard, null);
		TextView title = (TextView) v.findViewById(R.id.tv_magzinlist_title);
		TextView riqi = (TextView) v.findViewById(R.id.tv_magzinlist_riqi);
		TextView qihao = (TextView) v.findViewById(R.id.tv_magzinlist_qihao);
		ImageView piciv = (ImageView) v.findViewById(R.id.iv_magzinlist_pic);
		title.setText(this.getIntent().getStringExtra("title"));
		riqi.setText("出版日期： " + this.getIntent().getStringExtra("publishdate"));
		qihao.setText("总期数: 总第"
				+ this.getIntent().getStringExtra("publishnum") + "期");
		// The two true flags make AQuery keep the cover in its memory cache and its file cache.
		aq.id(piciv).image(
				this.getIntent().getStringExtra("imageurl"), true, true);
		// The header is inflated with a null parent and becomes the list's first position.
		lv01.addHeaderView(v);
	}

	// 创建等待框
	private void creteProgressDialog() {
		progressdialog = new ProgressDialog(this);
		progressdialog.setMessage("正在加载...");
		// Shown immediately, before any request starts; it is closed either by the no-network
		// branch of GetNewsData or by mhandler.
		progressdialog.show();

	}

	// 填充测试数据
	private void testdata() {
		ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();
		HashMap<String, String> map1 = new HashMap<String, String>();
		map1.put("txcount", "4");
		map1.put("tx1", "前端融资战术遭遇IPO冰封季");
		map1.put("tx2", "101");
		map1.put("tx3", "IT时代周刊");
		map1.put("tx4", "资本市场季");

		map1.put("piccount", "2");
		map1.put("pic1", "2130837573");
		map1.put("pic2", "2130837573");
		data.add(map1);
		for (int i = 1; i < 30; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			if (i % 5 == 0) {
				map.put("txcount", "4");
			} else {
				map.put("txcount", "3");
			}
			map.put("tx1", "前端融资战术遭遇IPO冰封季");
			map.put("tx2", "101");
			map.put("tx3", "IT时代周刊");
			map.put("tx4", "资本市场季");

			map.put("piccount", "1");
			map.put("pic1", "2130837573");
			data.add(map);
		}
		madpter.SetData(data);
		madpter.notifyDataSetChanged();
	}

	// 获取杂志文章列表
	private void GetNewsData(final int categoryId, final int page,
			final int length) {
		// Without a network no request is made and the list keeps only its header.
		if (!NetUtil.isNetworkAvailable(this)) {

			Toast.makeText(this, "没有可用的网络,请检查网络连接!", Toast.LENGTH_SHORT)
					.show();
			progressdialog.dismiss();
		} else {
			new Thread() {
				public void run() {
					super.run();
					ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();
					try {
						JSONObject dataInfojsoncotent = new JSONObject();
						dataInfojsoncotent.put("Action", "MagazineSubList");
						// All numbers are sent as strings; with the default id 77 the request
						// carries "77", "0" and "20".
						dataInfojsoncotent.put("Id", categoryId + "");
						dataInfojsoncotent.put("Page", page + "");
						dataInfojsoncotent.put("Length", length + "");
						// 当前线程时刻监测和等侍返回的结果
						ProcessNewsData processnewsdata = new ProcessNewsData(
								MagazineList.this);
						// 返回解析后的数据
						data = processnewsdata
								.getMagazineSubList(dataInfojsoncotent);
						// msg.obj carries the parsed list straight to the main thread, with no
						// copy made here.
						Message msg = new Message();
						msg.what = 1;
						msg.obj = data;
						// 将返回的Json数据传递给主线程，更新主线程的View状态，关闭等待状态
						mhandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				};
			}.start();
		}

	}

	/**
	 * Built when the activity is constructed, so its messages are handled on the main thread,
	 * where adapter and dialog changes are allowed.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Both cancel and dismiss close the dialog; a null obj leaves the list as it was.
				progressdialog.cancel();
				progressdialog.dismiss();
				if (msg.obj != null) {
					// The cast is unchecked, but the background thread only posts an ArrayList of
					// string maps under what=1.
					madpter.SetData((ArrayList<Map<String, String>>) msg.obj);
					madpter.notifyDataSetChanged();
					Log.i("MyTag", "test");
				}
				break;
			}
		}
	};
}
