package com.elvovel.joinnet.stubs;

import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNPreference;
import com.elvovel.joinnet.JNcallback;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the native meeting kernel and the meeting server behind it: one meeting, held in
 * this process. The meeting file's own section [standin] says who I am, who else is there and what
 * they do (keys in the README). What this client sends comes back the way a relaying server
 * delivers it. Every callback is made from one worker thread of its own (a queue), never with a
 * lock held, since the Java callbacks re-enter the kernel and wait for the UI thread.
 */
public class Meeting
{
	public static final String SECTION = "standin";
	public static final int JN_JNJ_FILE_READ_ERROR = JNcallback.JN_JNJ_FILE_READ_ERROR;
	public static final int JN_JNR_FILE_ERROR = JNcallback.JN_JNR_FILE_ERROR;
	public static final int JN_QUESTION_SKIPPED = JNcallback.JN_QUESTION_SKIPPED;

	/** A recording player (written apart) answers the Player and Playback commands. */
	public interface Player
	{
		int Command(String strCommand, int iArg);
	}

	/** A simulated participant that has joined a plug-in channel (e.g. a desktop host). */
	public interface ChannelMember
	{
		void Received(Channel ch, int iFromID, byte[] data, boolean bControl);
		void StaticData(Channel ch, byte[] data);
	}

	public static class Channel
	{
		public int m_iID;
		public int m_iType;
		public int m_iData1;
		public short m_sData2, m_sData3;
		public byte[] m_Data4 = new byte[8];
		public int m_iOwnerID;
		public byte[] m_StaticData = new byte[0];
		public int m_iRecvPrio;
		public boolean m_bMe;
		public Map<Integer, ChannelMember> m_Members = new LinkedHashMap<Integer, ChannelMember>();

		public boolean IsGuid(int iData1, short sData2, short sData3, byte[] data4)
		{
			return m_iData1 == iData1 && m_sData2 == sData2 && m_sData3 == sData3 && java.util.Arrays.equals(m_Data4, data4);
		}
	}

	static ScheduledExecutorService g_Worker = NewWorker();
	static Meeting g_Meeting = new Meeting();

	// what the file says
	public String m_strFile;
	public int m_iWorkMode = 0;
	public boolean m_bSpecified = false;
	public String m_strMyName = "";
	public int m_iMyID = -1;
	public boolean m_bOwner = false;
	public int m_iOwnerID = 0;
	public LinkedHashMap<Integer, String> m_Users = new LinkedHashMap<Integer, String>();
	public LinkedHashMap<Integer, Integer> m_PollAnswers = new LinkedHashMap<Integer, Integer>();
	public ArrayList<Integer> m_Askers = new ArrayList<Integer>();
	public int m_iMirrorID = -1;
	public int m_iThirdParty = 0;
	public boolean m_bAdmit = true;
	public int m_iAdmitMs = 1000;
	public int m_iJoinID = -1;
	public String m_strJoinName = "";
	public int m_iJoinMs = 1000;
	public int m_iAskMs = 1000;
	public boolean m_bAllowMyQuestion = true;
	public int m_iMeetingControl = 1, m_iHolderPoll = 0, m_iBan = 0, m_iPlugIn = 1;
	public int m_iAudioChannels = 0, m_iVideoChannels = 0;
	// the kind of meeting, and what the kernel or the server does on its own
	public boolean m_bWebOffice = false, m_bOwnerAbsent = false;
	public String m_strPassword = "";
	public int m_iPollMs = -1, m_iDropMs = -1, m_iEndMs = -1, m_iEndCode = 0;

	// what the meeting is now
	public volatile int m_iConnecting = 0;
	public volatile boolean m_bConnected = false;
	public volatile boolean m_bQuit = false;
	public volatile int m_iHolderID = -1;
	public volatile int m_iDataSender = -1;
	public volatile int m_iController = -1;
	public volatile int m_iControlFlag = 0;
	public volatile int m_iAcceptGuest = 0;
	public volatile int m_iRecording = 0;
	public volatile int m_iIdle = 0;
	public volatile int m_iVideoSending = 1;
	public volatile boolean m_bRecvVideo = true;
	public volatile boolean m_bQuestion = false;
	public volatile int m_iMyPollAnswer = 0;
	public volatile int m_iAssistant = -1;
	public volatile boolean m_bDropped = false;
	public volatile long m_lStartMs = System.currentTimeMillis();
	public String m_strTmpDir = "";
	public String m_strCacheUserID = "", m_strCachePassword = "";
	public String m_strPicture = "";
	public int m_iPictureType = 0;
	/** The slides uploaded, title to content. */
	public Player m_Player;
	public ArrayList<Channel> m_Channels = new ArrayList<Channel>();

