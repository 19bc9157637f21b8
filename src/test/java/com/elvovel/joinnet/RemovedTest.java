/*
 * Checks that when the owner removes me from stubs/removed.jnj, an alert starting with the
 * IDS_DISCONNECT_BY_OWNER text is shown, the user list empties, and the activity stays open rather
 * than finishing.
 */
package com.elvovel.joinnet;

import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RemovedTest
{
	@Test
	public void OwnerRemovesMeTheMessageShowsAndThePanelsClear() throws Exception
	{
		JoinNet a = MeetingRun.Launch("stubs/removed.jnj").get();
		// Bob Baker listed first proves the meeting was joined before the removal.
		assertTrue(MeetingRun.Until(() -> MeetingRun.UserNames(a).contains("Bob Baker"), 6));
		String strRemoved = a.getString(R.string.IDS_DISCONNECT_BY_OWNER);
		assertTrue(MeetingRun.Until(() -> MeetingRun.Message(MeetingRun.Alert()).startsWith(strRemoved), 6));
		assertTrue(MeetingRun.Until(() -> MeetingRun.UserNames(a).isEmpty(), 3));
		assertFalse(a.isFinishing());
	}
}
