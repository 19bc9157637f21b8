/*
 * Wraps a native encoder handle that the constructor allocates only when the library loaded. Init,
 * SetSearchRange and EncodeFrame each forward the handle. With no handle, EncodeFrame returns -1,
 * Init returns false and SetSearchRange does nothing. The slice constants mirror the decoder's
 * values 0 to 4.
 */
package com.elvovel.joinnet.Jav;

import com.elvovel.joinnet.JNNative;

public class H264EncNative {
	static boolean	m_bLibLoaded = false;
	public	int	m_iCodecID;
	
	public static int P_SLICE = 0;
	public static int B_SLICE = 1;
	public static int I_SLICE = 2;
	public static int SP_SLICE = 3;
	public static int SI_SLICE = 4;

	public H264EncNative()	{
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
	 * Argument order matters: image format comes before rotation and reverse here, unlike
	 * HMVideoEncNative.EncodeFrame.
	 */
	public int EncodeFrame(byte[] Image, int iWidth, int iHeight, int iImageFormat, int iRotationDegrees, boolean bReverse, byte[] EncBitStream, int iEncOfst, int iFrameType, int iQP) {
		return (m_iCodecID == 0 ? -1 : EncodeFrame(m_iCodecID, Image, iWidth, iHeight, iImageFormat, iRotationDegrees, bReverse, EncBitStream, iEncOfst, iFrameType, iQP));
	}
	
	/**
	 * Returns false when no handle exists, otherwise the native result for the given size.
	 */
	public boolean Init(int iWidth, int iHeight)	{
		return	(m_iCodecID == 0 ? false : Init(m_iCodecID, iWidth, iHeight));
	}

	public void SetSearchRange(int iSearchRange)	{
		if(m_iCodecID != 0)
			SetSearchRange(m_iCodecID, iSearchRange);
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
	native void SetSearchRange(int codecId, int iSearchRange);
	protected native void Free(int codecId);
	native boolean Init(int codecId, int iWidth, int iHeight);
	native int EncodeFrame(int codecId, byte[] Image, int iWidth, int iHeight, int iImageFormat, int iRotationDegrees, boolean bReverse, byte[] EncBitStream, int iEncOfst, int iFrameType, int iQP);
}
