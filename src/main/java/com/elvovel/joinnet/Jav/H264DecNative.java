/*
 * Wraps a native decoder handle that the constructor allocates only when the library loaded. Each
 * call forwards the handle, buffer, offset and size to native code, and returns -1 when the handle
 * is 0. The slice constants are plain static ints, P_SLICE through SI_SLICE as 0 to 4.
 */
package com.elvovel.joinnet.Jav;

import com.elvovel.joinnet.JNNative;

public class H264DecNative
{
	public	int	m_iCodecID;
	static boolean	m_bLibLoaded = false;
	
	public static int P_SLICE = 0;
	public static int B_SLICE = 1;
	public static int I_SLICE = 2;
	public static int SP_SLICE = 3;
	public static int SI_SLICE = 4;

	public H264DecNative() {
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
	 * Passes iWidthHeight through to native code with the stream slice; returns -1 without a
	 * handle.
	 */
	public int FrameType(byte[] EncBitStream, int iEncOfst, int iStreamSize, int[] iWidthHeight)	{
		return	(m_iCodecID == 0 ? -1 : FrameType(m_iCodecID, EncBitStream, iEncOfst, iStreamSize, iWidthHeight));
	}

	/**
	 * Forwards the stream slice with no output image buffer, unlike DecodeFrame.
	 */
	public int DecodeNonFrame(byte[] EncBitStream, int iEncOfst, int iStreamSize)	{
		return	(m_iCodecID == 0 ? -1 : DecodeNonFrame(m_iCodecID, EncBitStream, iEncOfst, iStreamSize));
	}

	/**
	 * Passes the int[] Image buffer to native code with the slice; -1 without a handle.
	 */
	public int DecodeFrame(byte[] EncBitStream, int iEncOfst, int iStreamSize, int[] Image)	{
		return	(m_iCodecID == 0 ? -1 : DecodeFrame(m_iCodecID, EncBitStream, iEncOfst, iStreamSize, Image));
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
	protected native int FrameType(int codecId, byte[] EncBitStream, int iEncOfst, int iStreamSize, int[] iWidthHeight);
	protected native int DecodeNonFrame(int codecId, byte[] EncBitStream, int iEncOfst, int iStreamSize);
	protected native int DecodeFrame(int codecId, byte[] EncBitStream, int iEncOfst, int iStreamSize, int[] Image);
}
