package com.elvovel.joinnet.stubs;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stands in for the user's finger on the touch screen: touch events given to the window at the
 * middle of a view, as the screen delivers them (down, two moves, up, 10 ms apart), so the views'
 * own gesture detectors see taps and flings.
 */
public class Finger
{
	/** A tap at the middle of v. */
	public static void Tap(View v)
	{
		Swipe(v, 0, 0);
	}

	/** A fling from the middle of v by dx, dy pixels in 30 ms. */
	public static void Swipe(View v, float dx, float dy)
	{
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
		View Root = v.getRootView();
		long t = SystemClock.uptimeMillis();
		Root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 3; i++)
			Root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i < 3 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x + dx * i / 3, y + dy * i / 3, 0));
	}
}
