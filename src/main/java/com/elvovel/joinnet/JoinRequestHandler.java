/*
 * Answers an incoming join request described by a Bundle. In auto-visitor mode, a request without
 * a non-negative SIP node id is accepted at once through the kernel. Any other request gets a
 * prompt built from its fields and a non-blocking accept/reject box. A single listener serves both
 * buttons and sends the answer. The fields are copied from the Bundle first, so the listener,
 * which runs later, can still reach them.
 */
package com.elvovel.joinnet;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNUI.JNMessageBox;

public class JoinRequestHandler extends Handler
{
	protected String m_strUserName;
	protected String m_strSessionID;
	protected String m_strUserID;
	protected int m_iSipNodeUserID;
	
	public static void JoinRequest(Bundle join_request_data)
	{
		if(JoinNet.m_bAutoVisitor 
		      && (join_request_data.getInt("Sip Node User Id", -1) < 0)) //Shadow
		{
			String strUserID = join_request_data.getString("User Id");
			String strSessionID = join_request_data.getString("Event Id"); 
			// A non-empty user id answers for that user; an empty or missing one falls back to
			// OwnerResponse, which takes only the session id.
			if( strUserID != null && strUserID.length() > 0)
			{
				jnkernel.jn_command_JoinResponse(strUserID, strSessionID, 1);
			}
			else
			{
				jnkernel.jn_command_OwnerResponse(strSessionID, 1);
			}
		}
		else
		{
			// A new handler per request keeps each dialog's ids in its own fields, so overlapping
			// requests don't overwrite one another.
			JoinRequestHandler JoinRequest = new JoinRequestHandler();
			JoinRequest.CreateJoinRequestDlg(join_request_data);
		}
	}
	
	public void CreateJoinRequestDlg(Bundle join_request_data)
	{
		m_strUserName = join_request_data.getString("Real Name");  
		// A missing key reads as -1 here, which takes the non-SIP branch below.
		m_iSipNodeUserID = join_request_data.getInt("Sip Node User Id", -1);
		m_strSessionID = join_request_data.getString("Event Id");
		m_strUserID = join_request_data.getString("User Id");
		JoinNet JNT = JoinNet.m_JoinNet;
		
		String strMessage;
		
		if(m_iSipNodeUserID >= 0)
		{
			String strFormat = JNT.getString(R.string.IDS_SIP_JOIN_REQUEST_FORMAT);
			String strNodeUserName = JoinNet.g_ControlPanel.GetUserName(m_iSipNodeUserID);
			strMessage = String.format(strFormat, m_strUserName, strNodeUserName);
		}
		else
		{
			String strFormat = JNT.getString(R.string.IDS_SHADOW_REQUEST_FORMAT);
			strMessage = String.format(strFormat, m_strUserName);
		}
		
		DialogInterface.OnClickListener AnswerListener = 
			new DialogInterface.OnClickListener()
			{
				@Override
        public void onClick( DialogInterface dialog, int whichButton )
				{
					// Any button other than BUTTON_POSITIVE counts as a refusal, including the
					// reject button that shares this listener.
					boolean bAccept = (whichButton == DialogInterface.BUTTON_POSITIVE);
					
					if(m_iSipNodeUserID >= 0)
					{
						// SIP answers use 0 to accept and 1 to reject, whereas the join and owner
						// answers below use 1 and -1.
						if(m_strUserName != null)
							jnkernel.jn_command_sipclient_response(m_iSipNodeUserID, m_strUserName, bAccept ? 0 : 1);
					}
					else if(m_strUserID != null && m_strUserID.length() > 0)
					{
						// If the session id is missing, no response is sent at all.
						if(m_strSessionID != null)
							jnkernel.jn_command_JoinResponse(m_strUserID, m_strSessionID, bAccept ? 1 : -1);
					}
					else 
					{
						if(m_strSessionID != null)	
							jnkernel.jn_command_OwnerResponse(m_strSessionID, bAccept ? 1 : -1);					
					}
				}
			};
		
		JNMessageBox.NonBlock(null, strMessage, android.R.drawable.ic_menu_help,
									  R.string.accept, AnswerListener, 
									  0, null, 
									  R.string.reject, AnswerListener, true, null);
	}
}
