/*
 * Joins stubs/guest.jnj as a guest who must wait for the owner. A waiting box naming Gary Guest
 * shows while the list is empty, then closes when he is admitted and the list fills.
 */
package com.elvovel.joinnet;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JoinAsGuestTest
{
	@Test
	public void GuestWaitsThenTheOwnerLetsHimIn() throws Exception
	{
		JoinNet a = MeetingRun.Launch("stubs/guest.jnj").get();
		// This wait is not asserted; the next line checks the box directly.
		MeetingRun.Until(() -> MeetingRun.Alert() != null, 20);
		AlertDialog Wait = MeetingRun.Alert();
		assertTrue(Wait != null && Wait.isShowing() && MeetingRun.Message(Wait).contains("Gary Guest"));
		assertTrue(MeetingRun.UserNames(a).isEmpty());
		MeetingRun.Until(() -> !Wait.isShowing() && !MeetingRun.UserNames(a).isEmpty(), 30);
		assertFalse(Wait.isShowing());
		List<String> Names = MeetingRun.UserNames(a);
		// Olivia is starred as the token holder.
		assertTrue(Names.toString(), Names.contains("Gary Guest") && Names.contains("*Olivia Owner") && Names.contains("Bob Baker"));
	}
}
