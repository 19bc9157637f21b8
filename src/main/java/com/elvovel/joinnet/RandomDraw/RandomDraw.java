/*
 * Runs a shared random-number draw in a JoinNet plug-in: the controlling participant picks a range
 * and spins a number, and the other participants see the same spin and result. Most state is
 * static, so it is shared by the plug-in callback, the watchdog timer and whichever activity
 * instance is current, and it survives activity re-creation. Binder calls arrive in Invoke, which
 * either hands session events to JNCommand or reacts to draw data; JNCommand updates ids and
 * connection status, and UpdateDrawingControl then decides whether this side controls the draw.
 * StartRandomDraw starts a 100 ms timer whose ticks in RandomDrawTimer show numbers and, for the
 * controller, send START_DRAWING and then DRAWING_RESULT through SendDrawingEvent.
 */
package com.elvovel.joinnet.RandomDraw;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNTimer;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.plugin.IJNPlugIn2;
import com.elvovel.joinnet.plugin.IJNPlugInCallback;

import java.util.Random;
import java.util.TimerTask;

public class RandomDraw extends Activity {

public static final int S_OK = 0;
public static final int S_FALSE = 1;

// channel property
public static final int CHANNEL_SUPPORTED = 0;
public static final int CHANNEL_PROTOCOL = 1;
public static final int CHANNEL_RECORDING = 2;
public static final int CHANNEL_WAITING_TIME = 3;
public static final int CHANNEL_STATIC_DATA_SIZE = 4;
public static final int CHANNEL_STATIC_DATA = 5;
public static final int CHANNEL_RECV_PRIO = 6;
public static final int CHANNEL_MAX_DATA_RATE = 7;
public static final int CHANNEL_IS_TOKEN_HOLDER = 8;
public static final int CHANNEL_IS_QUESTIONER = 9;
public static final int CHANNEL_USER_NAME = 10;
public static final int CHANNEL_CHECK_DUMMY_PWD = 11;

// protocol list
public static final int CHANNEL_PROTOCOL_UDP = 1;
public static final int CHANNEL_PROTOCOL_TCP = 2;

/**
 * Points to the most recently constructed instance; the static callback and timers reach the
 * current UI through it.
 */
static RandomDraw m_RandomDraw;
static int m_iMyId = -1;
static int m_iTokenHolderId = -1;
static int m_iPresenterId = -1;
static int m_iPresenterFlag;
static int m_iRandomMin = 1;
static int m_iRandomMax = 100;
static String m_strRandomMin;
static String m_strRandomMax;
/**
 * Integer.MAX_VALUE (or MIN_VALUE) means no number, which SetNumber shows as empty text.
 */
static int m_iNumberDrawn = Integer.MAX_VALUE;
static JNTimer m_DrawTimer;
static long m_lStartTime;
static IJNPlugIn2 m_JNPlugIn;
static boolean g_bQuitProgram = false;
static boolean m_bControlDrawing = false;
static boolean m_bOnTop;

EditText m_edMin, m_edMax;
TextView m_tvNumber;
Button m_btDraw;
static boolean m_bStartDrawing;
/**
 * Counts consecutive watchdog checks without a live plug-in binder; at 5 the program quits.
 */
static int m_iAlive = 0;

static enum DrawEvent
{
	START_DRAWING,
	DRAWING_RESULT,
}

static enum Connect_Status
{
	DISCONNECTED,
	CONNECTING,
	CONNECTED,
};
static Connect_Status m_ConnectStatus = Connect_Status.DISCONNECTED;

static ServiceConnection m_Connection;
/**
 * Sets m_RandomDraw before onCreate, so callbacks that arrive later use this instance.
 */
public RandomDraw()
{
	m_RandomDraw = this;
}

/**
 * Runs on a binder thread, so every UI change it triggers goes through methods that re-post to the
 * main thread. Draw packets share one layout: byte 0 is the DrawEvent ordinal, min at offset 1,
 * max at offset 5, and for a result the number at offset 9.
 */
static IJNPlugInCallback m_PlugInCallback = new IJNPlugInCallback.Stub()
{
	@Override
	public int Invoke(int dispIdMember, int wFlags, Bundle bundle) throws RemoteException
	{
		int iResult = S_FALSE;
		try
		{
			switch(dispIdMember)
			{
				// Session notifications come only with wFlags 4 and carry their kind in "Info";
				// other flags are left as S_FALSE.
				case 0:
					if(wFlags != 4)
						break;
					int iInfo = bundle.getInt("Info", -1);
					iResult = m_RandomDraw.JNCommand(wFlags, iInfo, bundle);
					break;
				case 1:
					iResult = S_OK;
					break;
				case 2:
					byte[] pData = bundle.getByteArray("Data");
					// The controller produced this result itself, so it ignores the echo.
					if(m_bControlDrawing == true)
					{
						iResult = S_OK;
						break;
					}
					// A result packet: stop the local spin and show the controller's number,
					// raising the activity if it is hidden.
					if(pData[0] == 1)
					{
						m_bStartDrawing = false;
						m_RandomDraw.StopDrawingTimer();
						m_RandomDraw.SetNumber(JNUtil.GetInt(pData, 9));
						if(m_bOnTop != true)
							JNUtil.BringActivityToTop(null);
					}
					else if(pData[0] == 2)
					{
						m_bStartDrawing = false;
						m_RandomDraw.StopDrawingTimer();
						m_RandomDraw.SetNumber(Integer.MAX_VALUE);
					}
					iResult = S_OK;
					break;
				case 3:
					pData = bundle.getByteArray("Data");
					// A start packet (ordinal 0 is START_DRAWING): a viewer adopts the
					// controller's range and spins locally until the result packet arrives.
					if(pData[0] == 0
							&& m_bControlDrawing == false)
					{
						m_RandomDraw.StopDrawingTimer();
						if(m_bControlDrawing == false)
						{
							m_iRandomMin = JNUtil.GetInt(pData, 1);
							m_iRandomMax = JNUtil.GetInt(pData, 5);
						}
						m_RandomDraw.StartRandomDraw();
						if(m_bOnTop != true)
							JNUtil.BringActivityToTop(null);
					}
					iResult = S_OK;
					break;
				default:
					iResult = S_OK;
					break;
			}
		}
		catch(Exception e)
		{
			JNLog.ReportException(e, "RandomDraw::Invoke() %d", dispIdMember);
			// Errors are logged but still reported as handled.
			iResult = S_OK;
		}
		return iResult;
	}
};

@Override
protected void onCreate(Bundle savedInstanceState)
{
	// Binding and the watchdog are set up only when JNUtil.m_Activity is still null before
	// JNUtil.Init runs, so re-creating the activity does not bind or start a watchdog twice.
	boolean bFirstTime = false;
	if(JNUtil.m_Activity==null)
		bFirstTime = true;
	if(bFirstTime)
	{
		// watchdog: quit when the JoinNet service is gone or the program is quitting
		new JNTimer(new TimerTask()
		{
			public void run()
			{
				JoinNetCallback:
				try
				{
					IJNPlugIn2 JNPlugIn = m_JNPlugIn;
					// The watchdog ticks every second after a one-second delay, so about five
					// seconds of missing or dead binder (m_iAlive reaching 5) ends the program.
					if(m_iAlive >= 5 || g_bQuitProgram==true )
					{
						m_RandomDraw.QuitActivity();
						break JoinNetCallback;
					}
					if(JNPlugIn == null)
					{
						m_iAlive++;
						break JoinNetCallback;
					}
					IBinder Binder = JNPlugIn.asBinder();
					// A null, dead or unpingable binder counts as a miss; one good check resets
					// the count.
					if(Binder==null || (!Binder.isBinderAlive()) || !Binder.pingBinder())
						m_iAlive++;
					else
						m_iAlive = 0;
				}
				catch(Exception e)
				{
					m_RandomDraw.QuitActivity();
				}
			}
		}, 1000, 1000);
	}
	JNUtil.Init(this);

	super.onCreate(savedInstanceState);
	// Portrait and landscape use different layouts, which is why the range is kept in static
	// strings and restored below.
	int iResourceId = JNUtil.IsPortrait() ? R.layout.random_draw_p : R.layout.random_draw_l;
	setContentView(iResourceId);
	if(m_strRandomMin == null)
		m_strRandomMin = "1";
	if(m_strRandomMax == null)
		m_strRandomMax = "100";
	m_tvNumber = (TextView)findViewById(R.id.Number);
	SetNumber(m_iNumberDrawn);
	m_edMin = (EditText)findViewById(R.id.Min);
	if(m_edMin != null)
	{
		m_edMin.setText(m_strRandomMin);
		m_edMin.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				boolean bEnableDraw = false;
				m_strRandomMin = s.toString();
				try
				{
					m_iRandomMin = Integer.parseInt(m_strRandomMin);
					if(m_iRandomMin <= m_iRandomMax)
						bEnableDraw = true;
				}
				catch(Exception e)
				{
					// An unparsable entry stores MAX_VALUE and leaves the Draw button disabled.
					m_iRandomMin = Integer.MAX_VALUE;
				}
				m_btDraw.setEnabled(bEnableDraw);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});
	}
	m_edMax = (EditText)findViewById(R.id.Max);
	if(m_edMax != null)
	{
		m_edMax.setText(m_strRandomMax);
		m_edMax.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				boolean bEnableDraw = false;
				m_strRandomMax = s.toString();
				try
				{
					m_iRandomMax = Integer.parseInt(m_strRandomMax);
					if(m_iRandomMin <= m_iRandomMax)
						bEnableDraw = true;
				}
				catch(Exception e)
				{
					m_iRandomMax = Integer.MAX_VALUE;
				}
				m_btDraw.setEnabled(bEnableDraw);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});
	}
	m_btDraw = (Button)findViewById(R.id.Draw);
	if(m_btDraw != null)
	{
		m_btDraw.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				StartRandomDraw();
			}
		});
	}
	UpdateButtonVisibility();
	if(m_btDraw != null)
		m_btDraw.setEnabled(m_iRandomMin <= m_iRandomMax);
	// Binding comes last, so the views exist before plug-in callbacks can update them.
	if(bFirstTime)
		BindToJoinNet();
}

