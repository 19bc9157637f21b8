package com.elvovel.joinnet.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.elvovel.joinnet.Jav.OpusDecNative;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusPacketInfo;

/**
 * Stands in for the native Opus decoder and packet parser (OpusDecNative of the Jav library):
 * decoding (with FEC and loss concealment) goes to Concentus; ParsePacket splits a packet into
 * its frames itself, as opus_packet_parse does: the frames' offsets in the packet and sizes, and
 * in Payload[0] the TOC byte of a one-frame packet.
 */
@Implements(value = OpusDecNative.class, isInAndroidSdk = false)
public class ShadowOpusDecNative
{
	@Implementation
	protected int Alloc()
	{
		return StubHandles.Put(new OpusDecoder[1]);
	}

	@Implementation
	protected void Free(int iCodecID)
	{
		StubHandles.Remove(iCodecID);
	}

	@Implementation
	protected boolean Init(int iCodecID, int iChannels, int iSamplingRate)
	{
		OpusDecoder[] Dec = StubHandles.Get(iCodecID);
		try {
			Dec[0] = new OpusDecoder(iSamplingRate, iChannels);
			return true;
		}
		catch(Exception e) {
			return false;
		}
	}

	@Implementation
	protected int Decode(int iCodecID, byte[] Packet, int iPktPos, int iPacketSize, short[] Audio, int iAudioPos, int iFrameSize, boolean bLost, boolean bFEC)
	{
		OpusDecoder[] Dec = StubHandles.Get(iCodecID);
		try {
			if(Dec[0] == null)
				return -1;
			return bLost ? Dec[0].decode(null, 0, 0, Audio, iAudioPos, iFrameSize, false)
						 : Dec[0].decode(Packet, iPktPos, iPacketSize, Audio, iAudioPos, iFrameSize, bFEC);
		}
		catch(Exception e) {
			return -1;
		}
	}

	@Implementation
	protected static int PacketNumFrames(byte[] Packet, int iPktPos, int iPacketSize)
	{
		return OpusPacketInfo.getNumFrames(Packet, iPktPos, iPacketSize);
	}

	@Implementation
	protected static int PacketNumSamples(byte[] Packet, int iPktPos, int iPacketSize, int iOutSamplingRate)
	{
		return OpusPacketInfo.getNumSamples(Packet, iPktPos, iPacketSize, iOutSamplingRate);
	}

	@Implementation
	protected static int ParsePacket(byte[] Packet, int iPktPos, int iPacketSize, byte[] Payload, int[] PayloadLengths, short[] PayloadAudio)
	{
		if(iPacketSize < 1)
			return -1;
		int iToc = Packet[iPktPos] & 0xFF, p = iPktPos + 1, iEnd = iPktPos + iPacketSize, nFrames;
		int[] Sizes = new int[48];
		switch(iToc & 3) {
		case 0:
			nFrames = 1;
			Sizes[0] = iEnd - p;
			break;
		case 1:
			nFrames = 2;
			if(((iEnd - p) & 1) != 0)
				return -1;
			Sizes[0] = Sizes[1] = (iEnd - p) / 2;
			break;
		case 2:
			nFrames = 2;
			if(p >= iEnd)
				return -1;
			Sizes[0] = FrameLength(Packet, p, iEnd);
			p += (Packet[p] & 0xFF) < 252 ? 1 : 2;
			Sizes[1] = iEnd - p - Sizes[0];
			break;
		default: {
			if(p >= iEnd)
				return -1;
			int iCount = Packet[p++] & 0xFF;
			nFrames = iCount & 0x3F;
			// Only the count is bounded here. libopus's opus_packet_parse also refuses a code 3
			// packet whose frames together last more than 120 ms (the TOC's frame duration times
			// the count), so, for example, 10 frames of 20 ms parse here but not in libopus.
			if(nFrames == 0 || nFrames > 48)
				return -1;
			if((iCount & 0x40) != 0) {	// padding
				int iPad;
				do {
					if(p >= iEnd)
						return -1;
					iPad = Packet[p++] & 0xFF;
					iEnd -= iPad == 255 ? 254 : iPad;
				} while(iPad == 255);
			}
			if((iCount & 0x80) != 0) {	// VBR
				for(int i = 0; i < nFrames - 1; ++i) {
					if(p >= iEnd)
						return -1;
					Sizes[i] = FrameLength(Packet, p, iEnd);
					p += (Packet[p] & 0xFF) < 252 ? 1 : 2;
				}
				int iLast = iEnd - p;
				for(int i = 0; i < nFrames - 1; ++i)
					iLast -= Sizes[i];
				Sizes[nFrames - 1] = iLast;
			} else {
				if((iEnd - p) % nFrames != 0)
					return -1;
				for(int i = 0; i < nFrames; ++i)
					Sizes[i] = (iEnd - p) / nFrames;
			}
			break;
		}
		}
		for(int i = 0; i < nFrames; ++i) {
			if(Sizes[i] < 0 || Sizes[i] > 1275 || p + Sizes[i] > iEnd)
				return -1;
			PayloadLengths[i] = p;
			PayloadAudio[i] = (short)Sizes[i];
			p += Sizes[i];
		}
		Payload[0] = (byte)(iToc & 0xFC);
		return nFrames;
	}

	/** A frame length of one byte (< 252) or two (b0 + 4 * b1). */
	static int FrameLength(byte[] Packet, int p, int iEnd)
	{
		int b0 = Packet[p] & 0xFF;
		return b0 < 252 ? b0 : (p + 1 < iEnd ? b0 + 4 * (Packet[p + 1] & 0xFF) : -1);
	}
}
