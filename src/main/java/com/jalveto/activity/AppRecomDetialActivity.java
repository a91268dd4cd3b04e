/*
 * Shows one recommended app from its launch intent's extras, loading the icon in the background
 * through AQuery, and starts a download of the "link" extra when the button is tapped.
 */
package com.jalveto.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.jalveto.util.MyAutoUpdate;

/**
 * A recommended app: name (txt1), description (txt2), icon (url); the button downloads link.
 */
public class AppRecomDetialActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apprecomdetial);
		// Read once here and kept final so the click listener below can use them.
		final String name = getIntent().getStringExtra("txt1");
		final String link = getIntent().getStringExtra("link");
		((TextView) findViewById(R.id.tv_appdetial01)).setText(name);
		((TextView) findViewById(R.id.tv_appdetial02)).setText(getIntent().getStringExtra("txt2"));
		new AQuery(this).id((ImageView) findViewById(R.id.imv_appdetial01))
				.image(getIntent().getStringExtra("url"), true, true);
		findViewById(R.id.ibt_appdetial01).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap builds a new MyAutoUpdate, whose constructor itself posts the progress
				// notification and starts the download thread; the object is not kept.
				new MyAutoUpdate(AppRecomDetialActivity.this, link, "正在下载" + name);
			}
		});
	}
}
