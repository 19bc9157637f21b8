/*
 * Captures every buffer written to an AudioTrack through Robolectric's listener while a media
 * meeting plays the microphone WAV back, and compares loudness. Rms turns 16-bit little-endian
 * bytes into a root mean square, and Bytes copies the capture under the lock the listener writes
 * with. The test also waits for the play VolumeView to show a level.
 */
package com.elvovel.joinnet;

import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.sound.sampled.AudioSystem;

import com.elvovel.joinnet.AV.VolumeView;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HearTest
{
	/** The RMS of 16-bit little-endian samples in bytes iFrom to iTo. */
	static double Rms(byte[] b, int iFrom, int iTo)
	{
		double d = 0;
		// i + 1 < iTo skips a trailing odd byte. The low byte is masked to unsigned and the high
		// byte keeps its sign, so bytes 0x00 and 0xFF give -256.
		for (int i = iFrom; i + 1 < iTo; i += 2)
			d += Math.pow((short) ((b[i] & 0xFF) | b[i + 1] << 8), 2);
		// Math.max makes an empty range give 0 instead of dividing by zero.
		return Math.sqrt(d / Math.max(1, (iTo - iFrom) / 2));
	}

	static byte[] Bytes(ByteArrayOutputStream Played)
	{
		synchronized (Played) {
			return Played.toByteArray();
		}
	}

	/**
	 * My voice, mirrored back while Bob talks too (echo cancelling on), is heard at the level it
	 * was spoken: the last 2 s of the first 6 s played against the WAV, which loops every 0.5 s.
	 */
	@Test
	public void MirroredAudioIsPlayedAtTheLevelOfTheWavAndShown() throws Exception
	{
		ByteArrayOutputStream Played = new ByteArrayOutputStream();
		int[] Rate = new int[1];
		// Each write happens under Played's lock, the same lock Bytes takes, and also records the
		// sample rate.
		ShadowAudioTrack.addAudioDataListener((track, b, fmt) -> { synchronized (Played) { Played.write(b, 0, b.length); Rate[0] = fmt.getSampleRate(); } });
		byte[] Wav = AudioSystem.getAudioInputStream(new File("src/test/resources/media/mic.wav")).readAllBytes();
		double dIn = Rms(Wav, 0, Wav.length);
		VolumeView Level = MediaRun.Launch("stubs/media.jnj").findViewById(R.id.PlayVolume);
		// Rate[0] * 2 bytes is counted as one second, so the test waits for six seconds of sound.
		assertTrue(MeetingRun.Until(() -> Bytes(Played).length >= Rate[0] * 2 * 6 && Level.m_ulDispVolume > 0, 20));
		// Bytes from second 4 to second 6 are measured; at 8000 Hz, for example, that is bytes
		// 64000 to 96000.
		double dOut = Rms(Bytes(Played), Rate[0] * 2 * 4, Rate[0] * 2 * 6);
		// The played level must be within 25% of the WAV's level, and the failure message shows
		// both values.
		assertTrue(dIn + " " + dOut, dOut > dIn * 0.75 && dOut < dIn * 1.25);
	}
}
