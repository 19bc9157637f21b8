package com.elvovel.joinnet.stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the device and its user: the host's part of starting the program. Launches the
 * activity named by -Dactivity (default JoinNet) with -Dfile as the intent's data, keeps the main
 * looper running for -Dseconds, performs the actions of -Dsteps (one a line: tap, type, enter,
 * menu, context, drag, longpress, wait, start, shot) and prints what it did and what the screen shows.
 * A screenshot (-Dshot, or a "shot" step) needs Robolectric's NATIVE graphics (x86 only), chosen
 * here before the sandbox is made. System.exit (JoinNet.onDestroy) is caught and reported.
 * -Dimage and -Dwav feed the camera and the microphone (MediaDevices).
 *
 *   mvn -q -o test -Dtest=Start -Dfile=stubs/owner.jnj [-Dseconds=10] [-Dsteps=f] [-Dshot=x.png] [-Dimage=png] [-Dwav=wav]
 */
@RunWith(Start.Runner.class)
public class Start
{
	public static class Runner extends RobolectricTestRunner
	{
		static
		{
			if (System.getProperty("shot") != null || Steps().stream().anyMatch(s -> s.startsWith("shot ")))
				System.setProperty("robolectric.graphicsMode", "NATIVE");
		}

		public Runner(Class<?> c) throws InitializationError
		{
			super(c);
		}
	}

	/** Thrown in place of ending the JVM. */
	static class ExitException extends SecurityException
	{
		final int m_iStatus;

		ExitException(int iStatus)
		{
			super("System.exit(" + iStatus + ")");
			m_iStatus = iStatus;
		}
	}

	Activity m_Activity;
	boolean m_bExited = false;

	static List<String> Steps()
	{
		String strSteps = System.getProperty("steps");
		try {
			return strSteps != null ? Files.readAllLines(new File(strSteps).toPath()) : new ArrayList<String>();
		}
		catch (Exception e) {
			throw new RuntimeException("can't read steps file " + strSteps, e);
		}
	}

