/*
 * Leaves a stubs/chair.jnj meeting through the leave_meeting options item. The user list must
 * empty, the meeting time and the item must hide, and the activity must keep running.
 */
package com.elvovel.joinnet;

import android.view.MenuItem;
import android.view.View;

import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LeaveTest
{
	@Test
	public void LeavingClearsThePanelsAndTheProgramStays() throws Exception
	{
		JoinNet a = MeetingRun.Launch("stubs/chair.jnj").get();
		assertTrue(MeetingRun.Until(() -> a.findViewById(R.id.MeetingTime).getVisibility() == View.VISIBLE, 8));
		// OptionsMenu is read again after leaving, so the second check sees the item's new
		// visibility.
		MenuItem Leave = MeetingRun.OptionsMenu(a).findItem(R.id.leave_meeting);
		assertTrue(Leave.isVisible());
		a.onOptionsItemSelected(Leave);
		// On failure, the message shows the names still listed.
		assertTrue(MeetingRun.UserNames(a).toString(), MeetingRun.Until(() -> MeetingRun.UserNames(a).isEmpty(), 5));
		assertTrue(MeetingRun.Until(() -> a.findViewById(R.id.MeetingTime).getVisibility() == View.GONE, 3));
		assertFalse(MeetingRun.OptionsMenu(a).findItem(R.id.leave_meeting).isVisible());
		assertFalse(a.isFinishing());
	}
}
