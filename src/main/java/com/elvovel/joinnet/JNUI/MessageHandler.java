/*
 * Handler base class whose SendMessage can wait for the handling result. On the main thread it
 * calls the subclass's HandleMessage directly. From another thread it queues the message with an
 * EventResult and blocks until handleMessage signals it. Either way the result is whatever
 * HandleMessage stores in msg.arg2. PostMessage only queues the message and does not wait.
 */
package com.elvovel.joinnet.JNUI;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elvovel.joinnet.JoinNet;

public abstract class MessageHandler extends Handler {
	/**
	 * Carries the sender's wait event and the arg2 result back from the handling thread.
	 */
	class EventResult {
		Event event = new Event();
		int iResult = 0;
	}

	public MessageHandler() {
		super();
	}

	public MessageHandler(Looper looper) {
		super(looper);
	}

	public int SendMessage(int iMessage, Bundle bundle) {
		Message msg = Message.obtain();
		if (msg == null) {
			msg = new Message();
		}

		EventResult er = null;

		try {
			msg.what = iMessage;
			if (bundle != null) {
				msg.setData(bundle);
			}

			// On the main thread the message is handled inline, since blocking there would stall
			// the thread that has to process it.
			if (Thread.currentThread().getId() == JoinNet.m_lMainThreadId) {
				HandleMessage(msg);
			} else {
				er = new EventResult();
				msg.obj = er;

				sendMessage(msg);
				er.event.WaitEvent();
			}
		} catch (Exception e) {
			JNLog.ReportException(e, "MessageHandler::SendMessage()");
		}

		// Without a handler-set arg2 this is 0, the default of a freshly obtained Message.
		return (er == null) ? msg.arg2 : er.iResult;
	}

	public int SendMessage(int iMessage, byte[] pData, int iBytes) {
		Bundle bundle = null;
		// iBytes only decides whether data is sent; the whole array is stored under "byte"
		// whatever its value.
		if (pData != null && iBytes > 0) {
			bundle = new Bundle();
			bundle.putByteArray("byte", pData);
		}
		return SendMessage(iMessage, bundle);
	}

	public int SendMessage(int iMessage, int iParam) {
		Bundle bundle = new Bundle();
		bundle.putInt("int", iParam);
		return SendMessage(iMessage, bundle);
	}

	public boolean PostMessage(int iMessage, Bundle bundle) {
		boolean bResult = false;
		try {
			Message msg = Message.obtain();
			if (msg == null) {
				msg = new Message();
			}
			msg.what = iMessage;
			if (bundle != null) {
				msg.setData(bundle);
			}
			bResult = sendMessage(msg);
		} catch (Exception e) {
			JNLog.ReportException(e, "MessageHandler::PostMessage()");
		}
		return bResult;
	}

	public boolean PostMessage(int iMessage, int iParam) {
		Bundle bundle = new Bundle();
		bundle.putInt("int", iParam);
		return PostMessage(iMessage, bundle);
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			try {
				HandleMessage(msg);
			} finally {
				// Runs even when HandleMessage throws, so a blocked sender is always released; a
				// non-null obj is taken to be an EventResult.
				if (msg.obj != null) {
					EventResult er = (EventResult) msg.obj;
					er.iResult = msg.arg2;
					er.event.SetEvent();
				}
			}
		} catch (Exception e) {
			JNLog.ReportException(e, "MessageHandler::handleMessage()");
		}
	}

	public abstract void HandleMessage(Message msg);
}
