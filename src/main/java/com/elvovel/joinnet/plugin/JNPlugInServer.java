/*
 * Routes kernel and meeting events to plug-in connections. CallbackFunc posts each event as a
 * numbered message, and HandleMessage handles it on the server's looper. HandleMessage picks the
 * connections concerned and forwards a Bundle to each through JNPlugInCOM.Notify. The connection
 * list is shared with the binding service and guarded by locking the list itself. Each
 * connection's channel number, -1 for none, decides whether it receives that channel's traffic.
 * Connections join by binding, through CreatePlugIn for the built-in windows, or when data arrives
 * for a channel no connection holds.
 */
package com.elvovel.joinnet.plugin;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.JNUI.MessageHandler;
import com.elvovel.joinnet.JoinNet;
import com.elvovel.joinnet.MultipleQuestioners;
import com.elvovel.joinnet.dt.DtCOMWnd;
import com.elvovel.joinnet.jnkernel;

import java.util.LinkedList;

/**
 * Keeps the plug-in connections (JNPlugInCOM) and hands them the kernel's plug-in callbacks and the
 * meeting's changes. Runs on the "PlugIn Server" thread as NCHandler runs on the UI thread.
 */
public class JNPlugInServer extends MessageHandler
{
	// Built-in plug-ins: shared desktop viewing and remote desktop control
	public static final GUID CLSID_SDT = new GUID(0x6d1f0a31, (short)0x52c4, (short)0x4e0b, (byte)0x9a, (byte)0x17, (byte)0x3c, (byte)0x48, (byte)0xe2, (byte)0x05, (byte)0x71, (byte)0xd6);
	public static final GUID CLSID_RDC = new GUID(0x6d1f0a32, (short)0x52c4, (short)0x4e0b, (byte)0x9a, (byte)0x17, (byte)0x3c, (byte)0x48, (byte)0xe2, (byte)0x05, (byte)0x71, (byte)0xd6);

	/**
	 * Kept apart from -1, because GetPlugIns(-1, ...) picks the connections that have no channel.
	 */
	static final int ALL_PLUGINS = -2;

	LinkedList<JNPlugInCOM> m_JNPlugInCOMList = new LinkedList<JNPlugInCOM>();

	public JNPlugInServer(Looper looper)
	{
		super(looper);
	}

	/**
	 * Codes 3-7 come from the kernel's plug-in callbacks (JNcallback), 8-13 and 16-18 from the
	 * meeting (JoinNet, NCHandler). Returns the handler's result, 0 when it fails.
	 */
	public static int CallbackFunc(int dwMessage, Bundle data)
	{
		try
		{
			// When there is no server, the call throws NullPointerException into the catch, which
			// makes the result 0.
			return JoinNet.m_PlugInServer.SendMessage(dwMessage, data);
		}
		catch (Exception e)
		{
			JNLog.ReportException(e, "JNPlugInServer::CallbackFunc() %d", dwMessage);
		}
		return 0;
	}

	/**
	 * Lists PlugInCOM and connects it to a channel of the same GUID that is already open, telling
	 * it the channel is established. Returns false when no such channel is open.
	 */
	boolean ConnectChannel(JNPlugInCOM PlugInCOM)
	{
		int iChannel = -1;
		synchronized (m_JNPlugInCOMList)
		{
			// The contains check keeps a connection from being listed twice when it connects
			// again.
			if (!m_JNPlugInCOMList.contains(PlugInCOM))
				m_JNPlugInCOMList.add(PlugInCOM);
			// Takes the channel of the first listed connection with the same GUID that holds one,
			// which may be PlugInCOM itself.
			for (JNPlugInCOM com : m_JNPlugInCOMList)
				if (com.m_iChannel >= 0 && PlugInCOM.m_Guid.IsEqual(com.m_Guid))
				{
					iChannel = com.m_iChannel;
					break;
				}
		}
		if (iChannel < 0)
			return false;
		PlugInCOM.m_iChannel = iChannel;
		// Notify runs after the list lock is released.
		Notify(new JNPlugInCOM[] {PlugInCOM}, JNPlugInCOM.INVOKE_JOINNET, Info(JNPlugInCOM.JN_CHANNEL_ESTABLISHED, "Error Code", 0));
		return true;
	}

