/*
 * Runs stubs/drop.jnj, whose MCU connection is lost. The reconnect question must appear,
 * participants must stay listed meanwhile, and answering yes must bring back the connection and
 * the list.
 */
package com.elvovel.joinnet;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DropTest
{
	@Test
	public void DroppedMeetingComesBackWithItsParticipants() throws Exception
	{
		JoinNet a = MeetingRun.Launch("stubs/drop.jnj").get();
		String strReconnect = a.getString(R.string.IDS_TRY_RECONNECT);
		assertTrue(MeetingRun.Until(() -> MeetingRun.Message(MeetingRun.Alert()).equals(strReconnect), 6));
		assertTrue(MeetingRun.UserNames(a).contains("Carol Chen"));
		// While the question is up, Carol is still listed but JNCI reports no MCU connection.
		assertTrue(!JNCI.IsMCUConnected());
		MeetingRun.Alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(MeetingRun.Until(() -> JNCI.IsMCUConnected() && MeetingRun.UserNames(a).contains("Carol Chen"), 5));
		// The '*' shows that Olivia holds the token again after reconnecting.
		assertTrue(MeetingRun.UserNames(a).contains("*Olivia Owner"));
	}
}
