/*
 * Declares static native query methods whose bodies live in native code. There is no Java logic,
 * state or library loading here. With no static initializer, each native resolves only after some
 * other class has loaded a library that exports it; a call before that throws
 * UnsatisfiedLinkError. Results come back either as the return value or through array arguments
 * the caller allocates. Java passes references by value and Strings can't change in place, so for
 * void methods that take arrays, writes into those arrays are the only channel back.
 */
package com.elvovel.joinnet;

public class JNinfo
{
	public static native int ControllerIssueURLSupportedByMCU();
	public static native int IsQuitSession();
	/**
	 * The method returns void, so the caller sees a result only if native code stores a String
	 * into an element of the array it passes.
	 */
	public static native void GetCacheUserID(String[] szUserID);
	public static native void GetCachePassword(String[] szPassword);
	public static native void GetCacheUserName(String[] szUserName);
	public static native int GetTCPMediaStatus();
	public static native int IsFocusPointerSupportedByMCU();
	public static native int IsTCPMediaSupportedByMCU();
	public static native int IsForceSyncSupportedByMCU();
	public static native int IsTextCodePageSupportedByMCU();
	public static native int GetUserTextCodePage(int id);
	/**
	 * Both result arrays are passed by reference, so native code can fill preference and target
	 * for this id in a single call.
	 */
	public static native void AvPreference (int id, int[] ppref, int[] ptgt);
	public static native int IsSwapMoveSlideSupportedByMCU();
	public static native byte[] GetPacketPayload(byte[] data);
	public static native int GetPacketHeaderSize();
	public static native int IsSyncFullScreenSupportedByMCU();
	public static native int IsChangeCapSupportedByMCU(); //whether media relay supports dynamic change capability
	public static native int IsPrivateChatSupportedByMCU();
	public static native int IsPauseRecordingSupportedByMCU();
	
	public static native int GetOpusPreferredBitrate();
	public static native int GetOneWayAudioVideoBitrate();

	/**
	 * Returns its String directly, unlike the getters that fill a String[] argument.
	 */
	public static native String GetSkinDll();
	public static native String GetSkin2Dll();
	public static native int GetMCUParameterUTF8();

	public static native int JoinnetTokenHolderVideo();
	public static native int GetDisableUtf8Status();
	public static native int IsDiscussionMode();
	
	public static native int ParseSSRC(byte [] data);
	/**
	 * The short result is signed, so any value with its top bit set reads as negative in Java;
	 * (value & 0xFFFF) gives the same bits as 0 to 65535, turning -1 into 65535.
	 */
	public static native short ReadPacketNo(byte [] data);
	public static native void JoinnetRestriction(int [] pParticipants, int [] pStreams);
	public static native void JoinnetAutoUpdate(String[] pszPath);
	
	public static native int IsMarkReadSupportedByMCU();
	public static native int IsLongTextSupportedByMCU();
	public static native int IsPollSlideDownloadSupportedByMCU();
	public static native int IsSyncClockSupportedByMCU();
	public static native int IsSetTextChatCapSupportedByMCU();
	public static native int IsSlideGroupSupportedByMCU();
	public static native int IsServerIPLegal();
	public static native int IsBanUserIDSupportedByMCU();
	public static native int AssistantSupportedByMCU();
	public static native int IsJNRPasswordSupportedByMCU();
	public static native int IsWizard();
	public static native int NoControllerSupportedByMCU();
	public static native int IsWizardActive();
	public static native int IsMeetingControlSupportedByMCU();
	public static native int ForceSingleAudioSupportedByMCU();
	public static native int IsPlugInControlDataSupportedByMCU();
	public static native int IsPlugInSupportedByMCU();
	public static native int HasQuestionRequest();
	public static native int IsAllQuestionerMeeting();
	/**
	 * Takes arrays of arrays, so native code can place inner arrays into the outer elements, sized
	 * to whatever data it returns.
	 */
	public static native void GetJNRBookMark(int[][] intArray, String[][] strArray2);
	public static native int IsAssistant();
	public static native int IsPreferBothVideoSupportedByMCU();
	public static native int ArchiveRecording();
	public static native int GetRecordingStatus();
	public static native int PollMakeRecordingMode();
	public static native int PollMakeRecordingQueue();
	public static native int AmIWebCastingNormalUser();
	public static native int IsConnecting();
	public static native int IsWebCasting();
	public static native int GetSlideName(int slot, String[] psz);
	public static native int IsConnected ();
	public static native int GetConversionCount ();
	public static native int IsConversionSupportedByMCU();
	public static native int IsWebOffice();
	public static native int IsChatRoom();
	public static native int GetDefaultPassword(String[] pszDefaultPassword);
	public static native int GetMeetingControl ();
	public static native int CheckDummyModeStatus();
	public static native void GetUserID(String[] szUserID);
	public static native int IsSlideReady(int slot, int[] pReady);
	public static native String GetRealTimeConversionFileType();
	/**
	 * Returns an int and also has four output arrays, so a single call can report several values
	 * at once alongside the return code.
	 */
	public static native int GetSlideGroup(int nGroupID, String[] downloading, int[] priority_Or_error_code, int[] needList, int[] doNotFaultReset);
	public static native int GetFullDuration();
	public static native int IsEDUSystem();
	public static native int IsEClassroom();
	public static native int IsDataSender();
	public static native int GetVideoSendingStatus(int bSend);
	public static native int IsCorrectPassword(String UTF16);
	public static native int IsBothVideoRecorded();
	public static native int IsSlideRecving();
	public static native int GetDownloadSlideIndex();
	
