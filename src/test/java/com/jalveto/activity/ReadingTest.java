/*
 * Robolectric tests that drive the news reader through its screens and check what each screen
 * shows and which activity it starts next. laterStart and mainScreen reach the main screen by
 * marking the app as already started, answering the splash's update dialog and waiting out the
 * splash. columnList then finds a column's list by the id in its first article row. Most tests act
 * through clicks or scroll and item listeners and read the results from Robolectric shadows:
 * started intents, toasts and dialogs. The last tests call the data parser, the news adapter and
 * the date helper directly, with JSON built by reply.
 */
package com.jalveto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalveto.adpter.GalleryFlow;
import com.jalveto.layout.ZoomableImageView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Reading news: splash, guide, main screen, column lists, slider, magazines, article, search, pictures. */
public class ReadingTest extends AppTestBase {

	static AlertDialog dialog() {
		// Casts whatever dialog Robolectric recorded last, and gives null before any dialog has
		// been shown; laterStart's wait depends on that null.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static Intent nextStarted(android.app.Activity a) {
		// Each call takes one intent off the shadow's queue of started activities. Repeated calls
		// walk through the queue and give null once it is empty, so a test reads each start only
		// once.
		return shadowOf(a).getNextStartedActivity();
	}

	static String target(Intent i) {
		// Explicit intents give the short class name, such as ".MainActivity". Implicit ones, such
		// as an install request, fall back to their action.
		return i.getComponent() == null ? i.getAction() : i.getComponent().getShortClassName();
	}

	/** Tells a list that it is scrolled to its end. */
	static void scrollToEnd(ListView lv) {
		idleFor(1000);
		// Uses the listener the list registered and calls it directly, with no real scrolling.
		AbsListView.OnScrollListener l = shadowOf(lv).getOnScrollListener();
		int total = lv.getAdapter().getCount();
		// First visible = total - 1 and one visible row makes first + visible equal total, the
		// usual end-of-list test; for 11 rows this is onScroll(lv, 10, 1, 11).
		l.onScroll(lv, total - 1, 1, total);
	}

	/** Offline, the next page fails: its footer goes, and (back online) a later scroll asks again. */
	static void offlinePageDropsItsFooter(ListView lv) {
		// Keeps the current network info so it can be put back at the end and the caller's next
		// scroll finds the network up again.
		android.net.NetworkInfo on = network(null);
		scrollToEnd(lv);
		idleFor(10);
		// The failed page load removed the loading footer instead of leaving it on screen.
		assertEquals(0, lv.getFooterViewsCount());
		network(on);
	}

	static View row(ListView lv, int pos) {
		// Builds a fresh row with no convertView. Tests read the row's tag, which holds that row's
		// data map.
		return lv.getAdapter().getView(pos, null, lv);
	}

	/** A later start: the splash's update dialog gets the given answer, then the splash runs out. */
	static Welcome laterStart(int answer) {
		// Marks the app as already started, so Welcome takes the branch that shows the update
		// dialog.
		prefs().edit().putBoolean("firststart", false).commit();
		Welcome w = start(Welcome.class, null);
		// The dialog appears asynchronously; clicking before it exists would fail on a null
		// dialog.
		waitFor(() -> dialog() != null);
		dialog().getButton(answer).performClick();
		waitForSplash(w);
		return w;
	}

	static MainActivity mainScreen() {
		// Declining the update lets the splash go straight on to the main screen.
		Welcome w = laterStart(DialogInterface.BUTTON_NEGATIVE);
		MainActivity main = follow(w, MainActivity.class);
		// More than 10 rows means the slider row plus a first page of articles has arrived.
		waitFor(() -> columnList(main, 0) != null && columnList(main, 0).getAdapter().getCount() > 10);
		return main;
	}

	/** The news list of column page i, once the pager has built it. */
	static ListView columnList(MainActivity main, int i) {
		ViewPager vp = (ViewPager) main.findViewById(R.id.viewpager);
		// Every ListView in the pager is checked, because pages are built lazily and their order
		// among the children is not fixed.
		for (ListView lv : find(vp, ListView.class)) {
			ListAdapter a = lv.getAdapter();
			// Row 0 is the slider, so row 1 is the first article, and its tag map carries the
			// article id.
			if (a != null && a.getCount() > 1 && a.getView(1, null, lv).getTag() instanceof Map) {
				Map<?, ?> m = (Map<?, ?>) a.getView(1, null, lv).getTag();
				// Article ids of column i start with the digit i + 1; for example "101" marks
				// column 0. An i above 3 runs off the prefix array.
				if (String.valueOf(m.get("id")).startsWith(new String[] { "1", "2", "3", "4" }[i])) {
					return lv;
				}
			}
		}
		// Null until the pager has built and filled that page, which is why callers poll for it.
		return null;
	}