	static ScheduledExecutorService NewWorker()
	{
		ScheduledThreadPoolExecutor Worker = new ScheduledThreadPoolExecutor(1, r -> {
			Thread th = new Thread(r, "Meeting stand-in");
			th.setDaemon(true);
			return th;
		});
		return Worker;
	}

	public static Meeting Get()
	{
		return g_Meeting;
	}

	/** Ends the meeting and the worker; the next one starts afresh (between tests). */
	public static synchronized void Shutdown()
	{
		g_Meeting.m_bQuit = true;
		g_Worker.shutdownNow();
		g_Worker = NewWorker();
		g_Meeting = new Meeting();
	}

	/** Runs on the worker after iDelayMs, unless this meeting has ended by then. */
	public void Post(int iDelayMs, Runnable r)
	{
		Runnable task = () -> {
			try {
				if (!m_bQuit && g_Meeting == this)
					r.run();
			}
			catch (Throwable e) {
				JNLog.ReportException(new Exception(e), "Meeting::Post()");
			}
		};
		try {
			g_Worker.schedule(task, iDelayMs, TimeUnit.MILLISECONDS);
		}
		catch (Exception e) {
			JNLog.ReportException(e, "Meeting::Post()");
		}
	}

	/**
	 * "<program> <path>": the path may hold spaces, so split at the first one. Returns 0 when the
	 * kernel cannot read the file, after telling the user as the kernel does.
	 */
	public static int ReadCommandLine(String strLine)
	{
		int iSpace = strLine.indexOf(' ');
		String strPath = iSpace >= 0 ? strLine.substring(iSpace + 1) : strLine;
		Meeting Old = g_Meeting;
		Old.m_bQuit = true;
		Meeting M = new Meeting();
		M.m_strTmpDir = Old.m_strTmpDir;
		M.m_strFile = strPath;
		g_Meeting = M;
		int iError = 0;
		if (strPath.toLowerCase().endsWith(".jnr")) {
			M.m_iWorkMode = 2;
			Object o = Hook("RecordingPlayer", "Open", M);
			if (o instanceof Player)
				M.m_Player = (Player) o;
			else
				iError = JN_JNR_FILE_ERROR;
		}
		else if (!M.Load(strPath))
			iError = JN_JNJ_FILE_READ_ERROR;
		if (iError != 0) {
			final int iCode = iError;
			M.m_bSpecified = false;
			M.Post(0, () -> JNcallback.jn_callback_MessageBox(iCode, 0x10));
			return 0;
		}
		return 1;
	}

	/** Reads [standin]; false if the file has no such section (or no such file). */
	boolean Load(String strPath)
	{
		if (!new File(strPath).canRead())
			return false;
		String strRole = Key("role", "");
		if (strRole.length() == 0)
			return false;
		m_bOwner = strRole.equalsIgnoreCase("owner");
		m_iOwnerID = Int("owner", 0);
		m_iMyID = Int("id", m_bOwner ? m_iOwnerID : 1);
		m_strMyName = Key("name", m_bOwner ? "Owner" : "Guest");
		m_Users = Pairs(Key("users", ""));
		for (Map.Entry<Integer, String> e : Pairs(Key("poll_answers", "")).entrySet())
			m_PollAnswers.put(e.getKey(), Integer.parseInt(e.getValue().trim()));
		m_Askers.addAll(Pairs(Key("ask", "")).keySet());
		m_iMirrorID = Int("mirror", -1);
		m_iThirdParty = Int("third_party", 0);
		m_bAdmit = !Key("admit", "yes").equalsIgnoreCase("no");
		m_iAdmitMs = Int("admit_after", 1) * 1000;
		LinkedHashMap<Integer, String> Join = Pairs(Key("join", ""));
		for (Map.Entry<Integer, String> e : Join.entrySet()) {
			m_iJoinID = e.getKey();
			m_strJoinName = e.getValue();
		}
		m_iJoinMs = Int("join_after", 1) * 1000;
		m_iAskMs = Int("ask_after", 1) * 1000;
		m_bAllowMyQuestion = !Key("answer_question", "allow").equalsIgnoreCase("skip");
		m_iMeetingControl = Int("meeting_control", 1);
		m_iHolderPoll = Int("holder_poll", 0);
		m_iBan = Int("ban", 0);
		m_iPlugIn = Int("plugin", 1);
		m_iAudioChannels = Int("audio_channels", 0);
		m_iVideoChannels = Int("video_channels", 0);
		m_bWebOffice = Int("web_office", 0) != 0;
		m_strPassword = Key("password", "");
		m_bOwnerAbsent = !m_bOwner && Key("owner_absent", "no").equalsIgnoreCase("yes");
		m_iPollMs = Int("poll_after", -1) * 1000;
		m_iDropMs = Int("drop_after", -1) * 1000;
		m_iEndMs = Int("end_after", -1) * 1000;
		m_iEndCode = Key("end", "over").equalsIgnoreCase("removed") ? JNcallback.JN_DISCONNECT_BY_OWNER : JNcallback.JN_MEETING_OVER;
		m_bSpecified = true;
		return true;
	}

