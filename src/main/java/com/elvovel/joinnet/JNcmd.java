/*
 * Declares the Java side of a JNI bridge: a static initializer loads the native jnkernel library,
 * and every other member is a static native method whose body lives in native code. The class has
 * no fields and no Java logic. Arguments go to native code unchanged, and results come back
 * unchanged. Any state shared between calls, and any required call order, is kept natively, not
 * here. Each method binds through the JNI name built from package, class and method name, so
 * renaming or moving the class or a method breaks that binding, and the first call then fails with
 * UnsatisfiedLinkError.
 */
package com.elvovel.joinnet;

public class JNcmd
{
	/**
	 * Runs once, when the class is first initialized, so the library is loaded before any native
	 * method here can be called. System.loadLibrary maps the name to the platform file, which is
	 * libjnkernel.so on Android. Nothing catches a failure: the UnsatisfiedLinkError escapes
	 * initialization, and every later use of the class then fails with NoClassDefFoundError.
	 */
	static
	{
		System.loadLibrary("jnkernel");
	}
	
	public static native void SetWorkMode(int iMode);
	public static native void CleanUp();
	
	public static native void StartUp();
	public static native void PrepareToQuit();
	
	/**
	 * A Java short is signed, so a port above 32767 must be cast down and arrives as a negative
	 * value; for example, port 50000 is passed as (short)50000, which is -15536.
	 */
	public static native void SetMCURelay(int type, String ipaddr, short port);
	/**
	 * The port follows the same signed-short rule as in SetMCURelay; passwd crosses as a Java
	 * String, so any byte encoding happens on the native side.
	 */
	public static native void SetProxy(int type, int authorize, String ipaddr, short port, String passwd);
	public static native void SetProxyUsing(int bUseProxy);
	public static native int JoinResponse(String strUserID, String strSessionID, int iCommand);
	public static native int OwnerResponse(String strSessionID, int iCommand);
	public static native int InitConnectMedia(int vmode);
	public static native int SetAudioRate(int codetype, int mintarget, int maxtarget);
	public static native int SetDiscussionMode(int mode);
	public static native void SetLogDir(String logDir);
	public static native void InitWizard();
	public static native void StartWizard();
	public static native void StopWizard(int status);
	public static native void QuitProgram();
	public static native void QuitMeeting();
	public static native void Reset();
	public static native void SetTmpDir(String strDir);
	public static native void UploadSelfPicture(String szFilename, int iWidth, int iHeight);
	public static native void SetTransmitVideoWhileUploading(int oldPhone);
	public static native int SetSlideGroup(String filename);
	public static native void SetWizardStatus(int status);
	public static native int AssignAssistant(int AssistantsID);

	public static native int TerminateSession();
	public static native void SetRateControlRatio(double ratio);
	public static native void SetVideoCap(int VideoCap);
	public static native int OpenFile(String szFilename);
	public static native void UploadSlide(String szFilename, String szDescription, int iFlag);
	public static native void UploadSlideViaConversion(String szFilename, String szDescription, int iSize, int iPageCount, int iFirstPage, int iLastPage, int iResolution, int iFlag, String szExtension);
	public static native int EndQuestion();
	public static native int EndQuestionRequest();
	public static native void AdjustVideoBitrate(int bitrate);
	public static native int Disconnect(int reason);
	/**
	 * The URL crosses as raw bytes with its length passed separately. This lets szURL be a larger
	 * reusable buffer, and it means the caller chooses the encoding.
	 */
	public static native int JointBrowsing(int Page, byte[] szURL, int URLLen);
	public static native int JointBrowsingMode(int SessionID);
	public static native int GlobalUndoMark(int slide, int mark);
	public static native int EnableTextChat(int Flags, int SessionID);
	public static native int SendChatText(int target, String strText);
	public static native void StopSlideDownload();
	public static native void CancelDownload();
	public static native int FlipSlide(int SlideId);
	public static native int MoveSlide(int SrcSlideId, int DstSlideId);
	public static native int SendClientReport(String szHTTPArg);
	public static native int AllowQuestion(int value);
	public static native int RequestVideo(int kind);
	
