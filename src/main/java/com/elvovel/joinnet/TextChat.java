/*
 * Runs a chat panel by binding to a JNResizeLayout's message view, input box and user spinner, and
 * carrying their text and adapter over whenever a new layout is bound. Incoming text is split into
 * sender, optional recipient tag and body, and each part is appended in its own color. Pressing
 * Enter in the input sends the text, prefixed with a recipient tag when a user is selected. The
 * first layout's text sizes and padding are stored in static fields and reused whenever the panel
 * sits in the main frame. AddUser and DeleteUser rebuild the spinner list and recompute the input
 * length limit.
 */
package com.elvovel.joinnet;

import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNResizeLayout;
import com.elvovel.joinnet.JNUI.JNUtil;

public class TextChat implements View.OnKeyListener, JNResizeLayout.OnAttachedToWindow
{
	/**
	 * Incoming messages longer than MAX_LONG_TEXT_LEN are dropped; one less than either limit is
	 * the starting byte budget in UpdateTextLimit.
	 */
	public static int MAX_TEXT_LEN = 512;
	public static int MAX_LONG_TEXT_LEN = 2048;
	
	/**
	 * Shared by every instance; the defaults hold only until LoadStdLayout reads the first bound
	 * layout.
	 */
	static boolean m_bStdParams = false;
	static float m_fStdViewTextSize = 28;
	static float m_fStdEditTextSize = 28;
	static int m_iStdPaddingLeft = 0, m_iStdPaddingRight = 0;
	static int m_iStdPaddingTop = 0, m_iStdPaddingBottom = 0;
	
	/**
	 * Stays true until the first message, so no line break is put in front of it.
	 */
	protected boolean m_bEmpty = true;
	protected JNResizeLayout m_Layout;
	protected TextChatMessageView m_MessageView;
	protected EditText m_MessageEdit;
	Spinner m_spUsers;
	
	/**
	 * Copies the transcript, the input text and the spinner adapter from the old views onto the
	 * new ones, then swaps the references. A null layout only clears m_Layout and keeps the old
	 * view references.
	 */
	public void SetLayout(JNResizeLayout Layout)
	{
		m_Layout = Layout;	// could be null
		if (Layout == null)
			return;
		
		if (!m_bStdParams)
		{
			LoadStdLayout(Layout);
			m_bStdParams = true;
		}
		
		Layout.m_AttachedToWindowListener = this;
		// m_MessageEdit and m_MessageView still point at the previous views here, so focus and the
		// keyboard are cleared on the old input; UpdateGUI runs again at the end for the new
		// views.
		UpdateChildLayout(Layout, JoinNet.m_JoinNet.IsInMainFrame(Layout));
	
		TextChatMessageView MessagesView = (TextChatMessageView)Layout.findViewById(R.id.TextChatMessages);
		if (MessagesView!=null && m_MessageView!=null)
		    MessagesView.setText(m_MessageView.getText());	// Copy Text
		m_MessageView = MessagesView;
		
		EditText MessageEdit = (EditText)Layout.findViewById(R.id.TextChatInput);
		if (MessageEdit!=null)
		{
			MessageEdit.setOnKeyListener(this);
			if (m_MessageEdit != null)
		    	MessageEdit.setText(m_MessageEdit.getText());		// Copy Text
		}
		m_MessageEdit = MessageEdit;

		Spinner spUsers = (Spinner)Layout.findViewById(R.id.UserList);
		// Reusing the same adapter keeps the user list across layout swaps.
		if (spUsers!=null && m_spUsers!=null)
			spUsers.setAdapter(m_spUsers.getAdapter());
		m_spUsers = spUsers;
		
		UpdateGUI(JoinNet.m_JoinNet.IsInMainFrame(Layout));
	}

    /**
     * Clears the "Everyone" entry as well; AddUser puts it back when the list is found empty.
     */
    void ClearAllUsers()
    {
    	if (m_spUsers != null)
    	{
    		@SuppressWarnings("unchecked")
			ArrayAdapter<UserNameId> adapter = (ArrayAdapter<UserNameId>)m_spUsers.getAdapter();
    		if (adapter != null)
    		{
    			adapter.clear();
    			m_spUsers.setAdapter(adapter);
    		}
    	}
    }

