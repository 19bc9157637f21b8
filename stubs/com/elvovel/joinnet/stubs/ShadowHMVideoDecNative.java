package com.elvovel.joinnet.stubs;

import java.util.zip.Inflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.elvovel.joinnet.Jav.HMVideoDecNative;

/**
 * Stands in for the native HM video decoder and frame parser (HMVideoDecNative of the Jav
 * library): reads the format ShadowHMVideoEncNative writes, keeping each layer's last picture
 * for the inter pictures, and gives ARGB.
 */
@Implements(value = HMVideoDecNative.class, isInAndroidSdk = false)
public class ShadowHMVideoDecNative
{
	static final int HEADER = ShadowHMVideoEncNative.HEADER;

	@Implementation
	protected int Alloc()
	{
		return StubHandles.Put(new byte[3][][]);
	}

	@Implementation
	protected void Free(int codecId)
	{
		StubHandles.Remove(codecId);
	}

	@Implementation
	protected int FrameType(int codecId, byte[] EncBitStream, int iEncOfst, int iStreamSize, boolean bUpdate, int[] iLayer, byte[] TR, int[] iWidthHeight)
	{
		if(StubHandles.Get(codecId) == null || iStreamSize < HEADER || EncBitStream[iEncOfst + 1] < 1 || EncBitStream[iEncOfst + 1] > 2)
			return -1;
		if(iLayer != null)
			iLayer[0] = EncBitStream[iEncOfst + 1];
		if(TR != null)
			TR[0] = EncBitStream[iEncOfst + 7];
		if(iWidthHeight != null) {
			iWidthHeight[0] = (EncBitStream[iEncOfst + 2] & 0xFF) << 8 | (EncBitStream[iEncOfst + 3] & 0xFF);
			iWidthHeight[1] = (EncBitStream[iEncOfst + 4] & 0xFF) << 8 | (EncBitStream[iEncOfst + 5] & 0xFF);
		}
		return EncBitStream[iEncOfst];
	}

	@Implementation
	protected int DecodeFrame(int codecId, byte[] EncBitStream, int iEncOfst, int iStreamSize, boolean bIgnoreFrameLoss, int[] Image)
	{
		byte[][][] Refs = StubHandles.Get(codecId);
		int[] Layer = new int[1], WidthHeight = new int[2];
		int iType = FrameType(codecId, EncBitStream, iEncOfst, iStreamSize, false, Layer, null, WidthHeight);
		int w = WidthHeight[0], h = WidthHeight[1], iStep = EncBitStream[iEncOfst + 6] & 0xFF;
		if(iType < 0 || w * h > Image.length)
			return 0;
		byte[][] Ref = Refs[Layer[0]];
		if(iType == 1 && (Ref == null || Ref[0].length != w * h))
			return 0;
		byte[] Levels = new byte[w * h + 2 * (w / 2) * (h / 2)];
		try {
			Inflater Unzip = new Inflater();
			Unzip.setInput(EncBitStream, iEncOfst + HEADER, iStreamSize - HEADER);
			int n = Unzip.inflate(Levels);
			Unzip.end();
			if(n != Levels.length)
				return 0;
		}
		catch(Exception e) {
			return 0;
		}
		byte[][] Recon = new byte[][] { new byte[w * h], new byte[(w / 2) * (h / 2)], new byte[(w / 2) * (h / 2)] };
		for(int p = 0, n = 0; p < 3; ++p)
			for(int i = 0; i < Recon[p].length; ++i, ++n)
				Recon[p][i] = (byte)StubPicture.Clip((iType == 0 ? 128 : Ref[p][i] & 0xFF) + Levels[n] * iStep);
		Refs[Layer[0]] = Recon;
		for(int y = 0; y < h; ++y)
			for(int x = 0; x < w; ++x) {
				int iC = (y / 2) * (w / 2) + x / 2;
				Image[y * w + x] = StubPicture.YuvToArgb(Recon[0][y * w + x] & 0xFF, Recon[1][iC] & 0xFF, Recon[2][iC] & 0xFF);
			}
		return iStreamSize;
	}
}
