/*
 * Specialises the encoder for H.264: SetSize creates and configures the codec, SetRates adjusts
 * it, Start allocates a staging buffer, and DequeueEncFrame copies each output buffer there and
 * splits it into start-code-prefixed NAL units. SPS and PPS units are cached rather than copied.
 * SPS is then placed before every slice, and PPS before IDR slices as well. FindNextNalu is also
 * used by the decoder.
 */
package com.elvovel.joinnet.fregment;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;

import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.Size;

import java.nio.ByteBuffer;

import junit.framework.Assert;

public class JNMediaCodecH264Enc extends JNMediaCodecEnc {
	/**
	 * These strings equal MediaFormat's bit-rate, frame-rate and I-frame-interval keys, so
	 * SetCodecFormat can pass them straight to setInteger.
	 */
	public static final String KEY_BIT_RATE = "bitrate";
	public static final String KEY_FRAME_RATE = "frame-rate";
	public static final String KEY_I_FRAME_INTERVAL = "i-frame-interval";
	
	/**
	 * Caches in the shared statics whether any AVC encoder offers planar or semi-planar colour;
	 * only the first call scans.
	 */
	static public boolean IsAvailable() {
		if (!s_bAvailTested) {
			s_bAvailTested = true;
			int[] iColorFmts = new int[] {
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
			};
			for (int j = 0; j < iColorFmts.length; j++)
				if (IsColorSupported(null, MediaFormat.MIMETYPE_VIDEO_AVC, iColorFmts[j]))
					return s_bAvailable = true;
			return false;
		}
		return s_bAvailable;
	}

	/**
	 * These hold the latest SPS and PPS seen in encoder output, plus a staging copy of one output
	 * buffer, sized width*height*3/2 by Start.
	 */
	byte [] m_Sps, m_Pps, m_TmpBuf;
	
	/**
	 * Clears the cached SPS and PPS, since a new codec emits its own.
	 */
	boolean Initialize() {
		String [] strCodecNames = new String [] {
				"OMX.qcom.video.encoder.avc",
				"OMX.Nvidia.h264.encoder",
				"OMX.google.h264.encoder"
		};
		if (super.Initialize(strCodecNames, MediaFormat.MIMETYPE_VIDEO_AVC)) {
			m_Pps = m_Sps = null;
			return true;
		}
		return false;
	}
	
	/**
	 * A codec that already has a size is replaced by a fresh one before the new size is
	 * configured; either way the codec stays stopped until Start.
	 */
	public void SetSize(int iLayer, Size szFrame) {
		synchronized (this) {
			if (m_MCEnc == null || m_szFrame != null)
				Initialize();
			m_szFrame = new Size(szFrame);
			SetCodecFormat();
		}
	}
	
