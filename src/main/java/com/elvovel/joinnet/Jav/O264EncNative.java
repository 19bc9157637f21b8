/*
 * Wraps one native encoder instance held as an integer handle, which the constructor allocates
 * only when the shared library loaded. Initialize passes a frame size. SetBitRate, SetFrameRate
 * and ForceIntraFrame tune the same handle, and EncodeFrame writes output into a caller buffer.
 * Each wrapper checks for a zero handle first and then returns -1, returns false or does nothing
 * instead of calling native code. Free zeroes the handle, so every later call takes that path.
 */
package com.elvovel.joinnet.Jav;

import com.elvovel.joinnet.JNNative;
import com.elvovel.joinnet.JNUI.Size;

public class O264EncNative {
	public static int  P_SLICE = 0;
	public static int  B_SLICE = 1;
	public static int  I_SLICE = 2;
	public static int  SP_SLICE = 3;
	public static int  SI_SLICE = 4;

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
			m_bLibLoaded = true;
		} catch (Exception | UnsatisfiedLinkError e) { }
	}

	public O264EncNative () {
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

	/**
	 * Returns -1 without a handle. Otherwise it returns the native result for the raw image,
	 * passed with its dimensions, format code, rotation, bReverse flag and frame type, written
	 * into EncBitStream starting at iEncOfst.
	 */
	public int  EncodeFrame (byte[] Image, int iImageWidth, int iImageHeight, int iImageFormat, int iRotationDegrees, boolean bReverse,
		byte[] EncBitStream, int iEncOfst, int iFrameType) {
		if (m_iCodecID == 0)
			return -1;
		return  EncodeFrame (m_iCodecID, Image, iImageWidth, iImageHeight, iImageFormat, iRotationDegrees, bReverse, EncBitStream, iEncOfst, iFrameType);
	}

	public boolean Initialize (Size szVideo) {
		// Passes 0 as the camera index and uses the Size fields cx and cy as width and height;
		// szVideo must be non-null even though it is read only when a handle exists.
		return (m_iCodecID != 0) ? Initialize (m_iCodecID, 0, szVideo.cx, szVideo.cy) : false;
	}

	public void ForceIntraFrame () {
		if (m_iCodecID != 0) {
			ForceIntraFrame (m_iCodecID);
		}
	}

	public boolean SetBitRate (int iTargetBitRate) {
		return  (m_iCodecID != 0) ? SetBitRate (m_iCodecID, iTargetBitRate) : false;
	}

	public boolean SetFrameRate (float fTargetFrameRate) {
		return  (m_iCodecID != 0) ? SetFrameRate (m_iCodecID, fTargetFrameRate) : false;
	}

	native   int     Alloc ();
	native   void    Free  (int iCodecID);
	native   int     EncodeFrame (int iCodecID, byte[] Image, int iImageWidth, int iImageHeight, int iImageFormat, int iRotationDegrees, boolean bReverse, byte[] EncBitStream, int iEncOfst, int iFrameType);
	native   boolean Initialize  (int iCodecID, int iCameraIdx, int iImageWidth, int iImageHeight);
	native   void    ForceIntraFrame (int iCodecID);
	native   boolean SetBitRate (int iCodecID, int iTargetBitRate);
	native   boolean SetFrameRate (int iCodecID, float fTargetFrameRate);

	public static native boolean IsAvailable ();
}
