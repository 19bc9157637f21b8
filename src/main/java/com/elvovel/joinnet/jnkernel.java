/*
 * Wraps the query calls of JNinfo and the command calls of JNcmd in static jn_info_ and
 * jn_command_ methods, and adds a few packet-header byte readers and constant tables. Info methods
 * turn JNinfo's int results into booleans with a non-zero test, and command methods turn boolean
 * arguments into 1 or 0 before forwarding; int return codes pass through unchanged. Values
 * returned by reference travel in caller-supplied single-element arrays, so each such array needs
 * at least one slot. None of the methods store anything between calls; each call goes straight to
 * JNinfo or JNcmd, so any required call order is theirs.
 */
package com.elvovel.joinnet;

import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.plugin.GUID;

//===========================================================================
//=============== kernel
//===========================================================================
public class jnkernel extends JNcallback{
     
	/**
	 * NORMAL, PLAYBACK and PLAYER take 0 to 2 and DOWNLOAD and UPLOAD continue at 3 and 4, so all
	 * five values are distinct and can share one int without collision.
	 */
	public static final int NORMAL =0;
	public static final int PLAYBACK =1;
	public static final int PLAYER =2;

	public static final int DOWNLOAD = 3;
	public static final int UPLOAD = 4;

	/**
	 * Event codes run 0 to 6 with no gaps, so a code can index a seven-entry table directly.
	 */
	public static final int EVENT_COMMAND_INITINFO = 0;
	public static final int EVENT_PLAYER_INIT = 1;
	public static final int EVENT_PLAYBACK_RESTART = 2;
	public static final int EVENT_QUIT_SESSION = 3;
	public static final int EVENT_SESSION_END = 4;
	public static final int EVENT_SELF_QUIT = 5;
	public static final int EVENT_END_OF_RECORDINGFILE = 6;
	
	public static final int MAX_USER = 5000;
	public static final int MAX_USERNAME = 128;
	public static final int MAX_PASSWORD = 28;

	/**
	 * Each controller flag is a single distinct bit within the low byte, so a set of them combines
	 * with OR; for example ACCEPT_GUEST | POLL | SYNC gives 0x01 + 0x08 + 0x10 = 0x19, and a flag
	 * is tested with a bitwise AND.
	 */
	public static final int CONTROLLER_ACCEPT_GUEST = 0x01;
	public static final int CONTROLLER_END_MEETING = 0x02;
	public static final int CONTROLLER_QUESTION_CONTROL = 0x04;
	public static final int CONTROLLER_POLL = 0x08;
	public static final int CONTROLLER_SYNC = 0x10;
	public static final int CONTROLLER_RETRIEVE_TOKEN = 0x20;
	public static final int CONTROLLER_SYNC_TAB = 0x40;
	public static final int CONTROLLER_SYNC_FULLSCREEN = 0x80;

	//   This section specifies the limitation of the data channel (plug-in channel)

	public static final int MAX_PLUGIN_CHANNEL_DATA_SIZE = 64 * 1024; 
	/**
	 * Control-channel payloads are limited to 8 * 1024 = 8192 bytes, against 65536 bytes for the
	 * ordinary plug-in data channel.
	 */
	public static final int MAX_PLUGIN_CONTROL_DATA_SIZE = 8 * 1024;


	//    Plug-in channel property names, see jn_info_GetPlugInChannelProperty

	public static final int 	PLUG_IN_PROP_GUID = 1;
	//    Returned as 16 bytes: Data1 (4 bytes), Data2 (2 bytes), Data3 (2 bytes), Data4 (8 bytes).

	public static final int 	PLUG_IN_PROP_ACTIVE = 2;
	
	/**
	 * Only PLUG_IN_PROP_GUID takes a separate path in jn_info_GetPlugInChannelProperty; this id
	 * and the ones after it are passed to JNinfo unchanged, together with the caller's buffers.
	 */
	public static final int 	PLUG_IN_PROP_TYPE = 3;
	
	public static final int 	PLUG_IN_PROP_RECORDING = 4;
	
	public static final int 	PLUG_IN_PROP_OWNER_SSRC = 5;
	
	public static final int 	PLUG_IN_PROP_STATIC_DATA_SIZE = 6;
	
	public static final int 	PLUG_IN_PROP_STATIC_DATA = 7;
	
	public static final int 	PLUG_IN_PROP_RECV_PRIO = 8;
	
	public static final int 	PLUG_IN_PROP_SENDING_WAIT_TIME = 9;
	
	public static final int 	PLUG_IN_PROP_DATA_RATE = 10;

	
	/**
	 * UNKNOWN is 0, so an int field that is never assigned reads as the unknown status.
	 */
	public static final int VIDEO_SENDING_STATUS_UNKNOWN = 0;
	public static final int VIDEO_SENDING_STATUS_RESUMED = 1;
	public static final int VIDEO_SENDING_STATUS_PAUSED = 2;

	//------- recording status
	public static final int       RECORDING_STATUS_NORECORDING = 0;
	/**
	 * NORECORDING is 0, so a zero-initialised recording status reads as not recording.
	 */
	public static final int       RECORDING_STATUS_RESUMED     = 1;
	public static final int       RECORDING_STATUS_PAUSED      = 2;


