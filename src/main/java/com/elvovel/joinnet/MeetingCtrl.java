/*
 * Shows a dialog where the token holder picks a meeting controller and sets four meeting-control
 * bits. It also sends both choices to the kernel when OK is pressed. CreateDialog loads the
 * current controller and control flags from the kernel into static fields, then wires the checkbox
 * and button listeners. UpdateStatus rebuilds the controller spinner and checkboxes from those
 * static fields, both at creation and whenever the assign checkbox is toggled. The OK handler
 * reads the widgets back, sends the chosen controller, and merges the checkbox states into the
 * saved flag word. Every way the dialog is left resets m_iControllerID so that the next dialog
 * reloads from the kernel.
 */
package com.elvovel.joinnet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNUI.JNUtil;

public class MeetingCtrl
{
	/**
	 * Static, so these values are shared by every MeetingCtrl instance and persist between
	 * dialogs; m_iControllerID of -1 marks them as not yet loaded from the kernel.
	 */
	static boolean m_bAssignController;
	static int m_iControllerID = -1; // Controller ID
	public static int m_iFlagPreference; // Preference flag.
	AlertDialog	m_Dialog;
	int[] m_iButtonId =  // Button Ids
	{ 
		R.id.AllowQuestion, 
		R.id.Poll,
		R.id.Sync,
		R.id.SyncTab,
	};
	/**
	 * Parallel to m_iButtonId: entry i is the bit that checkbox m_iButtonId[i] sets or clears, and
	 * these are the same values IsControllingMeeting tests.
	 */
	int[] m_iFlag =  // Each bit is assigned to represent a specific meeting control flag.
	{ 
		4,  // Allow Question
		8,  // Poll
		16,  // JoinNet sync
		64,  // Sync Tab
	};

	public static MeetingCtrl Create( Context context )
	{
		MeetingCtrl mc = new MeetingCtrl();
		mc.CreateDialog( context );
		return mc;
	}
	