	String Key(String strKey, String strDef)
	{
		return JNPreference.GetProfileString(SECTION, strKey, strDef, m_strFile);
	}

	int Int(String strKey, int iDef)
	{
		return JNPreference.GetProfileInt(SECTION, strKey, iDef, m_strFile);
	}

	/** "1:Bob, 2:Carol Lee" → {1=Bob, 2=Carol Lee}; an item without a name keeps "". */
	static LinkedHashMap<Integer, String> Pairs(String str)
	{
		LinkedHashMap<Integer, String> map = new LinkedHashMap<Integer, String>();
		for (String strItem : str.split(",")) {
			String[] kv = strItem.split(":", 2);
			try {
				map.put(Integer.parseInt(kv[0].trim()), kv.length > 1 ? kv[1].trim() : "");
			}
			catch (NumberFormatException e) {
			}
		}
		return map;
	}

	/** Calls static Name(Meeting) of a stand-in written apart, if it is there. */
	static Object Hook(String strClass, String strMethod, Meeting M)
	{
		try {
			Class<?> c = Class.forName("com.elvovel.joinnet.stubs." + strClass, true, Meeting.class.getClassLoader());
			return c.getMethod(strMethod, Meeting.class).invoke(null, M);
		}
		catch (ClassNotFoundException e) {
			return null;
		}
		catch (Exception e) {
			JNLog.ReportException(e, "Meeting::Hook()");
			return null;
		}
	}

	public boolean IsHolder()
	{
		return m_bConnected && m_iHolderID == m_iMyID;
	}

	public String Name(int iID)
	{
		if (iID == m_iMyID)
			return m_strMyName;
		String str = m_Users.get(iID);
		return str != null ? str : "";
	}

	/** The connection: the server answers a while later, on the worker. */
	public int InitConnectMedia(int iReconnect)
	{
		if (!m_bSpecified)
			return 0;
		m_bQuit = false;
		Post(0, () -> {
			if (!Password())
				return;
			if (iReconnect != 0)
				Connected();
			else if (m_bOwnerAbsent) {
				m_iConnecting = 0;
				if (JNcallback.jn_callback_BeginToLeaveMessage(0, Name(m_iOwnerID)) == 1) {
					m_Users.remove(m_iOwnerID);
					Connected();
				}
			}
			else if (!m_bOwner) {
				JNcallback.jn_callback_WaitForResponse(m_strMyName);
				Post(m_iAdmitMs, () -> {
					if (m_bAdmit)
						Connected();
					else {
						m_iConnecting = 0;
						JNcallback.jn_callback_BeginToLeaveMessage(1, Name(m_iOwnerID));
					}
				});
			}
			else
				Connected();
		});
		return 1;
	}

