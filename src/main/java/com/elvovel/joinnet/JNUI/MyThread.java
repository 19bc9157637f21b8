/*
 * Thread with a RUNNING/STOPPING/STOPPED flag. Stop only requests STOPPING. Start polls every
 * millisecond while the flag is STOPPING, giving up when g_bQuitMeeting is set. It then runs the
 * thread itself the first time and a new Thread wrapping it after that.
 */
package com.elvovel.joinnet.JNUI;

import android.os.SystemClock;

import com.elvovel.joinnet.JoinNet;

public class MyThread extends Thread{
	protected enum RUN_STATUS {
		STOPPED, RUNNING, STOPPING
	};
	
	public RUN_STATUS m_Run = RUN_STATUS.STOPPED;
	
	synchronized public boolean Start(){
		if (m_Run != RUN_STATUS.RUNNING){
			while(m_Run == RUN_STATUS.STOPPING){
				if (JoinNet.g_bQuitMeeting) return false;
				SystemClock.sleep(1);
			}
			
			m_Run = RUN_STATUS.RUNNING;
			if (getState() == Thread.State.NEW)
				super.start();
			else
				new Thread(this).start();
		}
		return true;
	}
	
	synchronized public void Stop(){
		if (m_Run == RUN_STATUS.RUNNING){
			m_Run = RUN_STATUS.STOPPING;
		}
	}
}
