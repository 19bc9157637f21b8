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
		return MediaMirror.g_VideoSent.getOrDefault(JNcallback.VIDEO_DFLT, 0);
	}

	@Test
	public void CameraFramesLeaveInHMVideoUntilSendVideoStopsThem() throws Exception
	{
		JoinNet a = MediaRun.Launch("stubs/media.jnj");
		assertTrue(MediaMirror.g_VideoSent.toString(), MediaRun.RunUntil(20, () -> HM() > 3));
		ToggleButton Send = a.findViewById(R.id.SendVideo);
		Send.performClick();
		MediaRun.RunUntil(1, () -> false);
		int nSent = HM();
		MediaRun.RunUntil(1.5, () -> false);
		assertEquals(nSent, HM());
		Send.performClick();
		assertTrue(MediaRun.RunUntil(20, () -> HM() > nSent));
	}
}
