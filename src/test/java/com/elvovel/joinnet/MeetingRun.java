/*
 * Starts JoinNet on a meeting file and drives it as a user would, for Robolectric tests whose main
 * looper is paused. Launch must come first: it builds the view intent with View and takes the
 * activity through to resume. Between actions the tests call Run or Until, which move the looper's
 * fake clock in small steps while real time passes, so results posted by background threads get
 * handled. The reading helpers walk the view tree, the control panel's table in
 * JoinNet.g_ControlPanel and Robolectric's list of shown dialogs, newest first. Finish takes a
 * finishing activity through destroy and catches System.exit.
 */
package com.elvovel.joinnet;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Launches JoinNet with a meeting file of stubs/ as the start does, and keeps its main looper
 * going while the kernel stand-in's worker answers. JoinNet keeps its components in statics for
 * the life of the process, so each test class runs in a process of its own (surefire reuseForks).
 */
public class MeetingRun
{
	/**
	 * A string with "://" is parsed as a URI, so http and content addresses pass through as given.
	 * Anything else is a path made absolute against the working directory, e.g. "stubs/owner.jnj"
	 * becomes a file URI ending in /stubs/owner.jnj.
	 */
	static Intent View(String strFile)
	{
		return new Intent(Intent.ACTION_VIEW, strFile.contains("://") ? Uri.parse(strFile) : Uri.fromFile(new File(strFile).getAbsoluteFile()));
	}

	/** A copy of a meeting file of stubs/ in dir with texts replaced (from, to, ...), e.g. keys' values. */
	static String Variant(File Dir, String strFile, String... FromTo) throws java.io.IOException
	{
		String str = new String(java.nio.file.Files.readAllBytes(new File(strFile).toPath()));
		// The arguments go in pairs, and a trailing odd one is ignored. Each pair works on the
		// text the earlier pairs left.
		for (int i = 0; i + 1 < FromTo.length; i += 2) {
			// A text that is not found fails at once, so a changed stub cannot quietly give an
			// unchanged copy.
			if (!str.contains(FromTo[i]))
				throw new IllegalArgumentException(FromTo[i]);
			str = str.replace(FromTo[i], FromTo[i + 1]);
		}
		// The copy keeps the source's name, so a second variant of the same file in the same dir
		// overwrites the first.
		File f = new File(Dir, new File(strFile).getName());
		java.nio.file.Files.write(f.toPath(), str.getBytes());
		return f.getPath();
	}

	public static ActivityController<JoinNet> Launch(String strFile)
	{
		// Puts "test" under the ANDROID_ID key before the activity is built, so the value is there
		// when JoinNet's create runs.
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test");
		// setup() takes the activity through create, start and resume. The controller is returned
		// so Finish can later pause, stop and destroy it.
		return Robolectric.buildActivity(JoinNet.class, View(strFile)).setup();
	}

