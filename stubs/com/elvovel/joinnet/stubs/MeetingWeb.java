package com.elvovel.joinnet.stubs;

import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNcallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the meeting server's joint browsing and for the other participants' browsers.
 * What this client sends (JNcmd.JointBrowsing, JointBrowsingMode) goes to every other participant,
 * who follows: his browser fetches the URL and shows that page. A participant the meeting file
 * names in [standin] "browse = id:url" controls the browsing: browse_after s after the meeting
 * starts he brings the web pane to the front and opens url, then follows the first link of each
 * page, browse_links times, one every browse_after s. His commands reach me as the server relays them.
 */
public class MeetingWeb
{
	static final int GOTO = 1, LINK = 2;
	static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static final Pattern HREF = Pattern.compile("href\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
	static volatile MeetingWeb g_Web;

	/** A participant's browser: the page he shows and the pane he has in front. */
	public static class Browser
	{
		public String m_strUrl = "";
		public String m_strTitle = "";
		public String m_strPage = "";
		public int m_iPane = -1;
	}

	final Meeting m_Meeting;
	public final LinkedHashMap<Integer, Browser> m_Browsers = new LinkedHashMap<Integer, Browser>();

	MeetingWeb(Meeting M)
	{
		m_Meeting = M;
		for (int iID : M.m_Users.keySet())
			m_Browsers.put(iID, new Browser());
	}

	/** The browsing of this meeting (a new meeting starts afresh). */
	public static MeetingWeb Get(Meeting M)
	{
		MeetingWeb W = g_Web;
		if (W == null || W.m_Meeting != M)
			g_Web = W = new MeetingWeb(M);
		return W;
	}

	/** Called by the meeting when it is connected: the file's controller starts browsing. */
	public static Object Start(Meeting M)
	{
		MeetingWeb W = Get(M);
		for (java.util.Map.Entry<Integer, String> e : Meeting.Pairs(M.Key("browse", "")).entrySet()) {
			int iID = e.getKey();
			if (!M.m_Users.containsKey(iID) || e.getValue().length() == 0)
				continue;
			if (M.m_iHolderID != iID) {
				M.SetController(iID);
				M.SetControlFlag(M.m_iControlFlag | 64);
			}
			int iMs = M.Int("browse_after", 2) * 1000;
			M.Post(iMs, () -> W.Browse(iID, GOTO, e.getValue(), M.Int("browse_links", 0), iMs));
		}
		return W;
	}

	/** The controller iID opens strUrl, then follows iLinks links, one every iMs. */
	void Browse(int iID, int iMode, String strUrl, int iLinks, int iMs)
	{
		if (iMode == GOTO)
			Relay(iID, -1, 1, null);
		Relay(iID, iMode, 0, Packet(strUrl));
		if (iLinks <= 0)
			return;
		Matcher m = HREF.matcher(m_Browsers.get(iID).m_strPage);
		if (!m.find())
			return;
		try {
			String strNext = new URL(new URL(strUrl), m.group(1)).toString();
			m_Meeting.Post(iMs, () -> Browse(iID, LINK, strNext, iLinks - 1, iMs));
		}
		catch (Exception e) {
			JNLog.ReportException(e, "MeetingWeb::Browse()");
		}
	}

	/** What this client sends: the server relays it to the other participants. */
	public int Send(int iMode, byte[] Url, int iLen, int iPane)
	{
		if (!m_Meeting.m_bConnected)
			return 1;
		byte[] Data = Url != null ? java.util.Arrays.copyOf(Url, Math.min(iLen, Url.length)) : null;
		m_Meeting.Post(0, () -> Relay(m_Meeting.m_iMyID, iMode, iPane, Data));
		return 0;
	}

	/** From iFrom to everyone else: a browsing command (Data) or the pane in front (iMode -1). */
	void Relay(int iFrom, int iMode, int iPane, byte[] Data)
	{
		for (java.util.Map.Entry<Integer, Browser> e : m_Browsers.entrySet()) {
			Browser B = e.getValue();
			if (Data == null)
				B.m_iPane = iPane;
			else
				Load(e.getKey(), B, Url(Data));
		}
		if (iFrom == m_Meeting.m_iMyID)
			return;
		if (Data == null)
			JNcallback.jn_callback_JointBrowsingMode(iPane);
		else
			JNcallback.jn_callback_JointBrowsing(iMode, Data);
	}

	/** The browser shows the page at strUrl; an empty URL (no page further back) leaves it. */
	void Load(int iID, Browser B, String strUrl)
	{
		if (strUrl.length() == 0)
			return;
		B.m_strUrl = strUrl;
		B.m_strPage = Fetch(strUrl);
		Matcher m = TITLE.matcher(B.m_strPage);
		B.m_strTitle = m.find() ? m.group(1).trim() : "";
		System.out.println("[meeting] " + m_Meeting.Name(iID) + " shows " + strUrl + " \"" + B.m_strTitle + "\"");
	}

	static String Fetch(String strUrl)
	{
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(strUrl.contains("://") ? strUrl : "http://" + strUrl).openConnection();
			c.setConnectTimeout(2000);
			c.setReadTimeout(2000);
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				return out.toString(StandardCharsets.UTF_8);
			}
		}
		catch (Exception e) {
			return "";
		}
	}

	/** The packet starts with the URL, ended by a zero byte (target, headers, data follow). */
	static String Url(byte[] Data)
	{
		int i = 0;
		while (i < Data.length && Data[i] != 0)
			i++;
		return new String(Data, 0, i, StandardCharsets.UTF_8);
	}

	/** As this client sends one: the URL, an empty target and headers, no data, user agent 0. */
	static byte[] Packet(String strUrl)
	{
		byte[] Url = strUrl.getBytes(StandardCharsets.UTF_8);
		return java.util.Arrays.copyOf(Url, Url.length + 4);
	}
}
