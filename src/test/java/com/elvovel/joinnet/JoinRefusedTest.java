/*
 * Joins stubs/refused.jnj, where the owner turns the join request down, and checks that the
 * refusal box names Olivia Owner and that no participants are listed.
 */
package com.elvovel.joinnet;

import android.app.AlertDialog;

import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JoinRefusedTest
{
	@Test
	public void RefusedGuestSeesTheOwnersRefusal() throws Exception
	{
		JoinNet a = MeetingRun.Launch("stubs/refused.jnj").get();
		String strRefusal = String.format(a.getString(R.string.IDS_LEAVE_MESSAGE_OWNER_REJECT), "Olivia Owner");
		// The wait matches the exact formatted message, so an earlier box with other text does not
		// end it.
		MeetingRun.Until(() -> MeetingRun.Alert() != null && MeetingRun.Message(MeetingRun.Alert()).equals(strRefusal), 30);
		AlertDialog Refusal = MeetingRun.Alert();
		assertTrue(Refusal.isShowing());
		assertEquals(strRefusal, MeetingRun.Message(Refusal));
		assertTrue(MeetingRun.UserNames(a).isEmpty());
	}
}
