package com.elvovel.joinnet.stubs;

import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNPreference;
import com.elvovel.joinnet.JNcallback;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * Stands in for the whiteboard part of the native meeting kernel and of the meeting server: the
 * meeting's slides (the files uploaded, their titles and owners, which are deleted, which one is
 * active, which this client holds) and each slide's marks. Marks, flips and deletions come back
 * the way the server relays them; slides others uploaded before I joined ([standin] slides =
 * owner:path, ...) reach this client only through DownloadSlide. One per Meeting; the queries
 * return 0 for success, as the kernel's do.
 */
public class MeetingSlides
{
	static final int STEPS = 4;		// progress callbacks a transfer makes

	static class Slide
	{
		String m_strTitle;
		String m_strPath;			// the server's copy
		int m_iOwnerID;
		boolean m_bDeleted;
		boolean m_bReady;			// this client holds it
		ArrayList<int[]> m_Marks = new ArrayList<int[]>();	// {mark id, user id}, in relay order
	}

	static MeetingSlides g_Slides;

	final Meeting m_Meeting;
	final ArrayList<Slide> m_Slides = new ArrayList<Slide>();
	int m_iActive = -1;
	int m_iNextMarkID = 1;
	int m_iDownload = -1;
	boolean m_bSending, m_bRecving;
	int m_iUpload = 0, m_iDownloadRun = 0;	// a stopped transfer's steps see a newer number

	MeetingSlides(Meeting M)
	{
		m_Meeting = M;
	}

	/** The slides of the meeting going on now. */
	public static synchronized MeetingSlides Get()
	{
		Meeting M = Meeting.Get();
		if (g_Slides == null || g_Slides.m_Meeting != M)
			g_Slides = new MeetingSlides(M);
		return g_Slides;
	}

	/** On connection: the slides the file says others uploaded before I came are announced. */
	public static void Start(Meeting M)
	{
		MeetingSlides S = Get();
		for (String strItem : JNPreference.GetProfileString(Meeting.SECTION, "slides", "", M.m_strFile).split(",")) {
			String[] kv = strItem.split(":", 2);
			if (kv.length < 2)
				continue;
			File f = new File(kv[1].trim());
			if (!f.isAbsolute())
				f = new File(new File(M.m_strFile).getParentFile(), kv[1].trim());
			S.Add(f.getName(), f.getPath(), Integer.parseInt(kv[0].trim()), false);
		}
	}

	Slide Find(int iIndex)
	{
		return iIndex >= 0 && iIndex < m_Slides.size() ? m_Slides.get(iIndex) : null;
	}

	/** Keeps a copy of the file in the server's store (an empty one for a blank page) and announces its title. */
	void Add(String strTitle, String strFile, int iOwnerID, boolean bReady)
	{
		Slide s = new Slide();
		s.m_strTitle = strTitle;
		s.m_iOwnerID = iOwnerID;
		s.m_bReady = bReady;
		int iIndex;
		synchronized (this) {
			iIndex = m_Slides.size();
			m_Slides.add(s);
		}
		try {
			String strDir = m_Meeting.m_strTmpDir.length() > 0 ? m_Meeting.m_strTmpDir : System.getProperty("java.io.tmpdir");
			File Store = new File(strDir, "slide" + System.identityHashCode(this) + "_" + iIndex + "_" + new File(strFile).getName());
			if (new File(strFile).isFile())
				Files.copy(new File(strFile).toPath(), Store.toPath(), StandardCopyOption.REPLACE_EXISTING);
			else
				Store.createNewFile();
			synchronized (this) {
				s.m_strPath = Store.getPath();
			}
		}
		catch (Exception e) {
			JNLog.ReportException(e, "MeetingSlides::Add()");
			s.m_strPath = "";
		}
		m_Meeting.Post(0, () -> JNcallback.jn_callback_AddSlideTitle(s.m_strTitle, s.m_iOwnerID, 65001));
	}

	// ---- commands ----

	/** The callers pass (title, file, delete the file afterwards). The upload goes in STEPS parts. */
	public void Upload(String strTitle, String strFile, int iTempFile)
	{
		File f = new File(strFile);
		int iLength = (int) f.length();
		int iRun;
		synchronized (this) {
			m_bSending = true;
			iRun = ++m_iUpload;
		}
		for (int i = 1; i <= STEPS; i++) {
			int iSent = iLength * i / STEPS;
			boolean bLast = i == STEPS;
			m_Meeting.Post(100 * i, () -> {
				synchronized (this) {
					if (iRun != m_iUpload)
						return;
					if (bLast)
						m_bSending = false;
				}
				JNcallback.jn_callback_SlideProgressUpdate(1, iLength, iSent);
				if (bLast) {
					Add(strTitle, strFile, m_Meeting.m_iMyID, true);
					if (iTempFile != 0)
						f.delete();
				}
			});
		}
	}

	public synchronized void StopUpload()
	{
		m_bSending = false;
		m_iUpload++;
	}