	// Big-endian timestamp stored in bytes 5..8 of the packet
    public static int jn_read_timestamp( byte [] buf )
	{
		// Each byte is masked with 0xFF before shifting so that its sign bit does not spread into
		// the higher bits; for example bytes 5..8 of 0x01, 0x02, 0x03, 0x04 give 0x01020304. The
		// result is negative whenever byte 5 is 0x80 or above, and buf must hold at least 9 bytes
		// or the read throws ArrayIndexOutOfBoundsException.
		int timestamp = 0 ;
		timestamp |= buf[8] & (int) 0xFF ;
		timestamp |= (int) ( buf[7] & (int) 0xff ) << 8 ;
		timestamp |= (int) ( buf[6] & (int) 0xff ) << 16 ;
		timestamp |= (int) ( buf[5] & (int) 0xff ) << 24 ;

		return timestamp ;
	}
    
	// Big-endian timestamp assembled from bytes 9, 10, 13 and 14 of the packet
    public static int jn_read_timestamp2( byte [] buf )
	{
		// Bytes 9 and 10 form the high half and bytes 13 and 14 the low half, while bytes 11 and
		// 12 are skipped; for example 0xAA, 0xBB, x, x, 0xCC, 0xDD gives 0xAABBCCDD. buf needs at
		// least 15 bytes.
		int timestamp = 0 ;
		timestamp |= buf[14] & (int) 0xFF ;
		timestamp |= (int) ( buf[13] & (int) 0xff ) << 8 ;
		timestamp |= (int) ( buf[10] & (int) 0xff ) << 16 ;
		timestamp |= (int) ( buf[9] & (int) 0xff ) << 24 ;

		return timestamp ;
	}
    
    
	// Big-endian packet number stored in bytes 3..4 of the packet
	public static short jn_read_packetno( byte [] buf )
	{
		// The compound |= on a short narrows the int result back to 16 bits without an explicit
		// cast. Bytes 3..4 of 0x12, 0x34 give 0x1234, but 0xFF, 0xFF give -1, so a caller wanting
		// 0..65535 must mask the result with 0xFFFF. buf needs at least 5 bytes.
		short packetno = 0 ;
		packetno |= buf[4] & (int) 0xff ;
		packetno |= (short) ( buf[3] & (int) 0xff ) << 8 ;
		return packetno ;
	}
    
	
	//===========================================================================
	//=============== info
	//===========================================================================
    public static int jn_info_GetPacketHeaderSize( )
	{
		return JNinfo.GetPacketHeaderSize( );
	}
	
    /**
     * As in every boolean query here, any non-zero int from JNinfo counts as true and only 0
     * counts as false.
     */
    public static boolean jn_info_IsConnected(  )
	{
		return JNinfo.IsConnected( )!=0;
	}
	
	public static int jn_info_PollMakeRecordingMode(){ return JNinfo.PollMakeRecordingMode();}
	
    public static int jn_info_GetWorkMode( )
	{
		return JNinfo.GetWorkMode( );
	}
	
    public static int jn_info_GetSSRC( )
	{
		return JNinfo.GetSSRC( );
	}
    
    /**
     * Unlike the no-argument overload, which asks JNinfo for this session's own SSRC, this
     * overload asks JNinfo to parse the SSRC out of the given packet buffer.
     */
    public static int jn_info_GetSSRC( byte [] buf )
	{
		return JNinfo.ParseSSRC( buf );
	}
	
    public static int jn_info_GetDataSender(  )
	{
		return JNinfo.GetDataSender( );
	}
	
    public static int jn_info_MaxParticipantVideoChannel(  )
	{
		return JNinfo.MaxParticipantVideoChannel( );
	}
    
    public static int jn_info_MaxParticipantAudioChannel(  )
	{
		return JNinfo.MaxParticipantAudioChannel( );
	}
	
    public static boolean jn_info_IsWizard( )
	{
		return JNinfo.IsWizard( )!=0;
	}
	
	/**
	 * Holds the index layout for statistics slots. Small per-item indices fill 0 to 11 with no
	 * duplicates, and per-participant ranges start at the BASE values. PLUGIN_RECV_RATE_BASE of
	 * 104 plus MAX_PLUG_IN_CHANNEL of 8 reaches 112, which equals both PLUGIN_SEND_RATE_INDEX and
	 * MAX_BASIC_INDEX.
	 */
	public static class CStatistics 
	{
		public  static final int VIDEO_LOSS_RATE_BASE = 32;
		public  static final int AUDIO_LOSS_RATE_BASE = 68;
		public  static final int VIDEO_RAW_RATE_BASE = 12;
		public  static final int AUDIO_RAW_RATE_BASE = 13;
		public  static final int VIDEO_RECV_RATE_BASE = 14;
		public  static final int AUDIO_RECV_RATE_BASE = 50;
		public  static final int AUDIO_JITTER_RATE_BASE = 86;
		protected static final int MAX_PARTICIPANT_VIDEO = 16;
		protected static final int MAX_PARTICIPANT_AUDIO = 16;

