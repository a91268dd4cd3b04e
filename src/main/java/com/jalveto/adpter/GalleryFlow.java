/*
 * Gallery subclass that adds no behaviour; the three constructors forward to Gallery so it can be
 * created in code or inflated from layout XML.
 */
package com.jalveto.adpter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The magazine cover gallery.
 */
public class GalleryFlow extends Gallery {

	public GalleryFlow(Context context) {
		super(context);
	}

	public GalleryFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalleryFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
