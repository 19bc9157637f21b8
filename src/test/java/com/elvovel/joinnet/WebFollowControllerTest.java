/*
 * Runs a meeting that follows the controller's joint browsing against a local page server. It
 * checks that the controller's pages load here in the main frame, that my address box is disabled
 * and that my link clicks are held back. It then checks that the local Back key changes only my
 * own view.
 */
package com.elvovel.joinnet;

import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebFollowControllerTest
{
	@Test
	public void ControllersPagesLoadHereAndMyOwnNavigationIsHeldBack() throws Exception
	{
		HttpServer server = WebPages.Serve();
		try {
			// stubs/browsing.jnj with the port of this server: Bob opens page A, then follows its link
			File f = File.createTempFile("browsing", ".jnj");
			f.deleteOnExit();
			String str = new String(Files.readAllBytes(new File("stubs/browsing.jnj").toPath()));
			// The server listens on a free port, so the port written in the meeting file is
			// replaced with the real one.
			Files.write(f.toPath(), str.replace("127.0.0.1:8765", "127.0.0.1:" + server.getAddress().getPort()).getBytes());
			JoinNet a = MeetingRun.Launch(f.getPath()).get();
			MeetingRun.Until(() -> JoinNet.g_WebBrowser.m_WebView != null && WebPages.Url(server, "a.html").equals(WebPages.Shown()), 20);
			assertEquals(WebPages.Url(server, "a.html"), WebPages.Shown());
			assertTrue(a.IsInMainFrame(JoinNet.g_WebBrowser.m_Layout));

			WebView Web = JoinNet.g_WebBrowser.m_WebView;
			EditText Url = a.findViewById(R.id.URLEdit);
			assertFalse(Url.isEnabled());
			// A true result from shouldOverrideUrlLoading tells the WebView not to load the link
			// itself, so the page shown stays A until the controller moves.
			assertTrue(shadowOf(Web).getWebViewClient().shouldOverrideUrlLoading(Web, WebPages.Url(server, "b.html")));
			assertEquals(WebPages.Url(server, "a.html"), WebPages.Shown());

			MeetingRun.Until(() -> WebPages.Url(server, "b.html").equals(WebPages.Shown()), 20);
			assertEquals(WebPages.Url(server, "b.html"), WebPages.Shown());
			// Back steps along my own history only; nobody else follows it
			a.onBackPressed();
			MeetingRun.Run(0.5);
			assertEquals(WebPages.Url(server, "a.html"), WebPages.Shown());
			assertEquals(java.util.Arrays.asList("Page B", "Page B"), WebPages.Others());
		}
		finally {
			server.stop(0);
		}
	}
}
