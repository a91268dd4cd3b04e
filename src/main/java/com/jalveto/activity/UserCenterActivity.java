/*
 * Shows the user-center layout. It adds no behaviour beyond what BaseActivity provides.
 */
package com.jalveto.activity;

import android.os.Bundle;

public class UserCenterActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usercenter);

	}
}
