/*
 * Wraps a native codec handle that the constructor allocates only when the library loaded. While
 * the handle is 0, calls return -1 or do nothing. Free releases the handle and zeroes it, so a
 * second call does nothing.
 */
package com.elvovel.joinnet.Jav;

import com.elvovel.joinnet.JNNative;

public class G726Native {
	static boolean	m_bLibLoaded = false;
	/**
	 * Native instance handle; 0 means none is allocated.
	 */
	public	int	m_iCodecID;

	public G726Native() {
		if(m_bLibLoaded)
			m_iCodecID = Alloc();
	}

	public void	Free()	{
		if(m_iCodecID != 0)	{
			Free(m_iCodecID);
			m_iCodecID = 0;
		}
	}
	
	public void Init(int nBits) {
		if(m_iCodecID != 0)
			Init(m_iCodecID, nBits);
	}
	
	public int GetCurrentBits() {
		return (m_iCodecID == 0 ? -1 : GetCurrentBits(m_iCodecID));
	}
	
	public int Decode(byte[] pBitStream, int iOffset, int nFrameSize, short[] Pcm) {
		// Always passes false for the native bConceal flag.
		return	(m_iCodecID == 0 ? -1 : Decode(m_iCodecID, pBitStream, iOffset, nFrameSize, Pcm, false));
	}

	public int Encode(short[] Pcm, int iStartPos, int nSamples, byte[] pBitStream, int iEncOffset) {
		return	(m_iCodecID == 0 ? -1 : Encode(m_iCodecID, Pcm, iStartPos, nSamples, pBitStream, iEncOffset));
	}

	/**
	 * Copies native state from G726 into this codec; skipped when G726 is null or either handle is
	 * 0.
	 */
	public void Copy(G726Native G726) {
		if(m_iCodecID != 0 && G726 != null && G726.m_iCodecID != 0) {
			Copy(m_iCodecID, G726.m_iCodecID);
		}
	}
	
	static {
		try	{
			if(((JNNative.GetCpuFamily() & 1) != 0) &&
				(JNNative.GetCpuFeatures() & 4L) != 0)	{
				System.loadLibrary("Jav_neon");
			} else {
				System.loadLibrary("Jav");
			}
			m_bLibLoaded = true;
		}
		catch(Exception | UnsatisfiedLinkError e)	{}
	}

	native int Alloc();
	native void Free(int codecId);
	native void Init(int codecId, int nBits);
	native int GetCurrentBits(int codecId);
	native int Decode(int codecId, byte[] pBitStream, int iOffset, int nFrameSize, short[] Pcm, boolean bConceal);
	native int Encode(int codecId, short[] Pcm, int iStartPos, int nSamples, byte[] pBitStream, int iEncOffset);
	native void Copy(int dstCodecId, int srcCodecId);
}
