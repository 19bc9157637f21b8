package com.elvovel.joinnet.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.elvovel.joinnet.Jav.H264EncNative;

/**
 * Stands in for the native software H.264 encoder (H264EncNative of the Jav library): hands the
 * frames on to jcodec's H.264 encoder (StubH264), at jcodec's own quantizer.
 */
@Implements(value = H264EncNative.class, isInAndroidSdk = false)
public class ShadowH264EncNative
{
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
	protected boolean Init(int iCodecID, int iWidth, int iHeight)
	{
		StubH264.Encoder Enc = StubHandles.Get(iCodecID);
		if(Enc == null || iWidth <= 0 || iHeight <= 0)
			return false;
		Enc.Init(iWidth, iHeight);
		return true;
	}

	@Implementation
	protected void SetSearchRange(int iCodecID, int iSearchRange)
	{
	}

	@Implementation
	protected int EncodeFrame(int iCodecID, byte[] Image, int iWidth, int iHeight, int iImageFormat, int iRotationDegrees, boolean bReverse, byte[] EncBitStream, int iEncOfst, int iFrameType, int iQP)
	{
		StubH264.Encoder Enc = StubHandles.Get(iCodecID);
		return Enc == null ? -1 : Enc.Encode(Image, iWidth, iHeight, iImageFormat, iRotationDegrees, bReverse, EncBitStream, iEncOfst, iFrameType == H264EncNative.I_SLICE);
	}
}