		protected static final int MAX_PLUG_IN_CHANNEL = 8;
		public  static final int PLUGIN_SEND_RATE_INDEX = 112;
		public  static final int PLUGIN_RECV_RATE_BASE = 104;
		/**
		 * Unlike its neighbours this field is not final, so any code may reassign it at run time
		 * and every reader sees the new value.
		 */
		public  static int MAX_BASIC_INDEX = 112; 
		public  static final int CAPTURE_RATE_INDEX = 0; 
		public  static final int PUSH_RATE_INDEX = 1; 
		public  static final int RECV_RATE_INDEX =3;
		public  static final int ENC_RATE_INDEX = 2;
		public  static final int LOSS_RATE_V_INDEX = 4;
		public  static final int LOSS_RATE_A_INDEX = 5;
		public  static final int JITTER_A_INDEX = 6;
		public  static final int ENC_BITRATE_INDEX = 7;
		public  static final int SEND_BITRATE_INDEX = 8;
		public  static final int RECV_BITRATE_INDEX = 9;
		public  static final int BAD_CONNECT_INDEX = 10;
		public  static final int RECV_BITRATE_A_INDEX = 11;


		/**
		 * Writes 0 into value[0] and tick[0] for every index, including indices outside the
		 * constants above; both arrays need at least one element.
		 */
		public void retrieve_stat( int index, int [] value, int[] tick )    
		{
			value[0] = 0 ;
			tick[0] = 0 ;
		}

	}

	/**
	 * Builds a fresh CStatistics on each call and queries nothing, so every value read through it
	 * comes back as 0.
	 */
	public static CStatistics jn_info_GetStatistics( )
	{
		CStatistics Stat = new CStatistics( );
		return Stat;
	}
		 

    public static boolean jn_info_IsTokenHolder( )
	{
		return JNinfo.IsTokenHolder( )!=0;
	}
	
    public static boolean jn_info_IsDataSender( )
	{
		return JNinfo.IsDataSender( )!=0;
	}
	
    public static boolean jn_info_IsQuitSession( )
	{
		return JNinfo.IsQuitSession( )!=0;
	}
	
    public static boolean jn_info_AmIWebCastingNormalUser( )
	{
		return JNinfo.AmIWebCastingNormalUser( )!=0;
	}
	
    public static boolean jn_info_IsSlideSending( )
	{
		return JNinfo.IsSlideSending( )!=0;
	}
	
    public static int jn_info_GetMTUSize( )
	{
		return JNinfo.GetMTUSize( );
	}
	
    public static int jn_info_Get_targetrate( )
	{
		return JNinfo.GetTargetRate( );
	}
	
    public static int jn_info_GetMaxBandwidth( )
	{
		return JNinfo.GetMaxBandwidth( );
	}
	
    public static boolean jn_info_IsTokenOwner( )
	{
		return JNinfo.IsTokenOwner( )!=0;
	}
	
    public static boolean jn_info_IsIdleMode( )
	{
		return JNinfo.IsIdleMode( )!=0;
	}
	
    public static int jn_info_GetVideoSendingStatus( int ssrc )
	{
		return JNinfo.GetVideoSendingStatus( ssrc );
	}
	
    public static boolean jn_info_IsTokenHolderPollSupportedByMCU( )
	{
		return JNinfo.IsTokenHolderPollSupportedByMCU( )!=0;
	}
	
    public static boolean jn_info_HasQuestionRequest( )
	{
		return JNinfo.HasQuestionRequest( )!=0;
	}
	
    public static boolean jn_info_IsBanUserIDSupportedByMCU( )
	{
		return JNinfo.IsBanUserIDSupportedByMCU( )!=0;
	}
	
    public static boolean jn_info_IsWebOffice( )
	{
		return JNinfo.IsWebOffice( )!=0;
	}
	
    public static boolean jn_info_IsConnecting( )
	{
		return JNinfo.IsConnecting( )!=0;
	}
	
    public static boolean jn_info_IsServerIPLegal( )
	{
		return JNinfo.IsServerIPLegal( )!=0;
	}
	
    /**
     * JNinfo fills the array with the password, and a non-zero return from JNinfo becomes true.
     */
    public static boolean jn_info_GetDefaultPassword( String [] szDefaultPassword )
	{
		return JNinfo.GetDefaultPassword( szDefaultPassword )!=0;
	}
	
    public static boolean jn_info_IsInvitedGuest( )
	{
		return JNinfo.IsInvitedGuest( )!=0;
	}
	
    public static boolean jn_info_IsAuthRelayAvailable( )
	{
		return JNinfo.IsAuthRelayAvailable( )!=0;
	}
    
    
    public static boolean jn_info_IsMeetingSpecified( )
	{
		return JNinfo.IsMeetingSpecified( )!=0;
	}
	
    public static boolean jn_info_IsEClassroom(  )
	{
		return JNinfo.IsEClassroom( )!=0;
	}
	
    public static boolean jn_info_IsWebCasting(  )
	{
		return JNinfo.IsWebCasting( )!=0;
	}
	
    public static boolean jn_info_IsThirdParty(  )
	{
		return JNinfo.IsThirdParty( )!=0;
	}
	
    public static boolean jn_info_joinnet_token_holder_video( )
	{
		return JNinfo.JoinnetTokenHolderVideo( )!=0;
	}
	
    /**
     * is_audio is passed as 1 or 0 so JNinfo can pick between the audio and video preference
     * lists; count and codec are filled by JNinfo, and nothing is returned.
     */
    public static void jn_info_av_preference( boolean is_audio, int[] count, int[] codec )
	{
		JNinfo.AvPreference( is_audio?1:0, count, codec );
	}
	
    public static boolean jn_info_IsAllQuestionerMeeting( )
	{
		return JNinfo.IsAllQuestionerMeeting( )!=0;
	}
	
