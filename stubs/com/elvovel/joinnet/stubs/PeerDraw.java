package com.elvovel.joinnet.stubs;

import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.plugin.GUID;

import java.util.Map;
import java.util.Random;

/**
 * Stands in for the random draw plug-in of another participant (the same plug-in, on that
 * participant's computer). The participant the meeting file names in "draw" (id:min-max) draws
 * "draw_after" seconds after I join: it opens the plug-in's channel, sends the start of the draw
 * as control data and, three seconds later, the number it drew as the channel's static data, in
 * the plug-in's own layout (event byte, then min, max and number as little-endian ints).
 * The other participants join the draw's channel when it opens, as their plug-ins do, and print
 * the draw they are told of and the number they receive ("Random draw <name>: ...").
 */
public class PeerDraw implements Meeting.ChannelMember
{
	static final String CLSID = "{B3114DC5-0B96-4ab2-A0C7-3ECD9FD026D5}";
	final Meeting m_Meeting;
	final int m_iID;
	final boolean m_bDrawer;
	int m_iDrawerID = -1;

	PeerDraw(Meeting M, int iID, boolean bDrawer)
	{
		m_Meeting = M;
		m_iID = iID;
		m_bDrawer = bDrawer;
	}

	/** Called by the meeting once I have joined. */
	public static void Start(Meeting M)
	{
		for (Map.Entry<Integer, String> e : Meeting.Pairs(M.Key("draw", "")).entrySet()) {
			String[] Range = e.getValue().split("-");
			int iMin = Integer.parseInt(Range[0].trim()), iMax = Integer.parseInt(Range[1].trim());
			M.Post(M.Int("draw_after", 4) * 1000, () -> Draw(M, e.getKey(), iMin, iMax));
		}
	}

	static void Draw(Meeting M, int iID, int iMin, int iMax)
	{
		GUID g = GUID.ToGUID(CLSID);
		Meeting.Channel ch = M.JoinChannel(2, g.Data1, g.Data2, g.Data3, g.Data4, iID, new PeerDraw(M, iID, true));
		ch.m_bMe = true; // the server opens the channel to everyone in the meeting
		Join(M);
		M.ChannelSend(ch.m_iID, iID, -1, Data(0, iMin, iMax, 0, 9), true);
		int iNumber = iMin + new Random().nextInt(iMax - iMin + 1);
		M.Post(3000, () -> M.SetStaticData(ch.m_iID, iID, Data(1, iMin, iMax, iNumber, 13)));
	}

	static byte[] Data(int iEvent, int iMin, int iMax, int iNumber, int iSize)
	{
		byte[] Data = new byte[iSize];
		Data[0] = (byte) iEvent;
		JNUtil.SetInt(iMin, Data, 1);
		JNUtil.SetInt(iMax, Data, 5);
		if (iSize > 9)
			JNUtil.SetInt(iNumber, Data, 9);
		return Data;
	}

	/** Called when I open a plug-in channel, or a drawer opens the draw's: the others join that. */
	public static void Join(Meeting M)
	{
		GUID g = GUID.ToGUID(CLSID);
		synchronized (M) {
			for (Meeting.Channel ch : M.m_Channels)
				if (ch.IsGuid(g.Data1, g.Data2, g.Data3, g.Data4))
					for (int iID : M.m_Users.keySet())
						ch.m_Members.putIfAbsent(iID, new PeerDraw(M, iID, false));
		}
	}

	/** The start of a draw (control data); the drawer takes no data from others while it draws. */
	public void Received(Meeting.Channel ch, int iFromID, byte[] data, boolean bControl)
	{
		if (m_bDrawer || data.length < 9 || data[0] != 0)
			return;
		m_iDrawerID = iFromID;
		Log(m_Meeting.Name(iFromID) + " draws from " + JNUtil.GetInt(data, 1) + " to " + JNUtil.GetInt(data, 5));
	}

	/** The number drawn (the channel's static data). */
	public void StaticData(Meeting.Channel ch, byte[] data)
	{
		if (!m_bDrawer && data.length >= 13 && data[0] == 1)
			Log(m_Meeting.Name(m_iDrawerID >= 0 ? m_iDrawerID : ch.m_iOwnerID) + " drew " + JNUtil.GetInt(data, 9) + " (" + JNUtil.GetInt(data, 1) + " to " + JNUtil.GetInt(data, 5) + ")");
	}

	void Log(String str)
	{
		System.out.println("Random draw " + m_Meeting.Name(m_iID) + ": " + str);
	}
}
