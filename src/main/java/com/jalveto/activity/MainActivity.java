/*
 * Runs the main news screen: a row of column buttons above a ViewPager with one page per column,
 * and a sliding bar under the buttons. The column list comes from the cached "Heardtitles" string
 * in the "itshidai" preferences. initcache parses that string and posts message 1, and the handler
 * then builds the buttons, dividers and pages in initHeardbar. Buttons get ids from 1001 up in
 * column order, and both clicks and swipes turn an id back into a page index by subtracting 1001.
 */
package com.jalveto.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.jalveto.data.ProcessNewsData;
import com.jalveto.util.ImageAnimation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity implements
		android.view.View.OnClickListener {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		layout_mulu = (LinearLayout) findViewById(R.id.layout_ll_mulubtn);// 栏目布局
		layout_ll_mululine = (LinearLayout) findViewById(R.id.layout_ll_mululine);// 包含栏目中间线的layout
		imv_slidebar = (ImageView) findViewById(R.id.imv_slidebar);// 划动条
		hs = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
		vp = (ViewPager) findViewById(R.id.viewpager);// ViewPager

		// The bar is a quarter of the screen wide and 6 px tall, pinned to the bottom, so four
		// column slots fill one screen width.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				getScreenWidth() / 4, 6);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		imv_slidebar.setLayoutParams(lp);
		width = getScreenWidth() / 4;

		shp = getSharedPreferences("itshidai", MODE_PRIVATE);
		// commit writes synchronously, so the flag is stored before setup continues.
		shp.edit().putBoolean("firststart", false).commit();
		initcache();
		setListener();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, so the header and pages are rebuilt from the cache. The bar
		// goes back to offset 0 with a matching tag, which amintionlumu reads as its next start.
		initcache();
		setListener();
		ImageAnimation.SetImageSlide(imv_slidebar, 0, 0, 0, 0);
		imv_slidebar.setTag(0);
	}

	private void setListener() {
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				Log.i("MyTag", "-----page--onPageSelected--");
				// initHeardbar adds one button per page in the same order, so the button at this
				// index belongs to the selected page.
				amintionlumu(layout_mulu.getChildAt(position));
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				Log.i("MyTag", "-----page--onPageScrolled--");
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				Log.i("MyTag", "-----page--onPageScrollStateChanged--");
			}
		});
	}

	// 获取缓存栏目信息
	private void initcache() {
		// An empty or absent cache leaves the header and pager unchanged.
		String newslist = shp.getString("Heardtitles", "");
		Log.i("MyTag", "---获取缓存内容栏目---" + newslist);
		if (newslist.length() != 0) {
			ProcessNewsData processnewsdata = new ProcessNewsData(MainActivity.this);
			ArrayList<Map<String, String>> data = processnewsdata
					.processHeardtitles(newslist);
			Message msg = new Message();
			msg.what = 1;
			msg.obj = data;
			mhandler.sendMessage(msg);
		}
	}

	private Handler mhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				initHeardbar((ArrayList<Map<String, String>>) msg.obj);
				break;
			// onKeyDown schedules this message after a first back press, so the count drops back
			// to 0.
			case 6:
				exitcount=0;
				break;
			default:
				break;
			}
		}
	};
	private int exitcount =0;
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only two back presses within two seconds close the screen. Other keys get the default
        // processing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitcount++;
            if(exitcount==2){
            	finish();
            }else{
            	Toast.makeText(this, "再按一次退出！", Toast.LENGTH_SHORT).show();
            	// The reset is timed from the first press. Presses at 0 s and 1.5 s finish the
            	// screen. With presses at 0 s and 2.5 s, the count is reset in between, so the
            	// second press shows the toast again.
            	mhandler.sendEmptyMessageDelayed(6, 2000);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }  

	private void initHeardbar(ArrayList<Map<String, String>> data) {
		// Both rows are cleared first, so a rebuild on resume does not add a second set of buttons
		// or dividers.
		layout_ll_mululine.removeAllViews();
		layout_mulu.removeAllViews();
		if (data != null) {
			ArrayList<View> viewList = new ArrayList<View>();// 存放各栏目的页面
			for (int i = 0; i < data.size(); i++) {
				Map<String, String> map = data.get(i);
				Button rb = new Button(this);
				rb.setBackgroundColor(Color.parseColor("#00000000"));
				rb.setTextAppearance(this, R.style.header_title_style);
				rb.setGravity(Gravity.CENTER);
				rb.setTextColor(Color.parseColor("#000000"));
				rb.setText(map.get("txt"));

				if (i == 0) {
					rb.setTextColor(Color.RED);
				}
				// Column 0 gets id 1001 and column 3 gets 1004. onClick and amintionlumu subtract
				// 1001 to get the page index back.
				rb.setId(i + 1000 + 1);

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						width, LinearLayout.LayoutParams.MATCH_PARENT);
				rb.setOnClickListener(this);
				layout_mulu.addView(rb, lp);

				ImageView iv = new ImageView(this);
				iv.setImageResource(R.drawable.bj_setting_fenge);
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				LinearLayout.LayoutParams lpiv = new LinearLayout.LayoutParams(
						3, LinearLayout.LayoutParams.MATCH_PARENT);
				// The left margin of width - 3 places each 3 px divider at the right edge of its
				// slot. With width 270 the first divider spans x 267–270 and the next spans
				// 537–540.
				lpiv.setMargins(width - 3, 8, 0, 8);

				layout_ll_mululine.addView(iv, lpiv);

				// The magazine column shows the magazine gallery instead of a news list.
				if (getString(R.string.title_news_category_magazine).equals(map.get("txt"))) {
					viewList.add(new MagazineNews().onCreate(this));
					continue;
				}
				View v = LayoutInflater.from(this).inflate(R.layout.newspage,
						null);
				ListView lv = (ListView) v.findViewById(R.id.list_newspage);
				// The column id must be numeric, or parseInt throws here.
				new NewsPage(this, lv, Integer.parseInt(map
						.get("id")), i);
				viewList.add(v);
			}
			// Pages are in column order, matching the button ids.
			vp.setAdapter(new MyViewPagerAdapter(viewList));
		}
	}

	/**
	 * 标题栏按钮
	 * 
	 * @param v
	 */
	public void onHeardClick(View v) {
		switch (v.getId()) {
		case (R.id.imbt_settings):
			Intent i = new Intent(this, SettingsActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			break;
		case (R.id.imbt_search):
			startActivity(new Intent(this, SearchActivity.class));
			break;
		}
	}

	/**
	 * 获取屏幕宽度
	 * 
	 * @return
	 */
	private int getScreenWidth() {
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		int screenWidth = display.getWidth();
		return screenWidth;
	}

	/**
	 * 划动条的动画
	 * 
	 * @param v
	 */
	private void amintionlumu(View v) {

		// Every button is reset to black before the selected one is marked.
		for (int i = 0; i < layout_mulu.getChildCount(); i++) {
			View view = layout_mulu.getChildAt(i);

			if (view instanceof Button) {
				((Button) view).setTextColor(Color.BLACK);
			}
		}
		((Button) v).setTextColor(Color.parseColor("#BE0000"));

		// The slide starts from the previous target stored in the tag, or from 0 when there is no
		// tag.
		int start = 0;
		if (imv_slidebar.getTag() != null) {
			start = Integer.parseInt("" + imv_slidebar.getTag());
		}

		ImageAnimation.SetImageSlide(imv_slidebar, start, (v.getId() - 1000 - 1)
				* width, 0, 0);
		imv_slidebar.setTag((v.getId() - 1000 - 1) * width);
		// The button row scrolls one slot toward the new column. It scrolls right when moving
		// right to index 3 or above, left when moving left to index 5 or below, and by 1 px
		// otherwise. With width 270, going from index 2 (tag 540) to index 3 (id 1004, target 810)
		// scrolls right by 270.
		if (start < (v.getId() - 1000 - 1) * width && v.getId() >= 1004) {
			hs.smoothScrollBy(width, 0);
		} else if (start > (v.getId() - 1000 - 1) * width && v.getId() <= 1006) {
			hs.smoothScrollBy(-width, 0);
		} else {
			hs.smoothScrollBy(1, 0);
		}

	}

	/**
	 * 栏目的点击事件
	 */
	public void onClick(View v) {
		// When the page actually changes, onPageSelected moves the highlight and the bar.
		vp.setCurrentItem(v.getId() - 1000 - 1);
		// Only the first four columns send a statistics event.
		switch (v.getId()) {

		case 1001:
			StatService.onEvent(this,"lanmu1001","更新1001", 1);
			break;
		case 1002:
			StatService.onEvent(this, "lanmu1002","更新1002", 1);
			break;
		case 1003:
			StatService.onEvent(this, "lanmu1003","更新1003", 1);
			break;
		case 1004:
			StatService.onEvent(this, "lanmu1004","更新1004", 1);
			break;
		}
	}

	/**
	 * Holds a fixed list of prebuilt pages. Each page's view is its own key, so isViewFromObject
	 * is an identity check.
	 */
	class MyViewPagerAdapter extends PagerAdapter {
		private List<View> mListViews;

		public MyViewPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;// 构造方法，参数是页卡
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) // 销毁Item
		{
			container.removeView(mListViews.get(position));// 删除页卡
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) { // 这个方法用来实例化页卡
			container.addView(mListViews.get(position), 0);// 添加页卡
			return mListViews.get(position);
		}

		@Override
		public int getCount() {
			return mListViews.size();// 返回页卡的数量
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	/**
	 * Pixel width of one column slot, a quarter of the screen; it is also the bar's step per
	 * column.
	 */
	private int width;
	/**
	 * The bar's tag stores its current x offset in pixels.
	 */
	private ImageView imv_slidebar;
	private HorizontalScrollView hs;
	private LinearLayout layout_mulu;
	private LinearLayout layout_navigat;
	private ViewPager vp;
	private LinearLayout layout_ll_mululine;
	private SharedPreferences shp;
}
