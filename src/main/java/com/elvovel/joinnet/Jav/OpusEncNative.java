/*
 * Wraps one native encoder held as an integer handle, which is allocated at construction only when
 * the shared library loaded. Init sets sampling rate and target bit rate, and Encode turns a PCM
 * range into packet bytes limited by iMaxPacketSize. InitRepacketizer, PackData and TakeOutPacket
 * work on the same handle to feed data in and take a packet out. Every wrapper checks for a zero
 * handle before calling native code.
 */
package com.elvovel.joinnet.Jav;

import com.elvovel.joinnet.JNNative;

public class OpusEncNative {
  public int m_iCodecID;
	static boolean m_bLibLoaded = false;
	static {
		try {
			// ARM CPU with NEON support
			if ((JNNative.GetCpuFamily() & 1) != 0 &&
				(JNNative.GetCpuFeatures() & 4L) != 0)
				System.loadLibrary("Jav_neon");
			else
				System.loadLibrary("Jav");
			m_bLibLoaded = true;
		} catch (Exception | UnsatisfiedLinkError e) { }
	}

	public OpusEncNative () {
		if (m_bLibLoaded) {
			m_iCodecID = Alloc();
		}
	}

	public void Free() {
		if (m_iCodecID != 0) {
			Free(m_iCodecID);
			// Zeroing the handle after freeing sends every later wrapper call down the no-handle
			// path.
			m_iCodecID = 0;
		}
	}

	native   int     Alloc ();
	native   void    Free  (int iCodecID);
	native   boolean Init (int iCodecID, int iSamplingRate, int iTargetBitRate);
	native   int	Encode (int iCodecID, short[] Pcm, int iPcmPos, int iPcmLen, byte[] Packet, int pktPos, int iMaxPacketSize);
	native   boolean EnableFEC (int iCodecID, boolean bEnable);
	native   boolean InitRepacketizer (int iCodecID) ;
	native   boolean PackData (int iCodecID, byte[] Data, int iDataSize) ;
	native   int  TakeOutPacket (int iCodecID, byte[] Packet, int pktPos, int iMaxPacketSize) ;



	public boolean Init (int  iSamplingRate, int iTargetBitRate) {
		if (m_iCodecID == 0)
			return false;
		return Init (m_iCodecID, iSamplingRate, iTargetBitRate);
	}

	/**
	 * Returns 0 without a handle, not -1 as the video and iLBC wrappers do. A zero result
	 * therefore has to be read as nothing written.
	 */
	public int  Encode (short[] Pcm, int iPcmPos, int iPcmLen, byte[] Packet, int pktPos, int iMaxPacketSize) {
		if (m_iCodecID == 0)
			return 0;
		return  Encode (m_iCodecID, Pcm, iPcmPos, iPcmLen, Packet, pktPos, iMaxPacketSize);
	}

	public boolean EnableFEC (boolean bEnable) {
		if (m_iCodecID == 0)
			return false;
		return  EnableFEC (m_iCodecID, bEnable);
	}

	public boolean InitRepacketizer () {
		if (m_iCodecID == 0)
			return false;
		return  InitRepacketizer (m_iCodecID);
	}

	public boolean PackData (byte[] Data, int iDataSize) {
		if (m_iCodecID == 0)
			return false;
		return  PackData (m_iCodecID, Data, iDataSize);
	}

	public int  TakeOutPacket (byte[] Packet, int pktPos, int iMaxPacketSize) {
		// As in Encode, a missing handle yields 0, the same value as an empty result.
		if (m_iCodecID == 0)
			return 0;
		return  TakeOutPacket (m_iCodecID, Packet, pktPos, iMaxPacketSize);
	}
}
