package com.elvovel.joinnet.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stands in for the audio output device's 16-bit path: AudioTrack.write(short[]) reaches
 * native_write_short, which Robolectric leaves unwritten (it returns 0, so playback never
 * advances). The samples go on, little-endian, to Robolectric's byte path, where audio data
 * listeners hear them. The playback head moves as a device plays: at the track's rate while it
 * plays, never past what was written (Robolectric's own is at the end of what was written).
 */
@Implements(AudioTrack.class)
public class ShadowAudioTrackShorts extends ShadowAudioTrack
{
	@RealObject AudioTrack m_Track;
	long m_nWritten, m_nPlayed, m_lNanos;

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking)
	{
		byte[] Bytes = new byte[sizeInShorts * 2];
		for(int i = 0; i < sizeInShorts; ++i) {
			Bytes[2 * i] = (byte)audioData[offsetInShorts + i];
			Bytes[2 * i + 1] = (byte)(audioData[offsetInShorts + i] >> 8);
		}
		int iResult = native_write_byte(Bytes, 0, Bytes.length, format, isBlocking);
		synchronized(this) {
			if(iResult > 0)
				m_nWritten += iResult / 2 / m_Track.getChannelCount();
		}
		return iResult < 0 ? iResult : iResult / 2;
	}

	@Implementation
	protected synchronized int getPlaybackHeadPosition()
	{
		long lNow = System.nanoTime();
		// The head stands still here in any state but playing, while a real streaming AudioTrack
		// goes on after stop() to play out what was written.
		if(m_Track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
			m_nPlayed = Math.min(m_nWritten, m_nPlayed + (lNow - m_lNanos) * m_Track.getSampleRate() / 1000000000L);
		m_lNanos = lNow;
		return (int)m_nPlayed;
	}

	@Implementation
	protected void play()
	{
		super.play();
		synchronized(this) {
			m_lNanos = System.nanoTime();
		}
	}

	@Implementation
	protected void flush()
	{
		super.flush();
		synchronized(this) {
			m_nWritten = m_nPlayed = 0;
		}
	}
}
