/*
 * Runs the remote-desktop-control side of a desktop-sharing channel: one meeting member (the
 * controller) drives another member's shared screen (the shared user) by sending Windows-style
 * mouse and key messages. The presenter picks both users in two spinners and flips a toggle, which
 * calls RemoteControl; that opens the channel if needed, broadcasts an assign command and waits up
 * to 15 seconds for an acknowledgement. HandlePkt answers the RDC_CMD_* signal exchange and keeps
 * m_iCtrlingID, m_iSharedID and m_iHostID in step, handing start, end and cursor packets to
 * RdcHandler. When this user is the controller, onTouch turns taps, long presses and drags into
 * clicks sent through SendRdcInput, while a static InputController supplies keyboard and on-screen
 * input through the same send methods.
 */
package com.elvovel.joinnet.dt;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNMessageBox;
import com.elvovel.joinnet.JNUI.JNPreference;
import com.elvovel.joinnet.JNUI.JNResizeLayout;
import com.elvovel.joinnet.JNUI.JNTimer;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.JNUI.Size;
import com.elvovel.joinnet.JoinNet;
import com.elvovel.joinnet.MultipleQuestioners;
import com.elvovel.joinnet.UserNameId;
import com.elvovel.joinnet.plugin.GUID;
import com.elvovel.joinnet.plugin.JNPlugInServer;

import java.util.TimerTask;

//
//	class:		CRdcCOMWnd
//
//	Purpose:	Application class for the RDC channel
//

public class RdcCOMWnd extends DtCOMWnd implements View.OnTouchListener
{
	public RdcCOMWnd( GUID Guid )
	{
		super( Guid );
	}

	enum CONTROL_MODE { UNKNOWN, LOCAL, REMOTE, LCLICK, RCLICK };

	/**
	 * Stays -1 while nobody controls; many checks compare it with MultipleQuestioners.GetMyID() to
	 * decide whether this device is the controller.
	 */
	int m_iCtrlingID = -1;			//	ID of the user who is controlling the shared user
	/**
	 * Set by UpdateSharedID to the presenter (or token holder); only assign packets sent by this
	 * user are honoured, and only this user reopens control after a connect.
	 */
	int m_iHostID = -1;				//	ID of remote host for current controller
	CONTROL_MODE m_ControlMode = CONTROL_MODE.UNKNOWN;
	/**
	 * Starts at (-1,-1) so the first click always sends a preceding WM_MOUSEMOVE; SendMouseInput
	 * stores the very Point object it was given.
	 */
	Point m_ptLastPointSend = new Point( -1, -1 );
	/**
	 * A button-up is only sent when this holds the matching button-down message, so a release
	 * never goes out without its press.
	 */
	int m_iLastClickSend = 0;

	public static final int RDC_CMD_END_CONTROL = 0 ;
	public static final int RDC_CMD_REQUEST_CONTROL = 1 ;
	public static final int RDC_CMD_ACK_REQUEST_CONTROL = 2 ;
	public static final int RDC_CMD_START_CONTROL = 3 ;
	public static final int RDC_CMD_DESIRDE_BIT_DEPTH = 5 ;
	public static final int RDC_CMD_MAX_BIT_DEPTH = 6 ;
	public static final int RDC_CMD_ASSIGN_CONTROL = 7 ;				// [pfID] [ctrlID]
	public static final int RDC_CMD_ACK_ASSIGN_CONTROL = 8 ;
	public static final int RDC_CMD_SHOW_CONTENT_WHILE_DRAGGING = 9 ;	//	[enable]
	public static final int RDC_CMD_CONTROL_NOT_SUPPORTED = 10 ;
	public static final int RDC_CMD_KEYBOARD_LANG_ID = 11 ;
	public static final int RDC_CMD_REQUEST_CONTROL_DENY = 12 ;
	public static final int RDC_CMD_DUMMY_MODE_PASSWORD_ERR = 13;		//	password is invalid

	public static final int RDC_STATUS_WINDOW_SIZEMOVE = 128;

	/**
	 * Values are the standard Windows message codes, since the remote side receives them as window
	 * messages; the MK_ flags below are packed into wParam.
	 */
	static final int WM_KEYDOWN = 0x0100;
	static final int WM_KEYUP = 0x0101;
	static final int WM_CHAR = 0x0102;

	static final int WM_MOUSEMOVE = 0x0200;
	static final int WM_LBUTTONDOWN = 0x0201;
	static final int WM_LBUTTONUP = 0x0202;
	static final int WM_RBUTTONDOWN = 0x0204;
	static final int WM_RBUTTONUP = 0x0205;

	static final int MK_LBUTTON = 1;
	static final int MK_RBUTTON = 2;

	/**
	 * Receives packets that HandlePkt hands over, so that controller creation, end of control and
	 * cursor updates are done in its HandleMessage.
	 */
	RdcHandler m_RdcHandler = new RdcHandler();
	/**
	 * Static, so one input controller is shared by every instance and survives a layout change;
	 * SetLayout re-attaches it to the new DTViewLayout.
	 */
	static InputController m_RdcController;
	/**
	 * Last dragging frame reported by the shared user in view coordinates, or null when no frame
	 * is shown.
	 */
	Rect m_rcDrag;
	/**
	 * m_AssignAckTimer is guarded by this object's lock in SetMessageTimer; m_RemoteTouchTimer
	 * drives the long-press stages of a touch.
	 */
	JNTimer m_AssignAckTimer, m_RemoteTouchTimer;
	/**
	 * A private copy of the ACTION_DOWN event made with MotionEvent.obtain, replayed to the view
	 * when a gesture turns out to be local or used as the click position when it turns out to be
	 * remote.
	 */
	MotionEvent m_TouchDown;

	/**
	 * Wires the freshly set layout: the toggle starts or releases control, the spinners release
	 * control when the presenter changes a selection mid-session, the view sends touches to
	 * onTouch, and the existing input controller is moved onto the new layout.
	 */
	public void SetLayout(ViewGroup Layout)
	{
		try
		{
			super.SetLayout(Layout);
			if (Layout != null)
			{
				// The resize layout calls back onAttachedToWindow, which refreshes the user-select
				// panel once the view is on screen.
				if (Layout instanceof JNResizeLayout)
					((JNResizeLayout)Layout).m_AttachedToWindowListener = this;

				ViewGroup CtrlLayout = m_Layout.findViewById(R.id.rdc_user_select);
				if (CtrlLayout != null)
				{
					ToggleButton CtrlBtn = CtrlLayout.findViewById(R.id.ControlButton);
					if (CtrlBtn != null)
						CtrlBtn.setOnCheckedChangeListener(
							new CompoundButton.OnCheckedChangeListener()
							{
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
								{
									RemoteControl(isChecked);
								}
							});

					AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener()
							{
								public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
								{
									int iMyID = MultipleQuestioners.GetMyID();
									// Only the presenter, sender slot 0, may change the pair;
									// changing either spinner away from the user currently in that
									// role ends the running session rather than switching it live.
									if (iMyID >= 0 && iMyID == MultipleQuestioners.GetSenderID(0))	//	am I presenter?
									{
										UserNameId uni = (UserNameId)parent.getSelectedItem();
										int iId = parent.getId();
										if (iId == R.id.Controller)
										{
											if (m_iCtrlingID >= 0 && uni.m_iUserId != m_iCtrlingID)
											{
												RemoteControl(false);
											}
										} else if (iId == R.id.Controlled)
										{
											if (m_iSharedID >= 0 && uni.m_iUserId != m_iSharedID)
											{
												RemoteControl(false);
											}
										}
									}
								}

								@Override
								public void onNothingSelected(AdapterView<?> parent)
								{
								}
							};

							// One listener serves both spinners and tells them apart by
							// parent.getId().
							int[] iSpinnerId = new int[] { R.id.Controller, R.id.Controlled };
					for (int i = 0; i < iSpinnerId.length; i++)
					{
						Spinner spinner = CtrlLayout.findViewById(iSpinnerId[i]);
						if (spinner != null)
							spinner.setOnItemSelectedListener(listener);
					}
				}

				if (m_View != null)
					m_View.setOnTouchListener(this);

				// Only set up when a controller already exists; otherwise RdcHandler creates and
				// attaches it on RDC_CMD_START_CONTROL.
				if (m_RdcController != null)
				{
					RelativeLayout DtViewLayout = Layout.findViewById(R.id.DTViewLayout);
					if (DtViewLayout != null)
						m_RdcController.SetLayout(DtViewLayout);
				}

				SetListener();
			}
		} catch (Exception e)
		{
			JNLog.ReportException(e, "RdcCOMWnd::SetLayout()");
		}
	}

