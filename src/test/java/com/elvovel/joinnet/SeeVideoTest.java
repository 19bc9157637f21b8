/*
 * Checks received video. The view's bitmap must show the camera picture from the stubbed sender,
 * and the RecvVideo toggle must stop and restart receiving, both in the app and in the stub
 * meeting's m_bRecvVideo. Shown reads the video view's static bitmap by reflection, and Checked
 * builds the video frame's context menu to read a user's item.
 */
package com.elvovel.joinnet;

import com.elvovel.joinnet.stubs.Start;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MenuItem;
import android.widget.ToggleButton;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import com.elvovel.joinnet.stubs.Finger;
import com.elvovel.joinnet.stubs.Meeting;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SeeVideoTest
{
	static Bitmap Shown() throws Exception
	{
		Field f = Class.forName("com.elvovel.joinnet.AV.JNVideoView").getDeclaredField("m_VBitmap");
		f.setAccessible(true);
		// The field is static, so get takes null as its receiver; the value may still be null
		// before any frame.
		return (Bitmap) f.get(null);
	}

	/** Whether the user's item in the video frame's menu is checked (his video is the one shown). */
	static boolean Checked(JoinNet a, int iUserID)
	{
		ContextMenuBuilder Menu = new ContextMenuBuilder(a);
		a.onCreateContextMenu(Menu, a.findViewById(R.id.VideoFrame), null);
		// Menu item ids are user ids, so user 1's item is found by 1; a missing item counts as
		// unchecked.
		MenuItem Item = Menu.findItem(iUserID);
		return Item != null && Item.isChecked();
	}

	@Test
	public void VideoViewShowsTheMirroredCameraPictureUntilRecvVideoStopsIt() throws Exception
	{
		JoinNet a = MediaRun.Launch("stubs/media.jnj");
		// Bob, the new sender, is shown by itself: checked in the video frame's menu (picking him there would turn him off)
		assertTrue(MeetingRun.Until(() -> MultipleQuestioners.GetSenderID(1) == 1 && Checked(a, 1), 20));
		// Shown can throw through reflection; the lambda treats that as "not yet" and keeps
		// waiting up to 40 s.
		assertTrue(MeetingRun.Until(() -> { try { return Shown() != null; } catch (Exception e) { return false; } }, 40));
		// camera.png: red grows left to right, green top to bottom
		Bitmap b = Shown();
		// Pixels are sampled at one eighth and seven eighths of the width on the middle row; for a
		// 320-wide bitmap that is x 40 and x 280.
		int iLeft = b.getPixel(b.getWidth() / 8, b.getHeight() / 2), iRight = b.getPixel(b.getWidth() * 7 / 8, b.getHeight() / 2);
		// The right pixel must have more than 100 more red than the left one; both pixels in hex
		// form the failure message.
		assertTrue(Integer.toHexString(iLeft) + " " + Integer.toHexString(iRight), Color.red(iRight) - Color.red(iLeft) > 100);

		// RecvVideo (on the video in the main frame) stops receiving, the kernel asked too, and resumes it
		Finger.Tap(a.findViewById(R.id.VideoFrame));
		assertTrue(MeetingRun.Until(() -> Start.Shown(a.getWindow().getDecorView(), R.id.RecvVideo) != null, 5));
		ToggleButton Recv = (ToggleButton) Start.Shown(a.getWindow().getDecorView(), R.id.RecvVideo);
		Recv.performClick();
		assertTrue(MeetingRun.Until(() -> !Meeting.Get().m_bRecvVideo, 5));
		// A condition that never holds makes Until wait its full bound, here 1 s, before the
		// bitmap is sampled.
		MeetingRun.Until(() -> false, 1);
		Bitmap Last = Shown();
		MeetingRun.Until(() -> false, 1.5);
		// The same Bitmap object 1.5 s later means no frame was drawn while receiving was off.
		assertSame(Last, Shown());
		Recv.performClick();
		// After resuming, the stub must be receiving again and the view must hold a different
		// Bitmap object.
		assertTrue(MeetingRun.Until(() -> { try { return Meeting.Get().m_bRecvVideo && Shown() != Last; } catch (Exception e) { return false; } }, 20));
	}
}
