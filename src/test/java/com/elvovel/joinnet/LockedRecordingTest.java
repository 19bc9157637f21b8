/*
 * Opens the password-protected stubs/locked.jnr twice through the same activity. A wrong password
 * gets the wrong-password box and loads nothing. The right one, given with a new view intent,
 * plays the recording's chat and participants. Answer waits for a box with a Password field, types
 * into it and presses positive.
 */
package com.elvovel.joinnet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** stubs/locked.jnr: the sample recording behind the password "open sesame". */
@RunWith(RobolectricTestRunner.class)
public class LockedRecordingTest
{
	static void Answer(String strPassword) throws Exception
	{
		// A box counts only once it shows and holds the Password field, so other boxes are not
		// answered.
		assertTrue(MeetingRun.Until(() -> MeetingRun.Alert() != null && MeetingRun.Alert().isShowing() && MeetingRun.Alert().findViewById(R.id.Password) != null, 30));
		AlertDialog Ask = MeetingRun.Alert();
		((EditText) Ask.findViewById(R.id.Password)).setText(strPassword);
		Ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void RecordingAsksForItsPasswordFirst() throws Exception
	{
		ActivityController<JoinNet> ac = MeetingRun.Launch("stubs/locked.jnr");
		JoinNet a = ac.get();
		Answer("sesame");
		String strWrong = a.getString(R.string.IDS_WRONG_PASSWD);
		// The wrong-password message is matched only by its start.
		assertTrue(MeetingRun.Until(() -> MeetingRun.Alert().isShowing() && MeetingRun.Message(MeetingRun.Alert()).startsWith(strWrong), 10));
		// One more second must still leave the list and the chat empty.
		MeetingRun.Run(1);
		assertTrue(MeetingRun.UserNames(a).isEmpty());
		assertEquals("", MeetingRun.Chat(a));

		// newIntent hands the same activity a fresh view intent for the file, which asks for the
		// password again.
		ac.newIntent(MeetingRun.View("stubs/locked.jnr"));
		Answer("open sesame");
		assertTrue(MeetingRun.Until(() -> MeetingRun.Chat(a).contains("Olivia Owner>Welcome to the review."), 30));
		assertTrue(MeetingRun.UserNames(a).toString(), MeetingRun.UserNames(a).contains("Bob Baker"));
	}
}
