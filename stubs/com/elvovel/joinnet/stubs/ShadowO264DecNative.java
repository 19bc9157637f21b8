/*
 * Keeps one jcodec-backed StubH264.Decoder for each handle in StubHandles. DecodeFrame fills the
 * size only after a frame decodes. GetLastDecodeFrame copies back the last decoded ARGB frame.
 */
package com.elvovel.joinnet.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.elvovel.joinnet.Jav.O264DecNative;

/**
 * Stands in for the native OpenH264 decoder (O264DecNative of the Jav library): decodes the
 * whole payload (SPS and PPS included) with jcodec's H.264 decoder (StubH264) into ARGB.
 */
@Implements(value = O264DecNative.class, isInAndroidSdk = false)
public class ShadowO264DecNative
{
	@Implementation
	protected static boolean IsAvailable()
	{
		return true;
	}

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
	protected boolean Initialize(int iCodecID)
	{
		return StubHandles.Get(iCodecID) != null;
	}

	@Implementation
	protected boolean DecodeFrame(int iCodecID, byte[] EncBitStream, int iEncOfst, int iStreamSize, int[] Image, int[] iWidthHeight)
	{
		StubH264.Decoder Dec = StubHandles.Get(iCodecID);
		if(Dec == null || !Dec.Decode(EncBitStream, iEncOfst, iStreamSize, Image))
			return false;
		if(iWidthHeight != null)
			Dec.SliceType(EncBitStream, iEncOfst, iStreamSize, iWidthHeight);
		return true;
	}

	@Implementation
	protected boolean GetLastDecodeFrame(int iCodecID, int[] Image)
	{
		StubH264.Decoder Dec = StubHandles.Get(iCodecID);
		if(Dec == null || Dec.m_Last == null)
			return false;
		System.arraycopy(Dec.m_Last, 0, Image, 0, Math.min(Image.length, Dec.m_Last.length));
		return true;
	}
}
