/*
 * Each bind adds its connection to the server's list before its binder is returned, so the
 * server's broadcasts reach the connection from its first call.
 */
package com.elvovel.joinnet.plugin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elvovel.joinnet.JoinNet;

/**
 * Answers bindService with the action "com.elvovel.joinnet.IJNPlugIn2": a new plug-in connection
 * listed on the meeting's plug-in server. No binder while no meeting runs.
 */
public class JNPlugInService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		JNPlugInServer PlugInServer = JoinNet.m_PlugInServer;
		if (PlugInServer == null)
			return null;
		// Unlike CreatePlugIn, this gives no GUID or channel and makes no Init call.
		JNPlugInCOM PlugInCOM = new JNPlugInCOM(PlugInServer);
		synchronized (PlugInServer.m_JNPlugInCOMList)
		{
			PlugInServer.m_JNPlugInCOMList.add(PlugInCOM);
		}
		return PlugInCOM.CreateBinder();
	}
}