	/** The server sends the slide in STEPS parts, then it is this client's. */
	public void Download(int iIndex)
	{
		Slide s = Find(iIndex);
		if (s == null || s.m_bDeleted)
			return;
		int iLength = (int) new File(s.m_strPath).length();
		int iRun;
		synchronized (this) {
			m_bRecving = true;
			m_iDownload = iIndex;
			iRun = ++m_iDownloadRun;
		}
		for (int i = 1; i <= STEPS; i++) {
			int iGot = iLength * i / STEPS;
			boolean bLast = i == STEPS;
			m_Meeting.Post(100 * i, () -> {
				synchronized (this) {
					if (iRun != m_iDownloadRun)
						return;
					if (bLast) {
						m_bRecving = false;
						s.m_bReady = true;
					}
				}
				JNcallback.jn_callback_SlideProgressUpdate(0, iLength, iGot);
				if (bLast)
					JNcallback.jn_callback_SlideDownloadComplete(iIndex);
			});
		}
	}

	public synchronized void StopDownload()
	{
		m_bRecving = false;
		m_iDownloadRun++;
	}

	/** The controller's flip: everyone else is shown the slide. */
	public int Flip(int iIndex)
	{
		synchronized (this) {
			if (iIndex >= 0 && Find(iIndex) == null)
				return 1;
			m_iActive = iIndex;
		}
		return 0;
	}

	public int Delete(int iIndex)
	{
		synchronized (this) {
			Slide s = Find(iIndex);
			if (s == null || s.m_bDeleted)
				return 1;
			s.m_bDeleted = true;
			if (m_iActive == iIndex)
				m_iActive = -1;
		}
		m_Meeting.Post(0, () -> JNcallback.jn_callback_UpdateDeletedSlideTitle(iIndex));
		return 0;
	}

	/** Gives the mark the next id; null when there is no such slide. */
	synchronized Integer NewMark(int iIndex, int iUserID)
	{
		Slide s = Find(iIndex);
		if (s == null || s.m_bDeleted)
			return null;
		int iID = m_iNextMarkID++;
		s.m_Marks.add(new int[] {iID, iUserID});
		return iID;
	}

	/** The callers' order: (type, colour, slide, source, width, shape, x, y, zoom). */
	public int Stroke(byte type, int iColor, int iIndex, int iSource, int iWidth, int iShape, int[] x, int[] y, int iZoom)
	{
		Integer iID = NewMark(iIndex, iSource);
		if (iID == null)
			return 1;
		int[] px = x.clone(), py = y.clone();
		m_Meeting.Post(0, () -> JNcallback.jn_callback_mark_add_stroke(type, iColor, iIndex, iSource, iWidth, iShape, 0, px, py, iZoom, iID, 0, 0));
		return 0;
	}

	/** The callers' order: (type, colour, slide, source, width, left, top, right, bottom, text, width info or null, zoom). */
	public int Text(byte type, int iColor, int iIndex, int iSource, int iWidth, int x0, int y0, int x1, int y1, String strText, byte[] PosInfo, int iZoom)
	{
		Integer iID = NewMark(iIndex, iSource);
		if (iID == null)
			return 1;
		if (PosInfo == null)
			m_Meeting.Post(0, () -> JNcallback.jn_callback_mark_add_text(type, iColor, iIndex, iSource, iWidth, x0, y0, x1, y1, 65001, strText, iZoom, iID, 0, 0));
		else {
			byte[] Info = PosInfo.clone();
			m_Meeting.Post(0, () -> JNcallback.jn_callback_mark_add_text2(type, iColor, iIndex, iSource, iWidth, x0, y0, x1, y1, 65001, strText, Info, iZoom, iID, 0, 0));
		}
		return 0;
	}

	/** The callers' order: (type, slide, dx, dy, handle, zoom, ids of the marks moved). */
	public int Move(byte type, int iIndex, int dx, int dy, int iHandle, int iZoom, int[] IDs)
	{
		int iMe = m_Meeting.m_iMyID;
		Integer iID = NewMark(iIndex, iMe);
		if (iID == null)
			return 1;
		int[] Applied = IDs.clone();
		m_Meeting.Post(0, () -> JNcallback.jn_callback_mark_add_move(type, iIndex, iMe, dx, dy, iHandle, iZoom, iID, 65001, Applied));
		return 0;
	}

	/** The callers' order: (type, slide, x, y, zoom, data type, data). */
	public int Custom(byte type, int iIndex, int x, int y, int iZoom, int iDataType, byte[] data)
	{
		int iMe = m_Meeting.m_iMyID;
		Integer iID = NewMark(iIndex, iMe);
		if (iID == null || data == null)
			return 1;
		byte[] copy = data.clone();
		m_Meeting.Post(0, () -> JNcallback.jn_callback_mark_add_c(type, iIndex, iMe, x, y, iZoom, iDataType, 65001, copy, iID));
		return 0;
	}

	/** Takes the mark out of the slide's list and tells everyone its place there. */
	int Undo(int iIndex, int iPos)
	{
		int iMe = m_Meeting.m_iMyID;
		synchronized (this) {
			Slide s = Find(iIndex);
			if (s == null || iPos < 0 || iPos >= s.m_Marks.size())
				return 1;
			s.m_Marks.remove(iPos);
		}
		m_Meeting.Post(0, () -> JNcallback.jn_callback_mark_event(2, iIndex, iMe, iPos));
		return 0;
	}

