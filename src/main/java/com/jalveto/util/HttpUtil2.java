/*
 * Blocking HTTP helper built on HttpURLConnection: it form-encodes a map of parameters, sends them
 * by GET or POST, and returns the reply text decoded as UTF-8. On Android it has to run off the
 * main thread.
 */
package com.jalveto.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtil2 {

	/**
	 * Sends params form-encoded: in the body for "post", else in the query. Returns the reply
	 * body, null on any failure.
	 */
	public static String HttpSend(String url, String method, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			// Keys and values are UTF-8 URL-encoded and joined with '&', e.g. {a: "x y"} gives
			// "a=x+y"; the map's iteration order sets the pair order.
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (form.length() != 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			boolean post = "post".equalsIgnoreCase(method);
			// For GET the form is added after '?', or after '&' if the URL already has a query; an
			// empty form leaves the URL unchanged.
			String target = post || form.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + form;
			conn = (HttpURLConnection) new URL(target).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (post) {
				byte[] body = form.toString().getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			// Any status other than 200 gives null, including other 2xx codes.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			is.close();
			return bos.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
