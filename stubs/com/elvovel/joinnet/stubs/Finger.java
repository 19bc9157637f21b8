/*
 * Touch scrolls v into sight and offsets its points by v's place in the window. TouchWindow sends
 * them to the root view as DOWN, MOVEs, then UP at the last point.
 */
package com.elvovel.joinnet.stubs;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stands in for the user's finger on the touch screen: touch events given to the window at points
 * of a view, as the screen delivers them (down, moves, up, 10 ms apart), so the views' own click
 * handling and gesture detectors see taps, flings and drawn shapes.
 */
public class Finger
{
	/** A tap at the middle of v. */
	public static void Tap(View v)
	{
		Touch(v, v.getWidth() / 2f, v.getHeight() / 2f);
	}

	/** A fling from the middle of v by dx, dy pixels in 30 ms. */
	public static void Swipe(View v, float dx, float dy)
	{
		Touch(v, SwipePoints(v, dx, dy));
	}

	/** The points of a fling from the middle of v by dx, dy pixels (in v's pixels). */
	public static float[] SwipePoints(View v, float dx, float dy)
	{
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		return new float[] {x, y, x + dx / 2, y + dy / 2, x + dx, y + dy};
	}

	/**
	 * Down at the first point (x, y in v's pixels), moved through the others, up at the last; one
	 * point is a tap. A view scrolled out of sight is scrolled to first, as the user does.
	 */
	public static void Touch(View v, float... xy)
	{
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		int[] Loc = new int[2];
		v.getLocationInWindow(Loc);
		TouchWindow(v.getRootView(), Loc[0], Loc[1], xy);
	}

	/** The touch given to the window whose root view is Root, at the points moved by x0, y0 (its pixels). */
	public static void TouchWindow(View Root, float x0, float y0, float... xy)
	{
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= xy.length; i += 2) {
			int j = Math.min(i, xy.length - 2);
			Root.dispatchTouchEvent(MotionEvent.obtain(t, t + 5 * i, i == 0 ? MotionEvent.ACTION_DOWN : i < xy.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x0 + xy[j], y0 + xy[j + 1], 0));
		}
	}
}
