package com.jalveto.parser;

import java.util.ArrayList;
import java.util.Map;

/**
 * Holds the top items of a column for the slider: pictures, titles, and each item for its tap.
 */
public class NewsXmlParser {
	private ArrayList<Map<String, String>> items = new ArrayList<Map<String, String>>();

	public void setData(ArrayList<Map<String, String>> toplist) {
		items = toplist;
	}

	public String[] getSlideImages() {
		return column("pic");
	}

	public String[] getSlideTitles() {
		return column("txt");
	}

	/**
	 * The top item of a slide: link, id, txt, content, marknum.
	 */
	public Map<String, String> getSlideItem(int index) {
		return items.get(index);
	}

	private String[] column(String key) {
		String[] values = new String[items.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = items.get(i).get(key);
		}
		return values;
	}
}