	@SuppressWarnings("removal")
	@Before
	public void CatchExit()
	{
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {}
			@Override
			public void checkExit(int status) { throw new ExitException(status); }
		});
	}

	@SuppressWarnings("removal")
	@After
	public void ReleaseExit()
	{
		System.setSecurityManager(null);
	}

	@Test
	public void run() throws Exception
	{
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "standin");
		MediaDevices.Install(System.getProperty("image"), System.getProperty("wav"));
		m_Activity = Launch(System.getProperty("activity", "JoinNet"), System.getProperty("file"));
		for (String strStep : Steps()) {
			strStep = strStep.trim();
			if (m_bExited)
				break;
			if (strStep.length() == 0 || strStep.startsWith("#"))
				continue;
			System.out.println("> " + strStep);
			Step(strStep.split("\\s+", 3));
		}
		Run(Double.parseDouble(System.getProperty("seconds", "10")));
		if (System.getProperty("shot") != null && !m_bExited)
			Shot(System.getProperty("shot"));
		Screen();
	}

	Activity Launch(String strActivity, String strFile) throws Exception
	{
		Class<?> c = Class.forName(strActivity.contains(".") ? strActivity : "com.elvovel.joinnet." + strActivity);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (strFile != null)
			intent.setData(Uri.fromFile(new File(strFile).getAbsoluteFile()));
		@SuppressWarnings("unchecked")
		ActivityController<? extends Activity> ac = Robolectric.buildActivity((Class<? extends Activity>) c, intent);
		System.out.println("start " + c.getSimpleName() + (strFile != null ? " " + strFile : ""));
		try {
			ac.setup();
		}
		catch (RuntimeException e) {
			if (!Exited(e))
				throw e;
		}
		return ac.get();
	}

	/** Keeps the main looper going: the fake clock moves with real time so worker threads run. */
	void Run(double dSeconds) throws InterruptedException
	{
		long lEnd = System.currentTimeMillis() + (long) (dSeconds * 1000);
		while (!m_bExited && System.currentTimeMillis() < lEnd) {
			try {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			catch (RuntimeException e) {
				if (!Exited(e))
					throw e;
			}
			Thread.sleep(100);
		}
	}

	boolean Exited(Throwable e)
	{
		for (Throwable t = e; t != null; t = t.getCause())
			if (t instanceof ExitException) {
				System.out.println("the program ended: " + t.getMessage());
				m_bExited = true;
				return true;
			}
		return false;
	}

	void Step(String[] s) throws Exception
	{
		try {
			switch (s[0]) {
			case "tap":
				View t = View(s[1]);
				Print(s[1], t.performClick() || t instanceof android.widget.CompoundButton ? "tapped" : Touch(t) ? "touched" : "tapped (no handler)");
				break;
			case "type":
				((TextView) View(s[1])).setText(s.length > 2 ? s[2] : "");
				Print(s[1], "typed");
				break;
			case "enter":
				View v = View(s[1]);
				v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
				v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
				Print(s[1], "entered");
				break;
			case "menu":
				System.out.println("  menu " + s[1] + ": " + (m_Activity.onOptionsItemSelected(new RoboMenuItem(Id(s[1]))) ? "handled" : "not handled"));
				break;
			case "context":
				ContextMenuBuilder menu = new ContextMenuBuilder(m_Activity);
				m_Activity.onCreateContextMenu(menu, View(s[1]), null);
				String strItem = s[2].trim();
				System.out.println("  context " + s[1] + " " + strItem + ": " + (menu.findItem(Id(strItem)) != null && m_Activity.onContextItemSelected(menu.findItem(Id(strItem))) ? "handled" : "not handled"));
				break;
			case "drag":
				SeekBar Bar = (SeekBar) View(s[1]);
				SeekBar.OnSeekBarChangeListener l = shadowOf(Bar).getOnSeekBarChangeListener();
				l.onStartTrackingTouch(Bar);
				Bar.setProgress(Integer.parseInt(s[2].trim()));
				l.onProgressChanged(Bar, Bar.getProgress(), true);
				l.onStopTrackingTouch(Bar);
				Print(s[1], "dragged to " + Bar.getProgress());
				break;
			case "longpress":
				Print(s[1], View(s[1]).performLongClick() ? "long-pressed" : "long-pressed (no handler)");
				break;
			case "wait":
				Run(Double.parseDouble(s[1]));
				break;
			case "start":
				m_Activity = Launch(s[1], s.length > 2 ? s[2].trim() : null);
				break;
			case "shot":
				Shot(s[1]);
				break;
			default:
				System.out.println("  unknown step " + s[0]);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		catch (RuntimeException e) {
			if (!Exited(e))
				System.out.println("  failed: " + e);
		}
	}

	int Id(String strName)
	{
		int iID = m_Activity.getResources().getIdentifier(strName, "id", m_Activity.getPackageName());
		if (iID == 0)
			iID = m_Activity.getResources().getIdentifier(strName, "id", "android");
		if (iID == 0)
			throw new IllegalArgumentException("no id " + strName);
		return iID;
	}

	/** A finger down and up on the view, for views that act on touch rather than on click. */
	static boolean Touch(View v)
	{
		long lNow = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		return v.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
	}

	/** A view of the shown dialog first, then of the activity. */
	View View(String strName)
	{
		int iID = Id(strName);
		Dialog d = ShadowDialog.getLatestDialog();
		View v = d != null && d.isShowing() ? d.findViewById(iID) : null;
		if (v == null)
			v = Shown(m_Activity.getWindow().getDecorView(), iID);
		if (v == null)
			v = m_Activity.findViewById(iID);
		if (v == null)
			throw new IllegalArgumentException("no view " + strName + " on screen");
		return v;
	}

	/** The shown view of this id, where more than one has it (e.g. the pane menu's buttons). */
	static View Shown(View v, int iID)
	{
		if (v.getId() == iID && v.isShown())
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View Found = Shown(((ViewGroup) v).getChildAt(i), iID);
			if (Found != null)
				return Found;
		}
		return null;
	}

	void Print(String strName, String strWhat)
	{
		View v = View(strName);
		System.out.println("  " + strName + " " + strWhat + (v instanceof TextView ? ": \"" + ((TextView) v).getText() + "\"" : ""));
	}

	void Shot(String strPng) throws Exception
	{
		View d = m_Activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, d.getWidth()), Math.max(1, d.getHeight()), Bitmap.Config.ARGB_8888);
		d.draw(new Canvas(b));
		File f = new File(strPng).getAbsoluteFile();
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  screenshot " + f + " " + b.getWidth() + "x" + b.getHeight());
	}

	/** The texts on screen, and the dialog shown last. */
	void Screen()
	{
		if (m_bExited)
			return;
		System.out.println("screen of " + m_Activity.getClass().getSimpleName() + ":");
		Texts(m_Activity.getWindow().getDecorView(), "  ");
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		Dialog d = ShadowDialog.getLatestDialog();
		if (a != null)
			System.out.println("last alert" + (a.isShowing() ? " (showing)" : "") + ": " + shadowOf(a).getTitle() + " " + shadowOf(a).getMessage());
		else if (d != null) {
			System.out.println("last dialog" + (d.isShowing() ? " (showing)" : "") + ":");
			Texts(d.getWindow().getDecorView(), "  ");
		}
	}

	void Texts(View v, String strIndent)
	{
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			String strName = "";
			try {
				strName = m_Activity.getResources().getResourceEntryName(v.getId()) + ": ";
			}
			catch (Exception e) {
			}
			System.out.println(strIndent + strName + ((TextView) v).getText());
		}
		if (v instanceof WebView)
			System.out.println(strIndent + "web page: " + shadowOf((WebView) v).getLastLoadedUrl());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				Texts(((ViewGroup) v).getChildAt(i), strIndent);
	}
}
