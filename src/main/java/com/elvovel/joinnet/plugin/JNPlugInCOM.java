/*
 * Bridges a JoinNet plug-in client to the kernel's plug-in channel. Open or RequestChannel attach
 * a GUID and a callback, and Init pushes the token-owner, own-id, controller and sender-id
 * properties through Notify. Send, SendCtrl and ChannelProperty pass data to jnkernel for the
 * channel in m_iChannel, and return S_FALSE while it is still at its initial -1. Notify, Open and
 * Close all take m_NotifySync, so the callback is never swapped in the middle of a delivery.
 */
package com.elvovel.joinnet.plugin;

import android.os.Bundle;
import android.os.IBinder;

import com.elvovel.joinnet.JNCI;
import com.elvovel.joinnet.JNUI.Event;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.JoinNet;
import com.elvovel.joinnet.MultipleQuestioners;
import com.elvovel.joinnet.jnkernel;

import java.util.Random;

public class JNPlugInCOM 
{

	// JNPlugIn notification method flags
	public static final int DISPATCH_METHOD         = 0x1;
	public static final int DISPATCH_PROPERTYGET    = 0x2;
	public static final int DISPATCH_PROPERTYPUT    = 0x4;
	public static final int DISPATCH_PROPERTYPUTREF = 0x8;

	// JNPlugIn notification id constants
	public static final int JN_CHANNEL_ESTABLISHED =  0;
	public static final int JN_CHANNEL_CLOSE       =  2;
	public static final int JN_MY_ID               =  4;
	public static final int JN_SENDER_ID           =  6;
	public static final int JN_JOINNET_END         =  7;
	public static final int JN_TOKENOWNER          =  9;
	public static final int JN_SIPCLIENT_VERSION   = 10;
	public static final int JN_AWAY_MODE           = 11;
	public static final int JN_CONTROLLER_ID       = 12;

	// Notify id & WParam constants
	public static final int INVOKE_JOINNET = 0;
	public static final int INVOKE_JOINNET_PRIVATE = 1000;
	public static final int INVOKE_DATA = 1;
	public static final int INVOKE_STATIC_DATA = 2;
	public static final int INVOKE_CTRL_DATA = 3;
	
	/**
	 * Result codes returned by the methods below; S_FALSE is also the default whenever a
	 * precondition fails.
	 */
	public static final int S_OK = 0;
	public static final int S_FALSE = 1;
	// Members
	public boolean m_bInit = false;
	/**
	 * Random ID chosen by RequestChannel when it asks the kernel for a new channel.
	 */
	int m_iID;
	/**
	 * Kernel channel number; -1 means no channel yet, and Send, SendCtrl and ChannelProperty
	 * refuse to act while it is negative.
	 */
	int m_iChannel = -1;
	public GUID m_Guid;
	JNPlugInServer m_pPlugInServer;
	/**
	 * Signalled by Open once a client has attached, for whoever waits on it.
	 */
	public Event m_evOpen;
	/**
	 * Guards m_PlugInCallback, so Notify never runs against a callback that Open or Close is
	 * replacing at the same moment.
	 */
	Object m_NotifySync = new Object();
	IJNPlugInCallback m_PlugInCallback;
	/**
	 * Set by CreateBinder; PlugInBinder.OpenExisting only adopts an instance whose binder is still
	 * null.
	 */
	PlugInBinder m_Binder;
	
	public JNPlugInCOM(JNPlugInServer pPlugInServer)
	{
		m_pPlugInServer = pPlugInServer;		
	}
	
	public JNPlugInCOM(JNPlugInServer pPlugInServer, GUID guid)
	{
		m_pPlugInServer = pPlugInServer;
		m_Guid = new GUID(guid);
	}
	
	/**
	 * Delivers to the remote callback when one is attached, and to the local Invoke otherwise.
	 * Returns S_FALSE if the callback's binder is no longer alive, or if an exception is raised,
	 * which is logged instead of thrown.
	 */
	public int Notify(int iInfo, int iType, Bundle b)
	{
		int hr = 1; // S_FALSE		
		try 
		{
			synchronized (m_NotifySync)
			{
				if (m_PlugInCallback == null)
				{
					hr = Invoke(iInfo, iType, b);
				}
				else
				{				
					if (m_PlugInCallback.asBinder().pingBinder()) // Binder connection still alive?
						hr = m_PlugInCallback.Invoke(iInfo, iType, b);
				}
			}
		}
		catch (Exception e)
		{
			JNLog.ReportException(e, "JNPlugInCOM::Notify()");
		}
		return hr;
	}
	
	/**
	 * Fallback used by Notify when no callback is attached; here it always answers S_FALSE.
	 */
	public int Invoke(int iInfo, int iType, Bundle b)
	{
		return 1;
	}
	
