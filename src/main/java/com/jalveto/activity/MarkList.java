/*
 * Shows the comments for one article, loaded page by page from the network. The article id, the
 * comment-count text and Object arrive as intent extras. GetMarklist builds a JSON request on a
 * worker thread and posts the result to mhandler as message 1, which fills the adapter on the main
 * thread. Reaching the list bottom sends message 2 to fetch the next page, gated by scrollflag,
 * which only message 4 sets after a reply or failure.
 */
package com.jalveto.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalveto.adpter.NewsAdpter;
import com.jalveto.data.ProcessNewsData;
import com.jalveto.util.NetUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkList extends BaseActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marklist_layout);
		lv01 = (ListView) findViewById(R.id.list_marklist);
		showmarknumtv = (TextView) findViewById(R.id.tv_mark);
		lazyview_RL = (RelativeLayout) findViewById(R.id.lazy_marklist);
		ll_nonmark = (RelativeLayout) findViewById(R.id.ll_nonmark);
		// This footer is shown while the next page loads. It is added on scroll and removed when a
		// reply or failure comes back.
		lazyview_scrollview = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.lazy_scrollview, null);
		madpter = new NewsAdpter(3, 0, this, R.layout.list_news_item4);
		lv01.setAdapter(madpter);

		lv01.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}
		});
		// 接收数据
		id = this.getIntent().getStringExtra("id");
		marknum = this.getIntent().getStringExtra("marknum");
		Object = this.getIntent().getStringExtra("Object");
		showmarknumtv.setText(marknum);
		// 判断数据
		if (id == null || "0评论".equals(marknum)) {
			// A missing id or a count text of exactly "0评论" shows the empty view instead of
			// loading.
			lazyview_RL.setVisibility(View.GONE);
			ll_nonmark.setVisibility(View.VISIBLE);
		} else {
			try {
				articleId = id;
				// The first request asks for page 0 with pagelength items.
				GetMarklist(listpage, pagelength, articleId, Object);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		setListen();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case (R.id.bt_detail_share): // 打开评论输入
			Intent i = new Intent(MarkList.this, InputMarkActivity.class);
			i.putExtra("id", id);
			i.putExtra("Object", Object);
			// onActivityResult acts only on request code 2.
			startActivityForResult(i, 2);
			overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			break;
		}
	}

	@SuppressWarnings("static-access")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2 && data != null) {
			boolean flag = data.getBooleanExtra("markflag", false);
			if (flag) {
				// The count is the text before the last "评": "12评论" gives "12", and the label
				// becomes "13评论". A non-numeric prefix throws inside the try and leaves the label
				// unchanged.
				String numstr = marknum.substring(0, marknum.lastIndexOf("评"));
				try {
					marknum = (Integer.parseInt(numstr) + 1) + "评论";
					showmarknumtv.setText(marknum);
					// An article that had no comments shows the list from now on.
					ll_nonmark.setVisibility(View.GONE);
					articleId = id;
					// The reload starts over from page 0 with the adapter emptied.
					listpage = 0;
					madpter.cleardata();
					GetMarklist(listpage, pagelength, articleId, Object);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private NewsAdpter madpter;
	private String id;
	private String marknum;
	/**
	 * This starts false, so no paging request goes out until the first load has replied.
	 */
	private boolean scrollflag = false;
	private int listpage = 0;
	private int pagelength = 10;
	private RelativeLayout lazyview_RL;
	private TextView showmarknumtv;
	private String Object;
	private String articleId;
	private RelativeLayout lazyview_scrollview;
	private RelativeLayout ll_nonmark;
	private ListView lv01;

	private void setListen() {
		lv01.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// scrollflag allows one request at a time. It is cleared here and set again after
				// each reply.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					Log.i("MyTag", "—-----listView滚动到最低端!------" + scrollflag);
					if (scrollflag) {
						// The footer is shown before message 2 starts the request.
						lv01.addFooterView(lazyview_scrollview);
						mhandler.sendEmptyMessage(2);
						scrollflag = false;
					}
				}
			}
		});
	}

	private Handler mhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				// A null result drops the footer, steps the page back and lets scrolling ask again.
				if (msg.obj == null) {
					lv01.removeFooterView(lazyview_scrollview);
					listpage--;
					mhandler.sendEmptyMessageDelayed(4, 100);
					Toast.makeText(MarkList.this, "连接网络失败", Toast.LENGTH_SHORT).show();
					break;
				}
				if (msg.obj != null) {// 如果新闻数据有更新的话,刷新listview
					madpter.SetData((ArrayList<Map<String, String>>) msg.obj);
					madpter.notifyDataSetChanged();
				}
				// Paging is allowed again 100 ms after a reply.
				mhandler.sendEmptyMessageDelayed(4, 100);
				try {
					lv01.removeFooterView(lazyview_scrollview);
				} catch (Exception e) {
				}
				// Hides the first-load placeholder once a reply has arrived.
				lazyview_RL.setVisibility(View.GONE);
			}
				break;
			case 2:// 分页加载
				// listpage advances before the request, and a failed request steps it back.
				listpage++;
				GetMarklist(listpage, pagelength, articleId, Object);
				break;
			case 4:
				scrollflag = true;
				break;
			}
		}
	};

	//查看评论
	private void GetMarklist(final int page, final int length,
			final String articleId, final String Object) {
		// When offline, the footer goes, the page steps back and scrolling may ask again.
		if (!NetUtil.isNetworkAvailable(MarkList.this)) {
			lv01.removeFooterView(lazyview_scrollview);
			// If the first load is offline, listpage becomes -1, so the next scroll request goes
			// out as page 0 again.
			listpage--;
			mhandler.sendEmptyMessageDelayed(4, 100);
			Toast.makeText(MarkList.this, "没有可用的网络,请检查网络连接!",
					Toast.LENGTH_SHORT).show();
		} else {
			// The request runs off the main thread. mhandler was created on the main thread, so
			// message 1 is handled there.
			Thread thread = new Thread() {
				@Override
				public void run() {
					super.run();
					ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();
					JSONObject dataInfojsoncotent = new JSONObject();
					try {
						dataInfojsoncotent.put("Action", "DCommentList");
						// Page and Length are sent as strings, such as "0" and "10".
						dataInfojsoncotent.put("Page", page + "");
						dataInfojsoncotent.put("Length", length + "");
						dataInfojsoncotent.put("ArticleId", articleId);
						dataInfojsoncotent.put("Object", Object);
						ProcessNewsData processnewsdata = new ProcessNewsData(
								MarkList.this);
						data = processnewsdata
								.getMarklist(dataInfojsoncotent);
						System.out.println("dataInfojsoncotent"
								+ dataInfojsoncotent.toString());
						System.out.println("dataInfojsoncotent"
								+ data);
						Message msg = new Message();
						msg.what = 1;
						msg.obj = data;
						mhandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
		}
	}

}
