/*
 * Robolectric tests of comments, nickname and feedback against the test news server, which is
 * reset before each test. The tests start screens directly or follow the intent a screen started,
 * type and click, and wait on the main looper until worker threads have delivered their replies.
 * They then check views, toasts, preferences and the server's recorded state, passing results
 * between screens by hand with receiveResult.
 */
package com.jalveto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalveto.data.ProcessNewsData;

import java.util.Map;

import newsserver.NewsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Comments and the user: comment list, writing a comment, nickname, feedback. */
public class CommentsTest extends AppTestBase {

	static MarkList comments(String id, String marknum) {
		return start(MarkList.class, new Intent(context(), MarkList.class).putExtra("id", id)
				.putExtra("marknum", marknum).putExtra("Object", "news"));
	}

	/**
	 * Types text into the comment field and presses send, the same path a user takes.
	 */
	static void send(InputMarkActivity w, String text) {
		((EditText) w.findViewById(R.id.inputmark_et)).setText(text);
		w.findViewById(R.id.inputmark_sendbt).performClick();
	}

	@Test
	public void commentListPagesAndReloadsWithANewComment() {
		// Article 103 has twelve comments on the server, so the first page shows 10 and scrolling
		// brings in the other two.
		MarkList m = comments("103", "12评论");
		ListView lv = (ListView) m.findViewById(R.id.list_marklist);
		waitFor(() -> lv.getAdapter().getCount() == 10);
		View row = lv.getAdapter().getView(0, null, lv);
		Map<?, ?> first = (Map<?, ?>) row.getTag();
		// The row's tag map drives its texts: tx1 goes in the first line and tx2 in the second.
		assertEquals(first.get("tx1"), ((TextView) row.findViewById(R.id.tx01)).getText().toString());
		assertEquals(first.get("tx2"), ((TextView) row.findViewById(R.id.tx02)).getText().toString());
		ReadingTest.scrollToEnd(lv);
		waitFor(() -> lv.getAdapter().getCount() == 12);

		// The nickname saved here is what the server records as the author, checked at the end.
		prefs().edit().putString("nickname", "读者甲").commit();
		m.findViewById(R.id.bt_detail_share).performClick();
		Intent write = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals("news", write.getStringExtra("Object"));
		InputMarkActivity w = start(InputMarkActivity.class, write);
		send(w, "写得好");
		waitFor(() -> "评论成功".equals(toast()));
		w.findViewById(R.id.imbt_inputmarkback).performClick();
		// 11 is the result code the writer returns on closing, whatever the outcome; its markflag
		// extra tells whether a comment went through.
		assertEquals(11, shadowOf(w).getResultCode());
		shadowOf(m).receiveResult(write, 11, shadowOf(w).getResultIntent());
		assertEquals("13评论", ((TextView) m.findViewById(R.id.tv_mark)).getText().toString());
		// After a successful comment the list reloads from the start, so the new comment comes
		// first.
		waitFor(() -> lv.getAdapter().getCount() >= 10
				&& "写得好".equals(((Map<?, ?>) lv.getAdapter().getView(0, null, lv).getTag()).get("tx2")));
		assertEquals("读者甲", ((Map<?, ?>) lv.getAdapter().getView(0, null, lv).getTag()).get("tx1"));
	}