	/**
	 * Switches the initialized state and reports whether it changed. Enabling is only allowed when
	 * the work mode is neither 0 nor 1, or when the MCU supports plug-ins; disabling is always
	 * allowed. The token-owner notification goes out first in either case. When enabling with a
	 * negative own ID the method stops there, leaving m_bInit unchanged and returning false, so a
	 * later call can retry.
	 */
	public boolean Init(boolean bInit)
	{
		boolean bChanged = false;
		if (m_bInit != bInit)
		{
			int iWorkMode = jnkernel.jn_info_GetWorkMode();
			if (!bInit || ((iWorkMode != 0 && iWorkMode != 1) 
							|| jnkernel.jn_info_IsPlugInSupportedByMCU()))
			{
				Bundle b = new Bundle();
				b.putInt("Info", JN_TOKENOWNER);
				b.putBoolean("Owner", jnkernel.jn_info_IsTokenOwner());
				boolean bParticipantExists = JoinNet.g_ControlPanel.IsTokenOwnerInMeeting();
				b.putBoolean("Owner In Meeting", bParticipantExists);
				if (bParticipantExists)
				{
					String strUserName = JoinNet.g_ControlPanel.GetUserName(0);
					// The owner name is only added when non-empty, so receivers must treat the key
					// as optional.
					if (strUserName.length() > 0)
						b.putString("Owner Name", strUserName);
				}
				Notify(INVOKE_JOINNET, DISPATCH_PROPERTYPUT, b); 

				b = new Bundle();
				b.putInt("Info", JN_MY_ID);
				int iMyId = -1;
				if (bInit)
					iMyId = MultipleQuestioners.GetMyID();				
				// On disable the own ID is always reported as -1.
				if (!bInit || iMyId>=0)
				{
					b.putInt("My Id", iMyId);
					Notify(INVOKE_JOINNET, DISPATCH_PROPERTYPUT, b); 

					if (jnkernel.jn_info_IsMeetingControlSupportedByMCU())
					{
						b = new Bundle();
						b.putInt("Info", JN_CONTROLLER_ID);
						b.putInt("Controller Id", jnkernel.jn_info_GetController());
						b.putInt("Meeting Control Flags", jnkernel.jn_info_GetMeetingControl());
						Notify(INVOKE_JOINNET, DISPATCH_PROPERTYPUT, b); 
					}
					b = new Bundle();
					// One slot per possible sender: a maximum of 3 gives a three-element array
					// filled from GetSenderID(0..2), and a maximum of 0 sends no sender
					// notification.
					int iMaxNumSenders = MultipleQuestioners.GetMaxNumSenders();
					if (iMaxNumSenders > 0)
					{
						b.putInt("Info", JN_SENDER_ID);
						int iSendersIDs[] = new int[iMaxNumSenders];
						for (int i=0; i<iMaxNumSenders; i++)
							iSendersIDs[i] = MultipleQuestioners.GetSenderID(i);
						b.putIntArray("Sender Id", iSendersIDs);
						Notify(INVOKE_JOINNET, DISPATCH_PROPERTYPUT, b); 
					}
					m_bInit = bInit;
					bChanged = true;
				}
			}
		}
		return bChanged;
	}
	
	/**
	 * Payloads over 64*1024 = 65536 bytes are refused, and data is only sent in work mode 0 with
	 * the MCU connected and a channel assigned. A null array throws inside the try and ends as
	 * S_FALSE; otherwise the kernel's result is returned.
	 */
	public int Send(int iDstUserID, boolean bRecording, boolean bCanCut, byte[] pByteData, int dwPriority)
	{
		int iResult = S_FALSE;	
		try
		{
			if (pByteData.length > 64*1024)
				return S_FALSE;
			if (jnkernel.jn_info_GetWorkMode() == 0 && 
					JNCI.IsMCUConnected() && m_iChannel >= 0)
				iResult = jnkernel.jn_command_PlugInSend(m_iChannel, iDstUserID, pByteData, dwPriority, bRecording, bCanCut);
		}
		catch (Exception e)
		{
			JNLog.ReportException(e, "JNPlugInCOM::Send()");
		}
		return iResult;
	}
	
	/**
	 * Control-channel counterpart of Send, with a smaller limit of 8*1024 = 8192 bytes. It also
	 * requires MCU support for plug-in control data.
	 */
	public int SendCtrl(int iDstUserID, boolean bRecording, boolean bCanCut, byte[] pByteData)
	{
		int iResult = S_FALSE;	
		try
		{
			if (pByteData.length > 8*1024)
				return S_FALSE;
			if (jnkernel.jn_info_GetWorkMode() == 0 && 
					m_iChannel >= 0 && jnkernel.jn_info_IsPlugInControlDataSupportedByMCU())
				iResult = jnkernel.jn_command_PlugInControlChannelSend(m_iChannel, bRecording, bCanCut, iDstUserID, pByteData);
		}
		catch (Exception e)
		{
			JNLog.ReportException(e, "JNPlugInCOM::SendCtrl()");
		}
		return iResult;
	}

