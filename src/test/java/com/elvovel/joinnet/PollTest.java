/*
 * The owner starts a poll from the control panel's context menu, the stub's three participants
 * answer, and the result box lists counts and percentages. Confirming the result leads to an
 * upload question. Accepting it writes a poll file into the cache, which is found by its name and
 * time.
 */
package com.elvovel.joinnet;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PollTest
{
	@Test
	public void OwnersPollCountsTheAnswersAndUploadsTheResult() throws Exception
	{
		JoinNet a = MeetingRun.Launch("stubs/chair.jnj").get();
		assertTrue(MeetingRun.Until(() -> MeetingRun.UserNames(a).contains("Dan Diaz"), 5));
		// The poll item is offered and picked.
		assertTrue(MeetingRun.Context(a, R.id.ControlPanelFrame, R.id.poll));
		// No second poll while one runs. Bob and Dan answer 2, Carol 3 (chair.jnj).
		assertFalse(MeetingRun.Context(a, R.id.ControlPanelFrame, R.id.poll));
		// The bins are indexed from 0, so [1] and [2] hold answers 2 and 3: three answers in all.
		assertTrue(MeetingRun.Until(() -> JoinNet.g_ControlPanel.m_iPollBins[1] + JoinNet.g_ControlPanel.m_iPollBins[2] == 3, 5));
		// The result item shows 50 s after the poll; picking it at once shows the same box.
		JoinNet.g_ControlPanel.ShowPollResult();
		MeetingRun.Run(0.2);
		AlertDialog Result = MeetingRun.Alert();
		String strResult = MeetingRun.Message(Result);
		assertTrue(strResult, strResult.startsWith(String.format(a.getString(R.string.IDS_POLL_RESULT_FORMAT), 3, 0)));
		assertTrue(strResult, strResult.contains("1:   \t   0,   \t    0%"));
		// Two of three shows as 66% and one of three as 33%, so percentages are cut down, not
		// rounded.
		assertTrue(strResult, strResult.contains("2:   \t   2,   \t   66%"));
		assertTrue(strResult, strResult.contains("3:   \t   1,   \t   33%"));
		Result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MeetingRun.Run(0.2);
		AlertDialog Upload = MeetingRun.Alert();
		assertEquals(a.getString(R.string.IDS_UPLOAD_POLL_RESULT), MeetingRun.Message(Upload));
		// A second's slack allows for file times coarser than the clock.
		long lBefore = System.currentTimeMillis() - 1000;
		Upload.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MeetingRun.Run(0.2);
		// Uses the external cache when present, otherwise the internal one.
		File[] Files = a.getExternalCacheDir() != null ? a.getExternalCacheDir().listFiles() : a.getCacheDir().listFiles();
		File Slide = null;
		// Of the matching files, the last in listing order is taken.
		for (File f : Files)
			if (f.getName().startsWith("poll") && f.lastModified() >= lBefore)
				Slide = f;
		assertNotNull(Slide);
		// The file's text reports that all three answered.
		assertTrue(new String(java.nio.file.Files.readAllBytes(Slide.toPath())).contains("3 out of 3"));
	}
}
