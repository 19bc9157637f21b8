/*
 * Checks the repeat toggle during playback of stubs/sample.jnr. With it on, reaching the end
 * restarts from the beginning and keeps playing; with it off, playback stops and pauses at the
 * end. Positions are in milliseconds.
 */
package com.elvovel.joinnet;

import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** stubs/sample.jnr: 7:30 long; its first chat line at 0:02, its last at 7:27. */
@RunWith(RobolectricTestRunner.class)
public class RepeatRecordingTest
{
	@Test
	public void RepeatOnStartsAgainAtTheEndOffStops() throws Exception
	{
		JoinNet a = MeetingRun.Launch("stubs/sample.jnr").get();
		assertTrue(MeetingRun.Until(() -> MeetingRun.Progress(a) > 0, 30));
		a.findViewById(R.id.repeat).performClick();
		// 446000 ms is 7:26, a second before the last chat line, so the end comes within seconds.
		MeetingRun.Drag(a.findViewById(R.id.playback_progress), 446000);
		assertTrue(MeetingRun.Until(() -> MeetingRun.Chat(a).endsWith("Carol Chen>Thanks, bye!"), 10));
		// the end: the recording starts again from a fresh meeting and plays on
		assertTrue(MeetingRun.Until(() -> MeetingRun.Progress(a) < 2000 && !MeetingRun.Chat(a).contains("Thanks"), 10));
		assertFalse(MeetingRun.Paused(a));
		assertTrue(MeetingRun.Until(() -> MeetingRun.Chat(a).contains("Olivia Owner>Welcome to the review."), 10));
		assertTrue(MeetingRun.UserNames(a).toString(), MeetingRun.UserNames(a).contains("*Olivia Owner"));

		a.findViewById(R.id.repeat).performClick();
		// 448000 ms is 7:28; with repeat off, the player must stop at 07:30 and pause.
		MeetingRun.Drag(a.findViewById(R.id.playback_progress), 448000);
		assertTrue(MeetingRun.Until(() -> MeetingRun.PlayTime(a).equals("07:30/07:30") && MeetingRun.Paused(a), 10));
		MeetingRun.Run(1.5);
		assertEquals("07:30/07:30", MeetingRun.PlayTime(a));
		// 450000 ms is the full 7:30, still held 1.5 s later, so nothing restarted.
		assertEquals(450000, MeetingRun.Progress(a));
		assertTrue(MeetingRun.UserNames(a).toString(), MeetingRun.UserNames(a).contains("Olivia Owner"));
	}
}
