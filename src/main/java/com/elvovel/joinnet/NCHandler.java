/*
 * Turns numbered callback codes with Bundle payloads into UI and meeting-state updates. The static
 * CallbackFunc checks each code and its data, then either handles it at once (reconnect prompt,
 * leave-message dialog, password entry) or forwards it to the shared JoinNet.m_NCHandler instance
 * by SendMessage, returning that int result, or by PostMessage, returning 0. HandleMessage then
 * switches on msg.what to update the control panel, text chat, playback, video threads and plug-in
 * server. Most cases return directly; only NEW_CONTROLLER and NEW_CONTROL_FLAG reach the shared
 * tail that refreshes the menu and controller views. The waiting-for-entry dialog is the one piece
 * of instance state, set on WAIT_FOR_CONNECTION and cleared on CONNECTED or by its own buttons.
 */
package com.elvovel.joinnet;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.AV.CaptureVideoThread;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNMessageBox;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.JNUI.MessageHandler;
import com.elvovel.joinnet.plugin.JNPlugInServer;

public class NCHandler extends MessageHandler
{
    /**
     * The waiting-for-entry dialog, or null. HandleMessage replaces it under the handler's lock,
     * cancelling any previous one first so only one is referenced. CONNECTED cancels and clears
     * it, and so do its OK button and its cancel listener.
     */
    JNMessageBox.UIRunnable m_WaitForEnterMeetingMessageBox;

    public static long s_lPosTime = 0L;

    /**
     * These codes serve both as the dwMessage values CallbackFunc receives and as the msg.what
     * values HandleMessage switches on. The numbering skips 4, 27 and 33.
     */
    public static final int CB_NC_CONNECTED = 1;
    public static final int CB_NC_LOGIN = 2;
    public static final int CB_NC_WAIT_FOR_CONNECTION = 3;
    public static final int CB_NC_RECONNECT = 5;
    public static final int CB_NC_DISCONNECT = 6;
    public static final int CB_NC_INIT = 7;

    public static final int CB_NC_NEW_DATA_SENDER = 8;
    public static final int CB_NC_TOKEN_UPDATE = 9;
    public static final int CB_NC_ADD_USER = 10;
    public static final int CB_NC_DELETE_USER = 11;
    public static final int CB_NC_QUESTION_REQUEST = 12;
    public static final int CB_NC_CANCEL_QUESTION_REQUEST = 13;
    public static final int CB_NC_JOIN_REQUEST = 14;
    public static final int CB_NC_TIME_OVER_WARNING = 15;
    public static final int CB_NC_DOWNLOAD_START = 16;
    public static final int CB_NC_DOWNLOAD_UPDATE = 17;
    public static final int CB_NC_DOWNLOAD_COMPLETE = 18;

    public static final int CB_NC_SET_USER_SLIDE_STATUS = 19;

    public static final int CB_NC_POLL_REQUEST = 20;
    public static final int CB_NC_POLL_RESULT = 21;

    public static final int CB_NC_PLAYBACK_INFO = 22;
    public static final int CB_NC_PLAYBACK_POS = 23;
    public static final int CB_NC_PLAYBACK_ADD_USER = 24;
    public static final int CB_NC_PLAYBACK_REPEAT = 25;

    public static final int CB_NC_LEAVE_MESSAGE = 26;