@Override
public void onBackPressed()
{
	super.onBackPressed();
	// Without a plug-in connection there is no session to keep, so going back ends the whole
	// program.
	if(m_JNPlugIn == null || m_ConnectStatus==Connect_Status.DISCONNECTED)
		QuitActivity();
}

/**
 * Needs two passes: the first call sets the quit flag and only finishes; onDestroy then calls
 * again while finishing, which closes the plug-in, unbinds and exits the process.
 */
void QuitActivity()
{
	try
	{
		g_bQuitProgram = true;
		if(!isFinishing())
		{
			finish();
			return;
		}

		IJNPlugIn2 JNPlugIn = m_JNPlugIn;
		if(JNPlugIn != null)
		{
			try {
				JNPlugIn.Close();
			} catch (Exception ex)
			{
			}
		}
		unbindService(m_Connection);
	}
	catch (Exception ex)
	{}
	System.exit(0);
}

@Override
protected void onDestroy()
{
	Log.d("JoinNet", "RemoteDraw::onDestroy()");
	super.onDestroy();
	// Only a destroy that follows a quit request exits; a plain re-creation, such as on rotation,
	// keeps the process.
	if(isFinishing()&&g_bQuitProgram)
	{
		QuitActivity();
		System.exit(0);
	}
}

@Override
protected void onResume()
{
	Log.d("JoinNet", "RandomDraw::onResume()");
	super.onResume();
	m_bOnTop = true;
}

