/*
 * Shows the images whose URLs arrive in the "images" string-array extra as swipeable pages.
 * initViewpage builds one zoomable page per URL, shows a placeholder bitmap and starts an AQuery
 * fetch that swaps in the downloaded bitmap. All pages are created up front and kept in a list.
 * The pager adapter adds and removes those same views as the ViewPager asks.
 */
package com.jalveto.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.jalveto.layout.ZoomableImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ShowWebImageActivity extends BaseActivity {
	private ViewPager mvp;
	private int countimgs = 0;
	private String[] imagePaths = null;
	private RelativeLayout laz_ll;
	private AQuery ap;
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
		};

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay_showwebimg);
		ap = new AQuery(this);
		laz_ll = (RelativeLayout)findViewById(R.id.ll_pb_showimg);
		mvp = (ViewPager) findViewById(R.id.showwebimg_vp);
		// The intent must carry this extra, because initViewpage reads its length directly.
		imagePaths = getIntent().getStringArrayExtra("images");
		initViewpage(imagePaths);

	}

	private void initViewpage(final String[] imgs) {
		List<View> viewList = new ArrayList<View>();// 我们准备要装到ViewPager的页面
		LayoutInflater lf = LayoutInflater.from(this);
		for (int i = 0; i < imgs.length; i++) {
			View v = lf.inflate(R.layout.show_webimage, null);
			viewList.add(v);
			final ZoomableImageView ziv = (ZoomableImageView) v
					.findViewById(R.id.show_webimage_imageview);
			// Each page shows this placeholder until its own download returns.
			BitmapDrawable bd = (BitmapDrawable)getResources().getDrawable(R.drawable.pic_magzin_defalut);
			Bitmap bm = bd.getBitmap();
			ziv.setImageBitmap(bm);
				// Downloads are cached on disk but not in memory. The first callback to return
				// hides the shared loading layout, whichever image it belongs to.
				ap.ajax(new AjaxCallback<Bitmap>() {
					@Override
					public void callback(String url, Bitmap bitmap,
							AjaxStatus status) {
						ziv.setImageBitmap(bitmap);
						laz_ll.setVisibility(View.GONE);
						Log.i("MyTag", "-----bitmap下载完成---" + bitmap);
					}
				}.url(imgs[i]).type(Bitmap.class).fileCache(true).memCache(false));
			
		}
		MyViewPagerAdapter madapter = new MyViewPagerAdapter(viewList);
		mvp.setAdapter(madapter);
	}

	// 下载网络图片
	public static Drawable loadImageFromUrl(String url) throws IOException {
		// This reads from the network on the calling thread, so call it off the UI thread.
		// try-with-resources closes the stream on return or on error.
		URL m = new URL(url);
		try (InputStream i = (InputStream) m.getContent()) {
			Drawable d = Drawable.createFromStream(i, "src");
			return d;
		}
	}

	// 异步加载图片回调
	private class AjaxCallbackLoadingBitmap extends AjaxCallback<Bitmap> {
		@Override
		public void callback(String url, Bitmap bitmap, AjaxStatus status) {
		}
	}

	// 我们也准备一个Adapter来管理ViewPager
	class MyViewPagerAdapter extends PagerAdapter {
		private List<View> mListViews;

		public MyViewPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)// 删除一个页面
		{
			// Removes the same view instance the list holds, so it can be added again when the
			// user pages back.
			container.removeView(mListViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)// 添加一个页面
		{
			// The view itself is returned as the page key, which isViewFromObject matches by
			// identity.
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
		}
	}
}
