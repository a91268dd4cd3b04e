/*
 * Fills the about screen with the version name of this app's own installed package, then the app
 * name followed by a fixed description.
 */
package com.jalveto.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Version and app information.
 */
public class AppAboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appaboutinfo);
		// Stays empty if the package lookup throws, so the version line still shows its label.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.tv_appabout_verinfo)).setText("版本：" + version);
		((TextView) findViewById(R.id.tv_appabout_appinfo)).setText(getString(R.string.app_name)
				+ "：新闻与杂志阅读客户端");
	}
}
