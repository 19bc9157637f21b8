package com.elvovel.joinnet;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** stubs/sample.jnr: 7:30 long from kernel tick 7000; chat at 0:02, 0:04, 0:06, 2:30, 5:20, 7:27. */
@RunWith(RobolectricTestRunner.class)
public class PlayRecordingTest
{
	JoinNet a;

	String Chat()
	{
		return ((TextView) a.findViewById(R.id.TextChatMessages)).getText().toString();
	}

	String Time()
	{
		return ((TextView) a.findViewById(R.id.PlayTime)).getText().toString();
	}

	int Progress()
	{
		return ((SeekBar) a.findViewById(R.id.playback_progress)).getProgress();
	}

	boolean Paused()
	{
		return a.findViewById(R.id.resume).getVisibility() == View.VISIBLE && a.findViewById(R.id.pause).getVisibility() != View.VISIBLE;
	}

	/** A user's drag of the bar: touch, move to iProgress, let go. */
	static void Drag(SeekBar Bar, int iProgress)
	{
		SeekBar.OnSeekBarChangeListener l = shadowOf(Bar).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(Bar);
		Bar.setProgress(iProgress);
		l.onProgressChanged(Bar, iProgress, true);
		l.onStopTrackingTouch(Bar);
	}

	@Test
	public void PlayPauseResumeSeekAndStop() throws Exception
	{
		a = MeetingRun.Launch("stubs/sample.jnr").get();
		// play: the controls, the recording's participants and its chat lines at their times
		assertTrue(MeetingRun.Until(() -> Chat().contains("Bob Baker>Hello, Bob here."), 30));
		int iAtBob = Progress();
		assertTrue(iAtBob + " " + Chat(), iAtBob >= 2000 && iAtBob < 6000 && Chat().startsWith("Olivia Owner>Welcome to the review.") && !Chat().contains("Carol"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.PlaybackLayout0).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.PlaybackLayout1).getVisibility());
		assertTrue(MeetingRun.UserNames(a).toString(), MeetingRun.UserNames(a).contains("Carol Chen"));
		String strTime = Time();
		assertTrue(strTime, strTime.matches("00:0[2-5]/07:30"));
		assertTrue(MeetingRun.Until(() -> !Time().equals(strTime) && Progress() > iAtBob, 10));
		assertTrue(Time(), Time().matches("00:0[3-9]/07:30"));

		// pause: the clock stands still; resume: it runs on
		a.findViewById(R.id.pause).performClick();
		assertTrue(Paused());
		MeetingRun.Run(0.5);
		int iPaused = Progress();
		String strPaused = Time();
		MeetingRun.Run(1.5);
		assertEquals(iPaused, Progress());
		assertEquals(strPaused, Time());
		a.findViewById(R.id.resume).performClick();
		assertFalse(Paused());
		assertTrue(MeetingRun.Until(() -> Progress() > iPaused, 10));

		// forward five minutes, then again up to the end (the lines passed over come at once)
		int iBefore = Progress();
		a.findViewById(R.id.forward).performClick();
		assertTrue(MeetingRun.Until(() -> Progress() >= iBefore + 300000, 10));
		assertTrue(Progress() + "", Progress() < iBefore + 303000);
		a.findViewById(R.id.forward).performClick();
		assertTrue(MeetingRun.Until(() -> Time().equals("07:30/07:30") && Paused(), 10));
		assertTrue(Chat(), Chat().endsWith("Carol Chen>Thanks, bye!"));

		// backward five minutes: the meeting is replayed up to 2:30; again: clamped to the start
		a.findViewById(R.id.backward).performClick();
		assertTrue(MeetingRun.Until(() -> Time().startsWith("02:3") && !Paused() && !Chat().contains("budget"), 10));
		assertTrue(Chat(), Chat().trim().startsWith("Olivia Owner>Welcome") && Chat().endsWith("Bob Baker>Halfway through the agenda."));
		a.findViewById(R.id.backward).performClick();
		assertTrue(MeetingRun.Until(() -> Progress() < 2000 && !Chat().contains("Halfway"), 10));

		// drag the bar to 5:19: the line of 5:20 follows a second later
		Drag(a.findViewById(R.id.playback_progress), 319000);
		assertTrue(MeetingRun.Until(() -> Time().startsWith("05:19"), 10));
		assertFalse(Chat(), Chat().contains("budget"));
		assertTrue(MeetingRun.Until(() -> Chat().endsWith("Olivia Owner>Last item: the budget."), 10));

		// stop: back at the start, paused
		a.findViewById(R.id.stop).performClick();
		assertTrue(MeetingRun.Until(() -> Time().equals("00:00/07:30") && Paused(), 10));
		MeetingRun.Run(1.5);
		assertEquals(0, Progress());
		assertEquals("00:00/07:30", Time());
	}
}
