/*
 * Joins the meeting of stubs/weboffice.jnj as its owner. A wrong password must bring the
 * wrong-password message and a fresh login dialog, with nobody listed yet. The next password must
 * let the user list fill.
 */
package com.elvovel.joinnet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebOfficeTest
{
	/**
	 * Returns the last shown dialog that is still open and has the owner-password field, or null
	 * while there is none.
	 */
	static AlertDialog Login()
	{
		AlertDialog Login = null;
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.edit_owner) != null)
				Login = (AlertDialog) d;
		return Login;
	}

	static void Owner(AlertDialog d, String strPassword) throws Exception
	{
		((RadioGroup) d.findViewById(R.id.RadioGroup)).check(R.id.radio_owner);
		((EditText) d.findViewById(R.id.edit_owner)).setText(strPassword);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MeetingRun.Run(0.3);
	}

	@Test
	public void OwnerLogsInToTheWebOfficeAfterAWrongPassword() throws Exception
	{
		JoinNet a = MeetingRun.Launch("stubs/weboffice.jnj").get();
		assertTrue(MeetingRun.Until(() -> Login() != null, 5));
		AlertDialog First = Login();
		Owner(First, "window");
		String strWrong = a.getString(R.string.IDS_WRONG_PASSWD);
		// Comparing with First tells the retried dialog apart from the one already answered.
		assertTrue(MeetingRun.Until(() -> Login() != null && Login() != First, 5));
		assertTrue(MeetingRun.WasShown(strWrong));
		assertTrue(MeetingRun.UserNames(a).isEmpty());
		Owner(Login(), "door");
		assertTrue(MeetingRun.Until(() -> MeetingRun.UserNames(a).contains("Bob Baker"), 5));
	}
}