	public static native int StopCurrentSession();
	
	public static native void ClearQueue();
	public static native int Poll();
	public static native int PollResult(int pid);
	public static native int PollSlideDownload(int SID);
	public static native void SetOneWayAudioVideoBitrate(int baudRate);

	public static native int SetUserDefinedMaxBandwidth(int max);
	
	public static native int GetSessionTick();
	public static native void SetSessionStartTick(int nTick);
	public static native void InitSessionStartTick();
	
	public static native void SetConnectingStatus(int status);
	
	public static native void SetMulticastInterfaceIp(String strIP);
	public static native void SetMulticast6Interface(int iIndex);
	
	public static native void SetNoDisturb(int value);
	public static native void UpdateStat(int iID, int iOffset, int iValue);
	/**
	 * nPort is a signed short, with the same wrap for ports above 32767 as in SetMCURelay.
	 */
	public static native int PrepareTestProxy(int nSource, String strIP, short nPort);
	
	public static native void AskQuestion();
	
	public static native void AdoptPassword();
	public static native void AdoptUserID();
	
	public static native int BanUserID(int SessionID);
	public static native int FocusPointer(int prevX, int prevY, int newX, int newY, int targetWidth, int targetHeight, int slotID);
	public static native void SetAudioCap(int SendAudioStyle);

	/**
	 * timeInMs is a signed 16-bit short, so only 0 to 32767 ms fit without wrapping; for example,
	 * 40000 ms cast to short becomes -25536. The method returns void, so its only effect visible
	 * in Java is what native code writes into outPacket.
	 */
	public static native void WriteTimestampGiven(byte[] outPacket, int socketIndex, short timeInMs);
	public static native int ForceSync();
	public static native int ForceSingleAudio(int enable);

	public static native void DownloadSlide(int slideId);
	public static native void StopSlideUpload();

	public static native void SetCacheUserID(String szUserID);
	public static native void SetCachePassword(String szPassword);

	public static native void InvalidateDefaultPassword();
	public static native void SetIdleMode(int iIdleMode);
	
	public static native void SetUTF8(int enable);
	public static native int UpdateTextCodePage(int lcid);
	/**
	 * Takes FocusPointer's seven arguments in the same order, then purpose, source slot, source
	 * point and liveTime. It binds to a separate native function.
	 */
	public static native int FocusPointerEx(int prevX, int prevY, int newX, int newY, int targetWidth, int targetHeight, int slotID, int purpose, int sourceUserSlotID, int sourceX, int sourceY, int liveTime);
	
	public static native int ChangeCapability(int Participants, int CMCap);
	public static native int PlaybackRandomAccess(int nSecond);
	public static native int PlaybackPlay();
	public static native int PlaybackPause();
	public static native int PlaybackRequestVideo(int vSlotID);
	public static native int PlaybackRequestAudio(int aSlotID);
	/**
	 * The Player* methods mirror the Playback* ones with matching parameter shapes, but each binds
	 * to its own native function.
	 */
	public static native int PlayerRequestRepeat(int repeatTime);
	public static native int PlayerRandomAccess(int nSecond);
	public static native int PlayerPlay();
	public static native int PlayerPause();
	public static native int PlayerRequestVideo(int vSlotID);
	public static native int PlayerRequestAudio(int aSlotID);
	public static native int PlaybackRequestRepeat(int count);
	public static native int PlugInSetRecvingPrio(int SST, int prioSuggest);
	public static native int PlugInSetStaticData(int SST, byte [] pData);
	/**
	 * dataLen is passed apart from data, so data can be a buffer longer than the bytes to send.
	 */
	public static native int PlugInSend(int SST, int remoteUserID, byte[] data, int nSID, int dataLen, int nSepMode);
	public static native int PlugInCloseChannel(int SST);
	/**
	 * taskClass and taskID are signed shorts, limited to -32768 through 32767. addDataLen is
	 * passed apart from addData, so the array may be longer than the bytes that matter.
	 */
	public static native int RequestPlugInChannel(int SST, int userID, short taskClass, short taskID, byte[] addData, int addDataLen, int SID);
	public static native int ReadCommandLine(String line);
	public static native int GiveoutToken(int slotID);
	public static native int RetrieveToken();
	public static native int QuitConnection();
	/**
	 * int tag[] is C-style syntax for int[]; because the array is passed by reference, native code
	 * can write into its elements.
	 */
	public static native int GiveoutToken2(int targetSlotID, int recordingMode, int tag[]);
	public static native int PlugInControlChannelSend(int basicUserID, int userID, int controlType, int param1, byte [] data);
	public static native int ParticipantVideoRequest (int slotID);
	public static native int ParticipantVideoReleasePushtalk ();
	public static native int ParticipantVideoRequestPushtalk ();
	public static native int ParticipantVideoAssignSpeaker (int slotID);
	public static native int ParticipantVideoStopSpeaker (int slotID);
	public static native int ParticipantVideoStop (int slotID);