@Override
protected void onPause()
{
	Log.d("JoinNet", "RandomDraw::onPause()");
	// Saving the fields here lets the next onCreate restore the range the user typed.
	m_bOnTop = false;
	if(m_edMin != null)
		m_strRandomMin = m_edMin.getText().toString();
	if(m_edMax != null)
		m_strRandomMax = m_edMax.getText().toString();
	super.onPause();
}

void UpdateButtonVisibility()
{
	View DrawControl = findViewById(R.id.DrawControl);
	// Off the main thread the update is re-posted to the view, since views may only be touched on
	// the UI thread.
	if(getMainLooper() != Looper.myLooper() && DrawControl != null)
	{
		DrawControl.post(new Runnable()
		{
			@Override
			public void run()
			{
				UpdateButtonVisibility();
			}
		});
		return;
	}
	if(DrawControl != null)
		DrawControl.setVisibility(m_bControlDrawing ? View.VISIBLE : View.GONE);
	if(m_bControlDrawing == true && m_btDraw!=null && m_JNPlugIn!=null)
		m_btDraw.setEnabled(m_iRandomMin <= m_iRandomMax);
}

void StartRandomDraw()
{
	// Stopping any earlier timer first keeps one draw timer running at a time.
	m_RandomDraw.StopDrawingTimer();
	try
	{
		// Invoke calls this from a binder thread, so the call is moved to the UI thread.
		if(getMainLooper() != Looper.myLooper() && m_tvNumber != null)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					StartRandomDraw();
				}
			});
			return;
		}
		// Makes the first timer tick broadcast START_DRAWING.
		m_bStartDrawing = true;
		IJNPlugIn2 JNPlugIn;
		// While disconnected a channel is requested first; with no plug-in hRes stays 1 and the
		// draw does not start. The status becomes CONNECTED only when JNCommand gets an open
		// result with error code 0.
		if(m_ConnectStatus == Connect_Status.DISCONNECTED)
		{
			int hRes = 1;
			if((JNPlugIn = m_JNPlugIn) != null)
				hRes = JNPlugIn.RequestChannel(2, 1, false);
			if(hRes != 0)
				return;
		}
		// A viewer keeps the controller's range that Invoke set; only the controller's fields count.
		if(m_bControlDrawing == true)
		{
		if(m_edMin != null)
			m_strRandomMin = m_edMin.getText().toString();
		if(m_strRandomMin != null)
			m_iRandomMin = Integer.parseInt(m_strRandomMin);
		if(m_edMax != null)
			m_strRandomMax = m_edMax.getText().toString();
		if(m_strRandomMax != null)
			m_iRandomMax = Integer.parseInt(m_strRandomMax);
		}
		m_DrawTimer = new JNTimer();
		m_lStartTime = SystemClock.elapsedRealtime();
		// Ticks every 100 ms from now; RandomDrawTimer measures its 3 s and 5 s limits from
		// m_lStartTime.
		m_DrawTimer.Schedule(new Runnable()
		{
			@Override
			public void run()
			{
				RandomDrawTimer();
			}
		}, 0, 100);
	}
	catch (Exception ex)
	{
		JNLog.ReportException(ex, "RandomDraw::StartRandomDraw()");
	}
}

