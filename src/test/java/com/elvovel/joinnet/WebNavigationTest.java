/*
 * Drives the web pane's own navigation as meeting owner on a tablet-sized screen. It covers
 * loading by address; back and forward from the toolbar, the Back key and the context menu;
 * refresh; stop; the external browser; and the home page. After each joint step it waits until all
 * three other participants' browsers show the same page title.
 */
package com.elvovel.joinnet;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tablet: the web pane has its toolbar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class WebNavigationTest
{
	JoinNet a;

	/**
	 * Builds the context menu the activity offers for the web pane, then selects the item found by
	 * this id as if the user chose it.
	 */
	void Menu(int iItem)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		a.onCreateContextMenu(menu, JoinNet.g_WebBrowser.m_Layout, null);
		a.onContextItemSelected(menu.findItem(iItem));
	}

	void Tap(int iID) throws Exception
	{
		a.findViewById(iID).performClick();
		MeetingRun.Run(0.3);
	}

	@Test
	public void BackForwardRefreshHomeAndExternalBrowser() throws Exception
	{
		HttpServer server = WebPages.Serve();
		try {
			a = WebPages.Browse(server, "a.html");
			EditText Url = a.findViewById(R.id.URLEdit);
			// the load button, with an address typed without its scheme
			Url.setText(WebPages.Url(server, "b.html").substring(7));
			a.findViewById(R.id.WebLoadButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
			MeetingRun.Until(() -> WebPages.Others().equals(Arrays.asList("Page B", "Page B", "Page B")), 20);
			assertEquals(WebPages.Url(server, "b.html"), WebPages.Shown());

			Tap(R.id.web_browser_backward);
			assertEquals(WebPages.Url(server, "a.html"), WebPages.Shown());
			MeetingRun.Until(() -> WebPages.Others().equals(Arrays.asList("Page A", "Page A", "Page A")), 20);
			assertEquals(Arrays.asList("Page A", "Page A", "Page A"), WebPages.Others());
			Tap(R.id.web_browser_forward);
			assertEquals(WebPages.Url(server, "b.html"), WebPages.Shown());
			MeetingRun.Until(() -> WebPages.Others().equals(Arrays.asList("Page B", "Page B", "Page B")), 20);
			assertEquals(Arrays.asList("Page B", "Page B", "Page B"), WebPages.Others());
			a.onBackPressed();
			MeetingRun.Run(0.3);
			assertEquals(WebPages.Url(server, "a.html"), WebPages.Shown());
			Menu(R.id.web_browser_forward);
			assertEquals(WebPages.Url(server, "b.html"), WebPages.Shown());

			// Counting reloads before the tap lets the check require exactly one more.
			int iReloads = shadowOf(JoinNet.g_WebBrowser.m_WebView).getReloadInvocations();
			Tap(R.id.web_browser_refresh);
			assertEquals(iReloads + 1, shadowOf(JoinNet.g_WebBrowser.m_WebView).getReloadInvocations());
			// Stop is taken from the toolbar and from the menu with nothing asserted, so the only
			// check is that both run without throwing.
			Tap(R.id.web_browser_stop);
			Menu(R.id.stop);

			Menu(R.id.web_browser_Launch_external);
			// The external-browser item must start an ACTION_VIEW intent on the page now shown.
			Intent intent = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(WebPages.Url(server, "b.html"), intent.getDataString());

			Menu(R.id.home_page);
			MeetingRun.Run(0.5);
			assertTrue(shadowOf(JoinNet.g_WebBrowser.m_WebView).getLastLoadDataWithBaseURL() != null);
			assertEquals("about:blank", Url.getText().toString());
		}
		finally {
			server.stop(0);
		}
	}
}
