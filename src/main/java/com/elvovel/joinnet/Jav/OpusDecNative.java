/*
 * Wraps one native decoder instance held as an integer handle, which is allocated at construction
 * only when the shared library loaded. Init configures channels and sampling rate and records them
 * in the fields only when the native call succeeds. Decode then relies on the stored rate to size
 * FEC frames. The static native helpers inspect or split packets and need no handle.
 */
package com.elvovel.joinnet.Jav;

import com.elvovel.joinnet.JNNative;

public class OpusDecNative {
  public int m_iCodecID;
  public int m_iSamplingRate;
  public int m_iChannels;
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

	public OpusDecNative () {
		if (m_bLibLoaded) {
			m_iCodecID = Alloc();
		}
	}

	public void Free() {
		if (m_iCodecID != 0) {
			Free(m_iCodecID);
			m_iCodecID = 0;
		}
	}

	native   int    Alloc ();
	native   void   Free  (int iCodecID);
	native   boolean Init (int iCodecID, int iChannels, int iSamplingRate);
	native   int  Decode (int iCodecID, byte[] Packet, int iPktPos, int iPacketSize, short[] Audio, int iAudioPos, int iFrameSize, boolean bLost, boolean bFEC);

	static public native int PacketNumFrames (byte[] Packet, int iPktPos, int iPacketSize);
	static public native int PacketNumSamples (byte[] Packet, int iPktPos, int iPacketSize, int iOutSamplingRate);
	static public native int ParsePacket (byte[] Packet, int iPktPos, int iPacketSize, byte[] Payload, int[] PayloadLengths, short[] PayloadAudio);

	public boolean Init (int iChannels, int iSamplingRate) {
		if (m_iCodecID != 0 && Init (m_iCodecID, iChannels, iSamplingRate)) {
			m_iChannels = iChannels;
			m_iSamplingRate = iSamplingRate;
			return true;
		}
		return false;
	}

	public int  Decode (byte[] Packet, int iPktPos, int iPacketSize, short[] Audio, int iAudioPos, boolean bFEC) {
		if (m_iCodecID == 0)
			return -1;
		// With bFEC the frame size is 20 ms at the stored rate, e.g. 48000 * 20 / 1000 = 960
		// samples, and it is 0 if Init never succeeded. Otherwise it is the room left in Audio
		// after iAudioPos. The lost flag is always passed as false.
		return  (bFEC)  ? Decode (m_iCodecID, Packet, iPktPos, iPacketSize, Audio, iAudioPos, m_iSamplingRate * 20 / 1000, false, bFEC)
		                : Decode (m_iCodecID, Packet, iPktPos, iPacketSize, Audio, iAudioPos, Audio.length - iAudioPos, false, bFEC);
	}
}