	void Connected()
	{
		m_iConnecting = 0;
		m_bConnected = true;
		m_lStartMs = System.currentTimeMillis();
		m_iHolderID = m_Users.containsKey(m_iOwnerID) || m_iOwnerID == m_iMyID ? m_iOwnerID : m_iMyID;
		JNcallback.jn_callback_event(0);
		JNcallback.jn_callback_NetInitFinish();
		JNcallback.jn_callback_NewTokenHolder(m_iHolderID);
		JNcallback.jn_callback_AddUser(m_iMyID, m_strMyName, 0, 0, (byte) 0x02);
		for (Map.Entry<Integer, String> e : m_Users.entrySet())
			JNcallback.jn_callback_AddUser(e.getKey(), e.getValue(), 0, 0, (byte) (e.getKey() == m_iMirrorID ? 0x02 : 0));
		Hook("MediaMirror", "Start", this);
		Hook("MeetingWeb", "Start", this);
		Hook("DesktopHost", "Start", this);
		Hook("PeerDraw", "Start", this);
		Hook("MeetingSlides", "Start", this);
		if (m_iJoinID >= 0 && m_bOwner)
			Post(m_iJoinMs, () -> JNcallback.jn_callback_JoinRequest("join" + m_iJoinID, String.valueOf(m_iJoinID), m_strJoinName));
		if (IsHolder())
			Post(m_iAskMs, this::Ask);
		if (m_iPollMs >= 0 && !IsHolder())
			Post(m_iPollMs, () -> JNcallback.jn_callback_PollRequest());
		if (m_iDropMs >= 0 && !m_bDropped)
			Post(m_iDropMs, () -> {
				m_bDropped = true;
				m_bConnected = false;
				JNcallback.jn_callback_DisconnectFromMCU(0);
			});
		if (m_iEndMs >= 0)
			Post(m_iEndMs, () -> {
				m_bConnected = false;
				JNcallback.jn_callback_MessageBox(m_iEndCode, 0x40);
				JNcallback.jn_callback_event(4);
			});
	}

	/**
	 * A third-party meeting with a password: the kernel asks for it (from its own thread, as the
	 * dialog blocks) until it is right; a wrong one is refused and asked again. Cancel gives up.
	 * A web office's owner password came from the login dialog: a wrong one is refused and the
	 * login asked again. False when the connection does not go on.
	 */
	boolean Password()
	{
		if (m_strPassword.length() == 0 || m_bOwnerAbsent)
			return true;
		if (m_bWebOffice) {
			if (!m_bOwner || m_strPassword.equals(m_strCachePassword))
				return true;
			m_iConnecting = 0;
			JNcallback.jn_callback_MessageBox(JNcallback.JN_ERROR_BASE + JNcallback.ERROR_WRONG_PASSWD, 0x10);
			JNcallback.jn_callback_RequestConnect();
			return false;
		}
		if (m_iThirdParty == 0)
			return true;
		while (!m_bQuit) {
			byte[] buf = new byte[64];
			int iLength = JNcallback.jn_callback_thirdparty_get_password(buf);
			if (iLength <= 0)
				break;
			if (new String(buf, 0, iLength).equals(m_strPassword))
				return true;
			JNcallback.jn_callback_MessageBox(JNcallback.JN_ERROR_BASE + JNcallback.ERROR_WRONG_PASSWD, 0x10);
		}
		m_iConnecting = 0;
		return false;
	}

	/** The participants the file names ask to talk, one after another, while I hold the token. */
	void Ask()
	{
		for (int iID : m_Askers)
			if (IsHolder() && m_Users.containsKey(iID) && m_iDataSender != iID)
				JNcallback.jn_callback_AddQuestion(iID);
	}

	public void Quit()
	{
		m_bConnected = false;
		m_bQuit = true;
		m_iConnecting = 0;
	}

	public int SessionTick()
	{
		return (int) (System.currentTimeMillis() - m_lStartMs);
	}

	public void Chat(int iTarget, String strText)
	{
		String strMessage = m_strMyName + ">" + strText;
		Post(0, () -> JNcallback.jn_callback_ChatText(m_iMyID, iTarget, 0, strMessage, 65001));
	}

	/** My question goes to the holder: a participant answers from the file; if I hold it, I do. */
	public void AskQuestion()
	{
		m_bQuestion = true;
		if (IsHolder()) {
			Post(0, () -> JNcallback.jn_callback_AddQuestion(m_iMyID));
			return;
		}
		Post(1000, () -> {
			if (!m_bQuestion)
				return;
			m_bQuestion = false;
			if (m_bAllowMyQuestion) {
				m_iDataSender = m_iMyID;
				JNcallback.jn_callback_NewDataSender(m_iMyID);
			}
			else
				JNcallback.jn_callback_UpdateStatus(JN_QUESTION_SKIPPED);
		});
	}

	public void EndQuestionRequest()
	{
		m_bQuestion = false;
		if (IsHolder())
			Post(0, () -> JNcallback.jn_callback_CancelQuestion(m_iMyID));
	}

