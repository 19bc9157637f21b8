/*
 * Serves local pages over HTTP, browses to one as controller, and checks that it loads here and in
 * each of the three other participants, whose shown titles must all be "Page A". The server is
 * stopped in finally so it goes away even when an assertion fails.
 */
package com.elvovel.joinnet;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WebBrowseAsControllerTest
{
	@Test
	public void TypedUrlLoadsHereAndAtEveryParticipant() throws Exception
	{
		HttpServer server = WebPages.Serve();
		try {
			WebPages.Browse(server, "a.html");
			assertEquals(WebPages.Url(server, "a.html"), WebPages.Shown());
			// The Until result is not checked; the assertion below then fails with both lists
			// shown.
			MeetingRun.Until(() -> WebPages.Others().equals(Arrays.asList("Page A", "Page A", "Page A")), 20);
			assertEquals(Arrays.asList("Page A", "Page A", "Page A"), WebPages.Others());
		}
		finally {
			server.stop(0);
		}
	}
}
