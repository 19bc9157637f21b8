/*
 * Routes slide-sending callbacks to the whiteboard's message handler. CallbackFunc takes a message
 * code and a Bundle, sends request codes synchronously and returns the handler's reply, and posts
 * progress and conversion-result codes without waiting. It drops all of them while the program is
 * quitting. HandleMessage then does the work: it reports the current slide index, passes file
 * length and progress to WhiteBoard.SlideProgress, or shows a conversion-failure notice.
 */
package com.elvovel.joinnet.Slide;

import android.os.Bundle;
import android.os.Message;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNMessageBox;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.JNUI.MessageHandler;
import com.elvovel.joinnet.JoinNet;

public class IABoardSendHandler extends MessageHandler {

	/**
	 * Codes 1001 to 1006 are what CallbackFunc receives and what HandleMessage later reads back
	 * from msg.what.
	 */
	public static final int CB_SLIDE_SEND_GET_SLIDE_INDEX		= 1001;
	public static final int CB_SLIDE_SEND_SENDING_SIZE			= 1002;
	public static final int CB_SLIDE_SEND_GET_PRINTER_SLIDE_NAME = 1003;
	public static final int CB_SLIDE_SEND_PRINTER_SEND			= 1004;
	public static final int CB_SLIDE_SEND_CAPTURE_WINDOW		= 1005;
	public static final int CB_SLIDE_SEND_CONVERSION_RESULT	= 1006;

/**
 * CB_SLIDE_SEND_SENDING_SIZE:
 * BundleKey: File Length, Progress
 * <p>
 * CB_SLIDE_SEND_CONVERSION_RESULT:
 * BundleKey: Name
 */
	static public int CallbackFunc(int dwMessage, Bundle dwData) {
		int iReturn = 0;

		switch(dwMessage) {
			// These three codes need a non-null Bundle and are sent synchronously, so the returned
			// value is the handler's reply.
			case CB_SLIDE_SEND_PRINTER_SEND:
			case CB_SLIDE_SEND_CAPTURE_WINDOW:
			case CB_SLIDE_SEND_GET_PRINTER_SLIDE_NAME:
				if(!JoinNet.g_bQuitProgram && dwData != null)
					iReturn = WhiteBoard.m_SlideSendHandler.SendMessage(dwMessage, dwData);
				break;

			// Progress is posted, so the caller never waits and gets back 0.
			case CB_SLIDE_SEND_SENDING_SIZE:
				if(!JoinNet.g_bQuitProgram)
					WhiteBoard.m_SlideSendHandler.PostMessage(dwMessage, dwData);
				break;
			// While quitting, this returns -1 (no slides) instead of the default 0.
			case CB_SLIDE_SEND_GET_SLIDE_INDEX:
				if(!JoinNet.g_bQuitProgram)
					iReturn = WhiteBoard.m_SlideSendHandler.SendMessage(dwMessage, dwData);
				else
					iReturn = -1;// No slides
				break;
			case CB_SLIDE_SEND_CONVERSION_RESULT:
				if(!JoinNet.g_bQuitProgram)
					WhiteBoard.m_SlideSendHandler.PostMessage(dwMessage, dwData);
				break;
		}	
		return iReturn;
	}

	@Override public void HandleMessage(Message msg) {
		msg.arg2 = 0;// Init the result of SendMessage()
		try{
			WhiteBoard wb = JoinNet.m_WhiteBoard;
			if (wb != null) {
				int nID = msg.what;
				Bundle bundle = msg.getData();
				switch (nID) {
				case CB_SLIDE_SEND_GET_SLIDE_INDEX:
					// The index goes back to the synchronous caller through arg2, which was reset
					// to 0 on entry.
					msg.arg2 = WhiteBoard.m_iSlideIndex;
					break;
				case CB_SLIDE_SEND_SENDING_SIZE:
					wb.SlideProgress(true, bundle.getInt("File Length"), bundle.getInt("Progress"));
					break;
				case CB_SLIDE_SEND_CONVERSION_RESULT: {
					// A failed conversion turns off auto-showing of new slides. The notice then
					// formats the string resource with the Bundle's "Name".
					WhiteBoard.g_bAutoShowNewSlide = false;
					String s = String.format(
							JNUtil.LoadString(R.string.IDS_FAIL_TO_CONVERT_FILE),
							bundle.getString("Name"));
					JNMessageBox.NonBlock(null, s,
							android.R.drawable.stat_notify_error,
							android.R.string.ok, null, 0, null, 0, null, true,
							null);
				} break;
				}
			}
		}
		catch(Exception e){
			// Any exception is logged with the message code and is not passed on out of the
			// handler.
			JNLog.ReportException(e, "IABoardSendHandler::OnSlideHandler() %d", msg.what);
		}
	}

}
