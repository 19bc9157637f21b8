package com.elvovel.joinnet.stubs;

import java.util.zip.Deflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.elvovel.joinnet.Jav.HMVideoEncNative;

/**
 * Stands in for the native HM video encoder (HMVideoEncNative of the Jav library), in a format
 * of its own that ShadowHMVideoDecNative reads: an 8-byte header (picture type 0 intra or 1
 * inter, layer 1 or 2, width and height big-endian, quantizer step, frame counter), then the
 * I420 picture of the layer's size as residuals from mid-grey (intra) or from the layer's last
 * picture (inter), divided by the step and deflated. The base layer has SetBaseLayer's size; the
 * second layer twice that when SetLayer says so.
 */
@Implements(value = HMVideoEncNative.class, isInAndroidSdk = false)
public class ShadowHMVideoEncNative
{
	static final int HEADER = 8;

	static class Codec
	{
		int[] m_iWidth = new int[3], m_iHeight = new int[3];
		byte[][][] m_Ref = new byte[3][][];
		boolean m_bInter = true;
		int m_iSearchDist;
		int m_nFrames;
	}

	@Implementation
	protected int Alloc()
	{
		return StubHandles.Put(new Codec());
	}

	@Implementation
	protected void Free(int codecId)
	{
		StubHandles.Remove(codecId);
	}

	@Implementation
	protected boolean SetMode(int codecId, byte cMode, int nVal, int nParam1, int nParam2)
	{
		Codec C = StubHandles.Get(codecId);
		if(C == null || cMode != 's')
			return false;
		C.m_iSearchDist = nVal;
		return true;
	}

	@Implementation
	protected void EnableInterFrame(int codecId, boolean bEnable)
	{
		Codec C = StubHandles.Get(codecId);
		if(C != null)
			C.m_bInter = bEnable;
	}

	@Implementation
	protected boolean SetBaseLayer(int codecId, int iWidth, int iHeight)
	{
		Codec C = StubHandles.Get(codecId);
		if(C == null || iWidth <= 0 || iHeight <= 0)
			return false;
		C.m_iWidth[1] = C.m_iWidth[2] = iWidth;
		C.m_iHeight[1] = C.m_iHeight[2] = iHeight;
		C.m_Ref = new byte[3][][];
		return true;
	}

	@Implementation
	protected boolean SetLayer(int codecId, int nLayer, boolean Size)
	{
		Codec C = StubHandles.Get(codecId);
		if(C == null || nLayer != 2 || C.m_iWidth[1] == 0)
			return false;
		C.m_iWidth[2] = C.m_iWidth[1] * (Size ? 2 : 1);
		C.m_iHeight[2] = C.m_iHeight[1] * (Size ? 2 : 1);
		C.m_Ref[2] = null;
		return true;
	}

	@Implementation
	protected int EncodeFrame(int codecId, byte[] pImage, int iCapWidth, int iCapHeight, int iRotationDegrees, boolean bReverse, int iImageFormat, byte[] pEncBitStream, int iEncOfst, int nPicType, int nQP, int iLayer, boolean bFullSearch)
	{
		Codec C = StubHandles.Get(codecId);
		if(C == null || iLayer < 1 || iLayer > 2 || C.m_iWidth[iLayer] == 0)
			return 0;
		int w = C.m_iWidth[iLayer], h = C.m_iHeight[iLayer];
		byte[][] Cur = StubPicture.ToI420(pImage, iCapWidth, iCapHeight, iImageFormat, iRotationDegrees, bReverse, w, h);
		byte[][] Ref = (nPicType == 1 && C.m_bInter) ? C.m_Ref[iLayer] : null;
		int iRoom = pEncBitStream.length - iEncOfst - 1 - HEADER;
		for(int iStep = Math.max(nQP, 2); iStep < 256; iStep *= 2) {
			byte[] Levels = new byte[w * h * 3 / 2];
			byte[][] Recon = new byte[3][];
			int n = 0;
			for(int p = 0; p < 3; ++p) {
				Recon[p] = new byte[Cur[p].length];
				for(int i = 0; i < Cur[p].length; ++i, ++n) {
					int iPred = Ref == null ? 128 : Ref[p][i] & 0xFF;
					int iLevel = Math.max(-127, Math.min(127, Math.round(((Cur[p][i] & 0xFF) - iPred) / (float)iStep)));
					Levels[n] = (byte)iLevel;
					Recon[p][i] = (byte)StubPicture.Clip(iPred + iLevel * iStep);
				}
			}
			Deflater Zip = new Deflater();
			Zip.setInput(Levels, 0, n);
			Zip.finish();
			int nSize = Zip.deflate(pEncBitStream, iEncOfst + HEADER, Math.max(iRoom, 0));
			boolean bFits = Zip.finished();
			Zip.end();
			if(!bFits)
				continue;
			pEncBitStream[iEncOfst] = (byte)(Ref == null ? 0 : 1);
			pEncBitStream[iEncOfst + 1] = (byte)iLayer;
			pEncBitStream[iEncOfst + 2] = (byte)(w >> 8);
			pEncBitStream[iEncOfst + 3] = (byte)w;
			pEncBitStream[iEncOfst + 4] = (byte)(h >> 8);
			pEncBitStream[iEncOfst + 5] = (byte)h;
			pEncBitStream[iEncOfst + 6] = (byte)iStep;
			pEncBitStream[iEncOfst + 7] = (byte)++C.m_nFrames;
			C.m_Ref[iLayer] = Recon;
			return HEADER + nSize;
		}
		return 0;
	}
}
