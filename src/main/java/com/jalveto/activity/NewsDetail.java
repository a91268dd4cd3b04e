/*
 * Shows one article in a WebView with the reader's stored text size and picture settings. It
 * passes the article's id, comment count and "Object" kind on to the comment list, the comment
 * writer and the share screen. The page's script can call back through a JavaScript bridge to open
 * a tapped picture in its own screen. When the comment writer returns a success flag, the comment
 * count on the button goes up by one.
 */
package com.jalveto.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.jalveto.adpter.MyWebViewClient;

/**
 * Article page. Extras: url, id, marknum, Object (title, content, imgurl may come too).
 */
public class NewsDetail extends BaseActivity implements View.OnClickListener {
	/**
	 * Indexed by the stored "size" value: 0 is LARGEST and 3 is SMALLER, and the default 2 gives
	 * NORMAL.
	 */
	private static final WebSettings.TextSize[] SIZES = { WebSettings.TextSize.LARGEST,
			WebSettings.TextSize.LARGER, WebSettings.TextSize.NORMAL, WebSettings.TextSize.SMALLER };
	private WebView wv;
	private Button plbt;
	private String id;
	private String marknum;
	private String Object;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsdetail);
		id = getIntent().getStringExtra("id");
		marknum = getIntent().getStringExtra("marknum");
		Object = getIntent().getStringExtra("Object");
		SharedPreferences shp = getSharedPreferences("itshidai", MODE_PRIVATE);

		wv = (WebView) findViewById(R.id.wv_detail);
		WebSettings settings = wv.getSettings();
		// Needed so the page's script can report picture taps to the bridge registered below.
		settings.setJavaScriptEnabled(true);
		// "size" 0..3, as ChangeSizeActivity stores it; "showpic" false blocks the pictures.
		int size = shp.getInt("size", 2);
		// A stored value outside 0..3 leaves the WebView's own text size.
		if (size >= 0 && size < SIZES.length) {
			settings.setTextSize(SIZES[size]);
		}
		settings.setBlockNetworkImage(!shp.getBoolean("showpic", true));
		// The page's script must use this exact name to reach ImageListener.
		wv.addJavascriptInterface(new ImageListener(), "imagelistner");
		wv.setWebViewClient(new MyWebViewClient());
		wv.loadUrl(getIntent().getStringExtra("url"));

		plbt = (Button) findViewById(R.id.bt_newsdetail_pl);
		plbt.setText(marknum);
		plbt.setOnClickListener(this);
		findViewById(R.id.bt_newsdetail_back).setOnClickListener(this);
		findViewById(R.id.bt_detail_inputmark).setOnClickListener(this);
		findViewById(R.id.bt_detail_share).setOnClickListener(this);
	}

	/**
	 * Called by the page's script when a picture is tapped.
	 */
	class ImageListener {
		@JavascriptInterface
		public void openImage(String img) {
			// The single picture is sent as a one-element array under "images".
			Intent i = new Intent(NewsDetail.this, ShowWebImageActivity.class);
			i.putExtra("images", new String[] { img });
			startActivity(i);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_newsdetail_back:
			finish();
			break;
		case R.id.bt_newsdetail_pl:
			Intent i = new Intent(this, MarkList.class);
			i.putExtra("id", id);
			i.putExtra("marknum", marknum);
			i.putExtra("Object", Object);
			startActivity(i);
			break;
		case R.id.bt_detail_inputmark:
			Intent mark = new Intent(this, InputMarkActivity.class);
			mark.putExtra("id", id);
			mark.putExtra("Object", Object);
			// Request code 2 is the one onActivityResult checks before updating the count.
			startActivityForResult(mark, 2);
			overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			break;
		case R.id.bt_detail_share:
			startActivity(new Intent(this, ShareselectActivity.class));
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// As in MarkList: "12评论" becomes "13评论" after a successful comment.
		if (requestCode == 2 && data != null && data.getBooleanExtra("markflag", false)) {
			try {
				// A marknum without "评" or without a leading number throws inside this try, and
				// the button keeps its old text.
				marknum = (Integer.parseInt(marknum.substring(0, marknum.lastIndexOf("评"))) + 1) + "评论";
				plbt.setText(marknum);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
