package com.elvovel.joinnet;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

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
		return new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(strFile).getAbsoluteFile()));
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
		return ((SeekBar) a.findViewById(com.zenvirel.joinnet.R.id.playback_progress)).getProgress();
	}

	static boolean Paused(JoinNet a)
	{
		return a.findViewById(com.zenvirel.joinnet.R.id.resume).getVisibility() == View.VISIBLE && a.findViewById(com.zenvirel.joinnet.R.id.pause).getVisibility() != View.VISIBLE;
	}

	/** A user's drag of a seek bar: touch, move to iProgress, let go. */
	static void Drag(SeekBar Bar, int iProgress)
	{
		SeekBar.OnSeekBarChangeListener l = shadowOf(Bar).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(Bar);
		Bar.setProgress(iProgress);
		l.onProgressChanged(Bar, iProgress, true);
		l.onStopTrackingTouch(Bar);
	}

	static AlertDialog Alert()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String Message(AlertDialog a)
	{
		return a == null ? "" : String.valueOf(shadowOf(a).getMessage());
	}
}
