/*
 * Plays a recording end to end through its on-screen controls. It checks the clock text, the bar's
 * position in milliseconds, the pause state, the chat lines and the slide against the recording's
 * timeline. Each step waits with Until, because playback only advances as the looper's fake clock
 * moves. Chat text shows whether a seek replayed the right part: lines after the new position must
 * be absent and lines before it present.
 */
package com.elvovel.joinnet;

import android.view.View;
import android.widget.TextView;

import com.elvovel.joinnet.Slide.WhiteBoard;
import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** stubs/sample.jnr: 7:30 long from kernel tick 7000; chat at 0:02, 0:04, 0:06, 2:30, 5:20, 7:27; a slide at 0:01, flipped to at 0:05. */
@RunWith(RobolectricTestRunner.class)
public class PlayRecordingTest
{
	@Test
	public void PlayPauseResumeSeekAndStop() throws Exception
	{
		JoinNet a = MeetingRun.Launch("stubs/sample.jnr").get();
		// play: the controls, the recording's participants and its chat lines at their times
		assertTrue(MeetingRun.Until(() -> MeetingRun.Chat(a).contains("Bob Baker>Hello, Bob here."), 30));
		// Bob's line is at 0:04, so 2000 to 6000 ms leaves two seconds of slack either way;
		// nothing from Carol may be there yet.
		int iAtBob = MeetingRun.Progress(a);
		assertTrue(iAtBob + " " + MeetingRun.Chat(a), iAtBob >= 2000 && iAtBob < 6000 && MeetingRun.Chat(a).startsWith("Olivia Owner>Welcome to the review.") && !MeetingRun.Chat(a).contains("Carol"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.PlaybackLayout0).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.PlaybackLayout1).getVisibility());
		assertTrue(MeetingRun.UserNames(a).toString(), MeetingRun.UserNames(a).contains("Carol Chen"));
		String strTime = MeetingRun.PlayTime(a);
		// Two to five seconds in, out of 7:30.
		assertTrue(strTime, strTime.matches("00:0[2-5]/07:30"));
		assertTrue(MeetingRun.Until(() -> !MeetingRun.PlayTime(a).equals(strTime) && MeetingRun.Progress(a) > iAtBob, 10));
		assertTrue(MeetingRun.PlayTime(a), MeetingRun.PlayTime(a).matches("00:0[3-9]/07:30"));

		// the slide of 0:01 is flipped to at 0:05: the whiteboard shows it from then on
		assertTrue(MeetingRun.Until(() -> WhiteBoard.m_iSlideIndex == 0, 10));
		// The flip is at 0:05, so the slide shows at 5000 ms or later.
		assertTrue(MeetingRun.Progress(a) + "", MeetingRun.Progress(a) >= 5000);
		assertEquals("*wb_picture.png", ((TextView) a.findViewById(R.id.slide_title)).getText().toString().trim());

		// pause: the clock stands still; resume: it runs on
		a.findViewById(R.id.pause).performClick();
		assertTrue(MeetingRun.Paused(a));
		// Waits one second first so work already posted settles before the paused values are read.
		MeetingRun.Run(1);
		int iPaused = MeetingRun.Progress(a);
		String strPaused = MeetingRun.PlayTime(a);
		MeetingRun.Run(1.5);
		// Another 1.5 s moves neither the bar nor the clock text.
		assertEquals(iPaused, MeetingRun.Progress(a));
		assertEquals(strPaused, MeetingRun.PlayTime(a));
		a.findViewById(R.id.resume).performClick();
		assertFalse(MeetingRun.Paused(a));
		assertTrue(MeetingRun.Until(() -> MeetingRun.Progress(a) > iPaused, 10));

		// forward five minutes, then again up to the end (the lines passed over come at once)
		int iBefore = MeetingRun.Progress(a);
		a.findViewById(R.id.forward).performClick();
		// Five minutes is 300000 ms; the upper bound allows 3 s of drift.
		assertTrue(MeetingRun.Until(() -> MeetingRun.Progress(a) >= iBefore + 300000, 10));
		assertTrue(MeetingRun.Progress(a) + "", MeetingRun.Progress(a) < iBefore + 303000);
		a.findViewById(R.id.forward).performClick();
		// From about 5:0x, a second five-minute jump passes 7:30, so playback stops at the end,
		// paused, with the 7:27 line shown.
		assertTrue(MeetingRun.Until(() -> MeetingRun.PlayTime(a).equals("07:30/07:30") && MeetingRun.Paused(a), 10));
		assertTrue(MeetingRun.Chat(a), MeetingRun.Chat(a).endsWith("Carol Chen>Thanks, bye!"));

		// backward five minutes: the meeting is replayed up to 2:30; again: clamped to the start (no slide shown yet)
		a.findViewById(R.id.backward).performClick();
		// Five minutes back from 7:30 is 2:30. The chat ends with the 2:30 line, the 5:20 budget
		// line is gone, and playback runs on.
		assertTrue(MeetingRun.Until(() -> MeetingRun.PlayTime(a).startsWith("02:3") && !MeetingRun.Paused(a) && !MeetingRun.Chat(a).contains("budget") && MeetingRun.Chat(a).endsWith("Bob Baker>Halfway through the agenda."), 10));
		assertTrue(MeetingRun.Chat(a), MeetingRun.Chat(a).trim().startsWith("Olivia Owner>Welcome"));
		a.findViewById(R.id.backward).performClick();
		// Going 2:3x back five minutes would fall below zero, so it clamps to the start. The 2000
		// ms bound allows for play having begun again.
		assertTrue(MeetingRun.Until(() -> MeetingRun.Progress(a) < 2000 && !MeetingRun.Chat(a).contains("Halfway"), 10));
		// The flip at 0:05 has not been replayed, so no slide is selected.
		assertEquals(-1, WhiteBoard.m_iSlideIndex);

		// drag the bar to 5:19: the line of 5:20 follows a second later
		MeetingRun.Drag(a.findViewById(R.id.playback_progress), 319000);
		// 319000 ms is 5:19.
		assertTrue(MeetingRun.Until(() -> MeetingRun.PlayTime(a).startsWith("05:19"), 10));
		// The 5:20 line must not be there yet.
		assertFalse(MeetingRun.Chat(a), MeetingRun.Chat(a).contains("budget"));
		assertTrue(MeetingRun.Until(() -> MeetingRun.Chat(a).endsWith("Olivia Owner>Last item: the budget."), 10));

		// stop: back at the start, paused
		a.findViewById(R.id.stop).performClick();
		assertTrue(MeetingRun.Until(() -> MeetingRun.PlayTime(a).equals("00:00/07:30") && MeetingRun.Paused(a), 10));
		MeetingRun.Run(1.5);
		// After 1.5 s more, stop's position of 0 has not moved.
		assertEquals(0, MeetingRun.Progress(a));
		assertEquals("00:00/07:30", MeetingRun.PlayTime(a));
	}
}
