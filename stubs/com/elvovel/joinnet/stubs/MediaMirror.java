package com.elvovel.joinnet.stubs;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.elvovel.joinnet.JNcallback;

/**
 * Stands in for the meeting server's media relay, as seen from the participant the meeting file
 * names as the mirror: while connected, two workers take what this client sends (the packets
 * jn_callback_TryGetAudioForSending / TryGetVideoForSending hand the kernel), write the mirror
 * as their sender (header bytes 0..1, see ShadowJNinfo.ParseSSRC) and hand them back with
 * jn_callback_AudioPacketRecved / VideoPacketRecved (video only while this client requests it,
 * jn_command_RequestVideo). Counts the packets sent by codec id, and prints the codec of each kind
 * when its first packet passes.
 */
public class MediaMirror
{
	public static final Map<Integer, Integer> g_AudioSent = new ConcurrentHashMap<>();
	public static final Map<Integer, Integer> g_VideoSent = new ConcurrentHashMap<>();
	static volatile int g_iGeneration;

	/** Called by Meeting when the meeting is connected. */
	public static void Start(Meeting M)
	{
		if(M.m_iMirrorID < 0)
			return;
		int iGeneration = ++g_iGeneration;
		for(boolean bAudio : new boolean[] { true, false }) {
			Thread Relay = new Thread(() -> Relay(M, bAudio, iGeneration), bAudio ? "Mirror audio" : "Mirror video");
			Relay.setDaemon(true);
			Relay.start();
		}
	}

	static void Relay(Meeting M, boolean bAudio, int iGeneration)
	{
		byte[] Data = new byte[bAudio ? 10000 : 1 << 20];
		int[] LenCodec = new int[2];
		try {
			while(M.m_bConnected && iGeneration == g_iGeneration) {
				boolean bGot = bAudio
					? JNcallback.jn_callback_WaitAudioAvailableForSending(100) == 1 && JNcallback.jn_callback_TryGetAudioForSending(Data, LenCodec) == 1
					: JNcallback.jn_callback_WaitVideoAvailableForSending(100) == 1 && JNcallback.jn_callback_TryGetVideoForSending(Data, LenCodec) == 1;
				if(!bGot) {
					Thread.sleep(5);
					continue;
				}
				byte[] Packet = Arrays.copyOf(Data, LenCodec[0]);
				Packet[0] = (byte)(M.m_iMirrorID >> 8);
				Packet[1] = (byte)M.m_iMirrorID;
				if((bAudio ? g_AudioSent : g_VideoSent).merge(LenCodec[1], 1, Integer::sum) == 1)
					M.Print(M.m_iMyID, (bAudio ? "audio" : "video") + " in " + Codec(LenCodec[1]) + " (codec " + LenCodec[1] + ")");
				if(bAudio)
					JNcallback.jn_callback_AudioPacketRecved(Packet, LenCodec[0], LenCodec[1]);
				else if(M.m_bRecvVideo)
					JNcallback.jn_callback_VideoPacketRecved(Packet, LenCodec[0], LenCodec[1]);
			}
		}
		catch(InterruptedException e) {
		}
	}

	static String Codec(int iCodec)
	{
		switch(iCodec) {
		case JNcallback.AUDIO_DFLT: return "HM audio";
		case JNcallback.AUDIO_ILBC: return "iLBC";
		case JNcallback.AUDIO_G711: return "G.711";
		case JNcallback.AUDIO_G726: return "G.726";
		case JNcallback.AUDIO_G726_11: return "G.711/G.726 at 11 kHz";
		case JNcallback.AUDIO_OPUS: return "Opus";
		case JNcallback.VIDEO_DFLT: return "HM video";
		case JNcallback.VIDEO_H264: return "H.264";
		case JNcallback.VIDEO_F264: return "H.264 (high quality)";
		case JNcallback.VIDEO_MJPG: return "MJPEG";
		default: return "PCM or unknown";
		}
	}
}
