/*
 * Drives the JoinNet activity as a user would, for the whiteboard tests. The constructor launches
 * the meeting, marks the window visible and brings the whiteboard to the main frame. Run and Until
 * pump the main looper while meeting answers arrive on other threads, and every gesture ends with
 * a short Run so its effects land before the next step. DrawMark and Until read the shown slide
 * through WBView's statics, so they see whatever slide is current. Explorer must follow the action
 * that started the file explorer, because it takes the last activity started for a result.
 */
package com.elvovel.joinnet.Slide;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.elvovel.joinnet.JNUI.JNFileExplorer;
import com.elvovel.joinnet.JoinNet;
import com.elvovel.joinnet.MeetingRun;
import com.zenvirel.joinnet.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs JoinNet on a meeting file of stubs/ as the start does, and acts as its user on the
 * whiteboard: brings it to the main frame, picks items of its tool menu and of the draw bar,
 * draws with a finger, picks files in the file explorer. JoinNet keeps its parts in statics, so
 * each test class runs in a process of its own.
 */
class WhiteBoardRun
{
	JoinNet m_JoinNet;

	WhiteBoardRun(String strFile) throws Exception
	{
		// Launch returns something waited on with get(), so the activity exists before its window
		// is touched.
		m_JoinNet = MeetingRun.Launch(strFile).get();
		// the window counts as shown, as on a device (the host's part; no frames are drawn)
		ReflectionHelpers.setField(ReflectionHelpers.getField(m_JoinNet.getWindow().getDecorView(), "mAttachInfo"), "mWindowVisibility", View.VISIBLE);
		// Two seconds give the meeting time to connect before any button is pressed.
		Run(2);
		// the boards' menu (IASelection) brings the whiteboard to the main frame
		m_JoinNet.findViewById(R.id.IASelection).performClick();
		// FindButton searches the whole window, since the frame choice is not found through the
		// activity's own findViewById.
		FindButton(m_JoinNet.getWindow().getDecorView(), R.id.WhiteBoardFrame).performClick();
		Run(0.1);
	}

