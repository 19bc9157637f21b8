/*
 * Launches JoinNet on an address the local test server does not serve and checks the failure. An
 * error naming the exception and the file is logged under the JoinNet tag, no downloaded path is
 * recorded, no one is listed, and the main frame is still in place.
 */
package com.elvovel.joinnet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MissingUrlTest
{
	@Test
	public void AMissingFileShowsTheErrorAndNoMeeting() throws Exception
	{
		// Only /m/owner.jnj is given to the server, so /m/gone.jnj below has nothing behind it.
		Served Web = new Served("/m/owner.jnj", new byte[0]);
		JoinNet a = MeetingRun.Launch(Web.Url("/m/gone.jnj")).get();
		MeetingRun.Run(1);
		assertTrue(ShadowLog.getLogsForTag("JoinNet").stream().anyMatch(l -> l.type == android.util.Log.ERROR && l.msg.contains("FileNotFoundException") && l.msg.contains("gone.jnj")));
		assertNull(JNJDownloader.m_strFilePath);
		assertTrue(MeetingRun.UserNames(a).isEmpty());
		assertTrue(a.findViewById(com.zenvirel.joinnet.R.id.MainFrame) != null);
	}
}