void StopDrawingTimer()
{
	JNTimer DrawTimer = m_DrawTimer;
	if(DrawTimer != null)
	{
		DrawTimer.Delete();
		m_DrawTimer = null;
	}
}

void RandomDrawTimer()
{
	int iRange, iRand;
	// A tick posted before the timer was stopped must not overwrite the number shown since.
	if(m_DrawTimer == null)
		return;
	// rand.nextInt needs a positive bound, so min must not exceed max. For 1..100, iRange is 100,
	// nextInt gives 0..99, and adding the minimum yields 1..100.
	iRange = m_iRandomMax - m_iRandomMin + 1;
	Random rand = new Random();
	iRand = rand.nextInt(iRange);
	m_iNumberDrawn = iRand + m_iRandomMin;
	// When connected, the controller announces the start on the first tick and after 3 s sends the
	// result; a connected viewer keeps spinning until Invoke stops it.
	if(m_ConnectStatus == Connect_Status.CONNECTED)
	{
		if(m_bControlDrawing == true)
		{
			if(m_bStartDrawing == true)
			{
				m_bStartDrawing = false;
				SendDrawingEvent(DrawEvent.START_DRAWING, Integer.MAX_VALUE);
			}
			if(SystemClock.elapsedRealtime() >= m_lStartTime + 3000)
			{
				StopDrawingTimer();
				SendDrawingEvent(DrawEvent.DRAWING_RESULT, m_iNumberDrawn);
			}
		}
	}
	else if(SystemClock.elapsedRealtime() >= m_lStartTime + 5000)
	{
		if(m_bControlDrawing == false)
			m_iNumberDrawn = Integer.MAX_VALUE;
		StopDrawingTimer();
	}
	SetNumber(m_iNumberDrawn);
}