    public static boolean jn_info_IsTokenHolderAcceptUninvitedGuest( )
	{
		return JNinfo.TokenHolderAcceptUninvitedGuest( )!=0;
	}
	
    public static int jn_info_GetRecordingStatus( )
	{
		return JNinfo.GetRecordingStatus( );
	}
	
	public static boolean jn_info_IsPauseRecordingSupportedByMCU(){ return JNinfo.IsPauseRecordingSupportedByMCU()!=0;}
	
	
	
	
	
    /**
     * Returns JNinfo's raw code and updates bReady[0] only when that code is 0. On any other code
     * the caller's earlier value in bReady[0] stays in place, so the flag should be read only
     * after checking for 0.
     */
    public static int jn_info_IsSlideReady( int iSlideIndex, boolean [] bReady )
	{
		int[] iReady = new int [1] ;
		int iRet = JNinfo.IsSlideReady( iSlideIndex, iReady );
		
		if( iRet == 0 )
			bReady[0] = iReady[0]==0?false:true ;
		
		return iRet ;

	}

    /**
     * The boolean result reports whether the lookup succeeded, not whether the slide is deleted;
     * the deleted state goes into bDeleted[0]. For example, JNinfo returning 0 with a flag of 0
     * gives true and bDeleted[0] == false, while a non-zero code gives false and leaves
     * bDeleted[0] untouched.
     */
    public static boolean jn_info_IsSlideDeleted( int iSlideIndex, boolean [] bDeleted )
	{
		boolean bRet = false ;
		int[] iDeleted = new int[1] ;
		
		int iRet = JNinfo.IsSlideDeleted( iSlideIndex, iDeleted );
		if( iRet == 0 )
		{
			bDeleted[0] = iDeleted[0]==0?false:true ;			
			bRet = true ;
		}
		return bRet ;
	}
	
    public static int jn_info_GetSlideGroup( int iSlideIndex, String [] szGroup, int [] psource, int [] pgroup_index, int [] pgroup_total )
	{
		return JNinfo.GetSlideGroup( iSlideIndex, szGroup, psource, pgroup_index, pgroup_total );
	}	
	

    public static int jn_info_GetSlideOwnerName( int iSlideIndex, String [] szOwnerName )
	{
		return JNinfo.GetSlideOwnerName( iSlideIndex, szOwnerName );
	}	
	
    public static boolean jn_info_IsThisSlideActive( int iSlideIndex )
	{
		return JNinfo.IsThisSlideActive(iSlideIndex)!=0;
	}
	
    public static void jn_info_joinnet_restriction( int [] disable_upload_file, int [] disable_save_slide )
	{
		JNinfo.JoinnetRestriction( disable_upload_file, disable_save_slide );
	}
	
    public static boolean jn_info_IsEDUSystem( )
	{
		return JNinfo.IsEDUSystem( )!=0;
	}
	
    public static boolean jn_info_IsSlideRecving( )
	{
		return JNinfo.IsSlideRecving( )!=0;
	}
	
    public static int jn_info_GetSlidePath( int iSlideIndex, String[] szPath )
	{
		return JNinfo.GetSlidePath(iSlideIndex,szPath );
	}
	
    public static int jn_info_GetDownloadSlideIndex( )
	{
		return JNinfo.GetDownloadSlideIndex( );
	}
	
    public static boolean jn_info_IsNewMarkTypeSupportedByMCU( )
	{
		return JNinfo.IsNewMarkTypeSupportedByMCU( )!=0;
	}
	
    /**
     * Both a failed lookup (a non-zero code) and a successful lookup with the flag at 0 give
     * false; iEnable is read only after a 0 code.
     */
    public static boolean jn_info_CanDeleteSlide( int slideindex, int ssrc )
	{
		int[] iEnable = new int[1] ;
		int iRes = JNinfo.CanDeleteSlide(slideindex, ssrc, iEnable );
		return iRes==0?iEnable[0]!=0:false;

	}

    public static boolean jn_info_CanUndoMark( int slideindex, int userssrc )
	{
		int [] iCanUndo = new int[1] ;

		// Because && short-circuits, iCanUndo[0] is read only after JNinfo returns 0, so a failed
		// call always gives false. The two methods below follow the same pattern.
		return ( JNinfo.CanUndoMark( slideindex, userssrc, iCanUndo )==0 && iCanUndo[0] !=0 );
	}
	
    public static boolean jn_info_CanGlobalUndoMark( int slideindex, int userssrc )
	{
		int [] iCanUndo = new int[1] ;
		return ( JNinfo.CanGlobalUndoMark( slideindex, userssrc, iCanUndo )==0 && iCanUndo[0] !=0 );
	}
	
    public static boolean jn_info_CanClearAllMark( int slideindex, int userssrc )
	{
		int [] iCanClearAll = new int[1] ;
		return ( JNinfo.CanClearAllMark( slideindex, userssrc, iCanClearAll )==0 && iCanClearAll[0] !=0 );
	}
	
    public static boolean jn_info_IsPlugInSupportedByMCU(	 )
	{
		return JNinfo.IsPlugInSupportedByMCU( )!=0;
	}
	