	public void AllowQuestion(int iID)
	{
		m_iDataSender = iID;
		if (iID == m_iMyID)
			m_bQuestion = false;
		Post(0, () -> JNcallback.jn_callback_NewDataSender(iID));
	}

	public void SkipQuestion(int iID)
	{
		Post(0, () -> JNcallback.jn_callback_CancelQuestion(iID));
	}

	public void EndQuestion()
	{
		m_iDataSender = -1;
		Post(0, () -> JNcallback.jn_callback_NewDataSender(-1));
	}

	public void Token(int iID)
	{
		if (iID != m_iMyID && !m_Users.containsKey(iID))
			return;
		m_iHolderID = iID;
		Post(0, () -> {
			JNcallback.jn_callback_NewTokenHolder(iID);
			if (iID == m_iMyID)
				Post(m_iAskMs, this::Ask);
		});
	}

	public void Disconnect(int iID)
	{
		if (m_Users.remove(iID) != null)
			Post(0, () -> JNcallback.jn_callback_DeleteUser(iID, 1));
	}

	/** The owner's answer to a join request; accepted users join the meeting. */
	public void JoinResponse(String strUserID, int iCommand)
	{
		int iID;
		try {
			iID = Integer.parseInt(strUserID);
		}
		catch (Exception e) {
			iID = m_iJoinID;
		}
		if (iCommand != 1 || iID != m_iJoinID)
			return;
		final int iNew = iID;
		m_Users.put(iNew, m_strJoinName);
		Post(0, () -> JNcallback.jn_callback_AddUser(iNew, m_strJoinName, 0, 0, (byte) 0));
	}

	/** What the server receives and no participant shows: one line, with the sender's name. */
	public void Print(int iFromID, String str)
	{
		System.out.println("Meeting server, from " + Name(iFromID) + ": " + str);
	}

	public void PollAnswer(int iAnswer, boolean bHolderPoll)
	{
		m_iMyPollAnswer = iAnswer;
		Print(m_iMyID, (bHolderPoll ? "answer to the holder's poll " : "answer to the poll ") + iAnswer);
	}

	public void AssignAssistant(int iID)
	{
		m_iAssistant = iID;
		Print(m_iMyID, "deputy " + Name(iID) + " (" + iID + ")");
	}

	/** Each participant the file gives an answer answers the poll, a second later. */
	public void Poll(boolean bHolderPoll)
	{
		Post(1000, () -> {
			for (Map.Entry<Integer, Integer> e : m_PollAnswers.entrySet())
				if (m_Users.containsKey(e.getKey())) {
					if (bHolderPoll)
						JNcallback.jn_callback_AddTokenHolderPollResult(e.getKey(), e.getValue());
					else
						JNcallback.jn_callback_AddPollResult(e.getKey(), e.getValue());
				}
		});
	}

	public void SetController(int iID)
	{
		m_iController = iID;
		Post(0, () -> JNcallback.jn_callback_NewController(iID));
	}

	public void SetControlFlag(int iFlag)
	{
		m_iControlFlag = iFlag;
		Post(0, () -> JNcallback.jn_callback_NewControlFlag(iFlag));
	}

	public void SetRecordingStatus(int iStatus)
	{
		m_iRecording = iStatus;
		Post(0, JNcallback::jn_callback_RecordingStatusNotification);
	}

	public void VideoSending(int iStatus)
	{
		m_iVideoSending = iStatus;
		Post(0, () -> JNcallback.jn_callback_VideoSendingStatusNotification(m_iMyID));
	}

	public void UploadSelfPicture(String strPath, int iType)
	{
		m_strPicture = strPath;
		m_iPictureType = iType;
		Print(m_iMyID, "my picture " + strPath + ", type " + iType + ", " + new File(strPath).length() + " bytes");
		Post(0, () -> JNcallback.jn_callback_SelfPictureReady(m_iMyID));
	}

	public void Speaker(int iID, boolean bOpen)
	{
		Post(0, () -> JNcallback.jn_callback_ParticipantVideoSpeakerStatus(iID, bOpen ? 1 : 0, bOpen ? 1 : -1));
	}

	public int PlayerCommand(String strCommand, int iArg)
	{
		Player P = m_Player;
		return P != null ? P.Command(strCommand, iArg) : 0;
	}

	// ---- plug-in channels: a relay, as the server's ----

	public synchronized Channel FindChannel(int iID)
	{
		for (Channel ch : m_Channels)
			if (ch.m_iID == iID)
				return ch;
		return null;
	}

