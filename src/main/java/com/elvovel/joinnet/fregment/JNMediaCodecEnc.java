/*
 * Wraps an Android MediaCodec video encoder: Initialize picks a codec and colour format, Start
 * runs it and fetches its buffer arrays, QueueRawFrame converts each NV21 camera frame and queues
 * it, and Stop and Release tear it down. Start needs m_szFrame, which subclasses set and configure
 * between Initialize and Start. The codec, started flag, buffers and frame counter are shared
 * state, locked on this in Release, Start, Stop and QueueRawFrame.
 */
package com.elvovel.joinnet.fregment;

import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Bundle;
import android.os.SystemClock;

import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.Size;

import java.nio.ByteBuffer;

import junit.framework.Assert;

public class JNMediaCodecEnc {
	/**
	 * Static so the subclass's codec-list scan for availability runs only once; s_bAvailable holds
	 * its answer.
	 */
	static boolean s_bAvailTested = false;
	static boolean s_bAvailable = false;
	
	MediaCodec m_MCEnc;
	/**
	 * Valid only while started: Start fetches them after start(), and Stop sets them to null.
	 */
	ByteBuffer[] m_MCInBufs, m_MCOutBufs;
	int m_iColorFormat;
	int m_iBitRate, m_iFrameRate, m_iIFrameInterval;
	/**
	 * Start refuses to run while this is null, and QueueRawFrame sizes every input as
	 * width*height*3/2 from it.
	 */
	Size m_szFrame;
	boolean m_bCodecStarted;
	long m_lStartTime;
	int m_iFrameNum;
	
	public JNMediaCodecEnc() {
		// Defaults are 256000 bit/s, 15 frames/s, and an I-frame interval of 6 in MediaFormat's
		// units for that key (seconds).
		this.m_iBitRate = 256000;
		this.m_iFrameRate = 15;
		this.m_iIFrameInterval = 6;
		m_bCodecStarted = false;
		m_lStartTime = 0;
		m_iFrameNum = 0;
	}
	
	/**
	 * Tries each named codec with semi-planar and then planar colour, and keeps the first that
	 * lists the format and can be created. Creation errors are swallowed so the next candidate is
	 * tried. If none works, any encoder of the type is used. Returns false only if nothing could
	 * be created.
	 */
	boolean Initialize(String [] strCodecNames, String strCodecType) {
		// Releasing first lets a repeated Initialize replace an earlier codec, and it leaves
		// m_MCEnc null so the search below runs.
		Release();
		m_bCodecStarted = false;
		final int iColorFmts[] = new int [] {
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
		};
		// The null checks end both loops at the first codec created, so earlier names and
		// semi-planar colour win; a creation that throws leaves m_MCEnc null and the search goes
		// on.
		for (int i = 0; i < strCodecNames.length && m_MCEnc == null; i++)
			for (int j = 0; j < iColorFmts.length && m_MCEnc == null; j++)
				if (IsColorSupported(strCodecNames[i], strCodecType, iColorFmts[j])) {
					m_iColorFormat = iColorFmts[j];
					try {
						m_MCEnc = MediaCodec.createByCodecName(strCodecNames[i]);
					} catch (Exception e) { }
				}
		for (int j = 0; j < iColorFmts.length && m_MCEnc == null; j++)
			if (IsColorSupported(null, strCodecType, iColorFmts[j])) {
				m_iColorFormat = iColorFmts[j];
				try {
					m_MCEnc = MediaCodec.createEncoderByType(strCodecType);
				} catch (Exception e) { }
			}
		if (m_MCEnc != null) {
			m_iFrameNum = 0;
			m_lStartTime = SystemClock.elapsedRealtime();
			JNLog.DEBUG_LOG(0,
					"MediaCodec " + strCodecType + " encoder " + m_MCEnc.getName());
			return true;
		}
		return false;
	}
		
    /**
     * Stops before releasing so the started flag and buffer arrays are reset too; with no codec it
     * does nothing.
     */
    public void Release() {
    	synchronized (this) {
	        if (m_MCEnc != null) {
	        	Stop();
	            m_MCEnc.release();
	            m_MCEnc = null;
	        }
    	}
    }
    
