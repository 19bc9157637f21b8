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
		// Login asks with showDialog while the kernel is connecting.
		assertTrue(MeetingRun.Until(() -> jnkernel.jn_info_IsConnecting(), 5));
		Owner(MeetingRun.ShowDialog(a, R.layout.weboffice_dialog), "window");
		String strWrong = a.getString(R.string.IDS_WRONG_PASSWD);
		assertTrue(MeetingRun.Until(() -> MeetingRun.Message(MeetingRun.Alert()).startsWith(strWrong) && jnkernel.jn_info_IsConnecting(), 5));
		assertTrue(MeetingRun.UserNames(a).isEmpty());
		Owner(MeetingRun.ShowDialog(a, R.layout.weboffice_dialog), "door");
		assertTrue(MeetingRun.Until(() -> MeetingRun.UserNames(a).contains("Bob Baker"), 5));
	}
}
