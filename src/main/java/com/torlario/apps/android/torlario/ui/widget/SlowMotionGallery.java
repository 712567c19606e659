/*
 * A Gallery whose onFling returns false without calling super, so Gallery's own fling handling is
 * skipped and a quick swipe does not start a fling scroll.
 */
package com.torlario.apps.android.torlario.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class SlowMotionGallery extends Gallery {
	
	public SlowMotionGallery(Context context) {
		super(context);
	}
	
	public SlowMotionGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SlowMotionGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2,
			float velocityX, float velocityY) {
		return false;
	}
	
}
