package com.jalveto.util;

import android.view.View;
import android.view.animation.TranslateAnimation;

public class ImageAnimation {

	/**
	 * Slides v from (fromX, fromY) to (toX, toY) and keeps it at the end.
	 */
	public static void SetImageSlide(View v, int fromX, int toX, int fromY, int toY) {
		TranslateAnimation anim = new TranslateAnimation(fromX, toX, fromY, toY);
		anim.setDuration(300);
		anim.setFillAfter(true);
		v.startAnimation(anim);
	}
}
