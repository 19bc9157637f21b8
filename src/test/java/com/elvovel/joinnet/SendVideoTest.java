/*
 * Checks that camera frames leave in the default video format and that the SendVideo toggle stops
 * and resumes them. The sent count is sampled 1 s after stopping and again 1.5 s later; equal
 * counts show nothing left in between.
 */
package com.elvovel.joinnet;

import android.widget.ToggleButton;

import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elvovel.joinnet.stubs.MediaMirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SendVideoTest
{
	static int HM()
	{
		// Counts VIDEO_DFLT frames, 0 until the first is sent.
		return MediaMirror.g_VideoSent.getOrDefault(JNcallback.VIDEO_DFLT, 0);
	}

	@Test
	public void CameraFramesLeaveInHMVideoUntilSendVideoStopsThem() throws Exception
	{
		JoinNet a = MediaRun.Launch("stubs/media.jnj");
		assertTrue(MediaMirror.g_VideoSent.toString(), MeetingRun.Until(() -> HM() > 3, 20));
		ToggleButton Send = a.findViewById(R.id.SendVideo);
		Send.performClick();
		MeetingRun.Until(() -> false, 1);
		int nSent = HM();
		MeetingRun.Until(() -> false, 1.5);
		assertEquals(nSent, HM());
		Send.performClick();
		// A count above the stopped one within 20 s shows that sending resumed.
		assertTrue(MeetingRun.Until(() -> HM() > nSent, 20));
	}
}
