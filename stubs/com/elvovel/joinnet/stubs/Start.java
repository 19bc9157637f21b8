package com.elvovel.joinnet.stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.plugin.JNPlugInService;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the device and its user: the host's part of starting the program. Launches the
 * activity named by -Dactivity (default JoinNet) with -Dfile as the intent's data, keeps the main
 * looper running for -Dseconds, performs the actions of -Dsteps (one a line: tap, taptext, type, enter,
 * menu, context, drag, longpress, wait, start, shot, fling, rotate) and prints what it did and what the
 * screen shows. -Dfile may be an http(s) URL, or a content:// URI whose path names a local file
 * (the stand-in for the app that owns the content).
 * A screenshot (-Dshot, or a "shot" step) needs Robolectric's NATIVE graphics (x86 only), chosen
 * here before the sandbox is made. System.exit (JoinNet.onDestroy) is caught and reported.
 * -Dqualifiers sets the screen (Robolectric qualifiers, e.g. w360dp-h640dp-port).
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
	ActivityController<? extends Activity> m_Controller;
	boolean m_bExited = false;
	/** The activities waiting for a result, each with the intent that asked for it. */
	ArrayDeque<Object[]> m_Callers = new ArrayDeque<Object[]>();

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
		if (System.getProperty("qualifiers") != null)
			RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers")); // the device's screen, e.g. w800dp-h1280dp-xlarge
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
		Class<?> c = Class.forName(strActivity.startsWith("com.") ? strActivity : "com.elvovel.joinnet." + strActivity);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (strFile != null)
			intent.setData(strFile.contains("://") ? Uri.parse(strFile) : Uri.fromFile(new File(strFile).getAbsoluteFile()));
		if (strFile != null && strFile.startsWith("content://"))
			shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(intent.getData(), new FileInputStream(intent.getData().getPath().substring(1)));
		return Launch(c, intent);
	}

	Activity Launch(Class<?> c, Intent intent) throws Exception
	{
		Bind();
		ActivityInfo ai = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), c), 0);
		if (!ai.processName.equals(ai.applicationInfo.processName))
			JNUtil.m_Activity = null; // a process of its own starts with its own statics
		@SuppressWarnings("unchecked")
		ActivityController<? extends Activity> ac = m_Controller = Robolectric.buildActivity((Class<? extends Activity>) c, intent);
		System.out.println("start " + c.getSimpleName() + (intent.getData() != null ? " " + ("file".equals(intent.getData().getScheme()) ? intent.getData().getPath() : intent.getData()) : ""));
		try {
			ac.setup();
		}
		catch (RuntimeException e) {
			if (!Exited(e))
				throw e;
		}
		return ac.get();
	}

	/** bindService of the plug-in service: the meeting running now answers, as the system binds it. */
	public static void Bind()
	{
		Intent intent = new Intent("com.elvovel.joinnet.IJNPlugIn2").setPackage(RuntimeEnvironment.getApplication().getPackageName());
		android.os.IBinder b = Robolectric.buildService(JNPlugInService.class, intent).create().get().onBind(intent);
		if (b != null)
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(RuntimeEnvironment.getApplication(), JNPlugInService.class), b);
	}

	/** An activity started for a result comes on top; when it finishes, its result goes back. */
	void Follow() throws Exception
	{
		ShadowActivity.IntentForResult next = shadowOf(m_Activity).getNextStartedActivityForResult();
		if (next != null && next.requestCode >= 0 && next.intent.getComponent() != null) {
			m_Callers.push(new Object[] {m_Activity, next.intent, m_Controller});
			m_Activity = Launch(Class.forName(next.intent.getComponent().getClassName()), next.intent);
		}
		else if (m_Activity.isFinishing() && !m_Callers.isEmpty()) {
			Object[] caller = m_Callers.pop();
			shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1], shadowOf(m_Activity).getResultCode(), shadowOf(m_Activity).getResultIntent());
			System.out.println("  back to " + caller[0].getClass().getSimpleName());
			m_Activity = (Activity) caller[0];
			m_Controller = (ActivityController<? extends Activity>) caller[2];
		}
	}

	/**
	 * Keeps the main looper going: the fake clock moves with real time so worker threads run, in
	 * steps finer than a camera's frames, as a device's clock moves between them.
	 */
	void Run(double dSeconds) throws InterruptedException
	{
		long lEnd = System.currentTimeMillis() + (long) (dSeconds * 1000);
		while (!m_bExited && System.currentTimeMillis() < lEnd) {
			try {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
				Finished();
			}
			catch (RuntimeException e) {
				if (!Exited(e))
					throw e;
			}
			Thread.sleep(10);
		}
	}

	/** A finishing activity goes on to onDestroy, as the system would take it there. */
	void Finished()
	{
		if (m_Activity != null && m_Activity.isFinishing() && !m_Activity.isDestroyed()) {
			System.out.println("the activity finishes");
			m_Controller.pause().stop().destroy();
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
			case "tap": // tap id [text]: with a text, the one showing it (e.g. a row of a list)
				View t = s.length > 2 ? Row(m_Activity.getWindow().getDecorView(), Id(s[1]), s[2].trim()) : View(s[1]);
				if (t == null)
					throw new IllegalArgumentException("no " + s[1] + " showing " + s[2].trim());
				// A view with no click handler (e.g. a frame of the strip) gets the finger's touch.
				boolean bClicked = t.performClick();
				if (!bClicked)
					Finger.Tap(t);
				if (s.length > 2)
					System.out.println("  " + s[1] + " " + s[2].trim() + (bClicked ? " tapped" : " touched"));
				else
					Print(s[1], bClicked ? "tapped" : "touched");
				break;
			case "put": // put file: a copy of the file in the device's storage
				File f = new File(android.os.Environment.getExternalStorageDirectory(), new File(s[1]).getName());
				Files.copy(new File(s[1]).toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				System.out.println("  put " + f);
				break;
			case "type":
				((TextView) View(s[1])).setText(s.length > 2 ? s[2] : "");
				if (View(s[1]) instanceof android.widget.EditText)
					((android.widget.EditText) View(s[1])).setSelection(((TextView) View(s[1])).length());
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
			case "taptext":
				String strText = (s[1] + (s.length > 2 ? " " + s[2] : "")).trim();
				View vText = null;
				List<Dialog> Dialogs = ShadowDialog.getShownDialogs();
				for (int i = Dialogs.size() - 1; vText == null && i >= 0; i--)
					if (Dialogs.get(i).isShowing())
						vText = Shown(Dialogs.get(i).getWindow().getDecorView(), strText);
				if (vText == null)
					vText = Shown(m_Activity.getWindow().getDecorView(), strText);
				// as a touch: the first clickable view from the text up; an item of a list (a
				// context menu) is picked through its list
				while (vText != null && !vText.isClickable() && vText.getParent() instanceof View && !(vText.getParent() instanceof android.widget.AdapterView))
					vText = (View) vText.getParent();
				android.widget.AdapterView<?> list = vText != null && vText.getParent() instanceof android.widget.AdapterView ? (android.widget.AdapterView<?>) vText.getParent() : null;
				boolean bDone = vText != null && (list != null ? list.performItemClick(vText, list.getPositionForView(vText), list.getItemIdAtPosition(list.getPositionForView(vText))) : vText.performClick());
				System.out.println("  \"" + strText + "\" " + (vText == null ? "not on screen" : bDone ? "tapped" : "tapped (no handler) " + vText.getClass().getSimpleName() + " in " + vText.getParent().getClass().getSimpleName()));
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
			case "fling":
				View p = View(s[1]);
				String strWay = s[2].trim();
				Finger.Swipe(p, strWay.equals("left") ? -100 : strWay.equals("right") ? 100 : 0, strWay.equals("up") ? -100 : strWay.equals("down") ? 100 : 0);
				Print(s[1], "flung " + strWay + (p.isShown() ? "" : ", now hidden"));
				break;
			case "rotate":
				// The device turns: new qualifiers, and the activity is made again as after a relaunch.
				boolean bPortrait = m_Activity.getResources().getConfiguration().orientation != android.content.res.Configuration.ORIENTATION_LANDSCAPE;
				RuntimeEnvironment.setQualifiers(bPortrait ? "+land" : "+port");
				m_Activity = m_Controller.recreate().get();
				System.out.println("  rotated to " + (bPortrait ? "landscape" : "portrait"));
				break;
			case "shot":
				Shot(s[1]);
				break;
			default:
				System.out.println("  unknown step " + s[0]);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Finished();
			Follow();
		}
		catch (RuntimeException e) {
			if (!Exited(e))
				System.out.println("  failed: " + e);
		}
	}

	/** The shown TextView with this text, e.g. a row of the control panel. */
	View Shown(View v, String strText)
	{
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(strText))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = Shown(((ViewGroup) v).getChildAt(i), strText);
			if (f != null)
				return f;
		}
		return null;
	}

	/** A resource id by name, or a number as is (menu items whose id is a user id). */
	int Id(String strName)
	{
		if (strName.matches("\\d+"))
			return Integer.parseInt(strName);
		int iID = m_Activity.getResources().getIdentifier(strName, "id", m_Activity.getPackageName());
		if (iID == 0)
			iID = m_Activity.getResources().getIdentifier(strName, "id", "android");
		if (iID == 0)
			throw new IllegalArgumentException("no id " + strName);
		return iID;
	}

	/** A finger down and up on the view, for views that act on touch rather than on click. */
	/** A view of the shown dialogs first (the last one first), then of the activity; "Frame/view" looks in that frame. */
	View View(String strName)
	{
		View In = null;
		if (strName.contains("/")) {
			In = View(strName.substring(0, strName.indexOf('/')));
			strName = strName.substring(strName.indexOf('/') + 1);
		}
		int iID = Id(strName);
		View v = In != null ? In.findViewById(iID) : null;
		List<Dialog> Dialogs = ShadowDialog.getShownDialogs();
		for (int i = Dialogs.size() - 1; In == null && v == null && i >= 0; i--)
			if (Dialogs.get(i).isShowing())
				v = Dialogs.get(i).findViewById(iID);
		if (v == null && In == null)
			v = Shown(m_Activity.getWindow().getDecorView(), iID);
		if (v == null && In == null)
			v = m_Activity.findViewById(iID);
		if (v == null)
			throw new IllegalArgumentException("no view " + strName + " on screen");
		return v;
	}

	/** The view with this id showing this text, or its clickable parent (a list row). */
	View Row(View v, int iID, String strText)
	{
		if (v.getId() == iID && v instanceof TextView && ((TextView) v).getText().toString().equals(strText) && v.isShown()) {
			while (!v.hasOnClickListeners() && v.getParent() instanceof View)
				v = (View) v.getParent();
			return v;
		}
		if (v instanceof android.widget.AbsListView)
			shadowOf((android.widget.AbsListView) v).populateItems();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = Row(((ViewGroup) v).getChildAt(i), iID, strText);
				if (r != null)
					return r;
			}
		return null;
	}

	/** The shown view of this id, where more than one has it (e.g. the pane menu's buttons). */
	public static View Shown(View v, int iID)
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
		int iMain = m_Activity.getResources().getIdentifier("MainFrame", "id", m_Activity.getPackageName());
		ViewGroup Main = iMain != 0 ? (ViewGroup) m_Activity.findViewById(iMain) : null;
		if (Main != null && Main.getChildCount() > 0)
			System.out.println("  main frame: " + m_Activity.getResources().getResourceEntryName(Main.getChildAt(0).getId()));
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
