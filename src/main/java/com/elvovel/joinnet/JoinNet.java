/*
 * Hosts the meeting client's main screen. It creates the media threads, whiteboard, web browser,
 * shared-desktop, remote-control, control-panel and chat objects in static fields the first time
 * the process runs, binds them to whichever layout is current, and tears them down only when the
 * program quits. A recreated activity reuses those statics, so rotation only rebinds views through
 * onContentChanged. A meeting starts with PrepareMeetingFiles, then StartMeeting, which connects
 * on a worker thread; Init, EnterMeeting, NewSender, NewTokenHolder and MeetingDrop then push
 * session changes out to every component. Frames are swapped between one main slot and a strip of
 * item frames, and m_ViewIdList fixes their order.
 */
package com.elvovel.joinnet;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.AV.CaptureAudioThread;
import com.elvovel.joinnet.AV.CaptureVideoThread;
import com.elvovel.joinnet.AV.PlayAudioThread;
import com.elvovel.joinnet.AV.PlayVideoThread;
import com.elvovel.joinnet.JNUI.JNHorizontalScrollView;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNMessageBox;
import com.elvovel.joinnet.JNUI.JNPreference;
import com.elvovel.joinnet.JNUI.JNResizeLayout;
import com.elvovel.joinnet.JNUI.JNScrollView;
import com.elvovel.joinnet.JNUI.JNTimer;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.JNUI.Size;
import com.elvovel.joinnet.JNUI.SizeF;
import com.elvovel.joinnet.JNUI.Skin2;
import com.elvovel.joinnet.Slide.WhiteBoard;
import com.elvovel.joinnet.WebBrowsing.WebBrowsing;
import com.elvovel.joinnet.dt.DtCOMWnd;
import com.elvovel.joinnet.dt.RdcCOMWnd;
import com.elvovel.joinnet.fregment.JNActionBar;
import com.elvovel.joinnet.fregment.JNApiUtil;
import com.elvovel.joinnet.fregment.JNHeadset;
import com.elvovel.joinnet.plugin.JNPlugInServer;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;

public class JoinNet extends Activity implements View.OnClickListener {
	public static final int CMAX_IMAGE_FORMATS = 0;
	public static final int CXIMAGE_FORMAT_BMP = 0;
	public static final int CXIMAGE_FORMAT_GIF = 1;
	public static final int CXIMAGE_FORMAT_JPG = 2;
	public static final int CXIMAGE_FORMAT_PNG = 3;
	public static final int IDOK = 1;
	public static final int IDCANCEL = 2;
	public static final int IDABORT = 3;
	public static final int IDRETRY = 4;
	public static final int IDIGNORE = 5;
	public static final int IDYES = 6;
	public static final int IDNO = 7;
	public static final int IDCLOSE = 8;
	public static final int IDHELP = 9;
	public static final int IDTRYAGAIN = 10;
	public static final int IDCONTINUE = 11;
	public static final int MB_OK = 0x00000000;
	public static final int MB_OKCANCEL = 0x00000001;
	public static final int MB_ABORTRETRYIGNORE = 0x00000002;
	public static final int MB_YESNOCANCEL = 0x00000003;
	public static final int MB_YESNO = 0x00000004;
	public static final int MB_RETRYCANCEL = 0x00000005;
	public static boolean m_bDebuggable = false;	//android:debuggable="true" for debug version
	/**
	 * Set by the first construction in the process to the id of the thread that built the
	 * activity.
	 */
	public static long m_lMainThreadId = -1;
	public static boolean g_bConferenceMode = true;
	public static boolean g_bQuitMeeting = false;
	public static boolean g_bQuitProgram = false;
	public static boolean g_bSavePassword = false;
	public static boolean g_bTablet = false;
	/**
	 * Ids of all view frames in display order: index 0 is the frame that sat in MainFrame when
	 * UpdateViewList ran, followed by the ItemLayout children. UpdateViewPosition uses these
	 * indices as ItemLayout positions and never reorders the list.
	 */
	protected static LinkedList<Integer> m_ViewIdList = new LinkedList<Integer> (); 
	/**
	 * Id of the frame now in MainFrame, or -1 when the layout has no frames. It is static so the
	 * choice survives activity recreation and is reapplied in onContentChanged.
	 */
	public static int m_iMainViewId = -1;
	/**
	 * Last mode passed to AdjustSoftInputMode, reapplied by onContentChanged after every layout
	 * change.
	 */
	public static int m_iSoftInputMode = 0;
	/**
	 * Current activity instance. The constructor and onCreate use it so that only one live
	 * instance runs at a time.
	 */
	public static JoinNet m_JoinNet = null;
	public static CaptureVideoThread m_CapVideoThread;
	public static PlayVideoThread m_PlayVideoThread = null;
	public static CaptureAudioThread m_CapAudioThread = null;
	public static PlayAudioThread m_PlayAudioThread = null; 
	public static WhiteBoard m_WhiteBoard = null;
	public static WebBrowsing g_WebBrowser = null;
	public static DtCOMWnd m_SharedDesktop = null;
	public static RdcCOMWnd m_RemoteCtrl = null;
	public static Playback g_pPlayback = null;
	public static ControlPanel g_ControlPanel = null;
	public static TextChat g_TextChat = null;
	public static NCHandler m_NCHandler = new NCHandler();
	public static JNPlugInServer m_PlugInServer = null;
	/**
	 * Set in onDestroy so that a later construction may take over m_JoinNet from this dead
	 * instance.
	 */
	boolean	m_bDestroyed = false;
	/**
	 * Becomes true once the meeting files are ready. A recreated instance loads the meeting layout
	 * only when this is set.
	 */
	public static boolean m_bPreparingMeeting = false;
	long m_lBackButtonTime = SystemClock.elapsedRealtime();
	int	m_iScreenOrientation = 0;
	/**
	 * True between onPostResume and onPause.
	 */
	public static boolean m_bOnTop = false;
	public static boolean m_bAutoVisitor = false;
	/**
	 * Cleared at the start of each Login and read when deciding on a reconnect and on whether the
	 * leave item is visible.
	 */
	public boolean m_bValidIDPwd = false;

	/**
	 * Turns echo cancellation on only when every one of these holds: work mode 0, the polled
	 * recording mode is 0, the local user is a sender, there is more than one sender, and headset
	 * output is routed to the speakerphone. Any other case turns it off. Exceptions from the
	 * kernel or thread are logged and swallowed.
	 */
	void Aec() {
		if(m_CapAudioThread != null)
			try {
				m_CapAudioThread.EnableAec(jnkernel.jn_info_GetWorkMode() == 0 && jnkernel.jn_info_PollMakeRecordingMode() == 0
					&& MultipleQuestioners.IsSender(-1) && MultipleQuestioners.GetCurNumSenders() > 1 && JNHeadset.m_dest == JNHeadset.Dest.SPEAKER_PHONE);
			} catch (Exception e) {
				JNLog.ReportException(e, "CJoinNetWnd::Aec()");
			}
	}
	
	/**
	 * Android may construct this activity more than once. An instance becomes m_JoinNet only when
	 * none exists yet or the existing one is destroyed; otherwise it stays passive, and onCreate
	 * finishes it.
	 */
	public JoinNet() {
		boolean bFirstTime = (m_JoinNet == null);
		if(!bFirstTime
				&& m_JoinNet != null && !m_JoinNet.m_bDestroyed)
			return;
		m_JoinNet = this;
		JNUtil.Init(this);
		// The first construction in the process installs the crash handler on this thread, logs
		// the start time and CPU family, and records the main thread id.
		if(bFirstTime) {	//if(bFirstTime)
			Thread th = Thread.currentThread();
			th.setUncaughtExceptionHandler(JNLog.m_UncaughtExceptionHandler);
			Time t = new Time();  
			t.setToNow();
			JNLog.DEBUG_LOG(0, t.format("JoinNet starts at %H:%M:%S %a %b %d %Y"));
			// Maps the native CPU family code to a name for the log; an unlisted code is logged as
			// its number, so 9 becomes "9".
			int iCpu = JNNative.GetCpuFamily();
			String strCpu;
			switch(iCpu) {
				case 1:
					strCpu = "arm";
					break;
				case 2:
					strCpu = "x86";
					break;
				case 3:
					strCpu = "mips";
					break;
				case 4:
					strCpu = "arm64";
					break;
				case 5:
					strCpu = "x64";
					break;
				case 6:
					strCpu = "mips64";
					break;
				default:
					strCpu = String.valueOf(iCpu);
					break;
			}
			JNLog.DEBUG_LOG(0, "CPU " + strCpu);
			m_lMainThreadId = th.getId();
			JNLog.DEBUG_LOG(0, "Main ThreadId " + JNNative.GetCurrentThreadId() + " " + m_lMainThreadId);
		}	//if(bFirstTime)
	}

