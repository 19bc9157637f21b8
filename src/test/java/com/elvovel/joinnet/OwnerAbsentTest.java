/*
 * The owner leaves through the deputy item and hands the meeting to a participant who became a
 * sender while the choice dialog was open. The dialog's spinner starts empty and fills once a
 * second participant becomes a sender. Confirming sets the assistant in the stub meeting, and the
 * program then ends itself during destroy.
 */
package com.elvovel.joinnet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.Spinner;

import com.elvovel.joinnet.stubs.Meeting;
import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OwnerAbsentTest
{
	@Test
	public void OwnerHandsOverToASenderThenTheProgramEnds() throws Exception
	{
		ActivityController<JoinNet> ac = MeetingRun.Launch("stubs/deputy.jnj");
		JoinNet a = ac.get();
		assertTrue(MeetingRun.Until(() -> MeetingRun.UserNames(a).contains("Carol Chen"), 5));
		MenuItem Deputy = MeetingRun.OptionsMenu(a).findItem(R.id.deputy_leave_meeting);
		assertTrue(Deputy.isVisible());
		a.onOptionsItemSelected(Deputy);
		AlertDialog Options = MeetingRun.Shown();
		Spinner Senders = Options.findViewById(R.id.Deputy);
		assertEquals(0, Senders.getCount());
		// Carol asks and is let talk: the open dialog offers her.
		assertTrue(MeetingRun.Until(() -> Senders.getCount() == 1, 6));
		// User id 2 is Carol's.
		assertEquals(2, ((UserNameId) Senders.getSelectedItem()).m_iUserId);
		Options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MeetingRun.Run(0.2);
		// After the short run, the chosen id is the meeting's assistant.
		assertEquals(2, Meeting.Get().m_iAssistant);
		// True means the activity was finishing and called System.exit during destroy.
		assertTrue(MeetingRun.Finish(ac));
	}
}