	/**
	 * Wraps the view's fling, zoom and scroll handling so that each change first runs the base
	 * listener and then passes the new scroll offset and zoom to the input controller, keeping its
	 * cursor mapping in line with what is on screen; does nothing until both the controller and
	 * the view exist.
	 */
	void SetListener()
	{
		InputController RdcController = m_RdcController;
		DtView View = m_View;
		if (RdcController != null && View != null)
		{
			DtView.FlingChangeListener listener = new DtView.FlingChangeListener()
					{
						public void onFlingChange(PointF ptScrl, float fZoom)
						{
							if (m_FlingChangeListener != null)
								m_FlingChangeListener.onFlingChange(ptScrl, fZoom);
							if (m_RdcController != null)
								m_RdcController.SetScrlZoom(ptScrl, fZoom);
						}
					};
			View.SetOnFlingChangeListener(listener);


			ViewGroup Layout = m_Layout;
			if (Layout != null)
			{

				// Reads m_View at click time, after the base zoom listener has updated m_ptScrl
				// and m_fZoom.
				View.OnClickListener RdcZoomListener = new View.OnClickListener()
				{
					public void onClick(View view)
					{
						if (m_ZoomListener != null)
							m_ZoomListener.onClick(view);
						if (m_RdcController != null && m_View != null)
							m_RdcController.SetScrlZoom(m_View.m_ptScrl, m_View.m_fZoom);
					}
				};
				ImageView ZoomInView = Layout.findViewById(R.id.ZoomIn);
				if (ZoomInView != null)
					ZoomInView.setOnClickListener(RdcZoomListener);

				ImageView ZoomOutView = Layout.findViewById(R.id.ZoomOut);
				if (ZoomOutView != null)
					ZoomOutView.setOnClickListener(RdcZoomListener);

				View.OnClickListener RdcScrollListener = new View.OnClickListener()
				{
					public void onClick(View view)
					{
						if (m_ScrollListener != null)
							m_ScrollListener.onClick(view);
						if (m_RdcController != null && m_View != null)
							m_RdcController.SetScrlZoom(m_View.m_ptScrl, m_View.m_fZoom);
					}
				};

				// All four scroll arrows share one listener that forwards the resulting scroll
				// position to the controller.
				int[] nScrlID = { R.id.ScrollLeft, R.id.ScrollRight, R.id.ScrollUp, R.id.ScrollDown };
				for (int i = 0; i < nScrlID.length; i++ )
				{
					ImageView ScrollView = Layout.findViewById(nScrlID[i]);
					if (ScrollView != null)
						ScrollView.setOnClickListener(RdcScrollListener);
				}
			}
		}
	}

	public void onAttachedToWindow(JNResizeLayout Layout, boolean bMainWindow)
	{
		super.onAttachedToWindow(Layout, bMainWindow);
		UpdateButtons();
	}

	/**
	 * Adds RDC handling to three channel commands before deferring to the base class; any
	 * exception is reported and turns into a return of 1.
	 */
	int JNCommand(int wFlags, int iID, Bundle bundle)
	{
		try
		{
			switch (iID)
			{
				// For the RDC channel with a known own ID, the base handling runs and the button
				// panel is refreshed, with 0 returned whatever the base returns.
				case 6 :
					if (m_Guid.IsEqual(JNPlugInServer.CLSID_RDC) && MultipleQuestioners.GetMyID() >= 0)
					{
						super.JNCommand(wFlags, iID, bundle);
						UpdateButtons();
						return 0;
					} else
						return super.JNCommand(wFlags, iID, bundle);

				// On success, a host whose connection was CONNECTING and whose toggle is still
				// checked resumes the RemoteControl(true) call that started the connection. A
				// non-zero error code falls through into case 2 below.
				case 0 :		//	connect result
				{
					Connect_Status OldConnectStatus = m_ConnectStatus;
					super.JNCommand(wFlags, iID, bundle);
					int iError = bundle.getInt("Error Code");
					if (iError == 0)
					{
						if (OldConnectStatus == Connect_Status.CONNECTING && MultipleQuestioners.GetMyID() == m_iHostID)
							if (m_Layout != null)
							{
								ViewGroup CtrlLayout = m_Layout.findViewById(R.id.rdc_user_select);
								if (CtrlLayout != null)
								{
									ToggleButton CtrlBtn = CtrlLayout.findViewById(R.id.ControlButton);
									if (CtrlBtn != null && CtrlBtn.isChecked())
										RemoteControl(true);
								}
							}
						return 0;
					}
				}

				// Reached by iID 2 and by a failed connect; the base call is skipped for the
				// fall-through because case 0 already made it. Control is then released and the
				// buttons refreshed.
				case 2 :		//	a failed connect ends up here as well
				{
					if( iID == 2 )
						super.JNCommand( wFlags, iID, bundle );
					RemoteControl( false );
					UpdateButtons();
				}
				return 0;
			}

			return super.JNCommand( wFlags, iID, bundle );
		} catch (Exception e)
		{
			JNLog.ReportException(e, "RdcCOMWnd::JNCommand() %d", iID);
			return 1;
		}
	}

