/*
 * Wraps a native audio codec handle allocated with four flags only when the library loaded. With
 * no handle, Coder and Decod return 0 rather than -1, and Init and Copy do nothing. FRAME_LEN is
 * fixed at 240.
 */
package com.elvovel.joinnet.Jav;

import com.elvovel.joinnet.JNNative;

public class HMAudioNative {
	static boolean	m_bLibLoaded = false;
	public final static int FRAME_LEN = 240;
	public int m_iCodecID;

	public HMAudioNative(boolean bRate63, boolean bUsePf, boolean bUseHp, boolean bUseVx)	{
		if(m_bLibLoaded)
			m_iCodecID = Alloc(bRate63, bUsePf, bUseHp, bUseVx);
	}

	public void	Free()	{
		if(m_iCodecID != 0)	{
			Free(m_iCodecID);
			m_iCodecID = 0;
		}
	}
	
	/**
	 * Re-applies the four flags to an existing handle instead of allocating a new one.
	 */
	public void Init(boolean bRate63, boolean bUsePf, boolean bUseHp, boolean bUseVx)	{
		if(m_iCodecID != 0)
			Init(m_iCodecID, bRate63, bUsePf, bUseHp, bUseVx);
	}
	
	public int Coder(short[] Audio, int iStartPos, byte[] Vout, int iVout)	{
		// Always passes true for the native bCoderLocal flag.
		return	(m_iCodecID == 0 ? 0 : Coder(m_iCodecID, Audio, iStartPos, Vout, iVout, true));
	}
	
	public int Decod(byte[] Vinp, int iVinp, short[] Audio, int iAudioPos, short Crc)	{
		// Always passes false for the native bDtxDec flag.
		return	(m_iCodecID == 0 ? 0 : Decod(m_iCodecID, Vinp, iVinp, Audio, iAudioPos, Crc, false));
	}

	/**
	 * Copies native state from HMAudio into this codec; skipped when HMAudio is null or either
	 * handle is 0.
	 */
	public void Copy(HMAudioNative HMAudio) {
		if(m_iCodecID != 0 && HMAudio != null && HMAudio.m_iCodecID != 0) {
			Copy(m_iCodecID, HMAudio.m_iCodecID);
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

    protected native int Alloc(boolean bRate63, boolean bUsePf, boolean bUseHp, boolean bUseVx);
	protected native void Free(int codecId);
	protected native void Init(int codecId, boolean bRate63, boolean bUsePf, boolean bUseHp, boolean bUseVx);
	protected native int Coder(int codecId, short[] Audio, int iStartPos, byte[] Vout, int iVout, boolean bCoderLocal);
	protected native int Decod(int codecId, byte[] Vinp, int iVinp, short[] Audio, int iAudioPos, short Crc, boolean bDtxDec);
	native void Copy(int dstCodecId, int srcCodecId);
}
