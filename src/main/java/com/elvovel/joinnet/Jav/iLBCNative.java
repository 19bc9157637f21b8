/*
 * Wraps one native speech codec instance held as an integer handle. The two-argument constructor
 * allocates and initializes it in one step, while the no-argument one only allocates it and needs
 * a later Init. Encode and Decode work on that handle and return -1 when none exists. Copy passes
 * another instance's handle to native code as the source argument.
 */
package com.elvovel.joinnet.Jav;

import com.elvovel.joinnet.JNNative;

public class iLBCNative {
    public static final int FRAME_LEN = 240;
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

	public iLBCNative (int iMode, int iUserEnhancer) {
		if (m_bLibLoaded) {
			m_iCodecID = Alloc();
			Init (iMode, iUserEnhancer);
		}
	}

	public iLBCNative () {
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

	native   int  Alloc ();
	native   void Free  (int iCodecID);
	native   void Init  (int iCodecID, int iMode, int iUserEnhancer);
	native   int  Decode (int iCodecID, byte[] pBitStream, int iOffset, short[] Audio, int iAudioOfst, int iMode, boolean bLoss);
	native   int  Encode (int iCodecID, short[] Audio, int iStartPos, byte[] pBitStream, int iOffset);
	native   void Copy (int iCodecID, int iSrcCodecID);

	public void Init (int iMode, int iUserEnhancer) {
		if (m_iCodecID != 0) {
			Init (m_iCodecID, iMode, iUserEnhancer);
		}
	}

	public int  Decode (byte[] pBitStream, int iOffset, short[] Audio, int iAudioOfst, int iMode) {
		if (m_iCodecID == 0)
			return -1;
		// The loss flag is always passed as false here.
		return  Decode (m_iCodecID, pBitStream, iOffset, Audio, iAudioOfst, iMode, false);
	}

	public int  Encode (short[] Audio, int iStartPos, byte[] pBitStream, int iOffset) {
		if (m_iCodecID == 0)
			return -1;
		return  Encode (m_iCodecID, Audio, iStartPos, pBitStream, iOffset);
	}

	public void Copy (iLBCNative iLBC) {
		// Does nothing unless both handles exist, so copying into or from a freed or unallocated
		// instance is silently skipped.
		if (m_iCodecID != 0 && iLBC != null && iLBC.m_iCodecID != 0)
			Copy (m_iCodecID, iLBC.m_iCodecID);
	}
}