	Dialog CreateDialog( Context context )
	{
		m_Dialog = JNUtil.CreateDialog( context, 
				R.layout.controller, android.R.string.ok,
				new DialogInterface.OnClickListener()
				{
				    public void onClick( DialogInterface dialog, int which ) 
				    {
				    	// Cleared on every exit so the next CreateDialog reads the controller and
				    	// flags from the kernel again instead of reusing the static copies.
				    	m_iControllerID = -1;
				    	// Only the token holder's OK sends anything; for other users, OK just
				    	// closes the dialog.
				    	if( jnkernel.jn_info_IsTokenHolder() )
				    	{
				    		CheckBox AssignController = (CheckBox)((Dialog)dialog).findViewById( R.id.AssignController );
				    		m_bAssignController= AssignController.isChecked();
				    		if( m_bAssignController )
				    		{
						    	Spinner spinner = (Spinner)((Dialog)dialog).findViewById( R.id.Controller );
						    	if( spinner != null )
						    	{
						    		UserNameId uni = (UserNameId)spinner.getSelectedItem();
						    		if( uni != null )
						    		{
						    			jnkernel.jn_command_SetController( uni.m_iUserId );
						    		}
						    	}
				    		}
				    		else
				    		{
				    				// Unchecking the assign box sends -1, which removes any
				    				// assigned controller.
				    				jnkernel.jn_command_SetController( -1 );
				    		}
				    		
				    		// Starts from the loaded flag word so that bits without a checkbox are
				    		// kept. Example: preference 133 (128+4+1), with Allow Question
				    		// unchecked and Poll checked, gives 133 & ~4 = 129, then 129 | 8 =
				    		// 137.
				    		int iControlFlag = m_iFlagPreference;
				    		for( int i = 0; i < m_iButtonId.length; ++i )
				    		{
				    			// According to the status of those checkboxes, calculate the complete control flag.
				    			CheckBox FuncCheckBox = (CheckBox)((Dialog)dialog).findViewById( m_iButtonId[i] );
				    			if( FuncCheckBox != null )
				    			{
					    			if( FuncCheckBox.isChecked() )
					    				iControlFlag |= m_iFlag[i];
					    			else
					    				iControlFlag &= ~m_iFlag[i];
				    			}
				    		}

				    		jnkernel.jn_command_SetControlFlag( iControlFlag );
				    	}
				    }
				},
				0, 
				null, 
				android.R.string.cancel,
				new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which ) 
					{
						m_iControllerID = -1;
					}
				});

		if( m_Dialog != null )
		{
			m_Dialog.setCancelable( true );
			m_Dialog.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						m_iControllerID = -1;
					}
				});
			m_Dialog.setCanceledOnTouchOutside( false );

			// Kernel values are read only when nothing is recorded. If the kernel reports no
			// controller, the ID stays -1 and assignment starts unchecked.
			if( m_iControllerID < 0 ) // Have not recorded the controller... 
			{
				m_iControllerID = jnkernel.jn_info_GetController();
				m_bAssignController = (m_iControllerID >= 0);
				m_iFlagPreference = jnkernel.jn_info_GetMeetingControl();
			}
			CheckBox AssignController = (CheckBox) m_Dialog.findViewById( R.id.AssignController );
			if( AssignController != null )
			{
				// Only the token holder can change it.
				AssignController.setClickable( jnkernel.jn_info_IsTokenHolder() );
				AssignController.setChecked( m_bAssignController );
				AssignController.setOnCheckedChangeListener(
						new CompoundButton.OnCheckedChangeListener()
						{
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
							{
								m_bAssignController = isChecked;
								UpdateStatus();
							}
						});
			}

			UpdateStatus();
		}
		return m_Dialog;
	}
	
	void UpdateStatus()
	{
		if( m_Dialog != null)
		{
			Spinner spinner = (Spinner)m_Dialog.findViewById( R.id.Controller );
			if( spinner != null )
			{
				boolean bTokenHolder = jnkernel.jn_info_IsTokenHolder();
				// The spinner can be used only while assignment is on and this user holds the
				// token.
				spinner.setClickable( m_bAssignController && bTokenHolder );
				// With assignment off, the candidate list is emptied, so OK has no user to pick
				// from.
				if( !m_bAssignController )
				{
					@SuppressWarnings("unchecked")
					ArrayAdapter< UserNameId > adapter = (ArrayAdapter< UserNameId >)spinner.getAdapter();
					if( adapter != null )
					{
						adapter.clear();
						spinner.setAdapter( adapter );
					}
				}
				else
				{
					// The checkboxes are refreshed from the preference only in the assigning
					// branch; they are clickable only for the token holder.
					int iControlFlag = m_iFlagPreference;
		    		for( int i = 0; i < m_iButtonId.length; ++i )
		    		{
		    			// Set the checkboxes according to the preferred control flag.
		    			CheckBox FuncCheckBox = (CheckBox)m_Dialog.findViewById( m_iButtonId[i] );
		    			if( FuncCheckBox != null )
		    			{
		    				FuncCheckBox.setChecked( (m_iFlag[i] & iControlFlag) != 0 );
		    				FuncCheckBox.setClickable( bTokenHolder );
		    			}
		    		}

					// Update the list of user candidate
					ArrayAdapter< UserNameId > adapter = new ArrayAdapter< UserNameId >( 
							m_Dialog.getContext(),
							android.R.layout.simple_spinner_item );
					adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
					// Called with null first to get the user count, then again with an array of
					// that size; the second call's return value is used as the real count.
					int iUsers = JoinNet.g_ControlPanel.GetAllUsers( null );
					if( iUsers > 0 )
					{
						int iController = jnkernel.jn_info_GetController();
						int[] iUserId = new int[ iUsers ];
						iUsers = JoinNet.g_ControlPanel.GetAllUsers( iUserId );
						// The current controller is preselected if it is in the list. Otherwise
						// the first candidate that is not this user (GetMyID) is chosen.
						int iSelection = -1;
						for( int i = 0; i < iUsers; ++i )
						{
							if( jnkernel.jn_info_IsUserSupportMeetingControl( iUserId[i] ) )
							{
								UserNameId uni = new UserNameId();
								uni.m_iUserId = iUserId[i];
								uni.m_strUserName = JoinNet.g_ControlPanel.GetUserName( iUserId[i] );
								adapter.add( uni );
								// The index comes from the adapter, not from iUserId, because
								// users without meeting-control support are skipped.
								if( iUserId[i] == iController )
									iSelection = adapter.getCount() - 1;
							}
						}
						// Default selection
						if( iSelection < 0 )
							for( int i = 0; i < adapter.getCount(); ++i )
							{
								UserNameId uni = adapter.getItem( i );
								if( uni.m_iUserId != MultipleQuestioners.GetMyID() )
								{
									iSelection = i;
									break;
								}
							}
						// Only reached when at least one user exists; otherwise the spinner keeps
						// its previous adapter.
						spinner.setAdapter( adapter );
						spinner.setSelection( iSelection );
					}
				}
			}
		}
	}
}