	@Test
	public void noCommentsShowsTheEmptyView() {
		MarkList m = comments("101", "0评论");
		// With "0评论" the empty view shows and the loading view is hidden, without waiting for the
		// network.
		assertEquals(View.VISIBLE, m.findViewById(R.id.ll_nonmark).getVisibility());
		assertEquals(View.GONE, m.findViewById(R.id.lazy_marklist).getVisibility());
		// Half a second of main-looper time lets any posted work run before the empty list is
		// checked.
		ReadingTest.idleFor(500);
		ListView lv = (ListView) m.findViewById(R.id.list_marklist);
		assertEquals(0, lv.getAdapter().getCount());
		// the first comment replaces the empty view with the list
		m.findViewById(R.id.bt_detail_share).performClick();
		Intent write = shadowOf(m).getNextStartedActivityForResult().intent;
		InputMarkActivity w = start(InputMarkActivity.class, write);
		send(w, "沙发");
		waitFor(() -> "评论成功".equals(toast()));
		w.findViewById(R.id.imbt_inputmarkback).performClick();
		shadowOf(m).receiveResult(write, 11, shadowOf(w).getResultIntent());
		assertEquals(View.GONE, m.findViewById(R.id.ll_nonmark).getVisibility());
		waitFor(() -> lv.getAdapter().getCount() != 0
				&& "沙发".equals(((Map<?, ?>) lv.getAdapter().getView(0, null, lv).getTag()).get("tx2")));
	}

	@Test
	public void failedCommentLeavesTheCountAsItIs() {
		MarkList m = comments("103", "12评论");
		// the comment screen closed with no result
		m.findViewById(R.id.bt_detail_share).performClick();
		// A cancelled result with no intent must leave the count unchanged.
		shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		m.findViewById(R.id.bt_detail_share).performClick();
		Intent write = shadowOf(m).getNextStartedActivityForResult().intent;
		// A result whose markflag is false must leave it unchanged too.
		shadowOf(m).receiveResult(write, 11, new Intent().putExtra("markflag", false));
		assertEquals("12评论", ((TextView) m.findViewById(R.id.tv_mark)).getText().toString());
	}

	@Test
	public void writingACommentChecksTextAndReportsTheServersAnswer() {
		InputMarkActivity w = start(InputMarkActivity.class, new Intent(context(), InputMarkActivity.class)
				.putExtra("id", "999999").putExtra("Object", "news"));
		// With no nickname saved, the writer shows the default anonymous name.
		assertEquals("匿名用户", ((Button) w.findViewById(R.id.inputmark_btcarte)).getText().toString());
		// Empty text is refused locally with a toast, before any request.
		send(w, "");
		assertEquals("请输入评论内容!", toast());
		// the server knows no article 999999
		send(w, "内容");
		waitFor(() -> "评论失败".equals(toast()));
		// After a failure the typed text stays in the field so it can be sent again.
		assertEquals("内容", ((EditText) w.findViewById(R.id.inputmark_et)).getText().toString());
		// offline, the waiting dialog closes
		android.net.NetworkInfo on = network(null);
		send(w, "内容");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		network(on);
		// Back closes the writer with code 11 and markflag false, since no comment was accepted on
		// this screen.
		w.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(11, shadowOf(w).getResultCode());
		assertFalse(shadowOf(w).getResultIntent().getBooleanExtra("markflag", true));
	}

	@Test
	public void successfulCommentClearsTheField() throws Exception {
		InputMarkActivity w = start(InputMarkActivity.class, new Intent(context(), InputMarkActivity.class)
				.putExtra("id", "102").putExtra("Object", "news"));
		send(w, "好文");
		waitFor(() -> "评论成功".equals(toast()));
		// A successful send empties the field, and the server counts exactly one posted comment.
		assertEquals("", ((EditText) w.findViewById(R.id.inputmark_et)).getText().toString());
		assertEquals(1, NewsServer.start().state().getInt("posted"));
	}

	/**
	 * Reaches the nickname screen as a user would: the settings button starts it and follow starts
	 * that intent.
	 */
	static UserloginActivity nicknameScreen() {
		SettingsActivity s = start(SettingsActivity.class, null);
		s.findViewById(R.id.btn_setting_01).performClick();
		return follow(s, UserloginActivity.class);
	}

