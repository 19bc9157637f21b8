package com.elvovel.joinnet.stubs;

import com.elvovel.joinnet.JNcmd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the native meeting kernel's commands (libjnkernel, JNcmd's natives): each one is
 * handed to the in-process Meeting, which answers as the kernel and the meeting server would.
 * Natives not named here keep Robolectric's default (0, nothing done). Being named in shadows=
 * makes JNcmd instrumented, so its System.loadLibrary("jnkernel") is a no-op.
 */
@Implements(JNcmd.class)
public class ShadowJNcmd
{
	static Meeting M()
	{
		return Meeting.Get();
	}

	@Resetter
	public static void ResetMeeting()
	{
		Meeting.Shutdown();
	}

	@Implementation protected static int ReadCommandLine(String line) { return Meeting.ReadCommandLine(line); }
	@Implementation protected static void SetConnectingStatus(int status) { M().m_iConnecting = status; }
	@Implementation protected static int InitConnectMedia(int vmode) { return M().InitConnectMedia(vmode); }
	@Implementation protected static void QuitMeeting() { M().Quit(); }
	@Implementation protected static int QuitConnection() { M().Quit(); return 0; }
	@Implementation protected static int TerminateSession() { M().Quit(); return 0; }
	@Implementation protected static void SetTmpDir(String strDir) { M().m_strTmpDir = strDir; }
	@Implementation protected static void SetCacheUserID(String szUserID) { M().m_strCacheUserID = szUserID; }
	@Implementation protected static void SetCachePassword(String szPassword) { M().m_strCachePassword = szPassword; }
	@Implementation protected static int GetSessionTick() { return M().SessionTick(); }
	@Implementation protected static void InitSessionStartTick() { M().m_lStartMs = System.currentTimeMillis(); }
	@Implementation protected static void SetSessionStartTick(int nTick) { M().m_lStartMs = System.currentTimeMillis() - nTick; }
	@Implementation protected static void SetIdleMode(int iIdleMode) { M().m_iIdle = iIdleMode; }

	@Implementation protected static int SendChatText(int target, String strText) { M().Chat(target, strText); return 0; }
	@Implementation protected static void AskQuestion() { M().AskQuestion(); }
	@Implementation protected static int EndQuestionRequest() { M().EndQuestionRequest(); return 0; }
	@Implementation protected static int AllowQuestion(int value) { M().AllowQuestion(value); return 0; }
	@Implementation protected static int SkipQuestion(int kernelSlotID) { M().SkipQuestion(kernelSlotID); return 0; }
	@Implementation protected static int EndQuestion() { M().EndQuestion(); return 0; }
	@Implementation protected static int GiveoutToken(int slotID) { M().Token(slotID); return 0; }
	@Implementation protected static int GiveoutToken2(int targetSlotID, int recordingMode, int tag[]) { M().Token(targetSlotID); return 0; }
	@Implementation protected static int RetrieveToken() { M().Token(M().m_iMyID); return 0; }
	@Implementation protected static int Disconnect(int reason) { M().Disconnect(reason); return 0; }
	@Implementation protected static int JoinResponse(String strUserID, String strSessionID, int iCommand) { M().JoinResponse(strUserID, iCommand); return 0; }
	@Implementation protected static int OwnerResponse(String strSessionID, int iCommand) { M().JoinResponse(null, iCommand); return 0; }
	@Implementation protected static int TokenHolderAcceptUninvitedGuest(int nSlotID) { M().m_iAcceptGuest = nSlotID; return 0; }
	@Implementation protected static int Poll() { M().Poll(false); return 0; }
	@Implementation protected static int TokenHolderPoll() { M().Poll(true); return 0; }
	@Implementation protected static int PollResult(int pid) { M().PollAnswer(pid, false); return 0; }
	@Implementation protected static int TokenHolderPollResult(int nPollID) { M().PollAnswer(nPollID, true); return 0; }
	@Implementation protected static int AssignAssistant(int AssistantsID) { M().AssignAssistant(AssistantsID); return 0; }
	@Implementation protected static int SetController(int slotID) { M().SetController(slotID); return 0; }
	@Implementation protected static int SetControlFlag(int controlFlag) { M().SetControlFlag(controlFlag); return 0; }
	@Implementation protected static int SetRecordingStatus(int status) { M().SetRecordingStatus(status); return 0; }
	@Implementation protected static int UpdateVideoSendingStatus(int newStatus) { M().VideoSending(newStatus); return 0; }
	/** The callers pass (path, type, temp file) into (szFilename, iWidth, iHeight). */
	@Implementation protected static void UploadSelfPicture(String szFilename, int iWidth, int iHeight) { M().UploadSelfPicture(szFilename, iWidth); }
	/** The caller passes (title, file, temporary) into (szFilename, szDescription, iFlag). */
	@Implementation protected static int JointBrowsing(int Page, byte[] szURL, int URLLen) { return MeetingWeb.Get(M()).Send(Page, szURL, URLLen, 0); }
	@Implementation protected static int JointBrowsingMode(int SessionID) { return MeetingWeb.Get(M()).Send(-1, null, 0, SessionID); }
	@Implementation protected static int RequestVideo(int kind) { M().m_bRecvVideo = kind != 0; return 0; }
	@Implementation protected static int ParticipantVideoAssignSpeaker(int slotID) { M().Speaker(slotID, true); return 0; }
	@Implementation protected static int ParticipantVideoStopSpeaker(int slotID) { M().Speaker(slotID, false); return 0; }

