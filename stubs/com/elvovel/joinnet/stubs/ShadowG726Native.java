/*
 * Keeps a StubAdpcm per handle, starting at 4 bits; Init acts only for 2 to 5 bits; Decode and
 * Encode give -1 for an unknown handle, else samples decoded or bytes written.
 */
package com.elvovel.joinnet.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.elvovel.joinnet.Jav.G726Native;

/**
 * Stands in for the native G.726 codec (G726Native of the Jav library): a format of its own,
 * StubAdpcm at 2 to 5 bits a sample, packed MSB first, with the coder state kept across calls.
 */
@Implements(value = G726Native.class, isInAndroidSdk = false)
public class ShadowG726Native
{
	@Implementation
	protected int Alloc()
	{
		return StubHandles.Put(new StubAdpcm(4));
	}

	@Implementation
	protected void Free(int codecId)
	{
		StubHandles.Remove(codecId);
	}

	@Implementation
	protected void Init(int codecId, int nBits)
	{
		StubAdpcm Codec = StubHandles.Get(codecId);
		if(Codec != null && nBits >= 2 && nBits <= 5)
			Codec.CopyFrom(new StubAdpcm(nBits));
	}

	@Implementation
	protected int GetCurrentBits(int codecId)
	{
		StubAdpcm Codec = StubHandles.Get(codecId);
		return Codec == null ? -1 : Codec.m_iBits;
	}

	@Implementation
	protected int Decode(int codecId, byte[] pBitStream, int iOffset, int nFrameSize, short[] Pcm, boolean bConceal)
	{
		StubAdpcm Codec = StubHandles.Get(codecId);
		if(Codec == null)
			return -1;
		int n = Math.min(nFrameSize * 8 / Codec.m_iBits, Pcm.length);
		for(int i = 0; i < n; ++i)
			Pcm[i] = (short)Codec.Decode(StubAdpcm.GetBits(pBitStream, iOffset, i * Codec.m_iBits, Codec.m_iBits));
		return n;
	}

	@Implementation
	protected int Encode(int codecId, short[] Pcm, int iStartPos, int nSamples, byte[] pBitStream, int iEncOffset)
	{
		StubAdpcm Codec = StubHandles.Get(codecId);
		if(Codec == null)
			return -1;
		for(int i = 0; i < nSamples; ++i)
			StubAdpcm.PutBits(pBitStream, iEncOffset, i * Codec.m_iBits, Codec.m_iBits, Codec.Encode(Pcm[iStartPos + i]));
		return (nSamples * Codec.m_iBits + 7) / 8;
	}

	@Implementation
	protected void Copy(int dstCodecId, int srcCodecId)
	{
		StubAdpcm Dst = StubHandles.Get(dstCodecId), Src = StubHandles.Get(srcCodecId);
		if(Dst != null && Src != null)
			Dst.CopyFrom(Src);
	}
}
