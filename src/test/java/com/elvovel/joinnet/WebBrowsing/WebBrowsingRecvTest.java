/*
 * Feeds joint-browsing packets to WebBrowsing.WebBrowsingRecv, then checks the History entry it
 * appends and the URL the Robolectric web view was last asked to load. NewBrowser builds a fresh
 * WebBrowsing and JNWebView before each test, so the history and both cursors start empty. The
 * navigation tests trace how the controller's GOTO, BACK and FORWARD move m_iJointPos and how the
 * local OnGoBack moves only m_iPos.
 */
package com.elvovel.joinnet.WebBrowsing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The joint-browsing packet as WebBrowsingRecv reads it, and the history cursors. */
@RunWith(RobolectricTestRunner.class)
public class WebBrowsingRecvTest
{
	WebBrowsing m_Web;

	@Before
	public void NewBrowser()
	{
		m_Web = new WebBrowsing();
		m_Web.m_WebView = new JNWebView(RuntimeEnvironment.getApplication());
		m_Web.m_WebView.Init(m_Web);
	}

	/**
	 * Lays the packet out as the NUL-ended URL, target frame and headers, then one length byte,
	 * the data and one user-agent byte. write(int) keeps only the low 8 bits, so Data must stay
	 * under 256 bytes and iUserAgent under 256.
	 */
	static byte[] Packet(String strUrl, String strTarget, String strHeaders, byte[] Data, int iUserAgent)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes((strUrl + "\0" + strTarget + "\0" + strHeaders + "\0").getBytes());
		out.write(Data.length);
		out.writeBytes(Data);
		out.write(iUserAgent);
		return out.toByteArray();
	}

	String Shown()
	{
		return shadowOf(m_Web.m_WebView).getLastLoadedUrl();
	}

	void Recv(int iMode, String strUrl)
	{
		// The NUL after the URL, then two more NULs, end an empty target and empty headers, and
		// the fourth NUL is a zero data length. No user-agent byte follows, and the tests expect 0
		// in that case.
		m_Web.WebBrowsingRecv(iMode, (strUrl + "\0\0\0\0").getBytes());
	}

	@Test
	public void EveryFieldOfThePacketIsRead()
	{
		m_Web.WebBrowsingRecv(WebBrowsing.GotoMode_GOTO, Packet("www.example.org/a", "main", "Referer: x", new byte[] {1, 2, 3}, 1));
		WebBrowsing.History h = m_Web.m_HistoryList.getLast();
		assertEquals("www.example.org/a", h.m_strUrl);
		assertEquals("main", h.m_strTargetFrameName);
		assertEquals("Referer: x", h.m_strHeaders);
		assertArrayEquals(new byte[] {1, 2, 3}, h.m_pData);
		assertEquals(1, h.m_iUserAgent);
		assertEquals("http://www.example.org/a", Shown());
		assertTrue(m_Web.m_WebView.getSettings().getUserAgentString().contains("Chrome/"));
	}

	@Test
	public void EmptyFieldsAreNullAndTheDefaultAgentIsUsed()
	{
		Recv(WebBrowsing.GotoMode_LINK, "http://h/b");
		WebBrowsing.History h = m_Web.m_HistoryList.getLast();
		assertNull(h.m_strTargetFrameName);
		assertNull(h.m_strHeaders);
		assertNull(h.m_pData);
		assertEquals(0, h.m_iUserAgent);
		assertTrue(!String.valueOf(m_Web.m_WebView.getSettings().getUserAgentString()).contains("Chrome/11"));
	}

	@Test
	public void GotoAfterBackDropsTheLaterPages()
	{
		Recv(WebBrowsing.GotoMode_GOTO, "http://h/a");
		Recv(WebBrowsing.GotoMode_GOTO, "http://h/b");
		Recv(WebBrowsing.GotoMode_GOTO, "http://h/c");
		// With a, b and c stored and both cursors at 2, BACK to b puts the joint cursor at 1. The
		// GOTO to d then drops c, so the list stays at 3 entries with d at index 2.
		Recv(WebBrowsing.GotoMode_BACK, "http://h/b");
		assertEquals(1, m_Web.m_iJointPos);
		assertEquals("http://h/b", Shown());
		Recv(WebBrowsing.GotoMode_GOTO, "http://h/d");
		assertEquals(3, m_Web.m_HistoryList.size());
		assertEquals("http://h/d", m_Web.m_HistoryList.get(2).m_strUrl);
		assertEquals(2, m_Web.m_iPos);
		assertEquals(2, m_Web.m_iJointPos);
	}

	@Test
	public void BackAtTheStartPrependsWhatTheControllerShows()
	{
		Recv(WebBrowsing.GotoMode_GOTO, "http://h/b");
		Recv(WebBrowsing.GotoMode_BACK, "http://h/a");
		assertEquals("http://h/a", m_Web.m_HistoryList.getFirst().m_strUrl);
		assertEquals(0, m_Web.m_iJointPos);
		assertEquals("http://h/a", Shown());
		Recv(WebBrowsing.GotoMode_FORWARD, "http://h/b");
		assertEquals(1, m_Web.m_iJointPos);
		assertEquals(2, m_Web.m_HistoryList.size());
	}

	@Test
	public void BackWithNothingFurtherLoadsNothing()
	{
		Recv(WebBrowsing.GotoMode_GOTO, "http://h/a");
		// Loads a page directly, so the check below can tell that the empty BACK loaded nothing
		// new.
		m_Web.m_WebView.loadUrl("http://h/elsewhere");
		Recv(WebBrowsing.GotoMode_BACK, "");
		assertEquals(0, m_Web.m_iPos);
		assertEquals("http://h/elsewhere", Shown());
	}

	@Test
	public void MyBackMovesOnlyMyCursor()
	{
		Recv(WebBrowsing.GotoMode_GOTO, "http://h/a");
		Recv(WebBrowsing.GotoMode_GOTO, "http://h/b");
		m_Web.OnGoBack();
		assertEquals(0, m_Web.m_iPos);
		assertEquals(1, m_Web.m_iJointPos);
		assertEquals("http://h/a", Shown());
		Recv(WebBrowsing.GotoMode_FORWARD, "http://h/c");
		assertEquals(3, m_Web.m_HistoryList.size());
		assertEquals(2, m_Web.m_iPos);
		assertEquals("http://h/c", Shown());
	}
}