	/**
	 * Converts density-independent pixels with the current display metrics; for example, 10 dp at
	 * a density of 2.0 gives 20 px.
	 */
	public float ConvertDp2Px(float dp) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Computed before super.onCreate. If none of these static components exists yet, this is
		// the first creation in the process and one-time setup runs; a recreated instance finds
		// them and skips that setup.
		boolean bFirstTime = m_PlayAudioThread == null && m_PlayVideoThread == null && m_CapVideoThread == null && m_WhiteBoard == null && g_ControlPanel == null && m_PlugInServer == null;
		if(bFirstTime) {
			m_bDestroyed = false;
			LogEnvironmentInfo();
		    ApplicationInfo ai = getApplicationInfo();
		    if(ai != null)
		    	m_bDebuggable = (0 != (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE));
			// The connection layer is initialised and the kernel defaults are set before any
			// meeting file is read.
			JNCI.InitJNC();
			jnkernel.jn_command_SetTransmitVideoWhileUploading(false);
			jnkernel.jn_command_SetNoDisturb(false);
			jnkernel.jn_command_SetUTF8(true);
			jnkernel.jn_command_UpdateBothVideoPreference(false);
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		}
		super.onCreate(savedInstanceState);
		// An instance that did not become m_JoinNet in its constructor, or one created while the
		// program is quitting, closes at once.
		if(this != m_JoinNet || g_bQuitProgram) {
			finish();
			return;
		}
		if(bFirstTime) {	//if(bFirstTime)
			String deviceId = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			// Without a device id the program marks itself as quitting before finishing, so
			// onDestroy runs the full teardown and exits.
			if(deviceId == null) {
				g_bQuitProgram = true;
				finish();
				return;
			}
			Log.d("JoinNet", "Device Id " + deviceId);
			JNLog.DEBUG_LOG(0, "Device Id " + deviceId);
			if(m_bDebuggable) {}
			File CacheDir = getCacheDir();
			if(CacheDir != null)
				JNcmd.SetTmpDir(CacheDir.getAbsolutePath());
			JNUtil.SetNotification(0, true, R.drawable.vcli, getString(R.string.app_name), JoinNet.class, 2);
			SizeF szScreen = new SizeF();
			// The squared width and height are compared with 6.4 squared, which means a diagonal
			// of at least 6.4 in the units GetScreenSize returns. Example: 5 by 4 gives 41, which
			// is at least 40.96, so the device counts as a tablet. If the size cannot be read, it
			// is treated as a tablet.
			if(JNUtil.GetScreenSize(4, szScreen)) {
				float fScreenSize2 = szScreen.cx * szScreen.cx + szScreen.cy * szScreen.cy;
				g_bTablet = fScreenSize2 >= 6.4 * 6.4;
			} else
				g_bTablet = true;
		}	//if(bFirstTime)
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Each component is created only if it is missing, so a recreated activity reuses the
		// objects and running threads of the previous instance. Playback threads start here;
		// capture is started later by StartAudioVideoCapture.
		if(m_PlayAudioThread == null) {
			m_PlayAudioThread = new PlayAudioThread();
			if(m_PlayAudioThread != null)
				m_PlayAudioThread.Start();
		}
		if(m_PlayVideoThread == null) {
			m_PlayVideoThread = new PlayVideoThread();
			if(m_PlayVideoThread != null)
				m_PlayVideoThread.Start();
		}
		if(m_CapVideoThread == null)
			m_CapVideoThread = new CaptureVideoThread();
		if(m_WhiteBoard == null)
			m_WhiteBoard = new WhiteBoard();
		if(g_ControlPanel == null)
			g_ControlPanel = new ControlPanel();
		if(g_TextChat == null)
			g_TextChat = new TextChat();
		if(g_WebBrowser == null)
			g_WebBrowser = new WebBrowsing();
		if(m_PlugInServer == null) {
			// The plug-in server handles its messages on a dedicated looper thread that is never
			// quit in this class.
			HandlerThread PlugInThread = new HandlerThread("PlugIn Server");
			PlugInThread.start();
			m_PlugInServer = new JNPlugInServer(PlugInThread.getLooper());
		}
		if(m_SharedDesktop == null)
			m_SharedDesktop = new DtCOMWnd(JNPlugInServer.CLSID_SDT);
		if(m_RemoteCtrl == null)
			m_RemoteCtrl = new RdcCOMWnd(JNPlugInServer.CLSID_RDC);
		JNLog.DEBUG_LOG(3, "All meeting objects created");
		if(bFirstTime) {	//if(bFirstTime)
			// When the headset route changes, echo cancellation is re-evaluated and audio playback
			// is restarted so that output follows the new route.
			JNHeadset.Initialize(this, new Runnable() {
				@Override
				public void run() {
					Aec();
					if(m_PlayAudioThread != null)
						m_PlayAudioThread.Restart();
				}
			});
			// A debuggable build launched without data gets a fixed local meeting-file URI, so the
			// download and connect path has input.
			if(m_bDebuggable) {
				Intent intent = getIntent();
				Uri NewFile = intent != null? intent.getData(): null;
				if(NewFile == null) {
					intent = new Intent("com.elvovel.joinnet.action.MAIN", Uri.parse("file:///sdcard/guest1.jnj"));
					setIntent(intent);
				}
				Log.d("JoinNet", "CPU feature " + JNNative.GetCpuFeatures());
			}
			PrepareMeetingFiles();
			// A recurring timer refreshes the meeting clock. It reads m_JoinNet on every tick, so
			// it follows whichever instance is current and does nothing while there is none.
			new JNTimer(new Runnable() {
				@Override
				public void run() {
					JoinNet JNT = m_JoinNet;
					if(JNT != null)
						JNT.PrintTime();
				}
			}, 5000, 1000);
		} else {	//if(!bFirstTime)
			// A recreated instance reloads the meeting layout only if a meeting was already being
			// prepared. It also re-registers the headset handler that the previous instance
			// removed in onDestroy.
			if(m_bPreparingMeeting)
				SetGUIView();
			JNHeadset.RegisterEventHandler(this);
		}	//if(bFirstTime)
	}
	
	/**
	 * Picks one of four layouts from the tablet flag and the current orientation. setContentView
	 * then triggers onContentChanged, which rebinds every component to the new views; failures are
	 * only logged.
	 */
	void SetGUIView() {
		try {
			boolean bPortrait = JNUtil.IsPortrait();
			setContentView(g_bTablet? (bPortrait? R.layout.main_tablet_p: R.layout.main_tablet_l): (bPortrait? R.layout.main_phone_p: R.layout.main_phone_l));
		} catch (Exception e) {
			JNLog.ReportException(e, "JoinNet::SetGUIView()");
		}
	}

	@Override
	protected void onDestroy() {
		// The headset handler is removed on every destroy, including recreation; the next onCreate
		// registers it again.
		JNHeadset.UnregisterEventHandler();
		super.onDestroy();
		m_bDestroyed = true;
		// Only a finishing instance with g_bQuitProgram set tears everything down. A recreation,
		// such as a rotation, leaves every static component alive for the next instance.
		if(isFinishing() && g_bQuitProgram) {
			JNCI.DisconnectJNC();
			JNLog.DEBUG_LOG(3, "Stopping all threads");
			// The camera is stopped before its capture thread.
			if(m_CapVideoThread != null) {
				m_CapVideoThread.StopCamera();
				m_CapVideoThread.Stop();
			}
			if(m_PlayVideoThread != null) {
				m_PlayVideoThread.Stop();
			}
			if(m_CapAudioThread != null) {
				m_CapAudioThread.Stop();
			}
			if(m_PlayAudioThread != null) {
				m_PlayAudioThread.Stop();
			}
			if(m_WhiteBoard != null)
				m_WhiteBoard.ResetSlides();
			if(g_WebBrowser != null)
				g_WebBrowser.Reset();
			NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			if(nm != null)
				nm.cancelAll();
			JNPlugInServer.CallbackFunc(17, null);

			Log.d("JoinNet", "onDestroy()");
			// A short pause after the threads are told to stop, before the connection layer is
			// released.
			SystemClock.sleep(100);
			JNCI.ReleaseJNC();
			m_JoinNet = null;	//cannot be used any more
			Log.d("JoinNet", "System exit");
			JNLog.DEBUG_LOG(0, "JoinNet exit");
			// Ends the process, so every static field starts fresh at the next launch.
			System.exit(0);
		}
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		int wm = jnkernel.jn_info_GetWorkMode();
		if(m_PlayAudioThread != null)
			m_PlayAudioThread.SetView();
		if(m_CapAudioThread != null)
			m_CapAudioThread.SetView();
		if(m_PlayVideoThread != null)
			m_PlayVideoThread.SetLayout((ViewGroup)findViewById(R.id.VideoFrame));
		if(m_CapVideoThread != null)
			m_CapVideoThread.SetLayout((ViewGroup)findViewById(R.id.SelfViewFrame));
		// The IAFrame object is kept only while the layout has an IAFrame container; it is dropped
		// otherwise.
		ViewGroup vg = (ViewGroup)findViewById(R.id.IAFrame);
		if(vg == null)
			m_IAFrame = null;
		else {
			if(m_IAFrame == null)
				m_IAFrame = new IAFrame();
			if(m_IAFrame != null)
				m_IAFrame.SetLayout(vg);
		}
		if(m_WhiteBoard != null) {
			vg = (ViewGroup)findViewById(R.id.WhiteBoardFrame);
			// A content frame that the interactive area reaches through its own button starts
			// hidden instead of occupying a slot.
			if(m_IAFrame != null && m_IAFrame.IsButtonPresent(R.id.WhiteBoardFrame))
				vg.setVisibility(View.GONE);
			m_WhiteBoard.SetLayout(vg);
		}
		if(g_WebBrowser != null) {
			vg = (ViewGroup)findViewById(R.id.WebFrame);
			if(m_IAFrame != null && m_IAFrame.IsButtonPresent(R.id.WebFrame))
				vg.setVisibility(View.GONE);
			g_WebBrowser.SetLayout(vg);
		}
		if(m_SharedDesktop != null) {
			vg = (ViewGroup)findViewById(R.id.SDTFrame);
			if(m_IAFrame != null && m_IAFrame.IsButtonPresent(R.id.SDTFrame))
				vg.setVisibility(View.GONE);
			m_SharedDesktop.SetLayout(vg);
		}
		if(m_RemoteCtrl != null) {
			vg = (ViewGroup)findViewById(R.id.RDCFrame);
			if(m_IAFrame != null && m_IAFrame.IsButtonPresent(R.id.RDCFrame))
				vg.setVisibility(View.GONE);
			m_RemoteCtrl.SetLayout(vg);
		}
		if(g_ControlPanel != null)
			g_ControlPanel.SetLayout((JNResizeLayout)findViewById(R.id.ControlPanelFrame));
		if(g_TextChat != null)
			g_TextChat.SetLayout((JNResizeLayout)findViewById(R.id.TextChatFrame));
		// Work modes 1 and 2 put an existing Playback object back into play mode after the
		// relayout.
		if(wm == 1 || wm == 2) {
			if(g_pPlayback != null)
				g_pPlayback.SetPlayMode();
		}
		ImageView ToolButton = (ImageView)findViewById(R.id.IA_Tool);
		if(ToolButton != null) {
			// The tool button acts on the first of whiteboard, web view, shared desktop or remote
			// control whose view lies in MainFrame, checked in that order.
			ToolButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(m_WhiteBoard != null && m_WhiteBoard.m_WBView != null && IsInMainFrame(m_WhiteBoard.m_WBView))
						m_WhiteBoard.OnToolButtonClicked();
					else if(g_WebBrowser != null && g_WebBrowser.m_WebView != null && IsInMainFrame(g_WebBrowser.m_WebView))
						g_WebBrowser.OnToolButtonClicked();
					else if(m_SharedDesktop != null && m_SharedDesktop.m_View != null && IsInMainFrame(m_SharedDesktop.m_View))
						m_SharedDesktop.OnToolButtonClicked();
					else if(m_RemoteCtrl != null && m_RemoteCtrl.m_View != null && IsInMainFrame(m_RemoteCtrl.m_View))
						m_RemoteCtrl.OnToolButtonClicked();
				}
			});
		}
		View btRestore = (View)findViewById(R.id.Restore);
		if(btRestore != null)
			btRestore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					View Pane = (View)findViewById(R.id.SidePaneH);
					if(Pane == null) {
						Pane = (View)findViewById(R.id.SidePaneV);
						if(Pane == null)
							return;
					}
					if (Pane instanceof JNScrollView) {
						JNScrollView sv = (JNScrollView)Pane;
						sv.Show(true);
					} else if (Pane instanceof JNHorizontalScrollView) {
						JNHorizontalScrollView sv = (JNHorizontalScrollView)Pane;
						sv.Show(true);
					}
				}
			});
		// The list is rebuilt before the main frame is moved, so its indices match the new
		// layout's children.
		UpdateViewList();
		UpdateViewPosition(m_iMainViewId);
		AdjustSoftInputMode(m_iSoftInputMode);
		UpdateViewStatus(true);
		PrintTime();
		if(m_PlayAudioThread != null)
			setVolumeControlStream(m_PlayAudioThread.m_iStreamType);
		JNMessageBox.onContentChanged();
		// A one-shot global layout listener: on its first pass it removes itself and then tells
		// the resize layouts that the new content has been laid out.
		final View RootLayout = findViewById(R.id.TopRelativeLayout);
		if(RootLayout != null) {
			ViewTreeObserver vo = RootLayout.getViewTreeObserver();
			if(vo != null) {
				vo.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						final View RootLayout = findViewById(R.id.TopRelativeLayout);
						ViewTreeObserver vo = RootLayout.getViewTreeObserver();
						if(vo != null)
							vo.removeGlobalOnLayoutListener(this);
						JNResizeLayout.ContentChanged();
					}
				});
			}
		}
	}
	
	/**
	 * Rebuilds m_ViewIdList from the current layout, with MainFrame's child first and then each
	 * ItemLayout child in order. m_iMainViewId defaults by work mode (own view for mode 0, remote
	 * video otherwise) and falls back to the first listed frame if its id is not present. With no
	 * frames it becomes -1.
	 */
	void UpdateViewList() {
		m_ViewIdList.clear();
		FrameLayout MainFrame = (FrameLayout)findViewById(R.id.MainFrame);
		if(MainFrame != null) {
			ViewGroup Frame = (ViewGroup)MainFrame.getChildAt(0);
			if(Frame != null)
				m_ViewIdList.add(Frame.getId());
		}
		LinearLayout ItemLayout = (LinearLayout)findViewById(R.id.ItemLayout);
		if(ItemLayout != null) {
			int iItems = ItemLayout.getChildCount();
			for(int iItem = 0; iItem < iItems; iItem++) {
				View view = ItemLayout.getChildAt(iItem);
				if(view == null)
					continue;
				ViewGroup Frame = (ViewGroup)view;
				if(Frame != null)
					m_ViewIdList.add(Frame.getId());
			}
		}
		if(m_ViewIdList.size() > 0) {
			if(m_iMainViewId < 0)
				m_iMainViewId = jnkernel.jn_info_GetWorkMode() == 0? R.id.SelfViewFrame: R.id.VideoFrame;
			if(m_ViewIdList.indexOf(m_iMainViewId) < 0)
				m_iMainViewId = m_ViewIdList.getFirst();
		} else
			m_iMainViewId = -1;
	}
	
	/**
	 * True only when the view lies somewhere inside MainFrame; null, or a layout without
	 * MainFrame, gives false.
	 */
	public boolean IsInMainFrame(View view) {
		if(view == null)
			return false;
		ViewGroup MainFrame = (ViewGroup)findViewById(R.id.MainFrame);
		return MainFrame != null && JNUtil.IsChild(MainFrame, view);
	}
	
	/**
	 * Number of frames in the strip, or 0 when the layout has none; the frame in MainFrame is not
	 * counted.
	 */
	public int GetFrameItems() {
		LinearLayout ItemLayout = (LinearLayout)findViewById(R.id.ItemLayout);
		if(ItemLayout == null)
			return 0;
		return ItemLayout.getChildCount();
	}
	
	/**
	 * Position in the strip of the frame that is, or contains, the view. Returns -1 when the view
	 * is in MainFrame, is not found, or an exception occurs.
	 */
	public int GetFrameItemIndex(View view) {
		try {
			LinearLayout ItemLayout = (LinearLayout)findViewById(R.id.ItemLayout);
			if(ItemLayout == null)
				return -1;
			int iItems = ItemLayout.getChildCount();
			for(int i = 0; i < iItems; i++) {
				View v = ItemLayout.getChildAt(i);
				if(v == null)
					continue;
				ViewGroup Frame = (ViewGroup)v;
				if(Frame != null && (view instanceof ViewGroup && view == Frame || JNUtil.IsChild(Frame, view)))
					return i;
			}
		} catch (Exception e) {
			JNLog.ReportException(e, "JoinNet::GetFrameItemIndex()");
		}
		return -1;
	}
	
	/**
	 * Finds the top-level frame that holds the view. A view with a positive id is resolved by id.
	 * Otherwise it walks containment, first in MainFrame's child and then in each strip child, and
	 * returns null when nothing matches.
	 */
	public ViewGroup GetFrameLayout(View view) {
		int iViewId = view.getId();
		if(iViewId > 0)
			return GetFrameLayout(iViewId);
		ViewGroup Frame = null;
		ViewGroup MainFrame = (ViewGroup)findViewById(R.id.MainFrame);
		if(MainFrame != null) {
			Frame = (ViewGroup)MainFrame.getChildAt(0);
			if(view instanceof ViewGroup && view == Frame || JNUtil.IsChild(Frame, view))
				return Frame;
		}
		LinearLayout ItemLayout = (LinearLayout)findViewById(R.id.ItemLayout);
		if(ItemLayout == null)
			return null;
		int iItems = ItemLayout.getChildCount();
		for(int iItem = 0; iItem < iItems; iItem++) {
			Frame = (ViewGroup)ItemLayout.getChildAt(iItem);
			if(Frame != null && (view instanceof ViewGroup && view == Frame || JNUtil.IsChild(Frame, view)))
				return Frame;
		}
		return null;
	}

	/**
	 * Resolves an id to its frame. Any match under MainFrame returns MainFrame's child. Otherwise
	 * it returns the strip child whose own id matches, or the one containing that id. Ids of zero
	 * or less give null.
	 */
	public ViewGroup GetFrameLayout(int iViewId) {
		if(iViewId <= 0)
			return null;
		ViewGroup Frame = null;
		ViewGroup MainFrame = (ViewGroup)findViewById(R.id.MainFrame);
		if(MainFrame != null) {
			View view = MainFrame.findViewById(iViewId);
			if(view != null)
				return (ViewGroup)MainFrame.getChildAt(0);
		}
		LinearLayout ItemLayout = (LinearLayout)findViewById(R.id.ItemLayout);
		if(ItemLayout == null)
			return null;
		int iItems = ItemLayout.getChildCount();
		for(int iItem = 0; iItem < iItems; iItem++) {
			Frame = (ViewGroup)ItemLayout.getChildAt(iItem);
			if(Frame != null) {
				if(Frame.getId() == iViewId)
					return Frame;
				if(Frame.findViewById(iViewId) != null)
					return Frame;
			}
		}
		return null;
	}
	
	//iMainViewId < 0: use the first view in the list.
	public void UpdateViewPosition(int iMainViewId) {
		try {
			int iNewMainViewId;
			// The requested id is mapped to the id of its enclosing frame, so passing a child
			// view's id selects that child's frame.
			if(iMainViewId >= 0) {
				ViewGroup Frame = GetFrameLayout(iMainViewId);
				if(Frame == null)
					return;
				iNewMainViewId = Frame.getId();
			} else {
				if(m_ViewIdList.size() <= 0)
					return;
				iNewMainViewId = m_ViewIdList.getFirst();
			}
			// The target's index in m_ViewIdList is also its strip position once the old main
			// frame has been put back.
			int iIndexOut = m_ViewIdList.indexOf(iNewMainViewId);
			if(iIndexOut < 0)
				return;
			FrameLayout MainFrame = (FrameLayout)findViewById(R.id.MainFrame);
			LinearLayout ItemLayout = (LinearLayout)findViewById(R.id.ItemLayout);
			if(MainFrame == null || ItemLayout == null)
				return;
			ViewGroup Frame = (ViewGroup)MainFrame.getChildAt(0);
			int iOldMainViewId;
			if(Frame != null) {
				iOldMainViewId = Frame.getId();
				if(iOldMainViewId == iNewMainViewId)
					return;
				// The old main frame is reinserted into the strip at its own list index before the
				// target is taken out, which keeps strip positions equal to list indices. Example:
				// list [A,B,C] with A in main and strip [B,C]; moving C gives iIndexIn 0, strip
				// [A,B,C], then C is taken from index 2, leaving [A,B].
				int iIndexIn = m_ViewIdList.indexOf(iOldMainViewId);
				
				MainFrame.removeView(Frame);
				// The strip layout params saved when this frame became main return it to its strip
				// size; the saved copy is then cleared.
				if(m_MainViewLayoutParams != null) {
					Frame.setLayoutParams(m_MainViewLayoutParams);
					m_MainViewLayoutParams = null;
				}
				ItemLayout.addView(Frame, iIndexIn);
				// The tile button is visible only on frames in the strip and is brought above the
				// frame's other children.
				View TileButton = (View)Frame.findViewById(R.id.TileButton);
				if(TileButton != null) {
					TileButton.setVisibility(View.VISIBLE);
					Frame.bringChildToFront(TileButton);
				}
				// A frame that the interactive area reaches by its own button stays hidden while
				// in the strip.
				if(m_IAFrame != null && m_IAFrame.IsButtonPresent(iOldMainViewId))
					Frame.setVisibility(View.GONE);
			}
			
			Frame = (ViewGroup)ItemLayout.getChildAt(iIndexOut);
			View TileButton = (View)Frame.findViewById(R.id.TileButton);
			if(TileButton != null)
				TileButton.setVisibility(View.GONE);
			ViewGroup.LayoutParams lp = Frame.getLayoutParams();
			// A copy of the target's strip params is kept before it is stretched to fill
			// MainFrame. Only one copy exists, matching the single main slot.
			m_MainViewLayoutParams = new ViewGroup.LayoutParams(lp);
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			ItemLayout.removeViewAt(iIndexOut);
			Frame.setLayoutParams(lp);
			MainFrame.addView(Frame);
			m_iMainViewId = iNewMainViewId;
			Frame.setVisibility(View.VISIBLE);
			Frame.postInvalidate();
			// Tells the interactive area which view is now main: 0 whiteboard, 1 web view, 2
			// shared desktop, 3 remote control, or -1 for none of them.
			if(m_IAFrame != null) {
				if(m_WhiteBoard != null && m_WhiteBoard.m_WBView != null && JNUtil.IsChild(Frame, m_WhiteBoard.m_WBView))
					m_IAFrame.m_iView = 0;
				else if(g_WebBrowser != null && g_WebBrowser.m_WebView != null && JNUtil.IsChild(Frame, g_WebBrowser.m_WebView))
					m_IAFrame.m_iView = 1;
				else if(m_SharedDesktop != null && m_SharedDesktop.m_View != null && JNUtil.IsChild(Frame, m_SharedDesktop.m_View))
					m_IAFrame.m_iView = 2;
				else if(m_RemoteCtrl != null && m_RemoteCtrl.m_View != null && JNUtil.IsChild(Frame, m_RemoteCtrl.m_View))
					m_IAFrame.m_iView = 3;
				else
					m_IAFrame.m_iView = -1;
			}
		} catch (Exception e) {
			JNLog.ReportException(e, "JoinNet::UpdateViewPosition()");
		}
	}

	/**
	 * Brings the view's frame into MainFrame unless it is already there. A null view, or one
	 * outside every frame, is ignored.
	 */
	public void MoveToMain(View view) {
		if(view != null) {
			FrameLayout Mainfl = (FrameLayout)findViewById(R.id.MainFrame);
			if(Mainfl != null) {
				ViewGroup flo = GetFrameLayout(view);
				if(flo != null) {
					View MainView = Mainfl.getChildAt(0);
					if(MainView == null || !(MainView instanceof ViewGroup) || MainView != flo)
						UpdateViewPosition(flo.getId());
				}
			}
		}
	}

	/**
	 * Apart from allow_question, any view wired to this listener brings its frame to main and
	 * resets input to pan mode, which also hides the keyboard.
	 */
	@Override
	public void onClick(View view) {
		int iId = view.getId();
		switch(iId) {
		case R.id.allow_question:
			if(g_ControlPanel != null)
				g_ControlPanel.AllowQuestionGUI();
			break;
		default:
			MoveToMain(view);
			AdjustSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			break;
		}
	}

	/**
	 * Stores the mode even when there is no layout, so onContentChanged can reapply it. Only when
	 * MainFrame has a child does it set the window's mode and hide the soft keyboard for that
	 * window.
	 */
	public void AdjustSoftInputMode(int iSoftInputMode) {
		m_iSoftInputMode = iSoftInputMode;
		FrameLayout MainFrame = (FrameLayout)findViewById(R.id.MainFrame);
		if(MainFrame != null) {
			ViewGroup Frame = (ViewGroup)MainFrame.getChildAt(0);
			if(Frame != null) {
				getWindow().setSoftInputMode(iSoftInputMode);
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm != null)
					imm.hideSoftInputFromWindow(Frame.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		// Kept so that UpdateViewStatus can refresh the items directly on API 11 and later.
		m_MainMenu = menu;
		return true;
	}

	public Menu m_MainMenu;

	/**
	 * Each item's visibility is recomputed from the current meeting state. UpdateViewStatus also
	 * calls this directly on API 11 and later, so action-bar items stay current without the menu
	 * being reopened.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.auto_allow_visitor);
		if(mi != null) {
			mi.setVisible(MultipleQuestioners.IsControllingMeeting(1));
			mi.setIcon(m_bAutoVisitor? android.R.drawable.checkbox_on_background: android.R.drawable.checkbox_off_background);
			if(Build.VERSION.SDK_INT >= 11)	//HONEYCOMB
				JNActionBar.SetShowAsAction(mi, JNActionBar.SHOW_AS_ACTION_IF_ROOM | JNActionBar.SHOW_AS_ACTION_WITH_TEXT);
		}
		mi = menu.findItem(R.id.auto_allow_question);
		if(mi != null) {
			mi.setVisible(JNCI.IsMCUConnected() && jnkernel.jn_info_GetWorkMode() == 0);
			mi.setEnabled(true);
			mi.setIcon(g_bConferenceMode? android.R.drawable.checkbox_on_background: android.R.drawable.checkbox_off_background);
			if(Build.VERSION.SDK_INT >= 11)	//HONEYCOMB
				JNActionBar.SetShowAsAction(mi, JNActionBar.SHOW_AS_ACTION_IF_ROOM | JNActionBar.SHOW_AS_ACTION_WITH_TEXT);
		}
		mi = menu.findItem(R.id.recording);
		if(mi != null) {
			mi.setVisible(JNCI.IsMCUConnected() && jnkernel.jn_info_GetWorkMode() == 0);
			// Enabled only when the server supports pausing and the user owns the token; the check
			// mark shows when the recording status is 1.
			mi.setEnabled(jnkernel.jn_info_IsPauseRecordingSupportedByMCU() && jnkernel.jn_info_IsTokenOwner());
			mi.setIcon(jnkernel.jn_info_GetRecordingStatus() == 1?android.R.drawable.checkbox_on_background: android.R.drawable.checkbox_off_background);
			if(Build.VERSION.SDK_INT >= 11)	//HONEYCOMB
				JNActionBar.SetShowAsAction(mi, JNActionBar.SHOW_AS_ACTION_IF_ROOM | JNActionBar.SHOW_AS_ACTION_WITH_TEXT);
		}
		mi = menu.findItem(R.id.presenter);
		if(mi != null)
			mi.setVisible(jnkernel.jn_info_IsMeetingControlSupportedByMCU() && (jnkernel.jn_info_IsTokenHolder() || jnkernel.jn_info_IsController()));
		mi = menu.findItem(R.id.chooser);
		// Shown only if a launcher activity with the Chooser class name exists in a package whose
		// name starts with this app's package name.
		if(mi != null) {
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	        List<ResolveInfo> list = getPackageManager().queryIntentActivities(mainIntent, 0);
	        String strPackageName = getPackageName();
	        boolean bVisible = false;
	        for (int len = list.size(), i = 0; i < len; i++) {
	        	ResolveInfo info = list.get(i);
	            if(!info.activityInfo.packageName.startsWith(strPackageName))
	            	continue;
	            if(info.activityInfo.name.compareTo("com.elvovel.joinnet.Chooser.Chooser") == 0) {
	                bVisible = true;
	            	break;
	            }
	        }
	        mi.setVisible(bVisible);
		}
		mi = menu.findItem(R.id.leave_meeting);
		if(mi != null) {
			// The && binds tighter than ||, so the item shows when connected, or when in work mode
			// 1 in web office with valid credentials.
			mi.setVisible(JNCI.IsMCUConnected() || jnkernel.jn_info_GetWorkMode() == 1 && jnkernel.jn_info_IsWebOffice() && m_bValidIDPwd);
		}
		mi = menu.findItem(R.id.deputy_leave_meeting);
		// Needs token ownership, not quitting, server meeting control, web office or third party,
		// and more than one user.
		if(mi != null)
			mi.setVisible(jnkernel.jn_info_IsTokenOwner() && !g_bQuitProgram && jnkernel.jn_info_IsMeetingControlSupportedByMCU() && (jnkernel.jn_info_IsWebOffice() || jnkernel.jn_info_IsThirdParty()) && g_ControlPanel.GetAllUsers(null) > 1);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = true;
		switch (item.getItemId()) {
		case R.id.auto_allow_visitor:
			m_bAutoVisitor = !m_bAutoVisitor;
			item.setIcon(m_bAutoVisitor? android.R.drawable.checkbox_on_background: android.R.drawable.checkbox_off_background);
			break;
		case R.id.auto_allow_question:
			g_bConferenceMode = !g_bConferenceMode;
			item.setIcon(g_bConferenceMode? android.R.drawable.checkbox_on_background: android.R.drawable.checkbox_off_background);
			// Turning the mode on while holding the token with sender slots free admits the first
			// queued questioner at once, if there is one.
			if(g_bConferenceMode && jnkernel.jn_info_IsTokenHolder() && MultipleQuestioners.GetCurNumSenders() < MultipleQuestioners.GetMaxNumSenders()) {
				if(g_ControlPanel != null) {
					int iUserID = g_ControlPanel.GetFirstQuestionInQueue();
					if(iUserID >= 0)
						g_ControlPanel.AllowQuestion(iUserID, false);
				}
			}
			break;
		case R.id.recording:
			// Status 1 is switched to 2, and anything else to 1. The icon shows the new state, so
			// a status of 1 sends 2 and clears the check.
			boolean bRec = jnkernel.jn_info_GetRecordingStatus() == 1;
			jnkernel.jn_command_SetRecordingStatus(bRec? 2: 1);
			item.setIcon(bRec? android.R.drawable.checkbox_off_background: android.R.drawable.checkbox_on_background);
			break;
		case R.id.presenter:
			MeetingCtrl.Create(this);
			break;
		// Runs the same search as onPrepareOptionsMenu and launches the first matching activity.
		case R.id.chooser: {
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	        List<ResolveInfo> list = getPackageManager().queryIntentActivities(mainIntent, 0);
	        String strPackageName = getPackageName();
	        for (int len = list.size(), i = 0; i < len; i++) {
	        	ResolveInfo info = list.get(i);
	            if(!info.activityInfo.packageName.startsWith(strPackageName))
	            	continue;
	            if(info.activityInfo.name.compareTo("com.elvovel.joinnet.Chooser.Chooser") == 0) {
	                Intent newintent = new Intent();
	                newintent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
	                startActivity(newintent);
	            	break;
	            }
	        }
		} break;
		case R.id.leave_meeting:
			QuitMeeting();
			break;
		case R.id.deputy_leave_meeting:
			// The visibility condition is checked again, since the meeting state may have changed
			// after the menu was shown.
			if(jnkernel.jn_info_IsTokenOwner() && !g_bQuitProgram && jnkernel.jn_info_IsMeetingControlSupportedByMCU() && (jnkernel.jn_info_IsWebOffice() || jnkernel.jn_info_IsThirdParty()) && g_ControlPanel.GetAllUsers(null) > 1)
				showDialog(R.layout.owner_absent_options);
			break;
		case R.id.privacy: {
			Intent newintent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.meetingvendor.example/android_privacy/privacy.html"));
			startActivity(newintent);
			} break;
		case R.id.exit:
			// The guard avoids a second finish when EndMeeting, reached through ExitMeeting, has
			// already set the quit flag and finished.
			if(ExitMeeting()) {
				if(!g_bQuitProgram) {
					g_bQuitProgram = true;
					finish();
					JNLog.DEBUG_LOG(0, "Start exiting JoinNet");
				}
				break;
			}
			// falls through to the default handling when the meeting is not exited yet
		default:
			bRet = super.onOptionsItemSelected(item);
			break;
		}
		return bRet;
	}

	/**
	 * Stack of frame ids, one per context menu. onCreateContextMenu pushes, onContextMenuClosed
	 * pops, and the top entry routes item selections.
	 */
	protected LinkedList<Integer> m_ContextMenu = new LinkedList<Integer> ();

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The selection goes to the component owning the most recently opened menu; an empty stack
		// or an unlisted id falls back to the default handling.
		if(m_ContextMenu.size() > 0) {
			int iContextMenu = m_ContextMenu.getLast();
			switch(iContextMenu) {
			case R.id.WhiteBoardFrame:
				return m_WhiteBoard.HandleContextItemSelected(item);
			case R.id.WebFrame:
				return g_WebBrowser.HandleContextItemSelected(item);
			case R.id.SDTFrame:
				return m_SharedDesktop.HandleContextItemSelected(item);
			case R.id.RDCFrame:
				return m_RemoteCtrl.HandleContextItemSelected(item);
			case R.id.VideoFrame:
				return m_PlayVideoThread.HandleContextItemSelected(item);
			case R.id.ControlPanelFrame:
				return g_ControlPanel.HandleContextItemSelected(item);
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// The frame is looked up first in the main slot and strip, then in the expanded resize
		// layout. A view outside both gets no extra items.
		super.onCreateContextMenu(menu, view, menuInfo);
		ViewGroup vg = GetFrameLayout(view);
		if(vg == null) {
			if(JNResizeLayout.m_ExpandLayout != null && (JNResizeLayout.m_ExpandLayout == view || JNUtil.IsChild(JNResizeLayout.m_ExpandLayout, view)))
				vg = JNResizeLayout.m_ExpandLayout;
			else
				return;
		}
		int iId = vg.getId();
		// Only these six frames push an id and add their own items.
		switch(iId) {
		case R.id.WhiteBoardFrame:
			m_ContextMenu.add(iId);
			m_WhiteBoard.AddContextMenuItems(menu, view);
			break;
		case R.id.WebFrame:
			m_ContextMenu.add(iId);
			g_WebBrowser.AddContextMenuItems(menu, view);
			break;
		case R.id.SDTFrame:
			m_ContextMenu.add(iId);
			m_SharedDesktop.AddContextMenuItems(menu, view);
			break;
		case R.id.RDCFrame:
			m_ContextMenu.add(iId);
			m_RemoteCtrl.AddContextMenuItems(menu, view);
			break;
		case R.id.VideoFrame:
			m_ContextMenu.add(iId);
			m_PlayVideoThread.AddContextMenuItems(menu, view);
			break;
		case R.id.ControlPanelFrame:
			m_ContextMenu.add(iId);
			g_ControlPanel.AddContextMenuItems(menu, view);
			break;
		}
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		// The top id is popped on each close, and only the control panel is told that its menu
		// closed.
		if(m_ContextMenu.size() > 0) {
			int iId = m_ContextMenu.removeLast();
			switch(iId) {
			case R.id.ControlPanelFrame:
				g_ControlPanel.ContextMenuClosed(menu);
				break;
			}
		}
		super.onContextMenuClosed(menu);
	}

	/**
	 * Strip layout params of the frame now in MainFrame, or null when nothing is saved.
	 */
	protected ViewGroup.LayoutParams m_MainViewLayoutParams;

	protected PointF m_ptStart = new PointF(-1, -1);
	/**
	 * Handlers waiting for results of activities started by StartActivity, matched by their token.
	 */
	protected LinkedList<ActivityHandler> m_ActivityHandlerList = new LinkedList<ActivityHandler> ();
	protected PowerManager.WakeLock m_PMWakeLock;
	
	/**
	 * Created in onContentChanged when the layout has an IAFrame container, and set to null when
	 * it does not.
	 */
	public static IAFrame m_IAFrame = null;

	long m_lBackPressedTime = 0;

	/**
	 * Starts a connection attempt unless one is already in progress; an illegal server address
	 * clears the connecting flag. Three paths follow: web office with a default password; a
	 * web-office invited guest in work mode 0, who uses placeholder visitor info; or the rest. In
	 * the last path a web-office user in mode 0 is asked through a dialog, and wizard mode or a
	 * missing auth relay stops before connecting. Every other path ends in PrepareConnect.
	 */
	public void Login() {
		try {
			m_bValidIDPwd = false;
			if(jnkernel.jn_info_IsConnecting())
				return;
			if(!jnkernel.jn_info_IsServerIPLegal()) {
				jnkernel.jn_command_SetConnectingStatus(false);
				return;
			}
			jnkernel.jn_command_SetConnectingStatus(true);
			jnkernel.jn_command_AdoptUserID();
			jnkernel.jn_command_AdoptPassword();
			int wm = jnkernel.jn_info_GetWorkMode();
			// A single-element array serves as the output parameter that receives the default
			// password.
			String[] szDefaultPassword = {new String()};
			if(jnkernel.jn_info_IsWebOffice() && jnkernel.jn_info_GetDefaultPassword(szDefaultPassword)) {
				StartAudioVideoCapture();
				// The default password is invalidated once cached, so it serves one login. In a
				// non-zero work mode without password saving, the cache is cleared again after
				// adoption.
				jnkernel.jn_command_InvalidateDefaultPassword();
				jnkernel.jn_command_SetCachePassword(szDefaultPassword[0]);
				jnkernel.jn_command_AdoptUserID();
				jnkernel.jn_command_AdoptPassword();
				if(wm != 0 && !g_bSavePassword)
					jnkernel.jn_command_SetCachePassword("");
			} else if(jnkernel.jn_info_IsWebOffice() && wm == 0 && jnkernel.jn_info_IsInvitedGuest()) {
				StartAudioVideoCapture();
				jnkernel.jn_command_WebOfficeSetVisitorInfo("dummy", "dummy");
			} else {
				if(jnkernel.jn_info_IsWebOffice() && wm == 0) {
					showDialog(R.layout.weboffice_dialog);
					return;
				}
				if(jnkernel.jn_info_IsWizard() || !jnkernel.jn_info_IsAuthRelayAvailable())
					return;
				if(jnkernel.jn_info_IsThirdParty())
					StartAudioVideoCapture();
			}
			PrepareConnect(false);
		} catch (Exception e) {
			JNLog.ReportException(e, "JoinNet::Login()");
		}
	}

	/**
	 * Resets the kernel's state before initialising the media connection; bReconnect is passed
	 * through unchanged.
	 */
	public static void PrepareConnect(boolean bReconnect) {
		jnkernel.jn_command_Reset();
		jnkernel.jn_command_initconnectmedia(bReconnect);
	}

	/**
	 * Capture runs when the wizard is active, or in work mode 0 for anyone who is not a normal
	 * webcast user; otherwise audio capture and the camera are stopped. Starting reports audio
	 * capture as on and reports the camera's success. The self view switches image type only when
	 * the camera started.
	 */
	public static void StartAudioVideoCapture() {
		if(!jnkernel.jn_info_IsWizard() && (jnkernel.jn_info_GetWorkMode() != 0 || jnkernel.jn_info_AmIWebCastingNormalUser())) {
			if(m_CapAudioThread != null)
				m_CapAudioThread.Stop();
			if(m_CapVideoThread != null) {
				m_CapVideoThread.StopCamera();
				m_CapVideoThread.Stop();
			}
		} else {
			// The audio capture thread is created lazily here, unlike the other components made in
			// onCreate.
			if(m_CapAudioThread == null)
				m_CapAudioThread = new CaptureAudioThread();
			if(m_CapAudioThread != null) {
				m_CapAudioThread.Start();
				jnkernel.jn_command_SetAudioCap(true);
				m_CapAudioThread.SetView();
			}
			if(m_CapVideoThread != null) {
				m_CapVideoThread.Start();
				boolean bVideo = m_CapVideoThread.StartCamera(false);
				jnkernel.jn_command_SetVideoCap(bVideo);
				if(bVideo && m_CapVideoThread.m_SelfView != null)
					m_CapVideoThread.m_SelfView.SetImageType(0, null);
			}
		}
	}

	/**
	 * A short back press only moves the web view back when the browser is in MainFrame. Super is
	 * never called, so it cannot close the activity; leaving goes through the long press below.
	 */
	@Override
	public void onBackPressed() {
		if(g_WebBrowser != null && IsInMainFrame(g_WebBrowser.m_Layout))
			g_WebBrowser.OnGoBack();
	}

	@Override
	public void onLowMemory() {
		Log.d("JoinNet", "Memory is low");
		JNLog.DEBUG_LOG(0, "Memory is low");
		super.onLowMemory();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_CAMERA:
			// The camera key takes a picture only for a sender in detail view, and the key is
			// consumed either way.
			if(MultipleQuestioners.IsSender(-1) && m_CapVideoThread != null && CaptureVideoThread.m_bDetailView)
				m_CapVideoThread.TakePicture();
			break;
		default:
			bRet = super.onKeyDown(keyCode, event);
			break;
		}
		return bRet;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Any key release closes an open interactive-area popup before normal handling.
		if (m_IAFrame != null && m_IAFrame.IsPopup()) {
			m_IAFrame.EndPopup();
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {	//Exit by long pressing back key
		boolean bRet = true;
		switch (keyCode) {
		// A long back press asks whether to leave. OK runs ExitMeeting and quits only if that
		// ended the meeting at once.
		case KeyEvent.KEYCODE_BACK: {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (ExitMeeting()) {
						g_bQuitProgram = true;
						finish();
					}
				}
			};
			JNMessageBox.NonBlock(null, R.string.IDS_LEAVE_THE_MEETING, android.R.drawable.ic_menu_help, android.R.string.ok, listener, 0, null, android.R.string.cancel, null, true, null);
			} break;
		default:
			bRet = super.onKeyLongPress(keyCode, event);
			break;
		}
		return bRet;
	}
	
	@Override
	public boolean dispatchKeyEvent (KeyEvent event) {
		Log.d("JoinNet", "dispatchKeyEvent()");
		// Remote control gets first chance at every key event; when it returns true, normal
		// dispatch is skipped.
		if(m_RemoteCtrl != null && m_RemoteCtrl.dispatchKeyEvent(event))
			return true;
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Unlocked, the orientation follows the sensor. Locked, the display rotation is mapped to a
	 * fixed orientation, so ROTATION_90 gives reverse portrait. An unknown rotation leaves the
	 * current setting unchanged.
	 */
	protected void setScreenOrientation(boolean bLock) {
		if(!bLock)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else {
			int rotation = getWindowManager().getDefaultDisplay().getOrientation();
			int iOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; 
			switch(rotation) {
			case Surface.ROTATION_0:
				iOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_90:
				iOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_180:
				iOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case Surface.ROTATION_270:
				iOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			default:
				return;
			}
			setRequestedOrientation(iOrientation);
		}
	}
	
	/**
	 * The handler's token becomes the request code; a null handler uses 0, which onActivityResult
	 * ignores, though it is still added to the list. Returns false only for a null target.
	 */
	public boolean StartActivity(Class<?> target, Bundle bundle, ActivityHandler handler) {
		boolean bRet = false;
		if(target != null) {
			Intent intent = new Intent(this, target);
			if(bundle != null)
				intent.putExtras(bundle);
			m_ActivityHandlerList.add(handler);
			startActivityForResult(intent, handler != null ? handler.m_iToken : 0);
			bRet = true;
		}
		return bRet;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Every handler whose token matches receives the result. It is removed only on RESULT_OK
		// or RESULT_CANCELED, so other result codes leave it registered for later results.
		if(requestCode != 0) {
			Iterator<ActivityHandler> iterator = m_ActivityHandlerList.iterator();
			while(iterator.hasNext()) {
				ActivityHandler handler = iterator.next();
				if(handler != null && handler.m_iToken == requestCode) {
					if(resultCode == RESULT_OK || resultCode == RESULT_CANCELED)
						iterator.remove();
					handler.onActivityResult(resultCode, data);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Leaves the meeting without closing the app: it sets the quit-meeting flag, disconnects and
	 * resets the components. A web-office user in work mode 1 with valid credentials who is not
	 * quitting also gets the reconnect timer. Always returns true.
	 */
	protected boolean QuitMeeting() {
		int wm = jnkernel.jn_info_GetWorkMode();
		g_bQuitMeeting = true;
		JNCI.DisconnectJNC();
		MeetingDrop();
		if(wm == 1 && jnkernel.jn_info_IsWebOffice() && m_bValidIDPwd && !g_bQuitProgram)
			SetReconnectTimer();
		return true;
	}

	/**
	 * Ends the meeting at once and returns true when the user neither controls the meeting nor is
	 * an assistant, or in web office with at most one user. Otherwise it shows a yes/no/cancel box
	 * and returns false: yes terminates the session and ends, no just ends, and cancel does
	 * nothing.
	 */
	boolean ExitMeeting() {
		boolean bExit = false;
		// The && pairs bind before ||, so the web-office single-user case ends the meeting even
		// for a controller.
		if (!MultipleQuestioners.IsControllingMeeting(2) && !jnkernel.jn_info_IsAssistant() || jnkernel.jn_info_IsWebOffice() && g_ControlPanel.GetAllUsers(null) <= 1) {
			EndMeeting();
			bExit = true;
		} else {
			String strRoom = JNUtil.LoadString(jnkernel.jn_info_IsWebOffice()? R.string.IDS_WEBOFFICE: R.string.IDS_MAIN_TITLE);
			String strFormat = JNUtil.LoadString(R.string.IDS_WANT_TO_END);
			String strYesNoCancel = String.format(strFormat, strRoom);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						jnkernel.jn_command_TerminateSession();
					}
					EndMeeting();
				}
			};
			JNMessageBox.NonBlock(null, strYesNoCancel, android.R.drawable.ic_menu_help, R.string.yes, listener, R.string.no, listener, android.R.string.cancel, null, true, null);
		}
		return bExit;
	}

	/**
	 * Static so the timer and owner-absent holder survive activity recreation.
	 */
	static JNTimer m_ReconnTimer;
	static OwnerAbsentOptions m_OwnerAbsentOptions;

	/**
	 * The timer is created only the first time; later calls leave the existing one running.
	 */
	void SetReconnectTimer() {
		if(m_ReconnTimer == null)
			m_ReconnTimer = new JNTimer(new TimerTask() {
				@Override
				public void run() {
				}
			}, 1000, 1000);
	}
	
	/**
	 * Disconnects and resets the components, then decides what comes next. An intent that still
	 * carries data, as set by onNewIntent, prepares the next meeting; without one, the program
	 * quits.
	 */
	public void EndMeeting() {
		JNCI.DisconnectJNC();
		MeetingDrop();
		m_OwnerAbsentOptions = null;
		Intent intent = getIntent();	//Need to check whether the activity is created by a view
		if(intent != null && intent.getData() != null)
			PrepareMeetingFiles();
		else {
			g_bQuitProgram = true;
			finish();
			JNLog.DEBUG_LOG(0, "End Meeting");
		}
	}
	
	/**
	 * Asks the same end-meeting question as ExitMeeting, without its shortcut for users who may
	 * leave at once.
	 */
	void QueryOwnerEndMeeting() {
		String strRoom = JNUtil.LoadString(jnkernel.jn_info_IsWebOffice()? R.string.IDS_WEBOFFICE: R.string.IDS_MAIN_TITLE);
		String strFormat = JNUtil.LoadString(R.string.IDS_WANT_TO_END);
		String strYesNoCancel = String.format(strFormat, strRoom);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == DialogInterface.BUTTON_POSITIVE)
					jnkernel.jn_command_TerminateSession();
				EndMeeting();
			}
		};
		JNMessageBox.NonBlock(null, strYesNoCancel, android.R.drawable.ic_menu_help, R.string.yes, listener, R.string.no, listener, android.R.string.cancel, null, true, null);
	}
	
	/**
	 * Replaces any earlier holder with a new instance.
	 */
	void OwnerAbsentOptions() {
		m_OwnerAbsentOptions = new OwnerAbsentOptions();
	}
	
	/**
	 * Shows elapsed session time only in work mode 0 while connected, and hides it otherwise. The
	 * tick is divided by 60000, so it is taken as milliseconds, and its sign picks the format.
	 * Example: -5,430,000 gives 90 minutes, shown as 1 hour 30 minutes in the second format.
	 */
	void PrintTime() {
		try {
			TextView MeetingTime = (TextView)findViewById(R.id.MeetingTime);
			if(MeetingTime != null) {
				if(jnkernel.jn_info_GetWorkMode() == 0 && JNCI.IsMCUConnected()) {
					int iTick = jnkernel.jn_command_GetSessionTick();
					int iMinutes = Math.abs(iTick) / (1000 * 60);
					int iHours = iMinutes / 60;
					iMinutes -= iHours * 60;
					String strFormat = JNUtil.LoadString(iTick < 0? R.string.IDS_DURATION_STRING_2: R.string.IDS_DURATION_STRING);
					String strText = String.format(strFormat, iHours, iMinutes);
					MeetingTime.setText(strText);
					MeetingTime.postInvalidate();
					MeetingTime.setVisibility(View.VISIBLE);
				} else
					MeetingTime.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			JNLog.ReportException(e, "JoinNet:PrintTime()");
		}
	}

	/**
	 * Refreshes the child panels when asked. Playback controls are visible in work mode 1 while
	 * connected and always in mode 2. The menu is refreshed on API 11 and later, and exceptions
	 * are only logged.
	 */
	public void UpdateViewStatus(boolean bUpdateChild) {
		try {
			if(bUpdateChild) {
				if(g_ControlPanel != null)
					g_ControlPanel.UpdateViewStatus(bUpdateChild);
				if(m_CapAudioThread != null)
					m_CapAudioThread.UpdateViewStatus(bUpdateChild);
			}
			int iWorkMode = jnkernel.jn_info_GetWorkMode();
			boolean bConnected = jnkernel.jn_info_IsConnected();
			boolean bPlayCtrlVisible = iWorkMode == 1 && bConnected || iWorkMode == 2;
			View PlaybackLayOut = findViewById(R.id.PlaybackLayout0);
			if(PlaybackLayOut != null)
				PlaybackLayOut.setVisibility(bPlayCtrlVisible? View.VISIBLE: View.GONE);
			PlaybackLayOut = findViewById(R.id.PlaybackLayout1);
			if(PlaybackLayOut != null)
				PlaybackLayOut.setVisibility(bPlayCtrlVisible? View.VISIBLE: View.GONE);
			if(bPlayCtrlVisible && g_pPlayback != null)
				g_pPlayback.UpdateStatus();
			if(m_MainMenu != null && Build.VERSION.SDK_INT >= 11)	//HONEYCOMB
				onPrepareOptionsMenu(m_MainMenu);
		} catch (Exception e) {
			JNLog.ReportException(e, "JoinNet:UpdateViewStatus()");
		}
	}
	
	/**
	 * Logs build time, device, API level and memory, with bytes divided by 1024*1024 to give MB;
	 * for example, 2,147,483,648 bytes is logged as 2048MB. If total memory is not known (0 or
	 * less), only available memory is logged.
	 */
	void LogEnvironmentInfo() {
		Date date = new Date(JNUtil.GetBuildTime(this));
		JNLog.DEBUG_LOG(0, "Package built at " + date.toLocaleString() + " targeting at SDK " + getApplicationInfo().targetSdkVersion);
		JNLog.DEBUG_LOG(0, Build.MANUFACTURER + "/" + Build.BRAND + "/" + Build.MODEL + "/" + Build.HARDWARE + "/" + Build.CPU_ABI + "+" + Build.CPU_ABI2);
		ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);
		long lTotalMemSize = JNApiUtil.GetTotalMemory(this);
		if(lTotalMemSize > 0)
			JNLog.DEBUG_LOG(0, "Android API " + Build.VERSION.SDK_INT + " with " + lTotalMemSize / (1024 * 1024) + "MB (" + mi.availMem / (1024 * 1024) + "MB available) of RAM ");
		else
			JNLog.DEBUG_LOG(0, "Android API " + Build.VERSION.SDK_INT + " with " + mi.availMem / (1024 * 1024) + "MB of RAM available");
	}

	@Override
	protected void onPostResume() {
		Log.d("JoinNet", "onPostResume()");
		super.onPostResume();
		m_bOnTop = true;
	}

	@Override
	protected void onPause() {
		Log.d("JoinNet", "JoinNet::onPause()");
		m_bOnTop = false;
		// Leaving the foreground collapses the self view's expanded detail view.
		if(m_CapVideoThread != null && m_CapVideoThread.m_Layout instanceof JNResizeLayout && ((JNResizeLayout)m_CapVideoThread.m_Layout).IsExpanded() && CaptureVideoThread.m_bDetailView)
			m_CapVideoThread.SwitchDetailView(false);
	    super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent != null) {
			Uri uri = intent.getData();
			if(uri == null)
				setIntent(null);
			else {
				setIntent(intent);
				ExitMeeting();
			}
		}
	}

	/**
	 * Downloads the meeting file named by the intent, or runs the next step at once when nothing
	 * is downloading. That step processes the skin; if it fails and the download dialog is shown,
	 * starting the meeting is left to the dialog's result callback. Otherwise it marks the meeting
	 * as being prepared and starts it.
	 */
	void PrepareMeetingFiles() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if(!JNJDownloader.ProcessSkin2()) {
					Bundle bundle = new Bundle();
					bundle.putString("Url", JNJDownloader.m_strSkin2);
					if(showDialog(R.layout.download_apk_dialog, bundle))
						return;
				}
				m_bPreparingMeeting = true;
				StartMeeting();
			}
		};
		boolean bIsDowloading = JNJDownloader.StartDownloadFile(getIntent(), runnable);
		setIntent(null);	//Do not service it again.
		if(!bIsDowloading)
			runnable.run();
	}
	
	/**
	 * Loads the layout, then, when a file path is set, reads the preferred video width and height
	 * from the meeting file's profile (176 and 144 by default) into all three sizes. It connects
	 * on a worker thread and requests the connection only for the listed meeting kinds.
	 */
	void StartMeeting() {
		SetGUIView();
		if(JNJDownloader.m_strFilePath != null) {
			if(JNJDownloader.m_strJnjFilePath != null) {
				Size g_szPreferVideo = m_CapVideoThread.g_szPreferVideo;
				Size g_szTargetVideo = m_CapVideoThread.g_szTargetVideo;
				Size g_szVideo = m_CapVideoThread.g_szVideo;
				g_szPreferVideo.cx = g_szTargetVideo.cx = g_szVideo.cx = JNPreference.GetProfileInt("general", "size_w", 176, JNJDownloader.m_strJnjFilePath);
				g_szPreferVideo.cy = g_szTargetVideo.cy = g_szVideo.cy = JNPreference.GetProfileInt("general", "size_h", 144, JNJDownloader.m_strJnjFilePath);
			}
			Thread thread = new Thread() {
				@Override
				public void run() {
					JNCI.ConnectJNC(JNJDownloader.m_strFilePath);
					if(jnkernel.jn_info_IsMeetingSpecified() || jnkernel.jn_info_IsEClassroom() || jnkernel.jn_info_IsWebOffice() || jnkernel.jn_info_IsWebCasting() || jnkernel.jn_info_IsThirdParty() || jnkernel.jn_info_IsWizard())
						jnkernel.jn_callback_RequestConnect();
				}
			};
			thread.start();
		}		
	}

	/**
	 * Dialog ids are layout resource ids, shared with showDialog and onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch(id) {
		case R.layout.download_apk_dialog:
			dialog = DownloadAPKDlg.CreateDialog(args, new DownloadAPKDlg.ResultCallback() {
				@Override
				public void Result(Bundle args, String strFilePath) {
					if(args != null && strFilePath != null) {
						String strApkName = args.getString("Url");
						if(strApkName != null) {
							// Keeps the text after the last slash as the file name, so
							// "a/b/skin.apk" becomes "skin.apk"; with no slash the whole string is
							// kept.
							int iLastSlash = strApkName.lastIndexOf((int)'/');
							if(iLastSlash >= 0)
								strApkName = strApkName.substring(iLastSlash + 1);
							Skin2.SaveSkin2File(strApkName, strFilePath);
							Skin2.LoadSkin2Local(strApkName);
						}
					}
					// The meeting starts whatever the download result, on the UI thread because
					// StartMeeting sets the content view.
					m_bPreparingMeeting = true;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							StartMeeting();
						}
					});
				}
			});
			break;
		case R.layout.owner_absent_options:
			dialog = OwnerAbsentOptions.CreateDialog(this, args);
			break;
		case R.layout.weboffice_dialog:
			dialog = WebOfficeDlg.CreateDialog(args);
			break;
		default:
			dialog = super.onCreateDialog(id, args);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case R.layout.download_apk_dialog:
			DownloadAPKDlg.PrepareDialog(dialog, args);
			break;
		case R.layout.owner_absent_options:
			OwnerAbsentOptions.PrepareDialog(dialog, args);
			break;
		case R.layout.weboffice_dialog:
			WebOfficeDlg.PrepareDialog(dialog, args);
			break;
		}
		super.onPrepareDialog(id, dialog, args);
	}

	/**
	 * Resets every component after a meeting ends: the token holder becomes -1, both encoders go
	 * to type 0, playback is disabled, panels and chat are cleared, status is refreshed and
	 * plug-ins are notified.
	 */
	public void MeetingDrop() {
		NewTokenHolder(-1);	//TokenHolder changes
		if(m_CapAudioThread != null)
			m_CapAudioThread.SelectEncoderType(0);
		if(m_CapVideoThread != null)
			m_CapVideoThread.SelectEncoderType(0, new Size(0, 0));
		if(m_PlayVideoThread != null)
			m_PlayVideoThread.MeetingDrop();
		if(g_pPlayback != null)
			g_pPlayback.EnablePlay(false);
		if(g_ControlPanel != null)
			g_ControlPanel.Reset();
		if(m_IAFrame != null)
			m_IAFrame.MeetingDrop();
		if(g_TextChat != null)
			g_TextChat.MeetingDrop();
		UpdateViewStatus(true);
		JNPlugInServer.CallbackFunc(11, null);	//leave meeting
	}

	/**
	 * Does nothing when the user is already sender 0. Otherwise it updates the sender registry,
	 * bitrate and each component, re-evaluates echo cancellation in work mode 0, updates the
	 * owner-absent dialog, notifies plug-ins and refreshes status.
	 */
	public void NewTokenHolder(int iUserID) {
		if(MultipleQuestioners.GetSenderID(0) != iUserID) {
			MultipleQuestioners.NewTokenHolder(iUserID);
			jnkernel.jn_command_AdjustVideoBitrate(0);
			if(m_CapVideoThread != null)
				m_CapVideoThread.UpdateGUIStatus();
			g_ControlPanel.NewTokenHolder(iUserID);
			if(m_IAFrame != null)
				m_IAFrame.NewTokenHolder(iUserID);
			if(m_PlayVideoThread != null)
				m_PlayVideoThread.NewTokenHolder(iUserID);
			if(jnkernel.jn_info_GetWorkMode() == 0)
				Aec();
			if(OwnerAbsentOptions.m_OwnerAbsentOptions != null)
				OwnerAbsentOptions.m_OwnerAbsentOptions.UpdateSenders();
			JNPlugInServer.CallbackFunc(9, null);
			UpdateViewStatus(true);
		}
	}

	public void NewSender(int iUserID, boolean bDataSender, int iAudioChan) {
		try {
			MultipleQuestioners.NewSender(iUserID, bDataSender, iAudioChan);
			jnkernel.jn_command_AdjustVideoBitrate(0);
			// A negative channel means the sender has no audio channel.
			boolean bAudioChannel = iAudioChan >= 0;
			if(m_CapVideoThread != null)
				m_CapVideoThread.UpdateGUIStatus();
			g_ControlPanel.NewSender(iUserID, bDataSender, bAudioChannel);
			if(m_WhiteBoard != null)
				m_WhiteBoard.NewSender(iUserID, bAudioChannel);
			if(m_PlayVideoThread != null)
				m_PlayVideoThread.NewSender(iUserID, bAudioChannel);
			if(jnkernel.jn_info_GetWorkMode() == 0) {
				Aec();
				// When the local user gains an audio channel, the encoder is told to force an
				// I-frame.
				if(bAudioChannel && MultipleQuestioners.GetMyID() == iUserID && m_CapVideoThread != null && m_CapVideoThread.g_pEncRate  != null)
					m_CapVideoThread.g_pEncRate.ForceIFrame();
			}
			if(OwnerAbsentOptions.m_OwnerAbsentOptions != null)
				OwnerAbsentOptions.m_OwnerAbsentOptions.UpdateSenders();
			JNPlugInServer.CallbackFunc(8, null);
			UpdateViewStatus(true);
		} catch (Exception e) {
			JNLog.ReportException(e, "JoinNet::NewSender()");
		}
	}
	
	/**
	 * For a non-zero work mode it creates Playback lazily and enables play. For mode 0 it selects
	 * the audio encoder, enters the camera, applies the token-owner rules, enters chat, sets the
	 * talk toggle and reports the meeting-control flags. Plug-ins are notified only in mode 0.
	 */
	public void EnterMeeting() {
		if(m_WhiteBoard != null)
			m_WhiteBoard.EnterMeeting();
		int wm = jnkernel.jn_info_GetWorkMode();
		g_ControlPanel.GetAllUsers(null);
		if(m_PlayVideoThread != null)
			m_PlayVideoThread.EnterMeeting();
		UpdateViewStatus(true);
		if(wm != 0) {
			//switch to Playbackview
			if(g_pPlayback == null)
				g_pPlayback = new Playback();
			g_pPlayback.SetPlayMode();
			g_pPlayback.EnablePlay(true);
		} else {	//if(wm != 0)
			if(m_CapAudioThread != null) {
				int nPreferAudioMedia = CaptureAudioThread.GetPreferMediaType();
				m_CapAudioThread.SelectEncoderType(nPreferAudioMedia);
			}
			if(m_CapVideoThread != null)
				m_CapVideoThread.EnterMeeting();

			// A token owner in web office or third party sends audio and video when a recording
			// mode is polled. With no recording mode and at most one user, it goes idle, and
			// debuggable builds also set the recording status to 2.
			if(jnkernel.jn_info_IsTokenOwner() && (jnkernel.jn_info_IsWebOffice() || jnkernel.jn_info_IsThirdParty())) {
				if(jnkernel.jn_info_PollMakeRecordingMode() != 0) {
					if(m_CapAudioThread != null)
						m_CapAudioThread.Mute(false);
					if(m_PlayVideoThread != null && jnkernel.jn_info_IsThirdParty())
						m_PlayVideoThread.ResetDispType();
					if(m_CapVideoThread != null)
						m_CapVideoThread.SendVideo(true);	//start sending video
				} else if(g_ControlPanel.GetAllUsers(null) <= 1) {
					jnkernel.jn_command_SetIdleMode(true);
					if(m_bDebuggable)
						jnkernel.jn_command_SetRecordingStatus(2);
				}
			} else if(m_CapAudioThread != null)	//not TokenOwner, then participant
				m_CapAudioThread.Mute(false);
			
			if(g_TextChat != null)
				g_TextChat.EnterMeeting();
			// In an all-questioner meeting, a user who is not yet a sender gets the talk toggle
			// checked.
			if(jnkernel.jn_info_IsAllQuestionerMeeting() && !MultipleQuestioners.IsSender(MultipleQuestioners.GetMyID())) {
				ToggleButton Talk = (ToggleButton)findViewById(R.id.Talk);
				if(Talk != null && !Talk.isChecked())
					Talk.setChecked(true);
			}
			jnkernel.jn_command_UpdateTextCodePage(65001);
			if(jnkernel.jn_info_IsTokenOwner() && jnkernel.jn_info_IsMeetingControlSupportedByMCU())
				jnkernel.jn_command_TokenHolderAcceptUninvitedGuest(false);
			MeetingCtrl.m_iFlagPreference = jnkernel.jn_info_GetMeetingControl();
			JNPlugInServer.CallbackFunc(10, null);	//enter meeting
		}	//if(wm != 0)
	}

	/**
	 * Prepares components for a new session. Work mode 0 drops playback, starts the camera and
	 * shows the self view; other modes stop the camera, hide the self view and move remote video
	 * to main. Video playback is then reset, senders re-registered, queues cleared and panels
	 * reset.
	 */
	public void Init() {
		try {
			int wm = jnkernel.jn_info_GetWorkMode();
			ViewGroup SelfViewFrame = (ViewGroup)findViewById(R.id.SelfViewFrame);
			View SelfView = SelfViewFrame == null? null: SelfViewFrame.findViewById(R.id.SelfView);
			if(wm == 0) {
				if(g_pPlayback != null) {
					g_pPlayback.EnablePlay(false);
					g_pPlayback = null;
				}
				if(m_CapVideoThread != null)
					m_CapVideoThread.StartCamera(false);
				if(SelfView != null)
					SelfView.setVisibility(View.VISIBLE);
				if(SelfViewFrame != null)
					SelfViewFrame.setVisibility(View.VISIBLE);
			} else {
				if(m_CapVideoThread != null)
					m_CapVideoThread.StopCamera();
				if(SelfView != null)
					SelfView.setVisibility(View.GONE);
				if(SelfViewFrame != null)
					SelfViewFrame.setVisibility(View.GONE);
				ViewGroup VideoViewFrame = (ViewGroup)findViewById(R.id.VideoFrame);
				if(VideoViewFrame != null) {
					MoveToMain(m_PlayVideoThread.m_Layout);
					AdjustSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				}
			}	//if(wm == 0)
			JNPlugInServer.CallbackFunc(16, null);
			m_PlayVideoThread.Init();
			m_PlayVideoThread.ResetVideo();
			
			// Re-registers senders from the last one down to index 1 with no audio channel (-1),
			// marking index 1 as the data sender; index 0 is left out. With 3 senders this runs
			// for i=2 and then i=1.
			for(int i = MultipleQuestioners.GetCurNumSenders() - 1; i > 0; i--) {
				int iUserID = MultipleQuestioners.GetSenderID(i);
				if(iUserID >= 0)
					MultipleQuestioners.NewSender(iUserID, i == 1, -1);
			}
			JNCI.ClearQueues();	//Free pending buffers for sending
			g_ControlPanel.Reset();
			if(g_TextChat != null)
				g_TextChat.Reset();
			if(m_IAFrame != null)
				m_IAFrame.Init();
			// An expanded resize layout is restored to its normal size.
			if(JNResizeLayout.m_ExpandLayout != null)
				JNResizeLayout.m_ExpandLayout.Restore(true);
		} catch (Exception e) {
			JNLog.ReportException(e, "JoinNet::Init()");
		}
	}
}
