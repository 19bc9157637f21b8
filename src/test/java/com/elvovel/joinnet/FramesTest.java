/*
 * Moves frames in a stubs/owner.jnj meeting with taps, swipes and clicks. It checks which frame
 * fills MainFrame, that the side pane hides and comes back, that a tile button expands and
 * restores a frame, and that the main frame survives a turn to landscape. Main reads the id of
 * MainFrame's first child, which is the frame shown there.
 */
package com.elvovel.joinnet;

import android.view.View;
import android.view.ViewGroup;

import com.elvovel.joinnet.JNUI.JNResizeLayout;
import com.elvovel.joinnet.stubs.Finger;
import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FramesTest
{
	static int Main(JoinNet a)
	{
		return ((ViewGroup) a.findViewById(R.id.MainFrame)).getChildAt(0).getId();
	}

	@Test
	public void FramesMoveExpandHideAndStayThroughARotation() throws Exception
	{
		ActivityController<JoinNet> ac = MeetingRun.Launch("stubs/owner.jnj");
		JoinNet a = ac.get();
		MeetingRun.Run(1);
		assertEquals(R.id.SelfViewFrame, Main(a));
		// Tapping a small frame swaps it into MainFrame. The self view it displaces moves into
		// ItemLayout and shows its TileButton.
		Finger.Tap(a.findViewById(R.id.ControlPanelFrame));
		assertEquals(R.id.ControlPanelFrame, Main(a));
		View Self = a.findViewById(R.id.SelfViewFrame);
		assertEquals(a.findViewById(R.id.ItemLayout), Self.getParent());
		assertEquals(View.VISIBLE, Self.findViewById(R.id.TileButton).getVisibility());
		MeetingRun.Run(0.2);
		// Swiping the side pane up by 100 pixels hides it and shows Restore, which brings the pane
		// back and hides itself.
		Finger.Swipe(a.findViewById(R.id.SidePaneH), 0, -100);
		assertEquals(View.GONE, a.findViewById(R.id.SidePaneH).getVisibility());
		a.findViewById(R.id.Restore).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.SidePaneH).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.Restore).getVisibility());
		View Tile = a.findViewById(R.id.VideoFrame).findViewById(R.id.TileButton);
		// The tile button toggles: the first click makes VideoFrame the static m_ExpandLayout, and
		// the second clears it to null.
		Tile.performClick();
		assertEquals(a.findViewById(R.id.VideoFrame), JNResizeLayout.m_ExpandLayout);
		Tile.performClick();
		assertNull(JNResizeLayout.m_ExpandLayout);
		// The IASelection menu offers frames by id, and picking WhiteBoardFrame makes it the main
		// frame.
		a.findViewById(R.id.IASelection).performClick();
		JoinNet.m_IAFrame.m_MenuView.findViewById(R.id.WhiteBoardFrame).performClick();
		assertEquals(R.id.WhiteBoardFrame, Main(a));
		// With the land qualifier the recreated activity has the vertical side pane, and the white
		// board must still be main.
		RuntimeEnvironment.setQualifiers("+land");
		a = ac.recreate().get();
		MeetingRun.Run(0.2);
		assertNotNull(a.findViewById(R.id.SidePaneV));
		assertEquals(R.id.WhiteBoardFrame, Main(a));
	}
}
