/*
 * Shows the share-selection layout. Its click handler matches no ids, so clicks have no effect.
 */
package com.jalveto.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class ShareselectActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shareselect);
	}
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}
	
	

}
