/*
 * This screen lets the user pick one of four sizes, stored as 0 to 3 under "size" in the
 * "itshidai" preferences. It marks the chosen button with a highlight image and clears the other
 * three.
 */
package com.jalveto.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class ChangeSizeActivity extends BaseActivity{
	
	private ImageButton bt01,bt02,bt03,bt04;
	private SharedPreferences shp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changsize);
		
		// This is the same preference file that holds the notification switches read by MyService.
		shp = this.getSharedPreferences("itshidai", Context.MODE_PRIVATE);
		
		bt01 = (ImageButton)findViewById(R.id.btn_changsizbt01);
		bt02 = (ImageButton)findViewById(R.id.btn_changsizbt02);
		bt03 = (ImageButton)findViewById(R.id.btn_changsizbt03);
		bt04 = (ImageButton)findViewById(R.id.btn_changsizbt04);
		// With no saved value, the default 2 highlights the third button.
		int size = shp.getInt("size", 2);
		initsizebtbj(size);
		
		
	}
	
	private void initsizebtbj(int size){
		// A stored value outside 0 to 3 matches no case and leaves every button as laid out.
		switch(size){
		case 0:
			bt01.setImageResource(R.drawable.bj_setting_chansize_btn);
			bt02.setImageDrawable(null);
			bt03.setImageDrawable(null);
			bt04.setImageDrawable(null);			
			break;
		case 1:
			bt02.setImageResource(R.drawable.bj_setting_chansize_btn);
			bt01.setImageDrawable(null);
			bt03.setImageDrawable(null);
			bt04.setImageDrawable(null);			
			break;
		case 2:
			bt03.setImageResource(R.drawable.bj_setting_chansize_btn);
			bt01.setImageDrawable(null);
			bt02.setImageDrawable(null);
			bt04.setImageDrawable(null);
			break;
		case 3:
			bt04.setImageResource(R.drawable.bj_setting_chansize_btn);
			bt01.setImageDrawable(null);
			bt02.setImageDrawable(null);
			bt03.setImageDrawable(null);
			break;
		}
	}
	
	public void onClick(View v){
		switch(v.getId()){
		
		case R.id.btn_changsizbt01:
			initsizebtbj(0);
			// Each button saves its own index, so bt01 to bt04 map to 0 to 3.
			shp.edit().putInt("size", 0).commit();
			break;
		case R.id.btn_changsizbt02:
			initsizebtbj(1);
			shp.edit().putInt("size", 1).commit();
			break;
		case R.id.btn_changsizbt03:
			initsizebtbj(2);
			shp.edit().putInt("size", 2).commit();
			break;
		case R.id.btn_changsizbt04:
			initsizebtbj(3);
			shp.edit().putInt("size", 3).commit();
			break;
		}
	}

}