	/** My request: an open channel of the same GUID is joined, otherwise a new one is made. */
	public int RequestChannel(int iType, int iData1, short sData2, short sData3, byte[] data4, int iRequestID)
	{
		Channel ch = OpenChannel(iType, iData1, sData2, sData3, data4, m_iMyID);
		ch.m_bMe = true;
		Hook("PeerDraw", "Join", this);
		// The answer comes back after a round trip to the server, as the caller expects (it keeps
		// the request id once this call has returned).
		Post(100, () -> JNcallback.jn_callback_PlugInRequestChannelResponse(0, iRequestID, ch.m_iID));
		return 0;
	}

	/** Hook for a simulated participant (e.g. a desktop host): joins or opens the GUID's channel. */
	public Channel JoinChannel(int iType, int iData1, short sData2, short sData3, byte[] data4, int iUserID, ChannelMember member)
	{
		Channel ch = OpenChannel(iType, iData1, sData2, sData3, data4, iUserID);
		ch.m_bMe = true; // the server puts every participant on a channel someone opens
		synchronized (this) {
			ch.m_Members.put(iUserID, member);
		}
		return ch;
	}

	synchronized Channel OpenChannel(int iType, int iData1, short sData2, short sData3, byte[] data4, int iOwnerID)
	{
		for (Channel ch : m_Channels)
			if (ch.IsGuid(iData1, sData2, sData3, data4))
				return ch;
		Channel ch = new Channel();
		ch.m_iID = m_Channels.size() + 1;
		ch.m_iType = iType;
		ch.m_iData1 = iData1;
		ch.m_sData2 = sData2;
		ch.m_sData3 = sData3;
		if (data4 != null)
			System.arraycopy(data4, 0, ch.m_Data4, 0, Math.min(8, data4.length));
		ch.m_iOwnerID = iOwnerID;
		m_Channels.add(ch);
		return ch;
	}

	/**
	 * Data from iFromID to iTarget (<0 for everyone) goes to the other members of the channel:
	 * to simulated ones at once, to me (when I am a member) by a callback.
	 */
	public int ChannelSend(int iChannel, int iFromID, int iTarget, byte[] data, boolean bControl)
	{
		Channel ch = FindChannel(iChannel);
		if (ch == null || data == null)
			return 1;
		byte[] copy = data.clone();
		ArrayList<Map.Entry<Integer, ChannelMember>> Members;
		synchronized (this) {
			Members = new ArrayList<Map.Entry<Integer, ChannelMember>>(ch.m_Members.entrySet());
		}
		Post(0, () -> {
			for (Map.Entry<Integer, ChannelMember> e : Members)
				if (e.getKey() != iFromID && (iTarget < 0 || iTarget == e.getKey()))
					e.getValue().Received(ch, iFromID, copy, bControl);
			// control data to everyone comes back to its sender too (RdcCOMWnd's presenter hears its own ASSIGN_CONTROL)
			if (ch.m_bMe && (iFromID != m_iMyID || bControl && iTarget < 0) && (iTarget < 0 || iTarget == m_iMyID)) {
				if (bControl)
					JNcallback.jn_callback_PlugInControlChannelData(ch.m_iID, iFromID, copy);
				else
					JNcallback.jn_callback_PlugInPacketRecved(copy, copy.length, iFromID, ch.m_iID);
			}
		});
		return 0;
	}

	/** The channel's static data; every member (me included) hears of the new value. */
	public int SetStaticData(int iChannel, int iFromID, byte[] data)
	{
		Channel ch = FindChannel(iChannel);
		if (ch == null || data == null)
			return 1;
		ch.m_StaticData = data.clone();
		ArrayList<ChannelMember> Members;
		synchronized (this) {
			Members = new ArrayList<ChannelMember>(ch.m_Members.values());
		}
		Post(0, () -> {
			for (ChannelMember m : Members)
				m.StaticData(ch, ch.m_StaticData);
			if (ch.m_bMe)
				JNcallback.jn_callback_PlugInSetStaticDataResponse(0, ch.m_iID, ch.m_StaticData);
		});
		return 0;
	}

	public int CloseChannel(int iChannel)
	{
		Channel ch = FindChannel(iChannel);
		if (ch == null)
			return 1;
		ch.m_bMe = false;
		Post(0, () -> JNcallback.jn_callback_PlugInCloseChannelResponse(0, ch.m_iID));
		return 0;
	}
}