	/**
	 * Bit rate is pushed to a live codec through setParameters. Frame rate and I-frame interval
	 * reconfigure the codec once a size is set, which stops it, so Start must follow. Returns
	 * false only for an unknown key.
	 */
	public boolean SetRates(String strMediaFormatKey, int iValue) {
		synchronized (this) {
			if (strMediaFormatKey.compareTo(KEY_BIT_RATE) == 0) {
				if (m_iBitRate != iValue) {
					m_iBitRate = iValue;
					if (m_MCEnc != null) {
				        Bundle params = new Bundle();
				        params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, iValue);
				    	m_MCEnc.setParameters(params);
					}
				}
			}
			else if (strMediaFormatKey.compareTo(KEY_FRAME_RATE) == 0) {
				if (m_iFrameRate == iValue)
					return true;
				m_iFrameRate = iValue;
				SetCodecFormat();
			}
			else if (strMediaFormatKey.compareTo(KEY_I_FRAME_INTERVAL) == 0) {
				if (m_iIFrameInterval == iValue)
					return true;
				m_iIFrameInterval = iValue;
				SetCodecFormat();
			}
			else
				return false;
			return true;
		}
	}
	
	public int GetRates(String strMediaFormatKey) {
		if (strMediaFormatKey.compareTo(KEY_BIT_RATE) == 0) {
			return m_iBitRate;
		}
		if (strMediaFormatKey.compareTo(KEY_FRAME_RATE) == 0) {
			return m_iFrameRate;
		}
		if (strMediaFormatKey.compareTo(KEY_I_FRAME_INTERVAL) == 0) {
			return m_iIFrameInterval;
		}
		return Integer.MIN_VALUE;
	}
	
	/**
	 * Stride and slice height equal the frame size, matching the tightly packed frames
	 * QueueRawFrame copies in. Stop comes first because MediaCodec accepts configure only while
	 * stopped.
	 */
	void SetCodecFormat() {
		if (m_szFrame == null)
			return;
		Stop();
		if (m_MCEnc != null) {
			android.util.Log.d("JoinNet", "Bit rate " + m_iBitRate + " Frame rate " + m_iFrameRate);
			MediaFormat mf = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, m_szFrame.cx, m_szFrame.cy);
	        mf.setInteger(MediaFormat.KEY_COLOR_FORMAT, m_iColorFormat);
	        mf.setInteger(KEY_BIT_RATE, m_iBitRate);
	        mf.setInteger(KEY_FRAME_RATE, m_iFrameRate);
	        mf.setInteger(JNMediaCodecH264Enc.KEY_I_FRAME_INTERVAL, m_iIFrameInterval);
	        mf.setInteger(MediaFormat.KEY_STRIDE, m_szFrame.cx);
	        mf.setInteger(MediaFormat.KEY_SLICE_HEIGHT, m_szFrame.cy);
	        m_MCEnc.configure(mf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			android.util.Log.d("JoinNet", "Bit rate " + m_iBitRate + " Frame rate " + m_iFrameRate);
		}
	}
	
	@Override
	public boolean Start() {
		if (super.Start()) {
			synchronized (this) {
				if (m_TmpBuf == null || m_TmpBuf.length != m_szFrame.cx * m_szFrame.cy * 3 / 2) {
					m_TmpBuf = new byte [m_szFrame.cx * m_szFrame.cy * 3 / 2];
					if (m_TmpBuf == null) {
						Stop();
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the bytes written at iOffset. It returns 0 when no output is ready within 1000
	 * microseconds, and -1 when not started or after an error, which also stops the codec.
	 * Buffer-set and format changes are absorbed by retrying.
	 */
	public int DequeueEncFrame(byte [] pBitStream, int iOffset) {
		try {
			synchronized (this) {
		    	if (m_MCEnc == null || !m_bCodecStarted)
		    		return -1;
		    	MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
		    	int iIndex;
		    	for (;;) {
		    	    iIndex = m_MCEnc.dequeueOutputBuffer(bi, 1000);
		    	    if (iIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
		    	        m_MCOutBufs = m_MCEnc.getOutputBuffers();
		    	        continue;
		    	    }
		    	    if (iIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
		    	    	break;
		    	}
		    		
		    	if (iIndex < 0)
		    		return 0;
				Assert.assertTrue("MC output buffer too small", pBitStream.length - iOffset >= bi.size);
		    	ByteBuffer buffer = m_MCOutBufs[iIndex];
			    buffer.position(bi.offset);
			    buffer.limit(bi.offset + bi.size);
			    buffer.get(m_TmpBuf, 0, bi.size);
		    	m_MCEnc.releaseOutputBuffer(iIndex, false);
		    	
				int [] iStartPos = new int [1];
				int [] iNaluSize = new int [1];
		        int iTmpOfst = 0, iTmpSize = bi.size;
		        final int iOffset0 = iOffset;
		    	// For an IDR output the result reads SPS, PPS, IDR slice. Other slices get SPS
		    	// only, other unit types are copied as they are, and SPS and PPS units themselves
		    	// are not copied.
		    	while (iTmpSize > 0) {
					int iNaluType = FindNextNalu(m_TmpBuf, iTmpOfst, iTmpSize, iStartPos, iNaluSize);
					if (iNaluType < 0)
						break;
					if (iNaluType == 7) { // Sps
						m_Sps = new byte [iNaluSize[0]];
						System.arraycopy(m_TmpBuf, iStartPos[0], m_Sps, 0, m_Sps.length);
					}
					else if (iNaluType == 8) { // Pps
						m_Pps = new byte [iNaluSize[0]];
						System.arraycopy(m_TmpBuf, iStartPos[0], m_Pps, 0, m_Pps.length);
					}
		        	else {
			        	if (iNaluType == 1 || iNaluType == 2 ||
			        		iNaluType == 3 || iNaluType == 4 || iNaluType == 5) { // Slice or key frame
							if (m_Sps != null) {
								System.arraycopy(m_Sps, 0, pBitStream, iOffset, m_Sps.length);
								iOffset += m_Sps.length;
							}
			        		if (iNaluType == 5 && m_Pps != null) { // Key frame
								System.arraycopy(m_Pps, 0, pBitStream, iOffset, m_Pps.length);
								iOffset += m_Pps.length;
			        		}
						}
			        	System.arraycopy(m_TmpBuf, iStartPos[0], pBitStream, iOffset, iNaluSize[0]);
						iOffset += iNaluSize[0];
					}
					iTmpSize -= iStartPos[0] + iNaluSize[0] - iTmpOfst;
					iTmpOfst = iStartPos[0] + iNaluSize[0];
		    	}
		    	return Math.max(iOffset - iOffset0, 0);
			}
    	} catch (Exception e) {
    		JNLog.ReportException(e, "JNMediaCodecH264Enc::DequeueEncFrame()");
    		Stop();
    	}
    	return -1;
	}
		
	// Finds the next start-code-prefixed NAL unit; returns its nal_unit_type or -1 if none
	static public int FindNextNalu(byte [] pBitStream, int iOffset, int iSize, int [] iNaluStart, int [] iNaluSize) {
		iNaluStart[0] = -1;
		int i, iNalType = -1, iZeros = 0;
		// The end is pulled back one byte so that the type byte read at i+1 after a start code
		// always lies inside the range.
		for (i = iOffset, iSize += iOffset - 1; i < iSize; i++) {
			if (pBitStream[i] == 0)
				iZeros++;
			else {
				if (pBitStream[i] == 1 && iZeros >= 2) {
					if (iNaluStart[0] >= 0) { // start code of the following NAL unit
						i--;
						break;
					}
					iNaluStart[0] = i - Math.min(iZeros, 3);
					i++;
					iNalType = pBitStream[i] & 0x1f;
				}
				iZeros = 0;
			}
		}
		// For 00 00 00 01 65 AA 00 00 01 41, the start is 0 and the type is 5. The next start code
		// stops the scan at index 7 with two zeros counted, so the size is 7-2-0+1 = 6, covering
		// bytes 0 to 5.
		iNaluSize[0] = i - iZeros - iNaluStart[0] + 1;
		return iNalType;
	}
}
