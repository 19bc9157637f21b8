/*
 * Opens a meeting file given as a content URI, the way a mail app hands over an attachment. It
 * checks that the file is copied into the cache and that the meeting starts with its owner listed.
 */
package com.elvovel.joinnet;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenFromContentTest
{
	@Test
	public void TheContentIsCopiedAndTheMeetingStarts() throws Exception
	{
		String strUri = "content://mail.attachments/42/owner.jnj";
		// The shadow resolver serves the stub file's bytes for this URI. View parses the address
		// as a URI because it contains "://".
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(Uri.parse(strUri), new FileInputStream("stubs/owner.jnj"));
		JoinNet a = MeetingRun.Launch(strUri).get();
		MeetingRun.Run(2);
		// Uses the external cache when there is one, otherwise the internal cache.
		assertTrue(JNJDownloader.m_strJnjFilePath.startsWith(a.getExternalCacheDir() != null ? a.getExternalCacheDir().getPath() : a.getCacheDir().getPath()));
		assertTrue(MeetingRun.UserNames(a).contains("*Olivia Owner"));
	}
}