	/**
	 * Lets the base class consume the packet first, then reacts to cursor packets (type 4) and RDC
	 * signal packets (type 7); returns the number of bytes used, or 0 after an exception.
	 */
	int HandlePkt(DT_PKT pDtPkt, int iSenderID)
	{
		int iUsedSize = super.HandlePkt( pDtPkt, iSenderID );

		try
		{
			int dwCommand = pDtPkt.GetCommandType();
			switch (dwCommand)
			{
				// Cursor-position packets are only forwarded when this user is the controller, so
				// the input controller can follow the remote pointer.
				case 4 :
				{
					int iMyID = MultipleQuestioners.GetMyID();
					if (iMyID >= 0 && iMyID == m_iCtrlingID && m_RdcHandler != null)
						m_RdcHandler.SendMessage( pDtPkt, iSenderID );
				}
				break;

				case 7 :
					// A signal packet holds a command byte followed by at least one int, so at
					// least 5 bytes count as used.
					iUsedSize = Math.max( iUsedSize, 1+4 );
					switch (pDtPkt.GetByteData(0))
					{
						// Clears both roles, returns the view to local handling and stops capture;
						// RdcHandler then turns off the input controller.
						case RDC_CMD_END_CONTROL :
						{
							m_iCtrlingID = -1;
							m_iSharedID = -1;     //	remote control ended
							m_ControlMode = CONTROL_MODE.LOCAL;
							EnableCapture( false );
							if (m_dwRecvPriority >= 12)
								Receive( 0 );
							UpdateButtons();

							if (m_RdcHandler != null)
								m_RdcHandler.SendMessage( pDtPkt, iSenderID );
						}
						break;

						// This side never accepts being controlled, so a request is always
						// answered with RDC_CMD_CONTROL_NOT_SUPPORTED.
						case RDC_CMD_REQUEST_CONTROL :		//	I am the presenter
							SendRdcSignal( iSenderID, RDC_CMD_CONTROL_NOT_SUPPORTED, null, 0 );
							break;

						case RDC_CMD_ACK_REQUEST_CONTROL :		//	I am the party who requested remote control
						{
							// Any reply cancels the 15-second no-response timer armed by
							// RemoteControl(true).
							SetMessageTimer( RDC_CMD_ACK_REQUEST_CONTROL, null );
							// An absent or zero status byte at offset 2 means the shared user
							// accepted.
							if (pDtPkt.GetSize() <= 2 || pDtPkt.GetByteData(2) == 0)
							{
								int iMyID = MultipleQuestioners.GetMyID();
								if (iMyID != m_iHostID)
								{
									// A controller that is not the host confirms to the host,
									// which cancels the host's timer in the
									// RDC_CMD_ACK_ASSIGN_CONTROL case, and shows the user who is
									// being controlled.
									SendRdcSignal( m_iHostID, RDC_CMD_ACK_ASSIGN_CONTROL, null, 0 );

									String s = String.format( JNUtil.LoadString( R.string.IDS_REMIND_CONTROL ), JoinNet.g_ControlPanel.GetUserName( m_iSharedID ) );
									JNMessageBox.NonBlock(
										null, s, android.R.drawable.ic_dialog_alert,
										android.R.string.ok, null, 0, null, 0, null, true, null );
								}
								if (iMyID != m_iSharedID)
								{
									// Sends an int of 1 in a 4-byte buffer to the shared user,
									// turning on showing window contents while dragging.
									byte[] EnableChangeSCWD = new byte[ 4 ];
									JNUtil.SetInt( 1, EnableChangeSCWD, 0 );
									SendRdcSignal( m_iSharedID, RDC_CMD_SHOW_CONTENT_WHILE_DRAGGING, EnableChangeSCWD, EnableChangeSCWD.length );
								}
							}
							else					//	PF did not approve control, release
								SendRdcSignal( m_iSharedID, RDC_CMD_END_CONTROL, null, 0 );
						}
						break;

						case RDC_CMD_ACK_ASSIGN_CONTROL :
							SetMessageTimer(RDC_CMD_ACK_REQUEST_CONTROL, null);
							break;

						case RDC_CMD_START_CONTROL :
							m_ControlMode = CONTROL_MODE.UNKNOWN;
							if (m_RdcHandler != null)
								m_RdcHandler.SendMessage( pDtPkt, iSenderID );
							break;

						// Packet layout is the command byte, the shared user ID as an int at
						// offset 1 and the controller ID as an int at offset 5; anything from a
						// user other than the host is ignored.
						case RDC_CMD_ASSIGN_CONTROL :
							if (iSenderID == m_iHostID)
							{
								iUsedSize += 4;
								// iUsedSize is at least 5 here, so after adding 4 the check
								// requires at least 9 bytes before both ints are read.
								if (iUsedSize <= pDtPkt.m_Data.length)
								{
									int iMyID = MultipleQuestioners.GetMyID();
									m_iSharedID = pDtPkt.GetIntData(1);
									if (m_iSharedID >= 0)
									{
										if (m_iSharedID == iMyID)		//	this user cannot be remotely controlled
											SendRdcSignal( iSenderID, RDC_CMD_CONTROL_NOT_SUPPORTED, null, 0 );
										else
										{
											m_iCtrlingID = pDtPkt.GetIntData(5);
											if (iMyID >= 0 && m_iCtrlingID == iMyID)
											{
												// The controller then asks the shared user for
												// control, sending the chosen bit depth as one byte
												// only when it is positive; 0 (automatic) sends no
												// payload.
												Receive(0);

												byte[] SelSrcBitCount = new byte[ 1 ];
												SelSrcBitCount[ 0 ] = (byte) m_iSelSrcBitCount;
												SendRdcSignal( m_iSharedID, RDC_CMD_REQUEST_CONTROL, SelSrcBitCount, m_iSelSrcBitCount > 0 ? 1 : 0 );
											}
										}
									}
									else      //	stop controlling
									{
										// A negative shared ID means the host ended the session:
										// the ack timer is dropped and END_CONTROL goes to this
										// user and, when this user was the controller, to the
										// shared user as well.
										SetMessageTimer( RDC_CMD_ACK_REQUEST_CONTROL, null );
										if (iMyID >= 0)
										{
											SendRdcSignal( iMyID, RDC_CMD_END_CONTROL, null, 0 );
											if (m_iCtrlingID == iMyID)
												SendRdcSignal( m_iSharedID, RDC_CMD_END_CONTROL, null, 0 );
										}
										m_iCtrlingID = -1;
									}
								}
							}
							break;

						// Only honoured from one of the two users in the current pair, so a stale
						// rejection does not end a different session.
						case RDC_CMD_CONTROL_NOT_SUPPORTED :		//	this pending control request is rejected; cancel the pending timer
							if (iSenderID == m_iSharedID || iSenderID == m_iCtrlingID)
								RemoteControl( false );
							break;

						case RDC_STATUS_WINDOW_SIZEMOVE:		//	show dragging rect
						{
							// The region to repaint starts as the old frame ring: the rectangle
							// grown by 4 pixels minus the rectangle shrunk by 4. For
							// 100,100,200,200 that is 96..204 minus 104..196, an 8-pixel-wide
							// band.
							Region rgRefresh = new Region();
							if (m_rcDrag != null && !m_rcDrag.isEmpty())
							{
								Rect rcOutter = new Rect( m_rcDrag );
								Rect rcInner = new Rect( m_rcDrag );
								rcOutter.inset( -4, -4 );
								rcInner.inset( 4, 4 );
								rgRefresh.set( rcOutter );
								if (!rcInner.isEmpty())
									rgRefresh.op( rcInner, Region.Op.DIFFERENCE );
							}
							// Nine bytes carry four shorts at offsets 1, 3, 5 and 7 (left, top,
							// right, bottom); a shorter packet removes the frame, and only the old
							// ring is repainted.
							if (pDtPkt.GetSize() >= 1+4*2)
							{
								if (m_rcDrag == null)
									m_rcDrag = new Rect();
								m_rcDrag.left = pDtPkt.GetShortData( 1 );
								m_rcDrag.top = pDtPkt.GetShortData( 3 );
								m_rcDrag.right = pDtPkt.GetShortData( 5 );
								m_rcDrag.bottom = pDtPkt.GetShortData( 7 );

								Rect rcOutter = new Rect( m_rcDrag );
								Rect rcInner = new Rect( m_rcDrag );
								rcOutter.inset( -4, -4 );
								rcInner.inset( 4, 4 );
								Region rgDraw = new Region( rcOutter );
								if (!rcInner.isEmpty())
									rgDraw.op( rcInner, Region.Op.DIFFERENCE );
								rgRefresh.op( rgDraw, Region.Op.UNION );
							} else
								m_rcDrag = null;
							JNUtil.postInvalidate( m_View, rgRefresh );

							// Thirteen or more bytes add a cursor position as two shorts at
							// offsets 9 and 11, rewrapped as a 4-byte type 4 packet and handed to
							// the base class like an ordinary cursor update.
							if (pDtPkt.GetSize() >= 1+4*3)
							{
								DT_PKT pDtPktMouse = new DT_PKT( (byte) 4, 4 );
								pDtPktMouse.PutShortData( 0, pDtPkt.GetShortData( 1+4*2 ));
								pDtPktMouse.PutShortData( 2, pDtPkt.GetShortData( 1+4*2+2 ));
								super.HandlePkt( pDtPktMouse, iSenderID );
							}
						}
						break;
					}
					break;
			}

			return iUsedSize;
		}
		catch( Exception e )
		{
			JNLog.ReportException( e, "CRdcCOMWnd::HandlePkt()" );
			return 0;
		}
	}

