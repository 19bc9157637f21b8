/*
 * Drives a meeting started from a copy of stubs/owner.jnj that adds ban = 1, using the user list's
 * row menu and the alert boxes it raises. Disconnecting a user must first ask about a ban, and a
 * refused join request must leave no row behind.
 */
package com.elvovel.joinnet;

import android.app.AlertDialog;

import com.zenvirel.joinnet.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BanAndRejectTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The server supports banning (ban = 1): disconnecting Dan asks first, and cancel keeps him;
	 * "no" disconnects him without a ban. Eve's join request is rejected: no row for her.
	 */
	@Test
	public void DisconnectAsksAboutABanAndARejectedVisitorStaysOut() throws Exception
	{
		// Variant copies owner.jnj into the temporary folder with one text swapped for another, so
		// this copy turns on banning and lives only for this test.
		JoinNet a = MeetingRun.Launch(MeetingRun.Variant(tmp.getRoot(), "stubs/owner.jnj", "[standin]", "[standin]\nban = 1")).get();
		assertTrue(MeetingRun.Until(() -> MeetingRun.UserNames(a).contains("Dan Diaz"), 30));

		MeetingRun.Row(a, "Dan Diaz");
		MeetingRun.PickMenuItem("Disconnect user");
		AlertDialog Ban = MeetingRun.Alert(a.getString(R.string.IDS_BAN_USERID));
		assertTrue(Ban != null);
		// Negative is cancel on the ban box, so Dan must still be listed half a second later.
		Ban.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		MeetingRun.Run(0.5);
		assertTrue(MeetingRun.UserNames(a).contains("Dan Diaz"));

		MeetingRun.Row(a, "Dan Diaz");
		MeetingRun.PickMenuItem("Disconnect user");
		// Neutral is the "no" answer, which disconnects Dan without a ban.
		MeetingRun.Alert(a.getString(R.string.IDS_BAN_USERID)).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertTrue(MeetingRun.Until(() -> !MeetingRun.UserNames(a).contains("Dan Diaz"), 15));

		assertTrue(MeetingRun.Until(() -> MeetingRun.Alert("Eve Evans") != null, 15));
		// Negative on Eve's join box rejects her, and after a second she must not appear.
		MeetingRun.Alert("Eve Evans").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		MeetingRun.Run(1);
		assertFalse(MeetingRun.UserNames(a).contains("Eve Evans"));
	}
}
