/*
 * Static callbacks that turn event arguments into Android Bundles and forward them to NCHandler,
 * IABoardRecvHandler, IABoardSendHandler or JNPlugInServer, each under a fixed integer code; these
 * codes and the Bundle key strings are the only contract with those receivers. Media callbacks
 * link the playback and capture threads held in static fields of JoinNet and JNCI. Received audio
 * and video go into the playback queues, and outgoing packets are polled and copied out through
 * paired Wait…/TryGet… methods. Numeric status and error codes become localized text through
 * GetString and GetErrorString, which jn_callback_MessageBox shows. Almost every callback catches
 * Exception and reports it through JNLog, so a failure drops that one event instead of reaching
 * the caller.
 */
package com.elvovel.joinnet;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.AV.CaptureAudioThread;
import com.elvovel.joinnet.AV.EncRate;
import com.elvovel.joinnet.AV.FifoQueue;
import com.elvovel.joinnet.AV.MediaPacket;
import com.elvovel.joinnet.AV.PlayVideoThread;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNMessageBox;
import com.elvovel.joinnet.JNUI.JNPreference;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.Slide.IABoardRecvHandler;
import com.elvovel.joinnet.Slide.IABoardSendHandler;
import com.elvovel.joinnet.Slide.JNMark;
import com.elvovel.joinnet.plugin.JNPlugInServer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Has no instance state: every member is static, so callbacks share state only through the static
 * fields of JoinNet, JNCI, JNMark and CaptureAudioThread.
 */
public class JNcallback {

	/**
	 * Bases that split one int code space into ranges, so GetString can switch on a single value.
	 * General codes start at 50000. The negative ERROR_* values are added to 20000. PROXY_ERROR_*
	 * values are added to 30000, slide errors to 35000 and MRP_ERROR_* values to 71000.
	 */
	public static final int JN_CODE_BASE			= 50000;
	public static final int JN_ERROR_BASE		= 20000;
	public static final int JN_PROXY_ERROR_BASE	= 30000;
	public static final int JN_GC_ERROR_BASE		= 25000;
	public static final int JN_SLIDE_ERROR_BASE	= 35000;
	public static final int JN_PRINTER_DRIVER_BASE= 70000;
	public static final int JN_MCU_RELAY_BASE	= 71000;

	/**
	 * Zero is success; GetString has no case for it, so formatting it yields the unknown-error
	 * text.
	 */
	public static final int JN_OK				= 0;
	
	/**
	 * Offsets from JN_CODE_BASE are not declared in order. Before adding one, check every existing
	 * offset, because two equal constants used as case labels in GetString will not compile.
	 */
	public static final int JN_UNKNOWN_ERROR		= (JN_CODE_BASE + 0);
	public static final int JN_DISCONNECT_BY_OWNER = (JN_CODE_BASE + 24);
	public static final int JN_USER_OVERWRITE = (JN_CODE_BASE + 27);
	public static final int JN_CORRUPT_SERVER_PARAMETER = (JN_CODE_BASE + 36);
	public static final int JN_DELETE_FILE_OK		= (JN_CODE_BASE + 37);
	public static final int JN_DELETE_FILE_FAIL		= (JN_CODE_BASE + 38);
	/**
	 * Written as a literal, but it equals JN_CODE_BASE + 14 and sits in the same range as the
	 * surrounding codes.
	 */
	public static final int JN_CONNECTION_ESTABLISHED 	= 50014;
	public static final int JN_TOOMANY_USER_2			= (JN_CODE_BASE + 13);
	public static final int JN_MEETING_NOT_EXIST2			= (JN_CODE_BASE + 12);
	public static final int JN_WRONG_AUTH_PASSWD	=(JN_CODE_BASE + 11);
	public static final int JN_WRONG_IP_PASSWD	= (JN_CODE_BASE + 10);
	public static final int JN_NO_SCHEDULE		= (JN_CODE_BASE + 9);
	public static final int JN_FAIL_CONNECT_MCU	= (JN_CODE_BASE + 8);
	public static final int JN_QUESTION_SKIPPED	= (JN_CODE_BASE + 23);
	public static final int JN_MEETING_OVER		= (JN_CODE_BASE + 25);
	public static final int JN_JNR_FILE_ERROR		= (JN_CODE_BASE + 41);
	public static final int JN_PREPARATION_SWITCH_TO_NORMAL = (JN_CODE_BASE + 44);
	public static final int JN_SHARE_DESKTOP_FAIL	= (JN_CODE_BASE + 45);
	public static final int JN_REQUEST_DESKTOP_FAIL	= (JN_CODE_BASE + 46);
	public static final int JN_FILE_READ_ERROR		= (JN_CODE_BASE + 29);
	public static final int JN_FILE_PAGE_ERROR		= (JN_CODE_BASE + 30);
	public static final int JN_DESKTOP_CONFLICT_MCURELAY = (JN_CODE_BASE + 47);
	public static final int JN_EARLY_DISCONNECTION_1	= (JN_CODE_BASE + 48);
	public static final int JN_EARLY_DISCONNECTION_2	= (JN_CODE_BASE + 49);
	public static final int JN_JNJ_FILE_READ_ERROR		= (JN_CODE_BASE + 39);
	public static final int JN_JNJ_UNKNOWN_CODE_TYPE = (JN_CODE_BASE + 40);
	public static final int JN_MEETING_TERMINATED	= (JN_CODE_BASE + 42);
	public static final int JN_PREPARATION_MODE		= (JN_CODE_BASE + 43);
	/**
	 * Slide error codes come to 35001 and 35002; GetString has no case for them, so they fall to
	 * the unknown-error text.
	 */
	public static final int JN_SLI_E_INVALID_INDEX	= (JN_SLIDE_ERROR_BASE + 1);
	public static final int JN_SLI_E_INVALID_PARAM	= (JN_SLIDE_ERROR_BASE + 2);
	/**
	 * Offsets added to JN_MCU_RELAY_BASE, giving the two relay codes GetString recognizes: 71001
	 * and 71008.
	 */
	public static final int MRP_ERROR_CONTINUE	= 1;
	public static final int MRP_ERROR_SLIDENOTREADY	= 8;

	/**
	 * Negative offsets combined with JN_ERROR_BASE. For example, ERROR_REQUEST_REJECTED gives
	 * 20000 + (-33) = 19967, so these codes all fall just below 20000 and cannot collide with the
	 * proxy range.
	 */
	public static final int ERROR_WRONG_USERID	= -1;
	public static final int ERROR_WRONG_PASSWD	= -2;
	public static final int ERROR_VERSION		= -4;
	public static final int ERROR_ALREADY_LOGGED	= -3;
	public static final int ERROR_PARAMETER		= -5;
	public static final int ERROR_SESSIONID		= -6;
	public static final int ERROR_MEETING_NOT_EXIST=-7;
	public static final int ERROR_INTERNAL		= -8;
	public static final int ERROR_FILE_ERROR		= -9;
	public static final int ERROR_TOOMANY_PLAYBACK		= -10;
	public static final int ERROR_ILLEGAL_FILE		= -11;
	public static final int ERROR_FILE_WRONG_VERSION		= -12;
	public static final int ERROR_WRONG_PASSWD2	= -13;
	public static final int ERROR_TOOMANY_DOWNLOAD		= -14;
	public static final int ERROR_TOOMANY_USER	= -15;
	public static final int ERROR_CALL_REJECTED	= -16;
	public static final int ERROR_CALL_NOT_ACCEPTED	=-17;
	public static final int ERROR_JOINNETMODE		=-18;
	public static final int ERROR_USER_NOT_CONTINUE	=-19;
	public static final int ERROR_SESSION_CLOSED=-20;
	public static final int ERROR_TOO_MANY_SESSION		=-21;
	public static final int ERROR_MESSAGE_NOT_EXIST	=-23;
	public static final int ERROR_CAN_NOT_RECORD		=-22;
	public static final int ERROR_LINE_BUSY			=-24;
	public static final int ERROR_EXCEED_DISK_QUOTA			=-26;
	public static final int ERROR_WRONG_USERINFO2			=-27;
	public static final int ERROR_OWNER_IN_PREPARATION_MODE			=-28;
	public static final int ERROR_PREPARATION_MODE_TOO_LATE			=-29;
	public static final int ERROR_ILLEGAL_REQUEST			=-30;
	public static final int ERROR_OUT_OF_MEMORY			=-31;
	public static final int ERROR_INVALID_LICENSE			=-32;
	public static final int ERROR_REQUEST_REJECTED			=-33;
	
	
	/**
	 * Offsets added to JN_PROXY_ERROR_BASE, giving 30001 to 30009. QUITPROGRAM and USERCANCEL have
	 * no case in GetString and so produce the unknown-error text.
	 */
	public static final int PROXY_ERROR_QUITPROGRAM =	1;
	public static final int PROXY_ERROR_CONNECT_FAIL =	2;
	public static final int PROXY_ERROR_CONNECT_BROKEN =	3;
	public static final int PROXY_ERROR_NO_AUTH		=	4;
	public static final int PROXY_ERROR_NO_UDP_ASSOCIATION	=	5;
	public static final int PROXY_ERROR_NO_CONNECT	=	6;
	public static final int PROXY_ERROR_NOT_SOCKS5 =	7;
	public static final int PROXY_ERROR_HTTPS_FAIL = 8;
	public static final int PROXY_ERROR_USERCANCEL = 9;
	
	/**
	 * Video codec tags exchanged with the native side. VideoPacketRecved and IsIFrameType
	 * translate them into internal media type numbers (3, 16 to 19, 21), and TryGetVideoForSending
	 * translates internal types back into these tags.
	 */
	public static final int VIDEO_SPIC	=	0x04;
	public static final int VIDEO_DFLT	=	0x82;
	public static final int VIDEO_H264	=	0xC8;
	public static final int VIDEO_F264	=	0xD8;
	public static final int VIDEO_MJPG	=	0xF8;
	
