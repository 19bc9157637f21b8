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
class MeetingRun
{
	static Intent View(String strFile)
	{
		return new Intent(Intent.ACTION_VIEW, strFile.contains("://") ? Uri.parse(strFile) : Uri.fromFile(new File(strFile).getAbsoluteFile()));
	}

	static ActivityController<JoinNet> Launch(String strFile)
	{
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test");
		return Robolectric.buildActivity(JoinNet.class, View(strFile)).setup();
	}

	static void Run(double dSeconds) throws InterruptedException
	{
		long lEnd = System.currentTimeMillis() + (long) (dSeconds * 1000);
		while (System.currentTimeMillis() < lEnd) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	/** Runs the main looper until the condition holds, for at most the seconds given. */
	static boolean Until(java.util.function.BooleanSupplier Condition, double dSeconds) throws InterruptedException
	{
		long lEnd = System.currentTimeMillis() + (long) (dSeconds * 1000);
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
		if (v.getId() == iID && v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
			list.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				Texts(((ViewGroup) v).getChildAt(i), iID, list);
		return list;
	}

	static List<String> UserNames(JoinNet a)
	{
		return Texts(a.getWindow().getDecorView(), com.zenvirel.joinnet.R.id.UserName, new ArrayList<String>());
	}

	static AlertDialog Alert()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String Message(AlertDialog a)
	{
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
		a.onCreateContextMenu(menu, a.findViewById(iFrameID), null);
		MenuItem mi = menu.findItem(iItemID);
		boolean bShown = mi != null && mi.isVisible();
		if (bShown && bPick)
			a.onContextItemSelected(mi);
		a.onContextMenuClosed(menu);
		return bShown;
	}

	/** The name on the control panel's row, as shown (e.g. "*Olivia Owner" for the holder). */
	static TextView UserName(JoinNet a, String strName)
	{
		ArrayList<View> Views = new ArrayList<View>();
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
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	/** Whether a box whose message starts so has been shown (e.g. an error under a dialog). */
	static boolean WasShown(String strMessage)
	{
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && Message((AlertDialog) d).startsWith(strMessage))
				return true;
		return false;
	}

	/** The options menu as the action bar shows it now. */
	static Menu OptionsMenu(JoinNet a)
	{
		Menu menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Thrown in place of ending the test JVM. */
	static class ExitException extends SecurityException
	{
		ExitException(int iStatus)
		{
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
		if (!ac.get().isFinishing())
			return false;
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {}
			@Override
			public void checkExit(int status) { throw new ExitException(status); }
		});
		try {
			ac.pause().stop().destroy();
			return false;
		}
		catch (RuntimeException e) {
			for (Throwable t = e; t != null; t = t.getCause())
				if (t instanceof ExitException)
					return true;
			throw e;
		}
		finally {
			System.setSecurityManager(null);
		}
	}
}