	/**
	 * Accepts the GUID only if it parses and either no GUID is set yet or it matches the existing
	 * one, so an instance cannot be reopened under a different plug-in. The callback is installed
	 * under the lock, the open event is raised, and Init(true) then pushes the initial properties
	 * through the new callback.
	 */
	public int Open(String strGuid, IJNPlugInCallback pCallback)
	{		
		int iResult = S_FALSE;
		GUID guid = GUID.ToGUID(strGuid);
		if (guid != null && (m_Guid == null || m_Guid.IsEqual(guid)))
		{
			m_Guid = guid;
			synchronized (m_NotifySync)
			{
				m_PlugInCallback = pCallback;
			}
			if (m_evOpen != null)
				m_evOpen.SetEvent();
			Init(true);
			iResult = S_OK;
		}
		return iResult; 
	}
	
	public int RequestChannel(int iPacketPriority, int iStaticDataSize, boolean bNewChannel)
	{
		int iResult = S_FALSE;
		try
		{
			// Requires a real GUID, work mode 0 and MCU plug-in support, and further below that
			// this client holds the token.
			if (!m_Guid.IsEqual(GUID.GUID_NULL) &&
					jnkernel.jn_info_GetWorkMode() == 0 && 
					jnkernel.jn_info_IsPlugInSupportedByMCU())
			{
				if (jnkernel.jn_info_IsTokenHolder())
				{
					if (m_pPlugInServer != null)
					{
						// see if channel with the same guid is already opened 
						if (!bNewChannel && m_pPlugInServer.ConnectChannel(this))
							iResult = S_OK;
						else // create new channel 
						{
							// The random ID is kept in m_iID only when the kernel request returns
							// 0; recording is allowed only when the kernel reports recording
							// capability 1.
							int iID = new Random().nextInt();
							int iAllow2Record = 0;
							if (jnkernel.jn_info_GetPlugInRecordingCap() == 1)
								iAllow2Record = 1;
							if (jnkernel.jn_command_RequestPlugInChannel(iPacketPriority, m_Guid, iID, iAllow2Record) == 0)
							{								
								m_iID = iID;
								iResult = S_OK;
							}					
						}
					}
				}
			}
		}		
		catch (Exception e)
		{
			JNLog.ReportException(e, "JNPlugInCOM::RequestChannel()");
		}
		return iResult;
	}

	/**
	 * Detaches the callback so later Notify calls fall back to Invoke; the channel itself is left
	 * as it is, and the result is always S_OK.
	 */
	public int Close()
	{
		int hr = 0;
		synchronized (m_NotifySync)
		{
			if (m_PlugInCallback != null)
				m_PlugInCallback = null;
		}
		return hr;
	}

	/**
	 * Reads or writes one channel property: index 5 is static data (kernel property 7) and index 6
	 * is the receive priority (kernel property 8). Any other index returns S_FALSE. iSize[0]
	 * receives the number of bytes returned, or 0 when nothing is.
	 */
	public int ChannelProperty(boolean bPut, int iIndex, byte[] data, int[] iSize)
	{
		int iResult = S_FALSE;
		try
		{
			switch (iIndex)
			{
			case 5: // static data
				{
					if (m_iChannel >= 0 && data != null && iSize != null)
					{
						if (bPut)
						{
							// Limit static data to 64K
							if (data.length > 64*1024 || 
									!JNCI.IsMCUConnected() || jnkernel.jn_info_GetWorkMode() != 0)
								return iResult;
							if (iSize != null)
								iSize[0] = 0; // No info
							iResult = jnkernel.jn_command_PlugInSetStaticData(m_iChannel, data);						
						}
						else // Get Static Data
						{
							if (jnkernel.jn_info_GetPlugInChannelProperty(m_iChannel, 7, null, data, iSize))
								iResult = S_OK;
							else
								if (iSize != null)
									iSize[0] = 0;
						}
					}
				}
				break;
			case 6: // receive priority
				{
					// At least four bytes are needed to hold the priority as an int read by
					// JNUtil.GetInt.
					if (data.length >= 4 && m_iChannel >= 0)
					{
						if (bPut) // Set Receive Priority
						{
							if (iSize != null)
								iSize[0] = 0; // No info
							int iPrio = JNUtil.GetInt(data, 0);
							// Only priorities 0 through 15 are accepted; a value of 16, for
							// example, leaves the result at S_FALSE.
							if (iPrio>=0 && iPrio<=15)
								if (jnkernel.jn_command_PlugInSetRecvingPrio(m_iChannel, iPrio) == 0)
								{            
									iResult = S_OK;
								}
						}
						else // Get Receive Priority
						{
							if (jnkernel.jn_info_GetPlugInChannelProperty(m_iChannel, 8, null, data, iSize))
							{
								if (iSize != null)
									iSize[0] = 4;
								iResult = S_OK;
							}					
							else
							{
								if (iSize != null)
									iSize[0] = 0;
							}
						}
					}
					else
					{
						if (iSize != null)
							iSize[0] = 0;
					}
				}
				break;
			} // Switch
		}
		catch (Exception e)
		{
			JNLog.ReportException(e, "CJNPlugInCOM::ChannelProperty()");
		}
		return iResult;
	}
	
	/**
	 * Creates the binder handed to a remote client and remembers it, which marks this instance as
	 * already bound.
	 */
	IBinder CreateBinder()
	{
		m_Binder = new PlugInBinder(this);
		return m_Binder;
	}
}
