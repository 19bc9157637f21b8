/*
 * Wraps an Android MediaCodec video decoder. Compressed packets go in through QueueEncStream, and
 * decoded frames come out through DequeueDecFrame. Initialize picks a codec by name and configures
 * it, and the codec is started lazily when the first packet is fed. Packets the codec cannot take
 * yet wait in a backlog, which is retried on every queue and dequeue call. Without a Surface, each
 * output frame is cropped, packed into a tight YUV buffer and converted natively to 32-bit pixels.
 * Most codec access runs under the object's lock.
 */
package com.elvovel.joinnet.fregment;

import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.Size;
import com.elvovel.joinnet.Jav.YuvRgbNative;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class JNMediaCodecDec {
	/**
	 * Compared against the output color format: when it matches, output frames are not copied into
	 * memory.
	 */
	public final static int COLOR_FormatSurface = 0x7F000789;
	
	public MediaCodec m_MCDec;
	boolean m_bRunning = false;
	ByteBuffer[] m_MCInBufs;
	ByteBuffer[] m_MCOutBufs;
	String m_strCodecType;
	Surface m_Surface;

	int m_iColorFormat = 0;
	public Size m_szFrame;
	Size m_szStride = new Size(0, 0);
	Point m_ptCrop = new Point(0, 0);

	byte[] m_TmpBuf;
	long m_lStartTime = 0;

	/**
	 * Process-wide gate checked by Initialize; while false, no decoder is created.
	 */
	static boolean s_bAvailable = true;
	
	/**
	 * Codec names are tried in the caller's order, so earlier names win. Without a surface, a
	 * codec qualifies only if it offers planar or semi-planar YUV420, and the first such format is
	 * written to pColorFormat[0]. With a surface, that slot stays 0. The first name and type match
	 * returns at once, so if createByCodecName throws, null comes back and later names are not
	 * tried.
	 */
	static MediaCodec CreateDecoder(String[] strCodecs, String strCodecType, boolean bUseSurface, int[] pColorFormat) {
        // Looking for the first listed codec that supports a usable color format
		int iNumCodecs = MediaCodecList.getCodecCount();
		pColorFormat[0] = 0;
        for(int i=0; i<strCodecs.length; i++) {
    		for(int j=0; j<iNumCodecs; j++) {
    			MediaCodecInfo ci = MediaCodecList.getCodecInfoAt(j);
    			if(ci.isEncoder())
    				continue;
    	        if(!strCodecs[i].equals(ci.getName()))
    	        	continue;
        		
    	        String[] types = ci.getSupportedTypes();
    	        for(int k=0; k<types.length; k++) {
    	        	if(!types[k].equals(strCodecType))
    	        		continue;
    	        	
    	    		if(!bUseSurface) {
    		            CodecCapabilities cap = ci.getCapabilitiesForType(types[k]);
    		            int l=0;
    		            for(; l<cap.colorFormats.length; l++) {
    		            	if(cap.colorFormats[l] == CodecCapabilities.COLOR_FormatYUV420Planar ||
    		            		cap.colorFormats[l] == CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
    		            		pColorFormat[0] = cap.colorFormats[l];
    		            		break;
    		            	}
    		            }
    		            // Reaching the end of the list means no YUV420 format was found, so this
    		            // type is skipped.
    		            if(l >= cap.colorFormats.length)
    		            	continue;
    	    		}
    	            MediaCodec MCDec = null;
    	            try {
						MCDec = MediaCodec.createByCodecName(strCodecs[i]);
					} catch (Exception e) {
					}
    	            return MCDec;
    	        }
    		}
        }
		return null;
	}

	public boolean Initialize(Size szFrame, Surface surface) {
		return false;
	}
	
	/**
	 * Calls Release first, so calling this again tears down any earlier decoder. The new codec is
	 * configured but not started. All fields are published together under the lock only after
	 * configure succeeds; if it fails, the new codec is released here.
	 */
	boolean Initialize(Size szFrame, String[] strCodecs, String strCodecType, Surface surface) {
		try {
			Release();
			if(!s_bAvailable)
				return false;

			int[] pColorFormat = new int[1];
			MediaCodec MCDec = CreateDecoder(strCodecs, strCodecType, surface != null, pColorFormat);
			if(MCDec == null)
				return false;
			if (!Configure(MCDec, strCodecType, szFrame, surface, pColorFormat[0])) {
				MCDec.release();
				return false;
			}
			synchronized(this) {
				m_strCodecType = strCodecType;
				m_szFrame = new Size(szFrame);
				m_Surface = surface;
				m_iColorFormat = pColorFormat[0];
				m_MCDec = MCDec;
				m_lStartTime = SystemClock.elapsedRealtime();
			}
			return true;
		} catch(Exception e) {
			JNLog.ReportException(e, "JNMediaCodecDec::Initialize()");
			return false;
		}
	}
	
	/**
	 * Stops the codec before configuring it, so a codec that stopped after an error can be
	 * reconfigured.
	 */
	boolean Configure(MediaCodec MCDec, String strCodecType, Size szFrame, Surface surface, int iColorFormat) {
		try {
			synchronized(this) {
				if(MCDec == null)
					return false;
				// Stop the running session first
				Stop();
				MediaFormat mf = MediaFormat.createVideoFormat(strCodecType, szFrame.cx, szFrame.cy);
				// Caps one input packet at one byte per pixel, e.g. 640x480 gives 307200 bytes.
				mf.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, szFrame.cx*szFrame.cy);
				// A zero format, as on the surface path, lets the codec choose its own output
				// format.
				if(iColorFormat != 0)
					mf.setInteger(MediaFormat.KEY_COLOR_FORMAT, iColorFormat);
				
				Log.d("JoinNet", "Configure MediaCodec");
				MCDec.configure(mf, surface, null, 0);
				return true;
			}
		} catch(Exception e) {
			JNLog.ReportException(e, "JNMediaCodecDec::Configure()");
			return false;
		}
	}
	
	/**
	 * The fields are cleared even when stop or release throws, so GetVideoSize reports false
	 * afterwards.
	 */
	public void Release() {
		try {
			synchronized(this) {
				if(m_MCDec == null)
					return;
				Stop();
				m_MCDec.release();
				m_MCDec = null;
			}
		} catch(Exception e) {
			JNLog.ReportException(e, "JNMediaCodecDec::Release()");
		}
		m_MCDec = null;
		m_Surface = null;
		m_iColorFormat = 0;
		m_szFrame = null;
	}

	/**
	 * Safe to call repeatedly: start runs only once, but the buffer arrays are fetched again on
	 * every call.
	 */
	public boolean Start() {
		try {
			synchronized(this) {
				if(m_MCDec == null)
					return false;
				if (!m_bRunning) {
					m_MCDec.start();
					m_bRunning = true;
				}
				m_MCInBufs = m_MCDec.getInputBuffers();
				m_MCOutBufs = m_MCDec.getOutputBuffers();
				return true;
			}
		} catch(Exception e) {
			JNLog.ReportException(e, "JNMediaCodecDec::Start()");
			return false;
		}
	}
	
	public void Stop() {
		try {
			// Cleared before taking the lock. The backlog is emptied below, so any held-back
			// packets are dropped.
			m_bRunning = false;
			synchronized(this) {
				if (m_MCDec != null)
					m_MCDec.stop();
			}
			m_MCInBufs = null;
			m_MCOutBufs = null;
			m_BufList.clear();
		} catch(Exception e) {
			JNLog.ReportException(e, "JNMediaCodecDec::Stop()");
		}
	}
	
	/**
	 * A held-back packet: a private copy of its bytes plus the codec flags.
	 */
	class BufStruct {
		byte[] buf;
		int iFlags;
	};
	LinkedList<BufStruct> m_BufList = new LinkedList<BufStruct>();

	/**
	 * Returns true once the packet is handed to the codec or copied into the backlog. The backlog
	 * is drained first so packets keep their order; a new packet goes straight to the codec only
	 * when nothing is waiting ahead of it. Once more than 32 packets are waiting, new ones are
	 * refused with false, so at most 33 are ever held.
	 */
	public boolean QueueEncStream(byte[] pBitStream, int iOffset, int iStreamSize, int iFlags) {
		try {
			synchronized (this) {
				while (!m_BufList.isEmpty()) {
					BufStruct bufStruct = m_BufList.getFirst();
					if (!queueInputBuffer(bufStruct.buf, 0, bufStruct.buf.length, bufStruct.iFlags))
						break;
					m_BufList.removeFirst();
				}
				if (m_BufList.isEmpty()) {
					if (queueInputBuffer(pBitStream, iOffset, iStreamSize, iFlags))
						return true;
				}
				if (m_BufList.size() > 32) {
					Log.d("JoinNet", "Que buf full");
					return false;
				}
				Log.d("JoinNet", "Que buf");
				BufStruct bufStruct = new BufStruct();
				bufStruct.buf = new byte[iStreamSize];
				System.arraycopy(pBitStream, iOffset, bufStruct.buf, 0, iStreamSize);
				bufStruct.iFlags = iFlags;
				m_BufList.addLast(bufStruct);
				return true;
			}
		} catch(Exception e) {
			JNLog.ReportException(e, "JNMediaCodecDec::QueueEncStream()");
			return false;
		}
	}

	/**
	 * Feeds one packet without blocking and returns false when no input slot is free. If the codec
	 * is not running, for example after an exception cleared m_bRunning, it is reconfigured and
	 * restarted first.
	 */
	boolean queueInputBuffer(byte[] pBitStream, int iOffset, int iStreamSize, int iFlags) {
		try {
			if(m_MCDec == null)
				return false;
	
			if (!m_bRunning) {
				if (Configure(m_MCDec, m_strCodecType, m_szFrame, m_Surface, m_iColorFormat))
					Start();
				if(!m_bRunning)
					return false;
			}
	
			int iIndex;
			iIndex = m_MCDec.dequeueInputBuffer(0);
			if(iIndex < 0)
				return false;
			
			ByteBuffer buf = m_MCInBufs[iIndex];
	
			// A packet larger than the slot is queued with size 0, which drops its bytes but keeps
			// its flags.
			if (buf.capacity() < iStreamSize)
				iStreamSize = 0;
			else {
				// mark and reset return the position to where it was, since the codec is told the
				// data starts at offset 0.
				buf.mark();
				buf.put(pBitStream, iOffset, iStreamSize);
				buf.reset();
			}
	
			m_MCDec.queueInputBuffer(iIndex, 0, iStreamSize, 0, iFlags);
			return true;
		} catch(Exception e) {
			JNLog.ReportException(e, "JNMediaCodecDec::queueInputBuffer()");
			m_bRunning = false;
			return false;
		}
	}

	/**
	 * Polling output also retries the backlog, so held-back packets are fed even when no new
	 * packet arrives.
	 */
	public int DequeueDecFrame(int[][] ppImage, Size szFrame) {
		try {
			synchronized (this) {
				int iRet = dequeueOutputBuffer(ppImage, szFrame);
				
				while (!m_BufList.isEmpty()) {
					BufStruct bufStruct = m_BufList.getFirst();
					if (!queueInputBuffer(bufStruct.buf, 0, bufStruct.buf.length, bufStruct.iFlags))
						break;
					m_BufList.removeFirst();
				}
				return iRet;
			}
		} catch(Exception e) {
			JNLog.ReportException(e, "JNMediaCodecDec::DequeueDecFrame()");
			return -1;
		}
	}

	/**
	 * Returns 1 when ppImage[0] holds a converted frame and szFrame its size, and 0 when the frame
	 * was released without a copy. Otherwise it returns the codec's negative status, such as
	 * try-again-later, or -1 on error. The buffers-changed and format-changed signals are handled
	 * and the loop polls again.
	 */
	int dequeueOutputBuffer(int[][] ppImage, Size szFrame) {
		try {
			if(m_MCDec == null || !m_bRunning)
				return -1;
			MediaCodec.BufferInfo BufferInfo = new MediaCodec.BufferInfo();
			int iIndex;
	
			while (true) {
				iIndex = m_MCDec.dequeueOutputBuffer(BufferInfo, 0);
				if (iIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					m_MCOutBufs = m_MCDec.getOutputBuffers();
					continue;
				}
				if (iIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					SetupOutputFormat();
					continue;
				}
				break;
			}
			if (iIndex >= 0) {
				if (m_Surface != null || m_iColorFormat == 0 || m_iColorFormat == COLOR_FormatSurface) {
					// Renders to the surface only when one is set; otherwise the frame is just
					// discarded.
					m_MCDec.releaseOutputBuffer(iIndex, m_Surface != null);
					if (ppImage != null)
						ppImage[0] = null;
					return 0;
				}
				ByteBuffer buf = m_MCOutBufs[iIndex];
				ppImage[0] = CopyOutputBuffer(buf, BufferInfo);
				m_MCDec.releaseOutputBuffer(iIndex, false);
				szFrame.cx = m_szFrame.cx;
				szFrame.cy = m_szFrame.cy;
				return 1;
			}
			return iIndex;
		} catch(Exception e) {
			JNLog.ReportException(e, "JNMediaCodecDec::dequeueOutputBuffer()");
			m_bRunning = false;
			return -1;
		}
	}
	
	/**
	 * Reads the decoder's real output layout. The crop edges are inclusive, so crop-left 0 and
	 * crop-right 1279 give a width of 1280. Stride and slice height fall back to the frame size
	 * when the keys are missing.
	 */
	void SetupOutputFormat() {
        MediaFormat mf = m_MCDec.getOutputFormat();
		m_iColorFormat = mf.getInteger(MediaFormat.KEY_COLOR_FORMAT);
		m_ptCrop.x = mf.containsKey("crop-left") ? mf.getInteger("crop-left") : 0;
		m_ptCrop.y = mf.containsKey("crop-top") ? mf.getInteger("crop-top") : 0;
		m_szFrame = new Size(mf.getInteger(MediaFormat.KEY_WIDTH), mf.getInteger(MediaFormat.KEY_HEIGHT));
		m_szStride.cx = mf.containsKey("stride") ? mf.getInteger("stride") : m_szFrame.cx;
		m_szStride.cy = mf.containsKey("slice-height") ? mf.getInteger("slice-height") : m_szFrame.cy;
		
		if (mf.containsKey("crop-right"))
			m_szFrame.cx = mf.getInteger("crop-right") + 1 - m_ptCrop.x;
		if (mf.containsKey("crop-bottom"))
			m_szFrame.cy = mf.getInteger("crop-bottom") + 1 - m_ptCrop.y;
		if(m_Surface == null && m_iColorFormat != COLOR_FormatSurface) {
			// The scratch buffer is sized by stride, not by the cropped frame. For YUV420 a
			// 1280x736 stride needs 1280*736*3/2 = 1413120 bytes. It is reused while the size
			// stays the same.
			int iTmpBufSize = m_szStride.cx * m_szStride.cy;
			switch(m_iColorFormat) {
			case CodecCapabilities.COLOR_FormatYUV420Planar:
			case CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
				iTmpBufSize = iTmpBufSize * 3 / 2;
				break;
			}
			if(m_TmpBuf == null || m_TmpBuf.length != iTmpBufSize)
				m_TmpBuf = new byte[iTmpBufSize];
		}
		else {
			m_TmpBuf = null;
		}
	}
	
	public boolean GetVideoSize(Size szFrame) {
		if(m_szFrame == null)
			return false;
		szFrame.cx = m_szFrame.cx;
		szFrame.cy = m_szFrame.cy;
		return true;
	}
	
	/**
	 * Limiting the buffer to offset+size makes any read past the valid data throw;
	 * dequeueOutputBuffer catches that and marks the codec not running. Formats other than the two
	 * YUV420 layouts give null.
	 */
	int[] CopyOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo BufferInfo) {
		buffer.limit(BufferInfo.offset + BufferInfo.size);
		int[] pImage = null;
		switch(m_iColorFormat) {
		case CodecCapabilities.COLOR_FormatYUV420Planar:
			pImage = CopyOutputBufferYUV420Planar(buffer, BufferInfo);
			break;
		case CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
			pImage = CopyOutputBufferYUV420SemiPlanar(buffer, BufferInfo);
			break;
		}

		return pImage;
	}

	/**
	 * Repacks the strided, cropped planes into m_TmpBuf as tight planes whose row width is the
	 * frame width. Each loop pass copies two luma rows and one chroma row from each of the U and V
	 * planes. With a 1280x736 stride, V starts at 1280*736*5/4 = 1177600 bytes in the source; for
	 * a 1280x720 frame, U and V start at 921600 and 1152000 in the destination.
	 */
	int[] CopyOutputBufferYUV420Planar(ByteBuffer buffer, MediaCodec.BufferInfo BufferInfo) {
		int i;
		
		int iUVWidth = m_szFrame.cx / 2;
		int iSrcPosY = BufferInfo.offset + m_ptCrop.y * m_szStride.cx + m_ptCrop.x;
		int iSrcPosU = BufferInfo.offset + m_szStride.cx * m_szStride.cy + m_ptCrop.y * m_szStride.cx / 4 + m_ptCrop.x / 2;
		int iSrcPosV = BufferInfo.offset + m_szStride.cx * m_szStride.cy * 5 / 4 + m_ptCrop.y * m_szStride.cx / 4 + m_ptCrop.x / 2;
		int iDstPosY = 0;
		int iDstPosU = m_szFrame.cx * m_szFrame.cy;
		int iDstPosV = m_szFrame.cx * m_szFrame.cy * 5 / 4;

		for(i=0; i<m_szFrame.cy; i+=2) {
			buffer.position(iSrcPosY);
			buffer.get(m_TmpBuf, iDstPosY, m_szFrame.cx);
			buffer.position(iSrcPosY + m_szStride.cx);
			buffer.get(m_TmpBuf, iDstPosY + m_szFrame.cx, m_szFrame.cx);
			iSrcPosY += m_szStride.cx * 2;
			iDstPosY += m_szFrame.cx * 2;
			
			buffer.position(iSrcPosU);
			buffer.get(m_TmpBuf, iDstPosU, iUVWidth);
			iSrcPosU += m_szStride.cx / 2;
			iDstPosU += iUVWidth;
			buffer.position(iSrcPosV);
			buffer.get(m_TmpBuf, iDstPosV, iUVWidth);
			iSrcPosV += m_szStride.cx / 2;
			iDstPosV += iUVWidth;
		}
		
		int[] pImage = new int[m_szFrame.cx * m_szFrame.cy];
		YuvRgbNative.ConvertYUVToRGB32(m_TmpBuf, m_szFrame.cx, m_szFrame.cy, m_szFrame.cx, pImage);
		return pImage;
	}

	/**
	 * Same repacking for interleaved chroma. Each chroma row holds U and V pairs and is as wide as
	 * a luma row, so one chroma row of m_szFrame.cx bytes is copied per two luma rows.
	 */
	int[] CopyOutputBufferYUV420SemiPlanar(ByteBuffer buffer, MediaCodec.BufferInfo BufferInfo) {
		int i;
		
		int iSrcPosY = BufferInfo.offset + m_ptCrop.y * m_szStride.cx + m_ptCrop.x;
		int iSrcPosUV = BufferInfo.offset + m_szStride.cx * m_szStride.cy + m_ptCrop.y * m_szStride.cx / 4 + m_ptCrop.x / 2;
		int iDstPosY = 0;
		int iDstPosUV = m_szFrame.cx * m_szFrame.cy;
		for(i=0; i<m_szFrame.cy; i+=2) {
			buffer.position(iSrcPosY);
			buffer.get(m_TmpBuf, iDstPosY, m_szFrame.cx);
			buffer.position(iSrcPosY + m_szStride.cx);
			buffer.get(m_TmpBuf, iDstPosY + m_szFrame.cx, m_szFrame.cx);
			iSrcPosY += m_szStride.cx * 2;
			iDstPosY += m_szFrame.cx * 2;
			
			buffer.position(iSrcPosUV);
			buffer.get(m_TmpBuf, iDstPosUV, m_szFrame.cx);
			iSrcPosUV += m_szStride.cx;
			iDstPosUV += m_szFrame.cx;
		}
		
		int[] pImage = new int[m_szFrame.cx * m_szFrame.cy];
		YuvRgbNative.ConvertNV12ToRGB32(m_TmpBuf, m_szFrame.cx, m_szFrame.cy, m_szFrame.cx, pImage);
		return pImage;
	}

}
