/*
 * Exposes a JNPlugInCOM to remote clients through the IJNPlugIn2 binder interface. Most methods
 * forward to the wrapped instance and answer 1 (S_FALSE) when none is set. OpenExisting instead
 * lets a client attach to an instance that already owns a channel, rebinding this binder to it.
 */
package com.elvovel.joinnet.plugin;

import android.os.RemoteException;
import android.util.Log;

import com.elvovel.joinnet.JoinNet;

import java.util.LinkedList;
import java.util.ListIterator;

public class PlugInBinder extends IJNPlugIn2.Stub
{
	JNPlugInCOM m_PlugInCOM;
	
	public PlugInBinder(JNPlugInCOM PlugInCOM)
	{		
		m_PlugInCOM = PlugInCOM;
	}
	
	@Override
	public int SendCtrl(int dstUserID, boolean recording, boolean canCut, byte[] data) throws RemoteException
	{
		if (m_PlugInCOM != null)
			return m_PlugInCOM.SendCtrl(dstUserID, recording, canCut, data);
		else
			return 1;
	}
	
	@Override
	public int ChannelProperty(boolean put, int index, byte[] data, int[] size) throws RemoteException
	{
		if (m_PlugInCOM != null)
			return m_PlugInCOM.ChannelProperty(put, index, data, size);
		else
			return 1;
	}
	
	/**
	 * Searches the server's instance list, under the list's lock, for the first instance that has
	 * a channel, the same GUID and no binder yet. If that match is not the current instance, the
	 * current one is removed from the list and this binder takes over the match. The match then
	 * gets the callback, its open event is raised and Init(true) runs. Returns 0 on a match and 1
	 * otherwise.
	 */
	@Override
	public int OpenExisting(String guid, IJNPlugInCallback pCallback, boolean freeChannelOnly) throws RemoteException
	{
		int hr = 1;
		JNPlugInServer plugInServer = JoinNet.m_PlugInServer;
		if (plugInServer != null)
		{			
			GUID id = GUID.ToGUID(guid);
			if (id != null)
			{
				LinkedList<JNPlugInCOM> JNPlugInCOMList = plugInServer.m_JNPlugInCOMList;
				synchronized (JNPlugInCOMList)
				{					
					ListIterator<JNPlugInCOM> iterator = JNPlugInCOMList.listIterator();
					while (iterator.hasNext())
					{
						JNPlugInCOM PlugInCOM = iterator.next();
						if (PlugInCOM != null && PlugInCOM.m_iChannel >= 0 && id.IsEqual(PlugInCOM.m_Guid) && PlugInCOM.m_Binder==null)
						{
							if (PlugInCOM != m_PlugInCOM)
							{
								JNPlugInCOMList.remove(m_PlugInCOM);
								m_PlugInCOM = PlugInCOM;
								PlugInCOM.m_Binder = this;
							}
							synchronized (PlugInCOM.m_NotifySync)
							{
								PlugInCOM.m_PlugInCallback = pCallback;
							}
							if (PlugInCOM.m_evOpen != null)
							{
								Log.d("JoinNet", "SetEvent");
								PlugInCOM.m_evOpen.SetEvent();
							}
							PlugInCOM.Init(true);
							hr = 0;
							break;
						}
					}
				}
			}			
		}
		return hr;
	}
	
	@Override
	public int Open(String guid, IJNPlugInCallback pCallback) throws RemoteException
	{		
		JNPlugInServer plugInServer = JoinNet.m_PlugInServer;
		if (plugInServer != null)
		{
			if (m_PlugInCOM != null)
			{
				if (m_PlugInCOM != null)
					return m_PlugInCOM.Open(guid, pCallback); 
			}
		}
		return 1;
	}
	
	@Override
	public int RequestChannel(int priority, int datasize, boolean create) throws RemoteException
	{
		if (m_PlugInCOM != null)
			return m_PlugInCOM.RequestChannel(priority, datasize, create); 
		else
			return 1;
	}
	
	@Override
	public int Close() throws RemoteException
	{
		if (m_PlugInCOM != null)
			return m_PlugInCOM.Close(); 
		else
			return 1;
	}
}
