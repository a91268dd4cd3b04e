package com.jalveto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as README's start command runs it: Welcome, on a first start the guide, then
 * the main screen with one tab per column of the server's data. Prints each screen's texts and
 * saves target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

	static void print(Activity a) {
		System.out.println("== " + a.getClass().getSimpleName() + ": "
				+ texts(a.getWindow().getDecorView()));
	}

	@Test
	public void startsThroughSplashAndGuideIntoMainScreen() throws Exception {
		// Let the main thread set up the native graphics' buffer classes before the picture loaders'
		// threads decode in parallel: set up first on such a thread, the JVM has been seen to abort.
		Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565).copyPixelsToBuffer(java.nio.ShortBuffer.allocate(1));
		final Welcome welcome = start(Welcome.class, null);
		print(welcome);
		waitFor(() -> prefs().contains("Heardtitles") && prefs().contains("loadpic"));
		// the server's version is newer than the app's: the update dialog waits for an answer
		waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
				.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		AlarmManager am = (AlarmManager) welcome.getSystemService(Activity.ALARM_SERVICE);
		assertTrue(shadowOf(am).getNextScheduledAlarm() != null);
		waitForSplash(welcome);

		InductActivity guide = follow(welcome, InductActivity.class);
		print(guide);
		ViewPager pages = (ViewPager) guide.findViewById(R.id.viewpager_induct);
		assertEquals(3, pages.getAdapter().getCount());
		pages.setCurrentItem(2);
		idleFor(100);
		findButton(pages).performClick();

		MainActivity main = follow(guide, MainActivity.class);
		LinearLayout tabs = (LinearLayout) main.findViewById(R.id.layout_ll_mulubtn);
		waitFor(() -> tabs.getChildCount() == 4);
		print(main);
		assertEquals("头条", ((android.widget.Button) tabs.getChildAt(0)).getText().toString());
		assertEquals(4, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount());

		View root = main.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File out = new File("target/main-screen.png");
		FileOutputStream fos = new FileOutputStream(out);
		shot.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		System.out.println("== screenshot: " + out.getAbsolutePath());
	}

	static View findButton(View v) {
		if (v instanceof android.widget.Button) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View b = findButton(((ViewGroup) v).getChildAt(i));
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}
}
