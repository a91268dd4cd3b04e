/*
 * Builds the views of a column's picture slider: a full-size picture page for each URL, a dot for
 * each page, and a wrapper that gives a view a fixed size and side margins. The shared state is
 * pageIndex, which the slider's owner updates through setPageIndex as pages change, because each
 * page's tap handler looks up the item at pageIndex. setCircleImageLayout has to run before
 * getCircleImageLayout so that the dot array exists.
 */
package com.jalveto.layout;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.jalveto.activity.NewsDetail;
import com.jalveto.activity.R;
import com.jalveto.parser.NewsXmlParser;

import java.util.Map;

/**
 * Builds the slider's pages and dots. A tap on a page opens the article of the current page.
 */
public class SlideImageLayout {
	private Context context;
	private NewsXmlParser parser;
	private AQuery aq;
	private ImageView[] circles;
	private int pageIndex = 0;

	public SlideImageLayout(Context context, NewsXmlParser parser) {
		this.context = context;
		this.parser = parser;
		aq = new AQuery(context);
	}

	public void setCircleImageLayout(int size) {
		// Sized by the caller to the number of pages; getCircleImageLayout fills it by index.
		circles = new ImageView[size];
	}

	public View getSlideImageLayout(String url) {
		ImageView iv = new ImageView(context);
		iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		aq.id(iv).image(url, true, true, 0, R.drawable.bj_list_item_picdefault_a);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Looks the item up by pageIndex, not by this view's place; an index outside the
				// parser's items throws.
				Map<String, String> item = parser.getSlideItem(pageIndex);
				Intent i = new Intent(context, NewsDetail.class);
				i.putExtra("url", item.get("link"));
				i.putExtra("id", item.get("id"));
				i.putExtra("title", item.get("txt"));
				i.putExtra("content", item.get("content"));
				i.putExtra("imgurl", item.get("pic"));
				i.putExtra("marknum", item.get("marknum"));
				i.putExtra("Object", "news");
				context.startActivity(i);
			}
		});
		return iv;
	}

	public ImageView getCircleImageLayout(int index) {
		ImageView iv = new ImageView(context);
		// Only the first dot starts selected.
		iv.setBackgroundResource(index == 0 ? R.drawable.dot_selected : R.drawable.dot_none);
		circles[index] = iv;
		return iv;
	}

	public View getLinearLayout(View view, int width, int height) {
		LinearLayout layout = new LinearLayout(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		// The margins are in raw pixels: 4 on the left and 4 on the right.
		lp.setMargins(4, 0, 4, 0);
		layout.addView(view, lp);
		return layout;
	}

	public void setPageIndex(int index) {
		pageIndex = index;
	}
}
