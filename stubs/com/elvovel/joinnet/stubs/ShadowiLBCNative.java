package com.elvovel.joinnet.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.elvovel.joinnet.Jav.iLBCNative;

/**
 * Stands in for the native iLBC codec (iLBCNative of the Jav library): a format of its own with
 * iLBC's frame sizes (30 ms mode: 240 samples in 50 bytes; 20 ms: 160 in 38). A frame holds the
 * coder's prediction and step (2 bytes each, so every frame decodes alone), then StubAdpcm codes
 * of 3 bits for each pair of samples; the decoder interpolates the pairs back.
 */
@Implements(value = iLBCNative.class, isInAndroidSdk = false)
public class ShadowiLBCNative
{
	static class Codec
	{
		int m_iMode = 30;
		StubAdpcm m_Adpcm = new StubAdpcm(3);
	}

	@Implementation
	protected int Alloc()
	{
		return StubHandles.Put(new Codec());
	}

	@Implementation
	protected void Free(int iCodecID)
	{
		StubHandles.Remove(iCodecID);
	}

	@Implementation
	protected void Init(int iCodecID, int iMode, int iUserEnhancer)
	{
		Codec C = StubHandles.Get(iCodecID);
		if(C != null && (iMode == 20 || iMode == 30))
			C.m_iMode = iMode;
	}

	@Implementation
	protected int Encode(int iCodecID, short[] Audio, int iStartPos, byte[] pBitStream, int iOffset)
	{
		Codec C = StubHandles.Get(iCodecID);
		if(C == null)
			return -1;
		int nBytes = C.m_iMode == 30 ? 50 : 38;
		java.util.Arrays.fill(pBitStream, iOffset, iOffset + nBytes, (byte)0);
		StubAdpcm.PutBits(pBitStream, iOffset, 0, 16, C.m_Adpcm.m_iPred);
		StubAdpcm.PutBits(pBitStream, iOffset, 16, 16, C.m_Adpcm.m_iStep);
		for(int k = 0; k < C.m_iMode * 4; ++k)
			StubAdpcm.PutBits(pBitStream, iOffset, 32 + k * 3, 3, C.m_Adpcm.Encode((Audio[iStartPos + 2 * k] + Audio[iStartPos + 2 * k + 1]) / 2));
		return nBytes;
	}

	@Implementation
	protected int Decode(int iCodecID, byte[] pBitStream, int iOffset, short[] Audio, int iAudioOfst, int iMode, boolean bLoss)
	{
		Codec C = StubHandles.Get(iCodecID);
		if(C == null)
			return -1;
		StubAdpcm Adpcm = new StubAdpcm(3);
		Adpcm.m_iPred = (short)StubAdpcm.GetBits(pBitStream, iOffset, 0, 16);
		Adpcm.m_iStep = Math.max(StubAdpcm.MIN_STEP, Math.min(StubAdpcm.MAX_STEP, StubAdpcm.GetBits(pBitStream, iOffset, 16, 16)));
		int iPrev = Adpcm.m_iPred;
		for(int k = 0; k < C.m_iMode * 4; ++k) {
			int iCur = Adpcm.Decode(StubAdpcm.GetBits(pBitStream, iOffset, 32 + k * 3, 3));
			Audio[iAudioOfst + 2 * k] = (short)((iPrev + iCur) / 2);
			Audio[iAudioOfst + 2 * k + 1] = (short)iCur;
			iPrev = iCur;
		}
		return C.m_iMode * 8;
	}

	@Implementation
	protected void Copy(int iCodecID, int iSrcCodecID)
	{
		Codec Dst = StubHandles.Get(iCodecID), Src = StubHandles.Get(iSrcCodecID);
		if(Dst != null && Src != null) {
			Dst.m_iMode = Src.m_iMode;
			Dst.m_Adpcm.CopyFrom(Src.m_Adpcm);
		}
	}
}
