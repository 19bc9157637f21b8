package com.elvovel.joinnet.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.elvovel.joinnet.Jav.H264DecNative;

/**
 * Stands in for the native software H.264 decoder and slice parser (H264DecNative of the Jav
 * library): reads NAL units and slice headers itself and decodes with jcodec (StubH264).
 */
@Implements(value = H264DecNative.class, isInAndroidSdk = false)
public class ShadowH264DecNative
{
	@Implementation
	protected int Alloc()
	{
		return StubHandles.Put(new StubH264.Decoder());
	}

	@Implementation
	protected void Free(int iCodecID)
	{
		StubHandles.Remove(iCodecID);
	}

	@Implementation
	protected int FrameType(int iCodecID, byte[] EncBitStream, int iEncOfst, int iStreamSize, int[] iWidthHeight)
	{
		StubH264.Decoder Dec = StubHandles.Get(iCodecID);
		return Dec == null ? -1 : Dec.SliceType(EncBitStream, iEncOfst, iStreamSize, iWidthHeight);
	}

	@Implementation
	protected int DecodeNonFrame(int iCodecID, byte[] EncBitStream, int iEncOfst, int iStreamSize)
	{
		StubH264.Decoder Dec = StubHandles.Get(iCodecID);
		return Dec == null ? -1 : Dec.NonSlice(EncBitStream, iEncOfst, iStreamSize);
	}

	@Implementation
	protected int DecodeFrame(int iCodecID, byte[] EncBitStream, int iEncOfst, int iStreamSize, int[] Image)
	{
		StubH264.Decoder Dec = StubHandles.Get(iCodecID);
		return (Dec != null && Dec.Decode(EncBitStream, iEncOfst, iStreamSize, Image)) ? iStreamSize : 0;
	}
}