	/** Any user's mark, by id (new servers). */
	public int GlobalUndo(int iIndex, int iMarkID)
	{
		return Undo(iIndex, Position(iIndex, iMarkID, -1));
	}

	/** My last mark (old servers). */
	public int UndoMine(int iIndex)
	{
		return Undo(iIndex, Position(iIndex, -1, m_Meeting.m_iMyID));
	}

	/** The place of the last mark with this id (or, for an id < 0, of this user's last mark); -1 if none. */
	synchronized int Position(int iIndex, int iMarkID, int iUserID)
	{
		Slide s = Find(iIndex);
		if (s != null)
			for (int i = s.m_Marks.size() - 1; i >= 0; i--)
				if (iMarkID >= 0 ? s.m_Marks.get(i)[0] == iMarkID : s.m_Marks.get(i)[1] == iUserID)
					return i;
		return -1;
	}

	/** The sender has already cleared its own view; the server forgets the slide's marks. */
	public synchronized int Clear(int iIndex)
	{
		Slide s = Find(iIndex);
		if (s == null)
			return 1;
		s.m_Marks.clear();
		return 0;
	}

	/** The callers' order: (slide, x, y, cx, cy, colour, width); everyone's view shows the focus pointer (at -1,-1: hidden). */
	public int Pointer(int iIndex, int x, int y, int cx, int cy, int iColor, int iWidth)
	{
		m_Meeting.Post(0, () -> JNcallback.jn_callback_FocusPointer(iIndex, x, y, cx, cy, iColor, iWidth));
		return 0;
	}

	/** The same at a zoom: (slide, x, y, cx, cy in zoom units, colour, width, the rounding left over, zoom in %). */
	public int PointerEx(int iIndex, int x, int y, int cx, int cy, int iColor, int iWidth, int dx, int dy, int dcx, int dcy, int iZoom)
	{
		m_Meeting.Post(0, () -> JNcallback.jn_callback_FocusPointerEx(iIndex, x, y, cx, cy, iColor, iWidth, dx, dy, dcx, dcy, iZoom));
		return 0;
	}

	// ---- queries (0 = success) ----

	public synchronized boolean IsSending()
	{
		return m_bSending;
	}

	public synchronized boolean IsRecving()
	{
		return m_bRecving;
	}

	public synchronized int DownloadIndex()
	{
		return m_iDownload;
	}

	public synchronized boolean IsActive(int iIndex)
	{
		return iIndex >= 0 && iIndex == m_iActive;
	}

	public synchronized int IsReady(int iIndex, int[] pReady)
	{
		Slide s = Find(iIndex);
		if (s == null)
			return 1;
		pReady[0] = s.m_bReady ? 1 : 0;
		return 0;
	}

	public synchronized int IsDeleted(int iIndex, int[] pDeleted)
	{
		Slide s = Find(iIndex);
		if (s == null)
			return 1;
		pDeleted[0] = s.m_bDeleted ? 1 : 0;
		return 0;
	}

	/** The path of this client's copy, once it holds the slide. */
	public synchronized int Path(int iIndex, String[] psz)
	{
		Slide s = Find(iIndex);
		if (s == null || !s.m_bReady || s.m_bDeleted || s.m_strPath == null)
			return 1;
		psz[0] = s.m_strPath;
		return 0;
	}

	public synchronized int OwnerName(int iIndex, String[] psz)
	{
		Slide s = Find(iIndex);
		psz[0] = s == null ? "" : m_Meeting.Name(s.m_iOwnerID);
		return s == null ? 1 : 0;
	}

	/** No slide here is part of a converted document: the group is "". */
	public synchronized int Group(int iIndex, String[] psz, int[] pSource)
	{
		Slide s = Find(iIndex);
		psz[0] = "";
		if (s == null)
			return 1;
		pSource[0] = s.m_iOwnerID;
		return 0;
	}

	/** The slide's owner and the token holder may delete it. */
	public synchronized int CanDelete(int iIndex, int iUserID, int[] pCan)
	{
		Slide s = Find(iIndex);
		if (s == null)
			return 1;
		pCan[0] = !s.m_bDeleted && (iUserID == s.m_iOwnerID || iUserID == m_Meeting.m_iHolderID) ? 1 : 0;
		return 0;
	}

	/** Global undo and clear: while the slide has marks; undo of my own: while one of them is mine. */
	public synchronized int CanUndo(int iIndex, int iUserID, int[] pCan)
	{
		Slide s = Find(iIndex);
		if (s == null)
			return 1;
		boolean bCan = !s.m_Marks.isEmpty();
		if (iUserID >= 0)
			bCan = Position(iIndex, -1, iUserID) >= 0;
		pCan[0] = bCan ? 1 : 0;
		return 0;
	}

	public synchronized int CanClear(int iIndex, int[] pCan)
	{
		Slide s = Find(iIndex);
		if (s == null)
			return 1;
		pCan[0] = s.m_Marks.isEmpty() ? 0 : 1;
		return 0;
	}
}
