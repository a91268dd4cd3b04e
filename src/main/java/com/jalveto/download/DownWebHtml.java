/*
 * Pre-loads cached news pages into the WebView cache for offline reading, showing progress on the
 * views passed in. The category list and each category's news JSON are read from SharedPreferences
 * and flattened into one list of items. Four WebViews then each load every fourth item, and each
 * client starts its next load when the previous page finishes or fails. Every started load bumps
 * the shared loadnum and posts message 1, which shows the percentage and the current category
 * label. A static instance keeps one download running across screens, the delete button cancels
 * it, and reaching 100% or cancelling clears it.
 */
package com.jalveto.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalveto.data.ProcessNewsData;

import java.util.ArrayList;
import java.util.Map;

/**
 * 缓存网页版内容类
 * */
public class DownWebHtml {
	
	private static DownWebHtml dbhtml;
	private Context context;
	private ProgressBar pb;
	private TextView tipstv;
	private ImageButton delbtn;
	private SharedPreferences shp;
	private ProcessNewsData processnewsdata;
	private int count=0;//记录总共要下载的离线新闻数
	/**
	 * Loads started so far, shared by all four clients. Once it is above 100000, start,
	 * onPageFinished and onReceivedError stop starting new loads.
	 */
	private int loadnum=0;
	/**
	 * Built with no Looper, so it binds to the thread that constructs this object; handleMessage
	 * touches views, so that must be the main thread.
	 */
	private Handler mhandler=new Handler(){

		@Override
		public void handleMessage(final Message msg) {
			switch(msg.what){
			case 1:
				delbtn.setVisibility(View.VISIBLE);
				tipstv.setVisibility(View.VISIBLE);
				pb.setVisibility(View.VISIBLE);
				// Float division, then truncation. For example, loadnum 37 of count 120 gives 30.
				// Nothing to load is done at once.
				int process=count==0?100:(int) (((float)loadnum/count)*100);
				Log.i("MyTag",  "---更新下载进度条--mhandler-"+process);
				pb.setProgress(process);
				// loadnum counts loads started, not finished, so 100 is reached as the last item
				// begins loading. Clearing dbhtml lets the next getInstance begin a fresh
				// download.
				if(process==100){
					delbtn.setVisibility(View.INVISIBLE);
					tipstv.setVisibility(View.INVISIBLE);
					pb.setVisibility(View.INVISIBLE);
					pb.setTag(null);
					pb.setProgress(0);
					tipstv.setText("");
					Toast.makeText(context, "离线下载完成", Toast.LENGTH_SHORT).show();
					dbhtml=null;
					
				}
				String tiptxt="";
				if(msg.obj!=null){
					tiptxt=(String) msg.obj;
				}
				tipstv.setText(tiptxt+" "+process+"%");

				break;
			}
		}
	};
	public DownWebHtml(Context context,ProgressBar pb,TextView tipstv,ImageButton delbtn){
		this.context=context;
		this.pb=pb;
		this.tipstv=tipstv;
		this.delbtn=delbtn;
		shp=context.getSharedPreferences("itshidai",Context.MODE_PRIVATE);
		processnewsdata=new ProcessNewsData(context);
		// Runs synchronously: count is final and the first loads have started before the
		// constructor returns. Queued progress messages are handled only after that, once the
		// listener is set.
		processHeadData();
		setliseten();
		// With nothing to load, no client ever posts, so this message alone drives the completion
		// branch.
		if(count==0){
			mhandler.sendEmptyMessage(1);
		}
	}
	/**
	 * While a download runs, the views passed here are ignored; refres rebinds them.
	 */
	public static DownWebHtml getInstance(Context context,ProgressBar pb,TextView tipstv,ImageButton delbtn){
		if(dbhtml==null){
			dbhtml=new DownWebHtml(context, pb, tipstv, delbtn);
		}
		return dbhtml;
	}
	public static void refres(Context context,ProgressBar pb,TextView tipstv,ImageButton delbtn){
		if(dbhtml!=null){
			dbhtml.context=context;
			dbhtml.pb=pb;
			dbhtml.tipstv=tipstv;
			dbhtml.delbtn=delbtn;
			// Redraws the current progress on the newly bound views; it does nothing when no
			// download is running.
			dbhtml.mhandler.sendEmptyMessage(1);

		}

	}
	private void setliseten(){
		delbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pushing loadnum above 100000 stops every client from chaining further loads,
				// while pages already loading still finish.
				loadnum = 100003;
				v.setVisibility(View.INVISIBLE);
				tipstv.setVisibility(View.INVISIBLE);
				pb.setVisibility(View.INVISIBLE);
				pb.setProgress(0);
				tipstv.setText("");
				pb.setTag(null);
				dbhtml=null;
				Toast.makeText(DownWebHtml.this.context, "已取消下载离线新闻", Toast.LENGTH_SHORT).show();
				
			}
		});
	}
	/**
	 * 从缓存里获取标题栏目数据并进行解析
	 * */
	private void processHeadData() {
		Log.i("MyTag", "---processHeadData()---");
		String newslist = shp.getString("Heardtitles", "");
		Log.i("MyTag", "---获取缓存内容栏目---" + newslist);

		// With no cached categories, nothing loads and count stays 0: the download ends at once.
		if (newslist.length() != 0) {
			ArrayList<Map<String, String>> data = processnewsdata
					.processHeardtitles(newslist);

			getNewsData(data);

		}
	}

	/**
	 * 根据新闻栏目id获取指定栏目的新闻数据
	 */
	private void getNewsData(ArrayList<Map<String, String>> lanmudata) {
		Log.i("MyTag", "---getNewsData()---");
		ArrayList<Map<String, String>> newsdata = new ArrayList<Map<String, String>>();
		if (lanmudata != null && lanmudata.size() != 0) {
			for (int i = 0; i < lanmudata.size(); i++) {
				Map<String, String> map = lanmudata.get(i);
				String id = map.get("id");
				String strjson = shp.getString("newslist" + id, "");
				// 解析新闻json数据
				int num = processNewsData(strjson, newsdata);
				count+=num;
				// Stores the running total through this category. For example, categories with 5,
				// 0 and 3 items get num 5, 5 and 8, and loadnum 6 is then labelled with the third
				// category.
				map.put("num", count+"");
				
			}
			// newsdata may be empty here, and then count stays 0 and no client loads anything.
			webViewloadUrl(newsdata,lanmudata);

		}
	}

	/**
	 * 解析新闻json数据
	 */
	private int processNewsData(String strjson,
			ArrayList<Map<String, String>> data) {
		Log.i("MyTag", "---processNewsData()---");
		if (strjson.length() != 0) {
			ArrayList<Map<String, String>> datanews = processnewsdata
					.processNewslist(strjson);
			ArrayList<Map<String, String>> datatops = processnewsdata
					.ProcessToplist(strjson);
			// Tops go before news for each category, so the flat list keeps category order and
			// matches the running totals in num.
			for (Map<String, String> map : datatops) {
				data.add(map);
			}
			for (Map<String, String> map : datanews) {
				data.add(map);
			}
			return datanews.size()+datatops.size();
		}
		return 0;
	}
	/**
	 * 根据需要加载网页链接
	 * */
	private void webViewloadUrl(ArrayList<Map<String, String>> data,ArrayList<Map<String, String>> lanmudata){
		Log.i("MyTag", "---webViewloadUrl()---"+data.size());
		// Client k loads items k, k+4, k+8 and so on. With 10 items, client 0 gets 0, 4 and 8,
		// client 3 gets 3 and 7, and with fewer than 4 items some clients load nothing.
		for(int i=0;i<4;i++){
			WebView wv = new WebView(context);
			MyWebViewClient client = new MyWebViewClient(data, i, 4,lanmudata);
			wv.setWebViewClient(client);
			wv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);//优先使用本地缓存
			wv.getSettings().setAppCacheEnabled(true);
			client.start(wv);
		}
	}

	private class MyWebViewClient extends WebViewClient {

		private ArrayList<Map<String, String>> data;
		/**
		 * index is this client's first item, count is the stride of 4 (it hides the outer count),
		 * and i is how many loads this client has started; the next item is index + i * count.
		 */
		private int index, count;
		private ArrayList<Map<String, String>> lanmudata;
		int i=0;
		/**
		 * The link that failed last: the WebView still reports it finished, and that report starts
		 * nothing, as the error has already moved on.
		 */
		String failedurl;
		
		public MyWebViewClient(ArrayList<Map<String, String>> data,
				int index, int count,ArrayList<Map<String, String>> lanmudata) {
			this.data = data;
			this.index = index;
			this.count = count;
			this.lanmudata=lanmudata;
		}

		/**
		 * The label: the category whose running total in "num" first reaches loadnum, or
		 * lanmudata.size() past the last one.
		 */
		private int titleIndex(){
			int titleindex=0;
			while(titleindex<lanmudata.size()&&loadnum>Integer.parseInt(lanmudata.get(titleindex).get("num"))) titleindex++;
			return titleindex;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.i("MyTag", "------------缓存加载网页完成！--------");
			// Each finished page starts this client's next item, so a client loads only one page
			// at a time.
			if(loadnum<=100000&&!url.equals(failedurl)){
			if (index + i * count < data.size()) {
				String linkurl = data.get(index + i * count).get("link");
				view.loadUrl(linkurl);
				i++;
				loadnum++;
				int titleindex=titleIndex();
				Message m=new Message();
				m.what=1;
				if(titleindex<lanmudata.size()){
				m.obj=lanmudata.get(titleindex).get("txt");
				}
				mhandler.sendMessage(m);
				
			}
			}
		}
		public void start(WebView view){
			// Starts this client's first item, after which onPageFinished and onReceivedError
			// continue the chain.
			if(loadnum<=100000 && index + i * count < data.size()){
				String linkurl = data.get(index + i * count).get("link");
				view.loadUrl(linkurl);
				i++;
				loadnum++;
				int titleindex=titleIndex();
				Message m=new Message();
				m.what=1;
				if(titleindex<lanmudata.size()){
				m.obj=lanmudata.get(titleindex).get("txt");
				}
				mhandler.sendMessage(m);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.i("MyTag", loadnum+"------------缓存加载网页开始！--------"
					+ url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Recorded before the next load starts, so the finish report for this failed URL does
			// not advance the chain a second time.
			failedurl=failingUrl;
			if(loadnum<=100000){

				if (index + i * count < data.size()) {
					String linkurl = data.get(index + i * count).get("link");
					view.loadUrl(linkurl);
					i++;
					loadnum++;
					int titleindex=titleIndex();
					Message m=new Message();
					m.what=1;
					if(titleindex<lanmudata.size()){
					m.obj=lanmudata.get(titleindex).get("txt");
					}
					mhandler.sendMessage(m);
				
				}
				Log.i("MyTag", "------------缓存加载网页失败！--------");
			}
		}
	}
}
