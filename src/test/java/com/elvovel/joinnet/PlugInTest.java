/*
 * A plug-in client talks to the meeting's plug-in service over the binder, and callbacks from the
 * meeting are recorded and waited on. Before each test the owner's meeting is launched and awaited
 * until this client has an id and is sender 0. Then the service's binder is registered with the
 * shadow application, bound, and opened with a callback. The callback appends every invoke to
 * m_Calls, and Told searches that list while the looper runs. Tests make the stub meeting send on
 * a channel or issue a kernel command, then check what the plug-in was told.
 */
package com.elvovel.joinnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.elvovel.joinnet.plugin.IJNPlugIn2;
import com.elvovel.joinnet.plugin.IJNPlugInCallback;
import com.elvovel.joinnet.plugin.JNPlugInCOM;
import com.elvovel.joinnet.plugin.JNPlugInService;
import com.elvovel.joinnet.stubs.Meeting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/**
 * A plug-in binds to the meeting's plug-in service as RandomDraw does; what the kernel reports
 * reaches it through JNcallback and the plug-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlugInTest
{
	/**
	 * Used both to register the binder and to bind, so the two intents match.
	 */
	static final String ACTION = "com.elvovel.joinnet.IJNPlugIn2";

	/**
	 * Each entry pairs a bundle holding the invoke id under "Invoke" with the bundle the plug-in
	 * got. Told reads the list while invokes add to it, so both sides synchronize on it.
	 */
	final List<Bundle[]> m_Calls = new ArrayList<Bundle[]>();
	/**
	 * Set in onServiceConnected; null until the connection is delivered.
	 */
	IJNPlugIn2 m_PlugIn;

	final IJNPlugInCallback m_Callback = new IJNPlugInCallback.Stub()
	{
		@Override
		public int Invoke(int dispIdMember, int wFlags, Bundle bundle)
		{
			Bundle id = new Bundle();
			id.putInt("Invoke", dispIdMember);
			synchronized (m_Calls) {
				m_Calls.add(new Bundle[] {id, bundle});
			}
			// Every invoke is answered with 0.
			return 0;
		}
	};

	@Before
	public void BindAsRandomDraw() throws Exception
	{
		MeetingRun.Launch("stubs/owner.jnj");
		// Waits until the client has an id and that id is sender 0.
		assertTrue(MeetingRun.Until(() -> MultipleQuestioners.GetMyID() >= 0 && MultipleQuestioners.GetSenderID(0) == MultipleQuestioners.GetMyID(), 10));
		// The host's part: Robolectric binds only a service registered with it, and refuses an
		// intent without a component or package, so the action is bound within this package.
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(ACTION).setPackage(app.getPackageName());
		// The binder comes from onBind of a service Robolectric set up, so the binding below
		// reaches JNPlugInService itself.
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, JNPlugInService.class), Robolectric.setupService(JNPlugInService.class).onBind(intent));
		app.bindService(new Intent(ACTION).setPackage(app.getPackageName()), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName Name, IBinder Binder) {
				m_PlugIn = IJNPlugIn2.Stub.asInterface(Binder);
			}
			@Override
			public void onServiceDisconnected(ComponentName Name) {}
		}, Context.BIND_AUTO_CREATE);
		// The connection is delivered through the main looper, so the looper runs before m_PlugIn
		// is checked.
		MeetingRun.Run(0.2);
		assertNotNull(m_PlugIn);
		// Open takes the identifier string and the callback, and returns 0.
		assertEquals(0, m_PlugIn.Open("{B3114DC5-0B96-4ab2-A0C7-3ECD9FD026D5}", m_Callback));
	}

	/** The last bundle the plug-in got with this invoke id (and Info, for INVOKE_JOINNET). */
	Bundle Told(int iInvoke, int iInfo) throws Exception
	{
		// A one-slot array lets the lambda keep what it finds. The scan keeps the last match, and
		// Info is checked only for INVOKE_JOINNET.
		Bundle[] found = new Bundle[1];
		MeetingRun.Until(() -> {
			synchronized (m_Calls) {
				for (Bundle[] c : m_Calls)
					if (c[0].getInt("Invoke") == iInvoke && (iInvoke != JNPlugInCOM.INVOKE_JOINNET || c[1].getInt("Info") == iInfo))
						found[0] = c[1];
			}
			return found[0] != null;
		}, 5);
		// Until's result is ignored so that the failure message can name the invoke and info.
		assertNotNull("told " + iInvoke + "/" + iInfo, found[0]);
		return found[0];
	}

	/** Requests the channel; the stand-in grants it. */
	Meeting.Channel OpenChannel() throws Exception
	{
		assertEquals(0, m_PlugIn.RequestChannel(2, 1, false));
		// The JN_CHANNEL_ESTABLISHED notice must carry error code 0. The channel is the first in
		// the stub's list.
		assertEquals(0, Told(JNPlugInCOM.INVOKE_JOINNET, JNPlugInCOM.JN_CHANNEL_ESTABLISHED).getInt("Error Code"));
		return Meeting.Get().m_Channels.get(0);
	}

	@Test
	public void PacketOnTheChannelReachesThePlugInThatOpenedIt() throws Exception
	{
		Meeting.Channel ch = OpenChannel();
		byte[] data = {1, 2, 3};
		Meeting.Get().ChannelSend(ch.m_iID, 1, -1, data, false); // from Bob
		Bundle b = Told(JNPlugInCOM.INVOKE_DATA, 0);
		assertArrayEquals(data, b.getByteArray("Data"));
		// The sender's id 1 arrives as "User Id".
		assertEquals(1, b.getInt("User Id"));
	}

	@Test
	public void ControlDataOnTheChannelReachesThePlugInThatOpenedIt() throws Exception
	{
		Meeting.Channel ch = OpenChannel();
		byte[] data = {0, 1, 0, 0, 0, 9, 0, 0, 0};
		Meeting.Get().ChannelSend(ch.m_iID, 2, -1, data, true); // from Carol
		// The control bytes reach the plug-in unchanged.
		assertArrayEquals(data, Told(JNPlugInCOM.INVOKE_CTRL_DATA, 0).getByteArray("Data"));
	}

	@Test
	public void BoundPlugInIsToldTheSendersOnANewSender() throws Exception
	{
		synchronized (m_Calls) {
			// Clearing drops earlier notices, so only those after the command count.
			m_Calls.clear();
		}
		jnkernel.jn_command_AllowQuestion(3); // I hold the token and let Dan talk
		// The second entry of the sender list is Dan's id 3.
		assertEquals(3, Told(JNPlugInCOM.INVOKE_JOINNET, JNPlugInCOM.JN_SENDER_ID).getIntArray("Sender Id")[1]);
	}
}