    /**
     * Returns false when JNinfo returns 0, so 0 means failure here, the opposite of the slide
     * queries above. For the GUID property, JNinfo hands back the four GUID parts separately, and
     * this method packs them into pvar at offsets 0, 4, 6 and 8 to form the 16-byte layout noted
     * beside PLUG_IN_PROP_GUID. In that branch pparam and plen are not touched and pvar needs at
     * least 16 bytes.
     */
    public static boolean jn_info_GetPlugInChannelProperty( int channel, int name, byte[] pparam, byte[] pvar, int[] plen )
	{
		boolean bRet = true ;
		
		if( name == PLUG_IN_PROP_GUID )
		{
			int [] guid1 = new int [1] ;
			short[] guid2 =new short [1] ;
			short [] guid3 = new short [1] ;
			byte [] guid4 = new byte [8] ;
			
			if( JNinfo.GetPlugInChannelPropertyguid(channel, guid1, guid2, guid3, guid4 )==0 )
				bRet = false ;
			else
			{
				// Data1 and the two shorts are written through JNUtil, so their byte order inside
				// pvar is whatever JNUtil.SetInt and SetShort produce.
				JNUtil.SetInt( guid1[0], pvar, 0 );
				JNUtil.SetShort( guid2[0], pvar, 4 );
				JNUtil.SetShort( guid3[0], pvar, 6 );
				// Data4 is copied byte for byte into the last eight slots, 8 to 15.
				System.arraycopy(guid4, 0, pvar, 8, 8);

			}
		}
		else
		{
			if( JNinfo.GetPlugInChannelProperty( channel, name, pparam, pvar, plen )==0 )
				bRet = false ;
		}
		
		return bRet;
	}
	
    public static boolean jn_info_IsPlugInControlDataSupportedByMCU(  )
	{
		return JNinfo.IsPlugInControlDataSupportedByMCU( )!=0;
	}
	
    /**
     * The cached name comes back in the array slot that JNinfo fills, and nothing is returned.
     */
    public static void jn_info_GetCacheUserName( String [] szCacheUserName )
	{
		JNinfo.GetCacheUserName( szCacheUserName );
	}
	
    public static void jn_info_GetCacheUserID( String [] szCacheUserID )
	{
		JNinfo.GetCacheUserID( szCacheUserID );
	}
	
    public static boolean jn_info_IsLongTextSupportedByMCU(  )
	{
		return JNinfo.IsLongTextSupportedByMCU( )!=0;
	}
	
    public static boolean jn_info_IsMeetingControlSupportedByMCU(  )
	{
		return JNinfo.IsMeetingControlSupportedByMCU( )!=0;
	}
	
    public static boolean jn_info_IsController(  )
	{
		return JNinfo.IsController( )!=0;
	}
	
    public static int jn_info_GetController(  )
	{
		return JNinfo.GetController( );
	}
	
    public static boolean jn_info_IsUserSupportMeetingControl( int ssrc )
	{
		return JNinfo.IsUserSupportMeetingControl( ssrc )!=0;
	}
	
    public static int jn_info_GetMeetingControl( )
	{
		return JNinfo.GetMeetingControl( );
	}
	
    public static boolean jn_info_IsConversionSupportedByMCU( )
	{
		return JNinfo.IsConversionSupportedByMCU( )!=0;
	}
	
    public static int jn_info_GetPlugInRecordingCap( )
	{
		return JNinfo.GetPlugInRecordingCap( );
	}

	
	/**
	 * Like the cached-name queries, the user ID and meeting ID come back through the caller's
	 * array rather than as return values.
	 */
	public static void jn_info_GetUserID( String [] szUserID ){ JNinfo.GetUserID( szUserID );}
	
	public static void jn_info_GetMeetingID( String [] szMeetingID ){ JNinfo.GetMeetingID( szMeetingID );}
	
	public static boolean jn_info_IsSlideGroupSupportedByMCU( ){ return JNinfo.IsSlideGroupSupportedByMCU()!=0;}
	public static boolean jn_info_NoControllerSupportedByMCU( ){ return JNinfo.NoControllerSupportedByMCU() !=0;}
	public static boolean jn_info_ReconnectNameSupportedByMCU( ){ return JNinfo.ReconnectNameSupportedByMCU() !=0;}
	public static boolean jn_info_IsAssistant(){ return JNinfo.IsAssistant()!=0;}
	
	
	public static boolean jn_info_IsReadyForNextConnection(){ return JNinfo.IsReadyForNextConnection()!=0;}
	
    /**
     * Looks up the picture for the given SSRC; JNinfo fills type and path, and nothing is
     * returned.
     */
    public static void jn_info_self_picture( int ssrc, int[] type, String [] path )
	{
		JNinfo.SelfPicture( ssrc, type, path );
	}
	
	public static boolean jn_info_IsSelfPictureSupportedByMCU(){ return JNinfo.IsSelfPictureSupportedByMCU()!=0;}
	public static boolean jn_info_IsPrivateChatSupportedByMCU() { return JNinfo.IsPrivateChatSupportedByMCU()!=0;}
	
	public static int jn_info_GetOpusPreferredBitrate(){ return JNinfo.GetOpusPreferredBitrate();}



	//===========================================================================
	//=============== command
	//===========================================================================

	
    public static void jn_command_write_timestamp_given( byte [] buf, int given_timestamp, short packet_no )
	{
		// Command wrappers from here on forward to JNcmd. A boolean argument becomes 1 for true
		// and 0 for false, and any int result is JNcmd's own return code, passed through
		// unchanged.
		JNcmd.WriteTimestampGiven( buf, given_timestamp, packet_no );
	}
	
