/*
 * A TextView that reports itself focused at all times, so TextView behaviour that waits for focus,
 * such as a marquee, keeps running.
 */
package com.ixlerel.dev21822.app842656;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
	                              Rect previouslyFocusedRect) {
		// Only focus gains are passed on, so losing focus never reaches TextView and cannot stop
		// focus-dependent behaviour.
		if(focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		// Window focus losses are dropped in the same way.
		if(focused)
			super.onWindowFocusChanged(focused);
	}

}
