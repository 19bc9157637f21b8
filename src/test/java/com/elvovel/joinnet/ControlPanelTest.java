/*
 * Works the user list's row menus as owner of stubs/owner.jnj: passing the token to Bob and taking
 * it back, disconnecting Dan, and accepting Eve from her join box. A leading '*' on a listed name
 * marks the token holder, and jnkernel.jn_info_IsTokenHolder says whether this side holds it.
 */
package com.elvovel.joinnet;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ControlPanelTest
{
	/**
	 * owner.jnj, auto allow on: Carol's question is allowed at once. From the rows' menu the token
	 * goes to Bob and comes back, and Dan is disconnected; Eve's join request is accepted.
	 */
	@Test
	public void TokenGoesAndComesBackAUserIsDisconnectedAndAVisitorAccepted() throws Exception
	{
		JoinNet a = MeetingRun.Launch("stubs/owner.jnj").get();
		// Carol becomes a sender with no click, because auto allow is on.
		assertTrue(MeetingRun.Until(() -> MeetingRun.Status(a, 2).equals("sender"), 30));

		MeetingRun.Row(a, "Bob Baker");
		MeetingRun.PickMenuItem("Give token");
		assertTrue(MeetingRun.Until(() -> MeetingRun.UserNames(a).contains("*Bob Baker"), 15));
		// After giving the token, Olivia is still listed but without the '*', and this side no
		// longer holds it.
		assertTrue(MeetingRun.UserNames(a).contains("Olivia Owner") && !jnkernel.jn_info_IsTokenHolder());
		MeetingRun.Row(a, "Bob Baker");
		MeetingRun.PickMenuItem("Retrieve token");
		assertTrue(MeetingRun.Until(() -> MeetingRun.UserNames(a).contains("*Olivia Owner"), 15));
		assertTrue(MeetingRun.UserNames(a).contains("Bob Baker") && jnkernel.jn_info_IsTokenHolder());

		MeetingRun.Row(a, "Dan Diaz");
		MeetingRun.PickMenuItem("Disconnect user");
		assertTrue(MeetingRun.Until(() -> !MeetingRun.UserNames(a).contains("Dan Diaz"), 15));

		assertTrue(MeetingRun.Until(() -> MeetingRun.Alert("Eve Evans") != null, 15));
		AlertDialog Join = MeetingRun.Alert("Eve Evans");
		// Positive accepts Eve, and her box must be closed once she is listed.
		Join.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(MeetingRun.Until(() -> MeetingRun.UserNames(a).contains("Eve Evans"), 15));
		assertFalse(Join.isShowing());
	}
}