	// Color Bit
	public void AddContextMenuItems(ContextMenu menu, View view)
	{
		// Only acts in the main frame; the RDC menu is inflated only into an empty menu, the base
		// items are added, then the colour entry whose depth equals m_iSelSrcBitCount is checked,
		// with 0 standing for screen colours.
		try
		{
			if (JoinNet.m_JoinNet.IsInMainFrame(m_Layout))
			{
				// Check the contents in R.menu.rdc_tools
				if (menu.size() <= 0)
					JoinNet.m_JoinNet.getMenuInflater().inflate(R.menu.rdc_tools, menu);
				super.AddContextMenuItems(menu, view);

				// Update Check the Selected Items
				int[] iColorId = new int[] {
						R.id.dt_screen_colors,
						R.id.dt_color_24_bits,
						R.id.dt_color_16_bits,
						R.id.dt_color_8_bits,
						R.id.dt_color_4_bits,
						R.id.dt_color_2_bits,
						R.id.dt_color_1_bit
				};
				// Kept index-for-index with iColorId above; a new menu entry needs a matching
				// depth at the same position.
				int[] iBits = new int[] {
						0,	// DT_AUTOMATIC_BITS
						24,	// DT_24_BITS
						16,	// DT_16_BITS
						8,	// DT_8_BITS
						4,	// DT_4_BITS
						2,	// DT_2_BITS
						1	// DT_1_BIT
				};

				for (int i = 0; i < iColorId.length; i++ )
				{
					MenuItem mi = menu.findItem(iColorId[i]);
					if (mi != null)
						mi.setChecked( m_iSelSrcBitCount == iBits[i] );
				}
			}
		}
		catch (Exception e)
		{
			JNLog.ReportException(e, "RdcCOMWnd::AddContextMenuItems()");
		}
	}

	/**
	 * Handles the explicit colour-depth entries in the main frame and returns true for them; every
	 * other item, screen colours included, goes to the base class.
	 */
	public boolean HandleContextItemSelected( MenuItem	mi )
	{
		boolean	rc = true;

		try
		{
			if (JoinNet.m_JoinNet.IsInMainFrame(m_Layout))
			{
				int iBitCount;
				switch( mi.getItemId() )
				{
					case R.id.dt_color_24_bits :
						iBitCount = 24;
						break;
					case R.id.dt_color_16_bits :
						iBitCount = 16;
						break;
					case R.id.dt_color_8_bits :
						iBitCount = 8;
						break;
					case R.id.dt_color_4_bits :
						iBitCount = 4;
						break;
					case R.id.dt_color_2_bits :
						iBitCount = 2;
						break;
					case R.id.dt_color_1_bit :
						iBitCount = 1;
						break;
					default :
						return	super.HandleContextItemSelected( mi );
				}
				// Picking the current depth again does nothing; a new depth is saved to
				// preferences and, when this user is the controller, sent to the shared user as a
				// 4-byte int.
				if( iBitCount != m_iSelSrcBitCount )
				{
					m_iSelSrcBitCount = iBitCount;
					JNPreference.WriteProfileInt("Settings_Remote Control_Colors", iBitCount);
					if( m_iCtrlingID >= 0 && m_iCtrlingID == MultipleQuestioners.GetMyID() )
					{
						byte[]	Data = new byte[4];
						JNUtil.SetInt( iBitCount, Data, 0 );
						SendRdcSignal( m_iSharedID, RDC_CMD_DESIRDE_BIT_DEPTH, Data, Data.length );
					}
				}
			}
		}
		catch( Exception e )
		{
			JNLog.ReportException( e, "RdcCOMWnd::AddContextMenuItems()" );
		}
		return	rc;
	}

	/**
	 * Posted to the layout's thread because callers include packet and timer paths; the selection
	 * panel is shown only in the main frame and when IsControllingMeeting(64) holds.
	 */
	void UpdateButtons()
	{
		try
		{
			if( m_Layout != null )
				m_Layout.post(new Runnable()
				{
					public void run()
					{
						ShowUserSelect(
							JoinNet.m_JoinNet.IsInMainFrame(m_Layout) && MultipleQuestioners.IsControllingMeeting(64));
					}
				});
		} catch (Exception e)
		{
			JNLog.ReportException(e, "CRdcCOMWnd::UpdateButtons()");
		}
	}

	/**
	 * Showing the panel first rebuilds the spinner lists, then enables the toggle only when the
	 * controlled list has at least one user; hiding it leaves the lists as they are.
	 */
	void ShowUserSelect(boolean bVisible)
	{
		try
		{
			if (m_Layout != null)
			{
				ViewGroup CtrlLayout = m_Layout.findViewById( R.id.rdc_user_select );
				if( CtrlLayout != null )
				{
					CtrlLayout.setVisibility( bVisible ? View.VISIBLE : View.GONE );
					if (bVisible)
					{
						UpdateSpinners();

						ToggleButton CtrlBtn = CtrlLayout.findViewById(R.id.ControlButton);
						if (CtrlBtn != null)
						{
							Spinner spinner = CtrlLayout.findViewById( R.id.Controlled );
							boolean bEnable = false;
							if( spinner != null )
							{
								@SuppressWarnings("unchecked")
								ArrayAdapter<UserNameId> adapter = (ArrayAdapter<UserNameId>)spinner.getAdapter();
								if (adapter != null && adapter.getCount() > 0)
									bEnable = true;
							}
							CtrlBtn.setEnabled(bEnable);
						}
					}
				}
			}
		} catch (Exception e)
		{
			JNLog.ReportException(e, "CRdcCOMWnd::ShowUserSelect()");
		}
	}

