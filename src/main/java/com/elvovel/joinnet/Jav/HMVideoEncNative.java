/*
 * Wraps a native layered video encoder handle allocated only when the library loaded. SetMode,
 * SetBaseLayer, SetLayer and EnableInterFrame configure it before EncodeFrame runs. With no
 * handle, the boolean calls return false, EncodeFrame returns 0 and the void calls do nothing.
 */
package com.elvovel.joinnet.Jav;

import com.elvovel.joinnet.JNNative;

public class HMVideoEncNative {
	static boolean	m_bLibLoaded = false;
	public	int	m_iCodecID;

	public HMVideoEncNative()	{
		if(m_bLibLoaded)
			m_iCodecID = Alloc();
	}

	public void	Free()	{
		if(m_iCodecID != 0)	{
			Free(m_iCodecID);
			m_iCodecID = 0;
		}
	}
	
	/**
	 * The char is cast to byte, so only its low 8 bits reach native code: chars up to 255 pass
	 * unchanged, and higher bits are dropped.
	 */
	public boolean SetMode(char cMode, int nVal, int nParam1, int nParam2)	{
		return	(m_iCodecID == 0 ? false : SetMode(m_iCodecID, (byte)cMode, nVal, nParam1, nParam2));
	}
	
	/**
	 * Rotation and reverse come before image format here, the reverse of H264EncNative; iLayer
	 * selects the layer and bFullSearch is passed through.
	 */
	public int EncodeFrame(byte[] pImage, int iCapWidth, int iCapHeight, int iRotationDegrees, boolean bReverse, int iImageFormat, byte[] pEncBitStream, int iEncOfst, int nPicType, int nQP, int iLayer, boolean bFullSearch)	{
		return	(m_iCodecID == 0 ? 0 : EncodeFrame(m_iCodecID, pImage, iCapWidth, iCapHeight, iRotationDegrees, bReverse, iImageFormat, pEncBitStream, iEncOfst, nPicType, nQP, iLayer, bFullSearch));
	}
	
	public void EnableInterFrame(boolean bEnable)	{
		if(m_iCodecID != 0)
			EnableInterFrame(m_iCodecID, bEnable);
	}

	public boolean SetBaseLayer(int iWidth, int iHeight)	{
		return	(m_iCodecID == 0 ? false : SetBaseLayer(m_iCodecID, iWidth, iHeight));
	}

	/**
	 * Returns false without a handle; otherwise the native result for nLayer and the Size flag.
	 */
	public boolean SetLayer(int nLayer, boolean Size)	{
		return	(m_iCodecID == 0 ? false : SetLayer(m_iCodecID, nLayer, Size));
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

    protected native int Alloc();
	protected native void Free(int codecId);
	protected native boolean SetMode(int codecId, byte cMode, int nVal, int nParam1, int nParam2);
	protected native int EncodeFrame(int codecId, byte[] pImage, int iCapWidth, int iCapHeight, int iRotationDegrees, boolean bReverse, int iImageFormat, byte[] pEncBitStream, int iEncOfst, int nPicType, int nQP, int iLayer, boolean bFullSearch);
	protected native void EnableInterFrame(int codecId, boolean bEnable);
	protected native boolean SetBaseLayer(int codecId, int iWidth, int iHeight);
	protected native boolean SetLayer(int codecId, int nLayer, boolean Size);
}