	public void Reset()
	{
		ClearAllUsers();
		if (m_MessageView != null) m_MessageView.setText("");
		if (m_MessageEdit != null) m_MessageEdit.setText("");
	}

	/**
	 * Unlike MeetingDrop, this also wipes the transcript and the input.
	 */
	public void EnterMeeting()
	{
		Reset();
		UpdateGUI(JoinNet.m_JoinNet.IsInMainFrame(m_Layout));
	}

	public void MeetingDrop()
	{
		ClearAllUsers();
		UpdateGUI(JoinNet.m_JoinNet.IsInMainFrame(m_Layout));
	}

	/**
	 * Example: "Alice>[To:Bob]hi" gives sender "Alice>", recipient "[To:Bob Only]" when iUserId >=
	 * 0 (else "[To:Bob]"), and body "hi". "Alice>hi" gives sender "Alice>" and body "hi". Text
	 * without '>' is appended whole in black.
	 */
	public void NewChatText(int iUserId, int iTargetId, String strMessage, int codepage)
	{
		int iLen = strMessage.length();
		if (iLen > MAX_LONG_TEXT_LEN || iLen <= 0) return;

		String strSender = null;
		String strSendTo = null;
		int iOffset = 0;
		int iFromEnd = strMessage.indexOf(">[To:");
		int iToEnd = strMessage.indexOf(']', iFromEnd);
		int iTo = strMessage.indexOf('>');
		// iTo == iFromEnd requires the first '>' to be the one opening the tag; an earlier '>'
		// falls back to a plain split at that first '>'.
		if (iFromEnd>=0 && iToEnd>=0 && iTo==iFromEnd)
		{
			strSender = strMessage.substring(0, iFromEnd+1);
			iOffset = iToEnd+1;
			strSendTo = strMessage.substring(iFromEnd+1, iToEnd);
			if (iUserId>=0) strSendTo=strSendTo.concat(" Only");
			strSendTo=strSendTo.concat("]");
		}
		else if (iTo >= 0)
		{
			strSender = strMessage.substring(0, iTo+1);
			iOffset = iTo+1;
		}

		// Messages are separated by a line break rather than ended by one.
		if (m_bEmpty)
			m_bEmpty = false;
		else
			m_MessageView.AppendMsg("\r\n", 0);
		
		if (strSender!=null && strSender.length()>0)
			m_MessageView.AppendMsg(strSender, 0xFF004490);
		if (strSendTo!=null && strSendTo.length()>0)
			m_MessageView.AppendMsg(strSendTo, 0xFFC43E7C);
		// If '>' is the last character the body is empty but is still appended.
		strMessage = strMessage.substring(iOffset);
		m_MessageView.AppendMsg(strMessage, 0xFF000000);	// black
	}

	@Override
	public void onAttachedToWindow(JNResizeLayout Layout, boolean bMainWindow)
	{
		UpdateChildLayout(Layout, bMainWindow);
	}
	
	/**
	 * Scrolling is allowed only in the main window or when this layout is expanded.
	 */
	void UpdateChildLayout(JNResizeLayout Layout, boolean bMainWindow)
	{
		if (m_MessageEdit != null)
		{
			m_MessageEdit.clearFocus();
			JNUtil.ShowKeyboard(m_MessageEdit, false);
		}
		
		UpdateGUI(bMainWindow);
		
		if (m_MessageView != null)
		{
			boolean bEnable = bMainWindow || Layout.IsExpanded();
			m_MessageView.EnableScroll(bEnable);
		}
	}
	
