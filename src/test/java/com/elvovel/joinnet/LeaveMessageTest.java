/*
 * Joins stubs/absent.jnj, where the owner is away, and accepts the offer to leave a message. The
 * guest must then hold the token, with Bob listed and Olivia not.
 */
package com.elvovel.joinnet;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LeaveMessageTest
{
	@Test
	public void OwnerAwayGuestLeavesAMessage() throws Exception
	{
		JoinNet a = MeetingRun.Launch("stubs/absent.jnj").get();
		String strOffer = String.format(a.getString(R.string.IDS_LEAVE_MESSAGE), "Olivia Owner");
		// The top box's message must equal the offer formatted with the owner's name.
		assertTrue(MeetingRun.Until(() -> MeetingRun.Message(MeetingRun.Alert()).equals(strOffer), 5));
		AlertDialog Offer = MeetingRun.Alert();
		// Positive accepts the offer and enters the meeting.
		Offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// In without the owner: I hold the token to leave my message.
		assertTrue(MeetingRun.Until(() -> MeetingRun.UserNames(a).contains("*Gina Guest"), 5));
		assertTrue(MeetingRun.UserNames(a).contains("Bob Baker"));
		assertFalse(MeetingRun.UserNames(a).contains("Olivia Owner"));
	}
}
