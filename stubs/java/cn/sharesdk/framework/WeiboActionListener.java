package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Stand-in for the sharing SDK's listener: told how an authorization ended.
 */
public interface WeiboActionListener {

	void onComplete(AbstractWeibo weibo, int action, HashMap<String, Object> res);

	void onError(AbstractWeibo weibo, int action, Throwable t);

	void onCancel(AbstractWeibo weibo, int action);
}
