/*
 * Joins a meeting file that needs a password. A wrong answer shows the wrong-password box and a
 * new prompt while nobody is listed yet; the right one lets the meeting start.
 */
package com.elvovel.joinnet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest
{
	static AlertDialog Prompt()
	{
		AlertDialog d = MeetingRun.Alert();
		// Only the latest alert counts, and only while it is showing and holds a password field.
		return d != null && d.isShowing() && d.findViewById(R.id.Password) != null ? d : null;
	}

	static void Answer(AlertDialog d, String strPassword) throws Exception
	{
		((EditText) d.findViewById(R.id.Password)).setText(strPassword);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Gives the answer time to be handled before the caller checks the outcome.
		MeetingRun.Run(0.2);
	}

	@Test
	public void WrongPasswordIsRefusedAndAskedAgain() throws Exception
	{
		JoinNet a = MeetingRun.Launch("stubs/protected.jnj").get();
		assertTrue(MeetingRun.Until(() -> Prompt() != null, 5));
		AlertDialog First = Prompt();
		Answer(First, "guess");
		// The prompt must be a new one, so the first one left open does not pass the check.
		assertTrue(MeetingRun.Until(() -> Prompt() != null && Prompt() != First, 5));
		// WasShown also finds the wrong-password box if it has already closed.
		assertTrue(MeetingRun.WasShown(a.getString(R.string.IDS_WRONG_PASSWD)));
		assertTrue(MeetingRun.UserNames(a).isEmpty());
		Answer(Prompt(), "secret");
		assertTrue(MeetingRun.Until(() -> MeetingRun.UserNames(a).contains("Bob Baker"), 5));
	}
}
