/*
 * Runs a keyword search for news articles and shows the results in a list that grows one page at a
 * time. Each edit of the search box resets the page counter, clears the adapter and requests page
 * 0. Reaching the bottom of the list adds a loading footer and sends message 2, which advances the
 * page and requests again. A worker thread posts each reply back to the shared Handler as message
 * 1, tagged with its keyword, and message 4 re-enables paging. serchkey, pagecount and scrollflag
 * are shared state, read and written by the listeners and the handler.
 */
package com.jalveto.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalveto.adpter.NewsAdpter;
import com.jalveto.data.ProcessNewsData;
import com.jalveto.util.NetUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//搜索结果列表

public class SearchActivity extends BaseActivity {
	private EditText keyEdittext;
	private ImageView ivDeleteText;
	private ListView serchlist;
	private NewsAdpter madpter;
	/**
	 * Holds the number of the last page requested. Message 2 increments it before each request,
	 * and a null reply decrements it.
	 */
	private int pagecount = 0;// 加载第几页（加载）
	/**
	 * Sent as the request's Length on every call.
	 */
	private int pagelength = 10;// 分页数量
	private RelativeLayout lazyview;
	/**
	 * Holds the current keyword. Every request sends it, and the handler compares each reply's key
	 * with it.
	 */
	private String serchkey = "";
	/**
	 * False while a page request is in flight. Message 4 sets it back to true one second after
	 * each reply, so onScroll triggers only one load per page.
	 */
	private boolean scrollflag = true;// list是否能滚动到最低端标签
																		// true:可滚动

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		keyEdittext = (EditText) findViewById(R.id.et_search);
		ivDeleteText = (ImageView) findViewById(R.id.ivDeleteText); // 清除输入
		ivDeleteText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			keyEdittext.setText("");		
			}
		});
		keyEdittext.setOnTouchListener(new View.OnTouchListener() {



			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				keyEdittext.setBackgroundResource(R.drawable.bt_search_left);
				keyEdittext.setCursorVisible(true);
				// Returning false lets the EditText still handle the touch itself, so focus and
				// the cursor behave normally.
				return false;
			}
		});

		
		keyEdittext.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {	
				keyEdittext.setBackgroundResource(R.drawable.bt_search_left);
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// An emptied box only hides the clear button. The list keeps its results and no
				// request is made.
				if(s.length()==0){
					ivDeleteText.setVisibility(View.GONE);
				}else{
					serchkey = keyEdittext.getText().toString();
					if(serchkey.length()!=0){
						// A new keyword restarts at page 0 and clears the old rows before the
						// request, so results for two keywords don't mix in the list.
						pagecount=0;
						madpter.cleardata();
						SearchbyKey(serchkey, pagelength,pagecount);
						ivDeleteText.setVisibility(View.VISIBLE);
					}	
				}

			}
		});
		
		
		serchlist = (ListView) findViewById(R.id.list_serach);
		madpter = new NewsAdpter(3, 0, this, R.layout.list_news_itemnopic1);
		serchlist.setAdapter(madpter);
		
		
		// Inflated once with no parent. The same view is added as the list footer when a load
		// starts and removed when its reply arrives.
		lazyview = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.lazy_scrollview, null);

		setListen();
		
	}

	private void setListen() {
		
		serchlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				@SuppressWarnings("unchecked")
				// listitem 的数据
				Map<String, String> tagmap = (Map<String, String>) arg1
						.getTag();
				Intent i = new Intent(SearchActivity.this, NewsDetail.class);
				i.putExtra("url", tagmap.get("link"));
				i.putExtra("title", tagmap.get("tx1"));
				i.putExtra("content", tagmap.get("tx2"));

				Log.i("MyTag", "文章链接------------" + tagmap.get("link"));
				i.putExtra("Object", "news");
				i.putExtra("id", tagmap.get("id"));// 新闻id
				i.putExtra("marknum",
						tagmap.get("marknum") + "评论");// 新闻评论
				startActivity(i);
			}
		});

		serchlist.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// This also holds when all rows fit on screen, e.g. 0 + 10 == 10, so a short list
				// asks for the next page without any scrolling. An empty list has no next page.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					Log.i("MyTag", "—-----listView滚动到最低端!------");
					// The footer is added and message 2 posted in the same step, so the loading
					// view shows while the request runs. Clearing scrollflag stops further
					// onScroll calls from posting more loads.
					if (scrollflag && madpter.getCount() != 0) {
						// 该加载啦!!!

						serchlist.addFooterView(lazyview);
						mhandler.sendEmptyMessage(2);
						scrollflag = false;
					}

				}

			}
		});
	
	}

	// 请求数据
	private Handler mhandler = new Handler() {
		// Messages are handled on the UI thread, so list and adapter updates happen here rather
		// than on the worker thread.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:// 原始数据
				// Replies for an earlier keyword are dropped. A null result drops the footer and
				// steps the page back, so the next scroll asks for it again.
				if (!serchkey.equals(msg.getData().getString("key"))) {
					break;
				}
				if (msg.obj == null) {
					serchlist.removeFooterView(lazyview);
					pagecount--;
					this.sendEmptyMessageDelayed(4, 1000);
				}
				// An empty first page only shows the no-results toast. On later pages an empty
				// list still takes the else branch, which removes the footer, passes the list to
				// the adapter and re-enables paging after a second.
				if (msg.obj != null) {
					//没有搜索结果
					if(pagecount==0&&((ArrayList<Map<String, String>>)msg.obj).size() ==0){
						Toast.makeText(SearchActivity.this,
								"没有符合条件的结果", Toast.LENGTH_SHORT).show();
					}else{
						try {
							// Any exception from removing the footer is ignored, so the data
							// update below still runs.
							serchlist.removeFooterView(lazyview);
						} catch (Exception e) {
						}

					if (msg.obj != null) {
						madpter.SetData((ArrayList<Map<String, String>>) msg.obj);
						madpter.notifyDataSetChanged();// 通知listView刷新数据

						this.sendEmptyMessageDelayed(4, 1000);
					}
						
				}
				}

				break;
			case 2:// 可加载Listview数据啦

				// For example, the first scroll load moves pagecount from 0 to 1 and requests page
				// 1.
				pagecount++;
				SearchbyKey(serchkey, pagelength, pagecount);
				break;
			
				
			case 4:// 可滚动啦
				scrollflag = true;
				break;

			}
		};

	};

	// 网络查询结果筛选
	private void SearchbyKey(final String key, final int length,
			final int page) {
		// With no network, a message 1 with a null obj is posted for the same key. The handler
		// treats it as a failed request. For example, a load for page 3 steps pagecount back to 2,
		// so the next scroll asks for page 3 again.
		if (!NetUtil.isNetworkAvailable(this)) {

			Toast.makeText(this, "没有可用的网络,请检查网络连接!", Toast.LENGTH_SHORT)
					.show();
			Message msg = mhandler.obtainMessage(1);
			msg.getData().putString("key", key);
			mhandler.sendMessage(msg);
		} else {

			// The request runs off the UI thread and posts its list back as message 1, with its
			// keyword. A JSONException sends no message.
			new Thread() {
				public void run() {
					super.run();
					// The request is a JSON object with Action, Keyword, Page and Length. Whatever
					// list getSearchlist returns, including null, goes into msg.obj unchanged.
					JSONObject dataInfojsoncotent = new JSONObject();
					try {
						dataInfojsoncotent.put("Action", "ArticleSearch");
						dataInfojsoncotent.put("Keyword", key);// keyword
						dataInfojsoncotent.put("Page", page);// 查询
						dataInfojsoncotent.put("Length", length);
						ProcessNewsData processnewsdata = new ProcessNewsData(
								SearchActivity.this);
						ArrayList<Map<String, String>> data = processnewsdata
								.getSearchlist(dataInfojsoncotent);
						Message msg = new Message();
						msg.what = 1;
						msg.obj = data;
						msg.getData().putString("key", key);
						mhandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
}
