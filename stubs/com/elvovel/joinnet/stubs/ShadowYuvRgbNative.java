package com.elvovel.joinnet.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.elvovel.joinnet.Jav.YuvRgbNative;

/**
 * Stands in for the native YUV to RGB conversions (YuvRgbNative of the Jav library): I420 or
 * NV12 of the given stride to opaque ARGB (StubPicture). Returns the pixels written.
 */
@Implements(value = YuvRgbNative.class, isInAndroidSdk = false)
public class ShadowYuvRgbNative
{
	@Implementation
	protected static int ConvertYUVToRGB32(byte[] YuvBits, int width, int height, int col, int[] RGBA)
	{
		StubPicture.I420ToArgb(YuvBits, width, height, col, RGBA);
		return width * height;
	}

	@Implementation
	protected static int ConvertNV12ToRGB32(byte[] YuvBits, int width, int height, int col, int[] RGBA)
	{
		StubPicture.Nv12ToArgb(YuvBits, width, height, col, RGBA);
		return width * height;
	}
}