	/**
	 * Audio codec tags. TryGetAudioForSending maps internal media types onto them, and
	 * GetAudioPacketInterval maps a tag plus the packet's first byte back to an internal media
	 * type.
	 */
	public static final int	AUDIO_DFLT			=		0x81;
	public static final int	AUDIO_G711			=		0x78;
	public static final int	AUDIO_G726			=		0xA8;
	public static final int	AUDIO_G726_11			=		0xB8;
	public static final int	AUDIO_ILBC			=		0x98;
	public static final int	AUDIO_OPUS			=		0xE8;


    /**
     * Writes the localized text for nError into strMessage[0], which must have at least one
     * element, and returns true. The only false result comes from an exception while loading the
     * resource, and then strMessage[0] keeps whatever it held before.
     */
    static protected boolean GetString(int nError, String[] strMessage) {
    	boolean bOK = false;

    	// Each case loads one string resource. The proxy codes are matched as base plus offset,
    	// for example 30000 + PROXY_ERROR_CONNECT_FAIL = 30002.
    	try {
	    	switch ( nError )
	    	{
	    	case JN_ERROR_BASE + ERROR_REQUEST_REJECTED:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_ERROR_REQUEST_REJECTED);
	    		break;
	    	case JN_ERROR_BASE + ERROR_INVALID_LICENSE:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_ERROR_INVALID_LICENSE);
	    		break;
	    	case JN_ERROR_BASE + ERROR_OUT_OF_MEMORY:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_ERROR_MCU_OUT_OF_MEMORY);
	    		break;
	    	case JN_ERROR_BASE + ERROR_ILLEGAL_REQUEST:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_ERROR_ILLEGAL_REQUEST);
	    		break;
	    	case JN_ERROR_BASE + ERROR_PREPARATION_MODE_TOO_LATE:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_ERROR_PREPARATION_MODE_TOO_LATE);
	    		break;
	    	case JN_ERROR_BASE + ERROR_OWNER_IN_PREPARATION_MODE:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_ERROR_OWNER_IN_PREPARATION_MODE);
	    		break;
	    	case JN_ERROR_BASE + ERROR_WRONG_USERINFO2:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_ERROR_WRONG_USERINFO2);
	    		break;
	    	case JN_ERROR_BASE + ERROR_EXCEED_DISK_QUOTA:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_ERROR_EXCEED_DISK_QUOTA);
	    		break;
	    	case JN_ERROR_BASE + ERROR_LINE_BUSY:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_LINE_BUSY);
	    		break;
	    	case JN_ERROR_BASE + ERROR_MESSAGE_NOT_EXIST:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_MESSAGE_NOT_EXIST);
	    		break;
	    	case JN_ERROR_BASE + ERROR_CAN_NOT_RECORD:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_CAN_NOT_RECORD);
	    		break;
	    	case JN_ERROR_BASE + ERROR_TOO_MANY_SESSION:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_SERVER_BUSY);
	    		break;
	    	case JN_ERROR_BASE + ERROR_SESSION_CLOSED:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_SESSION_CLOSED);
	    		break;
	    	case JN_ERROR_BASE + ERROR_JOINNETMODE:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_WRONG_JOINNET_MODE);
	    		break;
	    	case JN_ERROR_BASE + ERROR_CALL_NOT_ACCEPTED:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_CALL_NOT_ACCEPTED);
	    		break;
	    	case JN_ERROR_BASE + ERROR_CALL_REJECTED:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_CALL_REJECTED);
	    		break;
	    	case JN_ERROR_BASE + ERROR_TOOMANY_USER:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_TOOMANY_USER);
	    		break;
	    	case JN_ERROR_BASE + ERROR_TOOMANY_DOWNLOAD:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_TOOMANY_DOWNLOAD);
	    		break;
	    	case JN_ERROR_BASE + ERROR_WRONG_PASSWD2:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_WRONG_PASSWD2);
	    		break;
	    	case JN_ERROR_BASE + ERROR_ILLEGAL_FILE:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_ILLEGAL_FILE);
	    		break;
	    	case JN_ERROR_BASE + ERROR_TOOMANY_PLAYBACK:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_TOOMANY_PLAYBACK);
	    		break;
	    	case JN_ERROR_BASE + ERROR_FILE_ERROR:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_FILE_ERROR);
	    		break;
	    	case JN_ERROR_BASE + ERROR_INTERNAL:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_INTERNAL_ERROR);
	    		break;
	    	case JN_ERROR_BASE + ERROR_MEETING_NOT_EXIST:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_MEETING_NOT_EXIST);
	    		break;
	    	case JN_ERROR_BASE + ERROR_SESSIONID:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_WRONG_SESSIONID);
	    		break;
	    	case JN_ERROR_BASE + ERROR_PARAMETER:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_ILLEGAL_PARAM);
	    		break;
	    	case JN_ERROR_BASE + ERROR_ALREADY_LOGGED:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_ALREADY_LOGGED);
	    		break;
	    	case JN_ERROR_BASE + ERROR_WRONG_PASSWD:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_WRONG_PASSWD);
	    		break;
	    	case JN_ERROR_BASE + ERROR_WRONG_USERID:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_NO_USERID);
	    		break;
	    	case JN_PROXY_ERROR_BASE + PROXY_ERROR_CONNECT_FAIL:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_FAIL_CONNECT_PROXY);
	    		break;
	    	case JN_PROXY_ERROR_BASE + PROXY_ERROR_CONNECT_BROKEN:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_CONNECT_PROXY_BROKEN);
	    		break;
	    	case JN_PROXY_ERROR_BASE + PROXY_ERROR_NO_AUTH:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_CONNECT_PROXY_NO_AUTH);
	    		break;
	    	case JN_PROXY_ERROR_BASE + PROXY_ERROR_NO_UDP_ASSOCIATION:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_CONNECT_PROXY_NO_UDP_ASSOCIATION);
	    		break;
	    	case JN_PROXY_ERROR_BASE + PROXY_ERROR_NO_CONNECT:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_CONNECT_PROXY_NO_CONNECT_GC);
	    		break;
	    	case JN_PROXY_ERROR_BASE + PROXY_ERROR_NOT_SOCKS5:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_CONNECT_PROXY_NOT_SOCKS5);
	    		break;
	    	case JN_PROXY_ERROR_BASE + PROXY_ERROR_HTTPS_FAIL:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_ERROR_PROXY_HTTPS_FAILED);
	    		break;
	    	case JN_FAIL_CONNECT_MCU:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_FAIL_CONNECT_MCU);
	    		break;
	    	case JN_NO_SCHEDULE:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_NO_SCHEDULE);
	    		break;
	    	case JN_WRONG_IP_PASSWD:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_WRONG_IP_PASSWD);
	    		break;
	    	case JN_WRONG_AUTH_PASSWD:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_WRONG_AUTH_PASSWD);
	    		break;
	    	case JN_MEETING_NOT_EXIST2:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_MEETING_NOT_EXIST2);
	    		break;
	    	case JN_TOOMANY_USER_2:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_TOOMANY_USER_2);
	    		break;

	    	case JN_DISCONNECT_BY_OWNER:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_DISCONNECT_BY_OWNER);
	    		break;
	    	case JN_MEETING_OVER:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_MEETING_OVER);
	    		break;
	    	case JN_USER_OVERWRITE:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_USER_OVERWRITE);
	    		break;
	    	case JN_FILE_READ_ERROR:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_FILE_READ_ERROR);
	    		break;
	    	case JN_FILE_PAGE_ERROR:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_FILE_PAGE_ERROR);
	    		break;
	    	case JN_EARLY_DISCONNECTION_1:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_PROXY_FAIL_CONNECT_MCU);
	    		break;
	    	case JN_EARLY_DISCONNECTION_2:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_CONNECTION_REFUSED);
	    		break;
	    	case JN_JNJ_FILE_READ_ERROR:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_CAN_NOT_READ_JNJ);
	    		break;
	    	case JN_JNJ_UNKNOWN_CODE_TYPE:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_UNKNOWN_CODETYPE);
	    		break;
	    	case JN_JNR_FILE_ERROR:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_RECORDING_FILE_ERROR);
	    		break;
	    	case JN_MEETING_TERMINATED:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_WARNING_MEETING_TERMINATED);
	    		break;
	    	case JN_PREPARATION_MODE:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_PREPARATION_MODE);
	    		break;
	    	case JN_PREPARATION_SWITCH_TO_NORMAL:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_PREPARATION_SWITCH_TO_NORMAL);
	    		break;
	    	case JN_CONNECTION_ESTABLISHED:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_CONNECTION_ESTABLISHED);
	    		break;
	    	case JN_MCU_RELAY_BASE + MRP_ERROR_CONTINUE:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_MCU_RELAY_ERROR_CONTINUE);
	    		break;
	    	case JN_MCU_RELAY_BASE + MRP_ERROR_SLIDENOTREADY:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_MCU_RELAY_ERROR_SLIDENOTREADY);
	    		break;
	    	case JN_CORRUPT_SERVER_PARAMETER:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_JN_CORRUPT_SERVER_PARAMETER);
	    		break;
	    	case JN_DELETE_FILE_OK:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_JN_DELETE_FILE_OK);
	    		break;
	    	case JN_DELETE_FILE_FAIL:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_JN_DELETE_FILE_FAIL);
	    		break;
	    	// Any code without a case, including JN_OK and the slide codes, still gets text and a
	    	// true result, so callers cannot use the return value to tell a known code from an
	    	// unknown one.
	    	default:
	    		strMessage[0] = JNUtil.LoadString(R.string.IDS_UNKNOWN_ERROR);
	    		break;
	    	}

	    	// Reached only when the lookup did not throw.
	    	bOK = true;
    	}
    	catch(Exception pExcept) {
    		JNLog.ReportException(pExcept, "GetString()");
    	}

    	return bOK;
    }

    /**
     * Builds the user-facing error text: GetString's message, a line break, then the system-code
     * line filled with nError. Returns false, leaving strMessage[0] untouched, if the lookup or
     * formatting throws.
     */
    static protected boolean GetErrorString(int nError, String[] strMessage)
    {
    	boolean bOK = false;
    	try {
    		// One-element array used as an out parameter, the same convention GetString expects
    		// from its callers.
    		String[] strFmt = new String[1];
    		strFmt[0] = new String();
    		if( GetString(nError, strFmt) ) {
	    		// The CRLF puts the system code on its own line below the message. The loaded
	    		// message itself also passes through String.format here.
	    		strFmt[0] = String.format(strFmt[0].concat("\r\n"));
	    		String strSystemCode = JoinNet.m_JoinNet.getString(R.string.IDS_SYSTEM_CODE);
	    		// The system-code resource string serves as the format pattern, with nError as its
	    		// single argument. A proxy connect failure, for instance, ends with 30002
	    		// formatted into that line.
	    		strMessage[0] = String.format(strFmt[0] + strSystemCode, nError);
	    		
	    		// Every formatted error message is also written to the debug log before anyone
	    		// displays it.
	    		JNLog.DEBUG_LOG(0, strMessage[0]);
	    		
	    		bOK = true;
    		}
    	}
    	catch(Exception pExcept) {
    		JNLog.ReportException(pExcept, "GetErrorString()");
    	}

    	return bOK;
    }

	static public void jn_callback_CancelDownload()
	{}

	/**
	 * Only JN_QUESTION_SKIPPED is acted on, sent as code 44 with no data; every other status id is
	 * ignored silently.
	 */
	static public void jn_callback_UpdateStatus(int m_iStatusID)
	{
		try {
			switch( m_iStatusID )
			{
			case JN_QUESTION_SKIPPED:
				NCHandler.CallbackFunc(44, null);
				break;
			}
		}
		catch(Exception pExcept) {
    		JNLog.ReportException(pExcept, "jn_callback_UpdateStatus()");
    	}
	}

	/**
	 * Shows a non-blocking dialog for nError, with an icon chosen from bits of uType. Nothing is
	 * shown while the program is quitting or when the message text cannot be built.
	 */
	static public void jn_callback_MessageBox(int nError, int uType)
	{
		try {
			// JoinNet.g_bQuitProgram is read once at entry; once it is set, all message boxes are
			// suppressed.
			if( false == JoinNet.g_bQuitProgram )
			{
	    		String[] strMessage = new String[1];
	    		strMessage[0] = new String();

	    		switch(nError)
	    		{
	    		// JN_MEETING_OVER is shown as plain text without the system-code line that every
	    		// other code gets through GetErrorString.
	    		case JNcallback.JN_MEETING_OVER:
	    			if( !GetString(nError, strMessage) )
	    				return;
	    			break;
	    		// Here the dialog carries the numeric code, so the user can quote it.
	    		default:
	    			if( !GetErrorString(nError, strMessage) )
	    				return;
	    			break;
	    		}

	    		// Bits are tested in order 0x10, 0x20, then 0x40, and the first set bit wins. For
	    		// example, uType 0x24 has 0x10 clear and 0x20 set, so it gets the help icon; with
	    		// none of these bits set the icon stays 0.
	    		int iIcon = 0;
	    		if( (uType & 0x10) != 0 )
	    			iIcon = android.R.drawable.stat_notify_error;
	    		else if( (uType & 0x20) != 0 )
	    			iIcon = android.R.drawable.ic_menu_help;
	    		else if( (uType & 0x30) != 0 )
	    			iIcon = android.R.drawable.ic_dialog_alert;
	    		else if( (uType & 0x40) != 0 )
	    			iIcon = android.R.drawable.ic_dialog_info;

	    		String sMessage = String.format(strMessage[0]);

	    		// NonBlock returns without waiting for the user. This callback therefore never
	    		// delays the calling thread, and nothing here learns which button was pressed.
	    		JNMessageBox.NonBlock(null, sMessage, iIcon, android.R.string.ok, null, 0, null, 0, null, true, null);
			}
    	}
    	catch(Exception pExcept) {
    		JNLog.ReportException(pExcept, "jn_callback_MessageBox()");
    	}
	}

	static public void jn_callback_FailReslolveProxy(String proxy_ip)
	{}

	static public void jn_callback_ErrorWrongVersion(byte bLatest, int majorversion, int minorversion)
	{}

	/**
	 * Asks IABoardSendHandler under code 1001 for the selected slide index and returns its result,
	 * or -1 if the call throws.
	 */
	static public int jn_callback_GetSelectedSlideIndex()
	{
		int index = -1;
		try {
			index = IABoardSendHandler.CallbackFunc(1001, null);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_GetSelectedSlideIndex()");
		}

		return index;
	}

	static public void jn_callback_InitDownload(int size, int lecturer, int video_packetized)
	{}

	static public void jn_callback_DownloadComplete(int status, int reserved1, int reserved2)
	{}

	static public void jn_callback_DownloadUpdate(int processing, int size, int processed)
	{}

	static public void jn_callback_SetOwnerFlip(int on_off)
	{}

	static public void jn_callback_PlaybackSetRepeat(int repeat)
	{}

	/**
	 * Packs the thirteen recording properties under fixed key strings and sends them as code 22.
	 * The receiver finds each value only by its key text, so keys must not be renamed on one side
	 * alone.
	 */
	static public void jn_callback_PlaybackInitStat(int iMajorVersion, int iMinorVersion, int iBandwidth, int iStartRecordTick, int iEndRecordTick, int iRecordYear, int iRecordMonth, int iRecordDay, int iRecordHour, int iRecordMinute, int iTokenOwnerIndex, int iSessionIndex, int iUserNum)
	{
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("Major Version", iMajorVersion);
			bundle.putInt("Minor Version", iMinorVersion);
			bundle.putInt("Bandwidth", iBandwidth);
			bundle.putInt("Start Tick", iStartRecordTick);
			bundle.putInt("End Tick", iEndRecordTick);
			bundle.putInt("Year", iRecordYear);
			bundle.putInt("Month", iRecordMonth);
			bundle.putInt("Day", iRecordDay);
			bundle.putInt("Hour", iRecordHour);
			bundle.putInt("Minute", iRecordMinute);
			bundle.putInt("Token Owner Index", iTokenOwnerIndex);
			bundle.putInt("Session Index", iSessionIndex);
			bundle.putInt("User Number", iUserNum);
			NCHandler.CallbackFunc(22, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_PlaybackInitStat()");
		}
	}

	static public void jn_callback_PlaybackAddUser(String userid, String username)
	{}

	/**
	 * Forwards the playback position as code 23 under key "Tick"; one Bundle is built per tick
	 * update.
	 */
	static public void jn_callback_PlaybackTickUpdate(int absolute_tick)
	{
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("Tick", absolute_tick);
			NCHandler.CallbackFunc(23, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_PlaybackTickUpdate()");
		}
	}

	/* Slide/Whiteboard related --- Begin */
	static public void jn_callback_AddSlideTitle(String slidename, int speakerid, int codepage)
	{
		// The title is copied into new Strings before being sent as code 1 with the speaker id. A
		// null slidename throws at the first copy and is reported, and codepage is not forwarded.
		try {
			String cTitle = new String(slidename);
			String strTitle = new String();
			String strSlideName = new String(cTitle);
	        strTitle += strSlideName;

			Bundle bundle = new Bundle();
			bundle.putInt("User Id", speakerid);
			bundle.putString("Title", strTitle);

			IABoardRecvHandler.CallbackFunc(1, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_AddSlideTitle()");
		}
	}

	/**
	 * Tells the board receiver (code 2) which slide index was deleted.
	 */
	static public void jn_callback_UpdateDeletedSlideTitle(int iSlideIndex)
	{
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("Slide Index", iSlideIndex);
			IABoardRecvHandler.CallbackFunc(2, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_UpdateDeletedSlideTitle()");
		}
	}

	/**
	 * Shares code 20 with TokenHolderPollRequest. The "Token Holder Poll" value, 0 here and 1
	 * there, is the only thing that tells the two requests apart.
	 */
	static public void jn_callback_PollRequest()
	{
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("Token Holder Poll", 0);
			NCHandler.CallbackFunc(20, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_PollRequest()");
		}
	}

	/**
	 * Routes progress by direction: bUpload == 0 goes to IABoardRecvHandler code 3, and any other
	 * value goes to IABoardSendHandler code 1002, both with the same two keys.
	 */
	static public void jn_callback_SlideProgressUpdate(int bUpload, int filelen, int len)
	{
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("File Length", filelen);
			bundle.putInt("Progress", len);

			if( bUpload == 0 )
				IABoardRecvHandler.CallbackFunc(3, bundle);
			else
				IABoardSendHandler.CallbackFunc(1002, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_SlideProgressUpdate()");
		}
	}

	/**
	 * Reports one completed slide download by index as board code 4.
	 */
	static public void jn_callback_SlideDownloadComplete(int slide_index)
	{
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("Slide Index", slide_index);

			IABoardRecvHandler.CallbackFunc(4, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_SlideDownloadComplete()");
		}
	}
	/* Slide/Whiteboard related --- End */

	static public void jn_callback_ShowWizardStatus(int flag)
	{}

	static public void jn_callback_WizardDone(int proxy_type, String proxy_ip_str, short proxy_port)
	{}

	static public void jn_callback_WizardError_GC_proxy( String proxy_ip, String proxy_type_str )
	{}

	static public void jn_callback_WizardError_GC(String ip_str, short port)
	{}

	static public void jn_callback_WizardError_GC_broken()
	{}

	static public void jn_callback_WizardError_NO_MCU()
	{}

	static public void jn_callback_WizardError_MCU_proxy(String proxy_ip, String proxy_type_str)
	{}

	static public void jn_callback_WizardError_MCU(String mcu_ip_str, short mcu_port)
	{}

	static public void jn_callback_WizardError_MCU_mismatch(String mcu_ip_str, short mcu_port)
	{}

	static public void jn_callback_WizardError_UDP_proxy1( String proxy_ip)
	{}

	static public void jn_callback_WizardError_UDP_proxy2( String proxy_ip)
	{}

	static public void jn_callback_WizardError_UDP(String ip_str, short port)
	{}

	static public int jn_callback_IsUserStoppingWizard()
	{
		return (0);
	}

	static public void jn_callback_SetConferenceMode(int mode_flag)
	{}

	/**
	 * Sends code 2 with a null Bundle, so the receiver must not expect any data.
	 */
	static public void jn_callback_RequestConnect()
	{
		try {
			NCHandler.CallbackFunc(2, null);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_RequestConnect()");
		}
	}

	static public int jn_callback_GetContinueDecisionFromUser()
	{
		return (0);
	}

	/**
	 * The reset flag is forwarded as an int under "Connection Reset", not converted to a boolean.
	 */
	static public void jn_callback_DisconnectFromMCU(int bConnectionReset)
	{
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("Connection Reset", bConnectionReset);
			NCHandler.CallbackFunc(5, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_DisconnectFromMCU()");
		}
	}

	/**
	 * Only hint 0 produces a flip event (board code 8); every other hint value is dropped without
	 * notice.
	 */
	static public void jn_callback_FlipSlide(int hint, int index, int bBlock)
	{
		try {
			if( hint == 0 )
			{
				Bundle bundle = new Bundle();
				bundle.putInt("Slide Index", index);
				IABoardRecvHandler.CallbackFunc(8, bundle);
			}
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_FlipSlide()");
		}
	}

	static public void jn_callback_NewTokenHolder( int id )
	{
		// Runs before the notification and outside the try block, so anything it throws would skip
		// code 9 and reach the caller.
		jn_callback_SyncFullScreen( 0, -1 );

		try {
			Bundle bundle = new Bundle();
			bundle.putInt("User Id", id);
			NCHandler.CallbackFunc(9, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_NewTokenHolder()");
		}
	}

	/**
	 * Shares NCHandler code 8 with ParticipantVideoSpeakerStatus. DataSender = true marks this
	 * path, and no Channel key is set.
	 */
	static public void jn_callback_NewDataSender( int id )
	{
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("User Id", id);
			bundle.putBoolean("DataSender", true);
			NCHandler.CallbackFunc(8, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_NewDataSender()");
		}
	}

	static public void jn_callback_JoinRequest( String szEventID, String szUserID, String szRealName )
	{
		try {
			Bundle bundle = new Bundle();
			bundle.putString("Event Id", szEventID);
			bundle.putString("User Id", szUserID);
			bundle.putString("Real Name", szRealName);
			// Sip Node User Id is fixed at -1 here, while jn_callback_sipclient_request puts the
			// caller's ssrc under the same key for its own code.
			bundle.putInt("Sip Node User Id", -1);
			NCHandler.CallbackFunc(14, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_JoinRequest()");
		}
	}

	static public void jn_callback_ProlongMeeting()
	{}

	/**
	 * Builds a name and a reason and returns NCHandler's result for code 26, or 0 if anything
	 * throws.
	 */
	static public int jn_callback_BeginToLeaveMessage(int reason, String szRealName)
	{
		int bOK = 0;
		try {
			Bundle bundle = new Bundle();
			// A null or empty real name triggers the fallback. The cached user name from jnkernel
			// is tried first, then the cached user ID if the name is empty, and whatever results
			// is sent, possibly an empty string.
			if( szRealName != null && 0 < szRealName.length() )
				bundle.putString("Name", szRealName);
			else {
				String[] strRealName = new String[1];
				strRealName[0] = new String();
				jnkernel.jn_info_GetCacheUserName(strRealName);
				if( strRealName[0].length() <= 0 )
					jnkernel.jn_info_GetCacheUserID(strRealName);
				bundle.putString("Name", strRealName[0]);
			}
			bundle.putInt("reason", reason);

			// The handler's int result goes straight back to the caller, so its meaning is
			// whatever code 26's receiver returns.
			bOK = NCHandler.CallbackFunc(26, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_BeginToLeaveMessage()");
		}
		return bOK;
	}

	/**
	 * Sends the name as code 3 unchanged, so a null name is forwarded as null.
	 */
	static public void jn_callback_WaitForResponse(String szRealName)
	{
		try {
			Bundle bundle = new Bundle();
			bundle.putString("Name", szRealName);
			NCHandler.CallbackFunc(3, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_WaitForResponse()");
		}
	}

	static public void jn_callback_ForceIFrame()
	{}

	/**
	 * The version numbers are not forwarded, only id, name and the capability byte (code 10). The
	 * log line prints cap as a signed byte, so values above 127 appear negative.
	 */
	static public void jn_callback_AddUser(int id, String szRealName, int m_jn_major, int m_jn_minor, byte cap)
	{
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("User Id", id);
			bundle.putString("Name", szRealName);
			bundle.putByte("Capabilities", cap);
			NCHandler.CallbackFunc(10, bundle);

			Log.d("JoinNet", "User " + id + " cap=" + cap);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_AddUser()");
		}
	}

	/**
	 * leave_by_action is dropped; the receiver of code 11 learns only which user left.
	 */
	static public void jn_callback_DeleteUser(int id, int leave_by_action)
	{
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("User Id", id);
			NCHandler.CallbackFunc(11, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_DeleteUser()");
		}
	}

	/**
	 * Codes 12 and 13 (CancelQuestion below) carry the same single key and differ only in code.
	 */
	static public void jn_callback_AddQuestion(int id)
	{
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("User Id", id);
			NCHandler.CallbackFunc(12, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_AddQuestion()");
		}
	}

	static public void jn_callback_CancelQuestion(int id)
	{
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("User Id", id);
			NCHandler.CallbackFunc(13, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_CancelQuestion()");
		}
	}

	static public void jn_callback_UpdateVolume()
	{}

	static public int jn_callback_GetUserCount()
	{
		return (0);
	}

	static public void jn_callback_UpdateTrafficCondition(int recv_traffic, int send_traffic)
	{}

	static public void jn_callback_AudioPacketRecved(byte[] data, int len, int format)
	{
		try {
			// Hands the packet to the audio playback loader. If JoinNet.m_PlayAudioThread is null,
			// the resulting exception is caught and reported, and the packet is lost.
			JoinNet.m_PlayAudioThread.g_LoadAudio.CopyToQueue(data, len, format);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_AudioPacketRecved()");
		}
	}

	/**
	 * Converts a received video packet's codec tag into an internal media type, queues it for the
	 * playback thread and wakes the decoder. Packets with an unknown tag or frame-type byte are
	 * dropped without any report.
	 */
	static public void jn_callback_VideoPacketRecved(byte[] data, int len, int format)
	{
		try {
			// Reads the static field once, so the checks and the queueing below all use the same
			// thread object even if the field changes meanwhile.
			PlayVideoThread pPlayVideoThread = JoinNet.m_PlayVideoThread;
			if( pPlayVideoThread != null && pPlayVideoThread.g_VideoRecvQueue != null )
			{
				// Example: a 1000-byte H264 packet ending in byte 1 is queued as 999 bytes with
				// media type 17; ending in 0 it becomes type 16; any other last byte drops the
				// packet.
				int nMediaType = 0;
				switch( format )
				{
				case VIDEO_DFLT:
					nMediaType = 3;
					break;
				case VIDEO_MJPG:
					nMediaType = 21;
					break;
				case VIDEO_F264:
					// the last byte carries the frame type and is not part of the payload
					len--;
					// F264 accepts frame-type bytes 0 and 2, mapped to 18 and 19. These are the
					// same values TryGetVideoForSending writes on the sending side.
					if( data[len] == 0 )
						nMediaType = 18;
					else if( data[len] == 2 )
						nMediaType = 19;
					else
						return;
					break;
				case VIDEO_H264:
					len--;
					if( data[len] == 0 )
						nMediaType = 16;
					else if( data[len] == 1 )
						nMediaType = 17;
					else
						return;
					break;
				default:
					return;
				}

				// Adding the packet and running VideoRecvQueControl under one lock on the queue
				// keeps the control step working on the queue state this packet produced.
				synchronized( pPlayVideoThread.g_VideoRecvQueue ) {
					pPlayVideoThread.g_VideoRecvQueue.AddPacketToTail(data, len, nMediaType);

					pPlayVideoThread.VideoRecvQueControl();
				}

				// The decode event is signalled after the lock is released, so the woken decoder
				// can take the queue lock at once.
				if( pPlayVideoThread.g_hVideoDecEvent != null )
					pPlayVideoThread.g_hVideoDecEvent.SetEvent();
			}
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_VideoPacketRecved()");
		}
	}

	/**
	 * Returns 1 if an encoded audio packet is waiting, otherwise blocks for up to the timeout and
	 * checks once more; 0 means the queue is still empty.
	 */
	static public int jn_callback_WaitAudioAvailableForSending(int iTimeoutInMilliseconds)
	{
		int iOK = 0;
		try {
			if( !JNCI.g_AudioEncodedPacketQueue.isEmpty() )
				iOK = 1;
			else {
				// A fixed 10 ms pause comes before the monitor wait, so an empty queue costs at
				// least 10 ms plus whatever wait follows.
				SystemClock.sleep(10);

				synchronized(JNCI.g_csAudioSendBuf) {
					try {
						// Object.wait waits until notified on g_csAudioSendBuf or until the
						// timeout passes; a timeout of 0 waits with no limit. Interruptions and a
						// negative timeout are swallowed by the inner catch.
						JNCI.g_csAudioSendBuf.wait(iTimeoutInMilliseconds);
					}
					catch( Exception e ) {
					}
				}

				// The queue is checked again rather than trusting the wake-up, because the wait
				// also ends on timeout or without any packet being added.
				if( !JNCI.g_AudioEncodedPacketQueue.isEmpty() )
					iOK = 1;
			}
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_WaitAudioAvailableForSending()");
		}

		return iOK;
	}

	/**
	 * Removes one encoded audio packet and copies it into data. len_codec[0] receives the byte
	 * length and len_codec[1] the codec tag; the method returns 1 only when a non-empty packet was
	 * copied.
	 */
	static public int jn_callback_TryGetAudioForSending(byte[] data, int[] len_codec)
	{
		int iOK = 0;
		try {
			MediaPacket pPacket = null;
			// Get one Record
			synchronized( JNCI.g_csAudioSendBuf ) {
				// The emptiness check and the removal share one lock, so concurrent callers cannot
				// both take the last packet.
				if( JNCI.g_AudioEncodedPacketQueue.isEmpty() )
					return iOK;

				// From here on the packet is owned by this call: any later return or exception
				// discards it without requeueing.
				pPacket = JNCI.g_AudioEncodedPacketQueue.removeFirst();
			}

			// Internal media types collapse onto codec tags. For example, types 8 to 11 all become
			// AUDIO_G726 and type 20 becomes AUDIO_OPUS; GetAudioPacketInterval performs the
			// reverse mapping.
			switch( pPacket.m_nMediaType )
			{
			case 1:
				len_codec[1] = 0;
				len_codec[0] = pPacket.m_nPacketSize;
				break;
			case 2:
				len_codec[1] = AUDIO_DFLT;
				len_codec[0] = pPacket.m_nPacketSize;
				break;
			case 4:
			case 5:
				len_codec[1] = AUDIO_ILBC;
				len_codec[0] = pPacket.m_nPacketSize;
				break;
			case 6:
			case 7:
				len_codec[1] = AUDIO_G711;
				len_codec[0] = pPacket.m_nPacketSize;
				break;
			case 8:
			case 9:
			case 10:
			case 11:
				len_codec[1] = AUDIO_G726;
				len_codec[0] = pPacket.m_nPacketSize;
				break;
			case 14:
			case 15:
				len_codec[1] = AUDIO_G726_11;
				len_codec[0] = pPacket.m_nPacketSize;
				break;
			case 20:
				len_codec[1] = AUDIO_OPUS;
				len_codec[0] = pPacket.m_nPacketSize;
				break;
			// An unknown media type returns 0 and leaves len_codec untouched, and the packet is
			// already gone from the queue.
			default:
				return iOK;
			}

			// data must hold at least m_nPacketSize bytes. A shorter array makes arraycopy throw,
			// and the packet is lost with the exception reported.
			System.arraycopy(pPacket.m_pPacket, 0, data, 0, len_codec[0]);

			if( len_codec[0] <= 0 )
				iOK = 0;
			else
				iOK = 1;
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_TryGetAudioForSending()");
		}
		return iOK;
	}

	/**
	 * Same contract as the audio wait, but it blocks on the capture thread's g_hSendVideoEvent
	 * instead of a monitor, without the extra sleep.
	 */
	static public int jn_callback_WaitVideoAvailableForSending(int iTimeoutInMilliseconds)
	{
		int iOK = 0;
		try {
			if( !JoinNet.m_CapVideoThread.g_EncVideoPackets.isEmpty() )
				iOK = 1;
			else {
				JoinNet.m_CapVideoThread.g_hSendVideoEvent.WaitEvent(iTimeoutInMilliseconds);
				if( !JoinNet.m_CapVideoThread.g_EncVideoPackets.isEmpty() )
					iOK = 1;
			}
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_WaitVideoAvailableForSending()");
		}

		return iOK;
	}

	/**
	 * Takes the oldest encoded video packet and copies it into data. The internal type tag in its
	 * last byte is rewritten into the codec tag and frame-type byte the receiving side expects.
	 * Returns 1 only when bytes were copied.
	 */
	static public int jn_callback_TryGetVideoForSending(byte[] data, int[] len_codec)
	{
		int iOK = 0;
		try {
			FifoQueue.BufStruct BufS = JoinNet.m_CapVideoThread.g_EncVideoPackets.RemoveHeadData();
			if( BufS != null )
			{
				// A packet larger than data is given back with Return without being copied, and
				// the call returns 0.
				if( BufS.m_iSize > data.length ) {
					JoinNet.m_CapVideoThread.g_EncVideoPackets.Return(BufS);
				}
				else {
					len_codec[0] = BufS.m_iSize;
					byte[] pPacket = BufS.m_pData;
					// Example: a 500-byte packet ending in 0x11 yields len_codec = {500,
					// VIDEO_H264} with its last byte set to 0x01. The receiver strips that byte
					// and queues 499 bytes as type 17.
					switch( pPacket[BufS.m_iSize - 1] )
					{
					case 0x0010:
						len_codec[1] = VIDEO_H264;
						pPacket[BufS.m_iSize - 1] = 0x00;
						break;
					case 0x0011:
						len_codec[1] = VIDEO_H264;
						pPacket[BufS.m_iSize - 1] = 0x01;
						break;
					case 0x0012:
						len_codec[1] = VIDEO_F264;
						pPacket[BufS.m_iSize - 1] = 0x00;
						break;
					case 0x0013:
						len_codec[1] = VIDEO_F264;
						pPacket[BufS.m_iSize - 1] = 0x02;
						break;
					// Default-codec packets lose the trailing tag byte entirely, since the length
					// is reduced by one.
					case 0x0003:
						len_codec[1] = VIDEO_DFLT;
						len_codec[0] -= 1;
						break;
					// An unrecognized tag sets the length to 0, so nothing is copied and the call
					// returns 0, but the buffer is still returned below.
					default:
						len_codec[0] = 0;
						break;
					}

					// The copy must finish before Return hands the buffer back, because the queue
					// may reuse it after that.
					System.arraycopy(pPacket, 0, data, 0, len_codec[0]);

					JoinNet.m_CapVideoThread.g_EncVideoPackets.Return(BufS);

					if( len_codec[0] <= 0 )
						iOK = 0;
					else
						iOK = 1;
				}
			}
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_TryGetVideoForSending()");
		}
		return iOK;
	}

	/**
	 * Forwards the browsing command and its raw UTF-8 bytes unconverted under "Url" as board code
	 * 11, and always returns 0, even after an exception.
	 */
	static public int jn_callback_JointBrowsing(int command_type, byte[] utf8_data_ptr)
	{
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("Command Type", command_type);
			bundle.putByteArray("Url", utf8_data_ptr);
			IABoardRecvHandler.CallbackFunc(11, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_JointBrowsing()");
		}

		return (0);
	}

	static public void jn_callback_WizardError_proxy_determinate(int option)
	{}

	/**
	 * Returns 1 when the packet is a key frame and 0 otherwise, using the base media type for the
	 * codec (3, 16 or 18) as EncRate.IsKeyFrame's input.
	 */
	static public int jn_callback_IsIFrameType(byte[] pPacket, int codec)
	{
		// Starts at 1, so any codec without a case here, MJPG included, is always reported as a
		// key frame.
		int bKeyFrame = 1;
		int nMediaType = 0;
		switch( codec )
		{
		case VIDEO_DFLT:
			nMediaType = 3;
			break;
		case VIDEO_H264:
			nMediaType = 16;
			break;
		case VIDEO_F264:
			nMediaType = 18;
			break;
		default:
			return bKeyFrame;
		}

		int[] iLayer = new int[1];
		// The whole array is examined from offset 0. The layer value EncRate writes into iLayer is
		// not used.
		bKeyFrame = EncRate.IsKeyFrame(pPacket, 0, pPacket.length, nMediaType, iLayer) ? 1 : 0;

		return bKeyFrame;
	}

	static public int jn_callback_JointBrowsingMode(int browse_mode)
	{
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("Mode", browse_mode);
			IABoardRecvHandler.CallbackFunc(10, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_JointBrowsingMode()");
		}

		return (0);
	}

	/**
	 * Sends the pointer rectangle as a shape-6 mark with two corner points and a fixed resolution
	 * of 100. For example, x=10 and cx=20 give X coordinates {10, 30}. Always returns 0.
	 */
	static public int jn_callback_FocusPointer(int slide_index, int x, int y, int cx, int cy, int color, int width)
	{
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("Slide Index", slide_index);
			bundle.putInt("Line Width", width);
			bundle.putInt("Shape", 6);
			int[] pointx = new int[] { x, x + cx };
			int[] pointy = new int[] { y, y + cy };
			bundle.putIntArray("X Coordinates", pointx);
			bundle.putIntArray("Y Coordinates", pointy);
			// Example: 0x00112233 becomes 0xFF332211. The low and high bytes swap, the middle byte
			// stays, the top byte is forced to 0xFF so the colour is opaque, and any alpha in the
			// input is discarded.
			color = 0xFF000000 | ((color >> 16) & 0x000000FF) | (color & 0x0000FF00) | ((color & 0x000000FF) << 16);// RGB to BGR
			bundle.putInt("Color", color);
			bundle.putInt("Resolution", 100);
			IABoardRecvHandler.CallbackFunc(103, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_FocusPointer()");
		}

		return (0);
	}

	static public void jn_callback_WizardError_UDP_SOCKS4(String proxy_ip)
	{}

	static public void jn_callback_ProxyPrompt()
	{}

	/**
	 * Passes the caller's byte array itself to NCHandler code 29 and returns that handler's int
	 * result, or 0 if the call throws.
	 */
	static public int jn_callback_thirdparty_get_password(byte[] password)
	{
		int bOK = 0;
		try {
			Bundle bundle = new Bundle();
			bundle.putByteArray("Password", password);
			bOK = NCHandler.CallbackFunc(29, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_thirdparty_get_password()");
		}
		return bOK;
	}

	static public int jn_callback_thirdparty_get_rsakey(byte[] rsakey)
	{
		return 0;
	}

	static public int jn_callback_compress(String password, String SrcFile, String Destpath, String destfilename)
	{
		return 0;
	}

	static public int jn_callback_GetPrinterSlideName(String filename, String[] slidename)
	{
		return 0;
	}

	static public void jn_callback_PrinterError(int errorcode)
	{ }

	static public void jn_callback_PrinterStopJob(int local_job_id, int error_code)
	{ }

	static public void jn_callback_PrinterJobProgress(int local_job_id, int current_page)
	{ }

	/**
	 * Code 38 with no data; the receiver must fetch any recording state itself.
	 */
	static public void jn_callback_RecordingStatusNotification()
	{ 
		try {
			NCHandler.CallbackFunc(38, null);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_RecordingStatusNotification()"); 
		}
	}

	/**
	 * Shares code 41 with ChangeCapability. This path sends only "User Id", without the "Video
	 * Cap" key.
	 */
	static public void jn_callback_VideoSendingStatusNotification(int ssrc)
	{ 
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("User Id", ssrc);
			NCHandler.CallbackFunc(41, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_VideoSendingStatusNotification()");
		}
	}

	static public void jn_callback_PollSlideDownloadResult(int slideindex, int slide_mode, int result)
	{ }

	static public void jn_callback_ParticipantVideoResponse(int errorcode, int extracode)
	{}

	static public void jn_callback_ParticipantVideoPreempt(int id)
	{}

	/**
	 * Uses NCHandler code 8 with DataSender = false. When open_close is 0 the channel is sent as
	 * -1, so the receiver can read -1 as closed.
	 */
	static public void jn_callback_ParticipantVideoSpeakerStatus(int id, int open_close, int channel)
	{
		try {
			if( id == MultipleQuestioners.GetMyID() && 0 != open_close ) {
			}

			Bundle bundle = new Bundle();
			bundle.putInt("User Id", id);
			bundle.putBoolean("DataSender", false);
			bundle.putInt("Channel", open_close != 0 ? channel : -1);
			NCHandler.CallbackFunc(8, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_ParticipantVideoSpeakerStatus()");
		}
	}

	static public void jn_callback_ParticipantVideoSendingStatus(int id, int channel)
	{}

	/**
	 * Sends code 20 with flag 1, the token-holder variant of the poll request.
	 */
	static public void jn_callback_TokenHolderPollRequest()
	{
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("Token Holder Poll", 1);
			NCHandler.CallbackFunc(20, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_TokenHolderPollRequest()");
		}
	}

	/**
	 * AddPollResult and AddTokenHolderPollResult send identical keys under code 21, so the
	 * receiver cannot tell which kind of poll an answer belongs to.
	 */
	static public void jn_callback_AddPollResult(int id, int result)
	{
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("User Id", id);
			bundle.putInt("Answer", result);
			NCHandler.CallbackFunc(21, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_AddPollResult()");
		}
	}

	static public void jn_callback_AddTokenHolderPollResult(int id, int result)
	{ 
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("User Id", id);
			bundle.putInt("Answer", result);
			NCHandler.CallbackFunc(21, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_AddTokenHolderPollResult()");
		}
	}

	static public void jn_callback_DiscussionModeStatus(int status)
	{}

	/**
	 * Maps native event numbers onto NCHandler codes. Events 0 and 1 send code 1 and then 7, 2
	 * sends 7, 3 and 4 send 6, 5 quits the connection and then sends 6, 6 sends 37, and anything
	 * else is ignored.
	 */
	static public void jn_callback_event(int event)
	{
		try {
			switch( event )
			{
			case 0:
			case 1:
				NCHandler.CallbackFunc(1, null);
				NCHandler.CallbackFunc(7, null);
				break;
			case 2:
				NCHandler.CallbackFunc(7, null);
				break;
			case 3:
			case 4:
				NCHandler.CallbackFunc(6, null);
				break;
			case 5:
				// The connection is closed first, so the receiver of code 6 already sees the
				// session ended.
				jnkernel.jn_command_QuitConnection();
				NCHandler.CallbackFunc(6, null);
				break;
			case 6:
				NCHandler.CallbackFunc(37, null);
				break;
			}
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_event()");
		}
	}

	static public void jn_callback_mcurelay_error(int error_code)
	{}

	/**
	 * Event 1 becomes board code 6. Event 2 becomes code 7 with undo_n under "Mark Position".
	 * Other events build a Bundle but send nothing.
	 */
	static public void jn_callback_mark_event(int event, int slide_index, int mark_source, int undo_n)
	{
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("Slide Index", slide_index);
			bundle.putInt("User Id", mark_source);

			switch( event )
			{
			case 1:
				IABoardRecvHandler.CallbackFunc(6, bundle);
				break;
			case 2:
				bundle.putInt("Mark Position", undo_n);
				IABoardRecvHandler.CallbackFunc(7, bundle);
				break;
			}
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_mark_event()");
		}
	}

	/**
	 * Forwards a drawn stroke as board code 101 with its point arrays and shape number. standard_x
	 * and standard_y are not forwarded.
	 */
	static public void jn_callback_mark_add_stroke(byte byMarkType, int color, int slide_index, int mark_source, int width, int func, int move_relative, int[] pointx, int[] pointy, int natural_w, int move_group_id, int standard_x, int standard_y)
	{
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("Slide Index", slide_index);
			bundle.putInt("User Id", mark_source);
			bundle.putInt("Line Width", width);
			bundle.putInt("Shape", func);
			bundle.putIntArray("X Coordinates", pointx);
			bundle.putIntArray("Y Coordinates", pointy);

			// An 'S' mark's color is an index into the JNMark.g_dwColor palette, and an index past
			// the end gives 0. The coordinates are taken at a fixed resolution of 100 with mark id
			// 0.
			if( byMarkType == 83 ) { // 'S' mark
				bundle.putInt("Color", color < JNMark.g_dwColor.length ? JNMark.g_dwColor[color] : 0);
				bundle.putInt("Resolution", 100);
				bundle.putInt("Mark Id", 0);
			}
			else {
				// Other marks carry a full colour value, converted as in FocusPointer, and use
				// their own natural width and move group id.
				color = 0xFF000000 | ((color >> 16) & 0x000000FF) | (color & 0x0000FF00) | ((color & 0x000000FF) << 16);// RGB to BGR
				bundle.putInt("Color", color);
				bundle.putInt("Resolution", natural_w);
				bundle.putInt("Mark Id", move_group_id);
			}

			IABoardRecvHandler.CallbackFunc(101, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_mark_add_stroke()");
		}
	}

	static public void jn_callback_mark_add_text(byte byMarkType, int color, int slide_index, int mark_source, int width, int left, int top, int right, int bottom, int codepage, String utf8, int natural_w, int move_group_id, int standard_x, int standard_y)
	{
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("Slide Index", slide_index);
			bundle.putInt("User Id", mark_source);
			bundle.putInt("Line Width", width);
			bundle.putInt("Shape", 4);
			// Text marks are sent as shape 4, with the text box given by its left/right and
			// top/bottom edges as two points.
			int[] pointx = new int[] { left, right };
			int[] pointy = new int[] { top, bottom };
			bundle.putIntArray("X Coordinates", pointx);
			bundle.putIntArray("Y Coordinates", pointy);
			bundle.putInt("Code Page", codepage);

			// A 'T' mark uses the palette index and fixed values, mirroring the 'S' stroke case.
			if( byMarkType == 84 ) { // 'T' mark
				bundle.putInt("Color", color < JNMark.g_dwColor.length ? JNMark.g_dwColor[color] : 0);
				bundle.putInt("Resolution", 100);
				bundle.putInt("Mark Id", 0);
			}
			else {
				color = 0xFF000000 | ((color >> 16) & 0x000000FF) | (color & 0x0000FF00) | ((color & 0x000000FF) << 16);// RGB to BGR
				bundle.putInt("Color", color);
				bundle.putInt("Resolution", natural_w);
				bundle.putInt("Mark Id", move_group_id);
			}

			bundle.putString("Text", utf8);
			IABoardRecvHandler.CallbackFunc(102, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_mark_add_text()");
		}
	}

	static public void jn_callback_mark_add_text2(byte byMarkType, int color, int slide_index, int mark_source, int width, int left, int top, int right, int bottom, int codepage, String utf8, byte[] text_pos_info, int natural_w, int move_group_id, int standard_x, int standard_y)
	{
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("Slide Index", slide_index);
			bundle.putInt("User Id", mark_source);
			bundle.putInt("Line Width", width);
			bundle.putInt("Shape", 4);
			int[] pointx = new int[] { left, right };
			int[] pointy = new int[] { top, bottom };
			bundle.putIntArray("X Coordinates", pointx);
			bundle.putIntArray("Y Coordinates", pointy);
			bundle.putInt("Code Page", codepage);
			// Differs from jn_callback_mark_add_text only by this extra "Position Info" byte
			// array; both use board code 102.
			bundle.putByteArray("Position Info", text_pos_info);

			if( byMarkType == 84 ) { // 'T' mark
				bundle.putInt("Color", color < JNMark.g_dwColor.length ? JNMark.g_dwColor[color] : 0);
				bundle.putInt("Resolution", 100);
				bundle.putInt("Mark Id", 0);
			}
			else {
				color = 0xFF000000 | ((color >> 16) & 0x000000FF) | (color & 0x0000FF00) | ((color & 0x000000FF) << 16);// RGB to BGR
				bundle.putInt("Color", color);
				bundle.putInt("Resolution", natural_w);
				bundle.putInt("Mark Id", move_group_id);
			}

			bundle.putString("Text", utf8);
			IABoardRecvHandler.CallbackFunc(102, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_mark_add_text2()");
		}
	}

	/**
	 * Forwards a move of previously drawn marks as board code 104. Its exceptions are not caught
	 * here and reach the caller.
	 */
	static public void jn_callback_mark_add_move(byte byMarkType, int slide_index, int mark_source, int offset_x, int offset_y, int move_type, int natural_w, int move_group_id, int codepage, int[] applied_move_group_id_list)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("Slide Index", slide_index);
		bundle.putInt("User Id", mark_source);
		bundle.putInt("Offset X", offset_x);
		bundle.putInt("Offset Y", offset_y);
		bundle.putInt("Move Type", move_type);
		bundle.putInt("Resolution", natural_w);
		bundle.putInt("Mark Id", move_group_id);
		bundle.putIntArray("Applied Mark Id", applied_move_group_id_list);
		// Only an 'm' mark gets Shape 10; other mark types are sent without a Shape key.
		if( byMarkType == 109 ) { // 'm' mark
			bundle.putInt("Shape", 10);
		}
		IABoardRecvHandler.CallbackFunc(104, bundle);
	}

	/**
	 * Decodes cbuffer according to data_type and sends the result as board code 101. Types 1 and 4
	 * carry compressed images, type 3 a point list with applied mark ids, and type 5 raw image
	 * bytes.
	 */
	static public void jn_callback_mark_add_c(byte byMarkType, int slide_index, int mark_source, int x, int y, int natural_w, int data_type, int codepage, byte[] cbuffer, int move_group_id)
	{
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("Slide Index", slide_index);
			bundle.putInt("User Id", mark_source);
			bundle.putInt("Resolution", natural_w);
			bundle.putInt("Mark Id", move_group_id);

			if( data_type == 1 ) {
				int offset = 0;
				bundle.putInt("Shape", 7);
				// Type 1 layout: two shorts for the second corner at bytes 0 and 2, an int holding
				// the uncompressed size at byte 4, and compressed data from byte 8.
				int[] pointx = new int[] { x, JNUtil.GetShort(cbuffer, offset + 0) };
				int[] pointy = new int[] { y, JNUtil.GetShort(cbuffer, offset + 2) };
				bundle.putIntArray("X Coordinates", pointx);
				bundle.putIntArray("Y Coordinates", pointy);
				byte[] ImageData;
				int[] iImageDataSize = new int[] { JNUtil.GetInt(cbuffer, offset + 4) };
				if( (ImageData = new byte[iImageDataSize[0]]) != null ) {
					// The input length counts everything after the 8-byte header. The size arrays
					// are in/out parameters, and "Data Size" is read back from iImageDataSize
					// after unzipping.
					int[] iInSize = new int[] { cbuffer.length - offset - 8 };
					// When UnzipBuffer fails, the Bundle is still sent, with coordinates but
					// without any image data.
					if( Jcz.UnzipBuffer(cbuffer, offset + 8, iInSize, ImageData, iImageDataSize) ) {
						bundle.putInt("Data Size", iImageDataSize[0]);
						bundle.putByteArray("Data", ImageData);
						bundle.putBoolean("bitmap", true);
					}
				}
			}
			else if( data_type == 3 ) {
				// Type 3 layout: int line width, int point count, that many x/y int pairs, int
				// applied count, then that many ints.
				int offset = 0;
				bundle.putInt("Shape", 11);
				bundle.putInt("Line Width", JNUtil.GetInt(cbuffer, offset));
				offset += 4;
				int nPointCount = JNUtil.GetInt(cbuffer, offset);
				offset += 4;
				// The count is checked against the bytes left. For a 40-byte buffer, (40 - 8) / 8
				// allows at most 4 points. A bad count returns without notifying the handler.
				if( nPointCount < 0 || nPointCount > (cbuffer.length - offset) / 8 )
					return;
				int[] pointx = new int[nPointCount];
				int[] pointy = new int[pointx.length];
				for( int i = 0; i < pointx.length; ++i ) {
					pointx[i] = JNUtil.GetInt(cbuffer, offset);
					offset += 4;
					pointy[i] = JNUtil.GetInt(cbuffer, offset);
					offset += 4;
				}
				bundle.putIntArray("X Coordinates", pointx);
				bundle.putIntArray("Y Coordinates", pointy);
				int nAppliedCount = JNUtil.GetInt(cbuffer, offset);
				offset += 4;
				// After 2 points in that 40-byte buffer the offset is 28, so (40 - 28) / 4 allows
				// at most 3 applied ids.
				if( nAppliedCount < 0 || nAppliedCount > (cbuffer.length - offset) / 4 )
					return;
				int[] applied_move_group_id_list = new int[nAppliedCount];
				for( int i = 0; i < applied_move_group_id_list.length; ++i ) {
					applied_move_group_id_list[i] = JNUtil.GetInt(cbuffer, offset);
					offset += 4;
				}
				bundle.putIntArray("Applied Mark Id", applied_move_group_id_list);
			}
			else if( data_type == 4 ) {
				// Type 4 has a single anchor point and a 4-byte uncompressed-size header before
				// the compressed data.
				int offset = 0;
				bundle.putInt("Shape", 12);
				int[] pointx = new int[] { x };
				int[] pointy = new int[] { y };
				bundle.putIntArray("X Coordinates", pointx);
				bundle.putIntArray("Y Coordinates", pointy);
				byte[] ImageData;
				int[] iImageDataSize = new int[] { JNUtil.GetInt(cbuffer, offset + 0) };
				if( (ImageData = new byte[iImageDataSize[0]]) != null ) {
					int[] iInSize = new int[] { cbuffer.length - offset - 4 };
					if( Jcz.UnzipBuffer(cbuffer, offset + 4, iInSize, ImageData, iImageDataSize) ) {
						bundle.putInt("Data Size", iImageDataSize[0]);
						bundle.putByteArray("Data", ImageData);
						bundle.putBoolean("bitmap", true);
					}
				}
			}
			else if( data_type == 5 ) {
				// Type 5 copies everything after the 4-byte corner header without unzipping, and
				// marks the data with bitmap = false.
				int offset = 0;
				int[] pointx = new int[] { x, JNUtil.GetShort(cbuffer, offset + 0) };
				int[] pointy = new int[] { y, JNUtil.GetShort(cbuffer, offset + 2) };
				bundle.putIntArray("X Coordinates", pointx);
				bundle.putIntArray("Y Coordinates", pointy);
				byte[] ImageData;
				int iImageDataSize;
				if( (ImageData = new byte[iImageDataSize = cbuffer.length - offset - 4]) != null ) {
					System.arraycopy(cbuffer, offset + 4, ImageData, 0, iImageDataSize);
					bundle.putInt("Data Size", iImageDataSize);
					bundle.putByteArray("Data", ImageData);
					bundle.putBoolean("bitmap", false);
				}
			}
			// Sent for every data_type that did not return early; an unknown type arrives with
			// only the four common keys.
			IABoardRecvHandler.CallbackFunc(101, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_mark_add_c()");
		}
		catch(OutOfMemoryError pError) {
			// Sizes come from the buffer itself, so a large size field can exhaust memory. That
			// error is caught separately here, and nothing is forwarded.
			JNLog.ReportException(pError, "jn_callback_mark_add_c()");
		}
	}

	static public int jn_callback_query_proxy_auth_info(int proxy_type, String proxy_ip, String[] authinfo)
	{
		return 0;
	}

	static public void jn_callback_ShareDesktopRequestResult(int RequestResult)
	{}

	static public void jn_callback_ShareDesktopViewingNotify(int RequestCtrlUserID, int Status)
	{}

	// 文字聊天信息回调函数
	static public void jn_callback_ChatText(int source_ssrc, int target_ssrc, int settopflag, String buffer, int codepage)
	{
		// The message text and code page are passed through unchanged as NCHandler code 1000; no
		// conversion happens here.
		try {
	        Bundle bundle = new Bundle();
	        bundle.putInt("User Id", source_ssrc);
	        bundle.putInt("Target Id", target_ssrc);
	        bundle.putInt("Set Top Flag", settopflag);
	        bundle.putString("Message", buffer);
	        bundle.putInt("Code Page", codepage);
	        NCHandler.CallbackFunc(1000, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_ChatText()");
		}
	}

	//私聊错误回调函数
	static public void jn_callback_PrivateChatTextError(int source_ssrc, int target_ssrc, int error_code)
	{}

	//第三方插件数据包回调函数(信道和发言者)
	static public void jn_callback_PlugInPacketRecved(byte[] buffer, int size, int source_ssrc, int channel)
	{
		// Plugin callbacks all target JNPlugInServer: received data is code 6, and the channel,
		// static-data, close and control responses below use codes 3, 5, 4 and 7.
		try {
	        Bundle bundle = new Bundle();
	        bundle.putInt("Channel", channel);
	        bundle.putInt("User Id", source_ssrc);
	        bundle.putByteArray("Data", buffer);
	        bundle.putInt("Data Size", size);

	        JNPlugInServer.CallbackFunc(6, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_PlugInPacketRecved()");
		}
	}

	//第三方插件请求频道回调函数
	static public void jn_callback_PlugInRequestChannelResponse(int errorcode, int request_id, int channel)
	{
		// The request id lets the plugin server match this channel grant to its earlier request.
		try {
	        Bundle bundle = new Bundle();
	        bundle.putInt("Channel", channel);
	        bundle.putInt("Request Id", request_id);
	        bundle.putInt("Error Code", errorcode);

	        JNPlugInServer.CallbackFunc(3, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_PlugInRequestChannelResponse()");
		}
	}

	//第三方插件设置静态数据(信道)
	static public void jn_callback_PlugInSetStaticDataResponse(int errorcode, int channel, byte[] buffer)
	{
		try {
	        Bundle bundle = new Bundle();
	        bundle.putInt("Channel", channel);
	        bundle.putInt("Error Code", errorcode);
	        bundle.putByteArray("Data", buffer);

	        JNPlugInServer.CallbackFunc(5, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_PlugInSetStaticDataResponse()");
		}
	}

	//第三方插件关闭频道回调函数
	static public void jn_callback_PlugInCloseChannelResponse(int errorcode, int channel)
	{
		try {
	        Bundle bundle = new Bundle();
	        bundle.putInt("Channel", channel);
	        bundle.putInt("Error Code", errorcode);

	        JNPlugInServer.CallbackFunc(4, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_PlugInCloseChannelResponse()");
		}
	}

	//第三方插件优先接收
	static public void jn_callback_PlugInRecvPrioResponse(int errorcode, int priority)
	{}

	static public void jn_callback_server_shutdown()
	{}

	//第三方插件收到控制信息回调函数
	static public void jn_callback_PlugInControlChannelData(int channel,int source_ssrc, byte[] buffer)
	{
		try {
	        Bundle bundle = new Bundle();
	        bundle.putInt("Channel", channel);
	        bundle.putInt("User Id", source_ssrc);
	        bundle.putByteArray("Data", buffer);

	        JNPlugInServer.CallbackFunc(7, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_PlugInControlChannelData()");
		}
	}

	//收到sip_node response
	static public void jn_callback_sipclient_response(String uri, int command_id)
	{}

	//收到sip_node request
	static public void jn_callback_sipclient_request(int ssrc, String caller_display)
	{
		// Code 43 reuses the key names of jn_callback_JoinRequest, but with the real ssrc instead
		// of -1.
		try {
			Bundle bundle = new Bundle();
			bundle.putString("Real Name", caller_display);
			bundle.putInt("Sip Node User Id", ssrc);
			NCHandler.CallbackFunc(43, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_sipclient_request()");
		}
	}

	//sip_node状态更新
	static public void jn_callback_sipclient_status_update(int ssrc, String uri, int state)
	{}

	//sip_node转接消息
	static public void jn_callback_sipclient_transfer_update(int ssrc, String type, String subtype)
	{}

	//网络初始化完成
	static public void jn_callback_NetInitFinish()
	{
		// Code 42 with no data marks the end of network setup.
		try {
			NCHandler.CallbackFunc(42, null);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_NetInitFinish()");
		}
	}

	/**
	 * Like jn_callback_FocusPointer, but the rectangle is first scaled by zoom_rate percent with
	 * rounding and then shifted by the zoom offsets. zoom_rate is passed on as the resolution.
	 */
	static public int jn_callback_FocusPointerEx(int slide_index, int source_x, int source_y, int source_cx, int source_cy,
		int color, int width, int zoom_off_x, int zoom_off_y, int zoom_off_cx, int zoom_off_cy, int zoom_rate)
	{
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("Slide Index", slide_index);
			bundle.putInt("Line Width", width);
			bundle.putInt("Shape", 6);
			// The +50 before dividing by 100 rounds to nearest. For example, source_x=3 and
			// zoom_rate=150 give (450+50)/100 = 5, then zoom_off_x is added. The far corner also
			// adds zoom_off_cx.
			int[] pointx = new int[] { ((source_x * zoom_rate + 50) / 100 + zoom_off_x), (((source_x + source_cx) * zoom_rate + 50) / 100 + zoom_off_x + zoom_off_cx) };
			int[] pointy = new int[] { ((source_y * zoom_rate + 50) / 100 + zoom_off_y), (((source_y + source_cy) * zoom_rate + 50) / 100 + zoom_off_y + zoom_off_cy) };
			bundle.putIntArray("X Coordinates", pointx);
			bundle.putIntArray("Y Coordinates", pointy);
			color = 0xFF000000 | ((color >> 16) & 0x000000FF) | (color & 0x0000FF00) | ((color & 0x000000FF) << 16);// RGB to BGR
			bundle.putInt("Color", color);
			bundle.putInt("Resolution", zoom_rate);
			IABoardRecvHandler.CallbackFunc(103, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_FocusPointerEx()");
		}

		return (0);
	}

	/**
	 * A negative id resets the playback display, and any other id shows that user. The call does
	 * nothing when no playback thread exists, and its exceptions are not caught here.
	 */
	static public void jn_callback_SetDefaultPlaybackVideo(int id)
	{
		PlayVideoThread pPlayVideoThread = JoinNet.m_PlayVideoThread;
		if( pPlayVideoThread != null )
		{
			if( id < 0 )
				pPlayVideoThread.ResetDispType();
			else
				pPlayVideoThread.DispUser(id);
		}
	}

	static public void jn_callback_SyncFullScreen(int status, int param)
	{}

	static public void jn_callback_PlaybackJNRDecryptionStatus(int decrypt_in_progress)
	{}

	/**
	 * Only logs progress; nothing is forwarded to the UI.
	 */
	static public void jn_callback_PlaybackJNRDecryptionProgress(int percentage)
	{
		Log.i("JoinNet", "Decrypting the recording file " + percentage + "%.");
	}

	/**
	 * Same pattern as the third-party password callback, but sent as NCHandler code 50.
	 */
	static public int jn_callback_JNR_get_password(byte[] password)
	{
		int bOK = 0;
		try {
			Bundle bundle = new Bundle();
			bundle.putByteArray("Password", password);
			bOK = NCHandler.CallbackFunc(50, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_JNR_get_password()");
		}
		return bOK;
	}

	static public void jn_callback_JNRPasswordError()
	{}

	static public void jn_callback_jnr_password_status(int status)
	{}

	static public void jn_callback_PlaybackShareResult(String rawUrl)
	{}

	static public void jn_callback_PlaybackUnShareResult(int errorcode)
	{}

	static public void jn_callback_PlaybackChangeJNRPasswordResult(int errorcode)
	{}

	static public void jn_callback_PlaybackChangeTitleResult(int errorcode)
	{}

	static public void jn_callback_PlaybackChangeFileProgress(int percentage)
	{}

	static public void jn_callback_PlaybackJNRPropertyReady()
	{}

	static public void jn_callback_InitUpload(int framecnt, int max_continuous_cnt, int priority)
	{}

	static public void jn_callback_UploadComplete(int initial_upload, int make_play_require_operation, int error_code)
	{}

	static public void jn_callback_UploadUpdate(int compression_stat, int generated, int processed)
	{}

	static public void jn_callback_archive_recording()
	{}

	/**
	 * Reports by ssrc that a user's picture is ready, as code 53.
	 */
	static public void jn_callback_SelfPictureReady(int ssrc)
	{
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("User Id", ssrc);
			NCHandler.CallbackFunc(53, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_SelfPictureReady()");
		}
	}

	static public void jn_callback_ChangeCapability(int Get_Capability_SSRC, int audio_cap, int video_cap)
	{
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("User Id", Get_Capability_SSRC);
			// Only the video capability is forwarded as a boolean under code 41; audio_cap is
			// dropped.
			bundle.putBoolean("Video Cap", video_cap != 0 ? true : false);
			NCHandler.CallbackFunc(41, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_ChangeCapability()");
		}
	}

	static public void jn_callback_UnknownMediaAlert(int media_type1, int media_type2)
	{}

	/**
	 * Maps the codec tag and the packet's first byte to an internal media type and returns
	 * CaptureAudioThread's packet period for it. The result is 150 only when an exception occurs,
	 * such as an empty audio_buffer.
	 */
	static public int jn_callback_GetAudioPacketInterval(int format, byte[] audio_buffer)
	{
		try {
			// the first byte of the packet selects the codec variant
			int nMediaType = 0;
			switch( format )
			{
			// G711 byte 2 maps to 14, the same type as AUDIO_G726_11 byte 2. A first byte with no
			// case leaves nMediaType at 0, and 0 is still passed on.
			case AUDIO_G711:
				switch( audio_buffer[0] )
				{
				case 0:
					nMediaType = 6;
					break;
				case 1:
					nMediaType = 7;
					break;
				case 2:
					nMediaType = 14;
					break;
				}
				break;
			case AUDIO_DFLT:
				nMediaType = 2;
				break;
			case AUDIO_ILBC:
				switch( audio_buffer[0] )
				{
				case 0:
					nMediaType = 4;
					break;
				case 1:
					nMediaType = 5;
					break;
				}
				break;
			case AUDIO_G726:
				switch( audio_buffer[0] )
				{
				case 0:
					nMediaType = 8;
					break;
				case 1:
					nMediaType = 9;
					break;
				case 2:
					nMediaType = 10;
					break;
				case 3:
					nMediaType = 11;
					break;
				case 4:
					nMediaType = 15;
					break;
				}
				break;
			case AUDIO_G726_11:
				switch( audio_buffer[0] )
				{
				case 2:
					nMediaType = 14;
					break;
				case 4:
					nMediaType = 15;
					break;
				}
				break;
			case AUDIO_OPUS:
				nMediaType = 20;
				break;
			}
			// The current capture bit rate is used for every format, including received packets.
			return CaptureAudioThread.GetAudioPacketPeriod(nMediaType, CaptureAudioThread.m_iBitRate);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_GetAudioPacketInterval()");
		}

		return 150;
	}

	static public void jn_callback_NoRecordingNotification()
	{ }

	/**
	 * Renames whichever thread makes the call, then logs the new name with that thread's native id
	 * so log lines can be matched to native threads.
	 */
	static public void jn_callback_SetThreadName(String name)
	{
		try {
			Thread.currentThread().setName(name);
			JNLog.DEBUG_LOG(0, name + " ThreadId " + JNNative.GetCurrentThreadId());
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_SetThreadName()");
		}
	}

	static public int jn_callback_GetPreferenceInt(String option_name, int default_value)
	{
		try {
			// Returns the stored value when the lookup succeeds. On an exception, default_value is
			// returned unchanged.
			default_value = JNPreference.GetProfileInt(option_name, default_value);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_GetPreferenceInt()");
		}
		return default_value;
	}

	/**
	 * Returns 1 only when WriteProfileInt reports success, and 0 on failure or exception.
	 */
	static public int jn_callback_SetPreferenceInt(String option_name, int value)
	{
		int bOK = 0;
		try {
			if( JNPreference.WriteProfileInt(option_name, value) )
				bOK = 1;
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_SetPreferenceInt()");
		}
		return bOK;
	}

	/**
	 * The new controller's ssrc is not forwarded; code 55 carries no data.
	 */
	static public void jn_callback_NewController(int ssrc)
	{
		try {
			NCHandler.CallbackFunc(55, null);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_NewController()");
		}
	}

	/**
	 * Forwards the raw flag value as code 56 under "Flag".
	 */
	static public void jn_callback_NewControlFlag(int flag) {
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("Flag", flag);
			NCHandler.CallbackFunc(56, bundle);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_NewControlFlag()");
		}
	}

	static public void jn_callback_ConversionResult(String filename, int errorcode)
	{
		// A zero error code is ignored. Only failed conversions reach IABoardSendHandler code
		// 1006, with the error and the file name.
		if( 0 != errorcode )
		{
			try {
				Bundle bundle = new Bundle();
				bundle.putInt("Error", errorcode);
		        bundle.putString("Name", filename);
				IABoardSendHandler.CallbackFunc(1006, bundle);
		    }
			catch(Exception pExcept) {
				JNLog.ReportException(pExcept, "jn_callback_ConversionResult()");
			}
		}
	}

	static public void jn_callback_ForceSync()
	{}

	static public void jn_callback_SwapSlide(int slide_index1, int slide_index2)
	{}

	static public void jn_callback_MoveSlide(int from_index, int to_index)
	{}

	static public void jn_callback_ForceSingleAudio(int chairman_ssrc, int panelist_ssrc)
	{}

	static public void jn_callback_ReconnectName(String reconnect_name, String real_name)
	{}

	static public void jn_callback_NativeCrash()
	{
		try {
			// The exception is built but never thrown. Its stack trace records the Java call path
			// that led into this callback, and the trace is then written to the debug log.
			Writer result = new StringWriter();
			PrintWriter printWriter = new PrintWriter(result);
			(new RuntimeException("native crash")).printStackTrace(printWriter);
			String stacktrace = result.toString();
			printWriter.close();
			JNLog.DEBUG_LOG(0, stacktrace);
		}
		catch(Exception pExcept) {
			JNLog.ReportException(pExcept, "jn_callback_NativeCrash()");
		}
	}
}
