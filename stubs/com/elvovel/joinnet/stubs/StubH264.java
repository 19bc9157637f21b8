package com.elvovel.joinnet.stubs;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.encode.H264FixedRateControl;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

/**
 * Stands in for the H.264 engine of the native codec library (Jav), shared by the O264 and H264
 * encoder and decoder stand-ins: it hands the coding on to jcodec. Streams are Annex B; every
 * IDR frame carries its SPS and PPS, and a decoder keeps the last SPS and PPS it saw so that
 * frames without them decode.
 */
public class StubH264
{
	public static class Encoder
	{
		int m_iWidth, m_iHeight;
		float m_fFrameRate = 15;
		int m_iBitRate;
		H264FixedRateControl m_Rate;
		H264Encoder m_Enc;
		boolean m_bForceIntra;

		public void Init(int iWidth, int iHeight)
		{
			m_iWidth = iWidth;
			m_iHeight = iHeight;
			m_Enc = null;
		}

		/** Bits per macroblock of the target rate; 0 (no rate given) lets jcodec pick. */
		int BitsPerMb()
		{
			int nMbs = ((m_iWidth + 15) / 16) * ((m_iHeight + 15) / 16);
			return (m_iBitRate <= 0 || nMbs == 0) ? 0 : Math.max((int)(m_iBitRate / Math.max(m_fFrameRate, 1) / nMbs), 64);
		}

		public void SetRates(int iBitRate, float fFrameRate)
		{
			m_iBitRate = iBitRate;
			m_fFrameRate = fFrameRate;
			if(m_Rate != null && BitsPerMb() > 0)
				m_Rate.setRate(BitsPerMb());
		}

		/** Returns the bytes written at Out[iOfst], leaving the last byte of Out free; 0 if none. */
		public int Encode(byte[] Image, int iCapWidth, int iCapHeight, int iFormat, int iRotation, boolean bReverse, byte[] Out, int iOfst, boolean bIntra)
		{
			if(m_iWidth <= 0 || m_iHeight <= 0)
				return 0;
			// a new jcodec encoder starts with an IDR frame (frame_num 0)
			if(m_Enc == null || bIntra || m_bForceIntra) {
				m_Rate = BitsPerMb() > 0 ? new H264FixedRateControl(BitsPerMb()) : null;
				m_Enc = m_Rate != null ? new H264Encoder(m_Rate) : H264Encoder.createH264Encoder();
				m_Enc.setKeyInterval(250);
			}
			byte[][] Planes = StubPicture.ToI420(Image, iCapWidth, iCapHeight, iFormat, iRotation, bReverse, m_iWidth, m_iHeight);
			Picture Pic = Picture.create(m_iWidth, m_iHeight, ColorSpace.YUV420J);
			for(int p = 0; p < 3; ++p) {
				byte[] Dst = Pic.getPlaneData(p);
				for(int i = 0; i < Math.min(Dst.length, Planes[p].length); ++i)
					Dst[i] = (byte)((Planes[p][i] & 0xFF) - 128);
			}
			ByteBuffer Buf = ByteBuffer.allocate(m_Enc.estimateBufferSize(Pic));
			ByteBuffer Result = m_Enc.encodeFrame(Pic, Buf).getData();
			m_bForceIntra = false;
			int nSize = Result.remaining();
			if(nSize > Out.length - iOfst - 1)
				return 0;
			Result.get(Out, iOfst, nSize);
			return nSize;
		}
	}

	public static class Decoder
	{
		H264Decoder m_Dec = new H264Decoder();
		byte[] m_Sps, m_Pps;
		int[] m_Last;

		/** Bytes of the leading non-slice units; an SPS or PPS among them is kept. */
		public int NonSlice(byte[] Bs, int iOfst, int iSize)
		{
			int iEnd = iOfst + iSize;
			for(int i = NextNal(Bs, iOfst, iEnd); i >= 0; ) {
				int iNext = NextNal(Bs, i, iEnd);
				int iType = Bs[i] & 0x1F;
				if(iType == 1 || iType == 5)
					return StartCodeOf(Bs, iOfst, i) - iOfst;
				int iNalEnd = iNext < 0 ? iEnd : StartCodeOf(Bs, i, iNext);
				if(iType == 7)
					m_Sps = Arrays.copyOfRange(Bs, i, iNalEnd);
				else if(iType == 8)
					m_Pps = Arrays.copyOfRange(Bs, i, iNalEnd);
				i = iNext;
			}
			return iSize;
		}

