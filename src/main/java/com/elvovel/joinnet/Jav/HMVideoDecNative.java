/*
 * Wraps a native video decoder handle allocated only when the library loaded. FrameType and
 * DecodeFrame forward the handle plus their arrays to native code and return -1 while the handle
 * is 0.
 */
package com.elvovel.joinnet.Jav;

import com.elvovel.joinnet.JNNative;

public class HMVideoDecNative
{
	public	int	m_iCodecID;
	static boolean	m_bLibLoaded = false;
	
	public HMVideoDecNative()	{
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
	 * bUpdate and the iLayer, TR and iWidthHeight arrays are passed through unchanged to native
	 * code.
	 */
	public int FrameType(byte[] EncBitStream, int iEncOfst, int iStreamSize, boolean bUpdate, int[] iLayer, byte[] TR, int[] iWidthHeight)	{
		return	(m_iCodecID == 0 ? -1 : FrameType(m_iCodecID, EncBitStream, iEncOfst, iStreamSize, bUpdate, iLayer, TR, iWidthHeight));
	}
	
	/**
	 * bIgnoreFrameLoss and the Image buffer are handed to native code as given.
	 */
	public int DecodeFrame(byte[] EncBitStream, int iEncOfst, int iStreamSize, boolean bIgnoreFrameLoss, int[] Image)	{
		return	(m_iCodecID == 0 ? -1 : DecodeFrame(m_iCodecID, EncBitStream, iEncOfst, iStreamSize, bIgnoreFrameLoss, Image));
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
	protected native int FrameType(int codecId, byte[] EncBitStream, int iEncOfst, int iStreamSize, boolean bUpdate, int[] iLayer, byte[] TR, int[] iWidthHeight);
	protected native int DecodeFrame(int codecId, byte[] EncBitStream, int iEncOfst, int iStreamSize, boolean bIgnoreFrameLoss, int[] Image);
}
