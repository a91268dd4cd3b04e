/*
 * App-wide settings: server base URL, SD-card folder, required free space and a mutable login
 * flag.
 */
package com.jalveto.util;

public class GlobalVar {

	public static final String SERVERURL = "https://news.example/";
	public static final String CACHEFILE = "/itshidai/";// 定义app在sd卡目录
	public static final int FREE_SD_SPACE_NEEDED_TO_CACHE = 30;// 设置sd卡剩余空间大小
	public static boolean LOGINFLAG = false;

}
