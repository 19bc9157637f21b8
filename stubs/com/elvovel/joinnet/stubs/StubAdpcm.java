package com.elvovel.joinnet.stubs;

/**
 * Stands in for the speech coding core of the native codec library (Jav), shared by the G.726,
 * iLBC and HM audio stand-ins: an adaptive differential coder of 2 to 5 bits a sample (a sign
 * bit and a magnitude, the step growing by 3/2 on large magnitudes and shrinking by 7/8 on small
 * ones), and MSB-first bit packing.
 */
public class StubAdpcm
{
	public int m_iBits;
	public int m_iPred;
	public int m_iStep = MIN_STEP;
	static final int MIN_STEP = 8, MAX_STEP = 16384;

	public StubAdpcm(int iBits)
	{
		m_iBits = iBits;
	}

	public void CopyFrom(StubAdpcm Src)
	{
		m_iBits = Src.m_iBits;
		m_iPred = Src.m_iPred;
		m_iStep = Src.m_iStep;
	}

	public int Encode(int iSample)
	{
		int nLevels = 1 << (m_iBits - 1);
		int iDiff = iSample - m_iPred;
		int iCode = Math.min(nLevels - 1, Math.abs(iDiff) / m_iStep) | (iDiff < 0 ? nLevels : 0);
		Decode(iCode);
		return iCode;
	}

	public int Decode(int iCode)
	{
		int nLevels = 1 << (m_iBits - 1);
		int iMag = iCode & (nLevels - 1);
		int iDelta = (2 * iMag + 1) * m_iStep / 2;
		m_iPred = Math.max(-32768, Math.min(32767, m_iPred + ((iCode & nLevels) != 0 ? -iDelta : iDelta)));
		if(iMag >= nLevels * 3 / 4)
			m_iStep = Math.min(MAX_STEP, m_iStep * 3 / 2);
		else if(iMag < nLevels / 2)
			m_iStep = Math.max(MIN_STEP, m_iStep * 7 / 8);
		return m_iPred;
	}

	public static void PutBits(byte[] Buf, int iByteOfst, int iBitPos, int nBits, int iValue)
	{
		for(int i = nBits - 1; i >= 0; --i, ++iBitPos) {
			int iByte = iByteOfst + (iBitPos >> 3), iMask = 0x80 >> (iBitPos & 7);
			Buf[iByte] = (byte)(((iValue >> i) & 1) != 0 ? (Buf[iByte] | iMask) : (Buf[iByte] & ~iMask));
		}
	}

	public static int GetBits(byte[] Buf, int iByteOfst, int iBitPos, int nBits)
	{
		int iValue = 0;
		for(int i = 0; i < nBits; ++i, ++iBitPos)
			iValue = iValue << 1 | ((Buf[iByteOfst + (iBitPos >> 3)] >> (7 - (iBitPos & 7))) & 1);
		return iValue;
	}
}
