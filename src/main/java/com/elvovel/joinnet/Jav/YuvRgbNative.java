/*
 * Loads the native Jav library, choosing the NEON build when the CPU check passes, and exposes
 * static native converters from YUV and NV12 byte buffers into 32-bit RGB int arrays.
 */
package com.elvovel.joinnet.Jav;

import com.elvovel.joinnet.JNNative;

public class YuvRgbNative {
	static boolean m_bLibLoaded = false;
	static {
		try {
			// ARM CPU with NEON support
			if ((JNNative.GetCpuFamily() & 1) != 0 &&
				(JNNative.GetCpuFeatures() & 4L) != 0)
				System.loadLibrary("Jav_neon");
			else
				System.loadLibrary("Jav");
			m_bLibLoaded = true;
		} catch (Exception | UnsatisfiedLinkError e) { }
	}

	public static native int  ConvertYUVToRGB32 (byte[] YuvBits, int width, int height, int col, int[] RGBA);
	public static native int  ConvertNV12ToRGB32 (byte[] YuvBits, int width, int height, int col, int[] RGBA);
}
