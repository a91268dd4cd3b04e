/*
 * This screen shows a three-page intro pager with a row of indicator dots and a start button on
 * its last page. One loop builds each page view and its dot together, so dot i belongs to page i.
 * The page listener passes the selected index to changeCycle, which lights that dot and dims the
 * rest. The start button finishes this screen and opens MainActivity.
 */
package com.jalveto.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalveto.util.Util;

import java.util.ArrayList;
import java.util.List;

public class InductActivity extends BaseActivity{
	
	private ViewPager viewpager01;
	private LinearLayout circle_layout;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.induct);
		viewpager01 = (ViewPager)findViewById(R.id.viewpager_induct);
		circle_layout = (LinearLayout)findViewById(R.id.circle_layout);
		
		initViewpage();
		
	}
	
	private void initViewpage(){
		
	
		int[] imgurls = new int[]{
				R.drawable.pic_induct_n1,
				R.drawable.pic_induct_n2,
				R.drawable.pic_induct_new3
				};
		ArrayList<View> viewList = new ArrayList<View>();
		
		for(int i=0;i<imgurls.length;i++){
			ImageView iv = new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setImageResource(imgurls[i]);
			
			// Dots are 17 by 17 raw pixels with an 8 pixel margin, not converted from dip like the
			// button.
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(17, 17);
			ll.setMargins(8, 8, 8, 8);
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(ll);
			circle_layout.addView(imageView);
			
			// Index 2 is the last page only while the array holds three images.
			if(i == 2){
				
				RelativeLayout rl = new RelativeLayout(this);
				Button bt = new Button(this);
				bt.setBackgroundResource(R.drawable.btn_inductstart);
					
				// The button is 171 by 57 dip, centered horizontally and lifted 75 dip above the
				// bottom edge.
				RelativeLayout.LayoutParams llbt = new RelativeLayout.LayoutParams(Util.dip2px(this,171), Util.dip2px(this,57));
				llbt.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				llbt.addRule(RelativeLayout.CENTER_HORIZONTAL);
				llbt.setMargins(0, 0, 0, Util.dip2px(this,75) );
				rl.addView(iv, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
				rl.addView(bt, llbt);					
				viewList.add(rl);
				bt.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();
						Intent i = new Intent(InductActivity.this,MainActivity.class);
						// If MainActivity is already in the task, CLEAR_TOP drops the activities
						// above it.
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}
				});
				
			}else{
				viewList.add(iv);
			}
			
			
				
		}
		
		MyViewPagerAdapter madapter = new MyViewPagerAdapter(viewList);
		viewpager01.setAdapter(madapter);
		// onPageSelected does not fire for the initial page, so dot 0 is lit here.
		changeCycle(0);
		viewpager01.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				changeCycle(arg0);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		
	}
	
	
	//切换圆点效果
	private void changeCycle(int postion){

		int count = circle_layout.getChildCount();
		for(int i=0;i<count;i++){
			if(i == postion){
				((ImageView)circle_layout.getChildAt(i)).setImageResource(R.drawable.circle_xz_2);
			}else{
				((ImageView)circle_layout.getChildAt(i)).setImageResource(R.drawable.circle_xz);
			}
		}

	}
	
	
	/**
	 * Pages are prebuilt and kept in the list, and a destroyed page is only detached.
	 * instantiateItem reattaches the same view and returns it as its own key, which
	 * isViewFromObject checks by identity.
	 */
	class MyViewPagerAdapter extends PagerAdapter {

		private List<View> mListViews;

		public MyViewPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mListViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		};
	};
	
	


}