    public static int jn_command_ParticipantVideoStopSpeaker( int ssrc )
	{
		return JNcmd.ParticipantVideoStopSpeaker( ssrc );
	}
    public static int jn_command_EndQuestion( )
	{
		return JNcmd.EndQuestion( );
	}
    public static int jn_command_ParticipantVideoAssignSpeaker( int ssrc  )
	{
		return JNcmd.ParticipantVideoAssignSpeaker( ssrc  );
	}
    public static int jn_command_AllowQuestion( int ssrc  )
	{
		return JNcmd.AllowQuestion( ssrc  );
	}
    public static int jn_command_SkipQuestion( int ssrc   )
	{
		return JNcmd.SkipQuestion( ssrc   );
	}
    public static int jn_command_EndQuestionRequest( )
	{
		return JNcmd.EndQuestionRequest( );
	}
    public static int jn_command_GiveoutToken( int ssrc   )
	{
		return JNcmd.GiveoutToken( ssrc   );
	}
    
    /**
     * q_count and the q_ssrc array both go to JNcmd as given; this wrapper does not compare
     * q_count with q_ssrc.length.
     */
    public static int jn_command_GiveoutToken2( int ssrc , int q_count, int[] q_ssrc )
	{
		return JNcmd.GiveoutToken2( ssrc , q_count, q_ssrc );
	}
    
    public static int jn_command_RetrieveToken( )
	{
		return JNcmd.RetrieveToken( );
	}
    public static int jn_command_Disconnect( int ssrc    )
	{
		return JNcmd.Disconnect( ssrc    );
	}
    public static int jn_command_BanUserID( int ssrc    )
	{
		return JNcmd.BanUserID( ssrc    );
	}
    public static int jn_command_ParticipantVideoRequest( int ssrc     )
	{
		return JNcmd.ParticipantVideoRequest( ssrc );
	}
	
    public static int jn_command_ParticipantVideoStop( int ssrc     )
	{
		return JNcmd.ParticipantVideoStop( ssrc );
	}
	
    public static int jn_command_UpdatePreference( boolean bPreferenceQuestioner )
	{
		return JNcmd.UpdatePreference( bPreferenceQuestioner?1:0 );
	}
	
    public static int jn_command_PlayerRequestVideo( boolean bRequest )
	{
		return JNcmd.PlayerRequestVideo( bRequest?1:0 );
	}
	
    public static int jn_command_RequestVideo( boolean bRequest )
	{
		return JNcmd.RequestVideo( bRequest?1:0 );
	}
	
    public static int jn_command_PlaybackRequestVideo( boolean bRequest )
	{
		return JNcmd.PlaybackRequestVideo( bRequest?1:0 );
	}
	
    /**
     * Like the other boolean setters, this only maps true to 1 and false to 0; any state change
     * happens inside JNcmd.
     */
    public static void jn_command_SetConnectingStatus( boolean bConnecting )
	{
		JNcmd.SetConnectingStatus( bConnecting?1:0 );
	}
	
    public static void jn_command_AdoptUserID( )
	{
		JNcmd.AdoptUserID( );
	}
	
    public static void jn_command_AdoptPassword( )
	{
		JNcmd.AdoptPassword( );
	}
	
    public static void jn_command_InvalidateDefaultPassword( )
	{
		JNcmd.InvalidateDefaultPassword( );
	}
	
    public static void jn_command_SetCachePassword( String szCachePassword )
	{
		JNcmd.SetCachePassword( szCachePassword );
	}
	
    public static void jn_command_WebOfficeSetVisitorInfo( String szRealName, String szRealName_utf )
	{
		JNcmd.WebOfficeSetVisitorInfo( szRealName, szRealName_utf );
	}
	
    public static void jn_command_StartUp( )
	{
		JNcmd.StartUp( );
	}
	
    public static void jn_command_Reset( )
	{
		JNcmd.Reset( );
	}
	
    public static void jn_command_QuitMeeting( )
	{
		JNcmd.QuitMeeting( );
	}
	
    public static int jn_command_QuitConnection( )
	{
		return JNcmd.QuitConnection( );
	}
	
    public static void jn_command_ResetSlideData( )
	{
		JNcmd.ResetSlideData( );
	}
	
    public static void jn_command_PrepareToQuit( )
	{
		JNcmd.PrepareToQuit( );
	}
	
    public static void jn_command_QuitProgram( )
	{
		JNcmd.QuitProgram( );
	}
	
    public static void jn_command_StopWizard( boolean bKillThread )
	{
		JNcmd.StopWizard( bKillThread?1:0 );
	}
	
    public static void jn_command_CleanUp( )
	{
		JNcmd.CleanUp( );
	}
	
    public static void jn_command_ClearQueue( )
	{
		JNcmd.ClearQueue( );
	}
	
    public static void jn_command_InitSessionStartTick( )
	{
		JNcmd.InitSessionStartTick( );
	}
	
    /**
     * bReconnect is passed as 1 or 0, so the same call serves both a first connection and a
     * reconnection.
     */
    public static int jn_command_initconnectmedia( boolean bReconnect )
	{
		return JNcmd.InitConnectMedia( bReconnect?1:0 );
	}
	
