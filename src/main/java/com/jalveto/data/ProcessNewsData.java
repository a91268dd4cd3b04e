/*
 * Sends requests to a server and turns its JSON replies into lists of string maps, keyed by names
 * such as tx1 to tx6, pic1, pic2, piccount, txcount, link and id. Every request goes through
 * initReqbaseInfo, which wraps the caller's DataInfo object with device and app details. The
 * combined JSON is then posted to GlobalVar.SERVERURL through HttpUtil2.HttpSend. ProcessToplist,
 * processNewslist and processHeardtitles parse a reply string passed in by the caller, while the
 * other parsers send their own request first. In every method, a null or empty reply gives null.
 */
package com.jalveto.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.jalveto.util.GlobalVar;
import com.jalveto.util.HttpUtil2;
import com.jalveto.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcessNewsData {
	/**
	 * Read only by initReqbaseInfo, which takes the app's version name and the device ID from it
	 * for each request.
	 */
	private Context context;

	public ProcessNewsData(Context context) {
		this.context = context;
	}

	
	/**
	 * Reads Data.TopList from the reply and keeps at most the first four entries. Each entry's Txt
	 * array is mapped by position: 0 to txt, 1 to content, 3 to marknum with "评论" added, and 4 to
	 * id. The first Images element goes to pic, and Link goes to link.
	 */
	public ArrayList<Map<String, String>> ProcessToplist(String result) {
		// 处理返回值,生成Toplist的数据源
		ArrayList<Map<String, String>> data = null;
		if (result!=null&&result.length()!=0) {
			data = new ArrayList<Map<String, String>>();
			JSONArray toplistjson;
			try {
				toplistjson = new JSONObject(result).getJSONObject("Data")
						.getJSONArray("TopList");
				for (int i = 0; i < toplistjson.length(); i++) {
					Map<String, String> mapitem = new HashMap<String, String>();
					//处理图片
					JSONArray imgjarr = toplistjson.getJSONObject(i)
							.getJSONArray("Images");
					//处理文字
					JSONArray txtjarr = toplistjson.getJSONObject(i)
							.getJSONArray("Txt");
					if (txtjarr != null && txtjarr.length() > 0) {
						Log.i("MyTag", "++++遍历TopList中txt数组++++++++"
								+ txtjarr.get(0).toString());
						mapitem.put("txt", txtjarr.get(0).toString());
						mapitem.put("content", txtjarr.optString(1));
						// optString gives an empty string for a missing index, so a Txt array with
						// only three elements yields "评论" alone.
						mapitem.put("marknum", txtjarr.optString(3)+"评论");
						mapitem.put("id", txtjarr.optString(4)); 
					 
					}
					if (imgjarr != null && imgjarr.length() > 0) {						
						mapitem.put("pic", imgjarr.get(0).toString());
						Log.i("MyTag", "++++遍历TopList中img数组++++++++"
								+ imgjarr.get(0).toString());
					}

					mapitem.put("link", toplistjson.getJSONObject(i)
							.getString("Link"));
					// The item is added before the index check, so the break at i == 3 leaves four
					// items. For example, six TopList entries give indexes 0 to 3 and a list of
					// size 4.
					data.add(mapitem);
					// 最多取前四条
					if (i == 3) {
						break;
					}
				}
			} catch (JSONException e) {
				// A JSONException ends the loop, but the list is still returned with the entries
				// added before the failing one. The same holds for the other parsers below.
				e.printStackTrace();
			}
		}
		return data;
	}

	// 获得NewsListJSON 数据源
	public String getNewsListJSONObject(JSONObject DataInfo) {
		// Returns the raw reply without parsing it; the caller can pass it on to ProcessToplist or
		// processNewslist.
		String result=HttpUtil2.HttpSend(GlobalVar.SERVERURL, "post", initReqbaseInfo(DataInfo));
		return result;
	}

	/**
	 * Reads Data.NewsList and builds one map per entry. Txt positions 0 to 4 fill tx2, tx3, tx4,
	 * tx1 and id, and only the first image is kept, as pic1. Every entry needs Images, Txt,
	 * ShowType and Link, or getJSONArray, getInt or getString throws and parsing stops.
	 */
	public ArrayList<Map<String, String>> processNewslist(String result) {
		// 处理返回值,生成Newslist的数据源
		ArrayList<Map<String, String>> data = null;
		if (result!=null&&result.length()!=0) {
			data = new ArrayList<Map<String, String>>();
			JSONArray newslistjson = null;
			try {
				newslistjson = new JSONObject(result).getJSONObject("Data")
						.getJSONArray("NewsList");
				for (int i = 0; i < newslistjson.length(); i++) {
					Map<String, String> mapitem = new HashMap<String, String>();
					//处理图片
					JSONArray imgjarr = newslistjson.getJSONObject(i)
							.getJSONArray("Images");
					//处理文字
					JSONArray txtjarr = newslistjson.getJSONObject(i)
							.getJSONArray("Txt");				
					for (int j = 0; j < txtjarr.length(); j++) {
						Log.i("MyTag", "++++遍历NewsList中txt数组++++++++"
								+ txtjarr.get(j).toString());
						 switch (j) {
							case 0:
								mapitem.put("tx2", txtjarr.get(j).toString());
								break;
							case 1:
								mapitem.put("tx3", txtjarr.get(j).toString());
								break;
							case 2:
								// The third text element is passed through Util.DateToStr before
								// it is stored, unlike the other positions, which are copied as
								// they are.
								mapitem.put("tx4", Util.DateToStr(txtjarr.get(j).toString()));
								break;
							case 3:
								//处理评论文字
								String count="0";
								// An empty comment count becomes "0", so the row shows "0评论"
								// rather than "评论" alone.
								if (txtjarr.get(j).toString()!=null&&txtjarr.get(j).toString().length()!=0) {
									count=txtjarr.get(j).toString();
								}
								mapitem.put("tx1", count+"评论");
								break;
							case 4:
								mapitem.put("id", txtjarr.get(j).toString());
								break;
							}
					}
					for (int j = 0; j < imgjarr.length(); j++) {
						Log.i("MyTag", "++++遍历NewsList中Img数组++++++++"
								+ imgjarr.get(j).toString());
						switch (j) {
						case 0:
							mapitem.put("pic1", imgjarr.get(j).toString());
							break;
						}
					}
					int showType = newslistjson.getJSONObject(i).getInt(
							"ShowType");
					Log.i("MyTag", "++++遍历NewsList中IShowType++++++++"
							+ showType);
					// ShowType picks the layout counts: 2 gives piccount "-1" and txcount "4", and
					// 3 gives piccount "1" and txcount "2". Any other value leaves both keys
					// unset.
					switch (showType) {
					case 2:
						mapitem.put("piccount", "-1");
						mapitem.put("txcount", "4");
						break;
					case 3:
						mapitem.put("piccount", "1");
						mapitem.put("txcount", "2");
						break;

					}
					mapitem.put("link", newslistjson.getJSONObject(i)
							.getString("Link"));
					data.add(mapitem);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * Posts the request, then flattens Data.MagazineSubList, which holds categories that each
	 * carry a NewsList, into a single list of news rows in order. The Category name is placed only
	 * on the first row of each category.
	 */
	public ArrayList<Map<String, String>> getMagazineSubList(JSONObject reqjson) {
		// 处理返回值,生成MagazineSubList的数据源
		String result=HttpUtil2.HttpSend(GlobalVar.SERVERURL, "post", initReqbaseInfo(reqjson));
		ArrayList<Map<String, String>> data = null;
		if (result!=null&&result.length()!=0) {
			data = new ArrayList<Map<String, String>>();
			JSONArray MagazineSublistjson = null;
			try {
				MagazineSublistjson = new JSONObject(result).getJSONObject(
						"Data").getJSONArray("MagazineSubList");
				for (int i = 0; i < MagazineSublistjson.length(); i++) {
					JSONObject category = MagazineSublistjson.getJSONObject(i);
					JSONArray newlistjarr = category.getJSONArray("NewsList");
					// 遍历NewList
					for (int j = 0; j < newlistjarr.length(); j++) {
						// 获得文字
						JSONArray txtjarr = newlistjarr.getJSONObject(j)
								.getJSONArray("Txt");
						// 获得图片
						 Object   imgsjarr=newlistjarr.getJSONObject(j).get("Images");
						Map<String, String> mapitem = new HashMap<String, String>();
						// The first row of a category gets txcount "5", or "6" if it is also the
						// first row of the first category. Every other row gets "4".
						if (j == 0) {
							mapitem.put("tx5", category.getString("Category"));
							mapitem.put("txcount", "5");
							if (i == 0) {
								mapitem.put("txcount", "6");
							}
						} else {
							mapitem.put("txcount", "4");
						}
						// Images is read with get rather than getJSONArray because it may be an
						// array or a single value.
						if (imgsjarr instanceof JSONArray ) {						
							try {
								// Element 0 is put into pic2 before element 1 is read. With ["a"],
								// pic2 becomes "a", then get(1) throws, and the catch sets
								// piccount "1" and pic1 "a". With an empty array, pic2 is never
								// set and pic1 becomes "" from optString.
								mapitem.put("pic2", ((JSONArray) imgsjarr)
										.get(0).toString());
								mapitem.put("pic1", ((JSONArray) imgsjarr)
										.get(1).toString());
								mapitem.put("piccount", "-1");
							} catch (Exception e) {
								e.printStackTrace();
								// a single picture in the array shows as one picture
								mapitem.put("piccount", "1");
								mapitem.put("pic1", ((JSONArray) imgsjarr).optString(0));
							}
						} else{
							// A value that is not an array is treated as one picture, and its
							// string form is used as pic1.
							mapitem.put("piccount", "1");
							mapitem.put("pic1", imgsjarr.toString());
						}
						// Txt positions map to 0 tx1, 1 tx6, 3 tx2, 4 id, 5 tx3 and 6 tx4.
						// Position 2 and anything past 6 are skipped.
						for (int k = 0; k < txtjarr.length(); k++) {
							switch (k) {
							case 0:
								mapitem.put("tx1", txtjarr.get(k).toString());
								break;
							case 1:
								mapitem.put("tx6", txtjarr.get(k).toString());
								break;
							case 3:
								mapitem.put("tx2", txtjarr.get(k).toString());
								break;
							case 4:
								mapitem.put("id", txtjarr.get(k).toString());
								break;
							case 5:
								String txt3 = txtjarr.get(k).toString();
								// tx3 starts as "作者:" and is replaced by the text plus ":" only
								// when that text is not empty. For example, a value "Li" gives
								// "Li:".
								mapitem.put("tx3", "作者:");
								if (txt3 != null && txt3.length() > 0) {
									mapitem.put("tx3",
											txtjarr.get(k).toString() + ":");
								}
								break;
							case 6:
								mapitem.put("tx4", txtjarr.get(k).toString());
								break;

							}
						}
						mapitem.put("link", newlistjarr.getJSONObject(j)
								.getString("Link"));
						data.add(mapitem);
					}

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	// 初始化baseinfo
	private Map<String, String> initReqbaseInfo(JSONObject DataInfo) {
		// 设置请求参数

		Map<String, String> params = new HashMap<String, String>();
		// Builds {"BaseInfo":{..., "Position":{...}}, "DataInfo":DataInfo}, then returns it
		// serialized under "req", with "method" set to "json", as the post parameters for
		// HttpSend.
		JSONObject reqjson = new JSONObject();
		JSONObject reqbasejson = new JSONObject();
		JSONObject reqpostionjson = new JSONObject();
		JSONObject reqdatajson = new JSONObject();
		try {
		    
		    // getPackageInfo can throw NameNotFoundException. The broad catch handles it, and
		    // because both params entries are put last, any exception here returns an empty map.
		    PackageInfo info=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);  
	        String versionName = info.versionName;
			String udid = Util.getDeviceId(context);
			// Position and the Ver, App and PostTMS fields are fixed literals. Only UDID,
			// Hardware, System and AppVer change with the device.
			reqpostionjson.put("Longitude", "123.3443434855");
			reqpostionjson.put("Latitude", "39.9834384845");
			reqpostionjson.put("TMS", "1365651963");
			reqpostionjson.put("Operate", "LBS");
			reqbasejson.put("Ver", "1.0");
			reqbasejson.put("UDID", udid);
			reqbasejson.put("Hardware", Build.MODEL);
			reqbasejson.put("System", "Android" + Build.VERSION.RELEASE);
			reqbasejson.put("App", "ittime");
			reqbasejson.put("AppVer", versionName);
			reqbasejson.put("PostTMS", "LBS");
			reqbasejson.put("Position", reqpostionjson);

			reqjson.put("BaseInfo", reqbasejson);
			reqjson.put("DataInfo", DataInfo);
			params.put("req", reqjson.toString());
			params.put("method", "json");

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return params;
	}

	// 获取头条标题
	// 获得GetHeadLine数据源
	public String getHeradtiltes(JSONObject DataInfo) {
		// Returns the raw reply; processHeardtitles can parse a string of this shape.
		String result=HttpUtil2.HttpSend(GlobalVar.SERVERURL, "post", initReqbaseInfo(DataInfo));
		return result;
	}

	
	// 获取推送新闻数据
	public String processPushData(JSONObject DataInfo) {
		String result=HttpUtil2.HttpSend(GlobalVar.SERVERURL, "post", initReqbaseInfo(DataInfo));
		// 处理返回值,生成推送的数据源
		String data = null;
		if (result!=null&&result.length()!=0) {
			try {
				// Only the Data object is kept, and it is serialized back to a string, so the
				// caller receives JSON without the reply's outer fields.
				JSONObject jsondata = new JSONObject(result)
						.getJSONObject("Data");
				data= jsondata.toString();

			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
		return data;
	}
/*
 * 处理新闻界面的滚动栏新闻标题
 */
	public ArrayList<Map<String, String>> processHeardtitles(String result) {
		// Parses Data.Items into maps holding id and txt, read from each item's Id and Txt. A
		// missing key throws and ends the loop.
		ArrayList<Map<String, String>> data = null;
		// 处理返回值
		if (result!=null&&result.length()!=0) {
			data = new ArrayList<Map<String, String>>();
			JSONArray titlesjarr;
			try {
				titlesjarr = new JSONObject(result).getJSONObject("Data")
						.getJSONArray("Items");
				for (int i = 0; i < titlesjarr.length(); i++) {
					Map<String, String> item = new HashMap<String, String>();
					item.put("id", titlesjarr.getJSONObject(i).getString("Id"));
					item.put("txt", titlesjarr.getJSONObject(i).getString("Txt"));
					data.add(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return data;
	}

	public ArrayList<Map<String, String>> getMagazineNews(JSONObject reqjson) {
		// 处理返回值,生成MagazineList的数据源
		String result=HttpUtil2.HttpSend(GlobalVar.SERVERURL, "post", initReqbaseInfo(reqjson));
		// Parses Data.MagazineList into maps with id, title, publishdate, publishnum and imageurl.
		// The Image field is stored under the key imageurl.
		ArrayList<Map<String, String>> data = null;
		if (result!=null&&result.length()!=0) {
			data = new ArrayList<Map<String, String>>();
			JSONArray titlesjarr = null;
			try {
				titlesjarr = new JSONObject(result).getJSONObject("Data")
						.getJSONArray("MagazineList");	
				for (int i = 0; i < titlesjarr.length(); i++) {
					Map<String, String> item = new HashMap<String, String>();
					JSONObject jsonitem=titlesjarr.getJSONObject(i);
					item.put("id",jsonitem .getString("Id"));
					item.put("title",jsonitem.getString("Title"));
					item.put("publishdate",jsonitem .getString("PublishDate"));
					item.put("publishnum", jsonitem.getString("PublishNum"));
					item.put("imageurl", jsonitem.getString("Image"));
					data.add(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return data;
	}

	public ArrayList<Map<String, String>> getMarklist(JSONObject reqjson) {
		// 处理返回值,生成MarkList的数据源
		String result=HttpUtil2.HttpSend(GlobalVar.SERVERURL, "post", initReqbaseInfo(reqjson));
		// Parses Data.CommentList. Txt positions 0 to 4 map to tx2, tx3, tx1, tx4 and id, and no
		// link is stored, unlike the news parsers.
		ArrayList<Map<String, String>> data = null;
		if (result!=null&&result.length()!=0) {
		
			data = new ArrayList<Map<String, String>>();
			JSONArray marklistjson = null;
			try {
				marklistjson = new JSONObject(result).getJSONObject("Data")
						.getJSONArray("CommentList");
				for (int i = 0; i < marklistjson.length(); i++) {
					Map<String, String> mapitem = new HashMap<String, String>();
					//处理文字
					JSONArray txtjarr = marklistjson.getJSONObject(i)
							.getJSONArray("Txt");
					for (int j = 0; j < txtjarr.length(); j++) {
						Log.i("MyTag", "++++遍历MarkList中txt数组++++++++"
								+ txtjarr.get(j).toString());
						 switch (j) {
							case 0:
								mapitem.put("tx2", txtjarr.get(j).toString());
								break;
							case 1:
								mapitem.put("tx3", txtjarr.get(j).toString());
								break;
							case 2:
								mapitem.put("tx1", txtjarr.get(j).toString());
								break;
							case 3:
								mapitem.put("tx4", txtjarr.get(j).toString());
								break;
							case 4:
								mapitem.put("id", txtjarr.get(j).toString());
								break;
							}
					}
					data.add(mapitem);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return data;
	}

	public ArrayList<Map<String, String>> getSearchlist(JSONObject reqjson) {
		// 处理返回值,生成SearchList的数据源
		String result=HttpUtil2.HttpSend(GlobalVar.SERVERURL, "post", initReqbaseInfo(reqjson));
		// Parses Data.SearchList. Txt positions 0, 2, 3 and 4 fill tx2, tx3, marknum and id, and
		// each entry's Link goes to link.
		ArrayList<Map<String, String>> data = null;
		if (result!=null&&result.length()!=0) {
		
			data = new ArrayList<Map<String, String>>();
			JSONArray listjson = null;
			try {
				listjson = new JSONObject(result).getJSONObject("Data")
						.getJSONArray("SearchList");
				for (int i = 0; i < listjson.length(); i++) {
					Map<String, String> mapitem = new HashMap<String, String>();
					//获得文字对象
					JSONArray txtjarr = listjson.getJSONObject(i)
							.getJSONArray("Txt");					
					for (int j = 0; j < txtjarr.length(); j++) {
						Log.i("MyTag", "++++遍历MarkList中txt数组++++++++"
								+ txtjarr.get(j).toString());
						 switch (j) {
							case 0:
								mapitem.put("tx2", txtjarr.get(j).toString());
								break;
							case 1:
								// Position 1 only sets tx1 to an empty string; the element's own
								// value is not used.
								mapitem.put("tx1", "");
								break;
							case 2:
								mapitem.put("tx3", txtjarr.get(j).toString());
								break;
							case 3:
								mapitem.put("marknum", txtjarr.get(j).toString());
								break;
							case 4:
								mapitem.put("id", txtjarr.get(j).toString());
								break;
							default:
								break;
							}
					}
					String link = listjson.getJSONObject(i).getString("Link");
					mapitem.put("link",link);
					data.add(mapitem);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return data;
	}

		/***
		 * 检测版本更新
		 */
		public String CheckappUpdata(JSONObject reqjson) {
			// Returns only Data.Link from the reply. It stays null when the reply is empty or has
			// no such field.
			String data = null;
			String result=HttpUtil2.HttpSend(GlobalVar.SERVERURL, "post", initReqbaseInfo(reqjson));
			if(result!=null&&result.length()!=0)
			{
				//处理返回结果
				try {
					data=new JSONObject(result).getJSONObject("Data").getString("Link");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return data;
		}
	public String sendmessage(JSONObject reqjson) {
			// Returns the raw reply without parsing it.
			String result=HttpUtil2.HttpSend(GlobalVar.SERVERURL, "post", initReqbaseInfo(reqjson));
		return result;
	}

	public String register(JSONObject reqjson) {
			// Returns Data.Id from the reply, or null when the reply is empty or does not parse.
			String data=null;
			String result=HttpUtil2.HttpSend(GlobalVar.SERVERURL, "post", initReqbaseInfo(reqjson));
			if (result!=null&&result.length()!=0) {
				try {					
					data=new JSONObject(result).getJSONObject("Data").getString("Id");
					return data;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		return data;
	}
	//修改昵称
		public String changenick(JSONObject reqjson) {
				// Unlike the Data readers, this reads BaseInfo.IsDone from the reply and returns
				// it as a string.
				String data=null;
				String result=HttpUtil2.HttpSend(GlobalVar.SERVERURL, "post", initReqbaseInfo(reqjson));
				if (result!=null&&result.length()!=0) {
					try {					
						data=new JSONObject(result).getJSONObject("BaseInfo").getString("IsDone");
						return data;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			return data;
		}

	///发送评论内容到后台
		public String sendmarkcontent(JSONObject reqjson) {
				// Same reply handling as changenick: the result is BaseInfo.IsDone, or null.
				String data=null;
				String result=HttpUtil2.HttpSend(GlobalVar.SERVERURL, "post", initReqbaseInfo(reqjson));
				if (result!=null&&result.length()!=0) {
					try {					
						data=new JSONObject(result).getJSONObject("BaseInfo").getString("IsDone");
						return data;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			return data;
		}
	public ArrayList<Map<String, String>> getAppRecomm(JSONObject reqjson) {
		// 处理返回值,生成RecommendList的数据源
			String result=HttpUtil2.HttpSend(GlobalVar.SERVERURL, "post", initReqbaseInfo(reqjson));
		
		// Parses Data.RecommendList. Txt positions 0 and 1 go to tx2 and tx3, and the first image
		// goes to pic1.
		ArrayList<Map<String, String>> data = null;
		if (result!=null&&result.length()!=0) {
			data = new ArrayList<Map<String, String>>();
			JSONArray newslistjson = null;
			try {
				newslistjson = new JSONObject(result).getJSONObject("Data")
						.getJSONArray("RecommendList");
				for (int i = 0; i < newslistjson.length(); i++) {
					Map<String, String> mapitem = new HashMap<String, String>();
					//处理图片
					JSONArray imgjarr = newslistjson.getJSONObject(i)
							.getJSONArray("Images");
					//处理文字
					JSONArray txtjarr = newslistjson.getJSONObject(i)
							.getJSONArray("Txt");				
					for (int j = 0; j < txtjarr.length(); j++) {
						Log.i("MyTag", "++++遍历NewsList中txt数组++++++++"
								+ txtjarr.get(j).toString());
						 switch (j) {
							case 0:
								mapitem.put("tx2", txtjarr.get(j).toString());
								break;
							case 1:
								mapitem.put("tx3", txtjarr.get(j).toString());
								break;
							}
					}
					for (int j = 0; j < imgjarr.length(); j++) {
						Log.i("MyTag", "++++遍历NewsList中Img数组++++++++"
								+ imgjarr.get(j).toString());
						switch (j) {
						case 0:
							mapitem.put("pic1", imgjarr.get(j).toString());
							break;
						}
					}
							// Every recommendation row gets the same layout, piccount "-1" and
							// txcount "3", whatever the entry contains.
							mapitem.put("piccount", "-1");
							mapitem.put("txcount", "3");
					mapitem.put("link", newslistjson.getJSONObject(i)
							.getString("Link"));
					data.add(mapitem);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return data;
	}
}
