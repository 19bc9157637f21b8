package com.elvovel.joinnet;

import android.app.AlertDialog;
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
		MeetingRun.Run(1);
		assertTrue(MeetingRun.UserNames(ac.get()).contains("Dan Diaz"));
		ac.newIntent(MeetingRun.View("stubs/guest.jnj"));
		MeetingRun.Run(0.3);
		// As the owner I am asked whether to end the meeting for everyone: yes.
		AlertDialog End = MeetingRun.Alert();
		End.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MeetingRun.Until(() -> MeetingRun.UserNames(ac.get()).contains("Gary Guest"), 20);
		List<String> Names = MeetingRun.UserNames(ac.get());
		assertTrue(Names.toString(), Names.contains("Gary Guest"));
		assertFalse(Names.toString(), Names.contains("Dan Diaz"));
	}
}
