/*
 * As owner of stubs/chair.jnj, a long press of Back first asks whether to leave, then whether to
 * end the meeting for everyone. Yes to both must disconnect the Meeting of the stubs package and
 * finish the activity.
 */
package com.elvovel.joinnet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.elvovel.joinnet.stubs.Meeting;
import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExitTest
{
	@Test
	public void LongBackAsksTheOwnerWhetherToEndForEveryoneThenTheProgramEnds() throws Exception
	{
		// The controller is kept so that MeetingRun.Finish can check at the end that the activity
		// was finished.
		ActivityController<JoinNet> ac = MeetingRun.Launch("stubs/chair.jnj");
		JoinNet a = ac.get();
		assertTrue(MeetingRun.Until(() -> MeetingRun.UserNames(a).contains("Dan Diaz"), 5));
		a.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		MeetingRun.Run(0.2);
		AlertDialog Leave = MeetingRun.Alert();
		assertEquals(a.getString(R.string.IDS_LEAVE_THE_MEETING), MeetingRun.Message(Leave));
		Leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MeetingRun.Run(0.2);
		AlertDialog End = MeetingRun.Alert();
		// The end question has the main title formatted into it, and its neutral button reads
		// "no". The activity must not be finishing while the question waits for an answer.
		assertEquals(String.format(a.getString(R.string.IDS_WANT_TO_END), a.getString(R.string.IDS_MAIN_TITLE)), MeetingRun.Message(End));
		assertFalse(a.isFinishing());
		assertEquals(a.getString(R.string.no), End.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		End.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MeetingRun.Run(0.2);
		// Ending for everyone must drop the Meeting's connection before the program ends.
		assertFalse(Meeting.Get().m_bConnected);
		assertTrue(MeetingRun.Finish(ac));
	}
}