	/**
	 * Rebuilds the controller and controlled lists from the current senders, keeping each
	 * spinner's selection where possible and skipping the rebuild when the membership has not
	 * changed.
	 */
	void UpdateSpinners()
	{
		try
		{
			ViewGroup CtrlLayout = m_Layout.findViewById( R.id.rdc_user_select );
			if (CtrlLayout != null)
			{
				UserNameId.Comparator comparator = new UserNameId.Comparator();
				// iSenderId is shared by both passes: the controller pass sees the full list, then
				// the controlled pass blanks this user's slot to -1 and lowers iSenders, so the
				// order of the two spinner IDs matters.
				int iSenders = MultipleQuestioners.GetCurNumSenders();
				int[] iSenderId = new int[ iSenders ];
				for( int i = 0; i < iSenders; i++ )
					iSenderId[ i ] = MultipleQuestioners.GetSenderID( i );
				int iMyId = MultipleQuestioners.GetMyID();

				int[] iSpinnerId = new int[] { R.id.Controller, R.id.Controlled };
				for( int i = 0; i < iSpinnerId.length; i++ )
				{
					Spinner spinner = CtrlLayout.findViewById( iSpinnerId[ i ] );
					if( spinner != null )
					{
						//	the controlled list leaves out myself
						if( iSpinnerId[ i ] == R.id.Controlled )
							for( int j = 0; j < iSenderId.length; j++ )
								if( iSenderId[ j ] == iMyId )
								{
									iSenderId[ j ] = -1;
									iSenders--;
									break;
								}

						@SuppressWarnings("unchecked")
						ArrayAdapter<UserNameId> adapter = (ArrayAdapter<UserNameId>)spinner.getAdapter();
						int iSelectedUserId = -1;
						if( adapter == null )
						{
							adapter = new ArrayAdapter<UserNameId>( JoinNet.m_JoinNet, android.R.layout.simple_spinner_item );
							adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
						}
						else
						{
							//	check if the user ID lists are different
							int iAdapterCount = adapter.getCount();
							// The controller list holds this user at index 0 plus every other
							// sender, so with unchanged membership its count equals iSenders; the
							// controlled list has the same count as the reduced iSenders.
							boolean bChange = (iSenders != iAdapterCount);
							if( !bChange && iSenders > 0 && iSpinnerId[ i ] == R.id.Controller )
							{
								UserNameId uni = (UserNameId)spinner.getItemAtPosition( 0 );
								if( uni.m_iUserId != iMyId )
									bChange = true;
							}
							if( !bChange )
							{
								// Any listed user missing from the sender list forces a rebuild;
								// if every entry is found the spinner is left untouched.
								for (int j = 0; j < iAdapterCount; j++)
								{
									UserNameId uni = (UserNameId)spinner.getItemAtPosition( j );
									int k;
									for (k = 0; k < iSenders; k++)
										if( uni.m_iUserId == iSenderId[ k ] )
											break;
									if (k >= iSenders)
									{
										bChange = true;
										break;
									}
								}

								if (!bChange)
									continue;
							}

							// The current selection is remembered before clearing so the same user
							// can be reselected in the rebuilt list.
							UserNameId uni = (UserNameId)spinner.getSelectedItem();
							if (uni != null)
								iSelectedUserId = uni.m_iUserId;

							adapter.clear();
						}
						if (iSelectedUserId < 0)
						{
							// With no previous selection, the first sender listed is chosen,
							// past my blanked entry and an empty data sender's slot. With nobody
							// left the spinner is skipped.
							for( int j = 0; iSelectedUserId < 0 && j < iSenderId.length; j++ )
								iSelectedUserId = iSenderId[ j ];
							if( iSelectedUserId < 0 )
								continue;
						}
						// Negative slots and this user are left out; this user goes back into the
						// controller list only as the first entry after sorting.
						for( int j = 0; j < iSenderId.length; j++ )
							if( iSenderId[ j ] >= 0 && iSenderId[ j ] != iMyId )
							{
								UserNameId uni = new UserNameId();
								uni.m_iUserId = iSenderId[ j ];
								uni.m_strUserName = JoinNet.g_ControlPanel.GetUserName( uni.m_iUserId );
								adapter.add( uni );
							}
						adapter.sort( comparator );
						if( iSpinnerId[ i ] == R.id.Controller )
						{
							UserNameId uni = new UserNameId();
							uni.m_iUserId = iMyId;
							uni.m_strUserName = JoinNet.g_ControlPanel.GetUserName( uni.m_iUserId );
							adapter.insert( uni, 0 );
						}
						// Re-setting the adapter refreshes the spinner; the matching user is then
						// selected by position, and if the remembered user has left no selection
						// is set here.
						spinner.setAdapter( adapter );
						for( int j = 0; j < adapter.getCount(); j++ )
						{
							UserNameId uni = (UserNameId)adapter.getItem( j );
							if( uni.m_iUserId == iSelectedUserId )
							{
								spinner.setSelection( j );
								break;
							}
						}
					}
				}
			}
		} catch (Exception e) { JNLog.ReportException(e, "CRdcCOMWnd::UpdateSpinners()"); }
	}

	/**
	 * Starts control for the pair in the spinners when bEnable is true, or releases the current
	 * session when false; it may run from the UI, from packet handling or from the no-response
	 * timer.
	 */
	void RemoteControl( boolean bEnable )
	{
		try
		{
			ViewGroup CtrlLayout = m_Layout.findViewById(R.id.rdc_user_select);
			if (CtrlLayout != null)
			{
				// A break inside skips the channel-property step at the end, which runs only when
				// a request or release actually went out.
				do						//	breakable block to assist clean error handling
				{
					if (bEnable)
					{
						// With no channel yet, a channel is requested and the method returns; the
						// connect result in JNCommand calls RemoteControl(true) again. If no DtCom
						// can be made, control is released instead.
						if (m_ConnectStatus == Connect_Status.DISCONNECTED)	//	connect
						{
							if( m_DtCom == null && JoinNet.m_PlugInServer != null )
								m_DtCom = new DtCom( JoinNet.m_PlugInServer, JNPlugInServer.CLSID_RDC );
							if (m_DtCom != null)
							{
								m_ConnectStatus = Connect_Status.CONNECTING;
								m_DtCom.RequestChannel( 1, 1, false );
								return;
							}
							RemoteControl( false );		//	prepare to end connecting
							return;
						}

						Spinner ControllerSpinner = CtrlLayout.findViewById( R.id.Controller );
						Spinner ControlledSpinner = CtrlLayout.findViewById( R.id.Controlled );
						if (ControllerSpinner == null || ControlledSpinner == null)
							break;
						UserNameId Controller = (UserNameId)ControllerSpinner.getSelectedItem();
						UserNameId Controlled = (UserNameId)ControlledSpinner.getSelectedItem();
						if( Controller == null || Controlled == null )
							break;
						// The IDs are taken from the spinner selections before any
						// acknowledgement, so HandlePkt checks already apply to this pair.
						m_iSharedID = Controlled.m_iUserId;
						m_iCtrlingID = Controller.m_iUserId;
						if( m_iSharedID >= 0 && m_iCtrlingID >= 0 )
						{
							// If no acknowledgement cancels it within 15000 ms, the timer clears
							// its own slot, releases control and shows a no-response message.
							SetMessageTimer( RDC_CMD_ACK_REQUEST_CONTROL, new JNTimer(
								new TimerTask()
								{
									public void run()
									{
										synchronized( RdcCOMWnd.this )
										{
											m_AssignAckTimer = null;
										}

										RemoteControl( false );
										JNMessageBox.NonBlock(
											null, R.string.IDS_RDC_NO_RESPONSE,
											android.R.drawable.stat_notify_error, android.R.string.ok, null, 0, null, 0, null, true, null );
									}
								},
								15000 ));

							// Eight bytes: shared user ID at offset 0, controller ID at offset 4,
							// the same order HandlePkt reads from an assign packet.
							byte[] Data = new byte[ 8 ];
							JNUtil.SetInt( m_iSharedID, Data, 0 );
							JNUtil.SetInt( m_iCtrlingID, Data, 4 );
							SendRdcSignal( -1, RDC_CMD_ASSIGN_CONTROL, Data, Data.length );
						}
					} else			//	release
					{
						// Releasing first drops any pending ack timer and stops local input
						// capture by the controller.
						SetMessageTimer( RDC_CMD_ACK_REQUEST_CONTROL, null );

						if (m_RdcController != null)
							m_RdcController.SetControl(false);
						// A controller ends the session directly with the shared user; anyone
						// else, such as the host, sends an assign with a shared ID of -1, which
						// receivers treat as stop.
						if (m_iCtrlingID == MultipleQuestioners.GetMyID())
						{
							if (m_iSharedID >= 0)
							{
								SendRdcSignal( m_iSharedID, RDC_CMD_END_CONTROL, null, 0 );
								m_iSharedID = -1;
							}
						}
						else
						{
							m_iSharedID = -1;
							byte[] Data = new byte[ 4 ];
							JNUtil.SetInt( m_iSharedID, Data, 0 );
							SendRdcSignal( -1, RDC_CMD_ASSIGN_CONTROL, Data, Data.length );
						}
						// Unchecking is posted to the UI thread; the resulting onCheckedChanged
						// calls RemoteControl(false) again, but with the toggle now unchecked it
						// posts nothing further.
						ToggleButton CtrlBtn = CtrlLayout.findViewById(R.id.ControlButton);
						if (CtrlBtn != null && CtrlBtn.isChecked() && m_Layout != null)
							m_Layout.post(new Runnable()
							{
								public void run()
								{
									ViewGroup CtrlLayout = m_Layout.findViewById( R.id.rdc_user_select );
									if (CtrlLayout != null)
									{
										ToggleButton CtrlBtn = CtrlLayout.findViewById( R.id.ControlButton );
										if (CtrlBtn != null)
											CtrlBtn.setChecked( false );
									}
								}
							});
					}

					// After a 100 ms pause the channel property 5 is set with an empty type 1
					// packet, on both the start and the release path.
					DT_PKT Pkt = new DT_PKT( (byte) 1, 0 );
					int[] iSize = new int[] { Pkt.m_Data.length };
					SystemClock.sleep( 100 );
					if( m_DtCom != null )
						m_DtCom.ChannelProperty( true, 5, Pkt.m_Data, iSize );
				} while( false );
			}
		} catch (Exception e)
		{
			JNLog.ReportException(e, "CRdcCOMWnd::RemoteControl()");
		}

	}

