/*
 * Shows a password prompt from a background thread and blocks that thread until the prompt closes.
 * DoModal sets up OK and Cancel buttons, posts this object to the UI thread and waits on
 * m_CloseEvent. On the UI thread, run adds the password layout to the builder, lets the base class
 * build the dialog, and makes Enter act like OK. The password is read into m_strPassword only on
 * the OK path.
 */
package com.elvovel.joinnet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNUI.Event;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNMessageBox;
import com.elvovel.joinnet.JNUI.JNUtil;

public class GetPasswordDlg extends JNMessageBox.UIRunnable
{
	public String						m_strPassword;
	
	public GetPasswordDlg()
	{
		super();
	}
	
	@Override
	public void run()
	{
		View							v;
		
		// The view is set on the builder before super.run, so it is part of the dialog built from
		// that builder.
		v = LayoutInflater.from(JNUtil.m_Activity).inflate(R.layout.get_password, null);
		if (v != null)
			m_AlertDlgBuilder.setView(v);
		
		super.run();
		
		if (m_Dialog != null)
		{
			m_Dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface DialogInterface, int KeyCode, KeyEvent Event)
				{
					// Enter, on key release and only when an OK handler exists, does what the OK
					// button does: it records the OK id, reads the password, signals the close
					// event and dismisses the dialog. Returning false lets the key be handled
					// normally as well.
					if ((KeyCode == KeyEvent.KEYCODE_ENTER) && (Event.getAction() == KeyEvent.ACTION_UP) && (m_PositiveClickListener != null))
					{
						m_iClickResult = m_iPositiveTextId;
						m_PositiveClickListener.onClick(m_Dialog, m_iPositiveTextId);
						
						if (m_CloseEvent != null)
							m_CloseEvent.SetEvent();
						
						if (m_Dialog != null)
							m_Dialog.dismiss();
					}
					
					return false;
				}
				
			});
		}
	}
	
	/**
	 * Returns the id of the button that closed the dialog. Without a JoinNet instance it returns
	 * the cancel id without showing anything. m_strPassword stays unset unless OK or Enter was
	 * used.
	 */
	public int DoModal()
	{
		if (JoinNet.m_JoinNet != null)
		{
			m_iPositiveTextId = android.R.string.ok;
			
			m_PositiveClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface DialogInterface, int iCommand)
				{
					EditText					edPassword;
					
					edPassword = (EditText)m_Dialog.findViewById(R.id.Password);
					if (edPassword != null)
						m_strPassword = edPassword.getText().toString();
				}
			};
			
			m_iNeutralTextId = 0;
			m_NeutralClickListener = null;

			m_iNegativeTextId = android.R.string.cancel;
			m_NegativeClickListener = null;

			m_bCancelable = true;
			m_CancelListener = null;
			
			m_AlertDlgBuilder = new AlertDialog.Builder(JoinNet.m_JoinNet);
			m_CloseEvent = new Event();
			JoinNet.m_JoinNet.runOnUiThread(this);
			
			try
			{
				m_CloseEvent.WaitEvent();
			}
			catch (Exception e)
			{
				JNLog.ReportException(e, "JNMessageBox::Block()");
			}
			
			return m_iClickResult;
		}
		return android.R.string.cancel;
	}
}