    public static int jn_command_set_audio_rate( int codec, int rate, int avg_raw_size )
	{
		return JNcmd.SetAudioRate( codec, rate, avg_raw_size );
	}
	
    public static void jn_command_SetTransmitVideoWhileUploading( boolean data )
	{
		JNcmd.SetTransmitVideoWhileUploading( data?1:0 );
	}
	
    public static void jn_command_SetNoDisturb( boolean data )
	{
		JNcmd.SetNoDisturb( data?1:0 );
	}
	
    public static void jn_command_SetUTF8( boolean data )
	{
		JNcmd.SetUTF8( data?1:0 );
	}
	
    public static int jn_command_UpdateBothVideoPreference( boolean bPreferenceBothVideo )
	{
		return JNcmd.UpdateBothVideoPreference( bPreferenceBothVideo?1:0 );
	}
	
    public static void jn_command_SetAudioCap( boolean data )
	{
		JNcmd.SetAudioCap( data?1:0 );
	}

    public static void jn_command_SetVideoCap( boolean data )
	{
		JNcmd.SetVideoCap( data?1:0 );
	}
	
    /**
     * Any non-zero return from JNcmd means the command line was accepted and becomes true.
     */
    public static boolean jn_command_ReadCommandLine( String szCommandLine )
	{
		return JNcmd.ReadCommandLine( szCommandLine )!=0;
	}
	
    public static void jn_command_AdjustVideoBitrate( int step )
	{
		JNcmd.AdjustVideoBitrate( step );
	}
	
	public static int jn_command_UpdateVideoSendingStatus( boolean bEnable ){ return JNcmd.UpdateVideoSendingStatus(bEnable?1:0);}
	
    public static void jn_command_SetIdleMode( boolean bIdleMode )
	{
		JNcmd.SetIdleMode( bIdleMode?1:0 );
	}
	
	public static int jn_command_SetRecordingStatus( int status ){ return JNcmd.SetRecordingStatus( status );}
	
	public static int jn_command_UpdateTextCodePage( int codepage ){ return JNcmd.UpdateTextCodePage( codepage );}

	
    public static void jn_command_AskQuestion( )
	{
		JNcmd.AskQuestion( );
	}
	
    public static int jn_command_JoinResponse( String szUserID, String szSessionID, int response )
	{
		return JNcmd.JoinResponse( szUserID, szSessionID, response );
	}
	
	public static int jn_command_OwnerResponse( String szSessionID, int response ){ return JNcmd.OwnerResponse(szSessionID,response);}
	
	public static int jn_command_sipclient_response( int ssrc, String uri, int response ){ return JNcmd.SipClientResponse(ssrc, uri, response);}
	

	/**
	 * tempfile is forwarded as an int, not a boolean, so the caller supplies the numeric value
	 * JNcmd expects.
	 */
	public static void jn_command_UploadSlide( String szTitle, String szSlideFileName, int tempfile ){ JNcmd.UploadSlide(szTitle, szSlideFileName, tempfile);}
	
	
	
    public static int jn_command_TCPMedia( boolean bTCPMedia )
	{
		return JNcmd.TCPMedia( bTCPMedia?1:0 );
	}
	
    public static int jn_command_FlipSlide( int iSlideIndex )
	{
		return JNcmd.FlipSlide( iSlideIndex );
	}
	
    public static void jn_command_StopSlideDownload( )
	{
		JNcmd.StopSlideDownload( );
	}
	
    public static void jn_command_DownloadSlide( int index )
	{
		JNcmd.DownloadSlide( index );
	}
	
    public static int jn_command_FocusPointer( int index, int x, int y, int cx, int cy, int color, int width )
	{
		return JNcmd.FocusPointer( index, x, y, cx, cy, color, width );
	}


	
	public  static int jn_command_DeleteSlide( int iSlideIndex ){ return JNcmd.DeleteSlide(iSlideIndex);}
	
	public  static int jn_command_SendChatText( int target_ssrc, String szChatText ){ return  JNcmd.SendChatText( target_ssrc, szChatText );}
	
	/**
	 * The URL travels as raw bytes with a separate length, and both go to JNcmd without being
	 * compared with each other.
	 */
	public  static int jn_command_JointBrowsing( int command_type, byte [] Url, int len ){ return JNcmd.JointBrowsing(command_type, Url,len );}
	
	public  static int jn_command_JointBrowsingMode( int mode ){ return JNcmd.JointBrowsingMode( mode );}
	
	public  static int jn_command_GetSessionTick( ){ return JNcmd.GetSessionTick(); }
	
	public  static int jn_command_UndoMark(int iSlideIndex) { return JNcmd.UndoMark(iSlideIndex); }
	
	
	public static int jn_command_GlobalUndoMark(int iSlideIndex, int iID) { return JNcmd.GlobalUndoMark(iSlideIndex, iID);}	
	public static int jn_command_SendClearMarking(int iSlideIndex) { return JNcmd.SendClearMarking(iSlideIndex);}	

	
	public static int jn_command_TerminateSession(){ return JNcmd.TerminateSession();}
	public static int jn_command_PlayerPause(){ return JNcmd.PlayerPause();}
	public static int jn_command_PlayerPlay(){ return JNcmd.PlayerPlay();}
	
	
	
	
	/**
	 * iTick is forwarded unchanged as the target position; the playback variant below takes the
	 * same argument.
	 */
	public static int jn_command_PlayerRandomAccess( int iTick ){ return JNcmd.PlayerRandomAccess( iTick);}
	public static int jn_command_PlayerRequestRepeat( boolean bRepeat ){ return JNcmd.PlayerRequestRepeat( bRepeat?1:0);}
	public static int jn_command_PlaybackPause(){ return JNcmd.PlaybackPause();}
	public static int jn_command_PlaybackPlay(){ return JNcmd.PlaybackPlay();}
	public static int jn_command_PlaybackRandomAccess( int iTick ){ return JNcmd.PlaybackRandomAccess( iTick );}
	
