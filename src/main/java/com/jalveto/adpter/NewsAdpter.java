/*
 * Feeds a news list in which a non-empty top list adds one extra first row holding a ViewPager
 * slideshow built from those top items. SetData appends row maps and setTopdata replaces the top
 * items; getCount and getView both shift positions by one whenever top items exist. Each ordinary
 * row inflates the given layout, shows as many text and image slots as the row's own counts allow
 * (capped by the constructor limits), and loads images through AQuery. The slideshow's pager
 * adapter and page listener share the page views, dot views, title view and parser that initeViews
 * sets up.
 */
package com.jalveto.adpter;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.jalveto.activity.R;
import com.jalveto.layout.SlideImageLayout;
import com.jalveto.parser.NewsXmlParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class NewsAdpter extends BaseAdapter{
	private Context context;//运行上下文
	/**
	 * Caps the visible text slots per row; a value of exactly 6 also enables the sixth text slot.
	 */
	private int txtnum = 1;   //textview的数目
	/**
	 * Caps the visible image slots per row; a row whose piccount is above it or zero falls back to
	 * it.
	 */
	private int picnum = 3;		//photoview的数目
	/**
	 * Grows with every SetData call and is emptied only by cleardata.
	 */
	private ArrayList<Map<String,String>> data = new ArrayList<Map<String,String>>();//一级新闻数据源
	private ArrayList<Map<String,String>> topdata = new ArrayList<Map<String,String>>();//置顶数据源
	private LayoutInflater mInflater;//用于将一个xml定义的视图转换为它所对应的View对象
	private int layoutid;//列表项使用的布局
	private AQuery aq;

	// 首页滑动图片
	private SlideImageLayout mSlideLayout;
	/**
	 * Rebuilt on each initeViews call and read by SlideImageAdapter by position.
	 */
	private ArrayList<View> mImagePageViewList;
	private ViewGroup mImageCircleView;
	/**
	 * One dot per top item, indexed by page position so onPageSelected can highlight it.
	 */
	private ImageView[] mImageCircleViews;
	private TextView mSlideTitle;
	private NewsXmlParser mParser;
	public NewsAdpter(int txtnum,int picnum,Context context,int id){
		this.txtnum = txtnum;
		this.picnum = picnum;
		mInflater = LayoutInflater.from(context);
		layoutid = id;
		this.context = context;
		//只要new一个AQuery就行了
		aq = new AQuery(context);
		// AQuery's image file cache is pointed at a folder under external storage each time an
		// adapter is built.
		File ext = Environment.getExternalStorageDirectory();
		//将缓存的图片放于sd卡自己创建的文件夹itshidai/cache中。
		File cacheDir = new File(ext,"itshidai/cache");
		AQUtility.setCacheDir(cacheDir);
		
	}
	
	//往一级新闻表中添加数据
	public void SetData(ArrayList<Map<String,String>> newsdata){
		// Null or empty input leaves the existing rows unchanged.
		if(newsdata == null || newsdata.size()==0){
			return;
		}
		for(int i=0;i<newsdata.size();i++){
			data.add(newsdata.get(i));
		}
	}
	//往置顶表中添加数据
	public void setTopdata(ArrayList<Map<String, String>> topdata) {
		
		// Null or empty input keeps the previous top items rather than clearing them.
		if(topdata == null || topdata.size()==0){
			return;
		}
		
		//替换原有的置顶数据
		this.topdata.clear();
		
		for(int i=0;i<topdata.size();i++){
			this.topdata.add(topdata.get(i));
		}
	}
	
	@Override
	public int getCount() {
		// Example: 10 rows plus any top items gives 11, with position 0 being the slideshow.
		if(topdata.size()==0){
			return data.size();
		}else{
			return data.size()+1;
		}
	}
	@Override
	public Object getItem(int arg0) {
		// Row data is reached through each row view's tag instead, set at the end of getView.
		return null;
	}
	
	//假如有在线推荐的内容，则加载滑动页面
	private View initeViews(ArrayList<Map<String, String>> toplist ) {
		
		Log.i("MyTag", "---初始化toplist--"+toplist.size() );
		
        mImagePageViewList = new ArrayList<View>();

        // The cast requires the adapter to be built with an Activity context.
        ViewGroup mMainView = (ViewGroup) ((Activity)context).getLayoutInflater().inflate(
                R.layout.viewpage_layout, null);
        ViewPager mViewPager = (ViewPager) mMainView
                .findViewById(R.id.image_slide_page);
        mParser = new NewsXmlParser();
        
        // 设置数据源
        if (toplist != null) {
            mParser.setData(toplist);
        }

        int len = toplist.size();
        mImageCircleViews = new ImageView[len];

        mImageCircleView = (ViewGroup) mMainView
                .findViewById(R.id.layout_circle_images);
        // 布局图片滑动，以及下面的小圆圈
        mSlideLayout = new SlideImageLayout(context, mParser);
        mSlideLayout.setCircleImageLayout(len);
        // For each top item, one page view from the parser's slide image and one dot wrapped in a
        // 10 by 10 layout.
        for (int i = 0; i < len; i++) {
            mImagePageViewList.add(mSlideLayout.getSlideImageLayout(mParser
                    .getSlideImages()[i]));
            mImageCircleViews[i] = mSlideLayout.getCircleImageLayout(i);
            mImageCircleView.addView(mSlideLayout.getLinearLayout(
                    mImageCircleViews[i], 10, 10));
        }

        mSlideTitle = (TextView) mMainView.findViewById(R.id.tvSlideTitle);
        // Starts on the first item's title to match page 0.
        mSlideTitle.setText(mParser.getSlideTitles()[0]);

        mViewPager.setAdapter(new SlideImageAdapter());// 设置填充ViewPager页面的适配器
        // 设置一个监听器，当ViewPager中的页面改变时调用
        mViewPager.setOnPageChangeListener(new ImagePageChangeListener());
        
		return mMainView;
	}

	public void cleardata(){
		data.clear();
	}
	
	@Override
	public long getItemId(int arg0) {
		return 0;
	}
	
	@Override
	public View getView(int pos, View arg1, ViewGroup arg2) {
		View view=null;
		//位置第一条且有need push 图片则单独加载图片滑动显示
		if(pos == 0 && topdata.size()>0){
			// The slideshow is rebuilt on every call for position 0; the recycled view argument is
			// never used.
			view = initeViews(topdata);
			return view;
		}else{
			Map<String, String> map = null ;
			
			//有置顶内容时第一条为滑动页面，后面的数据下标要减一
			if(topdata.size() == 0){
				map = data.get(pos);
			}else{
				// Example: with top items, list position 3 reads data index 2.
				map=data.get(pos-1);
			}

			int txnum = 0;
			int pitnum = 0;
			
		  // If txcount fails to parse, both counts stay 0; if only piccount fails, pitnum stays 0;
		  // zero then falls back to the limits below.
		  try {
		    	txnum = Integer.parseInt(map.get("txcount"));
			    pitnum = Integer.parseInt(map.get("piccount"));
		 	} catch (Exception e) {
				e.printStackTrace();
		 	}
			
	        // Example: with txtnum 1, a txcount of 3 or 0 becomes 1.
	        if(txnum > txtnum || txnum==0){
	        	txnum = txtnum;
	        }
	        
	        // A pitnum of -1 is neither above the limit nor zero, so it passes through to the
	        // special case further down.
	        if(pitnum >picnum||pitnum==0){
	        	pitnum = picnum;
	        }
			
			// Inflated without a parent on every call, so each row gets fresh views.
			view = mInflater.inflate(layoutid, null);
			
			//所有title加载数据
			int len = 5;
			if(txtnum==6){
				len = 6;
			}
			// Five slots normally, six only when txtnum is 6.
			for(int i=1;i<=len;i++){
				//根据序号选择对应的文本控件id
				int id=R.id.tx01;
				// Positions 1 and 3 keep the tx01 id; position 3 is skipped below.
				switch (i) {
				case 2:
					id=R.id.tx02;
					break;
				case 4:
					id=R.id.tx04;
					break;
				case 5:
					id=R.id.tx05;
					break;
				case 6:
					id=R.id.tx06;
					break;
				}
				
				//跳过title03，其余将文本加载到view中
				if(i!=3){
					TextView tx01=(TextView)view.findViewById(id);
					// A slot is hidden through its parent when its number exceeds txnum; otherwise
					// it shows key "tx" plus the number, e.g. txnum 2 shows tx01 and tx02 and
					// hides tx04 and tx05.
					if(i>txnum){
						((View)tx01.getParent()).setVisibility(View.GONE);
					}else{
						((View)tx01.getParent()).setVisibility(View.VISIBLE);
						tx01.setText(map.get("tx"+i));
					}
				}
			}
			
			// photo
			for(int i=1;i<=4;i++){
				
				//根据布局找到img对应的解析出来的位置
				int id=R.id.img01;
				switch (i) {
				case 1:
					id=R.id.img01;
					break;
				case 2:
					id=R.id.img02;
					break;
				case 3:
					id=R.id.img03;
					break;
				case 4:
					id=R.id.img04;
					break;				
				}
				
				//tag与联网加载imageview一级一在一起，否则listview则会错位
				String imgurl = map.get("pic"+i);
				//根据id查找到img
				ImageView mimg = (ImageView)view.findViewById(id);
				// Every slot gets its URL tag, including hidden ones.
				mimg.setTag(imgurl);
				
				//如果i > 图片数量pitnum 则隐藏该图片所在的view
				if(i>pitnum){
					((View)mimg.getParent()).setVisibility(View.GONE);//将图片属性设置为gone，就不再显示
				}else{//联网加载图片
					// A slot is hidden when its number exceeds pitnum, so a pitnum of -1 hides all
					// four; shown slots get the placeholder before the AQuery request.
					mimg.setImageResource(R.drawable.bj_list_item_picdefault_a);
					//参数依次为：图片url，是否使用内存缓存，是否使用文件缓存，目标宽度，
					//加载失败显示的图片，预加载时显示的Bitmap，动画
					aq.id(mimg).image(imgurl, true, true, 0, 0,
							BitmapFactory.decodeResource(context.getResources(),
									R.drawable.bj_list_item_picdefault_a), 0);
				}
				
			}
			// A pitnum of -1 re-shows only img02's container and fills it from pic1, this time
			// with the placeholder also passed as the failure fallback.
			if(pitnum == -1){
	        	ImageView view001 = (ImageView)view.findViewById(R.id.img02);
	        	((View)view001.getParent()).setVisibility(View.VISIBLE);
				String url = map.get("pic1");
				
				view001.setImageResource(R.drawable.bj_list_item_picdefault_a);
				aq.id(view001).image(url, true, true, 0, R.drawable.bj_list_item_picdefault_a,
						BitmapFactory.decodeResource(context.getResources(),
								R.drawable.bj_list_item_picdefault_a), 0);
			}
			//将数据绑定到view的tag上
			view.setTag(map);
		}
		return view;
	}
	
	/**
	 * Serves the prebuilt page views by position: instantiateItem adds the stored view and returns
	 * it as the page key, so isViewFromObject compares by identity and destroyItem removes that
	 * same view.
	 */
	private class SlideImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mImagePageViewList.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mImagePageViewList
                    .get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mImagePageViewList.get(position));
            return mImagePageViewList.get(position);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, and restoreState ignores what it is given.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }

    private class ImagePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int pos) {
            // Keeps the layout's page index, the title and the dots in step with the selected
            // page.
            mSlideLayout.setPageIndex(pos);
            mSlideTitle.setText(mParser.getSlideTitles()[pos]);
            for (int i = 0; i < mImageCircleViews.length; i++) {
                // Example with 3 dots and pos 1: dot 1 is set selected on each pass, dots 0 and 2
                // are reset to none.
                mImageCircleViews[pos]
                        .setBackgroundResource(R.drawable.dot_selected);
                if (pos != i) {
                    mImageCircleViews[i]
                            .setBackgroundResource(R.drawable.dot_none);
                }
            }
        }

    }
}
