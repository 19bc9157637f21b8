package com.elvovel.joinnet.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stands in for the audio output device's 16-bit path: AudioTrack.write(short[]) reaches
 * native_write_short, which Robolectric leaves unwritten (it returns 0, so playback never
 * advances). The samples go on, little-endian, to Robolectric's byte path, where the head
 * position moves and audio data listeners hear them.
 */
@Implements(AudioTrack.class)
public class ShadowAudioTrackShorts extends ShadowAudioTrack
{
	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking)
	{
		byte[] Bytes = new byte[sizeInShorts * 2];
		for(int i = 0; i < sizeInShorts; ++i) {
			Bytes[2 * i] = (byte)audioData[offsetInShorts + i];
			Bytes[2 * i + 1] = (byte)(audioData[offsetInShorts + i] >> 8);
		}
		int iResult = native_write_byte(Bytes, 0, Bytes.length, format, isBlocking);
		return iResult < 0 ? iResult : iResult / 2;
	}
}
