/*
 * As owner of stubs/chair.jnj, opens the presenter dialog from the options menu and gives Bob
 * control of the poll only. Bob's name must turn green, the meeting control value must change, and
 * the poll must leave the control panel's context menu. The owner keeps the presenter item and
 * question control.
 */
package com.elvovel.joinnet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MeetingControlTest
{
	@Test
	public void PresenterTakesThePollAndTurnsGreen() throws Exception
	{
		JoinNet a = MeetingRun.Launch("stubs/chair.jnj").get();
		assertTrue(MeetingRun.Until(() -> MeetingRun.UserNames(a).contains("Dan Diaz"), 5));
		// The poll item is offered in ControlPanelFrame's context menu before assigning, and no
		// longer after.
		assertTrue(MeetingRun.Context(a, R.id.ControlPanelFrame, R.id.poll, false));
		assertTrue(MeetingRun.OptionsMenu(a).findItem(R.id.presenter).isVisible());
		a.onOptionsItemSelected(MeetingRun.OptionsMenu(a).findItem(R.id.presenter));
		AlertDialog Ctrl = MeetingRun.Alert();
		CheckBox Assign = Ctrl.findViewById(R.id.AssignController);
		assertFalse(Assign.isChecked());
		Assign.setChecked(true);
		// The first participant other than me is offered; Bob gets the poll only.
		Spinner Controller = Ctrl.findViewById(R.id.Controller);
		// Bob's id is 1.
		assertEquals(1, ((UserNameId) Controller.getSelectedItem()).m_iUserId);
		((CheckBox) Ctrl.findViewById(R.id.Poll)).setChecked(true);
		Ctrl.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(MeetingRun.Until(() -> MeetingRun.UserName(a, "Bob Baker").getCurrentTextColor() == Color.GREEN, 3));
		// With only the poll given, jnkernel reports 8 as the meeting control value.
		assertEquals(8, jnkernel.jn_info_GetMeetingControl());
		assertFalse(MeetingRun.Context(a, R.id.ControlPanelFrame, R.id.poll, false));
		// As the holder I keep the dialog, and I still allow questions.
		assertTrue(MeetingRun.OptionsMenu(a).findItem(R.id.presenter).isVisible());
		assertTrue(MultipleQuestioners.IsControllingMeeting(4));
	}
}
