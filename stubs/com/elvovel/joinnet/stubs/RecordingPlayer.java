package com.elvovel.joinnet.stubs;

import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNcallback;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Stands in for the native kernel's recording player (work mode 2, a local .jnr): reads a
 * recording in a text format of its own (README) and plays it on its own clock, in kernel ticks
 * (ms): PlaybackInitStat, PlaybackTickUpdate about every second while playing and at once after
 * a seek, the recorded chat lines, slides and flips (through MeetingSlides, as the server hands
 * them out) at their ticks, event(6) at the end (or, with repeat on,
 * event(2) and the recording again from its start). A seek back starts the meeting afresh
 * (event(2)) and replays what happened up to the target. All callbacks come from the Meeting's
 * worker; the commands only queue work there.
 */
public class RecordingPlayer implements Meeting.Player
{
	static final int STEP_MS = 200;

	static class Event
	{
		int m_iTick;
		String m_strWhat;		// chat, slide or flip
		int m_iUserID;			// the speaker, the slide's owner, the slide flipped to
		String m_strText;		// the line, the slide's file
	}

	Meeting m_Meeting;
	String m_strPassword = null;
	int m_iStartTick = 0, m_iEndTick = 0;
	int[] m_Date = {2000, 1, 1, 0, 0};
	ArrayList<Event> m_Events = new ArrayList<Event>();

	// the clock: m_iClock at m_lWallMs, moving while m_bPlaying
	boolean m_bPlaying = false, m_bRepeat = false;
	int m_iClock, m_iLastUpdate, m_iNext = 0;
	long m_lWallMs;

	/** Meeting.ReadCommandLine's hook: null when the file is no recording of this format. */
	public static Meeting.Player Open(Meeting M)
	{
		RecordingPlayer P = new RecordingPlayer();
		P.m_Meeting = M;
		try {
			if (!P.Read(new File(M.m_strFile)))
				return null;
		}
		catch (Exception e) {
			JNLog.ReportException(e, "RecordingPlayer::Open()");
			return null;
		}
		M.Post(0, P::Begin);
		return P;
	}

	/**
	 * "key = value" lines (start, length, date, owner, users, password) and event lines
	 * "[h:]mm:ss chat <user id> <text>", "[h:]mm:ss slide <owner id> <file>" (the path relative to
	 * the recording) and "[h:]mm:ss flip <slide index>", the time counted from the start; '#' starts
	 * a comment line.
	 */
	boolean Read(File f) throws Exception
	{
		int iLength = -1;
		for (String strLine : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			strLine = strLine.trim();
			if (strLine.length() == 0 || strLine.startsWith("#"))
				continue;
			String[] s = strLine.split("\\s+", 4);
			if (s[0].contains(":") && s.length >= 3 && s[1].matches("chat|slide|flip") && s.length == (s[1].equals("flip") ? 3 : 4)) {
				Event e = new Event();
				e.m_iTick = Seconds(s[0]) * 1000;
				e.m_strWhat = s[1];
				e.m_iUserID = Integer.parseInt(s[2]);
				if (s.length == 4)
					e.m_strText = s[1].equals("slide") && !new File(s[3]).isAbsolute() ? new File(f.getAbsoluteFile().getParentFile(), s[3]).getPath() : s[3];
				m_Events.add(e);
				continue;
			}
			int iEqual = strLine.indexOf('=');
			if (iEqual < 0)
				return false;
			String strKey = strLine.substring(0, iEqual).trim().toLowerCase(), strValue = strLine.substring(iEqual + 1).trim();
			switch (strKey) {
			case "start":
				m_iStartTick = Integer.parseInt(strValue);
				break;
			case "length":
				iLength = Seconds(strValue) * 1000;
				break;
			case "date":
				String[] d = strValue.split("[-: ]+");
				for (int i = 0; i < m_Date.length && i < d.length; i++)
					m_Date[i] = Integer.parseInt(d[i]);
				break;
			case "owner":
				m_Meeting.m_iOwnerID = Integer.parseInt(strValue);
				break;
			case "users":
				m_Meeting.m_Users = Meeting.Pairs(strValue);
				break;
			case "password":
				m_strPassword = strValue;
				break;
			}
		}
		if (iLength < 0)
			return false;
		m_Events.sort((a, b) -> Integer.compare(a.m_iTick, b.m_iTick));
		for (Event e : m_Events)
			e.m_iTick += m_iStartTick;
		m_iEndTick = m_iStartTick + iLength;
		m_iClock = m_iLastUpdate = m_iStartTick;
		return true;
	}

	/** "7:30" or "1:02:05" → seconds. */
	static int Seconds(String str)
	{
		int iSeconds = 0;
		for (String strPart : str.split(":"))
			iSeconds = iSeconds * 60 + Integer.parseInt(strPart.trim());
		return iSeconds;
	}

