/*
 * Feeds magazine cover images to a Gallery: setData appends pages of issue maps, and getView
 * builds a fixed-size ImageView for each one, loading its "imageurl" through one shared AQuery
 * instance.
 */
package com.jalveto.adpter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.jalveto.activity.R;
import com.jalveto.util.Util;

import java.util.ArrayList;
import java.util.Map;

/**
 * Magazine covers for the gallery. Each view carries its issue's map as tag.
 */
public class ImageAdapter extends BaseAdapter {
	private Context context;
	private AQuery aq;
	private ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();

	public ImageAdapter(Context context) {
		this.context = context;
		aq = new AQuery(context);
	}

	/**
	 * Appends the issues of one page.
	 */
	public void setData(ArrayList<Map<String, String>> list) {
		// Appends and never replaces; the gallery sees new items only after notifyDataSetChanged
		// is called.
		data.addAll(list);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Builds a new view on each call; the 160 x 220 dp size becomes pixels by screen density,
		// e.g. 320 x 440 at density 2.
		ImageView iv = new ImageView(context);
		iv.setLayoutParams(new Gallery.LayoutParams(Util.dip2px(context, 160), Util.dip2px(context, 220)));
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		aq.id(iv).image(data.get(position).get("imageurl"), true, true, 0, R.drawable.pic_magzin_defalut);
		iv.setTag(data.get(position));
		return iv;
	}
}