    public static final int CB_NC_PROXY_AUTH = 28;
    public static final int CB_NC_GET_PASSWORD = 29;
    public static final int CB_NC_AUTO_ALLOW_QUESTION = 30;
    public static final int CB_NC_GET_USER_COUNT = 31;
    public static final int CB_NC_SET_TRAFFIC_CONDITION = 32;
    public static final int CB_NC_SPEAKER_NOT_SUPPORTED = 34;
    public static final int CB_NC_RELAY_FAIL = 35;
    public static final int CB_NC_ENABLE_VIDEO = 36;
    public static final int CB_NC_PLAY_END = 37;
    public static final int CB_NC_RECORDING_STATUS = 38;
    public static final int CB_NC_SERVER_SHUTDOWN = 39;
    public static final int CB_NC_SIPPHONE_STATUS = 40;
    public static final int CB_NC_VIDEO_STATUS = 41;
    public static final int CB_NC_ENTER_MEETING = 42;
    public static final int CB_NC_SIPPHONE_JOIN_REQUEST = 43;
    public static final int CB_NC_QUESTION_SKIPPED = 44;
    public static final int CB_NC_UPLOAD_START = 45;
    public static final int CB_NC_UPLOAD_UPDATE = 46;
    public static final int CB_NC_UPLOAD_COMPLETE = 47;
    public static final int CB_NC_JNR_SHARE_URL = 48;
    public static final int CB_NC_JNR_UNSHARE = 49;
    public static final int CB_NC_JNR_PASSWORD = 50;
    public static final int CB_NC_JNR_PASSWORD_ERROR = 51;
    public static final int CB_NC_JNR_PROPERTY_READY = 52;
    public static final int CB_NC_PICTURE_READY = 53;
    public static final int CB_NC_UNKNOWN_MEDIA = 54;
    public static final int CB_NC_NEW_CONTROLLER = 55;
    public static final int CB_NC_NEW_CONTROL_FLAG = 56;

    /**
     * The text-chat code sits outside the NC numbering but travels the same PostMessage route to
     * HandleMessage.
     */
    public static final int CB_TC_NEW_TEXT = 1000;