	public static native int UpdatePreference(int pref);
	public static native int UpdateBothVideoPreference(int pref);

	public static native int SyncFullScreen(int target, int mode);
	public static native int UpdateVideoSendingStatus(int newStatus);
	public static native int TCPMedia (int newMode);
	public static native int ExtendSession (int minutesLeft);
	public static native int SetController(int slotID);
	public static native void WebOfficeSetVisitorInfo(String userName, String userEmail);
	public static native int WebOfficePassword (String EncodedPassword);
	public static native int WebOfficeDelete (String ISN, int remoteSidSeed);
	public static native int WebOfficePlayback (String url, int remoteSidSeed);
	public static native int WebOfficeDownload (String url, int remoteSidSeed);
	public static native int WebOfficeMarkRead (String ISN, int remoteSidSeed, int readState);
	public static native int WebOfficeEmail (String Email);
	public static native int SetRecordingStatus (int status);
	public static native int QueryParticipantVideoSubscriber (int userID);
	public static native int SetControlFlag(int controlFlag);
	
	public static native int SipClientRequest (String strUserName);
	public static native int SipClientResponse (int accept, String strReason, int nCSeq);
	public static native int SipClientStatusUpdate (String strSessionID, int nCallState);
	public static native int SipClientTransferUpdate (String strXRefSessionID, String strDialString);
	
	/**
	 * The text crosses as a String with its length alongside, so conversion to bytes happens
	 * natively, unlike the byte-array URL in JointBrowsing.
	 */
	public static native int SendNewText(byte type, int pageNum, int textID, int context,
			  int x, int y, int w, int h, int size, String strText, int length);
	public static native int SkipQuestion(int kernelSlotID);
	/**
	 * Same parameters as SendNewText, with a fontData byte array added before length.
	 */
	public static native int SendNewText2 (byte type, int pageNum, int textID, int context,
			  int x, int y, int w, int h, int size, String strText, byte [] fontData, int length);

	public static native int SwapSlide(int firstSlide, int secondSlide);
	public static native int DeleteSlide(int slideID);

	public static native int DecodeBz9(String strFileSrc, String strFileBz9);
	
	public static native int TokenHolderAcceptUninvitedGuest(int nSlotID);
	public static native int TokenHolderEndMeeting(int nReason);
	public static native int TokenHolderPoll();
	public static native int TokenHolderPollResult(int nPollID);
	
	/**
	 * posX and posY are parallel coordinate arrays, and count gives the number of points
	 * separately from their lengths.
	 */
	public static native int SendNewStroke(byte mark, int pageNum, int pathID, int context, int penSize, int count, int[] posX, int[] posY, int markFlag);
	public static native int SendMarkMove(byte type, int page, int id, int offset_x, int offset_y, int UNUSED_1, int[] moveWith);
	public static native int UndoMark(int id);
	public static native int SendClearMarking(int page);
	public static native void ResetSlideData();
	
	/**
	 * Unlike PlugInSend, no length accompanies data.
	 */
	public static native int SendCustomizedMark(byte nMarkType, int nPageNumber, int nMarkID, int nAttrib, int nX, int nY, byte [] data);
}
