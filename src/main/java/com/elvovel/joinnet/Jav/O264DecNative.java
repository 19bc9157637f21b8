/*
 * Wraps one native decoder instance that is held as an integer handle and fills an int image array
 * from an encoded byte stream. The constructor allocates the handle only when the shared library
 * loaded. The public methods call native code only while the handle is nonzero. Free releases the
 * handle and zeroes it, so later calls return false. Exceptions from the native calls are reported
 * through JNLog and turned into a false result.
 */
package com.elvovel.joinnet.Jav;

import com.elvovel.joinnet.JNNative;
import com.elvovel.joinnet.JNUI.JNLog;

public class O264DecNative {
	/**
	 * Native handle; zero means none was allocated or it has already been freed.
	 */
	public int m_iCodecID;
	static boolean m_bLibLoaded = false;
	static {
		try {
			// ARM CPU with NEON support
			if ((JNNative.GetCpuFamily() & 1) != 0 &&
				(JNNative.GetCpuFeatures() & 4L) != 0)
				System.loadLibrary("Jav_neon");
			else
				System.loadLibrary("Jav");
			// Stays false if loading throws, and then no instance ever gets a handle.
			m_bLibLoaded = true;
		} catch (Exception | UnsatisfiedLinkError e) { }
	}

	public O264DecNative () {
		if (m_bLibLoaded) {
			m_iCodecID = Alloc();
		}
	}

	public void Free() {
		if (m_iCodecID != 0) {
			Free(m_iCodecID);
			m_iCodecID = 0;
		}
	}

	native  int  Alloc ();
	native  void Free  (int iCodecID);
	native  boolean DecodeFrame (int iCodecID, byte[] EncBitStream, int iEncOfst, int iStreamSize, int[] Image, int[] iWidthHeight);
	native  boolean GetLastDecodeFrame (int iCodecID, int[] Image);
	native  boolean Initialize (int iCodecID);

	public boolean DecodeFrame (byte[] EncBitStream, int iEncOfst, int iStreamSize, int[] Image, int[] iWidthHeight) {
		try {
			if (m_iCodecID == 0)
				return false;
			return DecodeFrame (m_iCodecID, EncBitStream, iEncOfst, iStreamSize, Image, iWidthHeight);
		} catch (Exception e) {
			JNLog.ReportException (e, "O264DecNative::DecodeFrame()");
		}
		return false;
	}

	public boolean GetLastDecodeFrame (int[] Image) {
		try {
			if (m_iCodecID != 0)
				return  GetLastDecodeFrame (m_iCodecID, Image);
		} catch (Exception e) {
			JNLog.ReportException (e, "O264DecNative::GetLastDecodeFrame()");
		}
		return false;
	}

	public boolean Initialize () {
		try {
			if (m_iCodecID != 0)
				return  Initialize (m_iCodecID);
		} catch (Exception e) {
			JNLog.ReportException (e, "O264DecNative::Initialize()");
		}
		return false;
	}

	public static native boolean IsAvailable ();
}