	/**
	 * Builds a 12-byte type 8 packet of message, wParam and lParam ints; one addressed to this
	 * user goes straight into HandlePkt instead of out over the channel, and a negative
	 * destination sends nothing.
	 */
	void SendRdcInput(int iDstUserID, int message, int wParam, int lParam)
	{
		try
		{
			if( m_DtCom != null && iDstUserID >= 0 )
			{
				DT_PKT pPkt = new DT_PKT( (byte) 8, 12 );
				pPkt.PutIntData( 0, message );
				pPkt.PutIntData( 4, wParam );
				pPkt.PutIntData( 8, lParam );

				int iMyID = MultipleQuestioners.GetMyID();
				if (iDstUserID == iMyID)
					HandlePkt( pPkt, iMyID );
				else
					m_DtCom.SendPkt( iDstUserID, pPkt, 14, true, true );
			}
		} catch (Exception e) { JNLog.ReportException(e, "CRdcCOMWnd::SendRdcInput()"); }

	}

	void SendMouseInput(int message, int nFlags, Point point)
	{
		// Clamps to the remote screen size m_szDst, for example x=1500 on a 1024-wide screen
		// becomes 1023 and x=-5 becomes 0.
		point.x = Math.max( Math.min( point.x, m_szDst.cx - 1 ), 0);
		point.y = Math.max( Math.min( point.y, m_szDst.cy - 1 ), 0);

		// lParam follows the Windows layout, x in the low 16 bits and y in the high 16: x=300,
		// y=200 gives 200*65536+300 = 13107500.
		SendRdcInput(m_iSharedID, message, nFlags, (point.x & 0xffff) | (point.y << 16));

		if( message == WM_MOUSEMOVE )
			m_ptLastPointSend = point;
	}

	/**
	 * Only key presses that produce a Unicode character are sent, as WM_CHAR; key releases and
	 * non-character keys are dropped.
	 */
	void SendKeyInput( KeyEvent event )
	{
		if( event.getAction() == KeyEvent.ACTION_DOWN )
		{
			int iUnicode = event.getUnicodeChar();
			if( iUnicode > 0 )
				SendKeyInput( WM_CHAR, iUnicode );
		}
	}

	void SendKeyInput( int message, int iKeyCode )
	{
		SendRdcInput( m_iSharedID, message, iKeyCode, 0 );
	}

	/**
	 * Touch handling applies only while this user is the controller; otherwise the touch state is
	 * reset and the event is left to the view.
	 */
	public boolean onTouch(View view, MotionEvent event)
	{
		if( m_iCtrlingID < 0 || m_iCtrlingID != MultipleQuestioners.GetMyID() )
		{
			m_ControlMode = CONTROL_MODE.UNKNOWN;
			SetRemoteTouchTimer( null );
			return	false;
		}

		// While the input controller reports an action in progress, touches go to it and not to
		// the remote screen.
		if (m_RdcController != null && m_RdcController.m_iInAction > 0)
			return	false;

		boolean bRc = false;
		switch( event.getActionMasked() )
		{
			case MotionEvent.ACTION_DOWN :
				bRc = ActionDown( event );
				break;

			case MotionEvent.ACTION_POINTER_DOWN :
				SetRemoteTouchTimer( null );
				break;

			case MotionEvent.ACTION_MOVE :
				bRc = ActionMove( event );
				break;

			case MotionEvent.ACTION_UP :
				bRc = ActionUp( event );
				break;
		}
		// ActionDown, ActionMove and ActionUp always consume the event, so only a second finger or
		// other actions reach the code below.
		if( bRc )
			return	bRc;

		// A second finger before the gesture is decided makes it local: the stored down event is
		// replayed to the view so pinch and scroll work on this screen.
		if( m_ControlMode == CONTROL_MODE.UNKNOWN )		//	pass it on
		{
			m_ControlMode = CONTROL_MODE.LOCAL;
			if( m_View != null )
				m_View.onTouchEvent( m_TouchDown );
			m_TouchDown = null;
		}
		return	false;
	}

	/**
	 * Only the RDC_CMD_ACK_REQUEST_CONTROL slot exists; any other ID returns without change. The
	 * new timer is swapped in under the lock and the old one is deleted afterwards, and passing
	 * null simply cancels.
	 */
	void SetMessageTimer( int iTimer, JNTimer timer )
	{
		JNTimer OldTimer;
		synchronized( this )
		{
			switch( iTimer )
			{
				case RDC_CMD_ACK_REQUEST_CONTROL :
					OldTimer = m_AssignAckTimer;
					m_AssignAckTimer = timer;
					break;

				default :
					return;
			}
		}
		try
		{
			if (OldTimer == null)
				return;
		} catch (Throwable e)
		{
			throw new IllegalMonitorStateException();
		}

		//	the timer has been created and scheduled, now we can cancel it out of synch block
		OldTimer.Delete();
	}

