/*
 * Keeps one StubH264.Encoder for each handle in StubHandles. EncodeFrame writes nothing until
 * Initialize has set a size. EncodeFrame gives -1 for an unknown handle. I_SLICE or a pending
 * ForceIntraFrame starts a fresh jcodec encoder, and with it a key frame.
 */
package com.elvovel.joinnet.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.elvovel.joinnet.Jav.H264EncNative;
import com.elvovel.joinnet.Jav.O264EncNative;

/**
 * Stands in for the native OpenH264 encoder (O264EncNative of the Jav library): converts the
 * camera frame to the encoded size and hands it to jcodec's H.264 encoder (StubH264).
 */
@Implements(value = O264EncNative.class, isInAndroidSdk = false)
public class ShadowO264EncNative
{
	@Implementation
	protected static boolean IsAvailable()
	{
		return true;
	}

	@Implementation
	protected int Alloc()
	{
		return StubHandles.Put(new StubH264.Encoder());
	}

	@Implementation
	protected void Free(int iCodecID)
	{
		StubHandles.Remove(iCodecID);
	}

	@Implementation
	protected boolean Initialize(int iCodecID, int iCameraIdx, int iImageWidth, int iImageHeight)
	{
		StubH264.Encoder Enc = StubHandles.Get(iCodecID);
		if(Enc == null || iImageWidth <= 0 || iImageHeight <= 0)
			return false;
		Enc.Init(iImageWidth, iImageHeight);
		return true;
	}

	@Implementation
	protected int EncodeFrame(int iCodecID, byte[] Image, int iImageWidth, int iImageHeight, int iImageFormat, int iRotationDegrees, boolean bReverse, byte[] EncBitStream, int iEncOfst, int iFrameType)
	{
		StubH264.Encoder Enc = StubHandles.Get(iCodecID);
		return Enc == null ? -1 : Enc.Encode(Image, iImageWidth, iImageHeight, iImageFormat, iRotationDegrees, bReverse, EncBitStream, iEncOfst, iFrameType == H264EncNative.I_SLICE);
	}

	@Implementation
	protected void ForceIntraFrame(int iCodecID)
	{
		StubH264.Encoder Enc = StubHandles.Get(iCodecID);
		if(Enc != null)
			Enc.m_bForceIntra = true;
	}

	@Implementation
	protected boolean SetBitRate(int iCodecID, int iTargetBitRate)
	{
		StubH264.Encoder Enc = StubHandles.Get(iCodecID);
		if(Enc == null || iTargetBitRate <= 0)
			return false;
		Enc.SetRates(iTargetBitRate, Enc.m_fFrameRate);
		return true;
	}

	@Implementation
	protected boolean SetFrameRate(int iCodecID, float fTargetFrameRate)
	{
		StubH264.Encoder Enc = StubHandles.Get(iCodecID);
		if(Enc == null || fTargetFrameRate <= 0)
			return false;
		Enc.SetRates(Enc.m_iBitRate, fTargetFrameRate);
		return true;
	}
}
