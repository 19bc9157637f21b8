/*
 * Shared helpers for the web tests: a local HTTP server for the pages of stubs/web, addresses on
 * it, an owner meeting with the web pane opened on one of them, and what the local browser and the
 * other participants' browsers show.
 */
package com.elvovel.joinnet;

import com.elvovel.joinnet.stubs.Meeting;
import com.elvovel.joinnet.stubs.MeetingWeb;
import com.sun.net.httpserver.HttpServer;
import com.zenvirel.joinnet.R;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The pages of stubs/web served on 127.0.0.1 (a free port), and what the browsers show. */
class WebPages
{
	static HttpServer Serve() throws Exception
	{
		// Port 0 lets the system pick a free port, which Url reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			// getName keeps only the last path segment, so a request for /x/a.html serves
			// stubs/web/a.html.
			File f = new File("stubs/web", new File(x.getRequestURI().getPath()).getName());
			byte[] Body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
			// A missing file gives 404. A length of -1 sends no body, which also applies to an
			// existing empty file.
			x.sendResponseHeaders(f.isFile() ? 200 : 404, Body.length > 0 ? Body.length : -1);
			try (OutputStream out = x.getResponseBody()) {
				out.write(Body);
			}
		});
		server.start();
		return server;
	}

	static String Url(HttpServer server, String strPage)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + strPage;
	}

	/** As owner (stubs/owner.jnj), opens the web pane and enters the served page's address. */
	static JoinNet Browse(HttpServer server, String strPage) throws Exception
	{
		JoinNet a = MeetingRun.Launch("stubs/owner.jnj").get();
		// Waits until Dan Diaz is listed, so the meeting has its users before the pane is opened.
		MeetingRun.Until(() -> MeetingRun.UserNames(a).contains("Dan Diaz"), 30);
		a.findViewById(R.id.IASelection).performClick();
		JoinNet.m_IAFrame.m_BrowserBtn.performClick();
		MeetingRun.Enter(a.findViewById(R.id.URLEdit), Url(server, strPage));
		return a;
	}

	/** The URL my web view was last asked to load. */
	static String Shown()
	{
		return shadowOf(JoinNet.g_WebBrowser.m_WebView).getLastLoadedUrl();
	}

	/** The titles of the pages the other participants' browsers show. */
	static List<String> Others()
	{
		List<String> list = new ArrayList<String>();
		for (MeetingWeb.Browser B : MeetingWeb.Get(Meeting.Get()).m_Browsers.values())
			list.add(B.m_strTitle);
		return list;
	}

}
