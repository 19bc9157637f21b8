/*
 * Opens a meeting file by its http address on the local test server. It checks that a .jnj copy is
 * recorded and the owner is listed.
 */
package com.elvovel.joinnet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OpenFromUrlTest
{
	@Test
	public void TheMeetingFileIsDownloadedAndTheMeetingStarts() throws Exception
	{
		// The server holds the stub's bytes at /m/owner.jnj.
		Served Web = new Served("/m/owner.jnj", Files.readAllBytes(Paths.get("stubs/owner.jnj")));
		Web.m_Rest.countDown();
		JoinNet a = MeetingRun.Launch(Web.Url("/m/owner.jnj")).get();
		MeetingRun.Run(2);
		assertTrue(JNJDownloader.m_strJnjFilePath.endsWith(".jnj"));
		assertTrue(MeetingRun.UserNames(a).contains("*Olivia Owner"));
	}
}