		/** Slice type of the first slice (P 0, B 1, I 2, SP 3, SI 4), or -1; fills the size. */
		public int SliceType(byte[] Bs, int iOfst, int iSize, int[] WidthHeight)
		{
			int iEnd = iOfst + iSize;
			for(int i = NextNal(Bs, iOfst, iEnd); i >= 0; i = NextNal(Bs, i, iEnd)) {
				int iType = Bs[i] & 0x1F;
				if(iType == 7) {
					int iNext = NextNal(Bs, i, iEnd);
					m_Sps = Arrays.copyOfRange(Bs, i, iNext < 0 ? iEnd : StartCodeOf(Bs, i, iNext));
				}
				if(iType != 1 && iType != 5)
					continue;
				long[] Pos = new long[] { (long)(i + 1) * 8 };
				ReadUe(Bs, Pos, iEnd);
				int iSlice = ReadUe(Bs, Pos, iEnd);
				if(WidthHeight != null && m_Sps != null) {
					SeqParameterSet Sps = H264Utils.readSPS(ByteBuffer.wrap(m_Sps, 1, m_Sps.length - 1));
					WidthHeight[0] = (Sps.picWidthInMbsMinus1 + 1) * 16 - 2 * (Sps.frameCropLeftOffset + Sps.frameCropRightOffset);
					WidthHeight[1] = (Sps.picHeightInMapUnitsMinus1 + 1) * 16 * (Sps.frameMbsOnlyFlag ? 1 : 2) - 2 * (Sps.frameCropTopOffset + Sps.frameCropBottomOffset);
				}
				return iSlice < 0 ? -1 : iSlice % 5;
			}
			return -1;
		}

		/** Decodes one frame into Argb (width x height of the stream); false if it cannot. */
		public boolean Decode(byte[] Bs, int iOfst, int iSize, int[] Argb)
		{
			int nNonSlice = NonSlice(Bs, iOfst, iSize);
			if(m_Sps == null || m_Pps == null || nNonSlice >= iSize)
				return false;
			ByteBuffer Buf = ByteBuffer.allocate(m_Sps.length + m_Pps.length + 8 + iSize - nNonSlice);
			Buf.put(new byte[] { 0, 0, 0, 1 }).put(m_Sps).put(new byte[] { 0, 0, 0, 1 }).put(m_Pps);
			Buf.put(Bs, iOfst + nNonSlice, iSize - nNonSlice).flip();
			SeqParameterSet Sps = H264Utils.readSPS(ByteBuffer.wrap(m_Sps, 1, m_Sps.length - 1));
			int iMbWidth = Sps.picWidthInMbsMinus1 + 1, iMbHeight = (Sps.picHeightInMapUnitsMinus1 + 1) * (Sps.frameMbsOnlyFlag ? 1 : 2);
			Picture Pic = m_Dec.decodeFrame(Buf, Picture.create(iMbWidth * 16, iMbHeight * 16, ColorSpace.YUV420J).getData());
			if(Pic == null)
				return false;
			int w = Pic.getCroppedWidth(), h = Pic.getCroppedHeight(), x0 = Pic.getStartX(), y0 = Pic.getStartY();
			int iStride = Pic.getPlaneWidth(0), iCStride = Pic.getPlaneWidth(1);
			byte[] Y = Pic.getPlaneData(0), U = Pic.getPlaneData(1), V = Pic.getPlaneData(2);
			for(int y = 0; y < h && (y + 1) * w <= Argb.length; ++y)
				for(int x = 0; x < w; ++x) {
					int iC = ((y + y0) / 2) * iCStride + (x + x0) / 2;
					Argb[y * w + x] = StubPicture.YuvToArgb(Y[(y + y0) * iStride + x + x0] + 128, U[iC] + 128, V[iC] + 128);
				}
			m_Last = Argb.clone();
			return true;
		}
	}

	/** Index of the first byte after the next start code (00 00 01) at or after iFrom, or -1. */
	static int NextNal(byte[] Bs, int iFrom, int iEnd)
	{
		for(int i = iFrom; i + 2 < iEnd; ++i)
			if(Bs[i] == 0 && Bs[i + 1] == 0 && Bs[i + 2] == 1)
				return i + 3;
		return -1;
	}

	/** Where the start code in front of the unit at iNal begins (3 or 4 bytes, not before iMin). */
	static int StartCodeOf(byte[] Bs, int iMin, int iNal)
	{
		int i = iNal - 3;
		return (i - 1 >= iMin && Bs[i - 1] == 0) ? i - 1 : i;
	}

	/** Exp-Golomb ue(v) at bit Pos[0]; -1 past iEnd. */
	static int ReadUe(byte[] Bs, long[] Pos, int iEnd)
	{
		int nZeros = 0;
		while(Bit(Bs, Pos, iEnd) == 0)
			if(++nZeros > 31)
				return -1;
		int iValue = 0;
		for(int i = 0; i < nZeros; ++i)
			iValue = iValue << 1 | Math.max(Bit(Bs, Pos, iEnd), 0);
		return (1 << nZeros) - 1 + iValue;
	}

	static int Bit(byte[] Bs, long[] Pos, int iEnd)
	{
		int i = (int)(Pos[0] >> 3);
		if(i >= iEnd)
			return -1;
		int b = (Bs[i] >> (7 - (int)(Pos[0] & 7))) & 1;
		++Pos[0];
		return b;
	}
}
