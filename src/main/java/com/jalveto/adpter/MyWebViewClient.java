/*
 * Keeps link navigation inside the WebView: every requested URL is logged, loaded into the same
 * view, and reported as handled.
 */
package com.jalveto.adpter;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyWebViewClient extends WebViewClient { 
	 @Override 
	 public boolean shouldOverrideUrlLoading(WebView view, String url) { 
		 Log.i("MyTag", "++++wokao+"+url);
	     view.loadUrl(url); 
	     Log.i("MyTag", "++++++url+++"+url);
	     return true; 
	 } 
}