    /**
     * Returns an int to the caller. For forwarded codes it is the SendMessage result. For password
     * codes it is the copied password length. For the leave-message dialog it is 1 for OK and 0
     * otherwise. Every other path, including a thrown exception, returns 0.
     */
    public static int CallbackFunc(int dwMessage, Bundle data)
    {
        try
        {
            switch (dwMessage)
            {
            // These four codes use SendMessage, so the caller receives the handler's int result. A
            // null Bundle skips forwarding and falls through to return 0.
            case CB_NC_QUESTION_REQUEST:
            case CB_NC_CANCEL_QUESTION_REQUEST:
            case CB_NC_NEW_DATA_SENDER:
            case CB_NC_TOKEN_UPDATE:
                if (data != null)
                    return JoinNet.m_NCHandler.SendMessage(dwMessage, data);
                break;
                
            // Posted without waiting, so the caller always gets 0. A null Bundle is dropped here
            // because HandleMessage reads fields from it for each of these codes.
            case CB_NC_ADD_USER:
            case CB_NC_DELETE_USER:
            case CB_NC_JOIN_REQUEST:
            case CB_NC_PLAYBACK_INFO:
            case CB_NC_PLAYBACK_POS:
            case CB_NC_SIPPHONE_JOIN_REQUEST:
            case CB_TC_NEW_TEXT:
                if (data != null)
                    JoinNet.m_NCHandler.PostMessage(dwMessage, data);
                break;
                
            case CB_NC_POLL_REQUEST:
            case CB_NC_POLL_RESULT:
                if (data != null)
                    JoinNet.m_NCHandler.PostMessage(dwMessage, data);
                break;
                
            // Forwarded even when data is null, unlike the codes above.
            case CB_NC_RECORDING_STATUS:
            case CB_NC_WAIT_FOR_CONNECTION:
                return JoinNet.m_NCHandler.SendMessage(dwMessage, data);

            // The payload is discarded for these codes because HandleMessage does not read it.
            case CB_NC_CONNECTED:
            case CB_NC_INIT:
            case CB_NC_PLAY_END:
            case CB_NC_ENTER_MEETING:
                return JoinNet.m_NCHandler.SendMessage(dwMessage, null);

            case CB_NC_LOGIN:
                // Posts with an int argument instead of a Bundle; HandleMessage only calls Login
                // for this code.
                JoinNet.m_NCHandler.PostMessage(dwMessage, 0);
                break;

            // Ignored once the program is quitting. Bundle.getInt returns 0 for a missing key, so
            // an absent "Connection Reset" counts as 0 and shows the prompt. Any nonzero value
            // reconnects at once with the same two calls the OK button makes.
            case CB_NC_RECONNECT:
                if (JoinNet.g_bQuitProgram == false) {
                    int iConnectionReset = data.getInt("Connection Reset");
                    if (iConnectionReset == 0) {
                        // Non-blocking prompt. OK marks the kernel as connecting and calls
                        // PrepareConnect(true). The Cancel button and dismissal do nothing, so no
                        // reconnect happens.
                        JNMessageBox.NonBlock(null, 
                            R.string.IDS_TRY_RECONNECT, 
                            android.R.drawable.ic_dialog_alert, 
                            android.R.string.ok, 
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    synchronized (this) {
                                        jnkernel.jn_command_SetConnectingStatus(true);
                                        JoinNet.PrepareConnect(true);
                                    }
                                }                                
                            },
                            0 /*int negativeStringId*/,
                            null /*DialogInterface.OnClickListener negativeListener*/,
                            android.R.string.cancel /*int neutralStringId*/, 
                            null /*DialogInterface.OnClickListener neutralListener*/,
                            true /*boolean bCancable*/,
                            null /*DialogInterface.OnCancelListener onCancelListener*/);
                    } else {
                        jnkernel.jn_command_SetConnectingStatus(true);
                        JoinNet.PrepareConnect(true);
                    }                        
                }
                break;                
            case CB_NC_QUESTION_SKIPPED:
                return JoinNet.m_NCHandler.SendMessage(dwMessage, data);
            case CB_NC_TIME_OVER_WARNING:
                JoinNet.m_NCHandler.PostMessage(dwMessage, null);
                break;
            // Like RECONNECT, a disconnect while quitting is dropped, so MeetingDrop is not
            // triggered during shutdown.
            case CB_NC_DISCONNECT:
                if (JoinNet.g_bQuitProgram == false)
                    JoinNet.m_NCHandler.PostMessage(dwMessage, null);
                break;
            case CB_NC_LEAVE_MESSAGE:
                {
                    // Routed through the CONNECTED handling first, which marks the ID/password
                    // valid and dismisses any waiting-for-entry dialog before the blocking
                    // question is shown.
                    JoinNet.m_NCHandler.SendMessage(CB_NC_CONNECTED, null);
                    int reason = data.getInt("reason");
                    String strName = data.getString("Name");
                    // A reason of 0 picks the plain leave-message text; any other reason picks the
                    // owner-reject text. Both are formatted with the sender's name, or with an
                    // empty string when "Name" is absent.
                    String strFormat = JNUtil.LoadString((reason == 0) ? R.string.IDS_LEAVE_MESSAGE : R.string.IDS_LEAVE_MESSAGE_OWNER_REJECT);                        
                    String strMessage = String.format(strFormat, (strName != null) ? strName : "");
                    // Blocks until the user answers. Only the OK button id maps to a return of 1;
                    // Cancel or dismissal returns 0.
                    int iID = JNMessageBox.Block(null, 
                        strMessage, 
                        android.R.drawable.ic_menu_help, 
                        android.R.string.ok, 
                        0 /*int negativeStringId*/,
                        android.R.string.cancel, 
                        true /*boolean bCancable*/);
                    if (iID == android.R.string.ok)
                        return 1;
                    else
                        return 0;
                }
            case CB_NC_GET_PASSWORD:
            case CB_NC_JNR_PASSWORD:
                // Both password codes share one modal dialog. The entered text is copied into the
                // caller-supplied "Password" byte array as a zero-terminated string, and its
                // length is returned.
                GetPasswordDlg Dlg = new GetPasswordDlg();
                if (Dlg.DoModal() != android.R.string.cancel && Dlg.m_strPassword != null) {
                    // getBytes uses the platform default charset, so the byte length can exceed
                    // the character count for non-ASCII passwords.
                    byte[] Pwd = Dlg.m_strPassword.getBytes();
                    byte[] Password = data.getByteArray("Password");
                    // The buffer must be strictly longer than the password so the terminator fits.
                    // For example, a 16-byte buffer and a 5-byte password copy bytes 0 to 4, set
                    // byte 5 to 0 and return 5. A 16-byte password into the same buffer copies
                    // nothing and ends at return 0.
                    if (Password != null && Pwd != null && Password.length > Pwd.length) {
                        System.arraycopy(Pwd, 0, Password, 0, Pwd.length);
                        Password[Pwd.length] = 0;
                        return Pwd.length;                            
                    }
                }
                break;
                
            case CB_NC_AUTO_ALLOW_QUESTION:
                break;                
            case CB_NC_VIDEO_STATUS:                    
                // Only posted when "User Id" is present; HandleMessage reads that key, and a
                // missing one would default to -1 there.
                if (data != null && data.containsKey("User Id")) {
                    JoinNet.m_NCHandler.PostMessage(dwMessage, data);
                }
                break;
            case CB_NC_DOWNLOAD_COMPLETE:
                break;
        // Same gate as VIDEO_STATUS. UNKNOWN_MEDIA has no case in HandleMessage, so it ends at
        // that switch's default.
        case CB_NC_PICTURE_READY:
        case CB_NC_UNKNOWN_MEDIA:
            if (data != null && data.containsKey("User Id")) {
				JoinNet.m_NCHandler.PostMessage(dwMessage, data);
			}
            break;
        case CB_NC_NEW_CONTROLLER:
            JoinNet.m_NCHandler.PostMessage(dwMessage, data);
            break;
        case CB_NC_NEW_CONTROL_FLAG:
            // Posted only with a "Flag" key, because HandleMessage reads it with getInt and would
            // otherwise see 0.
            if ( data != null && data.containsKey("Flag") )
                JoinNet.m_NCHandler.PostMessage(dwMessage, data);
            break;
            default:
                break;
            }
        }
        catch(Exception e)
        {
            // Any exception, including a null Bundle in RECONNECT or LEAVE_MESSAGE, is logged with
            // the code and the method returns 0.
            JNLog.ReportException(e, "NCHandler::CallbackFunc() %d", dwMessage);
        }
        
        return 0;
    }
  
    public void HandleMessage(Message msg)
    {
        // arg2 is cleared before any case runs, so every path, including early returns and
        // exceptions, leaves it at 0.
        msg.arg2 = 0;

        try
        {
            int nID = msg.what;
            Bundle data = msg.getData();

            switch (nID) {
            case CB_NC_LOGIN:
                JoinNet.m_JoinNet.Login();
                return;
            // Dismisses a pending ask-question dialog, if one is open, and refreshes the control
            // panel's view status.
            case CB_NC_QUESTION_SKIPPED:
                if (JoinNet.g_ControlPanel != null) {
                    if (JoinNet.g_ControlPanel.m_AskQuestionMessageBox != null)
                        JoinNet.g_ControlPanel.m_AskQuestionMessageBox.Cancel();
                    JoinNet.g_ControlPanel.UpdateViewStatus(false);
                }
                return;
            case CB_NC_PLAYBACK_POS:
                if (JoinNet.g_pPlayback != null)
                    JoinNet.g_pPlayback.UpdateTick(data.getInt("Tick"));
                return;
            case CB_NC_PLAYBACK_INFO:
                if (JoinNet.g_pPlayback != null)
                    JoinNet.g_pPlayback.InitState(data);
                return;
            case CB_TC_NEW_TEXT:
                if (JoinNet.g_TextChat != null) {
                    JoinNet.g_TextChat.NewChatText(data.getInt("User Id"), data.getInt("Target Id"), data.getString("Message"), data.getInt("Code Page"));
                }
                return; 
            case CB_NC_ADD_USER:
            {
                // Add the user into control panel's user list
                int userID = data.getInt("User Id", -1);
                int ret = JoinNet.g_ControlPanel.AddUser(userID, data.getString("Name"), 0, data.getByte("Capabilities"));
                // Only an AddUser result of 2 wakes a web office or third-party token owner from
                // idle mode. It unmutes capture audio, sends video again where it is stopped,
                // resumes receiving only where that was not stopped, and resets the video display
                // type in any case.
                if ( ret == 2 ) {
                    // The nested checks use the same kernel queries that DELETE_USER uses to enter
                    // idle mode, so this reverses that step.
                    if ((jnkernel.jn_info_IsWebOffice() || jnkernel.jn_info_IsThirdParty()) && jnkernel.jn_info_IsTokenOwner()) {
                        jnkernel.jn_command_SetIdleMode(false);
                        if (JoinNet.m_CapAudioThread != null)
                            JoinNet.m_CapAudioThread.Mute(false);
                        if (JoinNet.m_PlayVideoThread != null && JoinNet.m_PlayVideoThread.g_bStopRecvVideo == false)
                            JoinNet.m_PlayVideoThread.RecvVideo(true);
                        if (JoinNet.m_CapVideoThread != null && CaptureVideoThread.g_bStopSendVideo == true)
                            JoinNet.m_CapVideoThread.SendVideo(true);                                
                    }
                    if (JoinNet.m_PlayVideoThread != null)
                        JoinNet.m_PlayVideoThread.ResetDispType();                    
                }
                
                // Add the user into text chat's user list
                JoinNet.g_TextChat.AddUser(userID);
                
                // The plug-in server is notified with the new user's id after the control panel
                // and text chat are updated.
                Bundle PlugInData = new Bundle();
                PlugInData.putInt("User Id", userID);
                JNPlugInServer.CallbackFunc(12, PlugInData);
                return;
            }
            case CB_NC_DELETE_USER:
            {
                // Remove the user from control panel's user list
                int userID = data.getInt("User Id", -1);
                int count = JoinNet.g_ControlPanel.DeleteUser(userID, null);

                // Remove the user from text chat's user list
                JoinNet.g_TextChat.DeleteUser(userID);
                
                // Add the function hook for JoinNet Plug-In
                Bundle PlugInData = new Bundle();
                PlugInData.putInt("User Id", userID);
                JNPlugInServer.CallbackFunc(13, PlugInData);

                // The count returned by DeleteUser drives two thresholds. At 1 or less, a web
                // office or third-party token owner enters idle mode and stops receiving video. At
                // 0 or less, all senders except index 0 are reset and the token holder is cleared
                // with -1.
                if ( count <= 1 ) {
                    if ((jnkernel.jn_info_IsWebOffice() || jnkernel.jn_info_IsThirdParty()) && jnkernel.jn_info_IsTokenOwner()) {
                        jnkernel.jn_command_SetIdleMode(true);
                        if (JoinNet.m_PlayVideoThread != null)
                            JoinNet.m_PlayVideoThread.RecvVideo(false);                    
                    }
                    if ( count <= 0 ) {
                        // Walks from the last sender index down to 1 and never touches index 0.
                        // With 3 senders it calls NewSender for index 2 with false, then for index
                        // 1 with true, each with level -1.
                        for ( int i = MultipleQuestioners.GetCurNumSenders()-1 ; i > 0 ; i-- ) {
                            MultipleQuestioners.NewSender(MultipleQuestioners.GetSenderID(i), (i==1), -1);
                        }
                        JoinNet.m_JoinNet.NewTokenHolder(-1);
                    }
                }
                return;
            }
            case CB_NC_QUESTION_REQUEST:
            {
                // Handling Question Request by the server        
                if (JoinNet.g_ControlPanel != null)
                {
                    int userID = data.getInt("User Id", -1);
                    // Both outcomes of AddQuestion return, so its result does not change what
                    // happens next.
                    if ( JoinNet.g_ControlPanel.AddQuestion(userID) == false ) {
                        return;
                    }
                }
                return;
            }
            case CB_NC_CANCEL_QUESTION_REQUEST:
                JoinNet.g_ControlPanel.RemoveQuestion(data.getInt("User Id", -1));
                return;
            case CB_NC_JOIN_REQUEST:
                JoinRequestHandler.JoinRequest(data);
                return;
        case CB_NC_POLL_REQUEST:
            {
                // The poll prompt is built from the "Token Holder Poll" value before the control
                // panel is told a poll is running.
                new PollRequest(data.getInt("Token Holder Poll"));
                JoinNet.g_ControlPanel.PollRequest();
                return;
            }
        case CB_NC_POLL_RESULT:
            {
                JoinNet.g_ControlPanel.PollAnswer(data.getInt("User Id"), data.getInt("Answer"));
                return;
            }
            case CB_NC_PLAY_END:
            {
                // Playback end pauses the player if it exists, then clears the token holder with
                // -1 in either case.
                if ( JoinNet.g_pPlayback != null )
                    JoinNet.g_pPlayback.OnPause();
                JoinNet.m_JoinNet.NewTokenHolder(-1);
                return;
            }
            case CB_NC_CONNECTED:
            {
                // Marks the entered ID and password as accepted, then dismisses the
                // waiting-for-entry dialog under the handler lock so the shared field is not
                // changed concurrently.
                JoinNet.m_JoinNet.m_bValidIDPwd = true;
                synchronized (this) {
                    if (m_WaitForEnterMeetingMessageBox != null) {
                        m_WaitForEnterMeetingMessageBox.Cancel();
                        m_WaitForEnterMeetingMessageBox = null;
                    }
                }
                return;
            }
        case CB_NC_DISCONNECT:
        {
            JoinNet.m_JoinNet.MeetingDrop();
            return;
        }
        case CB_NC_RECORDING_STATUS:
        {
            if (JoinNet.m_JoinNet != null) {
                JoinNet.m_JoinNet.UpdateViewStatus(false);
            }
            return;
        }
        case CB_NC_VIDEO_STATUS:
        {
            int userID = data.getInt("User Id", -1);
            // The video capability is updated only when the sender included "Video Cap".
            // VideoStatusChange runs regardless, with -1 if the user id is missing.
            if (data.containsKey("Video Cap")) {
                boolean videoCap = data.getBoolean("Video Cap");
                JoinNet.g_ControlPanel.ChangeVideoCap(userID, videoCap);
            }
            JoinNet.m_PlayVideoThread.VideoStatusChange(userID);
            return;
        }
        case CB_NC_ENTER_MEETING:
            JoinNet.m_JoinNet.EnterMeeting();
            return;
        case CB_NC_WAIT_FOR_CONNECTION:
        {
            String strNickname = data.getString("Name");
            // Fall back to the cached user name, or the cached user id
            if ( strNickname == null || (strNickname.length() <= 0 && jnkernel.jn_info_IsWebOffice()) ) {
                String[] nickname = new String[1];
                nickname[0] = new String();
                jnkernel.jn_info_GetCacheUserName(nickname);
                if ( nickname[0].length() <= 0 )
                    jnkernel.jn_info_GetCacheUserID(nickname);
                strNickname = nickname[0];
            }
            String strMessage;
            // An empty result shows the generic wait-for-permission text; otherwise the
            // owner-response text is formatted with the nickname.
            if (strNickname.length() <= 0)
                strMessage = JNUtil.LoadString(R.string.IDS_WAIT_PERMISSION);
            else 
                strMessage = String.format(JNUtil.LoadString(R.string.IDS_WAIT_OWNER_RESPONSE), strNickname);

		    // Any dialog already showing is cancelled before the new one replaces it, so repeated
		    // wait notices leave only the latest dialog open and referenced.
		    synchronized (this) {
		        if (m_WaitForEnterMeetingMessageBox != null) {
		            m_WaitForEnterMeetingMessageBox.Cancel();
		        }

		        m_WaitForEnterMeetingMessageBox = JNMessageBox.NonBlock(null, 
		            strMessage,
		            android.R.drawable.ic_dialog_info, 
		            android.R.string.ok, 
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    synchronized (this) {
		                        m_WaitForEnterMeetingMessageBox = null;
		                    }
		                }                                
		            },
		            0 /*int negativeStringId*/,
		            null /*DialogInterface.OnClickListener negativeListener*/,
		            0 /*int neutralStringId*/, 
		            null /*DialogInterface.OnClickListener neutralListener*/,
		            true /*boolean bCancable*/,
		            new DialogInterface.OnCancelListener() {
		                public void onCancel(DialogInterface dialog) {
		                    synchronized (this) {
		                        m_WaitForEnterMeetingMessageBox = null;
		                    }
		                }
		            });
		    }
            return;
        }
        case CB_NC_INIT:
        {
            JoinNet.m_JoinNet.Init();
            return;
        }
            case CB_NC_NEW_DATA_SENDER:
            {
                boolean bDataSender = data.getBoolean("DataSender");
                // A data sender always gets level 1; other senders use "Channel", or -1 when that
                // key is absent.
                int level = bDataSender ? 1 : data.getInt("Channel", -1);

                JoinNet.m_JoinNet.NewSender(data.getInt("User Id", -1), bDataSender, level);
                return;
            }
        case CB_NC_TOKEN_UPDATE:
            JoinNet.m_JoinNet.NewTokenHolder(data.getInt("User Id", -1));
            return;
        // Does nothing itself but breaks to the shared tail, which refreshes the menu and
        // controller displays.
        case CB_NC_NEW_CONTROLLER:
            break;
        case CB_NC_PICTURE_READY:
            {
                int userId = data.getInt("User Id",-1);
                int[] nType = new int[1];
                String[] localPath = new String[1];

                // The kernel fills nType[0] and localPath[0] with the user's picture type and
                // local file path, which are passed on to the control panel.
                jnkernel.jn_info_self_picture(userId,nType,localPath);
                JoinNet.g_ControlPanel.AddPicture(userId,localPath[0],nType[0]);

                // The video thread is told about picture changes only for other users, not for the
                // local user's own id.
                if (userId != MultipleQuestioners.GetMyID())
                {
                    JoinNet.m_PlayVideoThread.UserPictureUpdate(userId);
                }
            }
            return;
            case CB_NC_NEW_CONTROL_FLAG:
            {
                final int iFlag = data.getInt("Flag");
                
                // The empty branch keeps the previous preference when the flag is 0, no controller
                // is set (a negative id) and the MCU reports no controller support. Every other
                // flag value is stored.
                if (iFlag == 0 && jnkernel.jn_info_GetController() < 0 && jnkernel.jn_info_NoControllerSupportedByMCU()) {}    
                else
                    MeetingCtrl.m_iFlagPreference = iFlag;
                break;
            }
            // Codes with no case here, such as TIME_OVER_WARNING, end without any update.
            default:
                return;
            }
            
            // Reached only through the NEW_CONTROLLER and NEW_CONTROL_FLAG cases. It rebuilds the
            // options menu if one exists and refreshes controller state in the control panel and
            // the frame, each only if present. The plug-in server is then notified with no
            // payload.
            if (JoinNet.m_JoinNet.m_MainMenu != null)
                JoinNet.m_JoinNet.onPrepareOptionsMenu(JoinNet.m_JoinNet.m_MainMenu);

            if (JoinNet.g_ControlPanel != null)
                JoinNet.g_ControlPanel.UpdateController();

            if (JoinNet.m_IAFrame != null)
                JoinNet.m_IAFrame.UpdateController();
            
            // Add the function hook for JoinNet Plug-In
            JNPlugInServer.CallbackFunc(18, null);
        }
        catch(Exception e)
        {
            // Any exception inside a case is logged with the message code; arg2 stays 0.
            JNLog.ReportException(e, "NCHandler::HandleMessage() %d", msg.what);
        }
    }
    
}