	@Test
	public void nicknameRegistersOnceAndIsChangedOnTheServer() throws Exception {
		UserloginActivity u = nicknameScreen();
		// Opening the screen registers the device with the server, and the returned id is stored
		// in preferences.
		waitFor(() -> prefs().contains("id"));
		String id = prefs().getString("id", "");
		Button bt = (Button) u.findViewById(R.id.bt_userlogin1);
		EditText et = (EditText) u.findViewById(R.id.et_userlong1);
		// The button toggles: "修改" unlocks the field and becomes "完成", which then submits.
		assertEquals("修改", bt.getText().toString());
		bt.performClick();
		assertTrue(et.isEnabled());
		assertEquals("完成", bt.getText().toString());
		// An empty name and the unchanged default name are both refused with toasts before
		// anything is sent.
		et.setText("");
		bt.performClick();
		assertEquals("请输入昵称", toast());
		et.setText("匿名用户");
		bt.performClick();
		assertEquals("请您修改后，再提交", toast());
		et.setText("新昵称");
		bt.performClick();
		// On success the screen closes, and both the local preference and the server's users map
		// hold the new name under the registered id.
		waitFor(() -> u.isFinishing());
		assertEquals("新昵称", prefs().getString("nickname", ""));
		assertEquals("新昵称", NewsServer.start().state().getJSONObject("users").getString(id));

		// Opening the screen again reuses the stored id, so the server still has one user.
		nicknameScreen();
		ReadingTest.idleFor(500);
		assertEquals(id, prefs().getString("id", ""));
		assertEquals(1, NewsServer.start().state().getJSONObject("users").length());
	}

	@Test
	public void repliesWithoutTheExpectedFieldsGiveNoResult() throws Exception {
		ProcessNewsData p = new ProcessNewsData(context());
		// An unknown action gives null from register, and replies missing their fields give "0"
		// from changenick and sendmarkcontent.
		assertNull(p.register(new JSONObject().put("Action", "Unknown")));
		assertEquals("0", p.changenick(new JSONObject().put("Action", "ChangeNick").put("Id", "nobody").put("Nick", "x")));
		assertEquals("0", p.sendmarkcontent(new JSONObject().put("Action", "DComment").put("ArticleId", "102")));
	}

	@Test
	public void feedbackChecksItsFieldsAndReachesTheServer() throws Exception {
		SettingsActivity s = start(SettingsActivity.class, null);
		s.findViewById(R.id.setting_feedbackbt).performClick();
		feedbackActivity f = follow(s, feedbackActivity.class);
		EditText text = (EditText) f.findViewById(R.id.fb_et_01);
		EditText mail = (EditText) f.findViewById(R.id.fb_et_02);
		View send = f.findViewById(R.id.fb_bt_sd);
		// The checks run in order: text first, then whether an email is given, then its form;
		// nothing reaches the server until all of them pass.
		send.performClick();
		assertEquals("您还没输入反馈内容!", toast());
		text.setText("希望增加夜间模式");
		send.performClick();
		assertEquals("您还没输入邮箱地址!", toast());
		mail.setText("reader@");
		send.performClick();
		assertEquals("请输入正确的邮箱地址!", toast());
		assertEquals(0, NewsServer.start().state().getJSONArray("advice").length());
		mail.setText("reader@example.com");
		send.performClick();
		waitFor(() -> "发送成功".equals(toast()));
		JSONObject advice = NewsServer.start().state().getJSONArray("advice").getJSONObject(0);
		assertEquals("reader@example.com", advice.getString("Email"));
		assertEquals("希望增加夜间模式", advice.getString("Txt"));
	}

	@Test
	public void emailAddressesAreChecked() {
		feedbackActivity f = start(feedbackActivity.class, null);
		// isEmail accepts dots and dashes in the name and subdomains, and rejects a leading digit,
		// a missing top-level domain and spaces.
		assertTrue(f.isEmail("a.b-c@mail.example.com"));
		assertFalse(f.isEmail("1reader@example.com"));
		assertFalse(f.isEmail("reader@example"));
		assertFalse(f.isEmail("reader example@example.com"));
	}
}
