/*
 * Checks that with two broadcasters, both appear as choices to control in the remote-control
 * frame. The meeting file is a variant of stubs/desktop-rc.jnj in which "ask = 2" becomes "ask =
 * 2, 1", with two audio and two video channels set.
 */
package com.elvovel.joinnet;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Spinner;

import com.zenvirel.joinnet.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * I present (stubs/desktop-rc.jnj with channels for broadcasters): Sam, then Bob, ask and are let
 * talk as broadcasters, with nobody in the data sender's seat; in RDCFrame either can be controlled.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlBroadcastersTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void BroadcastersAreListedToBeControlled() throws Exception
	{
		JoinNet a = MeetingRun.Launch(MeetingRun.Variant(tmp.getRoot(), "stubs/desktop-rc.jnj", "ask = 2", "ask = 2, 1\naudio_channels = 2\nvideo_channels = 2")).get();
		// Proceeds only once users 2 and 1 are both senders and GetSenderID(1) is negative, all
		// within 30 s.
		assertTrue(MeetingRun.Until(() -> MultipleQuestioners.IsSender(2) && MultipleQuestioners.IsSender(1) && MultipleQuestioners.GetSenderID(1) < 0, 30));
		ViewGroup Frame = JoinNet.m_RemoteCtrl.m_Layout;
		// The frame is clicked through the activity's onClick before its controls are read.
		a.onClick(Frame);
		Spinner Controlled = Frame.findViewById(R.id.Controlled);
		// The Controlled spinner must hold exactly two entries, one per broadcaster, and the
		// control button must be enabled.
		assertTrue(MeetingRun.Until(() -> Frame.findViewById(R.id.ControlButton).isEnabled() && Controlled.getCount() == 2, 20));
	}
}