	/**
	 * Creates the plug-in for clsid on iChannel (-1: no channel yet) and lists it. The built-in
	 * ones (SDT, RDC) become the DtCom of their window.
	 */
	public JNPlugInCOM CreatePlugIn(GUID clsid, int iChannel)
	{
		JNPlugInCOM PlugInCOM;
		DtCOMWnd Wnd = clsid.IsEqual(CLSID_RDC)? JoinNet.m_RemoteCtrl: clsid.IsEqual(CLSID_SDT)? JoinNet.m_SharedDesktop: null;
		if (Wnd != null)
		{
			// Each window keeps one DtCom, so repeated calls return the same object, and the
			// contains check below leaves the list without duplicates.
			if (Wnd.m_DtCom == null)
				Wnd.m_DtCom = Wnd.new DtCom(this, clsid);
			PlugInCOM = Wnd.m_DtCom;
		}
		else
			PlugInCOM = new JNPlugInCOM(this, clsid);
		PlugInCOM.m_iChannel = iChannel;
		synchronized (m_JNPlugInCOMList)
		{
			if (!m_JNPlugInCOMList.contains(PlugInCOM))
				m_JNPlugInCOMList.add(PlugInCOM);
		}
		// A plug-in made after the meeting began gets its state (my id, controller, senders) now.
		PlugInCOM.Init(true);
		return PlugInCOM;
	}

	/**
	 * The plug-ins on iChannel. With bOpen, a channel none of them holds (opened by another
	 * participant) goes to a listed plug-in of its GUID without a channel, else to a new one.
	 */
	JNPlugInCOM[] GetPlugIns(int iChannel, boolean bOpen)
	{
		LinkedList<JNPlugInCOM> PlugIns = new LinkedList<JNPlugInCOM>();
		byte[] pGuid = new byte[16];
		synchronized (m_JNPlugInCOMList)
		{
			for (JNPlugInCOM com : m_JNPlugInCOMList)
				if (com.m_iChannel == iChannel || iChannel == ALL_PLUGINS)
					PlugIns.add(com);
			// Returns the matches unchanged unless all of these hold: bOpen is set, nothing
			// matched, the channel is a real one, and the kernel knows its GUID. For example, data
			// for channel 5 that no connection holds reads channel 5's GUID. A listed connection
			// of that GUID without a channel is then adopted, or else a new one is created.
			if (!bOpen || PlugIns.size() > 0 || iChannel < 0
					|| !jnkernel.jn_info_GetPlugInChannelProperty(iChannel, jnkernel.PLUG_IN_PROP_GUID, null, pGuid, null))
				return PlugIns.toArray(new JNPlugInCOM[0]);
			// The 16 bytes are read in the GUID constructor's layout: an int at 0, shorts at 4 and
			// 6, then eight single bytes.
			GUID guid = new GUID(JNUtil.GetInt(pGuid, 0), JNUtil.GetShort(pGuid, 4), JNUtil.GetShort(pGuid, 6),
					pGuid[8], pGuid[9], pGuid[10], pGuid[11], pGuid[12], pGuid[13], pGuid[14], pGuid[15]);
			JNPlugInCOM PlugInCOM = null;
			for (JNPlugInCOM com : m_JNPlugInCOMList)
				if (com.m_iChannel < 0 && guid.IsEqual(com.m_Guid))
				{
					PlugInCOM = com;
					break;
				}
			if (PlugInCOM == null)
				PlugInCOM = CreatePlugIn(guid, iChannel);
			PlugInCOM.m_iChannel = iChannel;
			PlugIns.add(PlugInCOM);
		}
		JNPlugInCOM[] PlugIn = PlugIns.toArray(new JNPlugInCOM[0]);
		// Only this one connection is notified, since nothing else matched.
		Notify(PlugIn, JNPlugInCOM.INVOKE_JOINNET, Info(JNPlugInCOM.JN_CHANNEL_ESTABLISHED, "Error Code", 0));
		return PlugIn;
	}

	static Bundle Info(int iInfo, String strKey, int iValue)
	{
		Bundle b = new Bundle();
		b.putInt("Info", iInfo);
		if (strKey != null)
			b.putInt(strKey, iValue);
		return b;
	}

	/**
	 * Kernel data (INVOKE_DATA etc.) goes as a method call, meeting info (INVOKE_JOINNET) as a
	 * property put.
	 */
	static void Notify(JNPlugInCOM[] PlugIns, int iInvoke, Bundle b)
	{
		// Meeting info goes as a property put, and channel traffic as a method call.
		int iFlags = iInvoke == JNPlugInCOM.INVOKE_JOINNET? JNPlugInCOM.DISPATCH_PROPERTYPUT: JNPlugInCOM.DISPATCH_METHOD;
		for (JNPlugInCOM com : PlugIns)
			com.Notify(iInvoke, iFlags, b);
	}

