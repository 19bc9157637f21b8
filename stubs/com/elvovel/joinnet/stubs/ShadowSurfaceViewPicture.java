package com.elvovel.joinnet.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stands in for the window system's part in showing a SurfaceView's surface: the picture a
 * producer drew last into it (the camera's preview frame, MediaDevices) shows in the view's place,
 * stretched to it, when the window is drawn (e.g. a screenshot).
 */
@Implements(SurfaceView.class)
public class ShadowSurfaceViewPicture extends ShadowSurfaceView
{
	static SurfaceHolder g_Holder;
	static Bitmap g_Picture;

	/** The picture drawn into the holder's surface; null for none. */
	public static synchronized void Show(SurfaceHolder Holder, Bitmap Picture)
	{
		g_Holder = Holder;
		g_Picture = Picture;
	}

	static synchronized Bitmap Picture(SurfaceHolder Holder)
	{
		return Holder == g_Holder ? g_Picture : null;
	}

	@Implementation
	protected void dispatchDraw(Canvas canvas)
	{
		reflector(SurfaceViewReflector.class, realView).dispatchDraw(canvas);
		Bitmap Picture = Picture(getFakeSurfaceHolder());
		// On a device, drawing the window into a canvas shows none of a SurfaceView's surface,
		// which is composited apart from the window; here the picture is drawn in.
		if(Picture != null)
			canvas.drawBitmap(Picture, null, new Rect(0, 0, realView.getWidth(), realView.getHeight()), null);
	}

	@ForType(SurfaceView.class)
	interface SurfaceViewReflector
	{
		@Direct
		void dispatchDraw(Canvas canvas);
	}
}
