/*
 * Builds a page that shows magazine issues in a cover-flow gallery, loaded one page at a time from
 * the server. The host calls onCreate with a context that must be an Activity, places the returned
 * view, and that call requests page 0 and attaches the listeners. Selecting the last loaded item
 * requests the next page through a background "MagazineList" request, and mhandler passes each
 * result to the ImageAdapter on the main thread. pageindex is moved back when a page cannot be
 * fetched. Tapping an issue opens MagazineList with that issue's id, title, date, number and cover
 * URL.
 */
package com.jalveto.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalveto.adpter.GalleryFlow;
import com.jalveto.adpter.ImageAdapter;
import com.jalveto.data.ProcessNewsData;
import com.jalveto.util.NetUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MagazineNews {
	/**
	 * Set in onCreate and cast to Activity there, so onCreate must run before any other method
	 * here.
	 */
	private Context context;

	private GalleryFlow galleryFlow;
	private ImageAdapter adapter;
	private TextView tv_publishtime;
	private Gallery gallery;

	// 分页索引和每页数量
	private int pageindex = 0;
	/**
	 * Used both as the request size and in the end-of-list test in onItemSelected.
	 */
	private int pagelength = 15;
	private RelativeLayout rl_lazy;

	public View onCreate(Context mcontext) {
		context = mcontext;

		View layout = ((Activity) context).getLayoutInflater().inflate(
				R.layout.page_magazine_news, null);
		// A loading view that is hidden once the first non-null page arrives.
		rl_lazy = (RelativeLayout) layout.findViewById(R.id.rl_magazine_lazy);
		tv_publishtime = (TextView) layout.findViewById(R.id.tv_publishtime);
		adapter = new ImageAdapter(context);
		galleryFlow = (GalleryFlow) layout.findViewById(R.id.Gallery01);
		galleryFlow.setAdapter(adapter);
		GetMaginznews(pageindex, pagelength);
		setLinter();

		return layout;
	}

	private void setLinter() {
		galleryFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) arg1.getTag();
				Intent i = new Intent(context, MagazineList.class);
				// Parsed to int because MagazineList reads "id" with getIntExtra; a non-numeric id
				// throws NumberFormatException here.
				i.putExtra("id", Integer.parseInt(map.get("id")));
				i.putExtra("title", map.get("title"));
				i.putExtra("publishdate", map.get("publishdate"));
				i.putExtra("publishnum", map.get("publishnum"));
				i.putExtra("imageurl", map.get("imageurl"));
				context.startActivity(i);
			}
		});
		galleryFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {

				// 滑动到最后一项时加载下一页
				// (only once every page asked for so far has come, so requests do not pile up)
				if ((arg0.getCount() - 1) == arg2 && arg0.getCount() == (pageindex + 1) * pagelength) {
					Log.i("MyTag", "-----杂志滑动到末端---");
					// For example, with pagelength 15, page 0 fills 15 items; selecting position
					// 14 passes both tests, pageindex becomes 1, and page 1 is requested. Until
					// the count reaches 30, selecting the last item again sends nothing.
					pageindex++;
					GetMaginznews(pageindex, pagelength);
				}
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) arg1.getTag();

				// The label shows the selected issue's "title" value.
				tv_publishtime.setText(map.get("title"));

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

	}

	
	// 获取杂志列表
	private void GetMaginznews(final int page,final int length) {
		if (!NetUtil.isNetworkAvailable(context)) {

			Toast.makeText(context, "没有可用的网络,请检查网络连接!", Toast.LENGTH_SHORT)
					.show();
			// Steps back from the page number that onItemSelected advanced, so the end-of-list
			// test is checked against the pages actually loaded.
			pageindex--;
		} else {
			new Thread() {
				public void run() {
					super.run();
					ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();
					try {
						JSONObject dataInfojsoncotent = new JSONObject();
						dataInfojsoncotent.put("Action", "MagazineList");
						dataInfojsoncotent.put("Page", page + "");
						dataInfojsoncotent.put("Length", length + "");
						// 当前线程时刻监测和等侍返回的结果
						ProcessNewsData processnewsdata = new ProcessNewsData(
								context);
						// 返回解析后的数据
						data = processnewsdata
								.getMagazineNews(dataInfojsoncotent);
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
	 * The no-argument Handler binds to the constructing thread's Looper, so MagazineNews must be
	 * created on the main thread.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 停止请求动画
			case 1:
				if (msg.obj != null) {
					rl_lazy.setVisibility(View.GONE);
					adapter.setData((ArrayList<Map<String, String>>) msg.obj);
					adapter.notifyDataSetChanged();
				} else {
					// A null page steps pageindex back, the same as the no-network case, so the
					// end-of-list test can match again.
					pageindex--;
				}
				break;
			}
		}
	};

}
