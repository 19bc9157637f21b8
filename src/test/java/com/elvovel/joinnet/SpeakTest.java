package com.elvovel.joinnet;

import android.widget.ToggleButton;

import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elvovel.joinnet.AV.VolumeView;
import com.elvovel.joinnet.stubs.MediaMirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SpeakTest
{
	static int Opus()
	{
		return MediaMirror.g_AudioSent.getOrDefault(JNcallback.AUDIO_OPUS, 0);
	}

	@Test
	public void UnmutedAudioLeavesInOpusAndShowsItsLevelMutedNone() throws Exception
	{
		JoinNet a = MediaRun.Launch("stubs/media.jnj");
		ToggleButton Mute = a.findViewById(R.id.mute_button);
		VolumeView Level = a.findViewById(R.id.RecordVolume);
		assertTrue(MediaRun.RunUntil(20, () -> !Mute.isChecked() && Opus() > 2 && Level.m_ulDispVolume > 0));
		Mute.performClick();
		assertTrue(Mute.isChecked());
		MediaRun.RunUntil(1, () -> false);
		int nSent = Opus();
		MediaRun.RunUntil(1.5, () -> false);
		assertEquals(nSent, Opus());
		assertEquals(0, Level.m_ulDispVolume);
		assertEquals(MediaMirror.g_AudioSent.toString(), 1, MediaMirror.g_AudioSent.size());
	}
}