	public static int jn_command_PlaybackRequestRepeat( boolean bRepeat ){ return JNcmd.PlaybackRequestRepeat(bRepeat?1:0);}



    public static int jn_command_PlugInSetRecvingPrio( int channel, int prio )
	{
		return JNcmd.PlugInSetRecvingPrio( channel, prio  );
	}
	
    public static int jn_command_PlugInSetStaticData( int channel, byte [] data )
	{
		return JNcmd.PlugInSetStaticData( channel, data  );
	}
	
    /**
     * recording and cancut are each mapped to 1 or 0. No length check against
     * MAX_PLUGIN_CHANNEL_DATA_SIZE happens here; data goes to JNcmd as given.
     */
    public static int jn_command_PlugInSend( int channel, int target_ssrc, byte [] data, int prio, boolean recording, boolean cancut )
	{
		return JNcmd.PlugInSend( channel, target_ssrc, data, prio, recording?1:0, cancut?1:0 );
	}
	
    /**
     * The argument order differs from jn_command_PlugInSend: the recording and cancut flags come
     * before target_ssrc and data, and there is no priority argument. Callers switching between
     * the two must reorder their arguments.
     */
    public static int jn_command_PlugInControlChannelSend( int channel, boolean recording, boolean cancut, int target_ssrc, byte [] data  )
	{
		return JNcmd.PlugInControlChannelSend( channel, recording?1:0, cancut?1:0, target_ssrc, data  );
	}
	
    /**
     * Takes the same seven arguments as jn_command_FocusPointer, followed by a zoom rectangle and
     * a zoom value, all forwarded unchanged.
     */
    public static int jn_command_FocusPointerEx( int index, int x, int y, int cx, int cy, int color, int width, int x_zoom, int y_zoom, int cx_zoom, int cy_zoom, int zoom )
	{
		return JNcmd.FocusPointerEx( index, x, y, cx, cy, color, width, x_zoom, y_zoom, cx_zoom, cy_zoom, zoom );
	}
	
    public static void jn_command_StopSlideUpload( )
	{
		JNcmd.StopSlideUpload( );
	}
	
    public static int jn_command_SetController( int ssrc )
	{
		return JNcmd.SetController( ssrc );
	}
	
    /**
     * flag is forwarded unchanged, with no masking or validation in this wrapper.
     */
    public static int jn_command_SetControlFlag( int flag )
	{
		return JNcmd.SetControlFlag( flag );
	}
	
    /**
     * The page range, dpi and the three int switches are forwarded unchanged and unchecked; group
     * is passed as a plain string.
     */
    public static void jn_command_UploadSlideViaConversion( String szTitle, String szSlideFileName, int tempfile, int dpi, int use_public_server, int delete_on_failure, int start_page, int end_page, String group )
	{
		JNcmd.UploadSlideViaConversion(  szTitle, szSlideFileName, tempfile,dpi, use_public_server, delete_on_failure, start_page, end_page, group);
	}
	
    public static int jn_command_RequestPlugInChannel( int type, GUID guid, int request_id, int recording )
	{
		// The GUID object is split into its four fields for JNcmd, so a null guid throws
		// NullPointerException here before JNcmd is reached; recording stays an int rather than a
		// boolean.
		return JNcmd.RequestPlugInChannel( type, guid.Data1, guid.Data2, guid.Data3, guid.Data4, request_id, recording );
	}
	
    public static int jn_command_Poll( )
	{
		return JNcmd.Poll( );
	}
	
    public static int jn_command_TokenHolderPoll( )
	{
		return JNcmd.TokenHolderPoll( );
	}
	
    public static int jn_command_PollResult( int result )
	{
		return JNcmd.PollResult( result );
	}
	
    public static int jn_command_TokenHolderPollResult( int result )
	{
		return JNcmd.TokenHolderPollResult( result );
	}
	
    /**
     * The accept setting is forwarded as 1 or 0; the matching query is
     * jn_info_IsTokenHolderAcceptUninvitedGuest.
     */
    public static int jn_command_TokenHolderAcceptUninvitedGuest( boolean bTokenHolderAcceptUninvitedGuest )
	{
		return JNcmd.TokenHolderAcceptUninvitedGuest( bTokenHolderAcceptUninvitedGuest?1:0 );
	}
	
    public static int jn_command_AssignAssistant( int target_ssrc )
	{
		return JNcmd.AssignAssistant( target_ssrc );
	}
	
    /**
     * The file name, type and tempfile value are forwarded unchanged, and nothing is returned.
     */
    public static void jn_command_UploadSelfPicture( String szFileName, int type, int tempfile )
	{
		JNcmd.UploadSelfPicture( szFileName, type, tempfile );
	}
	
}
