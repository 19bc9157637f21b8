/*
 * Start, called once the meeting is up, reads the sharer's picture and posts Open after
 * sharer_after seconds. Open joins RDC, shares on SDT only when this user holds the token, and
 * starts the MoveCursor loop, which reposts itself every second. Every DT message goes out through
 * Send, which splits it into fragments and keeps a 15-bit sequence per channel in m_Seq. Incoming
 * fragments are joined per channel and sender in m_Parts before Handle reads their type, and
 * m_Shared lists the channels that get cursor updates.
 */
package com.elvovel.joinnet.stubs;

import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.plugin.GUID;
import com.elvovel.joinnet.plugin.JNPlugInServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stands in for another participant's PC sharing its screen (the desktop host): the picture file
 * of [standin] sharer_image is its screen. It joins the shared-desktop (SDT) and remote-control
 * (RDC) plug-in channels through the kernel stand-in; on SDT, while it holds the token, it shares
 * at once: frame info (DT type 0) as the channel's static data, then the image (type 2, in strips)
 * and its cursor (type 4) as packets, the cursor moving a step a second while nobody controls it.
 * It answers the viewers' requests for missing rects (type 3) and the remote-control signals
 * (type 7): REQUEST_CONTROL is granted (ACK_REQUEST_CONTROL, START_CONTROL) and it then shares on
 * RDC; DESIRDE_BIT_DEPTH sends the picture again at that depth; input (type 8) from the controller
 * moves its cursor. What it gets is printed and kept in m_Log.
 * Keys: sharer = id (one of users), sharer_image = path, sharer_after = s (1).
 */
public class DesktopHost implements Meeting.ChannelMember
{
	static final int MAX_PKT_SIZE = 1218 + 56, PKT_HEADER_SIZE = 6;
	static volatile DesktopHost g_Host;

	final Meeting m_Meeting;
	final int m_iID;
	final BufferedImage m_Image;
	public final List<String> m_Log = new ArrayList<String>();
	public volatile int m_iBits = 24;
	public volatile int m_iCursorX, m_iCursorY;
	public volatile int m_iCtrlingID = -1;
	final List<Meeting.Channel> m_Shared = new ArrayList<Meeting.Channel>();
	final Map<Integer, Short> m_Seq = new HashMap<Integer, Short>();
	final Map<String, ByteArrayOutputStream> m_Parts = new HashMap<String, ByteArrayOutputStream>();
	Meeting.Channel m_SDT, m_RDC;

	DesktopHost(Meeting M, int iID, BufferedImage Image)
	{
		m_Meeting = M;
		m_iID = iID;
		m_Image = Image;
		m_iCursorX = Image.getWidth() / 2;
		m_iCursorY = Image.getHeight() / 2;
	}

	/** The host of the meeting that runs now, or null. */
	public static DesktopHost Get()
	{
		DesktopHost H = g_Host;
		return H != null && H.m_Meeting == Meeting.Get() ? H : null;
	}

	/** Called by the kernel stand-in once the meeting is up; nothing without a sharer. */
	public static Object Start(Meeting M)
	{
		int iID = M.Int("sharer", -1);
		if (iID < 0 || !M.m_Users.containsKey(iID))
			return null;
		try {
			BufferedImage Image = ImageIO.read(new File(M.Key("sharer_image", "")));
			if (Image == null)
				return null;
			DesktopHost H = new DesktopHost(M, iID, Image);
			g_Host = H;
			M.Post(M.Int("sharer_after", 1) * 1000, H::Open);
			return H;
		}
		catch (Exception e) {
			JNLog.ReportException(e, "DesktopHost::Start()");
			return null;
		}
	}

	void Log(String str)
	{
		synchronized (m_Log) {
			m_Log.add(str);
		}
		System.out.println("Desktop host " + m_Meeting.Name(m_iID) + ": " + str);
	}

	/** Whether the host has printed a line starting so. */
	public boolean Got(String strStart)
	{
		synchronized (m_Log) {
			for (String str : m_Log)
				if (str.startsWith(strStart))
					return true;
		}
		return false;
	}

	Meeting.Channel Join(GUID g)
	{
		return m_Meeting.JoinChannel(1, g.Data1, g.Data2, g.Data3, g.Data4, m_iID, this);
	}

	void Open()
	{
		m_RDC = Join(JNPlugInServer.CLSID_RDC);
		if (m_Meeting.m_iHolderID == m_iID) {
			m_SDT = Join(JNPlugInServer.CLSID_SDT);
			Share(m_SDT);
		}
		m_Meeting.Post(1000, this::MoveCursor);
	}

	/** A step a second along the picture while nobody controls it. */
	void MoveCursor()
	{
		if (m_iCtrlingID < 0) {
			m_iCursorX = (m_iCursorX + 5) % m_Image.getWidth();
			m_iCursorY = (m_iCursorY + 3) % m_Image.getHeight();
			SendCursor();
		}
		m_Meeting.Post(1000, this::MoveCursor);
	}

