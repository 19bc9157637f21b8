/*
 * Runs a stubbed meeting under Robolectric and walks the ask-to-talk flow with the Talk toggle. It
 * checks the wait dialog, the kernel's question flag, the status text and this user's sender
 * state, both while waiting and after talking ends.
 */
package com.elvovel.joinnet;

import android.app.AlertDialog;
import android.widget.ToggleButton;

import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AskToTalkTest
{

	/** guest.jnj: the owner holds the token and allows my question; I end it with Talk off. */
	@Test
	public void TalkWaitsUntilTheHolderAllowsThenTalkOffEndsIt() throws Exception
	{
		JoinNet a = MeetingRun.Launch("stubs/guest.jnj").get();
		assertTrue(MeetingRun.Until(() -> MeetingRun.UserNames(a).contains("Gary Guest"), 30));
		ToggleButton Talk = a.findViewById(R.id.Talk);
		Talk.performClick();
		AlertDialog Wait = MeetingRun.Alert();
		assertEquals(a.getString(R.string.IDS_WAIT_TO_TALK), MeetingRun.Message(Wait));
		assertTrue(Talk.isChecked() && jnkernel.jn_info_HasQuestionRequest());
		// The dialog closing is what shows the holder allowed the question; the wait is capped at
		// 15.
		assertTrue(MeetingRun.Until(() -> !Wait.isShowing(), 15));
		assertEquals("sender", MeetingRun.Status(a, 5));
		assertTrue(Talk.isChecked() && MultipleQuestioners.IsSender(-1));
		Talk.performClick();
		// A second click on Talk ends sending, which the status showing empty confirms.
		assertTrue(MeetingRun.Until(() -> MeetingRun.Status(a, 5).isEmpty(), 15));
		assertFalse(Talk.isChecked() || MultipleQuestioners.IsSender(-1));
	}
}