	/** The callers pass (timestamp, packet number): packet number at 3..4, timestamp at 5..8 and 9,10,13,14. */
	@Implementation protected static void WriteTimestampGiven(byte[] outPacket, int socketIndex, short timeInMs)
	{
		outPacket[3] = (byte) (timeInMs >> 8);
		outPacket[4] = (byte) timeInMs;
		for (int i = 0; i < 4; i++)
			outPacket[5 + i] = (byte) (socketIndex >> (24 - 8 * i));
		outPacket[9] = outPacket[5];
		outPacket[10] = outPacket[6];
		outPacket[13] = outPacket[7];
		outPacket[14] = outPacket[8];
	}

	// recordings: the player (written apart) answers these
	@Implementation protected static int PlayerPlay() { return M().PlayerCommand("PlayerPlay", 0); }
	@Implementation protected static int PlayerPause() { return M().PlayerCommand("PlayerPause", 0); }
	@Implementation protected static int PlayerRandomAccess(int nSecond) { return M().PlayerCommand("PlayerRandomAccess", nSecond); }
	@Implementation protected static int PlayerRequestRepeat(int repeatTime) { return M().PlayerCommand("PlayerRequestRepeat", repeatTime); }
	@Implementation protected static int PlaybackPlay() { return M().PlayerCommand("PlaybackPlay", 0); }
	@Implementation protected static int PlaybackPause() { return M().PlayerCommand("PlaybackPause", 0); }
	@Implementation protected static int PlaybackRandomAccess(int nSecond) { return M().PlayerCommand("PlaybackRandomAccess", nSecond); }
	@Implementation protected static int PlaybackRequestRepeat(int count) { return M().PlayerCommand("PlaybackRequestRepeat", count); }

