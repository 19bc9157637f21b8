/*
 * Opens a meeting file that cannot be read and checks that an alert shows the kernel's file-read
 * error code, that the kernel is not connected, and that no participants are listed.
 */
package com.elvovel.joinnet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UnreadableFileTest
{
	@Test
	public void KernelSaysItCannotReadTheFileAndNoMeetingStarts() throws Exception
	{
		JoinNet a = MeetingRun.Launch("stubs/broken.jnj").get();
		MeetingRun.Until(() -> MeetingRun.Alert() != null, 30);
		assertTrue(MeetingRun.Alert().isShowing());
		// The alert's message must contain the numeric error code as text.
		assertTrue(MeetingRun.Message(MeetingRun.Alert()).contains(String.valueOf(JNcallback.JN_JNJ_FILE_READ_ERROR)));
		assertFalse(jnkernel.jn_info_IsConnected());
		assertTrue(MeetingRun.UserNames(a).isEmpty());
	}
}