	static byte[] Dt(int iType, int iPayload)
	{
		byte[] Data = new byte[4 + iPayload];
		JNUtil.SetInt((iType & 0xff) | (iPayload << 8), Data, 0);
		return Data;
	}

	/** Frame info as static data, then the whole picture and the cursor. */
	void Share(Meeting.Channel ch)
	{
		synchronized (m_Shared) {
			if (!m_Shared.contains(ch))
				m_Shared.add(ch);
		}
		byte[] Info = Dt(0, 6);
		JNUtil.SetShort((short) m_iBits, Info, 4);
		JNUtil.SetShort((short) m_Image.getWidth(), Info, 6);
		JNUtil.SetShort((short) m_Image.getHeight(), Info, 8);
		m_Meeting.SetStaticData(ch.m_iID, m_iID, Info);
		Log("shares " + m_Image.getWidth() + "x" + m_Image.getHeight() + " at " + m_iBits + " bits");
		SendImage(ch, -1, 0, 0, m_Image.getWidth(), m_Image.getHeight());
		SendCursor();
	}

	/** The rect in strips of rows, each row bottom-up within its strip as DtWnd reads them. */
	void SendImage(Meeting.Channel ch, int iTarget, int l, int t, int r, int b)
	{
		l = Math.max(l, 0);
		t = Math.max(t, 0);
		r = Math.min(r, m_Image.getWidth());
		b = Math.min(b, m_Image.getHeight());
		int iBits = m_iBits, iStride = ((r - l) * iBits + 31) / 32 * 4;
		for (int y0 = t; y0 < b && iStride > 0; y0 += 16) {
			int y1 = Math.min(y0 + 16, b);
			byte[] Data = Dt(2, 8 + iStride * (y1 - y0));
			JNUtil.SetShort((short) l, Data, 4);
			JNUtil.SetShort((short) y0, Data, 6);
			JNUtil.SetShort((short) r, Data, 8);
			JNUtil.SetShort((short) y1, Data, 10);
			for (int y = y1 - 1, iRow = 12; y >= y0; y--, iRow += iStride)
				for (int x = l; x < r; x++)
					PutPixel(Data, iRow, x - l, iBits, m_Image.getRGB(x, y));
			Send(ch, iTarget, Data);
		}
	}

	/** The encodings DtWnd decodes: B,G,R bytes; RGB 5-6-5; RRRGGGBB; gray levels from the high bit. */
	static void PutPixel(byte[] Data, int iRow, int x, int iBits, int rgb)
	{
		int R = rgb >> 16 & 0xff, G = rgb >> 8 & 0xff, B = rgb & 0xff;
		switch (iBits) {
		case 32:
		case 24:
			int i = iRow + x * iBits / 8;
			Data[i] = (byte) B;
			Data[i + 1] = (byte) G;
			Data[i + 2] = (byte) R;
			break;
		case 16:
			JNUtil.SetShort((short) ((R >> 3) << 11 | (G >> 2) << 5 | B >> 3), Data, iRow + x * 2);
			break;
		case 8:
			Data[iRow + x] = (byte) ((R >> 5) << 5 | (G >> 5) << 2 | B >> 6);
			break;
		default:
			int iGray = (R * 30 + G * 59 + B * 11) / 100 * ((1 << iBits) - 1) / 255, iBit = x * iBits;
			Data[iRow + iBit / 8] |= (byte) (iGray << (8 - iBits - iBit % 8));
			break;
		}
	}

	void SendCursor()
	{
		byte[] Data = Dt(4, 4);
		JNUtil.SetShort((short) m_iCursorX, Data, 4);
		JNUtil.SetShort((short) m_iCursorY, Data, 6);
		ArrayList<Meeting.Channel> Shared;
		synchronized (m_Shared) {
			Shared = new ArrayList<Meeting.Channel>(m_Shared);
		}
		for (Meeting.Channel ch : Shared)
			Send(ch, -1, Data);
	}

	/** A DT packet in fragments with the 6-byte header DtCom reads (sender, sequence, end). */
	void Send(Meeting.Channel ch, int iTarget, byte[] Dt)
	{
		int iPkts = (Dt.length + MAX_PKT_SIZE - 1) / MAX_PKT_SIZE;
		synchronized (m_Seq) {
			short wSeq = m_Seq.getOrDefault(ch.m_iID, (short) 0);
			short wEnd = (short) (wSeq + iPkts - 1 & 0x7fff);
			for (int iSent = 0; iSent < Dt.length; iSent += MAX_PKT_SIZE) {
				int iSize = Math.min(MAX_PKT_SIZE, Dt.length - iSent);
				byte[] Pkt = new byte[PKT_HEADER_SIZE + iSize];
				JNUtil.SetShort((short) m_iID, Pkt, 0);
				JNUtil.SetShort((short) (wSeq | (iSent == 0 ? 0x8000 : 0)), Pkt, 2);
				JNUtil.SetShort(wEnd, Pkt, 4);
				System.arraycopy(Dt, iSent, Pkt, PKT_HEADER_SIZE, iSize);
				m_Meeting.ChannelSend(ch.m_iID, m_iID, iTarget, Pkt, false);
				wSeq = (short) (wSeq + 1 & 0x7fff);
			}
			m_Seq.put(ch.m_iID, wSeq);
		}
	}

