package com.elvovel.joinnet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioSystem;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HearTest
{
	static double Rms(byte[] b, int iFrom)
	{
		double d = 0;
		for (int i = iFrom; i + 1 < b.length; i += 2)
			d += Math.pow((short) ((b[i] & 0xFF) | b[i + 1] << 8), 2);
		return Math.sqrt(d / Math.max(1, (b.length - iFrom) / 2));
	}

	@Test
	public void MirroredAudioIsPlayedAtTheLevelOfTheWav() throws Exception
	{
		ByteArrayOutputStream Played = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, b, fmt) -> { synchronized (Played) { Played.write(b, 0, b.length); } });
		MediaRun.Launch("stubs/media.jnj");
		assertTrue(MediaRun.RunUntil(10, () -> { synchronized (Played) { return Rms(Played.toByteArray(), 0) > 0 && Played.size() > 32000; } }));
		byte[] Wav = AudioSystem.getAudioInputStream(new java.io.File("src/test/resources/media/mic.wav")).readAllBytes();
		byte[] Out;
		synchronized (Played) { Out = Played.toByteArray(); }
		double dIn = Rms(Wav, 0), dOut = Rms(Out, Out.length / 2);
		assertTrue(dIn + " " + dOut, dOut > dIn / 3 && dOut < dIn * 3);
	}
}
