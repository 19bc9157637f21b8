package com.elvovel.joinnet.stubs;

import android.graphics.ImageFormat;

/**
 * Stands in for the picture conversions of the native codec library (Jav): camera preview
 * frames (NV21, YV12, YUY2, NV16, RGB_565) to I420 planes of the encoded size, turned, mirrored
 * and scaled; and I420 or NV12 to opaque ARGB (full-range BT.601, as camera frames are).
 */
public class StubPicture
{
	/** Returns {Y, U, V} planes of iWidth x iHeight (chroma halved), samples 0..255. */
	public static byte[][] ToI420(byte[] Image, int iCapWidth, int iCapHeight, int iFormat, int iRotation, boolean bReverse, int iWidth, int iHeight)
	{
		byte[][] Planes = new byte[][] { new byte[iWidth * iHeight], new byte[(iWidth / 2) * (iHeight / 2)], new byte[(iWidth / 2) * (iHeight / 2)] };
		boolean bTurned = (iRotation == 90 || iRotation == 270);
		int iRotWidth = bTurned ? iCapHeight : iCapWidth;
		int iRotHeight = bTurned ? iCapWidth : iCapHeight;
		for(int y = 0; y < iHeight; ++y) {
			for(int x = 0; x < iWidth; ++x) {
				int rx = x * iRotWidth / iWidth, ry = y * iRotHeight / iHeight;
				if(bReverse)
					rx = iRotWidth - 1 - rx;
				int cx, cy;
				switch(iRotation) {
				case 90:	cx = ry; cy = iCapHeight - 1 - rx; break;
				case 180:	cx = iCapWidth - 1 - rx; cy = iCapHeight - 1 - ry; break;
				case 270:	cx = iCapWidth - 1 - ry; cy = rx; break;
				default:	cx = rx; cy = ry; break;
				}
				int iYuv = YuvAt(Image, iCapWidth, iCapHeight, iFormat, cx, cy);
				Planes[0][y * iWidth + x] = (byte)(iYuv >> 16);
				if((x & 1) == 0 && (y & 1) == 0 && x / 2 < iWidth / 2 && y / 2 < iHeight / 2) {
					Planes[1][(y / 2) * (iWidth / 2) + x / 2] = (byte)(iYuv >> 8);
					Planes[2][(y / 2) * (iWidth / 2) + x / 2] = (byte)iYuv;
				}
			}
		}
		return Planes;
	}

	/** One pixel of a camera frame as Y << 16 | U << 8 | V. */
	static int YuvAt(byte[] Image, int w, int h, int iFormat, int x, int y)
	{
		int Y, U, V;
		switch(iFormat) {
		case ImageFormat.YV12: {
			int iYStride = (w + 15) / 16 * 16, iCStride = (iYStride / 2 + 15) / 16 * 16;
			int iV = iYStride * h, iU = iV + iCStride * (h / 2), iC = (y / 2) * iCStride + x / 2;
			Y = Image[y * iYStride + x] & 0xFF; V = Image[iV + iC] & 0xFF; U = Image[iU + iC] & 0xFF;
			break;
		}
		case ImageFormat.YUY2: {
			int i = (y * w + (x & ~1)) * 2;
			Y = Image[i + (x & 1) * 2] & 0xFF; U = Image[i + 1] & 0xFF; V = Image[i + 3] & 0xFF;
			break;
		}
		case ImageFormat.NV16: {
			int iC = w * h + y * w + (x & ~1);
			Y = Image[y * w + x] & 0xFF; U = Image[iC] & 0xFF; V = Image[iC + 1] & 0xFF;
			break;
		}
		case ImageFormat.RGB_565: {
			int p = (Image[(y * w + x) * 2] & 0xFF) | (Image[(y * w + x) * 2 + 1] & 0xFF) << 8;
			return RgbToYuv(((p >> 11) & 31) * 255 / 31, ((p >> 5) & 63) * 255 / 63, (p & 31) * 255 / 31);
		}
		default: {	// NV21
			int iC = w * h + (y / 2) * w + (x & ~1);
			Y = Image[y * w + x] & 0xFF; V = Image[iC] & 0xFF; U = Image[iC + 1] & 0xFF;
			break;
		}
		}
		return Y << 16 | U << 8 | V;
	}

	public static int RgbToYuv(int r, int g, int b)
	{
		int Y = Clip((299 * r + 587 * g + 114 * b) / 1000);
		int U = Clip(128 + (-169 * r - 331 * g + 500 * b) / 1000);
		int V = Clip(128 + (500 * r - 419 * g - 81 * b) / 1000);
		return Y << 16 | U << 8 | V;
	}

	public static int YuvToArgb(int Y, int U, int V)
	{
		U -= 128;
		V -= 128;
		return 0xFF000000 | Clip(Y + 1402 * V / 1000) << 16 | Clip(Y - (344 * U + 714 * V) / 1000) << 8 | Clip(Y + 1772 * U / 1000);
	}

	/** I420 (Y plane of stride iStride, then U and V of stride iStride/2) to ARGB. */
	public static void I420ToArgb(byte[] Yuv, int w, int h, int iStride, int[] Argb)
	{
		int iU = iStride * h, iV = iU + (iStride / 2) * (h / 2);
		for(int y = 0; y < h; ++y)
			for(int x = 0; x < w; ++x) {
				int iC = (y / 2) * (iStride / 2) + x / 2;
				Argb[y * w + x] = YuvToArgb(Yuv[y * iStride + x] & 0xFF, Yuv[iU + iC] & 0xFF, Yuv[iV + iC] & 0xFF);
			}
	}

	/** NV12 (Y plane, then interleaved U,V, both of stride iStride) to ARGB. */
	public static void Nv12ToArgb(byte[] Yuv, int w, int h, int iStride, int[] Argb)
	{
		int iC0 = iStride * h;
		for(int y = 0; y < h; ++y)
			for(int x = 0; x < w; ++x) {
				int iC = iC0 + (y / 2) * iStride + (x & ~1);
				Argb[y * w + x] = YuvToArgb(Yuv[y * iStride + x] & 0xFF, Yuv[iC] & 0xFF, Yuv[iC + 1] & 0xFF);
			}
	}

	public static int Clip(int i)
	{
		return i < 0 ? 0 : (i > 255 ? 255 : i);
	}
}