	/**
	 * Main-window mode restores the stored padding and text sizes; otherwise padding is zero and
	 * both sizes are 14. The input appears only when work mode is 0, the session is connected and
	 * the panel is in the main window or is the expanded layout. The recipient label and spinner
	 * also need MCU private-chat support.
	 */
	void UpdateGUI(boolean bInMainWnd)
	{
		if (bInMainWnd)
			JoinNet.m_JoinNet.AdjustSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		if (m_Layout != null)
		{
			if (bInMainWnd)
				m_Layout.setPadding(m_iStdPaddingLeft, m_iStdPaddingTop, 
						m_iStdPaddingRight, m_iStdPaddingBottom);
			else
				m_Layout.setPadding(0, 0, 0, 0);
	
			if (m_MessageView != null)
				m_MessageView.setTextSize(bInMainWnd ? m_fStdViewTextSize : 14);
	    	boolean bShowInput = jnkernel.jn_info_GetWorkMode()==0
	    		&& jnkernel.jn_info_IsConnected()
	    		&& (bInMainWnd || (JNResizeLayout.m_ExpandLayout==m_Layout));
	    	if (m_MessageEdit != null)
	    	{
	    		m_MessageEdit.setVisibility(bShowInput?View.VISIBLE:View.GONE);
	    		m_MessageEdit.setTextSize(bInMainWnd ? m_fStdEditTextSize : 14);
	    	}
	    	boolean bShowPrivateInput = bShowInput && jnkernel.jn_info_IsPrivateChatSupportedByMCU();
	    	
	    	TextView SendToView = (TextView)m_Layout.findViewById(R.id.SendTo);
	    	if (SendToView != null)
	    		SendToView.setVisibility(bShowPrivateInput?View.VISIBLE:View.GONE);
	    	
	    	if (m_spUsers != null)
	    		m_spUsers.setVisibility(bShowPrivateInput?View.VISIBLE:View.GONE);
		}
	}
	
	/**
	 * Text sizes are taken only from views that exist, so a missing view keeps the default 28;
	 * padding always comes from the layout.
	 */
	static void LoadStdLayout(ViewGroup Layout)
	{
		TextView MessageView = (TextView)Layout.findViewById(R.id.TextChatMessages);
		if (MessageView != null)
		    m_fStdViewTextSize = MessageView.getTextSize();

		EditText MessageEdit = (EditText)Layout.findViewById(R.id.TextChatInput);
		if (MessageEdit != null)
		    m_fStdEditTextSize = MessageEdit.getTextSize();
		
		m_iStdPaddingLeft = Layout.getPaddingLeft();
		m_iStdPaddingRight = Layout.getPaddingRight();
		m_iStdPaddingTop = Layout.getPaddingTop();
		m_iStdPaddingBottom = Layout.getPaddingBottom();
	}

