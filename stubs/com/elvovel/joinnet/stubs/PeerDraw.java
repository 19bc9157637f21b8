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
 */
public class PeerDraw implements Meeting.ChannelMember
{
	static final String CLSID = "{B3114DC5-0B96-4ab2-A0C7-3ECD9FD026D5}";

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
		Meeting.Channel ch = M.JoinChannel(2, g.Data1, g.Data2, g.Data3, g.Data4, iID, new PeerDraw());
		ch.m_bMe = true; // the server opens the channel to everyone in the meeting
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

	/** The drawer takes no data from others while it draws, as the plug-in does. */
	public void Received(Meeting.Channel ch, int iFromID, byte[] data, boolean bControl)
	{
	}

	public void StaticData(Meeting.Channel ch, byte[] data)
	{
	}
}
