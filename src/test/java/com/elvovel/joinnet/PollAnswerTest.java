/*
 * A guest answers the owner's poll. The poll box appears, cannot be cancelled and counts its time
 * down, and the picked choice reaches the stub meeting as the answer.
 */
package com.elvovel.joinnet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.elvovel.joinnet.stubs.Meeting;
import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PollAnswerTest
{
	@Test
	public void PollRequestCountsDownAndMyAnswerReachesTheKernel() throws Exception
	{
		JoinNet a = MeetingRun.Launch("stubs/polled.jnj").get();
		// The poll box is the latest alert that holds the TTL field.
		assertTrue(MeetingRun.Until(() -> MeetingRun.Alert() != null && MeetingRun.Alert().findViewById(R.id.TTL) != null, 8));
		AlertDialog Poll = MeetingRun.Alert();
		assertTrue(Poll.isShowing());
		// A guest cannot cancel the owner's poll.
		assertFalse(shadowOf(Poll).isCancelable());
		EditText CountDown = Poll.findViewById(R.id.TTL);
		// The wait's result is not asserted; the next line checks the count.
		MeetingRun.Until(() -> CountDown.getText().toString().equals("28"), 4);
		assertEquals("28", CountDown.getText().toString());
		((RadioGroup) Poll.findViewById(R.id.RadioGroup)).check(R.id.radioButton3);
		Poll.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MeetingRun.Run(0.2);
		// The third radio button sends answer 3.
		assertEquals(3, Meeting.Get().m_iMyPollAnswer);
	}
}