void SendDrawingEvent(DrawEvent iEvent, int iNumber)
{
	// Only the controller of a connected session sends draw data.
	if(!(m_ConnectStatus == Connect_Status.CONNECTED && m_bControlDrawing == true))
		return;
	IJNPlugIn2 JNPlugIn = m_JNPlugIn;
	if(JNPlugIn == null)
		return;
	try
	{
		switch (iEvent)
		{
		case START_DRAWING:	// send the plug-in data
			byte[] Data = new byte[9];
			Data[0] = (byte) iEvent.ordinal();
			JNUtil.SetInt(m_iRandomMin, Data, 1);
			JNUtil.SetInt(m_iRandomMax, Data, 5);
			// The start and its range go out as a control message to others.
			JNPlugIn.SendCtrl(-1, true, true, Data);
			break;
		case DRAWING_RESULT:	// set static control data
			Data = new byte[13];
			Data[0] = (byte) iEvent.ordinal();
			JNUtil.SetInt(m_iRandomMin, Data, 1);
			JNUtil.SetInt(m_iRandomMax, Data, 5);
			JNUtil.SetInt(iNumber, Data, 9);
			int[] iBufSize = new int[1];
			// The result is written as the channel's static data instead of being sent as a
			// control message.
			JNPlugIn.ChannelProperty(true, CHANNEL_STATIC_DATA, Data, iBufSize);
			break;
		}
	}
	catch (Exception ex)
	{
		JNLog.ReportException(ex, "RandomDraw::SendDrawingEvent()");
	}
}

void BindToJoinNet()
{
	if(m_Connection == null)
	{
		ServiceConnection Connection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName Name, IBinder Binder)
			{
				try
				{
					m_JNPlugIn = IJNPlugIn2.Stub.asInterface(Binder);
					// Joins an existing plug-in instance first and opens a new one only if that
					// call returns non-zero.
					if (m_JNPlugIn.OpenExisting(
							"{B3114DC5-0B96-4ab2-A0C7-3ECD9FD026D5}",
							m_PlugInCallback, false
					) != 0)
						m_JNPlugIn.Open(
								"{B3114DC5-0B96-4ab2-A0C7-3ECD9FD026D5}",
								m_PlugInCallback
						);
				} catch (Exception e)
				{
					JNLog.ReportException(e, "RandomDraw::BindToJoinNet()::ServiceConnection::onServiceConnected");
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName Name)
			{
				m_JNPlugIn = null;
			}
		};
		// The service is in this package; a service intent must name its package (Android 5 on).
		if(bindService(new Intent("com.elvovel.joinnet.IJNPlugIn2").setPackage(getPackageName()), Connection,
				Context.BIND_AUTO_CREATE))
			m_Connection = Connection;
	}
}

/**
 * Handles session notifications from Invoke; every branch returns S_OK, and a missing bundle value
 * is logged rather than propagated.
 */
