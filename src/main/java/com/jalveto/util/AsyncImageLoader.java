/*
 * Loads images into ImageViews off the main thread. loadDrawable returns a cached drawable at once
 * if its soft reference still holds one. Otherwise it returns null, downloads on a pool of five
 * threads, caches the result and posts back to set it as the view's background. A separate static
 * method saves one image to a fixed file in the app cache directory and returns its path.
 */
package com.jalveto.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载图片请求和缓存
 * */
public class AsyncImageLoader {
	
	private static  AsyncImageLoader asyil;// 静态对象引用
	/**
	 * Binds to the looper of whichever thread first calls getAsyncImageLoader, so that call must
	 * come from the main thread for backgrounds to be set there.
	 */
	private final Handler handler = new Handler();// 主线程Handler
	// 软引用缓存已下载的图片
	private Map<String, SoftReference<Drawable>> imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
	// The URL each ImageView asked for last; only that download sets its background. Main thread only.
	private final Map<ImageView, String> lastUrl = new WeakHashMap<ImageView, String>();

	private ExecutorService executorService;

	private AsyncImageLoader() {
		executorService = Executors.newFixedThreadPool(5);
	}

	public Drawable loadDrawable(final String imageUrl,
			ImageCallback imageCallback,final ImageView iv) {
		Log.i("AsyncImageLoader", "imageUrl:"+imageUrl);
		// Recorded before the cache check, so a cache hit also overrides an older download still
		// pending for this view.
		lastUrl.put(iv, imageUrl);
		if (imageCache.containsKey(imageUrl)) {// 读缓存,如果存在，则直接返回
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			if (softReference.get() != null) {
				return softReference.get();
			}
		}
		// 从网络获取图片
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// Locking the view makes downloads for the same ImageView on different pool
					// threads run one after another.
					synchronized (iv) {// 使background与iv保持同步
						// A failed download gives null, cached as a soft reference whose get() is
						// null, so the next request for that URL downloads again.
						final Drawable drawable = loadImageFromUrl(imageUrl);
						// 把软引用放入缓存
						imageCache.put(imageUrl,
								new SoftReference<Drawable>(drawable));
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (imageUrl.equals(lastUrl.get(iv))) {
									iv.setBackgroundDrawable(drawable);// 设置背景图
								}
							}
						});
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		return null;
	}

	/**
	 * Creates the loader on the first call and returns that same one afterwards.
	 */
	public static AsyncImageLoader getAsyncImageLoader() {
		if(null == asyil) {
			asyil = new AsyncImageLoader();
		}
		return asyil;
	}

	private Drawable loadImageFromUrl(String imageUrl) {
		Log.i("AsyncImageLoader", "--从网络加载图片-----"+imageUrl);
		Drawable drawable = null;
		try (InputStream is = new URL(imageUrl).openStream()) {
			drawable = Drawable.createFromStream(is, "image.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return drawable;
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
	/**
	 * 清除缓存图片
	 * */
	public void clearCacheImage(){
		if(imageCache!=null){
			imageCache.clear();
		}
	}
	/**
	 * 根据图片下载地址，从网络下载图片保存到本地
	 * */
	public static String loadImageFromUrl(Context context,String imageUrl) {
		File file = new File(context.getCacheDir(),"/itshidaishare.pic");
		Log.i("AsyncImageLoader", "loadImageFromUrl:"+file.toString());
		try (FileOutputStream fos = new FileOutputStream(file);
				InputStream is = new URL(imageUrl).openStream()) {
			int data;
			data = is.read();
			while (data != -1) {
				fos.write(data);
				data = is.read();
			}
		} catch (IOException e) {

		}
		return file.getAbsolutePath();
	}

}