    /**
     * Calling this again while started skips start() but refreshes the buffer arrays.
     */
    public boolean Start() {
    	synchronized (this) {
	    	if (m_MCEnc == null || m_szFrame == null)
	    		return false;
	    	if (!m_bCodecStarted) {
	    		m_MCEnc.start();
		    	m_bCodecStarted = true;
	    	}
	    	m_MCInBufs = m_MCEnc.getInputBuffers();
	        m_MCOutBufs = m_MCEnc.getOutputBuffers();
	    	return true;
    	}
    }
    
    public void Stop() {
    	synchronized (this) {
	        if (m_MCEnc != null) {
	        	if (m_bCodecStarted) {
	        		m_MCEnc.stop();
	        		m_bCodecStarted = false;
	        	}
		    	m_MCInBufs = null;
		    	m_MCOutBufs = null;
	        }
    	}
    }
    
    public boolean IsStarted() {
    	return m_bCodecStarted;
    }

    /**
     * Scans every device codec for an encoder with this name (any name when null) and this MIME
     * type whose colour list holds the format; each such codec that lacks it has its offered
     * formats logged before the scan moves on.
     */
    static boolean IsColorSupported(String strCodecName, String strCodecType, int iColorFormat) {
        int iCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < iCount; i++) {
            MediaCodecInfo ci = MediaCodecList.getCodecInfoAt(i);
            if (ci.isEncoder()) {
            	String strMediaCodecName = ci.getName();
            	if (strCodecName == null || strCodecName.equals(strMediaCodecName)) {
            		String[] types = ci.getSupportedTypes();
                    for (int j = 0; j < types.length; j++) {
                        if (types[j].equals(strCodecType)) {
                            MediaCodecInfo.CodecCapabilities cap = ci.getCapabilitiesForType(types[j]);
                            String strUnsupportColorFormat = null;
                            for (int k = 0; k < cap.colorFormats.length; k++) {
                            	if (cap.colorFormats[k] == iColorFormat)
                            		return true;
                            	String strMessage = "\t\t\t\t" + cap.colorFormats[k];
                            	if (strUnsupportColorFormat == null)
                            		strUnsupportColorFormat = strMessage;
                            	else
                            		strUnsupportColorFormat += "\n" + strMessage;
                            }
                            if (strUnsupportColorFormat != null)
                            	JNLog.DEBUG_LOG(0,
                            			"MediaCodec " + strCodecType + " encoder " + strMediaCodecName +
                            			" has the following unsupported color format\n" + strUnsupportColorFormat);
                        }
                    }
            	}
            }
        }
        return false;
    }
    
    /**
     * Non-blocking: returns false when the codec is not started or no input buffer is free at
     * once. If conversion yields nothing, the dequeued buffer is handed back to the codec empty.
     * An exception is reported and stops the codec, so Start must be called again.
     */
    public boolean QueueRawFrame(byte [] pImage, int iCapWidth, int iCapHeight, int iRotationDegrees, boolean bReverse, int iImageFormat,
    							 boolean bSyncFrame) {
    	try {
    		synchronized (this) {
    	    	if (m_MCEnc == null || !m_bCodecStarted)
    	    		return false;
	    		int iIndex = m_MCEnc.dequeueInputBuffer(0);
	    		if (iIndex < 0)
	    			return false;
	    		ByteBuffer buffer = m_MCInBufs[iIndex];
	    		buffer.clear();
	    		int iYSize = m_szFrame.cx * m_szFrame.cy;
	    		Assert.assertTrue("MC input buffer too small", buffer.limit() >= iYSize * 3 / 2);
		    	
		    	long lTime = (SystemClock.elapsedRealtime() - m_lStartTime) * 1000;
		    	byte [] bs = RotateImage(pImage, iCapWidth, iCapHeight, iRotationDegrees, bReverse, iImageFormat);
		    	if (bs == null) {
		    		m_MCEnc.queueInputBuffer(iIndex, 0, 0, lTime, 0);
		    		return false;
		    	}
		    	buffer.put(bs);
		    	// Timestamps in microseconds follow the frame count, not the clock: at 15 fps
		    	// frame 30 gets 30*1000000/15 = 2000000.
		    	lTime = m_iFrameNum++ * 1000000L / m_iFrameRate;
		    	
		    	if (bSyncFrame)
		    		ForceIFrame();
		    	m_MCEnc.queueInputBuffer(iIndex, 0, iYSize * 3 / 2, lTime, bSyncFrame ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0);
		    	return true;
    		}
    	} catch (Exception e) {
    		JNLog.ReportException(e, "JNMediaCodecH264Enc::QueueRawFrame()");
    		Stop();
    	}
    	return false;
    }
    
    /**
     * Asks the codec for a key frame through the request-sync parameter; does nothing without a
     * codec.
     */
    public void ForceIFrame() {
    	if (m_MCEnc == null)
    		return;
    	Bundle params = new Bundle();
    	params.putInt("request-sync", 0);
    	m_MCEnc.setParameters(params);
    }
    
    /**
     * Returns null for non-positive sizes, for rotations other than 0, 90, 180 or 270, and for any
     * case but NV21 input to a semi-planar codec.
     */
    byte [] RotateImage(byte [] pImageIn, int iCapWidth, int iCapHeight, int iRotationDegrees, boolean bReverse, int iImageFormat) {
    	if (iCapWidth <= 0 || iCapHeight <= 0 ||
    			iRotationDegrees != 0 && iRotationDegrees != 90 && iRotationDegrees != 180 && iRotationDegrees != 270)
    		return null;
    	byte [] bs = null;
    	switch (m_iColorFormat) {
        case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
            	break;
        case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
        	break;
        case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
        	if (iImageFormat ==	ImageFormat.NV21)
        		bs = RotateNV21ToYUV420SemiPlanar(pImageIn, iCapWidth, iCapHeight, iRotationDegrees, bReverse);
        	break;
        }
    	return bs;
    }
    
    /**
     * Input is NV21: a width*height luma plane, then height/2 rows of interleaved V,U bytes. The
     * output uses U,V order instead, and for 90 and 270 it is height wide and width tall. Without
     * rotation or mirroring, the caller's array is converted in place and returned.
     */
    static byte [] RotateNV21ToYUV420SemiPlanar(byte [] pImageIn, int iCapWidth, int iCapHeight, int iRotationDegrees, boolean bReverse) {
    	int iImageSize = iCapWidth * iCapHeight;
    	int iSize = iImageSize * 3 / 2;
    	if (iRotationDegrees != 0 || bReverse) {
    		byte [] pImageOut = new byte[iSize];
	    	// Mirrors each row, chroma rows included; reversing a chroma row also turns each V,U
	    	// pair into U,V, so V0 U0 V1 U1 becomes U1 V1 U0 V0.
	    	if (iRotationDegrees == 0) {
    			for (int i = 0; i < iSize; i += iCapWidth)
    				for (int j = 0; j < iCapWidth; j++)
    					pImageOut[i + j] = pImageIn[i + iCapWidth - 1 - j];
	    	}
	    	else if (iRotationDegrees == 90) {
		    	// Output row y is input column y read from the top down, a transpose.
		    	if (bReverse) {
		    		int i = 0;
		    		for (int y = 0; y < iCapWidth; y++)
		    			for (int x = 0; x < iCapHeight; x++)
		    				pImageOut[i++] = pImageIn[x * iCapWidth + y];
		    		// From here the height counts chroma rows, and each y step covers one V,U
		    		// pair, written as U then V.
		    		iCapHeight /= 2;
		    		i = 0;
		    		for (int y = 0; y < iCapWidth; y += 2)
		    			for (int x = 0; x < iCapHeight; x++, i += 2) {
		    				pImageOut[iImageSize + i] = pImageIn[x * iCapWidth + iImageSize + y + 1];
		    				pImageOut[iImageSize + i + 1] = pImageIn[x * iCapWidth + iImageSize + y];
		    			}
		    	}
	    		else {
		    		// Output row y is input column y read from the bottom up, a clockwise turn:
		    		// out(r,c) = in(H-1-c, r).
		    		int i = 0;
		    		for (int y = 0; y < iCapWidth; y++)
		    			for (int x = 1; x <= iCapHeight; x++)
		    				pImageOut[i++] = pImageIn[iImageSize - x * iCapWidth + y];
		    		iCapHeight /= 2;
		    		i = 0;
		    		for (int y = 0; y < iCapWidth; y += 2)
		    			for (int x = 1; x <= iCapHeight; x++, i += 2) {
		    				pImageOut[iImageSize + i] = pImageIn[iSize - x * iCapWidth + y + 1];
		    				pImageOut[iImageSize + i + 1] = pImageIn[iSize - x * iCapWidth + y];
		    			}
	    		}
	    	}
	    	else if (iRotationDegrees == 180) {
		    	// With bReverse only the row order is reversed, a vertical flip; chroma pairs keep
		    	// their order but are swapped.
		    	if (bReverse) {
		    		for (int i = 0; i < iImageSize; i += iCapWidth)
		    			System.arraycopy(pImageIn, iImageSize - iCapWidth - i, pImageOut, i, iCapWidth);
		    		int iCSize = iImageSize / 2;
		    		for (int i = 0; i < iCSize; i += iCapWidth)
		    			for (int  j = 0; j < iCapWidth; j += 2) {
		    				pImageOut[iImageSize + i + j] = pImageIn[iSize - iCapWidth - i + j + 1];
		    				pImageOut[iImageSize + i + j + 1] = pImageIn[iSize - iCapWidth - i + j];
		    			}
		    	}
	    		else {
		    		for (int i = 0; i < iImageSize; i++)
		    			pImageOut[i] = pImageIn[iImageSize - 1 - i];
		    		int iCSize = iImageSize / 2;
		    		// Reversing the chroma plane byte by byte rotates it and turns each V,U pair
		    		// into U,V in one pass.
		    		for (int i = 0; i < iCSize; i++)
		    			pImageOut[iImageSize + i] = pImageIn[iSize - 1 - i];
	    		}
	    	}
	    	else if (iRotationDegrees == 270) {
	    		if (bReverse) {
		    		int i = 0;
		    		for (int y = 1; y <= iCapWidth; y++)
		    			for (int x = 0; x < iCapHeight; x++)
		    				pImageOut[i++] = pImageIn[iImageSize - x * iCapWidth - y];
		    		iCapHeight /= 2;
		    		i = 0;
		    		for (int y = 2; y <= iCapWidth; y += 2)
		    			for (int x = 0; x < iCapHeight; x++, i += 2) {
		    				pImageOut[iImageSize + i] = pImageIn[iSize - x * iCapWidth - y + 1];
		    				pImageOut[iImageSize + i + 1] = pImageIn[iSize - x * iCapWidth - y];
		    			}
	    		}
	    		else {
		    		int i = 0;
		    		// Output row y-1 is input column W-y read from the top down, a
		    		// counter-clockwise turn.
		    		for (int y = 1; y <= iCapWidth; y++)
		    			for (int x = 1; x <= iCapHeight; x++)
		    				pImageOut[i++] = pImageIn[x * iCapWidth - y];
		    		iCapHeight /= 2;
		    		i = 0;
		    		for (int y = 2; y <= iCapWidth; y += 2)
		    			for (int x = 1; x <= iCapHeight; x++, i += 2) {
		    				pImageOut[iImageSize + i] = pImageIn[x * iCapWidth + iImageSize - y + 1];
		    				pImageOut[iImageSize + i + 1] = pImageIn[x * iCapWidth + iImageSize - y];
		    			}
	    		}
	    	}
	    	pImageIn = pImageOut;
    	}
    	else {
    		// No rotation: swap each V/U chroma pair in place (NV21 to NV12)
    		for (int i = iImageSize; i < iSize; i += 2) {
    			byte V = pImageIn[i];
    			pImageIn[i] = pImageIn[i + 1];
    			pImageIn[i + 1] = V;
    		}
    	}
    	return pImageIn;
    }
}