	@Test
	public void splashOffersUpdateAndOpensMainScreenOnLaterStarts() {
		// "确认": MyAutoUpdate downloads the package and asks to install it
		Welcome w = laterStart(DialogInterface.BUTTON_POSITIVE);
		java.util.List<String> started = new java.util.ArrayList<String>();
		// Each poll drains every intent started so far, keeping the MIME type when there is one
		// and the target otherwise, until the install request shows up.
		waitFor(() -> {
			for (Intent i = nextStarted(w); i != null; i = nextStarted(w)) {
				started.add(i.getType() != null ? i.getType() : target(i));
			}
			return started.contains("application/vnd.android.package-archive");
		});
		// Accepting the update still lets the splash open the main screen.
		assertTrue(started.contains(".MainActivity"));
		// The downloaded package is written to itshidai/update.apk on external storage.
		assertEquals(20480, new java.io.File(android.os.Environment.getExternalStorageDirectory(),
				"itshidai/update.apk").length());
	}

	@Test
	public void splashWithoutNetworkToastsAndGoesOn() {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(ConnectivityManager.class);
		// No active network info is how the app sees being offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		Welcome w = start(Welcome.class, null);
		assertEquals("网络不可用", toast());
		waitForSplash(w);
		assertEquals(".InductActivity", nextStarted(w).getComponent().getShortClassName());
		// Offline, nothing is fetched, so no column titles are cached.
		assertFalse(prefs().contains("Heardtitles"));
	}

