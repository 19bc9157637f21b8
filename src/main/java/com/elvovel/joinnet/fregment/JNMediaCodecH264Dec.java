/*
 * Decodes H.264 through the parent decoder, preferring named hardware codecs, and discards input
 * until a buffer holding an IDR slice arrives, so decoding starts on a key frame.
 */
package com.elvovel.joinnet.fregment;

import android.view.Surface;

import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.Size;

public class JNMediaCodecH264Dec extends JNMediaCodecDec {
	boolean m_bWaitForKeyFrame = true;
	
	@Override
	public boolean Initialize(Size szFrame, Surface surface) {
		m_bWaitForKeyFrame = true;
		String [] strCodecNames = new String [] {
				"OMX.qcom.video.decoder.avc",
				"OMX.Nvidia.h264.decode",
				"OMX.google.h264.decoder"
		};
		return super.Initialize(szFrame, strCodecNames, "video/avc", surface);
	}
	
	public boolean QueueEncStream(byte [] pBitStream, int iOffset, int iStreamSize) {
		try {
			synchronized (this) {
				// Walks the NAL units: if a non-IDR slice comes first the buffer is dropped, and
				// other units are skipped. On an IDR slice the size is restored to cover
				// everything from iOffset, so any SPS and PPS before it are passed on too.
				if (m_bWaitForKeyFrame) {
					for (int iStart = iOffset; iStreamSize > 0;) {
						int [] iNaluStart = new int [1];
						int [] iNaluSize = new int [1];
						int iNaluType = JNMediaCodecH264Enc.FindNextNalu(pBitStream, iStart, iStreamSize, iNaluStart, iNaluSize);
						if (iNaluType == 5) { // IDR slice (key frame)
							m_bWaitForKeyFrame = false;
							iStreamSize += (iStart - iOffset);
							break;
						}
						if (iNaluType == 1) // non-IDR slice
							break;
						iStreamSize -= (iNaluStart[0] - iStart + iNaluSize[0]);
						iStart = iNaluStart[0] + iNaluSize[0];
					}
					if (m_bWaitForKeyFrame)
						return false;
				}
			}
			return super.QueueEncStream(pBitStream, iOffset, iStreamSize, 0);
		} catch (Exception e) {
			JNLog.ReportException(e, "JNMediaCodecH264Dec::QueueEncStream()");
		}
		return false;
	}

}
