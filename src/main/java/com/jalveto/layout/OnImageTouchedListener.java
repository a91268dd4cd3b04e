/*
 * Declares one no-argument callback, onImageTouched, for listeners to implement.
 */
package com.jalveto.layout;

//图片触摸事件接口
	public interface OnImageTouchedListener {
		public void onImageTouched();
	}