	void Signal(Meeting.Channel ch, int iTarget, int iSignal)
	{
		byte[] Data = Dt(7, 1);
		Data[4] = (byte) iSignal;
		m_Meeting.ChannelSend(ch.m_iID, m_iID, iTarget, Data, true);
	}

	@Override
	public void StaticData(Meeting.Channel ch, byte[] data)
	{
	}

	@Override
	public void Received(Meeting.Channel ch, int iFromID, byte[] data, boolean bControl)
	{
		if (bControl) {
			Handle(ch, iFromID, data);
			return;
		}
		// fragments put together again
		if (data.length < PKT_HEADER_SIZE)
			return;
		String strKey = ch.m_iID + "/" + iFromID;
		int iSeq = JNUtil.GetShort(data, 2) & 0xffff, iEnd = JNUtil.GetShort(data, 4) & 0x7fff;
		if ((iSeq & 0x8000) != 0)
			m_Parts.put(strKey, new ByteArrayOutputStream());
		ByteArrayOutputStream Parts = m_Parts.get(strKey);
		if (Parts == null)
			return;
		Parts.write(data, PKT_HEADER_SIZE, data.length - PKT_HEADER_SIZE);
		if ((iSeq & 0x7fff) == iEnd) {
			m_Parts.remove(strKey);
			Handle(ch, iFromID, Parts.toByteArray());
		}
	}

	void Handle(Meeting.Channel ch, int iFromID, byte[] Dt)
	{
		if (Dt.length < 4)
			return;
		int iType = Dt[0] & 0xff, iSize = JNUtil.GetInt(Dt, 0) >>> 8;
		switch (iType) {
		case 3: // missing rects: int count, then left, top, right, bottom shorts
			for (int i = 0; i < JNUtil.GetInt(Dt, 4) && 8 + i * 8 + 8 <= 4 + iSize; i++) {
				int o = 8 + i * 8;
				SendImage(ch, iFromID, JNUtil.GetShort(Dt, o), JNUtil.GetShort(Dt, o + 2), JNUtil.GetShort(Dt, o + 4), JNUtil.GetShort(Dt, o + 6));
			}
			break;
		case 7:
			Control(ch, iFromID, Dt, iSize);
			break;
		case 8: // input: message, wParam, lParam
			{
				int iMessage = JNUtil.GetInt(Dt, 4), wParam = JNUtil.GetInt(Dt, 8), lParam = JNUtil.GetInt(Dt, 12);
				boolean bMouse = iMessage >= 0x200 && iMessage <= 0x20e;
				if (bMouse)
					Log(String.format("input 0x%x from %d: flags %d at %d,%d", iMessage, iFromID, wParam, lParam & 0xffff, lParam >>> 16));
				else
					Log(String.format("input 0x%x from %d: key %d", iMessage, iFromID, wParam));
				if (bMouse && iFromID == m_iCtrlingID) {
					m_iCursorX = lParam & 0xffff;
					m_iCursorY = lParam >>> 16;
					SendCursor();
				}
			}
			break;
		}
	}

	/** The remote-control signals (RdcCOMWnd's RDC_CMD_*): the signal byte, then its data. */
	void Control(Meeting.Channel ch, int iFromID, byte[] Dt, int iSize)
	{
		int iSignal = Dt[4] & 0xff;
		switch (iSignal) {
		case 0: // END_CONTROL
			Log("end control from " + iFromID);
			if (iFromID == m_iCtrlingID)
				m_iCtrlingID = -1;
			break;
		case 1: // REQUEST_CONTROL [bit count]
			Log("request control from " + iFromID);
			if (iSize >= 2 && Dt[5] > 0)
				m_iBits = Dt[5];
			m_iCtrlingID = iFromID;
			Signal(ch, iFromID, 2); // ACK_REQUEST_CONTROL, granted
			Signal(ch, iFromID, 3); // START_CONTROL
			Share(ch);
			break;
		case 5: // DESIRDE_BIT_DEPTH [int]
			{
				int iBits = iSize >= 5 ? JNUtil.GetInt(Dt, 5) : 0;
				m_iBits = iBits > 0 ? iBits : 24;
				Log("depth " + iBits + " asked by " + iFromID);
				Share(ch);
			}
			break;
		case 7: // ASSIGN_CONTROL [shared] [controller]
			Log("assign control " + (iSize >= 5 ? JNUtil.GetInt(Dt, 5) : -1) + (iSize >= 9 ? " to " + JNUtil.GetInt(Dt, 9) : "") + " from " + iFromID);
			if (iSize >= 5 && JNUtil.GetInt(Dt, 5) < 0)
				m_iCtrlingID = -1;
			break;
		case 9: // SHOW_CONTENT_WHILE_DRAGGING [int]
			Log("show content while dragging " + (iSize >= 5 ? JNUtil.GetInt(Dt, 5) : 0) + " from " + iFromID);
			break;
		default:
			Log("signal " + iSignal + " from " + iFromID);
			break;
		}
	}
}
