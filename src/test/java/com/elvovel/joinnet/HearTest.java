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
	/** The highest RMS of the 20 ms (at 16 kHz) windows of 16-bit little-endian samples. */
	static double LoudestRms(byte[] b)
	{
		double dMax = 0;
		for (int w = 0; w + 640 <= b.length; w += 640) {
			double d = 0;
			for (int i = w; i < w + 640; i += 2)
				d += Math.pow((short) ((b[i] & 0xFF) | b[i + 1] << 8), 2);
			dMax = Math.max(dMax, Math.sqrt(d / 320));
		}
		return dMax;
	}

	static byte[] Bytes(ByteArrayOutputStream Played)
	{
		synchronized (Played) {
			return Played.toByteArray();
		}
	}

	@Test
	public void MirroredAudioIsPlayedAtTheLevelOfTheWavAndShown() throws Exception
	{
		ByteArrayOutputStream Played = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, b, fmt) -> { synchronized (Played) { Played.write(b, 0, b.length); } });
		double dIn = LoudestRms(AudioSystem.getAudioInputStream(new File("src/test/resources/media/mic.wav")).readAllBytes());
		VolumeView Level = MediaRun.Launch("stubs/media.jnj").findViewById(R.id.PlayVolume);
		assertTrue(MeetingRun.Until(() -> LoudestRms(Bytes(Played)) > dIn / 2 && Level.m_ulDispVolume > 0, 20));
		assertTrue(dIn + " " + LoudestRms(Bytes(Played)), LoudestRms(Bytes(Played)) < dIn * 2);
	}
}