	/** The fake clock moves in steps finer than a camera's frames, as a device's moves between them. */
	static void Run(double dSeconds) throws InterruptedException
	{
		// Bounded by wall-clock time. Each pass moves the looper's clock 10 ms and sleeps 5 ms, so
		// Run(1) makes at most about 200 passes and at most about 2 s of looper time.
		long lEnd = System.currentTimeMillis() + (long) (dSeconds * 1000);
		while (System.currentTimeMillis() < lEnd) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			// The real sleep gives other threads time to post their results before the next idle.
			Thread.sleep(5);
		}
	}

	/** Runs the main looper until the condition holds, for at most the seconds given. */
	static boolean Until(java.util.function.BooleanSupplier Condition, double dSeconds) throws InterruptedException
	{
		long lEnd = System.currentTimeMillis() + (long) (dSeconds * 1000);
		// The condition is checked before any running, so one that already holds returns true at
		// once. On timeout false is returned, not thrown, and callers assert it.
		while (!Condition.getAsBoolean()) {
			if (System.currentTimeMillis() >= lEnd)
				return false;
			Run(0.1);
		}
		return true;
	}

	/** The texts of the views with this id on screen, e.g. the control panel's user names. */
	static List<String> Texts(View v, int iID, List<String> list)
	{
		// Only views shown on screen with non-empty text count. The walk is depth first, so texts
		// come out in layout order, e.g. the control panel's names from the top row down.
		if (v.getId() == iID && v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
			list.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				Texts(((ViewGroup) v).getChildAt(i), iID, list);
		return list;
	}

	static List<String> UserNames(JoinNet a)
	{
		// Starting from the activity's decor view leaves out dialogs, which have windows of their
		// own.
		return Texts(a.getWindow().getDecorView(), com.zenvirel.joinnet.R.id.UserName, new ArrayList<String>());
	}

	/** The status icon of a participant's row in the control panel ("sender", "question_pending" or ""). */
	static String Status(JoinNet a, int iUserID)
	{
		// The row is found by the participant's user id used as its view id. No row, or a status
		// view without a background, gives "".
		View Row = JoinNet.g_ControlPanel.m_TableLayout.findViewById(iUserID);
		android.graphics.drawable.Drawable d = Row == null ? null : Row.findViewById(com.zenvirel.joinnet.R.id.Status).getBackground();
		// Robolectric records the resource a drawable was made from; that resource's entry name is
		// returned.
		return d == null ? "" : a.getResources().getResourceEntryName(shadowOf(d).getCreatedFromResId());
	}

	/** Types a line into an input (the cursor after it) and presses Enter, as the keyboard does. */
	static void Enter(TextView Input, String strText)
	{
		// The cursor is put after the text before the Enter key goes down and then up, the order a
		// real keyboard sends.
		Input.setText(strText);
		if (Input instanceof android.widget.EditText)
			((android.widget.EditText) Input).setSelection(strText.length());
		Input.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
		Input.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
	}

	/** Taps a participant's row in the control panel, expanded first (its tile button), as a user does. */
	static void Row(JoinNet a, String strName)
	{
		com.elvovel.joinnet.JNUI.JNResizeLayout Frame = a.findViewById(com.zenvirel.joinnet.R.id.ControlPanelFrame);
		// When the control panel frame is neither in the main frame nor expanded, its tile button
		// is clicked first so the rows can be tapped.
		if (!a.IsInMainFrame(Frame) && !Frame.IsExpanded())
			Frame.findViewById(com.zenvirel.joinnet.R.id.TileButton).performClick();
		// Idles so the expansion's layout change is done before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < JoinNet.g_ControlPanel.m_TableLayout.getChildCount(); i++) {
			View Row = JoinNet.g_ControlPanel.m_TableLayout.getChildAt(i);
			TextView Name = Row.findViewById(com.zenvirel.joinnet.R.id.UserName);
			// Names are compared with "*" removed, so "Olivia Owner" finds "*Olivia Owner". Every
			// matching row is clicked, not just the first.
			if (Name.getText().toString().replace("*", "").equals(strName))
				Row.performClick();
		}
		// Runs what the click posted, e.g. a menu dialog, before the caller looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The context menu shown (a list dialog), or null. */
	static AlertDialog Menu()
	{
		List<android.app.Dialog> Shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
		// Newest first, so of several list dialogs the topmost one still showing is returned.
		for (int i = Shown.size() - 1; i >= 0; i--)
			if (Shown.get(i).isShowing() && Shown.get(i) instanceof AlertDialog && ((AlertDialog) Shown.get(i)).getListView() != null)
				return (AlertDialog) Shown.get(i);
		return null;
	}

	static List<String> MenuItems()
	{
		List<String> list = new ArrayList<String>();
		// When no menu is shown the list stays empty.
		android.widget.ListView lv = Menu() != null ? Menu().getListView() : null;
		for (int i = 0; lv != null && i < lv.getAdapter().getCount(); i++)
			list.add(String.valueOf(lv.getAdapter().getItem(i)));
		return list;
	}

	static void PickMenuItem(String strTitle)
	{
		// The title must match an item's String.valueOf text exactly; otherwise the error lists
		// the items offered.
		int i = MenuItems().indexOf(strTitle);
		if (i < 0)
			throw new AssertionError(strTitle + " not in " + MenuItems());
		// Clicks the item by its position, then idles so the choice's handler runs.
		shadowOf(Menu().getListView()).performItemClick(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The box shown whose message holds this text, or null. */
	static AlertDialog Alert(String strText)
	{
		List<android.app.Dialog> Shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
		// Newest first. The message must contain the text, and only boxes still showing count.
		for (int i = Shown.size() - 1; i >= 0; i--)
			if (Shown.get(i).isShowing() && Shown.get(i) instanceof AlertDialog && Message((AlertDialog) Shown.get(i)).contains(strText))
				return (AlertDialog) Shown.get(i);
		return null;
	}

	static String Chat(JoinNet a)
	{
		return ((TextView) a.findViewById(com.zenvirel.joinnet.R.id.TextChatMessages)).getText().toString();
	}

	/** The playback controls: "mm:ss/mm:ss", the bar's position, whether resume (not pause) shows. */
	static String PlayTime(JoinNet a)
	{
		return ((TextView) a.findViewById(com.zenvirel.joinnet.R.id.PlayTime)).getText().toString();
	}

	static int Progress(JoinNet a)
	{
		// The bar's position in milliseconds of the recording, e.g. 319000 for 05:19.
		return ((SeekBar) a.findViewById(com.zenvirel.joinnet.R.id.playback_progress)).getProgress();
	}

	static boolean Paused(JoinNet a)
	{
		// Both must hold, so a moment when resume and pause are both visible counts as not paused.
		return a.findViewById(com.zenvirel.joinnet.R.id.resume).getVisibility() == View.VISIBLE && a.findViewById(com.zenvirel.joinnet.R.id.pause).getVisibility() != View.VISIBLE;
	}

	/** A user's drag of a seek bar: touch, move to iProgress, let go. */
	static void Drag(SeekBar Bar, int iProgress)
	{
		SeekBar.OnSeekBarChangeListener l = shadowOf(Bar).getOnSeekBarChangeListener();
		// The listener is called directly in a finger's order. The explicit onProgressChanged with
		// fromUser true is what marks the move as the user's.
		l.onStartTrackingTouch(Bar);
		Bar.setProgress(iProgress);
		l.onProgressChanged(Bar, iProgress, true);
		l.onStopTrackingTouch(Bar);
	}

	static AlertDialog Alert()
	{
		// Returns the latest alert dialog even when it has been dismissed; callers check isShowing
		// where that matters.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String Message(AlertDialog a)
	{
		// Null gives "", so callers can use contains and startsWith without a null check.
		return a == null ? "" : String.valueOf(shadowOf(a).getMessage());
	}

	/** Opens the context menu of a frame as a long press would, picks the item if it shows. */
	static boolean Context(JoinNet a, int iFrameID, int iItemID)
	{
		return Context(a, iFrameID, iItemID, true);
	}

	static boolean Context(JoinNet a, int iFrameID, int iItemID, boolean bPick)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		// The menu is built fresh on the frame's view with no menu info. Only an item that exists
		// and is visible counts as offered.
		a.onCreateContextMenu(menu, a.findViewById(iFrameID), null);
		MenuItem mi = menu.findItem(iItemID);
		boolean bShown = mi != null && mi.isVisible();
		if (bShown && bPick)
			a.onContextItemSelected(mi);
		// The close callback runs whether or not an item was picked, as it does when a real menu
		// goes away.
		a.onContextMenuClosed(menu);
		// Callers use the result to test whether an item is available at a given moment, as with a
		// second poll.
		return bShown;
	}

	/** The name on the control panel's row, as shown (e.g. "*Olivia Owner" for the holder). */
	static TextView UserName(JoinNet a, String strName)
	{
		ArrayList<View> Views = new ArrayList<View>();
		// findViewsWithText matches parts of texts and ignores case, hence the exact comparison.
		// The first match is returned.
		a.getWindow().getDecorView().findViewsWithText(Views, strName, View.FIND_VIEWS_WITH_TEXT);
		for (View v : Views)
			if (v.getId() == com.zenvirel.joinnet.R.id.UserName && ((TextView) v).getText().toString().equals(strName))
				return (TextView) v;
		return null;
	}

	/** The dialog shown last (e.g. one JoinNet shows with showDialog). */
	static AlertDialog Shown()
	{
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// Null when the latest dialog is not an AlertDialog or is no longer showing.
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	/** Whether a box whose message starts so has been shown (e.g. an error under a dialog). */
	static boolean WasShown(String strMessage)
	{
		// Dismissed boxes count too, so an error that closed before the check is still seen.
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && Message((AlertDialog) d).startsWith(strMessage))
				return true;
		return false;
	}

	/** The options menu as the action bar shows it now. */
	static Menu OptionsMenu(JoinNet a)
	{
		Menu menu = new MenuBuilder(a);
		// Create, then prepare, the order the framework uses. Each call builds a new menu, so it
		// reflects the state now.
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Thrown in place of ending the test JVM. */
	static class ExitException extends SecurityException
	{
		ExitException(int iStatus)
		{
			// checkExit refuses an exit by throwing a SecurityException. This subclass lets Finish
			// search the cause chain for one exact type.
			super("System.exit(" + iStatus + ")");
		}
	}

	/**
	 * Takes a finishing activity on to onDestroy, as the system would, with System.exit caught:
	 * true if the program ended itself there.
	 */
	@SuppressWarnings("removal")
	static boolean Finish(ActivityController<JoinNet> ac)
	{
		// An activity that has not called finish is left alone and false is returned.
		if (!ac.get().isFinishing())
			return false;
		System.setSecurityManager(new SecurityManager() {
			// Every other check passes, including the one that puts the manager back to null in
			// finally.
			@Override
			public void checkPermission(java.security.Permission perm) {}
			@Override
			public void checkExit(int status) { throw new ExitException(status); }
		});
		try {
			// No exit on the way down gives false.
			ac.pause().stop().destroy();
			return false;
		}
		catch (RuntimeException e) {
			// Any ExitException in the cause chain counts, so an exit wrapped in another exception
			// is still found. Any other failure is rethrown.
			for (Throwable t = e; t != null; t = t.getCause())
				if (t instanceof ExitException)
					return true;
			throw e;
		}
		finally {
			// Removed in all cases, so later code in the same JVM is not affected.
			System.setSecurityManager(null);
		}
	}
}