	// plug-in channels (the callers' order: see jnkernel's wrappers)
	@Implementation protected static int RequestPlugInChannel(int SST, int userID, short taskClass, short taskID, byte[] addData, int addDataLen, int SID) { return M().RequestChannel(SST, userID, taskClass, taskID, addData, addDataLen); }
	@Implementation protected static int PlugInSend(int SST, int remoteUserID, byte[] data, int nSID, int dataLen, int nSepMode) { return M().ChannelSend(SST, M().m_iMyID, remoteUserID, data, false); }
	@Implementation protected static int PlugInControlChannelSend(int basicUserID, int userID, int controlType, int param1, byte[] data) { return M().ChannelSend(basicUserID, M().m_iMyID, param1, data, true); }
	@Implementation protected static int PlugInSetStaticData(int SST, byte[] pData) { return M().SetStaticData(SST, M().m_iMyID, pData); }
	@Implementation protected static int PlugInSetRecvingPrio(int SST, int prioSuggest)
	{
		Meeting.Channel ch = M().FindChannel(SST);
		if (ch == null)
			return 1;
		ch.m_iRecvPrio = prioSuggest;
		return 0;
	}
	@Implementation protected static int PlugInCloseChannel(int SST) { return M().CloseChannel(SST); }

	// slides and marks (MeetingSlides; the callers' order: see jnkernel's wrappers and JNCI.SendMark)
	@Implementation protected static void UploadSlide(String szFilename, String szDescription, int iFlag) { MeetingSlides.Get().Upload(szFilename, szDescription, iFlag); }
	@Implementation protected static void StopSlideUpload() { MeetingSlides.Get().StopUpload(); }
	@Implementation protected static void DownloadSlide(int slideId) { MeetingSlides.Get().Download(slideId); }
	@Implementation protected static void StopSlideDownload() { MeetingSlides.Get().StopDownload(); }
	@Implementation protected static int FlipSlide(int SlideId) { return MeetingSlides.Get().Flip(SlideId); }
	@Implementation protected static int DeleteSlide(int slideID) { return MeetingSlides.Get().Delete(slideID); }
	@Implementation protected static int SendNewStroke(byte mark, int pageNum, int pathID, int context, int penSize, int count, int[] posX, int[] posY, int markFlag) { return MeetingSlides.Get().Stroke(mark, pageNum, pathID, context, penSize, count, posX, posY, markFlag); }
	@Implementation protected static int SendNewText(byte type, int pageNum, int textID, int context, int x, int y, int w, int h, int size, String strText, int length) { return MeetingSlides.Get().Text(type, pageNum, textID, context, x, y, w, h, size, strText, null, length); }
	@Implementation protected static int SendNewText2(byte type, int pageNum, int textID, int context, int x, int y, int w, int h, int size, String strText, byte[] fontData, int length) { return MeetingSlides.Get().Text(type, pageNum, textID, context, x, y, w, h, size, strText, fontData, length); }
	@Implementation protected static int SendMarkMove(byte type, int page, int id, int offset_x, int offset_y, int UNUSED_1, int[] moveWith) { return MeetingSlides.Get().Move(type, page, id, offset_x, offset_y, UNUSED_1, moveWith); }
	@Implementation protected static int SendCustomizedMark(byte nMarkType, int nPageNumber, int nMarkID, int nAttrib, int nX, int nY, byte[] data) { return MeetingSlides.Get().Custom(nMarkType, nPageNumber, nMarkID, nAttrib, nX, nY, data); }
	@Implementation protected static int UndoMark(int id) { return MeetingSlides.Get().UndoMine(id); }
	@Implementation protected static int GlobalUndoMark(int slide, int mark) { return MeetingSlides.Get().GlobalUndo(slide, mark); }
	@Implementation protected static int SendClearMarking(int page) { return MeetingSlides.Get().Clear(page); }
	@Implementation protected static int FocusPointer(int prevX, int prevY, int newX, int newY, int targetWidth, int targetHeight, int slotID) { return MeetingSlides.Get().Pointer(prevX, prevY, newX, newY, targetWidth, targetHeight, slotID); }
	@Implementation protected static int FocusPointerEx(int prevX, int prevY, int newX, int newY, int targetWidth, int targetHeight, int slotID, int purpose, int sourceUserSlotID, int sourceX, int sourceY, int liveTime) { return MeetingSlides.Get().PointerEx(prevX, prevY, newX, newY, targetWidth, targetHeight, slotID, purpose, sourceUserSlotID, sourceX, sourceY, liveTime); }
}