	/** Keeps the main looper going while the stand-in's worker answers. */
	static void Run(double dSeconds) throws InterruptedException
	{
		// Wall-clock deadline: each pass advances the looper's virtual clock by 50 ms and then
		// sleeps 20 ms of real time, letting worker threads post their answers. The do-while makes
		// at least one pass even for 0 s.
		long lEnd = System.currentTimeMillis() + (long) (dSeconds * 1000);
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		} while (System.currentTimeMillis() < lEnd);
	}

	/** Runs until the condition holds (the meeting answers on a thread of its own), for at most 20 s. */
	static boolean Until(java.util.function.BooleanSupplier b) throws InterruptedException
	{
		// Polls every 0.05 s for 20 s. The final check is returned, so a condition that turns true
		// at the deadline still passes and a timeout gives false rather than an exception.
		long lEnd = System.currentTimeMillis() + 20000;
		while (!b.getAsBoolean() && System.currentTimeMillis() < lEnd)
			Run(0.05);
		return b.getAsBoolean();
	}

	/** The marks of the shown slide. */
	static int Marks()
	{
		// 0 when no slide is shown, so DrawMark can start counting before the first slide appears.
		return WBView.m_pSlideInfo == null ? 0 : WBView.m_pSlideInfo.MarkList.size();
	}

	static void Touch(View v, int iAction, float x, float y)
	{
		long lNow = SystemClock.uptimeMillis();
		// A single-pointer event with down time and event time both now; it is recycled right
		// after dispatch because obtain takes it from a pool.
		MotionEvent e = MotionEvent.obtain(lNow, lNow, iAction, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	WBView View()
	{
		return JoinNet.m_WhiteBoard.m_WBView;
	}

	/** The whiteboard's tool menu (IA_Tool), as a long press on the board opens it: false if the item is not there or is disabled. */
	boolean Menu(int iItem) throws InterruptedException
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(m_JoinNet);
		// Built as a long press would build it, with no menu info; the items' visible and enabled
		// state come from JoinNet's current state.
		m_JoinNet.onCreateContextMenu(menu, View(), null);
		MenuItem mi = menu.findItem(iItem);
		if (mi == null || !mi.isVisible() || !mi.isEnabled())
			return false;
		m_JoinNet.onContextItemSelected(mi);
		Run(0.1);
		return true;
	}

	/** Taps a button of the draw bar, then the choice in the list it opens (if any). */
	void Tool(int iButton, int iChoice) throws InterruptedException
	{
		m_JoinNet.findViewById(iButton).performClick();
		Run(0.05);
		// 0 means the button opens no list of choices.
		if (iChoice != 0) {
			ShadowDialog.getLatestDialog().findViewById(iChoice).performClick();
			Run(0.05);
		}
	}

	/** A finger put down on the board, moved through the points, lifted at the last. */
	void Draw(float... xy) throws InterruptedException
	{
		// xy holds x,y pairs and needs at least one. A single pair gives a down and an up at the
		// same point, i.e. a tap; each further pair becomes a move.
		WBView v = View();
		Touch(v, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2)
			Touch(v, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
		Touch(v, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
		Run(0.05);
	}

	/** Draws, then waits for the meeting to relay the mark back. */
	void DrawMark(float... xy) throws InterruptedException
	{
		// Counts marks first; the assertion fails unless the shown slide's mark count has risen
		// within Until's 20 s. Gestures that add no relayed mark must use Draw instead.
		int iMarks = Marks();
		Draw(xy);
		org.junit.Assert.assertTrue("the mark came back", Until(() -> Marks() > iMarks));
	}

	/** The shown dialog's view of this id. */
	static View DialogView(int iID)
	{
		Dialog d = ShadowDialog.getLatestDialog();
		// null when no dialog is showing, as well as when the view is not in it.
		return d != null && d.isShowing() ? d.findViewById(iID) : null;
	}

	/** A file of stubs/ put where the file explorer opens (the device's storage). */
	static File Storage(String strStubsFile) throws Exception
	{
		// Only the file name is kept: the stubs file is copied into external storage under that
		// name, overwriting an earlier copy.
		File f = new File(Environment.getExternalStorageDirectory(), new File(strStubsFile).getName());
		f.getParentFile().mkdirs();
		Files.copy(new File(strStubsFile).toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return f;
	}

	/**
	 * The file explorer JoinNet has just started: taps the file's row (or, to write, types the
	 * name and taps Enter), and hands its answer back to JoinNet.
	 */
	void Explorer(String strName, boolean bWrite) throws Exception
	{
		ShadowActivity Act = shadowOf(m_JoinNet);
		// Takes the last activity JoinNet started for a result and builds a real explorer from its
		// intent, so the explorer sees the same request JoinNet made.
		Intent Started = Act.getNextStartedActivityForResult().intent;
		JNFileExplorer Explorer = Robolectric.buildActivity(JNFileExplorer.class, Started).setup().get();
		if (bWrite) {
			((TextView) Explorer.findViewById(R.id.Filename)).setText(strName);
			Explorer.findViewById(R.id.Enter).performClick();
		}
		else {
			// Rows are matched by their adapter item equalling the name; the first match is
			// clicked. If none matches, nothing is clicked and whatever result the explorer holds
			// is handed back.
			ListAdapter Adapter = Explorer.getListAdapter();
			for (int i = 0; i < Adapter.getCount(); i++)
				if (strName.equals(Adapter.getItem(i))) {
					Adapter.getView(i, null, Explorer.getListView()).performClick();
					break;
				}
		}
		// The explorer's result code and intent go back to JoinNet as the answer to that same
		// start intent.
		Act.receiveResult(Started, shadowOf(Explorer).getResultCode(), shadowOf(Explorer).getResultIntent());
		// the explorer has gone: JoinNet's window has the focus again
		((ShadowViewRootImpl) Shadow.extract(m_JoinNet.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
		Run(0.3);
	}

	/** The slide list (slidelist_expand) the slide title button opens. */
	ExpandableListView SlideList() throws InterruptedException
	{
		// The slide title button opens the list as a dialog; null comes back when no dialog is
		// showing.
		m_JoinNet.findViewById(R.id.slide_title).performClick();
		Run(0.05);
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? Find(d.getWindow().getDecorView(), ExpandableListView.class) : null;
	}

	static View FindButton(View v, int iID)
	{
		// Depth-first, returning the first Button with this id; views of other types with the same
		// id are passed over.
		if (v instanceof android.widget.Button && v.getId() == iID)
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View b = FindButton(((ViewGroup) v).getChildAt(i), iID);
				if (b != null)
					return b;
			}
		return null;
	}

	static <T> T Find(View v, Class<T> c)
	{
		// Depth-first from v itself, returning the first view of class c, so the outermost match
		// wins.
		if (c.isInstance(v))
			return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = Find(((ViewGroup) v).getChildAt(i), c);
				if (t != null)
					return t;
			}
		return null;
	}

	/** The titles in the slide list; the list is closed again. */
	List<String> Titles() throws InterruptedException
	{
		List<String> Titles = new ArrayList<String>();
		ExpandableListView List = SlideList();
		// An empty list when the slide list did not open.
		if (List == null)
			return Titles;
		for (int i = 0; i < List.getExpandableListAdapter().getGroupCount(); i++)
			Titles.add(List.getExpandableListAdapter().getGroup(i).toString());
		// The list dialog is closed so it does not stay as the latest dialog for later lookups.
		ShadowDialog.getLatestDialog().dismiss();
		return Titles;
	}

	/** Taps the slide's row in the slide list. */
	void Choose(String strTitle) throws InterruptedException
	{
		ExpandableListView List = SlideList();
		// Every row with this title is clicked, not only the first; a null list, when the dialog
		// did not open, throws here.
		for (int i = 0; i < List.getExpandableListAdapter().getGroupCount(); i++)
			if (List.getExpandableListAdapter().getGroup(i).toString().equals(strTitle))
				List.getExpandableListAdapter().getGroupView(i, false, null, List).performClick();
		Run(0.1);
	}

	/** The slide shown on the board (null: none). */
	static WhiteBoard.SlideInfo Shown()
	{
		return WBView.m_pSlideInfo;
	}

	static String ShownTitle()
	{
		return WBView.m_pSlideInfo == null ? null : WBView.m_pSlideInfo.strTitle;
	}
}
