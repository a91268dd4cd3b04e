/*
 * This screen shows a paged list of recommended apps and loads the next page when the list is
 * scrolled to its end. Reaching the bottom with the paging gate open adds a loading footer and
 * posts message 3. The handler then advances listpage and calls GetNewsData, whose worker thread
 * posts the page back as message 1. Message 1 dismisses the progress dialog, fills the adapter,
 * drops the footer and reopens the gate through delayed message 4. Tapping a row opens
 * AppRecomDetialActivity with fields taken from that row's tag.
 */
package com.jalveto.activity;

import android.app.ProgressDialog;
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
import android.widget.Toast;

import com.jalveto.adpter.NewsAdpter;
import com.jalveto.data.ProcessNewsData;
import com.jalveto.util.NetUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppRecommendActivity extends BaseActivity {

	private ListView lv01;
	private NewsAdpter madpter;
	private ProgressDialog progressdialog;
	private RelativeLayout lazyview;
	/**
	 * Paging gate: cleared when a page is requested and set again 1000 ms after every result
	 * (message 4). listpage starts at -1, so the first message 3 asks for page 0.
	 */
	private boolean scrollflag = true;
	private int pagelength = 10,listpage = -1;
	
	private Handler mhandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {			
			super.handleMessage(msg);
			switch (msg.what) {
			case 1://返回的消息
				
				if(progressdialog != null){
					progressdialog.dismiss();
				}
				if(msg.obj != null){
					madpter.SetData((ArrayList<Map<String,String>>)msg.obj);
					madpter.notifyDataSetChanged();
					// The gate reopens only after 1000 ms, so repeated onScroll calls while the
					// list sits at its end cannot request another page within that time.
					sendEmptyMessageDelayed(4, 1000);
					try{
					    // The footer is added only when the adapter already had rows, so after the
					    // first page there may be none to remove.
					    lv01.removeFooterView(lazyview);
					}catch(Exception e){
					}
				}else{
					// No list, or no network: the footer goes and the next scroll asks for the same page.
					lv01.removeFooterView(lazyview);
					listpage--;
					sendEmptyMessageDelayed(4, 1000);
				}
				
				break;
			case 3:
				// Trace: after a success the increment stands, so the next call asks for page 1.
				// After a failure, message 1 has already decremented listpage, so the same page is
				// asked for again.
				listpage++;	
				GetNewsData(listpage,pagelength);
				break;
			case 4:
				scrollflag = true;
				break;
			}
			
		}
	
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apprecom);
		lv01 = (ListView)findViewById(R.id.list_appRecomm);
	    madpter = new NewsAdpter(4, 4, this, R.layout.list_news_item6);
	    lazyview = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.lazy_scrollview, null);
		lv01.setAdapter(madpter);
		setListen();
	    // The dialog is dismissed by the first message 1, whether or not that request succeeded.
	    creteProgressDialog();
	}

	private void creteProgressDialog(){
		progressdialog = new ProgressDialog(this);
		progressdialog.setMessage("正在请求服务器...");
		progressdialog.show();
	}
	
	private void setListen(){
		lv01.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1,	int position, long id) {
				//将点击的数据保存到一个集合中，上传到下个界面
				Map<String, String> tagmap = (Map<String, String>)arg1.getTag();
				// The tapped row's tag holds its data map. Its keys tx2, tx3, link and pic1 become
				// the extras txt1, txt2, link and url.
				Intent intent = new Intent(AppRecommendActivity.this,AppRecomDetialActivity.class);
				intent.putExtra("txt1", tagmap.get("tx2"));
				intent.putExtra("txt2", tagmap.get("tx3"));
				intent.putExtra("link", tagmap.get("link"));
				intent.putExtra("url", tagmap.get("pic1"));
				
				startActivity(intent);
			}
		});
		
		lv01.setOnScrollListener(new AbsListView.OnScrollListener() {			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// setOnScrollListener reports the current position at once, and for the empty list
				// 0 + 0 == 0. Page 0 is therefore requested without any user scroll.
				if(firstVisibleItem+visibleItemCount == totalItemCount){
					Log.i("MyTag", "—-----listView滚动到最低端!------");
					if(scrollflag){		
						if(madpter.getCount() != 0){
							lv01.addFooterView(lazyview);
						}
						mhandler.sendEmptyMessage(3);		
					    scrollflag = false;
					}
				}
			}
		});
		
	}
	
	/**
	 * Without a network it shows a toast and posts an empty message 1. Otherwise it fetches on a
	 * worker thread, sends page and length as strings, and posts the list back as message 1.
	 */
	private void GetNewsData(final int page,final int length){
		if(!NetUtil.isNetworkAvailable(this)){
			Toast.makeText(this, "没有可用的网络,请检查网络连接!", Toast.LENGTH_SHORT).show();
			mhandler.sendEmptyMessage(1);
			return ;
		}
		
		new Thread(){

			@Override
			public void run() {
				super.run();
				JSONObject dataInfojsoncotent;
				try {
					dataInfojsoncotent = new JSONObject();
					dataInfojsoncotent.put("Action", "RecommendList");
					// Page and length travel as strings, for example "0" and "10" on the first
					// request.
					dataInfojsoncotent.put("Page", page+"");
					dataInfojsoncotent.put("Length", length+"");
					
					ProcessNewsData processnewsdata = new ProcessNewsData(AppRecommendActivity.this);				
					ArrayList<Map<String,String>> data = processnewsdata.getAppRecomm(dataInfojsoncotent);
					Message msg = new Message();
					msg.what = 1;
					msg.obj = data;
					mhandler.sendMessage(msg);	
				} catch (JSONException e) {
					e.printStackTrace();
				}			

			}
			
		}.start();
	}
		
}
