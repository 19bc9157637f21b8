/*
 * A View subclass that adds nothing to View itself, plus static helpers that set a view's layer
 * type and read, set or shift its X/Y position.
 */
package com.elvovel.joinnet.fregment;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class JNView extends View {
	public static final int LAYER_TYPE_SOFTWARE = 1;
	public static final int LAYER_TYPE_HARDWARE = 2;

	public JNView(Context context) {
		super(context);
	}

	public JNView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JNView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Does nothing when view is null. layerType goes straight to View.setLayerType, so the
	 * constants above must match the platform's values (software 1, hardware 2).
	 */
	public static void SetLayerType(View view, int layerType, Paint paint) {
		if (view != null) {
			view.setLayerType(layerType, paint);
		}
	}

	/**
	 * Returns the position through one-element out arrays. Only index 0 of each is written, so
	 * both arrays need length at least 1.
	 */
	public static void GetLocation(View view, float[] X, float[] Y) {
		X[0] = view.getX();
		Y[0] = view.getY();
	}

	public static void SetLocation(View view, float X, float Y) {
		view.setX(X);
		view.setY(Y);
	}

	/**
	 * Moves relative to the current position; for example, x 10 with X 5 gives 15.
	 */
	public static void OffsetLocation(View view, float X, float Y) {
		view.setX(view.getX() + X);
		view.setY(view.getY() + Y);
	}
}
