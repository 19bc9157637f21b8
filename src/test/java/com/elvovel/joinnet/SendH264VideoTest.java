/*
 * Checks that with stubs/media-h264.jnj, more than 60 frames leave in the F264 format within 20 s,
 * and that no "CEncRate::" line is logged under the JoinNet tag.
 */
package com.elvovel.joinnet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.elvovel.joinnet.stubs.MediaMirror;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SendH264VideoTest
{
	static int F264()
	{
		// getOrDefault gives 0 until the first F264 frame is counted.
		return MediaMirror.g_VideoSent.getOrDefault(JNcallback.VIDEO_F264, 0);
	}

	/** Past a few rate controls (one a second), no frame is lost to the encoder's clock. */
	@Test
	public void HighQualityVideoLeavesInH264() throws Exception
	{
		MediaRun.Launch("stubs/media-h264.jnj");
		assertTrue(MediaMirror.g_VideoSent.toString(), MeetingRun.Until(() -> F264() > 60, 20));
		for (ShadowLog.LogItem Item : ShadowLog.getLogsForTag("JoinNet"))
			assertFalse(Item.msg, Item.msg.startsWith("CEncRate::"));
	}
}
