package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Stand-in for the sharing / sign-in SDK's platform account. No sign-in service is reached: the
 * authorization of each platform name is kept on the device, authorize() marks it valid and
 * reports onComplete, removeAccount() clears it.
 */
public abstract class AbstractWeibo {

	public static final int ACTION_AUTHORIZING = 1;

	private static SharedPreferences store;

	private final String name;
	private WeiboActionListener listener;

	protected AbstractWeibo(String name) {
		this.name = name;
	}

	public static void initSDK(Context context) {
		store = context.getSharedPreferences("sharesdk", Context.MODE_PRIVATE);
	}

	public static AbstractWeibo getWeibo(Context context, String name) {
		if (store == null) {
			initSDK(context);
		}
		return new AbstractWeibo(name) {
		};
	}

	public String getId() {
		return name;
	}

	public boolean isValid() {
		return store.getBoolean(name, false);
	}

	public void setWeiboActionListener(WeiboActionListener listener) {
		this.listener = listener;
	}

	public void authorize() {
		store.edit().putBoolean(name, true).commit();
		if (listener != null) {
			listener.onComplete(this, ACTION_AUTHORIZING, new HashMap<String, Object>());
		}
	}

	public void removeAccount() {
		store.edit().remove(name).commit();
	}
}
