/*
 * Checks that unmuted audio is sent in Opus and drives the record level meter, and that muting
 * stops both. Opus reads how many audio sends the media mirror has counted for the Opus codec, 0
 * before any.
 */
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
		// All three must hold together: not muted, more than two Opus sends, and a non-zero level.
		assertTrue(MeetingRun.Until(() -> !Mute.isChecked() && Opus() > 2 && Level.m_ulDispVolume > 0, 20));
		Mute.performClick();
		assertTrue(Mute.isChecked());
		// A condition that never holds turns Until into a plain wait: 1 s lets sends already under
		// way finish before the count is taken.
		MeetingRun.Until(() -> false, 1);
		int nSent = Opus();
		MeetingRun.Until(() -> false, 1.5);
		// 1.5 s later the count must not have moved.
		assertEquals(nSent, Opus());
		assertEquals(0, Level.m_ulDispVolume);
		// Only the Opus key was ever recorded, so no other codec was used; the whole map is the
		// failure message.
		assertEquals(MediaMirror.g_AudioSent.toString(), 1, MediaMirror.g_AudioSent.size());
	}
}
