/*
 * Tracks who may send audio and video in a meeting using a fixed table of sender slots. Slot 0
 * holds the token holder, slot 1 the data sender, and slots 2 and up hold broadcasters, with a
 * parallel table of audio channels. NewTokenHolder and NewSender update the table as the kernel
 * reports changes. GetSenderID, ID2Sender, ID2AudioChannel and IsSender look users up in it,
 * mixing table entries with live kernel queries for the data sender. AllowQuestion and EndQuestion
 * issue kernel commands that promote or remove senders, gated by IsControllingMeeting.
 * IsControllingMeeting decides from kernel role checks and the meeting-control flag word whether
 * this user may perform a given function.
 */
package com.elvovel.joinnet;

import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNUtil;

public class MultipleQuestioners
{
	public static final int SRCS = 18; // Max # of senders: token holder, data sender, and 16 broadcasters.
	// g_iSender[0]...[1] is reserved for token holder and data sender
	// g_iSender[2...17] contains broadcasters' ID.
	protected static int [] g_iSender = {  -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	/**
	 * Parallel to g_iSender: slot i's broadcaster uses channel g_iAudioChan[i]; slots 0 and 1
	 * start on channels 0 and 1.
	 */
	protected static int [] g_iAudioChan = {  0, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	
	public static int GetMaxNumSenders()
	{
		int iNumSenders = g_iSender.length;
		// With an MCU in work mode 0, the broadcaster slots are capped by the smaller of the MCU's
		// audio and video channel limits, plus the two fixed slots. Example: 3 audio and 5 video
		// channels give min(18, 3 + 2) = 5 slots.
		if( jnkernel.jn_info_GetWorkMode() == 0 && JNCI.IsMCUConnected() )
		{
			// Limited by the participant audio/video channels of the MCU.
			iNumSenders = Math.min( iNumSenders, Math.max( Math.min( jnkernel.jn_info_MaxParticipantAudioChannel(), jnkernel.jn_info_MaxParticipantVideoChannel() ),0 ) + 2);
		}
		return iNumSenders;
	}

	public static int GetCurNumSenders()
	{
		int iNumSenders = GetMaxNumSenders();
		int i;
		// Returns one past the highest occupied slot within the current limit, so it stays
		// accurate only while broadcasters are packed without gaps. Example: slots {7, -1, 12, -1,
		// ...} give 3; an empty table gives 0.
		for( i = iNumSenders - 1; i >= 0; --i )
			if( g_iSender[i] >= 0 )
				break;
		return i + 1;
	}
	
	public static void NewTokenHolder( int iUserID )
	{
		int iNumSenders = GetMaxNumSenders();
		if( jnkernel.jn_info_IsTokenHolder() ) // I became the new token holder.
		{
			// Skip the current speakers.
			for( int i = 2; i < iNumSenders; ++i )
				if( g_iSender[i] >= 0 )
					jnkernel.jn_command_ParticipantVideoStopSpeaker( g_iSender[i] ); // Stop the current speaker.
		}
		else if( IsSender( -1 ) ) // Not the new token holder, but I am a sender.
		{
			// End my own question.
			EndQuestion( MultipleQuestioners.GetMyID() );
		}
		// Slot 0 then takes the new token holder; the audio channel table is left unchanged.
		JNUtil.memset( g_iSender, 1, -1, g_iSender.length - 1 );
		g_iSender[0] = iUserID;
	}

	public static void NewSender( int iUserID, boolean bDataSender, int iAudioChan )
	{
		try {
			if( iUserID >= 0 )
			{
				int iCurNumSenders = GetCurNumSenders();
				// A non-negative channel means the user sends audio; a negative one means the user
				// has stopped.
				if( iAudioChan >= 0 ) // A broadcaster
				{
					if( bDataSender )
					{
						// A token holder who is also the data sender is not stored twice. A
						// broadcaster promoted to data sender only has his speaker stopped here;
						// his broadcaster slot is not cleared.
						g_iSender[1] = iUserID != g_iSender[0] ? iUserID : -1;
						for( int i = 2; i < iCurNumSenders; ++i )
							if( iUserID == g_iSender[i] )
							{
								// The new data sender was a broadcaster. Stop his ability to broadcast.
								jnkernel.jn_command_ParticipantVideoStopSpeaker( iUserID );
								break;
							}
					}
					else
					{
						int i;
						for( i = 2; i < iCurNumSenders; ++i )
							if( iUserID == g_iSender[i] )
							{
								g_iAudioChan[i] = iAudioChan;
								return;
							}
						
						// A new broadcaster
						int iNumSenders = GetMaxNumSenders();
						// A new broadcaster takes the first free slot after the current ones, and
						// replaces the last slot when the table is full. Example: with 5 slots all
						// used, i is 5 and becomes 4.
						if( i >= iNumSenders )
							i = iNumSenders - 1;
						g_iSender[i] = iUserID;
						g_iAudioChan[i] = iAudioChan;
					}
				}
				else if( bDataSender )// Data Sender but not an audio sender
					g_iSender[1] = -1;
				else for( int i= 2; i < iCurNumSenders; ++i ) // Remove broadcaster.
				{
					if( iUserID >= 0 && iUserID == g_iSender[i] )
					{
						// Removal shifts later entries down one slot to keep the table packed.
						// Example: with 5 used slots, removing slot 3 moves slot 4 into 3 and sets
						// slot 4 to -1.
						System.arraycopy( g_iSender, i + 1, g_iSender, i, iCurNumSenders - i - 1 );
						System.arraycopy( g_iAudioChan, i + 1, g_iAudioChan, i, iCurNumSenders - i - 1 );
						g_iSender[iCurNumSenders - 1] = -1;
						break;
					}
				}
			}
		} catch (Exception e) {
			JNLog.ReportException( e, "MultipleQuestioners::NewSender()" );
		}
	}
	public static int GetSenderID( int n ) // n = 0 : token holder; n = 1 : data sender; n >= 2 : broadcasters
	{
		int iSenderID = -1;
		if( n == 0 )
			iSenderID = g_iSender[0];
		else if( n == 1 ) // Try data sender
		{
			// The data sender is read live from the kernel rather than from slot 1, and -1 is
			// returned when the data sender is the token holder.
			if( GetSenderID(0) != jnkernel.jn_info_GetDataSender() )
				iSenderID = jnkernel.jn_info_GetDataSender();
		}
		else if( n >= 2 && n < GetMaxNumSenders() )
			iSenderID = g_iSender[n];
		return iSenderID;
	}
	public static int GetMyID()
	{
		// Without an MCU connection, this user has no ID and -1 is returned.
		int iMyID = JNCI.IsMCUConnected() ? jnkernel.jn_info_GetSSRC() : -1;
		return iMyID;
	}

	public static int	ID2Sender( int iUserID )
	{
		int iSender = -1;
		if( iUserID < 0 )
			;
		else if( iUserID == GetSenderID(0) )
			iSender = 0;
		else if( iUserID == jnkernel.jn_info_GetDataSender() )
			iSender = 1;
		else 
		{
			int iNumSenders = GetCurNumSenders();
			for( iSender = 2; iSender < iNumSenders; ++iSender )
			{
				if( g_iSender[iSender] == iUserID )
					return iSender;
			}
			iSender = -1; // error
		}
		return iSender;
	}
	public static int ID2AudioChannel( int iUserID )
	{
		int iAudioChan = -1;
		if( iUserID >= 0 )
		{
			if( iUserID == GetSenderID(0) )
				iAudioChan = 0;
			else if( iUserID == jnkernel.jn_info_GetDataSender() )
				iAudioChan = 1;
			else
			{
				int iSenders = GetCurNumSenders();
				for( int i = 2; i < iSenders; ++i )
				{
					if( g_iSender[i] == iUserID )
						return g_iAudioChan[i];
				}
			}
		}
		return iAudioChan;
	}
	public static boolean	IsSender( int iUserID )
	{
		boolean bSender = false;
		// Without an MCU connection and outside work mode 2, nobody counts as a sender. A negative
		// ID means this user, and an unknown own ID gives false.
		if( JNCI.IsMCUConnected() || jnkernel.jn_info_GetWorkMode() == 2 )
		{
			if( iUserID < 0 )
				if( ( iUserID = GetMyID() ) < 0 )
					return bSender;
			if( iUserID == GetSenderID(0) || iUserID == jnkernel.jn_info_GetDataSender() )
				bSender = true;
			else
			{
				int iCurNumSenders = GetCurNumSenders();
				for( int i= 2; i < iCurNumSenders; ++i ) // Controller assigned a new broadcaster
				{
					if( iUserID == g_iSender[i] )
					{
						bSender = true; // Already assigned as a broadcaster.
						break;
					}
				}
			}
		}
		return bSender;
	}
	
	public static boolean AllowQuestion( int iUserID, boolean bDataSender )
	{
		boolean bResult = true;
		// Returns false when this user lacks Allow Question rights or the ID is negative. When the
		// user is already a sender, it returns true without sending a command.
		if( IsControllingMeeting( 4 ) && iUserID >= 0 )
		{
			if( iUserID == MultipleQuestioners.GetSenderID(0) || iUserID == jnkernel.jn_info_GetDataSender() ||
					( MultipleQuestioners.IsSender( iUserID ) && !bDataSender ) )
				; // Already a sender
			else
			{
				int iNumSenders = MultipleQuestioners.GetMaxNumSenders();
				int iCurNumSenders = MultipleQuestioners.GetCurNumSenders();
				// The user becomes the data sender when that is requested, when there are no
				// broadcaster slots, or when this user is the data sender; otherwise the user is
				// added as a broadcaster.
				if( bDataSender || iNumSenders <= 2 || jnkernel.jn_info_IsDataSender() )
				{
					// Before a new data sender is allowed, the current one is demoted to a
					// broadcaster. The last broadcaster is ended first if that slot is occupied.
					if( bDataSender && iNumSenders > 2 && MultipleQuestioners.g_iSender[1] >= 0 )
					{
						if( MultipleQuestioners.g_iSender[iNumSenders - 1] >= 0 )
							MultipleQuestioners.EndQuestion( MultipleQuestioners.g_iSender[iNumSenders - 1] );
						jnkernel.jn_command_ParticipantVideoAssignSpeaker(  MultipleQuestioners.g_iSender[1] );
						// Shifts slots 1 and up by one, staying inside the slot limit. Example: 5
						// slots with 4 used gives min(4, 4) - 1 = 3, copying slots 1 to 3 into
						// slots 2 to 4.
						int iShift = Math.min( iCurNumSenders, iNumSenders - 1 ) - 1;
						System.arraycopy( MultipleQuestioners.g_iSender, 1, MultipleQuestioners.g_iSender, 2, iShift );
						System.arraycopy( g_iAudioChan, 1, g_iAudioChan, 2, iShift );
					}
					jnkernel.jn_command_AllowQuestion( iUserID );
				}
				else // Assign as a broadcaster, stopping the last one if the channels are full
				{
						// When every slot is full, the last broadcaster is stopped to make room.
						if( iCurNumSenders >= iNumSenders )
							jnkernel.jn_command_ParticipantVideoStopSpeaker( g_iSender[iCurNumSenders - 1] );
						jnkernel.jn_command_SkipQuestion( iUserID );
						jnkernel.jn_command_ParticipantVideoAssignSpeaker( iUserID );
				}
			}
		}
		else
			bResult = false;
		return bResult;
	}
	public static void EndQuestion( int iUserID )
	{
		// The token holder can never be ended here. Other senders can be ended by whoever controls
		// Allow Question, or by the user himself.
		if( iUserID >= 0 && IsSender( iUserID ) && iUserID != GetSenderID( 0 ) ) // If the the user is a sender
			if( IsControllingMeeting( 4 ) || iUserID == GetMyID() )
			{
				if( iUserID == jnkernel.jn_info_GetDataSender() )
				{
					// Stop the data sender first.
					jnkernel.jn_command_EndQuestion();
					// A negative channel with bDataSender clears slot 1; with bDataSender false it
					// removes the user from the broadcaster slots.
					NewSender( iUserID, true, -1 );
				}
				else {
					jnkernel.jn_command_ParticipantVideoStopSpeaker( iUserID );
					NewSender( iUserID, false, -1 );
				}
			}
	}

	public static boolean IsControllingMeeting( int iFunction )
	{
		boolean bResult = true;
		jnkernel.jn_info_GetMeetingControl();
		switch( iFunction )
		{
			// Each case uses the same rule. If the MCU does not support meeting control, or the
			// function's bit is clear in the flag word, a default role decides; otherwise only the
			// assigned controller may act. Example: flags 20 (16+4) delegate function 4 to the
			// controller, while 20 & 8 = 0 leaves Poll to the default role.
			case 1:
				if (jnkernel.jn_info_IsAssistant() 
						|| (jnkernel.jn_info_IsTokenHolderAcceptUninvitedGuest() && jnkernel.jn_info_IsTokenHolder()))
					bResult = true;
				else if( !jnkernel.jn_info_IsMeetingControlSupportedByMCU() || (jnkernel.jn_info_GetMeetingControl() & iFunction) == 0)
					bResult = jnkernel.jn_info_IsTokenOwner();
				else // Function delegated to the assigned controller
					bResult = jnkernel.jn_info_IsController();
				break;
			case 2:
			case 32:
				if (jnkernel.jn_info_IsAssistant())
					bResult = true;
				else if (!jnkernel.jn_info_IsMeetingControlSupportedByMCU() || (jnkernel.jn_info_GetMeetingControl() & iFunction) == 0)
					bResult = jnkernel.jn_info_IsTokenOwner();
				else // Function delegated to the assigned controller
					bResult = jnkernel.jn_info_IsController();
				break;
			case 4: // Allow Question
			case 16: // JoinNet sync
			case 64: // Sync Tab
			case 128:
				if (!jnkernel.jn_info_IsMeetingControlSupportedByMCU() || (jnkernel.jn_info_GetMeetingControl() & iFunction) == 0)
					bResult = jnkernel.jn_info_IsTokenHolder();
				else // Function delegated to the assigned controller
					bResult = jnkernel.jn_info_IsController();
				break;
			case 8: // Poll
				if (!jnkernel.jn_info_IsMeetingControlSupportedByMCU() || (jnkernel.jn_info_GetMeetingControl() & iFunction) == 0)
					bResult = jnkernel.jn_info_IsTokenHolderPollSupportedByMCU() ? jnkernel.jn_info_IsTokenHolder()
							: jnkernel.jn_info_IsTokenOwner();
				else // Function delegated to the assigned controller
					bResult = jnkernel.jn_info_IsController();
				break;
			// Function values not listed are never granted.
			default:
				bResult = false;
		}
		return bResult;
	}
}
