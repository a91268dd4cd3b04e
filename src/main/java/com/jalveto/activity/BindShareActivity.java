/*
 * This screen lets the user bind or unbind four sharing accounts through ShareSDK's AbstractWeibo,
 * and labels each button with its state. Message 1 asks each platform whether its authorization is
 * valid and sets the matching button to the bound or unbound label. That message is posted on
 * create, after every click and when an authorization completes. A click removes the account of a
 * platform that is valid and starts authorization for one that is not.
 */
package com.jalveto.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import cn.sharesdk.framework.AbstractWeibo;
import cn.sharesdk.framework.WeiboActionListener;

import com.tencent.mm.sdk.platformtools.Log;

import java.util.HashMap;

public class BindShareActivity extends BaseActivity{
	
	private Button bindbt01,bindbt02,bindbt03,bindbt04;
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				//检验授权信息
				//读取授权信息检测是否授权成功
				boolean btenceweibo = AbstractWeibo.getWeibo(BindShareActivity.this, "TencentWeibo").isValid();
				boolean btsinaweibo = AbstractWeibo.getWeibo(BindShareActivity.this, "SinaWeibo").isValid();
				boolean brenren = AbstractWeibo.getWeibo(BindShareActivity.this, "Renren").isValid();
				boolean bdouban =  AbstractWeibo.getWeibo(BindShareActivity.this, "Douban").isValid();
				
				// Buttons map to platforms as bt01 SinaWeibo, bt02 TencentWeibo, bt03 Renren and
				// bt04 Douban, matching the cases in onClick.
				if(btsinaweibo){
					bindbt01.setText("已绑定");
				}else{
					//不可用
					bindbt01.setText("绑定");
				}
				if(btenceweibo){
					bindbt02.setText("已绑定");
				}else{
					bindbt02.setText("绑定");
				}
				if(brenren){
					bindbt03.setText("已绑定");
				}else{
					bindbt03.setText("绑定");
				}
				if(bdouban){
					bindbt04.setText("已绑定");
				}else{
					bindbt04.setText("绑定");
				}
				
				
				break;

			default:
				break;
			}
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bindsharecount);
		
		// The SDK is initialized before the refresh below. That refresh message is queued and runs
		// after onCreate returns, by which time the buttons have been looked up.
		AbstractWeibo.initSDK(this);
		
		
		bindbt01 = (Button)findViewById(R.id.bt_bind01);
		bindbt02 = (Button)findViewById(R.id.bt_bind02);
		bindbt03 = (Button)findViewById(R.id.bt_bind03);
		bindbt04 = (Button)findViewById(R.id.bt_bind04);
		
		mHandler.sendEmptyMessage(1);
		
		
	}
	
	public void onClick(View v){
		// One listener serves every platform. Only onComplete refreshes the labels; errors and
		// cancels are just logged.
		WeiboActionListener waListener = new WeiboActionListener() {
			
			@Override
			public void onError(AbstractWeibo weibo, int action,Throwable arg2) {
				
				 Log.i("MyTag", "------绑定失败---"+action);
				
			}
			
			@Override
			public void onComplete(AbstractWeibo weibo, int action,HashMap<String, Object> arg2) {
				
				Log.i("MyTag", "------绑定成功---"+action);
				mHandler.sendEmptyMessage(1);
				
			}
			
			@Override
			public void onCancel(AbstractWeibo weibo, int action) {
				
				Log.i("MyTag", "------绑定取消---"+weibo.getId());
				
			}
		};		
		
		switch (v.getId()) {
		case R.id.bt_bind01:
			//新浪微博
			
			AbstractWeibo weibo = AbstractWeibo.getWeibo(this, "SinaWeibo");
			weibo.setWeiboActionListener(waListener);									
			// Authorization finishes later through the listener, so the refresh at the end of this
			// case can still show the old label. onComplete then posts another refresh.
			if (weibo.isValid()) {
				//是授权状态
				//设置为取消授权
				// 移除当前Weibo的用户信息
				 weibo.removeAccount();
				
				
			} else {
				//未授权
				weibo.setWeiboActionListener(waListener);
				weibo.authorize();
				
			}			
			// Because the refresh is posted rather than run inline, it happens after this click
			// returns.
			mHandler.sendEmptyMessage(1);
			break;
		case R.id.bt_bind02:
			
			//腾讯微博绑定
			
			AbstractWeibo weibo2 = AbstractWeibo.getWeibo(this, "TencentWeibo");
			weibo2.setWeiboActionListener(waListener);				
			
				
			if (weibo2.isValid()) {
				//是授权状态
				//设置为取消授权
				// 移除当前Weibo的用户信息
				weibo2.removeAccount();
				
				
			} else {				
				//未授权
				weibo2.authorize();
				
			}
			mHandler.sendEmptyMessage(1);
			
			break;
		case R.id.bt_bind03:
			
			//人人绑定
			
			AbstractWeibo weibo3 = AbstractWeibo.getWeibo(this, "Renren");
			weibo3.setWeiboActionListener(waListener);		
			
			if (weibo3.isValid()) {
				//是授权状态
				//设置为取消授权
				// 移除当前Weibo的用户信息
				 weibo3.removeAccount();
				
				
			} else {
				//未授权
				weibo3.authorize();
				
			}

			mHandler.sendEmptyMessage(1);
			break;
		case R.id.bt_bind04:
			
			//豆瓣绑定
			AbstractWeibo weibo4 = AbstractWeibo.getWeibo(this, "Douban");
			weibo4.setWeiboActionListener(waListener);
			
			if (weibo4.isValid()) {
				//是授权状态
				//设置为取消授权
				// 移除当前Weibo的用户信息
				weibo4.removeAccount();
				
			} else {
				//未授权
				weibo4.authorize();
				
			}
			
			mHandler.sendEmptyMessage(1);
			break;

		default:
			break;
		}
	}
	
}