	/**
	 * Deletes the current touch timer before storing the new one, so at most one long-press stage
	 * is pending; timer tasks call it with null first to clear their own slot.
	 */
	void SetRemoteTouchTimer( JNTimer timer )
	{
		JNTimer	OldTimer = m_RemoteTouchTimer;
		if( OldTimer != null )
			OldTimer.Delete();
		synchronized( this )
		{
			m_RemoteTouchTimer = timer;
		}
	}

	/**
	 * Maps a view point to remote screen pixels by undoing zoom and adding scroll: x=200 at zoom 2
	 * with scroll x 100 gives 200/2+100 = 200, then clamped to the screen.
	 */
	Point CoordinateLocal2Remote( float x, float y )
	{
		Point	point = new Point(
			Math.round( (x / m_View.m_fZoom) + m_View.m_ptScrl.x ),
			Math.round( (y / m_View.m_fZoom) + m_View.m_ptScrl.y ));
		point.x = Math.max( Math.min( point.x, m_szDst.cx - 1 ), 0);
		point.y = Math.max( Math.min( point.y, m_szDst.cy - 1 ), 0);
		return	point;
	}

	/**
	 * Sends one button message at the event's position, preceded by a move when the pointer is not
	 * already there; a null event sends nothing.
	 */
	void SendClick( int nMessage, MotionEvent event )
	{
		if( event != null )
		{
			PointF	ptLocal = new PointF( event.getX(), event.getY() );
			// Horizontal extent of the remote image on the view plus 16 pixels of slack: width
			// 1024, scroll 24 and zoom 0.5 give 1000*0.5+16 = 516, so a press at x=520 is ignored.
			float	fRangeX = (float)(m_szDst.cx - m_View.m_ptScrl.x) * m_View.m_fZoom + 16.0f;
			float	fRangeY = (float)(m_szDst.cy - m_View.m_ptScrl.y) * m_View.m_fZoom + 16.0f;
			int		nFlags = 0;
			switch( nMessage )
			{
				case WM_LBUTTONDOWN :
					if( ptLocal.x > fRangeX || ptLocal.y > fRangeY )
						return;
					nFlags = MK_LBUTTON;
					break;

				// A release is only sent after its own press; presses outside the image were never
				// sent, so their releases are dropped too.
				case WM_LBUTTONUP :
					if( m_iLastClickSend != WM_LBUTTONDOWN )
						return;
					nFlags = MK_LBUTTON;
					break;

				case WM_RBUTTONDOWN :
					if( ptLocal.x > fRangeX || ptLocal.y > fRangeY )
						return;
					nFlags = MK_RBUTTON;
					break;

				case WM_RBUTTONUP :
					if( m_iLastClickSend != WM_RBUTTONDOWN )
						return;
					nFlags = MK_RBUTTON;
					break;
			}

			// The move that comes before a release carries the button flag, so the remote side
			// sees a drag ending, while the move before a press carries no buttons.
			Point	point = CoordinateLocal2Remote( ptLocal.x, ptLocal.y );
			if( point.x != m_ptLastPointSend.x || point.y != m_ptLastPointSend.y )
				SendMouseInput( WM_MOUSEMOVE, nMessage == WM_LBUTTONUP || nMessage == WM_RBUTTONUP ? nFlags : 0, point );
			SendMouseInput( nMessage, nFlags, point );

			m_iLastClickSend = nMessage;
		}
	}

	/**
	 * Starts an undecided gesture: the down event is copied, the input controller is paused, and
	 * timers decide between a left click, a drag and a right click.
	 */
	boolean ActionDown( MotionEvent event )
	{
		m_ControlMode = CONTROL_MODE.UNKNOWN;
		m_TouchDown = MotionEvent.obtain( event );

		if( m_RdcController != null )
			m_RdcController.Enable( false );

		// At 500 ms a still-undecided touch becomes REMOTE with a short beep and vibration; 2000
		// ms later a second timer sends a right-button press at the down point with a longer
		// signal.
		TimerTask	task = new TimerTask()
		{
			public void run()
			{
				SetRemoteTouchTimer( null );

				// Movement or release before 500 ms has already settled the mode, so the timer
				// then does nothing.
				if( m_ControlMode == CONTROL_MODE.UNKNOWN )
				{
					JNUtil.Beep( 24, 100 );
					JNUtil.Vibrate( 100 );
					m_ControlMode = CONTROL_MODE.REMOTE;

					TimerTask	task = new TimerTask()
					{
						public void run()
						{
							SetRemoteTouchTimer( null );

							m_ControlMode = CONTROL_MODE.RCLICK;
							SendClick( WM_RBUTTONDOWN, m_TouchDown );

							Log.d( "JoinNet", "ActionDown second vibrate" );
							JNUtil.Beep( 28, 500 );
							JNUtil.Vibrate( 500 );

							m_TouchDown = null;
						}
					};
					SetRemoteTouchTimer( new JNTimer( task, 2000 ));
				}
			}
		};
		SetRemoteTouchTimer( new JNTimer( task, 500 ));

		return	true;
	}

	/**
	 * Movement beyond 10 pixels (squared distance over 100) from the down point decides the
	 * gesture: an undecided touch becomes a local scroll, a REMOTE touch becomes a left-button
	 * drag starting at the down point.
	 */
	boolean ActionMove( MotionEvent event )
	{
		if( m_TouchDown != null )
		{
			double	dX = event.getX() - m_TouchDown.getX();
			double	dY = event.getY() - m_TouchDown.getY();
			double	dDIst2 = dX*dX + dY*dY;
			// Small movements of an undecided touch are swallowed so finger jitter does not cancel
			// the long press.
			if( m_ControlMode == CONTROL_MODE.UNKNOWN )
			{
				if( dDIst2 > 100.0 )
				{
					SetRemoteTouchTimer( null );

					m_ControlMode = CONTROL_MODE.LOCAL;
					if( m_View != null )
						m_View.onTouchEvent( m_TouchDown );
				} else
					return	true;
			}

			// Within 2000 ms of the down event, small movements after the first stage keep waiting
			// for the right-click stage.
			if( m_ControlMode == CONTROL_MODE.REMOTE )
				if( dDIst2 > 100.0 )
				{
					SetRemoteTouchTimer( null );

					m_ControlMode = CONTROL_MODE.LCLICK;
					SendClick( WM_LBUTTONDOWN, m_TouchDown );
				} else if( event.getEventTime() - event.getDownTime() <= 2000 )
					return	true;

			// Once decided, the stored down event is no longer needed.
			m_TouchDown = null;
		}
		// Later moves either go to the view or become button-held mouse moves on the remote
		// screen.
		if( m_ControlMode == CONTROL_MODE.LOCAL )
		{
			if( m_View != null )
				m_View.onTouchEvent( event );
		} else if( m_ControlMode == CONTROL_MODE.LCLICK )
			SendMouseInput( WM_MOUSEMOVE, MK_LBUTTON, CoordinateLocal2Remote( event.getX(), event.getY() ));
		else if( m_ControlMode == CONTROL_MODE.RCLICK )
			SendMouseInput( WM_MOUSEMOVE, MK_RBUTTON, CoordinateLocal2Remote( event.getX(), event.getY() ));
		return	true;
	}

