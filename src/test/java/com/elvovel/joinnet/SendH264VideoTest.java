package com.elvovel.joinnet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elvovel.joinnet.stubs.MediaMirror;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SendH264VideoTest
{
	@Test
	public void HighQualityVideoLeavesInH264() throws Exception
	{
		MediaRun.Launch("stubs/media-h264.jnj");
		assertTrue(MediaMirror.g_VideoSent.toString(), MeetingRun.Until(() -> MediaMirror.g_VideoSent.getOrDefault(JNcallback.VIDEO_F264, 0) > 3, 20));
	}
}
