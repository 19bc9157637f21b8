package com.elvovel.joinnet;

import android.view.KeyEvent;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.zenvirel.joinnet.R;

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
			JoinNet a = MeetingRun.Launch("stubs/owner.jnj").get();
			MeetingRun.Until(() -> MeetingRun.UserNames(a).contains("Dan Diaz"), 30);
			a.findViewById(R.id.IASelection).performClick();
			JoinNet.m_IAFrame.m_BrowserBtn.performClick();
			EditText Url = a.findViewById(R.id.URLEdit);
			Url.setText(WebPages.Url(server, "a.html"));
			Url.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			Url.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
			assertEquals(WebPages.Url(server, "a.html"), WebPages.Shown());
			MeetingRun.Until(() -> WebPages.Others().equals(Arrays.asList("Page A", "Page A", "Page A")), 20);
			assertEquals(Arrays.asList("Page A", "Page A", "Page A"), WebPages.Others());
		}
		finally {
			server.stop(0);
		}
	}
}
