/*
 * Install reads the WAV into one mono 16-bit array for the Microphone source given to
 * ShadowAudioRecord, registers a back and a front camera with ShadowCamera, and starts FeedCamera.
 * FeedCamera reposts itself every 66 ms (1000/15 in integer steps) on the main looper. On each
 * turn it fires surface callbacks for SurfaceViews that appear or vanish and reads the program's
 * Camera from CaptureVideoThread's m_Camera by reflection. While that camera previews, it shows
 * the picture on the preview display and hands a copy of the cached frame to the preview callback.
 * The frame and picture are rebuilt only when the preview size or format changes.
 */
package com.elvovel.joinnet.stubs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import com.elvovel.joinnet.JoinNet;

/**
 * Stands in for the camera, the microphone and the preview surfaces. The camera (a back and a
 * front one) shows the picture of an image file: while the program's camera previews, it gets
 * a frame of the preview's size and format FPS times a second, on the main looper, and the
 * frame is drawn into the preview display (ShadowSurfaceViewPicture shows it there). The
 * microphone plays a WAV file (looped, resampled to the rate the program records at), no faster
 * than real time.
 */
public class MediaDevices
{
	public static final int FPS = 15;
	static BufferedImage g_Image;
	static short[] g_Wav;
	static int g_iWavRate;
	static Handler g_Handler;
	static Field g_CameraField;
	static String g_strFrameKey;
	static byte[] g_Frame;
	static Bitmap g_Picture;
	static final Set<SurfaceView> g_Surfaces = Collections.newSetFromMap(new WeakHashMap<>());

	/** Either file may be null: no camera, or a silent microphone. */
	public static void Install(String strImage, String strWav) throws Exception
	{
		if(strWav != null) {
			ReadWav(strWav);
			ShadowAudioRecord.setSourceProvider(Record -> new Microphone(Record.getSampleRate()));
		}
		if(strImage != null) {
			g_Image = ImageIO.read(new File(strImage));
			for(int iFacing = 0; iFacing < 2; ++iFacing) {
				Camera.CameraInfo Info = new Camera.CameraInfo();
				Info.facing = iFacing == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
				Info.orientation = 0;	// mounted along the screen's long side, as on a tablet
				ShadowCamera.addCameraInfo(iFacing, Info);
			}
			g_Handler = new Handler(Looper.getMainLooper());
			g_Handler.post(MediaDevices::FeedCamera);
		}
	}

	static void ReadWav(String strWav) throws Exception
	{
		AudioInputStream In = AudioSystem.getAudioInputStream(new File(strWav));
		AudioFormat Fmt = In.getFormat();
		In = AudioSystem.getAudioInputStream(new AudioFormat(Fmt.getSampleRate(), 16, Fmt.getChannels(), true, false), In);
		byte[] Bytes = In.readAllBytes();
		int nChannels = Fmt.getChannels();
		g_Wav = new short[Bytes.length / 2 / nChannels];
		for(int i = 0; i < g_Wav.length; ++i) {
			int iSum = 0;
			for(int c = 0; c < nChannels; ++c)
				iSum += (short)((Bytes[(i * nChannels + c) * 2] & 0xFF) | Bytes[(i * nChannels + c) * 2 + 1] << 8);
			g_Wav[i] = (short)(iSum / nChannels);
		}
		g_iWavRate = (int)Fmt.getSampleRate();
	}

	static class Microphone implements ShadowAudioRecord.AudioRecordSource
	{
		final int m_iRate;
		double m_dPos;
		long m_nRead, m_lStart = System.nanoTime();

		Microphone(int iRate)
		{
			m_iRate = iRate;
		}

		@Override
		public int readInShortArray(short[] Audio, int iOffset, int nSamples, boolean bBlocking)
		{
			for(int i = 0; i < nSamples && g_Wav.length > 1; ++i, m_dPos += (double)g_iWavRate / m_iRate) {
				m_dPos %= g_Wav.length;
				int j = (int)m_dPos;
				double dFrac = m_dPos - j;
				Audio[iOffset + i] = (short)Math.round(g_Wav[j] * (1 - dFrac) + g_Wav[(j + 1) % g_Wav.length] * dFrac);
			}
			m_nRead += nSamples;
			long lWait = m_nRead * 1000 / m_iRate - (System.nanoTime() - m_lStart) / 1000000;
			try {
				if(bBlocking && lWait > 0)
					Thread.sleep(lWait);
			}
			catch(InterruptedException e) {
				return 0;
			}
			return nSamples;
		}
	}