	@Test
	public void mainScreenTabsSwitchPagesAndHeaderButtonsOpenScreens() {
		MainActivity main = mainScreen();
		LinearLayout tabs = (LinearLayout) main.findViewById(R.id.layout_ll_mulubtn);
		ViewPager vp = (ViewPager) main.findViewById(R.id.viewpager);
		ImageView bar = (ImageView) main.findViewById(R.id.imv_slidebar);
		tabs.getChildAt(3).performClick();
		idleFor(1000);
		assertEquals(3, vp.getCurrentItem());
		// The slide bar's tag records its offset: three tab widths for tab 3.
		assertEquals(3 * tabs.getChildAt(0).getLayoutParams().width, bar.getTag());
		// The selected tab's text turns opaque red.
		assertEquals(0xFFBE0000, ((Button) tabs.getChildAt(3)).getCurrentTextColor());

		main.findViewById(R.id.imbt_settings).performClick();
		assertEquals(".SettingsActivity", nextStarted(main).getComponent().getShortClassName());
		main.findViewById(R.id.imbt_search).performClick();
		assertEquals(".SearchActivity", nextStarted(main).getComponent().getShortClassName());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first Back only warns; a second Back inside the window finishes the activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出！", toast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
		// other keys, such as the volume keys, are left to the system
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void backPressesMoreThanTwoSecondsApartDoNotExit() {
		MainActivity main = mainScreen();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// 2100 ms is past the two-second window, so the second press counts as a first press
		// again.
		idleFor(2100);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(main.isFinishing());
	}

	@Test
	public void columnListLoadsCachesPagesAndOpensArticles() throws Exception {
		MainActivity main = mainScreen();
		ListView lv = columnList(main, 0);
		// the slider row, then the first 10 articles
		assertEquals(11, lv.getAdapter().getCount());
		// The raw column reply is cached under newslist1, including its TopList part for the
		// slider.
		assertTrue(prefs().getString("newslist1", "").contains("\"TopList\""));
		Map<?, ?> first = (Map<?, ?>) row(lv, 1).getTag();
		assertEquals("101", first.get("id"));

		// A failed next page must not stop later paging: back online, the same scroll loads the
		// next page.
		offlinePageDropsItsFooter(lv);
		scrollToEnd(lv);
		waitFor(() -> lv.getAdapter().getCount() >= 21);
		// The second page follows the first in order: ids 101 to 110, then 111 at row 11.
		assertEquals("111", ((Map<?, ?>) row(lv, 11).getTag()).get("id"));

		View r = row(lv, 2);
		lv.performItemClick(r, 2, 0);
		Intent i = nextStarted(main);
		assertEquals(".NewsDetail", i.getComponent().getShortClassName());
		assertEquals("102", i.getStringExtra("id"));
		assertEquals("http://news.example/article/102.html", i.getStringExtra("url"));
		// The comment count passed on is the row's tx1 text, such as "1评论".
		assertEquals(((Map<?, ?>) r.getTag()).get("tx1"), i.getStringExtra("marknum"));
		assertEquals("news", i.getStringExtra("Object"));
	}

	@Test
	public void topSliderShowsTitlesAndDotsAndOpensTheCurrentArticle() {
		MainActivity main = mainScreen();
		ListView lv = columnList(main, 0);
		// The slider is the list's first child, the row above the articles.
		View slider = lv.getChildAt(0);
		ViewPager pages = (ViewPager) slider.findViewById(R.id.image_slide_page);
		TextView title = (TextView) slider.findViewById(R.id.tvSlideTitle);
		LinearLayout dots = (LinearLayout) slider.findViewById(R.id.layout_circle_images);
		assertEquals(3, pages.getAdapter().getCount());
		assertEquals(3, dots.getChildCount());
		assertEquals("头条要闻1：年度特稿", title.getText().toString());

		// Moving the slider updates the title and moves the selected dot.
		pages.setCurrentItem(1);
		idleFor(1000);
		assertEquals("头条要闻2：独家专访", title.getText().toString());
		assertEquals(R.drawable.dot_selected, dotRes(dots, 1));
		assertEquals(R.drawable.dot_none, dotRes(dots, 0));

		find(pages, ImageView.class).get(0).performClick();
		Intent i = nextStarted(main);
		assertEquals(".NewsDetail", i.getComponent().getShortClassName());
		assertEquals("152", i.getStringExtra("id"));
	}

	static int dotRes(LinearLayout dots, int i) {
		// Each dot is wrapped in its own LinearLayout; the drawable sits on the wrapper's first
		// child.
		View dot = ((LinearLayout) dots.getChildAt(i)).getChildAt(0);
		// Reports the resource id the background drawable was inflated from.
		return shadowOf(dot.getBackground()).getCreatedFromResId();
	}

	@Test
	public void magazineColumnShowsIssuesPagesAndOpensAnIssue() {
		MainActivity main = mainScreen();
		((LinearLayout) main.findViewById(R.id.layout_ll_mulubtn)).getChildAt(2).performClick();
		idleFor(1000);
		ViewPager vp = (ViewPager) main.findViewById(R.id.viewpager);
		waitFor(() -> !find(vp, GalleryFlow.class).isEmpty()
				&& find(vp, GalleryFlow.class).get(0).getAdapter().getCount() == 15);
		Gallery g = find(vp, GalleryFlow.class).get(0);
		View page = (View) g.getParent();
		View issue = g.getAdapter().getView(0, null, g);
		// Selection is fired through the listener directly; the page's publish-time field then
		// shows the issue's title.
		g.getOnItemSelectedListener().onItemSelected(g, issue, 0, 0);
		TextView shown = (TextView) page.findViewById(R.id.tv_publishtime);
		assertEquals(((Map<?, ?>) issue.getTag()).get("title"), shown.getText().toString());

		View last = g.getAdapter().getView(14, null, g);
		// Selecting the last loaded issue asks for the next page, which grows the gallery from 15
		// to 20 issues.
		g.getOnItemSelectedListener().onItemSelected(g, last, 14, 14);
		waitFor(() -> g.getAdapter().getCount() == 20);

		g.performItemClick(issue, 0, 0);
		Intent i = nextStarted(main);
		assertEquals(".MagazineList", i.getComponent().getShortClassName());
		assertEquals(520, i.getIntExtra("id", 0));
		assertEquals("20", i.getStringExtra("publishnum"));
	}

	@Test
	public void magazineIssueListsItsArticlesByCategory() {
		Intent in = new Intent(context(), MagazineList.class).putExtra("id", 501).putExtra("title", "创刊号")
				.putExtra("publishdate", "2013-05-01").putExtra("publishnum", "1")
				.putExtra("imageurl", "http://news.example/pic/cover501.png");
		// offline, the loading dialog closes
		android.net.NetworkInfo on = network(null);
		// Offline, the loading dialog has to be dismissed rather than left showing.
		start(MagazineList.class, in);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		network(on);
		MagazineList m = start(MagazineList.class, in);
		ListView lv = (ListView) m.findViewById(R.id.list_magazine);
		// Nine rows: a header row for the issue, then the eight rows the parser test below expects
		// for issue 501.
		waitFor(() -> lv.getAdapter().getCount() == 9);
		// The title joins the issue number and the publish date from the extras.
		assertEquals("第1期    2013-05-01", ((TextView) m.findViewById(R.id.tv_title)).getText().toString());
		assertTrue(texts(row(lv, 0)).contains("出版日期： 2013-05-01"));
		assertTrue(texts(row(lv, 0)).contains("总期数: 总第1期"));
		// Row 1 is a category head, and its category name sits in tx05.
		assertEquals("封面故事", ((TextView) row(lv, 1).findViewById(R.id.tx05)).getText().toString());

		View r = row(lv, 2);
		lv.performItemClick(r, 2, 0);
		Intent i = nextStarted(m);
		assertEquals(".NewsDetail", i.getComponent().getShortClassName());
		assertEquals("5011", i.getStringExtra("id"));
		assertEquals("2评论", i.getStringExtra("marknum"));
		// The "Object" extra tells NewsDetail whether the article came from news or a magazine.
		assertEquals("magazine", i.getStringExtra("Object"));
	}

	static Intent article() {
		// Matches the extras a click on article 102 in the first column produces.
		return new Intent(context(), NewsDetail.class).putExtra("url", "http://news.example/article/102.html")
				.putExtra("id", "102").putExtra("marknum", "1评论").putExtra("Object", "news");
	}

	@Test
	public void articleLoadsWithSettingsAndOpensCommentsWritingSharingAndPictures() throws Exception {
		// Size 0 is the largest text; showpic false blocks network images, as the asserts below
		// check.
		prefs().edit().putInt("size", 0).putBoolean("showpic", false).commit();
		NewsDetail d = start(NewsDetail.class, article());
		WebView wv = (WebView) d.findViewById(R.id.wv_detail);
		assertEquals("http://news.example/article/102.html", shadowOf(wv).getLastLoadedUrl());
		assertEquals(WebSettings.TextSize.LARGEST, wv.getSettings().getTextSize());
		assertTrue(wv.getSettings().getBlockNetworkImage());
		assertTrue(wv.getSettings().getJavaScriptEnabled());

		Button pl = (Button) d.findViewById(R.id.bt_newsdetail_pl);
		assertEquals("1评论", pl.getText().toString());
		pl.performClick();
		Intent marks = nextStarted(d);
		assertEquals(".MarkList", marks.getComponent().getShortClassName());
		assertEquals("news", marks.getStringExtra("Object"));

		d.findViewById(R.id.bt_detail_inputmark).performClick();
		Intent write = shadowOf(d).getNextStartedActivityForResult().intent;
		assertEquals(".InputMarkActivity", write.getComponent().getShortClassName());
		assertEquals("102", write.getStringExtra("id"));
		// A result carrying markflag true after a comment is written raises the count shown from 1
		// to 2.
		shadowOf(d).receiveResult(write, 11, new Intent().putExtra("markflag", true));
		assertEquals("2评论", pl.getText().toString());

		d.findViewById(R.id.bt_detail_share).performClick();
		assertEquals(".ShareselectActivity", nextStarted(d).getComponent().getShortClassName());

		((NewsDetail.ImageListener) shadowOf(wv).getJavascriptInterface("imagelistner"))
				.openImage("http://news.example/pic/a102.png");
		// The page's script calls this interface object, which opens the picture viewer with the
		// clicked URL first in its array.
		Intent pics = nextStarted(d);
		assertEquals(".ShowWebImageActivity", pics.getComponent().getShortClassName());
		assertEquals("http://news.example/pic/a102.png", pics.getStringArrayExtra("images")[0]);

		d.findViewById(R.id.bt_newsdetail_back).performClick();
		// The back button finishes the article screen.
		assertTrue(d.isFinishing());
	}

	@Test
	public void articleUsesDefaultSizeAndShowsPictures() {
		// With no size or showpic stored, the article uses normal text and loads pictures.
		WebView wv = (WebView) start(NewsDetail.class, article()).findViewById(R.id.wv_detail);
		assertEquals(WebSettings.TextSize.NORMAL, wv.getSettings().getTextSize());
		assertFalse(wv.getSettings().getBlockNetworkImage());
	}

	@Test
	public void searchListsMatchesPagesClearsAndOpensArticles() {
		// nothing is searched before anything is typed: offline, no toast tells of a failed search
		android.net.NetworkInfo on = network(null);
		// Opening the screen must not start a search; offline, a search would toast its failure.
		SearchActivity s = start(SearchActivity.class, null);
		assertNull(toast());
		network(on);
		EditText key = (EditText) s.findViewById(R.id.et_search);
		ListView lv = (ListView) s.findViewById(R.id.list_serach);
		key.setText("不存在的词");
		waitFor(() -> "没有符合条件的结果".equals(toast()));

		key.setText("芯片");
		// Changing the text starts a new search without pressing any button.
		waitFor(() -> lv.getAdapter().getCount() == 8);
		assertEquals("105", ((Map<?, ?>) row(lv, 0).getTag()).get("id"));

		// the reply for "芯", read only after "头条" is typed, is dropped
		key.setText("芯");
		// Lets the threads started for "芯" finish, so their reply is delivered after "头条" is typed
		// and has to be recognized as out of date.
		awaitWorkers(SearchActivity.class);
		key.setText("头条");
		waitFor(() -> lv.getAdapter().getCount() >= 10);
		// A page holds 10 results, so the count stops at 10 until the next scroll.
		assertEquals(10, lv.getAdapter().getCount());
		offlinePageDropsItsFooter(lv);
		scrollToEnd(lv);
		waitFor(() -> lv.getAdapter().getCount() >= 20);

		View r = row(lv, 3);
		lv.performItemClick(r, 3, 0);
		Intent i = nextStarted(s);
		assertEquals(".NewsDetail", i.getComponent().getShortClassName());
		assertEquals("101", i.getStringExtra("id"));

		// The delete icon clears the box and then hides itself, since there is nothing left to
		// delete.
		s.findViewById(R.id.ivDeleteText).performClick();
		assertEquals("", key.getText().toString());
		assertEquals(View.GONE, s.findViewById(R.id.ivDeleteText).getVisibility());
	}

	@Test
	public void pictureViewerLoadsEachPictureAndPinchZooms() {
		String[] urls = { "http://news.example/pic/a1.png", "http://news.example/pic/a2.png" };
		ShowWebImageActivity a = start(ShowWebImageActivity.class,
				new Intent(context(), ShowWebImageActivity.class).putExtra("images", urls));
		ViewPager vp = (ViewPager) a.findViewById(R.id.showwebimg_vp);
		assertEquals(2, vp.getAdapter().getCount());
		// The bitmap each page shows while its own picture is still loading.
		Bitmap placeholder = ((BitmapDrawable) a.getResources().getDrawable(R.drawable.pic_magzin_defalut)).getBitmap();
		// each page keeps the placeholder until its own picture arrives; the first to arrive hides the overlay
		waitFor(() -> find(vp, ZoomableImageView.class).size() == 2 && find(vp, ZoomableImageView.class).stream()
				.allMatch(z -> z.getDrawable() != null && ((BitmapDrawable) z.getDrawable()).getBitmap() != placeholder));
		assertEquals(View.GONE, a.findViewById(R.id.ll_pb_showimg).getVisibility());
		ZoomableImageView ziv = find(vp, ZoomableImageView.class).get(0);
		assertNotSame(placeholder, ((BitmapDrawable) ziv.getDrawable()).getBitmap());

		// The finger span triples from 100 to 300; the test only requires the x scale to pass 1.5.
		pinch(ziv, 100, 300);
		float[] m = new float[9];
		ziv.getImageMatrix().getValues(m);
		assertTrue("scale " + m[Matrix.MSCALE_X], m[Matrix.MSCALE_X] > 1.5f);
	}

	/** Two fingers moving apart from span `from` to span `to`. */
	static void pinch(View v, float from, float to) {
		// Every event shares this down time; the later events are stamped 20 ms apart from it.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 1, 160, from));
		// The second finger's down event carries pointer index 1 in the action's index bits.
		v.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 160, from));
		for (int s = 1; s <= 10; s++) {
			// The span moves in 10 equal steps; from 100 to 300, step 5 gives 200.
			v.dispatchTouchEvent(touch(t + s * 20, MotionEvent.ACTION_MOVE, 2, 160, from + (to - from) * s / 10));
		}
		v.dispatchTouchEvent(touch(t + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 160, to));
		// The second finger lifts first, then the last finger ends the gesture.
		v.dispatchTouchEvent(touch(t + 240, MotionEvent.ACTION_UP, 1, 160, to));
	}

	static MotionEvent touch(long t, int action, int n, float cx, float span) {
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = cx;
			// Both fingers sit at x = cx and straddle y = 200; a span of 100 puts them at 150 and
			// 250. Pointers after the first all share the lower point.
			pc[i].y = 200 + (i == 0 ? -span / 2 : span / 2);
		}
		// Down time and event time are both t; meta state, buttons, device, edge flags, source and
		// flags are 0, and the precisions are 1.
		return MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static String reply(String key, String items) {
		// Wraps items in the server's reply shape; reply("Items", "x") gives
		// {"BaseInfo":{"IsDone":"1"},"Data":{"Items":[x]}}.
		return "{\"BaseInfo\":{\"IsDone\":\"1\"},\"Data\":{\"" + key + "\":[" + items + "]}}";
	}

	@Test
	public void parsesTopItemsNewsRowsAndColumnsAndToleratesMissingKeys() {
		com.jalveto.data.ProcessNewsData p = new com.jalveto.data.ProcessNewsData(context());
		StringBuilder tops = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			tops.append(i == 0 ? "" : ",").append("{\"Images\":[\"p" + i + "\"],\"Txt\":[\"t" + i
					+ "\",\"s\",\"d\",\"3\",\"" + i + "\"],\"Link\":\"l" + i + "\"}");
		}
		java.util.ArrayList<Map<String, String>> top = p.ProcessToplist(reply("TopList", tops.toString()));
		// Six top items go in and only four come out.
		assertEquals(4, top.size());
		// The comment count comes from Txt[3] with "评论" appended, and the picture from Images[0].
		assertEquals("3评论", top.get(0).get("marknum"));
		assertEquals("p3", top.get(3).get("pic"));

		String rows = "{\"Images\":[\"a\"],\"Txt\":[\"t\",\"s\",\"1370000000\",\"\",\"7\"],\"ShowType\":2,\"Link\":\"l\"},"
				+ "{\"Images\":[],\"Txt\":[\"t\",\"s\",\"x\",\"5\",\"8\"],\"ShowType\":3,\"Link\":\"l\"}";
		java.util.ArrayList<Map<String, String>> news = p.processNewslist(reply("NewsList", rows));
		// An empty comment count becomes "0评论".
		assertEquals("0评论", news.get(0).get("tx1"));
		// ShowType 2 with one image is expected to give piccount -1 and four text slots; ShowType
		// 3 with no image gives piccount 1 and two slots.
		assertEquals("-1", news.get(0).get("piccount"));
		assertEquals("4", news.get(0).get("txcount"));
		// A numeric time is formatted; the second row's "x" is not a number.
		assertEquals(com.jalveto.util.Util.DateToStr("1370000000"), news.get(0).get("tx4"));
		assertEquals("5评论", news.get(1).get("tx1"));
		assertEquals("1", news.get(1).get("piccount"));
		assertEquals("2", news.get(1).get("txcount"));

		assertEquals("杂志", p.processHeardtitles(reply("Items", "{\"Id\":\"3\",\"Txt\":\"杂志\"}")).get(0).get("txt"));
		// a reply without the expected key gives an empty list, no reply gives none
		assertTrue(p.processNewslist(reply("Other", "")).isEmpty());
		assertTrue(p.ProcessToplist(reply("Other", "")).isEmpty());
		assertNull(p.processNewslist(null));
	}

	@Test
	public void parsesMagazineArticlesWithCategoryHeadsPicturesAndAuthors() throws Exception {
		// The same request MagazineList sends for issue 501's first page of 20.
		org.json.JSONObject req = new org.json.JSONObject().put("Action", "MagazineSubList").put("Id", "501")
				.put("Page", "0").put("Length", "20");
		java.util.ArrayList<Map<String, String>> rows = new com.jalveto.data.ProcessNewsData(context())
				.getMagazineSubList(req);
		// The first row is a category head, with six text slots and the category name in tx5.
		assertEquals(8, rows.size());
		assertEquals("6", rows.get(0).get("txcount"));
		assertEquals("封面故事", rows.get(0).get("tx5"));
		assertEquals("5", rows.get(1).get("txcount"));
		assertEquals("4", rows.get(2).get("txcount"));
		// Head rows report piccount -1; article rows that follow report 1.
		assertEquals("-1", rows.get(0).get("piccount"));
		assertEquals("1", rows.get(1).get("piccount"));
		// An article with no author keeps only the "作者:" label.
		assertEquals("作者:", rows.get(4).get("tx3"));
		assertTrue(rows.get(1).get("tx3").endsWith(":") && rows.get(1).get("tx3").length() > 1);
	}

	@Test
	public void newsRowsCountTheSliderAndCapTheirSlots() {
		// Built on a bare BaseActivity so rows can be inflated without the main screen.
		com.jalveto.adpter.NewsAdpter a = new com.jalveto.adpter.NewsAdpter(4, 1, start(BaseActivity.class, null),
				R.layout.list_news_item);
		java.util.ArrayList<Map<String, String>> data = new java.util.ArrayList<Map<String, String>>();
		// Each pair is txcount then piccount: 0/0, 9/-1 and 2/1.
		for (String[] r : new String[][] { { "0", "0" }, { "9", "-1" }, { "2", "1" } }) {
			Map<String, String> m = new java.util.HashMap<String, String>();
			m.put("txcount", r[0]);
			m.put("piccount", r[1]);
			for (int i = 1; i <= 5; i++) {
				m.put("tx" + i, "t" + i);
			}
			m.put("pic1", "http://news.example/pic/x.png");
			data.add(m);
		}
		a.SetData(data);
		assertEquals(3, a.getCount());
		Map<String, String> top = new java.util.HashMap<String, String>(data.get(0));
		top.put("txt", "top");
		top.put("pic", "http://news.example/pic/t.png");
		// Top data adds one slider row at position 0, so data row k moves to position k + 1.
		a.setTopdata(new java.util.ArrayList<Map<String, String>>(java.util.Arrays.asList(top)));
		assertEquals(4, a.getCount());

		// txcount 0 and 9 fall back to the cap of 4: tx05 hidden, tx04 shown
		for (int pos = 1; pos <= 2; pos++) {
			View row = a.getView(pos, null, null);
			assertEquals(View.VISIBLE, parentVisibility(row, R.id.tx04));
			assertEquals(View.GONE, parentVisibility(row, R.id.tx05));
		}
		// Position 3 holds txcount 2 and piccount 1: one picture and no fourth text slot.
		View two = a.getView(3, null, null);
		assertEquals(View.GONE, parentVisibility(two, R.id.tx04));
		assertEquals(View.VISIBLE, parentVisibility(two, R.id.img01));
		assertEquals(View.GONE, parentVisibility(two, R.id.img02));
		// piccount -1: only img02 shows, with pic1
		View minus = a.getView(2, null, null);
		assertEquals(View.GONE, parentVisibility(minus, R.id.img01));
		assertEquals(View.VISIBLE, parentVisibility(minus, R.id.img02));
		assertEquals("t2", ((TextView) minus.findViewById(R.id.tx02)).getText().toString());
	}

	static int parentVisibility(View row, int id) {
		// The adapter shows or hides a slot's container, so visibility is read from the parent.
		return ((View) row.findViewById(id).getParent()).getVisibility();
	}

	@Test
	public void datesAreFormattedFromUnixSecondsAndOtherTextIsKept() {
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
		// A numeric string is read as Unix seconds and formatted as yyyy-MM-dd HH:mm in the
		// default time zone; for example, 1370000000 becomes 1370000000000 ms.
		assertEquals(f.format(new java.util.Date(1370000000L * 1000)), com.jalveto.util.Util.DateToStr("1370000000"));
		assertEquals("昨天", com.jalveto.util.Util.DateToStr("昨天"));
	}
}
