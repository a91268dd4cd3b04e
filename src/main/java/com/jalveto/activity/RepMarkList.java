/*
 * Shows a screen whose list view is filled with 39 identical hard-coded rows, each a map of string
 * fields, and bound through a NewsAdpter with the list_news_item5 row layout.
 */
package com.jalveto.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.jalveto.adpter.NewsAdpter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 评论列表
 * */
public class RepMarkList extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById, or the list lookup on the next line finds
		// nothing.
		setContentView(R.layout.repmarklist_layout);
		
		ListView lv01=(ListView) this.findViewById(R.id.list_repmarklist);	 
		ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();
        // Counting from 1 while below 40 runs 39 times, giving 39 rows.
        for(int i=1;i<40;i++){        	 
        	HashMap<String, String> map=new HashMap<String, String>();            
            map.put("piccount", "0");
            // txcount is "3", matching the three tx keys set below.
            map.put("txcount", "3");
            map.put("tx1", "1");
            map.put("tx2", "手机网友A");
            map.put("tx3", "这是正文内容这是正文内容这是正文内容这是正文内容这是正文内容这是正文内容这是正文内容");
            data.add(map); 
        } 
		NewsAdpter madpter=new NewsAdpter(3, 0, this,R.layout.list_news_item5);
        madpter.SetData(data);        
        lv01.setAdapter(madpter);
	}

}
