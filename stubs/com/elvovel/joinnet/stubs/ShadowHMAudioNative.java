package com.elvovel.joinnet.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.elvovel.joinnet.Jav.HMAudioNative;

/**
 * Stands in for the native HM audio codec (HMAudioNative of the Jav library): a format of its
 * own with the frame sizes the callers expect. A frame of 240 samples takes 192 bits (the higher
 * rate) or 160: 2 bits of frame type (0 high, 1 low, 2 a 32-bit silence frame), 10 bits of the
 * coder's prediction (>> 6) to resynchronise, then StubAdpcm codes of 3 (high) or 2 (low) bits
 * for each group of four samples; the decoder interpolates the groups back.
 */
@Implements(value = HMAudioNative.class, isInAndroidSdk = false)
public class ShadowHMAudioNative
{
	static final int GROUPS = HMAudioNative.FRAME_LEN / 4;

	static class Codec
	{
		boolean m_bRate63;
		StubAdpcm m_Adpcm = new StubAdpcm(3);
	}

	@Implementation
	protected int Alloc(boolean bRate63, boolean bUsePf, boolean bUseHp, boolean bUseVx)
	{
		Codec C = new Codec();
		C.m_bRate63 = bRate63;
		return StubHandles.Put(C);
	}

	@Implementation
	protected void Free(int codecId)
	{
		StubHandles.Remove(codecId);
	}

	@Implementation
	protected void Init(int codecId, boolean bRate63, boolean bUsePf, boolean bUseHp, boolean bUseVx)
	{
		Codec C = StubHandles.Get(codecId);
		if(C != null) {
			C.m_bRate63 = bRate63;
			C.m_Adpcm = new StubAdpcm(3);
		}
	}

	@Implementation
	protected int Coder(int codecId, short[] Audio, int iStartPos, byte[] Vout, int iVout, boolean bCoderLocal)
	{
		Codec C = StubHandles.Get(codecId);
		if(C == null)
			return 0;
		int iSync = Math.max(-512, Math.min(511, C.m_Adpcm.m_iPred >> 6));
		C.m_Adpcm.m_iPred = iSync << 6;
		C.m_Adpcm.m_iBits = C.m_bRate63 ? 3 : 2;
		int nBits = C.m_bRate63 ? 192 : 160;
		java.util.Arrays.fill(Vout, iVout, iVout + nBits / 8, (byte)0);
		StubAdpcm.PutBits(Vout, iVout, 0, 2, C.m_bRate63 ? 0 : 1);
		StubAdpcm.PutBits(Vout, iVout, 2, 10, iSync);
		for(int k = 0; k < GROUPS; ++k) {
			int i = iStartPos + 4 * k;
			int iCode = C.m_Adpcm.Encode((Audio[i] + Audio[i + 1] + Audio[i + 2] + Audio[i + 3]) / 4);
			StubAdpcm.PutBits(Vout, iVout, 12 + k * C.m_Adpcm.m_iBits, C.m_Adpcm.m_iBits, iCode);
		}
		return nBits;
	}

	@Implementation
	protected int Decod(int codecId, byte[] Vinp, int iVinp, short[] Audio, int iAudioPos, short Crc, boolean bDtxDec)
	{
		Codec C = StubHandles.Get(codecId);
		if(C == null)
			return 0;
		int iType = StubAdpcm.GetBits(Vinp, iVinp, 0, 2);
		if(iType == 3)
			return -1;
		C.m_Adpcm.m_iPred = (StubAdpcm.GetBits(Vinp, iVinp, 2, 10) << 22) >> 16;
		int iPrev = C.m_Adpcm.m_iPred;
		if(iType == 2) {
			java.util.Arrays.fill(Audio, iAudioPos, iAudioPos + HMAudioNative.FRAME_LEN, (short)iPrev);
			return 32;
		}
		C.m_Adpcm.m_iBits = iType == 0 ? 3 : 2;
		for(int k = 0; k < GROUPS; ++k) {
			int iCur = C.m_Adpcm.Decode(StubAdpcm.GetBits(Vinp, iVinp, 12 + k * C.m_Adpcm.m_iBits, C.m_Adpcm.m_iBits));
			for(int j = 0; j < 4; ++j)
				Audio[iAudioPos + 4 * k + j] = (short)(iPrev + (iCur - iPrev) * (j + 1) / 4);
			iPrev = iCur;
		}
		return iType == 0 ? 192 : 160;
	}

	@Implementation
	protected void Copy(int dstCodecId, int srcCodecId)
	{
		Codec Dst = StubHandles.Get(dstCodecId), Src = StubHandles.Get(srcCodecId);
		if(Dst != null && Src != null) {
			Dst.m_bRate63 = Src.m_bRate63;
			Dst.m_Adpcm.CopyFrom(Src.m_Adpcm);
		}
	}
}
