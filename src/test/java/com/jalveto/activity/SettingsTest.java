/*
 * Robolectric tests for the settings screen and the screens it opens, and for background work:
 * offline download, update checks, recommended-app downloads, push notifications and the boot
 * alarm. RecordingWebView collects every WebView that is given a client. That lets finishPages
 * play each page through to its end, while cachedLinks fills the column caches through
 * ReadingTest.mainScreen and parses them into the set of links a download should load.
 * pushNotifications queues a message on the NewsServer test server, runs MyService once and counts
 * the new notifications. State shared between steps lives in stored preferences and the static
 * views list, which tests clear before they count.
 */
package com.jalveto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Cyvilix.broadcast.MyBroadcast;
import com.Cyvilix.service.MyService;
import com.jalveto.util.AsyncImageLoader;
import com.jalveto.util.FileAccess;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import newsserver.NewsServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Settings and background work. */
public class SettingsTest extends AppTestBase {

	/** Remembers each WebView that is given a client, so a test can finish its pages. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * A static list that is never cleared by itself; tests clear it before counting the views
		 * that one download creates.
		 */
		static final List<WebView> views = new ArrayList<WebView>();
		@RealObject
		WebView real;

		@Implementation
		protected void setWebViewClient(WebViewClient client) {
			// Calls the base shadow first, so getWebViewClient still returns the client the app
			// set.
			super.setWebViewClient(client);
			views.add(real);
		}
	}

	static SettingsActivity settings() {
		return start(SettingsActivity.class, null);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	@Test
	public void settingsShowAndStoreEachChoiceAndOpenTheirScreens() {
		prefs().edit().putString("nickname", "读者甲").putInt("size", 1).putBoolean("zazhi", false)
				.putBoolean("showpic", false).commit();
		SettingsActivity s = settings();
		assertEquals("读者甲", ((EditText) s.findViewById(R.id.et_setting01)).getText().toString());
		assertEquals("大", ((TextView) s.findViewById(R.id.tv_setting_showtxsize)).getText().toString());
		CheckBox pic = (CheckBox) s.findViewById(R.id.ck_setting_pic);
		CheckBox zazhi = (CheckBox) s.findViewById(R.id.cb_setting_zazhipush);
		CheckBox news = (CheckBox) s.findViewById(R.id.cb_setting_newspush);
		// The picture box is ticked while showpic is stored false, so tick and preference are
		// opposites.
		assertTrue(pic.isChecked());
		assertFalse(zazhi.isChecked());
		assertTrue(news.isChecked());
		pic.performClick();
		zazhi.performClick();
		news.performClick();
		// Each click flips the box and stores the new value at once.
		assertTrue(prefs().getBoolean("showpic", false));
		assertTrue(prefs().getBoolean("zazhi", false));
		assertFalse(prefs().getBoolean("news", true));

		// Buttons and screens are paired by index, so both arrays must keep the same length and
		// order.
		int[] buttons = { R.id.btn_setting_01, R.id.bt_setting_bind, R.id.imbt_setting_setsize, R.id.bt_setting_appabout,
				R.id.setting_feedbackbt, R.id.bt_setting_induct, R.id.bt_setting_apprecomm };
		String[] screens = { ".UserloginActivity", ".BindShareActivity", ".ChangeSizeActivity", ".AppAboutActivity",
				".feedbackActivity", ".InductActivity", ".AppRecommendActivity" };
		for (int i = 0; i < buttons.length; i++) {
			click(s, buttons[i]);
			assertEquals(screens[i], shadowOf(s).getNextStartedActivity().getComponent().getShortClassName());
		}
	}

	@Test
	public void sizeLabelsFollowTheStoredSize() {
		// The label at index n belongs to stored size n, from 0 (largest) to 3 (smallest).
		String[] labels = { "特大", "大", "中", "小" };
		for (int size = 0; size < 4; size++) {
			prefs().edit().putInt("size", size).commit();
			// A new settings activity each round, so the label is read from the stored size.
			assertEquals(labels[size], ((TextView) settings().findViewById(R.id.tv_setting_showtxsize)).getText().toString());
		}
	}

	@Test
	public void fontSizeChoiceIsMarkedStoredAndUsedBySettingsAndArticles() {
		SettingsActivity s = settings();
		click(s, R.id.imbt_setting_setsize);
		ChangeSizeActivity c = follow(s, ChangeSizeActivity.class);
		ImageButton normal = (ImageButton) c.findViewById(R.id.btn_changsizbt03);
		ImageButton small = (ImageButton) c.findViewById(R.id.btn_changsizbt04);
		// With no size stored, the normal-size button carries the check mark and the small one has
		// no image.
		assertNotNull(normal.getDrawable());
		assertNull(small.getDrawable());
		small.performClick();
		assertNull(normal.getDrawable());
		assertNotNull(small.getDrawable());
		// Small is size 3; the article then uses SMALLER text.
		assertEquals(3, prefs().getInt("size", 2));
		assertEquals("小", ((TextView) settings().findViewById(R.id.tv_setting_showtxsize)).getText().toString());
		WebView wv = (WebView) start(NewsDetail.class, ReadingTest.article()).findViewById(R.id.wv_detail);
		assertEquals(android.webkit.WebSettings.TextSize.SMALLER, wv.getSettings().getTextSize());
	}

	@Test
	public void accountsBindAndUnbindAndStayBound() {
		SettingsActivity s = settings();
		click(s, R.id.bt_setting_bind);
		BindShareActivity b = follow(s, BindShareActivity.class);
		int[] ids = { R.id.bt_bind01, R.id.bt_bind02, R.id.bt_bind03, R.id.bt_bind04 };
		// Each of the four accounts goes from unbound to bound on its first click.
		for (int id : ids) {
			assertEquals("绑定", label(b, id));
			click(b, id);
			idleFor(100);
			assertEquals("已绑定", label(b, id));
		}
		// A second click unbinds; a new BindShareActivity shows the stored state of each account.
		click(b, R.id.bt_bind02);
		idleFor(100);
		assertEquals("绑定", label(b, R.id.bt_bind02));
		BindShareActivity again = start(BindShareActivity.class, null);
		idleFor(100);
		assertEquals("已绑定", label(again, R.id.bt_bind01));
		assertEquals("绑定", label(again, R.id.bt_bind02));
	}

	static String label(Activity a, int id) {
		return ((Button) a.findViewById(id)).getText().toString();
	}

	/** Caches the column lists the way the main screen does. */
	static Set<String> cachedLinks() {
		// Opening the main screen fills the column caches as a side effect.
		ReadingTest.mainScreen();
		// Waits for the caches of columns 1, 2 and 4; the set does not read column 3.
		waitFor(() -> prefs().contains("newslist1") && prefs().contains("newslist2") && prefs().contains("newslist4"));
		Set<String> links = new HashSet<String>();
		com.jalveto.data.ProcessNewsData p = new com.jalveto.data.ProcessNewsData(context());
		for (String id : new String[] { "1", "2", "4" }) {
			for (Map<String, String> m : p.ProcessToplist(prefs().getString("newslist" + id, ""))) {
				// Slider links and list links both go into the set, and duplicates collapse.
				links.add(m.get("link"));
			}
			for (Map<String, String> m : p.processNewslist(prefs().getString("newslist" + id, ""))) {
				links.add(m.get("link"));
			}
		}
		return links;
	}

	static Set<String> finishPages() {
		Set<String> loaded = new HashSet<String>();
		// Twenty rounds: each one reports every recorded WebView's current page finished, then
		// idles so the download can hand it the next link.
		for (int round = 0; round < 20; round++) {
			for (WebView wv : RecordingWebView.views) {
				ShadowWebView sw = (ShadowWebView) org.robolectric.shadow.api.Shadow.extract(wv);
				loaded.add(sw.getLastLoadedUrl());
				// Calls the client the app itself set, as a real page finishing would.
				sw.getWebViewClient().onPageFinished(wv, sw.getLastLoadedUrl());
			}
			idleFor(10);
		}
		return loaded;
	}

	@Test
	@Config(shadows = RecordingWebView.class)
	public void offlineDownloadLoadsEveryCachedArticleWithProgress() {
		// with nothing cached the download ends at once, so a later one starts anew
		click(settings(), R.id.btn_setting_download);
		// With nothing cached there are no links, so the download finishes at once.
		idleFor(10);
		assertEquals("离线下载完成", toast());
		Set<String> links = cachedLinks();
		RecordingWebView.views.clear();
		SettingsActivity s = settings();
		click(s, R.id.btn_setting_download);
		idleFor(10);
		ProgressBar pb = (ProgressBar) s.findViewById(R.id.pb_setting_download);
		TextView tip = (TextView) s.findViewById(R.id.tv_setting_downloadtip);
		// The download loads through four WebViews at the same time.
		assertEquals(4, RecordingWebView.views.size());
		assertEquals(View.VISIBLE, pb.getVisibility());
		// four of 39 pages started
		assertEquals(10, pb.getProgress());
		assertTrue(tip.getText().toString().endsWith(" 10%"));

		// a failed page moves on to the next link once, though the WebView also reports it finished
		WebView first = RecordingWebView.views.get(0);
		ShadowWebView sw = (ShadowWebView) org.robolectric.shadow.api.Shadow.extract(first);
		String failed = sw.getLastLoadedUrl();
		sw.getWebViewClient().onReceivedError(first, WebViewClient.ERROR_CONNECT, "失败", failed);
		sw.getWebViewClient().onPageFinished(first, failed);
		Set<String> loaded = finishPages();
		// After the failure the first WebView moved on to the next link, so finishPages never sees
		// the failed URL.
		loaded.add(failed);
		assertEquals(links, loaded);
		// The cached columns hold 39 distinct links, and each was loaded once.
		assertEquals(39, links.size());
		assertEquals("离线下载完成", toast());
		assertEquals(View.INVISIBLE, pb.getVisibility());
	}

	@Test
	@Config(shadows = RecordingWebView.class)
	public void cancellingTheDownloadStopsLoadingPages() {
		cachedLinks();
		RecordingWebView.views.clear();
		SettingsActivity s = settings();
		click(s, R.id.btn_setting_download);
		idleFor(10);
		click(s, R.id.ibt_setting_downloaddel);
		assertEquals("已取消下载离线新闻", toast());
		// After cancelling, only the four pages already started are ever seen.
		assertEquals(4, finishPages().size());
		assertEquals(View.INVISIBLE, s.findViewById(R.id.pb_setting_download).getVisibility());
	}

	@Test
	public void clearingTheCacheDeletesTheCacheFolder() throws Exception {
		// Creates the folder with a file in it, so the cache clear has to remove contents too.
		File dir = new File(Environment.getExternalStorageDirectory(), "itshidai/cache");
		dir.mkdirs();
		new FileOutputStream(new File(dir, "pic1")).close();
		SettingsActivity s = settings();
		click(s, R.id.tv_setting_clerdata);
		assertFalse(dir.exists());
		assertEquals("清理缓存完毕", toast());
	}

	@Test
	public void checkForUpdateReportsUpToDateOrOffersTheNewVersion() {
		// 1.0 matches the version the about screen shows, so no update is offered.
		NewsServer.start().setLatestVersion("1.0");
		SettingsActivity s = settings();
		click(s, R.id.bt_setting_checkupdata);
		waitFor(() -> "当前为最新版本，不用更新！".equals(toast()));

		NewsServer.start().setLatestVersion("2.0");
		click(s, R.id.bt_setting_checkupdata);
		// the "checking" dialog has no buttons; the update dialog's "确认" shows
		waitFor(() -> ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.getVisibility() == View.VISIBLE);
		Button confirm = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("确认", confirm.getText().toString());
		confirm.performClick();
		// Accepting the update downloads the package and then asks to install it.
		waitFor(() -> {
			Intent i = shadowOf(s).getNextStartedActivity();
			return i != null && "application/vnd.android.package-archive".equals(i.getType());
		});
	}

	@Test
	public void checkForUpdateWithoutNetworkToastsAndClosesTheDialog() {
		shadowOf((ConnectivityManager) context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		SettingsActivity s = settings();
		click(s, R.id.bt_setting_checkupdata);
		assertEquals("没有可用的网络,请检查网络连接!", toast());
		// Offline, the checking dialog is closed rather than left open.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	static NotificationManager notifications() {
		return (NotificationManager) context().getSystemService(Activity.NOTIFICATION_SERVICE);
	}

	@Test
	public void recommendedAppsPageOpenDetailsAndDownloadWithProgress() {
		// offline: the request dialog closes, and a scroll once the network is back loads the list
		android.net.NetworkInfo on = network(null);
		// Offline, the request dialog closes and the list stays empty until a scroll after the
		// network returns.
		AppRecommendActivity off = start(AppRecommendActivity.class, null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		network(on);
		ListView offlv = (ListView) off.findViewById(R.id.list_appRecomm);
		ReadingTest.scrollToEnd(offlv);
		waitFor(() -> offlv.getAdapter().getCount() == 10);

		AppRecommendActivity a = start(AppRecommendActivity.class, null);
		ListView lv = (ListView) a.findViewById(R.id.list_appRecomm);
		waitFor(() -> lv.getAdapter().getCount() == 10);
		ReadingTest.scrollToEnd(lv);
		// A scroll to the end loads the second page, taking the list from 10 to 12 apps.
		waitFor(() -> lv.getAdapter().getCount() == 12);

		View row = lv.getAdapter().getView(0, null, lv);
		lv.performItemClick(row, 0, 0);
		AppRecomDetialActivity d = follow(a, AppRecomDetialActivity.class);
		assertEquals("天气通", ((TextView) d.findViewById(R.id.tv_appdetial01)).getText().toString());
		// The detail screen shows the name and the row's tx3 text.
		assertEquals(((Map<?, ?>) row.getTag()).get("tx3"),
				((TextView) d.findViewById(R.id.tv_appdetial02)).getText().toString());
		waitFor(() -> ((ImageView) d.findViewById(R.id.imv_appdetial01)).getDrawable() != null);

		click(d, R.id.ibt_appdetial01);
		// Starting the download posts a notification using the update layout.
		Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals(R.layout.notification_update, n.contentView.getLayoutId());
		waitFor(() -> {
			Intent i = shadowOf(d).getNextStartedActivity();
			return i != null && i.getData().getPath().endsWith("itshidai/app1.apk");
		});
		assertEquals(20480, new File(Environment.getExternalStorageDirectory(), "itshidai/app1.apk").length());
		// Once the package is saved and its install requested, the notification is removed.
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void failedUpdateDownloadToasts() {
		// Constructing MyAutoUpdate starts the download by itself; a URL with nothing behind it
		// makes it fail.
		new com.jalveto.util.MyAutoUpdate(settings(), "http://news.example/app/none", "t");
		waitFor(() -> "下载失败".equals(toast()));
	}

	@Test
	public void aboutShowsTheVersion() {
		AppAboutActivity a = start(AppAboutActivity.class, null);
		assertEquals("版本：1.0", ((TextView) a.findViewById(R.id.tv_appabout_verinfo)).getText().toString());
	}

	/** The service the splash's alarm starts. */
	static Intent alarmService() {
		// A later start, so the splash schedules the alarm.
		prefs().edit().putBoolean("firststart", false).commit();
		Welcome w = start(Welcome.class, null);
		AlarmManager am = (AlarmManager) w.getSystemService(Activity.ALARM_SERVICE);
		// The alarm's PendingIntent is unwrapped to the service intent it would start.
		return shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
	}

	static int pushNotifications(String type, boolean zazhi, boolean news) throws Exception {
		prefs().edit().putBoolean("zazhi", zazhi).putBoolean("news", news).commit();
		// Each call queues one push; the service picks it up from the server.
		NewsServer.start().queuePush(type, "消息" + type);
		int before = shadowOf(notifications()).size();
		// Runs one onStartCommand with flags 0 and start id 1, as a single alarm would.
		Robolectric.buildService(MyService.class, new Intent(context(), MyService.class)).create().startCommand(0, 1);
		waitFor(() -> {
			try {
				// An empty push queue means the service has fetched the message.
				return NewsServer.start().state().getJSONArray("pushes").length() == 0;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// the service's worker has posted its reply once its thread has ended
		awaitWorkers(MyService.class);
		idleFor(10);
		// The number of notifications this push added, which keeps earlier calls from counting.
		return shadowOf(notifications()).size() - before;
	}

	@Test
	public void pushFromTheAlarmBecomesANotification() throws Exception {
		assertEquals("com.Cyvilix.service.MyService", alarmService().getComponent().getClassName());
		assertEquals(1, pushNotifications("2", true, true));
		assertEquals("消息2", shadowOf(notifications()).getAllNotifications().get(0).tickerText);
	}

	@Test
	public void pushesFollowTheirTypeSwitch() throws Exception {
		// Type 2 is shown only when the news switch is on, type 1 only when the magazine switch is
		// on, and type 3 is never shown.
		assertEquals(0, pushNotifications("2", true, false));
		assertEquals(1, pushNotifications("1", true, false));
		assertEquals(0, pushNotifications("1", false, true));
		assertEquals(0, pushNotifications("3", true, true));
	}

	@Test
	public void bootSchedulesThePushAlarmAndOtherBroadcastsDoNot() {
		AlarmManager am = (AlarmManager) context().getSystemService(Activity.ALARM_SERVICE);
		// Another broadcast passed directly to the receiver must not schedule the alarm.
		new MyBroadcast().onReceive(context(), new Intent("android.intent.action.TIME_SET"));
		assertNull(shadowOf(am).getNextScheduledAlarm());
		context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idleFor(10);
		org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		// The alarm repeats every 5 × 60 × 1000 = 300000 ms and starts MyService.
		assertEquals(5 * 60 * 1000, alarm.interval);
		assertEquals("com.Cyvilix.service.MyService",
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void otherScreensShowWhatTheyBuild() {
		assertNotNull(start(UserCenterActivity.class, null).getWindow().getDecorView());
		assertNotNull(start(ShareselectActivity.class, null).getWindow().getDecorView());
		ListView lv = (ListView) start(RepMarkList.class, null).findViewById(R.id.list_repmarklist);
		// The comment reply list builds 39 rows; the first is by 手机网友A.
		assertEquals(39, lv.getAdapter().getCount());
		assertEquals("手机网友A", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tx02)).getText().toString());
	}

	@Test
	public void imageHelpersLoadCacheSaveAndStream() throws Exception {
		AsyncImageLoader loader = AsyncImageLoader.getAsyncImageLoader();
		ImageView iv = new ImageView(context());
		String url = "http://news.example/pic/helper.png";
		// Nothing is cached yet, so the call returns null and later sets the picture as the view's
		// background.
		assertNull(loader.loadDrawable(url, null, iv));
		waitFor(() -> iv.getBackground() != null);
		// The second request for the same URL returns the cached drawable at once.
		Drawable cached = loader.loadDrawable(url, null, iv);
		assertNotNull(cached);
		// a view given a cached picture keeps it when its earlier, slower request arrives
		String late = "http://news.example/pic/late.png";
		ImageView recycled = new ImageView(context());
		assertNull(loader.loadDrawable(late, null, recycled));
		// The view now shows a cached picture while its earlier request for late.png is still
		// pending.
		recycled.setBackground(loader.loadDrawable(url, null, recycled));
		// Waits until late.png is cached and no thread is still running loader code, so every
		// pending delivery has happened.
		waitFor(() -> loader.loadDrawable(late, null, new ImageView(context())) != null
				&& Thread.getAllStackTraces().values().stream().noneMatch(s -> java.util.Arrays.stream(s)
						.anyMatch(f -> f.getClassName().startsWith(AsyncImageLoader.class.getName()))));
		idleFor(10);
		assertSame(cached, recycled.getBackground());

		// Downloads the picture to a file and returns that file's path.
		String path = AsyncImageLoader.loadImageFromUrl(context(), url);
		assertTrue(new File(path).length() > 0);
		byte[] png = new byte[8];
		new java.io.FileInputStream(path).read(png);
		// Bytes 1 to 3 of any PNG file read "PNG".
		assertEquals("PNG", new String(png, 1, 3));

		// The stream gives back the string's bytes in the default charset.
		assertEquals("新闻", new String(FileAccess.String2InputStream("新闻").readAllBytes()));
	}
}
