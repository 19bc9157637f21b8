/*
 * Checks that opening a second meeting file while in a meeting first ends the current meeting,
 * after the owner confirms, and then joins the new one. The second file arrives as a new intent to
 * the same activity controller, and the user lists before and after show which meeting runs.
 */
package com.elvovel.joinnet;

import com.zenvirel.joinnet.R;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SecondFileTest
{
	@Test
	public void SecondMeetingFileEndsTheFirstAndShowsTheSecond() throws Exception
	{
		ActivityController<JoinNet> ac = MeetingRun.Launch("stubs/owner.jnj");
		// Until's result is ignored here; the assert below makes the same check.
		MeetingRun.Until(() -> MeetingRun.UserNames(ac.get()).contains("Dan Diaz"), 30);
		assertTrue(MeetingRun.UserNames(ac.get()).contains("Dan Diaz"));
		ac.newIntent(MeetingRun.View("stubs/guest.jnj"));
		// As the owner I am asked whether to end the meeting for everyone: yes.
		String strEnd = String.format(ac.get().getString(R.string.IDS_WANT_TO_END), ac.get().getString(R.string.IDS_MAIN_TITLE));
		assertTrue(MeetingRun.Until(() -> MeetingRun.Alert() != null && MeetingRun.Alert().isShowing() && MeetingRun.Message(MeetingRun.Alert()).equals(strEnd), 20));
		MeetingRun.Alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MeetingRun.Until(() -> MeetingRun.UserNames(ac.get()).contains("Gary Guest"), 30);
		List<String> Names = MeetingRun.UserNames(ac.get());
		assertTrue(Names.toString(), Names.contains("Gary Guest"));
		// Dan Diaz from the first meeting must be gone, so the first meeting was left, not merged.
		assertFalse(Names.toString(), Names.contains("Dan Diaz"));
	}
}