	/** On the worker: the password first, then the meeting of the recording, then the clock. */
	void Begin()
	{
		if (m_strPassword != null && m_strPassword.length() > 0) {
			byte[] Password = new byte[64];
			int iLen = JNcallback.jn_callback_JNR_get_password(Password);
			if (!m_strPassword.equals(new String(Password, 0, Math.max(0, iLen), StandardCharsets.UTF_8))) {
				JNcallback.jn_callback_MessageBox(JNcallback.JN_ERROR_BASE + JNcallback.ERROR_WRONG_PASSWD, 0x10);
				return;
			}
		}
		JNcallback.jn_callback_event(1);
		JNcallback.jn_callback_NetInitFinish();
		JNcallback.jn_callback_PlaybackInitStat(1, 0, 256000, m_iStartTick, m_iEndTick, m_Date[0], m_Date[1], m_Date[2], m_Date[3], m_Date[4], m_Meeting.m_iOwnerID, 0, m_Meeting.m_Users.size());
		Users();
		m_Meeting.Post(STEP_MS, this::Step);
	}

	/** The recording's token holder and participants; afresh, so the holder is given the token again. */
	void Users()
	{
		JNcallback.jn_callback_NewTokenHolder(-1);
		JNcallback.jn_callback_NewTokenHolder(m_Meeting.m_iOwnerID);
		for (java.util.Map.Entry<Integer, String> e : m_Meeting.m_Users.entrySet())
			JNcallback.jn_callback_AddUser(e.getKey(), e.getValue(), 0, 0, (byte) 0);
	}

	int Position()
	{
		return m_bPlaying ? (int) Math.min(m_iEndTick, m_iClock + System.currentTimeMillis() - m_lWallMs) : m_iClock;
	}

	/** Sends the recorded events up to iTick that have not been sent yet. */
	void Deliver(int iTick)
	{
		for (; m_iNext < m_Events.size() && m_Events.get(m_iNext).m_iTick <= iTick; m_iNext++) {
			Event e = m_Events.get(m_iNext);
			switch (e.m_strWhat) {
			case "chat":
				JNcallback.jn_callback_ChatText(e.m_iUserID, -1, 0, m_Meeting.Name(e.m_iUserID) + ">" + e.m_strText, 65001);
				break;
			case "slide":
				MeetingSlides.Get().Add(new File(e.m_strText).getName(), e.m_strText, e.m_iUserID, true);
				break;
			case "flip":
				// after the title Add posts, as the server relays them
				if (MeetingSlides.Get().Flip(e.m_iUserID) == 0)
					m_Meeting.Post(0, () -> JNcallback.jn_callback_FlipSlide(0, e.m_iUserID, 0));
				break;
			}
		}
	}

	/** Runs on the worker every STEP_MS for the life of the meeting. */
	void Step()
	{
		if (m_bPlaying) {
			int iTick = Position();
			Deliver(iTick);
			if (iTick >= m_iEndTick) {
				JNcallback.jn_callback_PlaybackTickUpdate(m_iEndTick);
				if (m_bRepeat)
					Seek(m_iStartTick);
				else {
					m_bPlaying = false;
					m_iClock = m_iEndTick;
					JNcallback.jn_callback_event(6);
				}
			}
			else if (iTick - m_iLastUpdate >= 1000) {
				m_iLastUpdate = iTick;
				JNcallback.jn_callback_PlaybackTickUpdate(iTick);
			}
		}
		m_Meeting.Post(STEP_MS, this::Step);
	}

	/** Sets the clock (clamped to the recording); going back replays the meeting from its start. */
	void Seek(int iTick)
	{
		iTick = Math.max(m_iStartTick, Math.min(iTick, m_iEndTick));
		if (iTick < Position()) {
			JNcallback.jn_callback_event(2);
			MeetingSlides.g_Slides = new MeetingSlides(m_Meeting);
			Users();
			m_iNext = 0;
		}
		Deliver(iTick);
		m_iClock = m_iLastUpdate = iTick;
		m_lWallMs = System.currentTimeMillis();
		JNcallback.jn_callback_PlaybackTickUpdate(iTick);
	}

	/** Player* and Playback* commands (the UI thread's): queued to the worker in their order. */
	@Override
	public int Command(String strCommand, int iArg)
	{
		String strWhat = strCommand.replaceFirst("^Play(er|back)", "");
		m_Meeting.Post(0, () -> {
			switch (strWhat) {
			case "Play":
				if (!m_bPlaying) {
					m_lWallMs = System.currentTimeMillis();
					m_bPlaying = true;
				}
				break;
			case "Pause":
				m_iClock = Position();
				m_bPlaying = false;
				break;
			case "RandomAccess":
				Seek(iArg);
				break;
			case "RequestRepeat":
				m_bRepeat = iArg != 0;
				break;
			}
		});
		return 0;
	}
}
