package com.elvovel.joinnet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elvovel.joinnet.stubs.MediaMirror;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SendVideoTest
{
	@Test
	public void CameraFramesLeaveInHMVideo() throws Exception
	{
		MediaRun.Launch("stubs/media.jnj");
		assertTrue(MediaMirror.g_VideoSent.toString(), MediaRun.RunUntil(8, () -> MediaMirror.g_VideoSent.getOrDefault(JNcallback.VIDEO_DFLT, 0) > 3));
	}
}