	/**
	 * A release before any stage fired counts as a tap and sends a left press and release; each
	 * release cancels pending timers, resets the mode and re-enables the input controller.
	 */
	boolean ActionUp( MotionEvent event )
	{
		SetRemoteTouchTimer( null );

		if( m_ControlMode == CONTROL_MODE.UNKNOWN )
		{
			m_ControlMode = CONTROL_MODE.LCLICK;
			SendClick( WM_LBUTTONDOWN, m_TouchDown );
		}
		if( m_ControlMode == CONTROL_MODE.LOCAL )
		{
			if( m_View != null )
				m_View.onTouchEvent( event );
		} else if( m_ControlMode == CONTROL_MODE.LCLICK )
			SendClick( WM_LBUTTONUP, event );
		else if( m_ControlMode == CONTROL_MODE.RCLICK )
			SendClick( WM_RBUTTONUP, event );

		m_ControlMode = CONTROL_MODE.UNKNOWN;

		if( m_RdcController != null )
			m_RdcController.Enable( true );

		return	true;
	}

	/**
	 * Keys go to the input controller only in the main frame; otherwise false is returned so the
	 * event is handled elsewhere.
	 */
	public boolean dispatchKeyEvent( KeyEvent event )
	{
		return	JoinNet.m_JoinNet.IsInMainFrame(m_Layout) && m_RdcController != null ? m_RdcController.dispatchKeyEvent( event ) : false;
	}

	/**
	 * When the sender list changes and either member of the active pair is no longer a sender,
	 * control is released before the base class and the panel are updated.
	 */
	void NewSenders()
	{
		if( m_iSharedID >= 0 && m_iCtrlingID >= 0 && MultipleQuestioners.IsControllingMeeting(64) &&
			!(MultipleQuestioners.IsSender( m_iSharedID ) && MultipleQuestioners.IsSender( m_iCtrlingID )))
		{
			RemoteControl( false );
		}
		super.NewSenders();
		UpdateButtons();
	}

	/**
	 * Applies the same pair check as NewSenders when the meeting's controller changes.
	 */
	public void UpdateController()
	{
		if( m_iSharedID >= 0 && m_iCtrlingID >= 0 && MultipleQuestioners.IsControllingMeeting(64) &&
			!(MultipleQuestioners.IsSender( m_iSharedID ) && MultipleQuestioners.IsSender( m_iCtrlingID )))
		{
			RemoteControl( false );
		}
		super.UpdateController();
		UpdateButtons();
	}

	/**
	 * Only the controller's input controller is repositioned after the view is resized.
	 */
	void onDtViewSizeChanged( int w, int h, int oldw, int oldh )
	{
		super.onDtViewSizeChanged( w, h, oldw, oldh );
		if( m_RdcController != null && m_iSharedID >= 0 && m_iCtrlingID >= 0 &&
			m_iCtrlingID == MultipleQuestioners.GetMyID() )
		{
			m_RdcController.AdjustPosition();
		}
	}

	/**
	 * Works out the new host, then releases control if this user was the old host and has lost the
	 * presenter role or either member of the pair is no longer a sender.
	 */
	void UpdateSharedID( int iSharedID )
	{
		super.UpdateSharedID( iSharedID );

		// The presenter ID counts only when bit 0x40 of the presenter flag is set and the ID is
		// valid; otherwise the token holder is the host.
		int	iPresenterID = ((m_iPresenterFlag & 0x40) != 0 && m_iPresenterID >= 0 ? m_iPresenterID : m_iTokenHolderID);
		int	iMyID = MultipleQuestioners.GetMyID();
		if( iMyID >= 0 && iMyID == m_iHostID && (
			iMyID != iPresenterID ||
			(m_iSharedID >= 0 && !MultipleQuestioners.IsSender( m_iSharedID )) ||
			(m_iCtrlingID >= 0 && !MultipleQuestioners.IsSender( m_iCtrlingID ))) )
		{
			RemoteControl( false );
		}
		// Stored only after the check above, which compares against the previous host.
		m_iHostID = iPresenterID;
	}

	/**
	 * The remote screen size reaches the input controller only when the base class accepts the new
	 * image.
	 */
	boolean NewImageDraw( Size szDst, int iDstBitCount )
	{
		if( !super.NewImageDraw( szDst, iDstBitCount ))
			return	false;

		if( m_RdcController != null )
			m_RdcController.SetDstSize( szDst );

		return	true;
	}

	/**
	 * Receives packets forwarded by HandlePkt and rebuilds each from the bundle's "Data" array and
	 * "Data Offset".
	 */
	class	RdcHandler	extends Handler
	{
		@Override
		public void HandleMessage(Message msg)
		{
			// arg2 is set to 0 after the base handling, whatever the outcome below.
			super.HandleMessage(msg);

			msg.arg2 = 0;
			try
			{
				Bundle bundle = msg.getData();
				DT_PKT pDtPkt = new DT_PKT( bundle.getByteArray( "Data" ), bundle.getInt( "Data Offset" ));
				bundle.getInt( "Sender ID" );

				int dwCommand = pDtPkt.GetCommandType();
				switch( dwCommand )
				{
					case 7 :
						switch( pDtPkt.GetByteData( 0 ))
						{
							case RDC_CMD_START_CONTROL :
								//	create the input controller when I am the controlling user
								if( m_iSharedID >= 0 && m_iCtrlingID >= 0 && m_iCtrlingID == MultipleQuestioners.GetMyID() &&
									m_Layout != null && m_RdcController == null )
								{
									// Created once, on the first start of control by this user;
									// its InputSignal sends mouse and key input back through this
									// window's send methods to the shared user.
									m_RdcController = new InputController();
									m_RdcController.SetOnSignal( new InputSignal()
									{
										public void SendMouseInput( int message, int nFlags, Point point )
										{
											RdcCOMWnd.this.SendMouseInput( message, nFlags, point );
										}

										public void SendKeyInput( int message, int iKeyCode )
										{
											RdcCOMWnd.this.SendKeyInput( message, iKeyCode );
										}

										public void SendKeyInput( KeyEvent event )
										{
											RdcCOMWnd.this.SendKeyInput( event );
										}
									});
									RelativeLayout DtViewLayout = m_Layout.findViewById( R.id.DTViewLayout );
									if( DtViewLayout != null )
										m_RdcController.SetLayout( DtViewLayout );
									SetListener();
								}
								// Each start sets whether input capture is active and passes the
								// current remote screen size, including to a controller kept from
								// an earlier session.
								if( m_RdcController != null )
								{
									int iMyID = MultipleQuestioners.GetMyID();
									m_RdcController.SetControl( m_iSharedID >= 0 && iMyID >= 0 && m_iCtrlingID == iMyID );
									m_RdcController.SetDstSize( m_szDst );
								}
								break;

							case RDC_CMD_END_CONTROL :
								if( m_RdcController != null )
									m_RdcController.SetControl(false);
								break;

							default :
								break;
						}
						break;

					// A cursor packet holds two shorts, x at offset 0 and y at offset 2, which
					// move the controller's cursor.
					case 4 :
						if( m_RdcController != null )
							m_RdcController.SetCursorPosition( pDtPkt.GetShortData( 0 ), pDtPkt.GetShortData( 2 ));
						break;

					default :
						break;
				}
			} catch( Exception e )
			{
				JNLog.ReportException( e, "RdcCOMWnd::RdcHandler::HandleMessage()" );
			}
		}
	}
}
