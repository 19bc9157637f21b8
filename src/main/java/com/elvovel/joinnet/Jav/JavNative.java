/*
 * Loads the native Jav library once, choosing the NEON build when the CPU check passes, and
 * exposes static native entry points for initialization and for resampling 16-bit audio between
 * two rates.
 */
package com.elvovel.joinnet.Jav;

import com.elvovel.joinnet.JNNative;

public class JavNative {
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

	public static native int  Init();
	public static native int  AudioResample (int iInSamplingRate, int iOutSamplingRate, short[] InAudio,
	  int iInSamples, int iOutSamples, short OutAudio[]);
}
