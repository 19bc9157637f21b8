/*
 * Runs remote control end to end against the DesktopHost stub. As presenter, user 0 lets user 2
 * talk, opens the remote-control frame and grants itself control of user 2's desktop. It then
 * sends a tap, pad moves, a right click and a key, and ends control. The host stub logs each
 * message it receives, which Got checks, and keeps its cursor and controller id in fields. All
 * steps share one launch and the fields m_Activity, m_Frame and m_Host, so the helper must run
 * between giving control and taking it back.
 */
package com.elvovel.joinnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.elvovel.joinnet.stubs.DesktopHost;
import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * I present (stubs/desktop-rc.jnj) and let Sam talk; in RDCFrame I give remote control of his
 * desktop and take it back, and while I control it my input reaches his PC.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest
{
	JoinNet m_Activity;
	ViewGroup m_Frame;
	DesktopHost m_Host;

	static void Touch(View v, int iAction, float x, float y)
	{
		long lNow = SystemClock.uptimeMillis();
		// Down time and event time are both now; the last argument, 0, is the meta state, so no
		// modifier key is held.
		v.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, iAction, x, y, 0));
	}

	/**
	 * One launch for both jobs (JoinNet keeps the desktop windows in statics): the presenter gives
	 * control and, as the controller it gave it to, sends input; then takes it back.
	 */
	@Test
	public void PresenterGivesControlAndTheControllersInputReachesTheHost() throws Exception
	{
		m_Activity = MeetingRun.Launch("stubs/desktop-rc.jnj").get();
		// Three conditions: my id is 0, the sender in seat 0 is me, and the host stub exists.
		assertTrue(MeetingRun.Until(() -> MultipleQuestioners.GetMyID() == 0 && MultipleQuestioners.GetSenderID(0) == 0 && DesktopHost.Get() != null, 30));
		m_Host = DesktopHost.Get();
		MultipleQuestioners.AllowQuestion(2, true); // Sam may talk: he becomes a sender
		assertTrue(MeetingRun.Until(() -> MultipleQuestioners.IsSender(2), 10));
		m_Frame = JoinNet.m_RemoteCtrl.m_Layout;
		m_Activity.onClick(m_Frame);
		ToggleButton Button = m_Frame.findViewById(R.id.ControlButton);
		assertTrue(MeetingRun.Until(() -> m_Frame.findViewById(R.id.rdc_user_select).isShown() && Button.isEnabled(), 10));
		// The spinners default to me (0) as controller and Sam (2) as controlled, so the click
		// that follows grants control of 2 to 0.
		assertEquals(0, ((UserNameId) ((Spinner) m_Frame.findViewById(R.id.Controller)).getSelectedItem()).m_iUserId);
		assertEquals(2, ((UserNameId) ((Spinner) m_Frame.findViewById(R.id.Controlled)).getSelectedItem()).m_iUserId);

		// give control (of Sam's desktop, to me): the picture and the controller pad come up
		Button.performClick();
		assertTrue(MeetingRun.Until(() -> m_Host.Got("request control from 0") && m_Frame.findViewById(R.id.Pad) != null, 30));
		assertTrue(m_Host.Got("assign control 2 to 0 from 0"));
		// Input is sent only after the view's bitmap is set, once the desktop picture has arrived.
		assertTrue(MeetingRun.Until(() -> JoinNet.m_RemoteCtrl.m_View.m_Bitmap != null, 10));

		ControllersInputReachesTheHost();

		// take it back
		Button.performClick();
		assertTrue(MeetingRun.Until(() -> m_Host.Got("end control from 0") && m_Frame.findViewById(R.id.Pad) == null, 10));
		// A value of -1 in m_iCtrlingID means no one controls the host any more.
		assertEquals(-1, m_Host.m_iCtrlingID);
	}

	void ControllersInputReachesTheHost() throws Exception
	{
		// a tap on the desktop is a left click there; the host's cursor goes to it
		View DtView = JoinNet.m_RemoteCtrl.m_View;
		Touch(DtView, MotionEvent.ACTION_DOWN, 30, 20);
		Touch(DtView, MotionEvent.ACTION_UP, 30, 20);
		// Until waits for the 0x202 input; 0x201 is then checked at once, so it must already be
		// logged. Both carry flags 1 and the tap's point 30,20.
		assertTrue(MeetingRun.Until(() -> m_Host.Got("input 0x202 from 0: flags 1 at 30,20"), 10));
		assertTrue(m_Host.Got("input 0x201 from 0: flags 1 at 30,20"));
		assertTrue(MeetingRun.Until(() -> m_Host.m_iCursorX == 30 && m_Host.m_iCursorY == 20, 5));
		// and the cursor shown here follows it (the pad starts from there)
		Point ptCursor = (Point) SharedDesktopTest.Field(DtView, "m_ptDstCursor");
		// ptCursor is the view's own Point object, read once by reflection, so the lambda sees it
		// change in place.
		assertTrue(MeetingRun.Until(() -> ptCursor.x == 30 && ptCursor.y == 20, 5));
		MeetingRun.Run(0.3);

		// the pad moves the cursor; the buttons click where it is
		View Pad = m_Frame.findViewById(R.id.Pad);
		Touch(Pad, MotionEvent.ACTION_DOWN, 10, 10);
		Touch(Pad, MotionEvent.ACTION_MOVE, 20, 15);
		Touch(Pad, MotionEvent.ACTION_UP, 20, 15);
		// The pad moved 10,5 (from 10,10 to 20,15), so the cursor at 30,20 goes to 40,25, and the
		// host logs a 0x200 input with flags 0 there.
		assertTrue(MeetingRun.Until(() -> m_Host.Got("input 0x200 from 0: flags 0 at 40,25"), 10));
		assertTrue(MeetingRun.Until(() -> m_Host.m_iCursorX == 40 && m_Host.m_iCursorY == 25 && ptCursor.x == 40 && ptCursor.y == 25, 5));
		MeetingRun.Run(0.3); // the controller pad hears of it after the view
		View RButton = m_Frame.findViewById(R.id.RButton);
		Touch(RButton, MotionEvent.ACTION_DOWN, 5, 5);
		Touch(RButton, MotionEvent.ACTION_UP, 5, 5);
		// The touch at 5,5 is on the button itself; the input carries the cursor's 40,25 and flags
		// 2.
		assertTrue(MeetingRun.Until(() -> m_Host.Got("input 0x205 from 0: flags 2 at 40,25"), 10));

		// the keyboard button brings up the soft keyboard; a key typed goes to the host
		View Keyboard = m_Frame.findViewById(R.id.Keyboard);
		Touch(Keyboard, MotionEvent.ACTION_DOWN, 5, 5);
		Touch(Keyboard, MotionEvent.ACTION_UP, 5, 5);
		// Keys go through the activity's dispatchKeyEvent, not through a view, once the keyboard
		// button has been tapped.
		m_Activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		m_Activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		// The host must log both 0x100 and 0x101 from user 0 for the one key pressed and released.
		assertTrue(MeetingRun.Until(() -> m_Host.Got("input 0x100 from 0") && m_Host.Got("input 0x101 from 0"), 10));
	}
}
