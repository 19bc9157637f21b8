/*
 * Receiver that InputController calls to deliver mouse messages, translated key codes or raw key
 * events.
 */
package com.elvovel.joinnet.dt;

import android.graphics.Point;
import android.view.KeyEvent;

public abstract class InputSignal {
	public abstract void SendMouseInput(int message, int nKey, Point m_ptDstCursor);
	public abstract void SendKeyInput(int message, int iScan);
	public abstract void SendKeyInput(KeyEvent event);		
}
