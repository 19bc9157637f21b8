package com.elvovel.joinnet.stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
 * menu, options, context, pick, drag, touch, longpress, back, longback, keys, wait, start, shot, fling,
 * rotate) and prints what it did, each intent started for another app, and what the screen shows.
 * A tap is a finger's (Finger): one click, none on a disabled view. The window on top takes the
 * finger and the Back key, as on a device (a dialog, menu or pop-up over the activity's window).
 * -Dfile may be an http(s) URL, or
 * a content:// URI whose path names a local file (the stand-in for the app that owns the content).
 * An activity of launchMode singleTask that runs gets a new start's intent (onNewIntent).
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
	List<ActivityController<? extends Activity>> m_Started = new ArrayList<ActivityController<? extends Activity>>();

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
		// Only JNUtil.m_Activity is reset here, whereas a device's new process starts with every
		// static of the app fresh.
		if (!ai.processName.equals(ai.applicationInfo.processName))
			JNUtil.m_Activity = null; // a process of its own starts with its own statics
		System.out.println("start " + c.getSimpleName() + (intent.getData() != null ? " " + ("file".equals(intent.getData().getScheme()) ? intent.getData().getPath() : intent.getData()) : ""));
		// Only singleTask is routed to onNewIntent. Android also does this for singleInstance, and
		// for singleTop when that activity is on top. A singleTask start on a device also finishes
		// the activities above it, which stay here.
		for (ActivityController<? extends Activity> r : m_Started)
			if (ai.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK && r.get().getClass() == c && !r.get().isDestroyed()) {
				System.out.println("  to the running " + c.getSimpleName() + " (onNewIntent)");
				return (m_Controller = r.newIntent(intent)).get();
			}
		@SuppressWarnings("unchecked")
		ActivityController<? extends Activity> ac = m_Controller = Robolectric.buildActivity((Class<? extends Activity>) c, intent);
		m_Started.add(ac);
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

	/**
	 * An activity started for a result comes on top; when it finishes, its result goes back and its
	 * caller's window has the focus again. An intent for another app is printed.
	 */
	void Follow() throws Exception
	{
		// An entry that names a component but has no request code (a plain startActivity) is
		// passed over without starting anything, where a device would start that activity.
		for (ShadowActivity.IntentForResult next; (next = shadowOf(m_Activity).getNextStartedActivityForResult()) != null; )
			if (next.intent.getComponent() == null)
				System.out.println("  intent: " + next.intent.getAction() + " " + next.intent.getData());
			else if (next.requestCode >= 0) {
				m_Callers.push(new Object[] {m_Activity, next.intent, m_Controller});
				m_Activity = Launch(Class.forName(next.intent.getComponent().getClassName()), next.intent);
			}
		if (m_Activity.isFinishing() && !m_Callers.isEmpty()) {
			Object[] caller = m_Callers.pop();
			shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1], shadowOf(m_Activity).getResultCode(), shadowOf(m_Activity).getResultIntent());
			System.out.println("  back to " + caller[0].getClass().getSimpleName());
			m_Activity = (Activity) caller[0];
			m_Controller = ((ActivityController<? extends Activity>) caller[2]).windowFocusChanged(true);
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
			case "tap": // tap id [text]: with a text, the one showing it (e.g. a row of a list); a finger's tap at its middle
				View t = s.length > 2 ? null : View(s[1]);
				for (View Root : Windows())
					t = t != null ? t : Row(Root, Id(s[1]), s[2].trim());
				if (t == null)
					throw new IllegalArgumentException("no " + s[1] + " showing " + s[2].trim());
				String strTap = Tap(t);
				Print(t, s[1] + (s.length > 2 ? " " + s[2].trim() : ""), strTap != null ? strTap : t.isEnabled() ? "tapped" : "tapped (disabled)");
				break;
			case "touch": // touch id x,y [x,y ...]: the finger down at the first point (the view's pixels), moved, lifted
				String[] Points = s[2].trim().split("[\\s,]+");
				float[] xy = new float[Points.length];
				for (int i = 0; i < xy.length; i++)
					xy[i] = Float.parseFloat(Points[i]);
				View Touched = View(s[1]);
				String strTouch = Touch(Touched, xy);
				System.out.println("  " + s[1] + (strTouch != null ? " " + strTouch : " touched at " + s[2].trim() + " (of " + Touched.getWidth() + "x" + Touched.getHeight() + ")"));
				break;
			case "put": // put file: a copy of the file in the device's storage
				File f = new File(android.os.Environment.getExternalStorageDirectory(), new File(s[1]).getName());
				Files.copy(new File(s[1]).toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				System.out.println("  put " + f);
				break;
			// The text goes in even when the box is disabled or not focusable, which a device's
			// keyboard could not type into, and no key events reach its listeners.
			case "type":
				((TextView) View(s[1])).setText(s.length > 2 ? s[2] : "");
				if (View(s[1]) instanceof android.widget.EditText)
					((android.widget.EditText) View(s[1])).setSelection(((TextView) View(s[1])).length());
				Print(s[1], "typed");
				break;
			case "enter":
				View v = View(s[1]);
				// The key goes to the named view even when another view has the focus, whereas a
				// device sends keys to the focused view.
				v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
				v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
				Print(v, s[1], "entered");
				break;
			case "menu":
				// The item is made here, not taken from the menu. It is handled even when
				// onPrepareOptionsMenu hides or disables it, and fragments never get it. A
				// device's menu offers only shown, enabled items and passes an unhandled one on to
				// the fragments.
				System.out.println("  menu " + s[1] + ": " + (m_Activity.onOptionsItemSelected(new RoboMenuItem(Id(s[1]))) ? "handled" : "not handled"));
				break;
			case "options": // the options menu's items shown now
				android.view.Menu Options = new com.android.internal.view.menu.MenuBuilder(m_Activity);
				m_Activity.onCreateOptionsMenu(Options);
				m_Activity.onPrepareOptionsMenu(Options);
				for (int i = 0; i < Options.size(); i++)
					if (Options.getItem(i).isVisible())
						System.out.println("  " + m_Activity.getResources().getResourceEntryName(Options.getItem(i).getItemId()) + ": " + Options.getItem(i).getTitle());
				break;
			case "pick": // pick spinnerId text: the item showing that text, as picked from its drop-down
				android.widget.Spinner Spinner = (android.widget.Spinner) View(s[1]);
				int iItem = 0;
				while (iItem < Spinner.getCount() && Shown(Spinner.getAdapter().getDropDownView(iItem, null, Spinner), s[2].trim()) == null)
					iItem++;
				if (iItem == Spinner.getCount())
					throw new IllegalArgumentException("no item " + s[2].trim() + " in " + s[1]);
				if (Spinner.isEnabled())
					Spinner.setSelection(iItem);
				Print(Spinner, s[1], Spinner.isEnabled() ? "picked " + s[2].trim() : "disabled");
				break;
			case "drag":
				SeekBar Bar = (SeekBar) View(s[1]);
				SeekBar.OnSeekBarChangeListener l = shadowOf(Bar).getOnSeekBarChangeListener();
				// No check that the bar is enabled, though a device's disabled SeekBar ignores a
				// drag. When the value changes, setProgress already tells the listener with
				// fromUser false before the call below reports true; a real drag reports only
				// fromUser true.
				l.onStartTrackingTouch(Bar);
				Bar.setProgress(Integer.parseInt(s[2].trim()));
				l.onProgressChanged(Bar, Bar.getProgress(), true);
				l.onStopTrackingTouch(Bar);
				Print(Bar, s[1], "dragged to " + Bar.getProgress());
				break;
			case "back": // the Back key pressed (longback: held) on the window on top that takes keys
			case "longback":
				View Keyed = null;
				for (View w : Windows())
					if (Keyed == null && (((WindowManager.LayoutParams) w.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0)
						Keyed = w;
				KeyEvent Down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				Keyed.dispatchKeyEvent(Down);
				if (s[0].equals("longback"))
					Keyed.dispatchKeyEvent(KeyEvent.changeTimeRepeat(Down, Down.getEventTime() + 1000, 1, KeyEvent.FLAG_LONG_PRESS));
				Keyed.dispatchKeyEvent(KeyEvent.changeAction(Down, KeyEvent.ACTION_UP));
				shadowOf(Looper.getMainLooper()).idle();
				System.out.println("  " + s[0] + " pressed" + (Keyed == m_Activity.getWindow().getDecorView() ? "" : " on " + Became(Keyed)));
				break;
			case "keys": // keys text: typed on the soft keyboard, key events to the activity on top
				String strKeys = (s[1] + (s.length > 2 ? " " + s[2] : "")).trim();
				// Activity.dispatchKeyEvent sends these to the activity's own window even while a
				// dialog over it has the focus, where a device would give them to the dialog.
				for (KeyEvent e : android.view.KeyCharacterMap.load(android.view.KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(strKeys.toCharArray()))
					m_Activity.dispatchKeyEvent(e);
				System.out.println("  typed keys \"" + strKeys + "\"");
				break;
			case "context":
				ContextMenuBuilder menu = new ContextMenuBuilder(m_Activity);
				// The menu info is always null, whereas a device gives a list row's long press an
				// AdapterContextMenuInfo. The item is also looked up without a check that it is
				// shown or enabled.
				m_Activity.onCreateContextMenu(menu, View(s[1]), null);
				String strItem = s[2].trim();
				System.out.println("  context " + s[1] + " " + strItem + ": " + (menu.findItem(Id(strItem)) != null && m_Activity.onContextItemSelected(menu.findItem(Id(strItem))) ? "handled" : "not handled"));
				break;
			case "taptext":
				String strText = (s[1] + (s.length > 2 ? " " + s[2] : "")).trim();
				View vText = null;
				for (View Root : Windows())
					vText = vText != null ? vText : Shown(Root, strText);
				String strTapText = vText != null ? Tap(vText) : null;
				System.out.println("  \"" + strText + "\" " + (vText == null ? "not on screen" : strTapText != null ? strTapText : vText.isEnabled() ? "tapped" : "tapped (disabled)"));
				break;
			case "longpress":
				// performLongClick runs the long-click handler of a disabled view too, which a
				// finger's long press on a device does not.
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
				String strFling = Touch(p, Finger.SwipePoints(p, strWay.equals("left") ? -100 : strWay.equals("right") ? 100 : 0, strWay.equals("up") ? -100 : strWay.equals("down") ? 100 : 0));
				Print(s[1], strFling != null ? strFling : "flung " + strWay + (p.isShown() ? "" : ", now hidden"));
				break;
			case "rotate":
				// The device turns: new qualifiers, and the activity is made again as after a relaunch.
				boolean bPortrait = m_Activity.getResources().getConfiguration().orientation != android.content.res.Configuration.ORIENTATION_LANDSCAPE;
				RuntimeEnvironment.setQualifiers(bPortrait ? "+land" : "+port");
				// The activity is always recreated, whereas a device instead calls
				// onConfigurationChanged on an activity whose configChanges declares orientation
				// and screenSize.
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

	/** A finger's tap at the middle of v; a list row's click comes once its pressed state has shown. */
	String Tap(View v)
	{
		String strBecame = Touch(v, v.getWidth() / 2f, v.getHeight() / 2f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(android.view.ViewConfiguration.getPressedStateDuration()));
		return strBecame;
	}

	/**
	 * The finger at points of v (its pixels) as the screen takes it: the window on top under the first
	 * point gets the touch, and so does a dialog over v's window that the point falls outside of (a
	 * touch-modal window, which may close on it). Returns what became of a touch that went to such
	 * a window ("not reached: ..."), or null when it went to v's window (Finger.Touch).
	 */
	String Touch(View v, float... xy)
	{
		View Root = v.getRootView();
		int[] Loc = new int[2];
		v.getLocationInWindow(Loc);
		Rect In = Frame(Root);
		float x = In.left + Loc[0], y = In.top + Loc[1];
		for (View w : Windows()) {
			if (w == Root)
				break;
			int iFlags = ((WindowManager.LayoutParams) w.getLayoutParams()).flags;
			Rect f = Frame(w);
			boolean bOn = f.contains((int) (x + xy[0]), (int) (y + xy[1]));
			if ((iFlags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0 || !bOn && (iFlags & (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)) != 0)
				continue;
			Finger.TouchWindow(w, x - f.left, y - f.top, xy);
			shadowOf(Looper.getMainLooper()).idle();
			return "not reached: the touch fell " + (bOn ? "on " : "outside ") + Became(w);
		}
		Finger.Touch(v, xy);
		return null;
	}

	/** The window over the activity (a dialog or menu, or a pop-up) with its first text, and whether it closed. */
	String Became(View w)
	{
		return "the " + (w instanceof com.android.internal.policy.DecorView ? "dialog" : "pop-up") + " \"" + FirstText(w) + "\" over it, " + (w.isShown() ? "which stays" : "which closed");
	}

	static String FirstText(View v)
	{
		String strText = v instanceof TextView && v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString().trim() : "";
		for (int i = 0; strText.isEmpty() && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			strText = FirstText(((ViewGroup) v).getChildAt(i));
		return strText;
	}

	/**
	 * The windows on screen from the top down: those the activity shows over its own (its dialogs,
	 * and the menus and pop-ups of these windows; the last first), then the activity's.
	 */
	List<View> Windows()
	{
		View d = m_Activity.getWindow().getDecorView();
		List<View> All = android.view.WindowManagerGlobal.getInstance().getWindowViews(), Roots = new ArrayList<View>();
		List<android.os.IBinder> Tokens = new ArrayList<android.os.IBinder>(List.of(m_Activity.getActivityToken(), d.getWindowToken()));
		for (View w : All.subList(All.indexOf(d) + 1, All.size()))
			if (w.isShown() && Tokens.contains(((WindowManager.LayoutParams) w.getLayoutParams()).token)) {
				Roots.add(0, w);
				Tokens.add(w.getWindowToken());
			}
		Roots.add(d);
		return Roots;
	}

	/** Where a window is on the screen: the activity's fills it, others are where the window manager puts them. */
	Rect Frame(View w)
	{
		View d = m_Activity.getWindow().getDecorView();
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
		Rect r = new Rect(0, 0, d.getWidth(), d.getHeight());
		if (w != d)
			Gravity.apply(lp.gravity, w.getWidth(), w.getHeight(), new Rect(r), lp.x, lp.y, r);
		return r;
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

	/**
	 * A view of the shown dialogs first (the last one first), then of the activity; "Frame/view" looks
	 * in that frame; "focused" is the view that has the focus (e.g. a text box with no id).
	 */
	View View(String strName)
	{
		if (strName.equals("focused"))
			for (View Root : Windows())
				if (Root.findFocus() != null)
					return Root.findFocus();
		View In = null;
		if (strName.contains("/")) {
			In = View(strName.substring(0, strName.indexOf('/')));
			strName = strName.substring(strName.indexOf('/') + 1);
		}
		int iID = Id(strName);
		View v = In != null ? In.findViewById(iID) : null;
		if (In == null)
			for (View Root : Windows())
				if (v == null)
					v = Root == m_Activity.getWindow().getDecorView() ? Shown(Root, iID) : Root.findViewById(iID);
		if (v == null && In == null)
			v = m_Activity.findViewById(iID);
		if (v == null)
			throw new IllegalArgumentException("no view " + strName + " on screen");
		return v;
	}

	/** The view with this id showing this text (a tap on it reaches its list row). */
	View Row(View v, int iID, String strText)
	{
		if (v.getId() == iID && v instanceof TextView && ((TextView) v).getText().toString().equals(strText) && v.isShown())
			return v;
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
		Print(View(strName), strName, strWhat);
	}

	void Print(View v, String strName, String strWhat)
	{
		System.out.println("  " + strName + " " + strWhat + (v instanceof TextView ? ": \"" + ((TextView) v).getText() + "\"" : "") + (v instanceof android.widget.Checkable ? (((android.widget.Checkable) v).isChecked() ? ", on" : ", off") : ""));
	}

	void Shot(String strPng) throws Exception
	{
		View d = m_Activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, d.getWidth()), Math.max(1, d.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		d.jumpDrawablesToCurrentState(); // as after the animations of state changes (a box checked)
		d.draw(c);
		// the windows shown on top of it (dialogs, pop-ups), the lowest first
		List<View> Windows = Windows();
		for (int i = Windows.size() - 2; i >= 0; i--) {
			View w = Windows.get(i);
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
			Rect r = Frame(w);
			if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
				c.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
			c.translate(r.left, r.top);
			w.jumpDrawablesToCurrentState();
			w.draw(c);
			c.translate(-r.left, -r.top);
		}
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