int JNCommand(int wFlags, int iID, Bundle bundle)
{
	switch (iID)
	{
	case 0:	// open result
	{
		try
		{
			int iErrorCode = bundle.getInt("Error Code");
			if(iErrorCode == 0)
				m_ConnectStatus = Connect_Status.CONNECTED;
		}
		catch(Exception e)
		{
			JNLog.ReportException(e, "RandomDraw::JNCommand() %d", iID);
		}
		break;
	}
	case 2:	// closed
	{
		try
		{
			// Session closed: request quitting and finish, which leads to QuitActivity through
			// onDestroy.
			m_ConnectStatus = Connect_Status.DISCONNECTED;
			g_bQuitProgram = true;
			finish();
		}
		catch(Exception e)
		{
			JNLog.ReportException(e, "RandomDraw::JNCommand() %d", iID);
		}
		break;
	}
	case 4:	// my id
	{
		try
		{
			m_iMyId = bundle.getInt("My Id", -1);
			UpdateDrawingControl();
		}
		catch(Exception e)
		{
			JNLog.ReportException(e, "RandomDraw::JNCommand() %d", iID);
		}
		break;
	}
	case 6:	// token holder
	{
		try
		{
			int[] iSenderId = bundle.getIntArray("Sender Id");
			// Only the first sender id is used; an empty or missing array means no token holder
			// (-1).
			m_iTokenHolderId = iSenderId!=null&&iSenderId.length>0 ?
					iSenderId[0] : -1;
			UpdateDrawingControl();
		}
		catch(Exception e)
		{
			JNLog.ReportException(e, "RandomDraw::JNCommand() %d", iID);
		}
		break;
	}
	case 7:
	{
		try
		{
			// Only flags the quit; the watchdog or onDestroy then acts on it.
			g_bQuitProgram = true;
		}
		catch(Exception e)
		{
			JNLog.ReportException(e, "RandomDraw::JNCommand() %d", iID);
		}
		break;
	}
	case 12:	// presenter
	{
		try
		{
			m_iPresenterId = bundle.getInt("Controller Id", -1);
			m_iPresenterFlag = bundle.getInt("Meeting Control Flags", 0);
			UpdateDrawingControl();
		}
		catch(Exception e)
		{
			JNLog.ReportException(e, "RandomDraw::JNCommand() %d", iID);
		}
		break;
	}
	default:
		break;
	}
	return S_OK;
}

void SetNumber(int iNumber)
{
	// The value is stored before the thread check, and the posted Runnable re-reads it, so the UI
	// shows the latest number even if several posts queue up.
	m_iNumberDrawn = iNumber;
	if(m_tvNumber == null)
		return;
	if(getMainLooper() == Looper.myLooper())
	{
		String strNumber = m_iNumberDrawn==Integer.MAX_VALUE||
				m_iNumberDrawn==Integer.MIN_VALUE?
				"" : Integer.toString(m_iNumberDrawn);
		m_RandomDraw.m_tvNumber.setText(strNumber);
	}
	else
	{
		m_tvNumber.post(new Runnable()
		{
			@Override
			public void run()
			{
				SetNumber(m_iNumberDrawn);
			}
		});
	}
}

/**
 * With no token holder nobody on this side controls. If presenter flag bit 0x08 is set and a
 * presenter id is known, the presenter controls; otherwise the token holder does. Example: token
 * holder 3, presenter 7, flags 0x08, my id 7 gives control.
 */
void UpdateDrawingControl()
{
	boolean bControlDrawing;
	if(m_iTokenHolderId < 0)
		bControlDrawing = false;
	else if((m_iPresenterFlag & 0x08) != 0 && m_iPresenterId >= 0)
	{
		if(m_iPresenterId == m_iMyId)
			bControlDrawing = true;
		else
			bControlDrawing = false;
	}
	else
	{
		if(m_iMyId == m_iTokenHolderId)
			bControlDrawing = true;
		else
			bControlDrawing = false;
	}
	if(bControlDrawing != m_bControlDrawing)
	{
		m_bControlDrawing = bControlDrawing;
		// A change of role cancels any draw in progress and blanks the number, so a spin started
		// under the old role never finishes.
		if (m_DrawTimer != null)
		{
			StopDrawingTimer();
			SetNumber(Integer.MAX_VALUE);
		}
		UpdateButtonVisibility();
		// Losing control while disconnected leaves nothing to show, so the program quits.
		if(m_bControlDrawing == false &&
				m_ConnectStatus == Connect_Status.DISCONNECTED)
		{
			g_bQuitProgram = true;
			finish();
		}
	}
}

}