	/**
	 * Only Enter key-up on the current input is consumed; other keys return false for default
	 * handling. The input is cleared even when the send conditions fail.
	 */
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event)
	{
		boolean bHandled = true;
		if (view==m_MessageEdit && keyCode==KeyEvent.KEYCODE_ENTER 
			&& event.getAction()==KeyEvent.ACTION_UP)
		{
			CharSequence csText = m_MessageEdit.getText();
			m_MessageEdit.setText("");
			String strText = csText.toString();
			if (strText.length()>0
					&& JNCI.IsMCUConnected()
					&& !jnkernel.jn_info_IsQuitSession()
					&& jnkernel.jn_info_GetWorkMode() == 0)
			{
				int iUserID = -1;
				if (m_spUsers != null)
				{
					UserNameId uni = (UserNameId )m_spUsers.getSelectedItem();
					// The "Everyone" entry has id -1, so choosing it sends without a tag to id -1.
					// Example: Bob (id 7) selected and "hi\n" typed sends "[To:Bob]hi" to user 7.
					if (uni!=null && uni.m_iUserId>=0 && uni.m_strUserName.length()>0)
					{
						iUserID = uni.m_iUserId;
				    	strText = "[To:" + uni.m_strUserName + "]" + strText;
					}
				}
				int iLength = strText.length();
				// strText is non-empty here because the length was checked before prefixing.
				if (strText.charAt(iLength-1) == '\n')
					strText = strText.substring(0, iLength-1);
				strText = strText.trim();
				if (strText.length()>0)
					jnkernel.jn_command_SendChatText(iUserID, strText);
			}
		}
		else
			bHandled = false;
		return bHandled;
	}

	// return the user number if success, otherwise -1
	int AddUser(int iSrc)
	{
		// Any existing entry for iSrc is removed first, so a repeated add does not duplicate it. A
		// result of 0 or -1 from DeleteUser (empty or not yet attached adapter) adds "Everyone"
		// first. Example: on an empty list, adding Alice gives 1, then 2.
		int iResult = -1;
		ArrayAdapter<UserNameId> adapter;
		try
		{
	        if (jnkernel.jn_info_GetWorkMode()!=0 || m_spUsers==null)
	        	return iResult;
	        @SuppressWarnings("unchecked")
			ArrayAdapter<UserNameId> TempAdapter = (ArrayAdapter<UserNameId>)m_spUsers.getAdapter();
	        adapter = TempAdapter;
	        if (adapter == null)
	        {
	        	adapter = new ArrayAdapter<UserNameId>(JoinNet.m_JoinNet, 
	        			android.R.layout.simple_spinner_item);
			    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			    adapter.sort(new UserNameId.Comparator());
	        }
	        iResult = DeleteUser(iSrc);
			if (iResult <= 0)	// no one, add "Everyone"
			{
				// Add everyone (id == -1)
				UserNameId uni = new UserNameId();
				uni.m_iUserId = -1;
				uni.m_strUserName = JNUtil.LoadString(R.string.IDS_EVERYONE);
				adapter.add(uni);
				iResult = 1;
			}

			// The local user, or every user when private chat is unsupported, is never listed;
			// only the "Everyone" count is returned.
			if ( iSrc==MultipleQuestioners.GetMyID()
					|| !jnkernel.jn_info_IsPrivateChatSupportedByMCU())
				return iResult;		// return

			String strUserName = JoinNet.g_ControlPanel.GetUserName(iSrc).trim();
			if (strUserName.length() > 0)
			{
				UserNameId uni = new UserNameId();
				uni.m_iUserId = iSrc;
				uni.m_strUserName = strUserName;
				adapter.add(uni);
			}
			m_spUsers.setAdapter(adapter);
			UpdateTextLimit();
			iResult ++;
		}
		catch (Exception e)
		{
			// Any exception is logged and reported as -1.
			JNLog.ReportException(e, "CTextChatDlg::AddUser()");
			iResult = -1;
		}
		return iResult;
	}

    // return remaining users count
	@SuppressWarnings("unchecked")
	int DeleteUser(int iSrc)
	{
		int iCount = -1;
		if (m_spUsers == null)
			return iCount;
		ArrayAdapter<UserNameId> adapter = (ArrayAdapter<UserNameId>)m_spUsers.getAdapter();
		if (adapter == null)
			return iCount;
		iCount = adapter.getCount();
		for (int i=0; i<iCount; i++)
		{
			UserNameId uni = adapter.getItem(i);
			if (uni!=null && uni.m_iUserId==iSrc)
			{
			    adapter.remove(uni);
			    iCount --;
			    break;
			}
		}
		m_spUsers.setAdapter(adapter);
		UpdateTextLimit();
		return iCount;
	}
	
	/**
	 * Example: with long text, 2047 minus "Me" (2 bytes) minus the longest listed name "Bob" (3
	 * bytes) plus 5 gives 2047, and 2047 / 3 = 682 characters. Each name counts at most 128 bytes,
	 * an empty listed name counts 128, and the "Everyone" entry is skipped.
	 */
	void UpdateTextLimit()
	{
		if (m_MessageEdit!=null)
		{
			int iTextLimit;
			if (jnkernel.jn_info_IsLongTextSupportedByMCU())
				iTextLimit = MAX_LONG_TEXT_LEN - 1;
			else
				iTextLimit = MAX_TEXT_LEN - 1;

			String strUserName = JoinNet.g_ControlPanel.GetUserName(MultipleQuestioners.GetMyID());
			// getBytes uses the platform default charset, so the byte counts depend on it.
			byte[] bytMyName = strUserName.getBytes();
			iTextLimit -= Math.min((bytMyName!=null?bytMyName.length:128), 128);
			int iCount = m_spUsers.getCount();
			int iMaxUserNamLen = 0;
			for (int i=0; i<iCount; i++)
			{
				UserNameId uni = (UserNameId )m_spUsers.getItemAtPosition(i);
				if (uni!=null && uni.m_iUserId>=0)
				{
					int iLen = uni.m_strUserName.length();
					if (iLen > 0)
					{
						byte[] bytUserName = uni.m_strUserName.getBytes();
						iLen = (bytUserName!=null?bytUserName.length:128);
					}
					else
						iLen = 128;
					iMaxUserNamLen = Math.max(iMaxUserNamLen, iLen);
				}
			}
			iMaxUserNamLen = Math.min(iMaxUserNamLen, 128);
			iTextLimit -= iMaxUserNamLen;
			
			// because the character number is only an estimation,
			// roughly add 5
			iTextLimit += 5;
			
			// up to 3 bytes per char
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(iTextLimit / 3);
			m_MessageEdit.setFilters(FilterArray);
		}
	}
}