	@Override
	public void HandleMessage(Message msg)
	{
		msg.arg2 = 0;
		try
		{
			Bundle data = msg.getData();
			// A bundle without a channel gives -1.
			int iChannel = data.getInt("Channel", -1);
			switch (msg.what)
			{
			case 3: // channel request response, matched by request id
				{
					LinkedList<JNPlugInCOM> PlugIns = new LinkedList<JNPlugInCOM>();
					int iError = data.getInt("Error Code");
					synchronized (m_JNPlugInCOMList)
					{
						// Every connection with the request id is told the outcome, but only a
						// success stores the channel.
						for (JNPlugInCOM com : m_JNPlugInCOMList)
							if (com.m_iID == data.getInt("Request Id"))
							{
								if (iError == 0)
									com.m_iChannel = iChannel;
								PlugIns.add(com);
							}
					}
					Notify(PlugIns.toArray(new JNPlugInCOM[0]), JNPlugInCOM.INVOKE_JOINNET, Info(JNPlugInCOM.JN_CHANNEL_ESTABLISHED, "Error Code", iError));
				}
				break;
			case 4: // channel closed
				{
					// Reads the holders before clearing their channels. bOpen is false, so a
					// closed channel never creates a connection.
					JNPlugInCOM[] PlugIns = GetPlugIns(iChannel, false);
					for (JNPlugInCOM com : PlugIns)
						com.m_iChannel = -1;
					Notify(PlugIns, JNPlugInCOM.INVOKE_JOINNET, Info(JNPlugInCOM.JN_CHANNEL_CLOSE, "Error Code", data.getInt("Error Code")));
				}
				break;
			case 5: // static data
				// bOpen is true for channel traffic, so data on a channel nobody holds opens a
				// connection for it.
				Notify(GetPlugIns(iChannel, true), JNPlugInCOM.INVOKE_STATIC_DATA, data);
				break;
			case 6: // packet
				Notify(GetPlugIns(iChannel, true), JNPlugInCOM.INVOKE_DATA, data);
				break;
			case 7: // control data
				Notify(GetPlugIns(iChannel, true), JNPlugInCOM.INVOKE_CTRL_DATA, data);
				break;
			case 8: // new sender
			case 9: // new token holder
				{
					int iMaxNumSenders = MultipleQuestioners.GetMaxNumSenders();
					if (iMaxNumSenders > 0)
					{
						int iSendersIDs[] = new int[iMaxNumSenders];
						// Sends one id per sender slot, up to the maximum. With a maximum of 0,
						// nothing is sent.
						for (int i=0; i<iMaxNumSenders; i++)
							iSendersIDs[i] = MultipleQuestioners.GetSenderID(i);
						Bundle b = Info(JNPlugInCOM.JN_SENDER_ID, null, 0);
						b.putIntArray("Sender Id", iSendersIDs);
						Notify(GetPlugIns(ALL_PLUGINS, false), JNPlugInCOM.INVOKE_JOINNET, b);
					}
				}
				break;
			case 10: // enter meeting: My Id is known now
			case 16: // init
				for (JNPlugInCOM com : GetPlugIns(ALL_PLUGINS, false))
					com.Init(true);
				break;
			case 11: // leave meeting: the channels go with it
				for (JNPlugInCOM com : GetPlugIns(ALL_PLUGINS, false))
				{
					// The channels are cleared before Init(false).
					com.m_iChannel = -1;
					com.Init(false);
				}
				break;
			case 12: // add user
			case 13: // delete user
				{
					Bundle b = Info(JNPlugInCOM.JN_TOKENOWNER, null, 0);
					b.putBoolean("Owner", jnkernel.jn_info_IsTokenOwner());
					boolean bParticipantExists = JoinNet.g_ControlPanel.IsTokenOwnerInMeeting();
					b.putBoolean("Owner In Meeting", bParticipantExists);
					// The owner name is added only when the owner is in the meeting.
					if (bParticipantExists)
						b.putString("Owner Name", JoinNet.g_ControlPanel.GetUserName(0));
					Notify(GetPlugIns(ALL_PLUGINS, false), JNPlugInCOM.INVOKE_JOINNET, b);
				}
				break;
			case 17: // program end
				Notify(GetPlugIns(ALL_PLUGINS, false), JNPlugInCOM.INVOKE_JOINNET, Info(JNPlugInCOM.JN_JOINNET_END, null, 0));
				break;
			case 18: // controller
				{
					Bundle b = Info(JNPlugInCOM.JN_CONTROLLER_ID, "Controller Id", jnkernel.jn_info_GetController());
					b.putInt("Meeting Control Flags", jnkernel.jn_info_GetMeetingControl());
					Notify(GetPlugIns(ALL_PLUGINS, false), JNPlugInCOM.INVOKE_JOINNET, b);
				}
				break;
			}
		}
		catch (Exception e)
		{
			JNLog.ReportException(e, "JNPlugInServer::HandleMessage() %d", msg.what);
		}
	}
}
