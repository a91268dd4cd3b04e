/*
 * Drives one column's news ListView: the constructor asks for page 0, and each later page is asked
 * for when the list is scrolled to its last row. Each request runs on a new thread that posts the
 * reply string to mhandler. On the main thread, mhandler removes the loading footer, adds the rows
 * to the adapter and re-enables paging one second later. scrollflag gates this: it is false while
 * a request is pending and only message 4 sets it true, so one scroll starts at most one request.
 */
package com.jalveto.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalveto.adpter.NewsAdpter;
import com.jalveto.data.ProcessNewsData;
import com.jalveto.util.NetUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills one column's news list: page 0 with its top items first, the next page when the list is
 * scrolled to its end. Page 0's reply is cached as "newslist" + column id for the offline download.
 */
public class NewsPage {
	private Context context;
	private ListView lv;
	private int columnId;
	private NewsAdpter madpter;
	private RelativeLayout lazyview;
	/**
	 * Index of the last page asked for; it steps back after a failed request so the next scroll
	 * asks for the same page again.
	 */
	private int pagecount = 0;
	private int pagelength = 10;
	private boolean scrollflag = false;

	public NewsPage(Context context, ListView lv, int columnId, int index) {
		this.context = context;
		this.lv = lv;
		this.columnId = columnId;
		madpter = new NewsAdpter(4, 1, context, R.layout.list_news_item);
		lv.setAdapter(madpter);
		// Footer shown while a further page loads; inflated once, then added and removed as
		// needed.
		lazyview = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.lazy_scrollview, null);
		setListen();
		GetNewsData(pagecount);
	}

	private void setListen() {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The slider row carries no map; its slides open their own articles.
				if (!(arg1.getTag() instanceof Map)) {
					return;
				}
				@SuppressWarnings("unchecked")
				Map<String, String> tagmap = (Map<String, String>) arg1.getTag();
				Intent i = new Intent(context, NewsDetail.class);
				i.putExtra("url", tagmap.get("link"));
				i.putExtra("id", tagmap.get("id"));
				i.putExtra("title", tagmap.get("tx2"));
				i.putExtra("content", tagmap.get("tx3"));
				i.putExtra("marknum", tagmap.get("tx1"));
				i.putExtra("Object", "news");
				context.startActivity(i);
			}
		});
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// True when the last row is visible, e.g. rows 5 to 14 of 15 give 5 + 10 == 15;
				// clearing scrollflag keeps repeated scroll callbacks from starting a second load.
				if (firstVisibleItem + visibleItemCount == totalItemCount && scrollflag) {
					scrollflag = false;
					lv.addFooterView(lazyview);
					pagecount++;
					GetNewsData(pagecount);
				}
			}
		});
	}

	/**
	 * what 1: a page's reply in obj, its page number in arg1; what 4: paging allowed again.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					// Removal is attempted for every reply, including page 0 where no footer was
					// added; any exception here is ignored.
					lv.removeFooterView(lazyview);
				} catch (Exception e) {
				}
				String result = (String) msg.obj;
				if (result == null) {
					// the next scroll asks for the same page again
					pagecount--;
					sendEmptyMessageDelayed(4, 1000);
					Toast.makeText(context, "请求网络失败", Toast.LENGTH_SHORT).show();
					break;
				}
				ProcessNewsData processnewsdata = new ProcessNewsData(context);
				// Only page 0 refreshes the cached reply and the top items; later pages only add
				// rows.
				if (msg.arg1 == 0) {
					context.getSharedPreferences("itshidai", Context.MODE_PRIVATE).edit()
							.putString("newslist" + columnId, result).commit();
					madpter.setTopdata(processnewsdata.ProcessToplist(result));
				}
				madpter.SetData(processnewsdata.processNewslist(result));
				madpter.notifyDataSetChanged();
				sendEmptyMessageDelayed(4, 1000);
				break;
			case 4:
				scrollflag = true;
				break;
			}
		}
	};

	private void GetNewsData(final int page) {
		// Offline, the page is rolled back as for a failed reply, and no thread is started.
		if (!NetUtil.isNetworkAvailable(context)) {
			Toast.makeText(context, "没有可用的网络,请检查网络连接!", Toast.LENGTH_SHORT).show();
			lv.removeFooterView(lazyview);
			pagecount--;
			mhandler.sendEmptyMessageDelayed(4, 1000);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					JSONObject dataInfojsoncotent = new JSONObject();
					dataInfojsoncotent.put("Action", "NewsList");
					dataInfojsoncotent.put("Id", columnId + "");
					dataInfojsoncotent.put("Page", page + "");
					dataInfojsoncotent.put("Length", pagelength + "");
					String result = new ProcessNewsData(context).getNewsListJSONObject(dataInfojsoncotent);
					// arg1 carries the page so the handler can tell page 0 apart; a JSONException
					// posts no message.
					mhandler.obtainMessage(1, page, 0, result).sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