	/** On the main looper, where the camera delivers its frames, every 1000/FPS ms. */
	static void FeedCamera()
	{
		g_Handler.postDelayed(MediaDevices::FeedCamera, 1000 / FPS);
		try {
			if(JoinNet.m_JoinNet != null)
				Surfaces(JoinNet.m_JoinNet.getWindow().getDecorView());
			if(g_CameraField == null) {
				g_CameraField = Class.forName("com.elvovel.joinnet.AV.CaptureVideoThread").getDeclaredField("m_Camera");
				g_CameraField.setAccessible(true);
			}
			Camera Cam = JoinNet.m_CapVideoThread == null ? null : (Camera)g_CameraField.get(JoinNet.m_CapVideoThread);
			ShadowCamera Dev = Cam == null ? null : Shadow.extract(Cam);
			if(Dev == null || !Dev.isPreviewing() || Dev.isReleased()) {
				ShadowSurfaceViewPicture.Show(null, null);
				return;
			}
			Camera.Parameters Params = Cam.getParameters();
			Camera.Size Size = Params.getPreviewSize();
			String strKey = Size.width + "x" + Size.height + "/" + Params.getPreviewFormat();
			if(!strKey.equals(g_strFrameKey)) {
				g_Frame = Frame(Size.width, Size.height, Params.getPreviewFormat());
				g_Picture = Picture(Size.width, Size.height);
				g_strFrameKey = strKey;
			}
			ShadowSurfaceViewPicture.Show(Dev.getPreviewDisplay(), g_Picture);	// the preview display shows the frame
			Dev.invokePreviewCallback(g_Frame.clone());
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stands in for the window system's part in the preview: a SurfaceView gets its surface
	 * (surfaceCreated, surfaceChanged to its size) once shown, and loses it when hidden.
	 */
	static void Surfaces(View v)
	{
		if(v instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder Holder = ((ShadowSurfaceView)Shadow.extract(v)).getFakeSurfaceHolder();
			boolean bShown = v.isShown() && v.getWidth() > 0 && v.getHeight() > 0;
			if(bShown && g_Surfaces.add((SurfaceView)v)) {
				for(SurfaceHolder.Callback Callback : new ArrayList<>(Holder.getCallbacks()))
					Callback.surfaceCreated(Holder);
				Holder.emitSurfaceChanged(PixelFormat.OPAQUE, v.getWidth(), v.getHeight());
			}
			else if(!bShown && g_Surfaces.remove(v)) {
				for(SurfaceHolder.Callback Callback : new ArrayList<>(Holder.getCallbacks()))
					Callback.surfaceDestroyed(Holder);
			}
		}
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)v).getChildCount(); ++i)
				Surfaces(((ViewGroup)v).getChildAt(i));
	}

	/** The image scaled to w x h, as the preview display shows it. */
	static Bitmap Picture(int w, int h)
	{
		int[] Argb = new int[w * h];
		for(int y = 0; y < h; ++y)
			for(int x = 0; x < w; ++x)
				Argb[y * w + x] = 0xFF000000 | g_Image.getRGB(x * g_Image.getWidth() / w, y * g_Image.getHeight() / h);
		return Bitmap.createBitmap(Argb, w, h, Bitmap.Config.ARGB_8888);
	}

	/** The image scaled to w x h, as a preview frame in the given format. */
	public static byte[] Frame(int w, int h, int iFormat)
	{
		int iYStride = iFormat == ImageFormat.YV12 ? (w + 15) / 16 * 16 : w;
		int iCStride = (iYStride / 2 + 15) / 16 * 16;
		byte[] Frame = new byte[iFormat == ImageFormat.YV12 ? iYStride * h + iCStride * h : (iFormat == ImageFormat.NV21 ? w * h * 3 / 2 : w * h * 2)];
		for(int y = 0; y < h; ++y)
			for(int x = 0; x < w; ++x) {
				int iRgb = g_Image.getRGB(x * g_Image.getWidth() / w, y * g_Image.getHeight() / h);
				int r = (iRgb >> 16) & 0xFF, g = (iRgb >> 8) & 0xFF, b = iRgb & 0xFF;
				int iYuv = StubPicture.RgbToYuv(r, g, b);
				byte Y = (byte)(iYuv >> 16), U = (byte)(iYuv >> 8), V = (byte)iYuv;
				switch(iFormat) {
				case ImageFormat.YV12:
					Frame[y * iYStride + x] = Y;
					Frame[iYStride * h + (y / 2) * iCStride + x / 2] = V;
					Frame[iYStride * h + iCStride * (h / 2) + (y / 2) * iCStride + x / 2] = U;
					break;
				case ImageFormat.YUY2:
					Frame[(y * w + x) * 2] = Y;
					Frame[(y * w + (x & ~1)) * 2 + ((x & 1) == 0 ? 1 : 3)] = (x & 1) == 0 ? U : V;
					break;
				case ImageFormat.NV16:
					Frame[y * w + x] = Y;
					Frame[w * h + y * w + (x & ~1) + (x & 1)] = (x & 1) == 0 ? U : V;
					break;
				case ImageFormat.RGB_565: {
					int p = (r >> 3) << 11 | (g >> 2) << 5 | (b >> 3);
					Frame[(y * w + x) * 2] = (byte)p;
					Frame[(y * w + x) * 2 + 1] = (byte)(p >> 8);
					break;
				}
				default:	// NV21
					Frame[y * w + x] = Y;
					Frame[w * h + (y / 2) * w + (x & ~1)] = V;
					Frame[w * h + (y / 2) * w + (x & ~1) + 1] = U;
					break;
				}
			}
		return Frame;
	}
}