	public static native int IsAuthRelayAvailable();
	public static native int IsJointBrowsingSupportedByMCU();
	public static native int IsSlideSending();
	/**
	 * Like CanDeleteSlide and CanClearAllMark, this gives two results: the int return and whatever
	 * native code writes into pUndo.
	 */
	public static native int CanGlobalUndoMark(int slideId, int markId, int[] pUndo);
	public static native int IsParticipantVideoSpeaker();
	public static native int IsParticipantVideoSupportedByMCU();
	public static native int IsMeetingSpecified();
	public static native int IsThisSlideActive(int nID);
	public static native int CheckDummyPassword(int nPasswordID);
	public static native int IsPassTokenWithQuestionSupportedByMCU();
	public static native int IsParticipantVideoSender();
	public static native int CanDeleteSlide(int id, int visitor, int[] pCanDelete);	// user (visitor), result
	public static native int IsSlideDeleted(int nID, int[] pDeleted);
	public static native int IsNewMarkTypeSupportedByMCU();
	public static native int CanClearAllMark(int pageNum, int flag, int[] pCanClear);
    public static native int IsThirdParty();
    public static native int IsTokenHolderPollSupportedByMCU();
    public static native int IsWebOfficeExSupportedByMCU();
    public static native int AllThreadFinished();
	public static native int IsController();
    public static native int GetTokenHolderPollResult(int nPollID);
	public static native int GetController();
	public static native int GetDataSender();
	public static native int IsTokenHolderPrivilegeControlSupportedByMCU(); //whether media relay supports token owner privilege control
	
	public static native int CanUndoMark(int id, int self, int[] pUndo); //id: page id, self: self user id; pUndo: can undo
	public static native int IsParticipantVideoSpeaker2(int SlotID);
	public static native int IsUserSupportMeetingControl(int slotID);

	public static native void GetMeetingID(String[] sz);

	public static native int IsJointBrowsingModeSupportedByMCU();
	
	public static native int MaxParticipantAudioChannel();
	public static native int MaxParticipantVideoChannel();
	/**
	 * The method returns void, so the size and path reach the caller only through pSize and
	 * pszPath.
	 */
	public static native void SelfPicture(int nSlotID, int[] pSize, String[] pszPath);
	public static native int IsSelfPictureSupportedByMCU();
	public static native int GetSlidePath(int nID, String[] psz);
	public static native int IsTokenHolder();
	public static native int IsTokenOwner();
	public static native int GetTokenHolder();
	public static native int GetAssistant();
	
	/**
	 * Width and height come back through two separate arrays, because the method returns void.
	 */
	public static native void GetVideoSize(int[] w,int[] h);
	
	/**
	 * Fills seven parallel arrays, with iCount itself coming back as an output. Java arrays can't
	 * grow, so the lengths of the arrays the caller passes cap how many entries can be written,
	 * whatever count is reported. portbuf holds signed shorts, so ports above 32767 read as
	 * negative.
	 */
	public static native void QueryTestWizardResult(int[] iCount, String[] ipbuf, short[] portbuf, int[] result, String[] capbuf, short[] datasize, short[] dataint);

	public static native int ReconnectNameSupportedByMCU();
	public static native int IsIdleMode();
	public static native int IsChangeEmailSupportedByMCU();
	public static native int GetSlideOwnerName(int slot, String[] szName);

	/**
	 * The three version parts arrive through separate arrays, because the method returns void.
	 */
	public static native void KernelVersion(int[] major, int[] minor, int[] build);

	public static native int GetCodeType();
	public static native int GetMaxBandwidth();
	public static native int GetMTUSize();
	public static native int GetTargetRate();
	public static native void RetrieveStat(int iID, int[] pValue1, int[] pValue2);
	
	public static native int GetSlideCount();
	public static native int GetSSRC();
	public static native int GetPlugInRecordingCap();
	public static native int IsSipClientSupportedByMCU();
	public static native int IsReadyForNextConnection();

	/**
	 * byteCount travels as an array, so native code can report how many bytes of value it filled.
	 */
	public static native int GetPlugInChannelProperty(int SST, int propertyType, byte [] guid, byte [] value, int []byteCount);
	public static native int GetPlugInChannelPropertycap(int SST);
	public static native int GetPlugInChannelPropertyguid(int SST, int []targetUserID, short []taskClass, short []taskID, byte []addInfo);
	public static native int GetPlugInChannelPropertyvar(int SST, int propertyType, int [] retVar);
	public static native int GetPlugInChannelPropertywaittime(int SST, int propertyType, int [] waitTime);

	public static native String SipClientGetFromField();
	public static native void SipClientGetVersionInfo(int [] pMajor, int [] pMinor);

	public static native int GetWorkMode();
	public static native int IsInvitedGuest();
	/**
	 * Has the same name as JNcmd's one-argument method, but a different class and no parameters,
	 * so it binds to a different JNI function.
	 */
	public static native int TokenHolderAcceptUninvitedGuest();
	public static native int TokenHolderEndMeeting();
	
	public static native void WebOfficeGetDiskQuota (int [] used, int [] quota);
	
}
