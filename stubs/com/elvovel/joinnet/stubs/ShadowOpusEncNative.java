/*
 * Keeps, for each handle, a mono VOIP Concentus encoder and a repacketizer. Encode gives -1 and
 * EnableFEC gives false until Init has run. PackData copies each packet before adding it.
 * TakeOutPacket writes 0 bytes when nothing was packed, then resets the repacketizer and the list.
 */
package com.elvovel.joinnet.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.elvovel.joinnet.Jav.OpusEncNative;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusRepacketizer;

/**
 * Stands in for the native Opus encoder and repacketizer (OpusEncNative of the Jav library):
 * hands them on to Concentus. TakeOutPacket merges the packets given since the last one and
 * starts over.
 */
@Implements(value = OpusEncNative.class, isInAndroidSdk = false)
public class ShadowOpusEncNative
{
	static class Codec
	{
		OpusEncoder m_Enc;
		OpusRepacketizer m_Repacketizer = new OpusRepacketizer();
		List<byte[]> m_Packed = new ArrayList<>();
	}

	@Implementation
	protected int Alloc()
	{
		return StubHandles.Put(new Codec());
	}

	@Implementation
	protected void Free(int iCodecID)
	{
		StubHandles.Remove(iCodecID);
	}

	@Implementation
	protected boolean Init(int iCodecID, int iSamplingRate, int iTargetBitRate)
	{
		Codec C = StubHandles.Get(iCodecID);
		try {
			C.m_Enc = new OpusEncoder(iSamplingRate, 1, OpusApplication.OPUS_APPLICATION_VOIP);
			C.m_Enc.setBitrate(Math.min(iTargetBitRate, 256000));
			return true;
		}
		catch(Exception e) {
			return false;
		}
	}

	@Implementation
	protected int Encode(int iCodecID, short[] Pcm, int iPcmPos, int iPcmLen, byte[] Packet, int pktPos, int iMaxPacketSize)
	{
		Codec C = StubHandles.Get(iCodecID);
		try {
			return C.m_Enc == null ? -1 : C.m_Enc.encode(Pcm, iPcmPos, iPcmLen, Packet, pktPos, Math.min(iMaxPacketSize, Packet.length - pktPos));
		}
		catch(Exception e) {
			return -1;
		}
	}

	@Implementation
	protected boolean EnableFEC(int iCodecID, boolean bEnable)
	{
		Codec C = StubHandles.Get(iCodecID);
		if(C.m_Enc == null)
			return false;
		C.m_Enc.setUseInbandFEC(bEnable);
		C.m_Enc.setPacketLossPercent(bEnable ? 10 : 0);
		return true;
	}

	@Implementation
	protected boolean InitRepacketizer(int iCodecID)
	{
		Codec C = StubHandles.Get(iCodecID);
		C.m_Repacketizer.Reset();
		C.m_Packed.clear();
		return true;
	}

	@Implementation
	protected boolean PackData(int iCodecID, byte[] Data, int iDataSize)
	{
		Codec C = StubHandles.Get(iCodecID);
		if(iDataSize <= 0)
			return false;
		// the repacketizer keeps pointing into what it was given
		byte[] Copy = Arrays.copyOf(Data, iDataSize);
		if(C.m_Repacketizer.addPacket(Copy, 0, iDataSize) != 0)
			return false;
		C.m_Packed.add(Copy);
		return true;
	}

	@Implementation
	protected int TakeOutPacket(int iCodecID, byte[] Packet, int pktPos, int iMaxPacketSize)
	{
		Codec C = StubHandles.Get(iCodecID);
		int iSize = C.m_Packed.isEmpty() ? 0 : C.m_Repacketizer.createPacket(Packet, pktPos, Math.min(iMaxPacketSize, Packet.length - pktPos));
		InitRepacketizer(iCodecID);
		return iSize;
	}
}
