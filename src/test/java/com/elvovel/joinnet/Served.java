/*
 * Serves one body over HTTP and holds back its second half until the test counts m_Rest down, so a
 * client can be observed partway through a download.
 */
package com.elvovel.joinnet;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/**
 * A web server of the test's own on 127.0.0.1 (an ephemeral port): one path, one body, sent in
 * two halves; the second waits for m_Rest. Any other path gets 404.
 */
class Served
{
	final HttpServer m_Server;
	final CountDownLatch m_Rest = new CountDownLatch(1);

	Served(String strPath, byte[] Body) throws Exception
	{
		// Port 0 lets the system choose a free port; Url reads the chosen port back from the
		// server's address.
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_Server.createContext("/", x -> {
			if (!x.getRequestURI().getPath().equals(strPath)) {
				x.sendResponseHeaders(404, -1);
				x.close();
				return;
			}
			// The full length is announced up front, so the client knows the total while only half
			// has arrived.
			x.sendResponseHeaders(200, Body.length);
			try (OutputStream out = x.getResponseBody()) {
				// The halves split at Body.length / 2; a 7-byte body goes out as 3 bytes, then 4.
				out.write(Body, 0, Body.length / 2);
				out.flush();
				// The handler thread blocks here, and the response does not finish until the test
				// counts down.
				m_Rest.await();
				out.write(Body, Body.length / 2, Body.length - Body.length / 2);
			}
			catch (InterruptedException e) {
			}
		});
		m_Server.start();
	}

	String Url(String strPath)
	{
		return "http://127.0.0.1:" + m_Server.getAddress().getPort() + strPath;
	}
}
