/*
 * Decodes bytes through a table built at class load and encodes samples by bit arithmetic, each
 * call stopping where its output array ends.
 */
package com.elvovel.joinnet.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.elvovel.joinnet.Jav.G711Native;

/**
 * Stands in for the native G.711 codec (G711Native of the Jav library): the standard mu-law
 * table, one byte a sample.
 */
@Implements(value = G711Native.class, isInAndroidSdk = false)
public class ShadowG711Native
{
	static final short[] g_Ulaw = new short[256];
	static {
		for(int i = 0; i < 256; ++i) {
			int u = ~i & 0xFF;
			int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
			g_Ulaw[i] = (short)((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
		}
	}

	static byte LinearToUlaw(int iPcm)
	{
		int iSign = (iPcm >> 8) & 0x80;
		if(iSign != 0)
			iPcm = -iPcm;
		iPcm = Math.min(iPcm, 32635) + 0x84;
		int iExp = 7;
		for(int iMask = 0x4000; (iPcm & iMask) == 0 && iExp > 0; --iExp, iMask >>= 1)
			;
		return (byte)~(iSign | iExp << 4 | ((iPcm >> (iExp + 3)) & 0x0F));
	}

	@Implementation
	protected static int Decode(byte[] pBitStream, int iOffset, int nFrameSize, short[] Pcm)
	{
		int n = Math.min(nFrameSize, Pcm.length);
		for(int i = 0; i < n; ++i)
			Pcm[i] = g_Ulaw[pBitStream[iOffset + i] & 0xFF];
		return n;
	}

	@Implementation
	protected static int Encode(short[] Pcm, int iStartPos, int nSamples, byte[] pBitStream, int iEncOffset)
	{
		int n = Math.min(nSamples, pBitStream.length - iEncOffset);
		for(int i = 0; i < n; ++i)
			pBitStream[iEncOffset + i] = LinearToUlaw(Pcm[iStartPos + i]);
		return n;
	}
}
