/*
 * Shows an on-screen controller (a pad, left and right buttons and a keyboard toggle) plus a local
 * cursor view over a layout, and turns touches and key events into mouse and key messages passed
 * to an InputSignal. The destination cursor position arrives through SetCursorPosition, and the
 * view's scroll and zoom through SetScrlZoom; AdjustPosition maps both into layout pixels and puts
 * the controller beside the cursor. Pad drags move the views directly and send points computed
 * from the drag distance. After release, m_iControlling holds positioning until the destination
 * reports the last point sent, or a timer posts MESSAGE_SYNC_CURSOR. SetLayout must precede
 * SetControl(true), because the views are added to that layout.
 */
package com.elvovel.joinnet.dt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNTimer;
import com.elvovel.joinnet.JNUI.MessageHandler;
import com.elvovel.joinnet.JNUI.Size;
import com.elvovel.joinnet.fregment.JNView;

import java.util.TimerTask;

/**
 * Extends MessageHandler so that the mouse-up timer can route the cursor sync back through
 * PostMessage and HandleMessage instead of acting inside the timer task.
 */
public class InputController extends MessageHandler {
	public static final int MESSAGE_SYNC_CURSOR= 1;
	
	public static final int VK_SHIFT	= 0x0A;   
	public static final int VK_LSHIFT	= 0xA0;
	public static final int VK_RSHIFT	= 0xA1;
	
	/**
	 * Static, so the on state outlives an instance; SetLayout reads it to rebuild the views in a
	 * new layout.
	 */
	static boolean m_bControl= false;
	
	/**
	 * Destination size in destination pixels; ActionMove clamps each sent point to 0..cx-1 and
	 * 0..cy-1.
	 */
	Size m_szDst= new Size(0, 0);
	/**
	 * Last cursor position reported by the destination, in destination coordinates; -1,-1 until
	 * the first report.
	 */
	Point m_ptDstCursor= new Point(-1, -1);	
	PointF m_ptScrl= new PointF(0.0f, 0.0f);		// position of client area scroll
	float m_fZoom= 1.0f;   				// zoom of client 	
	
	View m_ControllerView;
	ViewGroup m_Layout;
	View m_KeyboardView;
	
	JNTimer m_MouseUpTimer;
	
	InputSignal m_InputSignal;
	
	// action in controller 
	public int m_iInAction= 0;  // number of touches currently in action on the controller
	
	// controlling
	int m_iControlling= -1;  			// -1: none, 1: pad down, 0: pad up (waiting for cursor sync)
	Point m_ptLastPointSend= new Point(-1, -1);  // last send point while controlling
	
	/**
	 * Local cursor view and its bitmap size; set only while control is on and cleared by
	 * SetControl(false).
	 */
	View m_LocalCursorView;
	Size m_LocalCursorSize;
	
	/**
	 * Bitmap size of the destination cursor; AdjustPosition offsets the controller by half of it
	 * so the controller does not cover the cursor.
	 */
	Size m_DstCursorSize;
	
	@Override
	public void HandleMessage(Message msg) {
		msg.arg2 = 0;
    	try {
    		msg.getData();
			switch(msg.what)
			{
			// Posted by the mouse-up timer after it gives up waiting. Copying the destination
			// cursor into the last sent point makes both agree, and AdjustPosition, with
			// m_iControlling already -1, then moves the controller to the real cursor.
			case MESSAGE_SYNC_CURSOR:
				m_ptLastPointSend.x= m_ptDstCursor.x;
				m_ptLastPointSend.y= m_ptDstCursor.y;				
				AdjustPosition();
				break;
			}
			
		} catch(Exception e) {
			JNLog.ReportException(e, "DtWnd::Handler::HandleMessage()");
		}		
	}		
	
	public void SetLayout(ViewGroup Layout)
	{
		m_Layout= Layout;
		
		// SetControl(true) does nothing when the flag is already true, so the flag is cleared
		// first to force the views to be re-created inside the new layout.
		if(m_bControl) {
			m_bControl= false;
			SetControl(true);
		}
	}
	
	public void SetDstSize(Size szDst)
	{
		// Copied field by field, so later changes to the caller's Size object do not reach this
		// one.
		m_szDst.cx= szDst.cx;
		m_szDst.cy= szDst.cy;
	}
	
	public void SetScrlZoom(PointF ptScrl, float fZoom)
	{				
		Log.d("JoinNet","SetScrlZoom Scrl="+ptScrl.x+","+ptScrl.y+" Zoom="+fZoom);
		
		// update state
		m_ptScrl.x= ptScrl.x;
		m_ptScrl.y= ptScrl.y;
		m_fZoom= fZoom;
		
		// adjust position
		if(m_bControl == true)
			AdjustPosition();
	}	
	
	
	/**
	 * Turning off always tears down the views, the timer and the counters. Turning on acts only on
	 * a change and only once a layout is set; it then sizes the cursors, inflates and wires the
	 * controller, adds the local cursor view, sets the flag and positions everything.
	 */
	public void SetControl(boolean bControl)
	{
		try {
			// The flag is cleared first, so SetScrlZoom and SetCursorPosition stop repositioning
			// views that are about to be removed.
			if(bControl == false) {
				m_bControl= bControl;
				m_iControlling= -1;
				KillMouseUpTimer();
				
				if(m_ControllerView != null) {
				     m_Layout.removeView(m_ControllerView);
				     m_KeyboardView= null;
				     m_ControllerView= null;
				}
				if(m_LocalCursorView != null) {
					m_Layout.removeView(m_LocalCursorView);
					m_LocalCursorView= null;
				}
				
				m_LocalCursorSize= null;
				m_DstCursorSize= null;
				m_iInAction= 0;
			} else {
				if(m_bControl != bControl && m_Layout != null) { 
					Context context= m_Layout.getContext();
					if(context != null) {
						// If a bitmap fails to decode, the size becomes 0x0, so AdjustPosition
						// offsets the controller by the controller size alone.
						Bitmap CursorBmp= BitmapFactory.decodeResource(context.getResources(), R.drawable.dt_dst_curs);
						if(CursorBmp != null) 
							m_DstCursorSize= new Size(CursorBmp.getWidth(), CursorBmp.getHeight());
						else
							m_DstCursorSize= new Size(0,0);
						CursorBmp= BitmapFactory.decodeResource(context.getResources(), R.drawable.dt_local_curs);
						if(CursorBmp != null)
							m_LocalCursorSize= new Size(CursorBmp.getWidth(), CursorBmp.getHeight());
						else
							m_LocalCursorSize= new Size(0,0);
						
						LayoutInflater li= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                		if(li != null) {
                			// Inflated without a parent; addView below supplies the layout
                			// parameters.
                			m_ControllerView= li.inflate(R.layout.rdc_controller, null);
                			if(m_ControllerView != null) {
                				m_Layout.addView(m_ControllerView);
                				
        						// install listener to pad
        						View PadView= m_ControllerView.findViewById(R.id.Pad);
        						if(PadView != null) {        					
        							PadView.setOnTouchListener(new PadListener());
        						}
        						// One listener serves both buttons and tells them apart by view
        						// id.
        						ButtonListener Blistener= new ButtonListener();
        						int[] nBId= {R.id.LButton, R.id.RButton};
        						for(int i = 0; i < nBId.length; i++) {
        							View ButtonView= m_ControllerView.findViewById(nBId[i]);
        							if(ButtonView != null)
        								ButtonView.setOnTouchListener(Blistener);
        						}
        						
        						// ime keyboard view
        						m_KeyboardView= m_ControllerView.findViewById(R.id.Keyboard);
        						if(m_KeyboardView != null) {
        							// set listener
        							m_KeyboardView.setFocusable(true);
        							m_KeyboardView.setFocusableInTouchMode(true);
        							
        							KeyboardListener listener= new KeyboardListener();
    								m_KeyboardView.setOnTouchListener(listener);
    								m_KeyboardView.setOnKeyListener(listener);
        						}
        						
        						// visibility
        						m_ControllerView.setVisibility(bControl?View.VISIBLE:View.INVISIBLE);
        						
        						// local cursor
        						m_LocalCursorView= new View(context);
        						m_LocalCursorView.setBackgroundResource(R.drawable.dt_local_curs);
        						m_Layout.addView(m_LocalCursorView);
        						// The parameters are read after addView, which creates default
        						// parameters for a view that has none.
        						ViewGroup.LayoutParams lp= m_LocalCursorView.getLayoutParams(); 
        						lp.width= m_LocalCursorSize.cx;
        						lp.height= m_LocalCursorSize.cy;
        						m_LocalCursorView.setLayoutParams(lp);
        						
        						// The flag is set last, after every view exists, so AdjustPosition
        						// and the key handling never see a half-built controller.
        						m_bControl= bControl;
        						AdjustPosition();
                			}
                		}
					}
				}
				
			}
		} catch(Exception e) {
			JNLog.ReportException(e, "InputController::SetControl() %d", bControl?1:0);
		}
	}	
	
	public void SetOnSignal(InputSignal Signal) {
		m_InputSignal= Signal;
	}
	
	/**
	 * While waiting after a pad release (m_iControlling 0), any report that differs from the last
	 * point sent still updates m_ptDstCursor but does not move the views, so the controller does
	 * not jump back to a stale cursor. A matching report ends the wait and cancels the timer.
	 */
	public void SetCursorPosition(int iCursorX, int iCursorY) {
		m_ptDstCursor.x= iCursorX;
		m_ptDstCursor.y= iCursorY;
		
		if(m_bControl == true) {
			if(m_iControlling == 0) {   // action up
				if(m_ptLastPointSend.x != iCursorX || m_ptLastPointSend.y != iCursorY)
					return;
				
				m_iControlling= -1;
				KillMouseUpTimer();
			}
			
			AdjustPosition();
		}
	}		
	
	Size GetControllerSize()
	{
		// Width and height are 0 until the inflated view has been laid out.
		return m_ControllerView==null?new Size(0,0):new Size(m_ControllerView.getWidth(), m_ControllerView.getHeight());
	}
	
	/**
	 * Skipped during a pad drag (m_iControlling 1), since ActionMove moves the views itself. Uses
	 * the destination cursor when idle and the last sent point while waiting, maps it as (p -
	 * scroll) * zoom, and clamps it to the layout. The controller sits right of and below the
	 * cursor, flipping left or above near an edge. Example: w 1000, cursor width 20, controller
	 * width 200, so the margin is 210; cursor x 900 gives 900+210 >= 1000, so x = 689; cursor x
	 * 100 gives x = 110.
	 */
	void AdjustPosition()
	{
		try {
			if(m_ControllerView == null || m_iControlling == 1 || m_Layout == null)
				return;				
			
			// Positions are set only inside a RelativeLayout; with any other layout the views stay
			// where they are.
			if(m_Layout instanceof RelativeLayout) {   // layout dependent
				// copy	
				PointF ptCursor= new PointF(m_iControlling == -1?m_ptDstCursor:m_ptLastPointSend);
				
				// adjust to scrl/zoom
				ptCursor.x= (ptCursor.x - m_ptScrl.x) * m_fZoom;
				ptCursor.y= (ptCursor.y - m_ptScrl.y) * m_fZoom;
							
				// adjust to client size
				int w= m_Layout.getWidth();
				int h= m_Layout.getHeight();
				
				ptCursor.x= Math.max(Math.min(ptCursor.x, w - 1), 0);				
				ptCursor.y= Math.max(Math.min(ptCursor.y, h - 1), 0);
								
				// controller size				
				Size szController= GetControllerSize();				
		
				// controller position				
				float fMarginX= m_DstCursorSize.cx/2f + szController.cx;
				float x= (ptCursor.x + fMarginX >= w) ? ptCursor.x - fMarginX - 1:ptCursor.x + m_DstCursorSize.cx/2f; 
					
				float fMarginY= m_DstCursorSize.cy/2f + szController.cy;									
				float y= (ptCursor.y + fMarginY >= h) ? ptCursor.y - fMarginY - 1:ptCursor.y + m_DstCursorSize.cy/2f;											
				
				// move view
				JNView.SetLocation(m_ControllerView, x, y);					
				
				// local cursor position
				JNView.SetLocation(m_LocalCursorView, ptCursor.x - m_LocalCursorSize.cx/2f, ptCursor.y - m_LocalCursorSize.cy/2f);
			}
		} catch(Exception e) {
			JNLog.ReportException(e, "InputController::AdjustPosition()");
		}
	}
	
	/**
	 * Returns null when the view is missing or has not been laid out yet (either side 0 or less).
	 */
	Size CalcControllerSizes(View view)
	{
		Size size= null;
		if(view != null) {
			size= new Size(view.getWidth(), view.getHeight());
			if(size.cx <= 0 || size.cy <= 0)
				size= null;
		}
		return size;		
	}
	
	/**
	 * The field is cleared before Delete, and the method does nothing when no timer is pending.
	 */
	void KillMouseUpTimer()
	{
		JNTimer MouseUpTimer= m_MouseUpTimer;
		m_MouseUpTimer= null;
		if(MouseUpTimer != null) {
			MouseUpTimer.Delete();
		}
	}
	
	/**
	 * Returns false, leaving the event unhandled, when control is off, no keyboard view exists or
	 * the input method is inactive. Down and up events become key messages; any other action is
	 * consumed unsent. Letters are upper-cased, digits kept, shifted digits and punctuation folded
	 * onto their key's code, and some non-character keys remapped. Anything else is passed on as
	 * the raw event.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {		
		if(m_bControl == false || m_KeyboardView == null)
			return false;
		
		InputMethodManager imm = (InputMethodManager)m_KeyboardView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);				
		if(imm == null || imm.isActive() == false)
			return false;		
				
		int nAction= event.getAction();
		
		int iMessage;
		if(nAction == KeyEvent.ACTION_DOWN)
			iMessage= 256;		// WM_KEYDOWN
		else if(nAction == KeyEvent.ACTION_UP)
			iMessage= 257;		// WM_KEYUP
		else
			return true;		
		
		// key code
		int iScan= event.getUnicodeChar();

		boolean bUseKeyAction= true;
		
		if(iScan <= 0) {
			// unicode code is zero for ctrl, alt, shift, delete, backspace, enter, tab, .....
			// use standard action
			int iAction= event.getKeyCode();

			// Delete, shift, control, alt, the arrows and F1 to F12 are remapped; other keys go as
			// the raw event.
			switch(iAction) {
			case KeyEvent.KEYCODE_DEL: 	// delete on left
				iScan= 8;
				break;
			
			case KeyEvent.KEYCODE_SHIFT_LEFT:
				iScan= VK_LSHIFT;
				break;
				
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				iScan= VK_RSHIFT;
				break;

			case KeyEvent.KEYCODE_CTRL_LEFT:	iScan= 0xA2; break;	// VK_LCONTROL
			case KeyEvent.KEYCODE_CTRL_RIGHT:	iScan= 0xA3; break;	// VK_RCONTROL
			case KeyEvent.KEYCODE_ALT_LEFT:		iScan= 0xA4; break;	// VK_LMENU
			case KeyEvent.KEYCODE_ALT_RIGHT:	iScan= 0xA5; break;	// VK_RMENU
			case KeyEvent.KEYCODE_DPAD_LEFT:	iScan= 0x25; break;	// VK_LEFT
			case KeyEvent.KEYCODE_DPAD_UP:		iScan= 0x26; break;	// VK_UP
			case KeyEvent.KEYCODE_DPAD_RIGHT:	iScan= 0x27; break;	// VK_RIGHT
			case KeyEvent.KEYCODE_DPAD_DOWN:	iScan= 0x28; break;	// VK_DOWN

			default:
				// F1 to F12 become VK_F1 (0x70) to VK_F12.
				if(iAction >= KeyEvent.KEYCODE_F1 && iAction <= KeyEvent.KEYCODE_F12)
					iScan= 0x70 + iAction - KeyEvent.KEYCODE_F1;
				else
					bUseKeyAction= false;
				break;
			}
		} else if(iScan >= 'a' && iScan <= 'z') {
			// Example: 'q' (113) becomes 'Q' (81).
			iScan= iScan - 'a' + 'A';
		} else if((iScan >= 'A' && iScan <= 'Z') || (iScan >= '0' && iScan <= '9')) { 	
		} else {
			switch(iScan) {
			case 0x09:		// tab
				break;
			
			// A shifted digit symbol is sent as the digit on the same key, e.g. '!' as '1'.
			case '!': iScan= '1'; break;			// shift	
			case '@': iScan= '2'; break;			// shift
			case '#': iScan= '3'; break;			// shift
			case '$': iScan= '4'; break;			// shift
			case '%': iScan= '5'; break;			// shift
			case '^': iScan= '6'; break;			// shift
			case '&': iScan= '7'; break;			// shift
			case '*': iScan= '8'; break;			// shift
			case '(': iScan= '9'; break;			// shift
			case ')': iScan= '0'; break;			// shift
					
			// punctuation to OEM virtual-key codes
			case ',': iScan= 188; break;
			// Both characters on one physical key share a code, e.g. ',' and '<' both give 188.
			case '<': iScan= 188; break;
			case '.': iScan= 190; break;
			case '>': iScan= 190; break;
			case '/': iScan= 191; break;
		    case '?': iScan= 191; break;
		    case '\'':iScan= 222; break;
		    case '\"':iScan= 222; break;
		    case ':': iScan= 186; break;
		    case ';': iScan= 186; break;
		    case '{': iScan= 219; break;
		    case '}': iScan= 221; break;
		    case '|': iScan= 220; break;
		    case '\\':iScan= 220; break;
		    case '[': iScan= 219; break;
		    case ']': iScan= 221; break;
		    case '+': iScan= 187; break;
		    case '=': iScan= 187; break;
		    case '-': iScan= 189; break;
		    case '_': iScan= 189; break;		
		    case '~': iScan= 192; break;
		    case '`': iScan= 192; break;
		    			
			default:   
				bUseKeyAction= false; 
				break;
			}
		}
		
		
		// Read once into a local, so it stays the same between the check and the call; with no
		// signal the event is still consumed.
		InputSignal Signal= m_InputSignal;
		if(Signal != null) {
			if(bUseKeyAction == true)				
				Signal.SendKeyInput(iMessage, iScan);
			else
				Signal.SendKeyInput(event);				
		}
							
		return true;		
	}	
	
	/**
	 * Each child is set separately, because setEnabled on a parent view does not change its
	 * children.
	 */
	public void Enable(boolean bEnable)
	{				
		if (m_ControllerView != null)
		{
			// all controller
			m_ControllerView.setEnabled(bEnable);

			// pad
			View PadView = m_ControllerView.findViewById(R.id.Pad);
			if (PadView != null)
			{
				PadView.setEnabled(bEnable);
			}

			// buttons
			View ButtonView = m_ControllerView.findViewById(R.id.LButton);
			if (ButtonView != null)
			{
				ButtonView.setEnabled(bEnable);
			}

			ButtonView = m_ControllerView.findViewById(R.id.RButton);
			if (ButtonView != null)
			{
				ButtonView.setEnabled(bEnable);
			}
		}

		if (m_KeyboardView != null)
		{
			m_KeyboardView.setEnabled(bEnable);
		}

		if (!bEnable)
		{
			m_iInAction = 0;
		}
	}
		
	/**
	 * A touch down toggles the soft keyboard. onKey returns false, leaving key events unhandled
	 * here.
	 */
	class KeyboardListener implements View.OnTouchListener, View.OnKeyListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Touches on any other view are consumed without effect.
			if(v.getId() != R.id.Keyboard) 
				return true;
			
			switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				{
					m_iInAction++;
					v.setPressed(true);  // for ui update
	
					// keyboard window
					InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	               	if(imm != null) {
	               		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 
	                            InputMethodManager.HIDE_IMPLICIT_ONLY);
	                                                
	               	}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				v.setPressed(false);
				m_iInAction--;
				break;
			}
			return true;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			return false;
		}
		
	};

	/**
	 * Works like a touchpad: on down it records the raw touch and the destination cursor, each
	 * move shifts the views by the raw delta, and the point sent is the cursor at down plus the
	 * total drag divided by zoom.
	 */
	class PadListener implements View.OnTouchListener {		
		PointF m_ptLastMove= new PointF(-1, -1);	
		PointF m_ptRawClkDn= new PointF(-1, -1);
		PointF m_ptCursorDn= new PointF(-1, -1);
		
		public PadListener() {			
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The view's own touch handling runs first; returning true keeps the rest of the
			// gesture coming to this listener.
			v.onTouchEvent(event);			
			
			switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				m_iInAction++;
				ActionDown(event);
				v.setPressed(true);  // for ui update
				break;
			case MotionEvent.ACTION_MOVE:
				ActionMove(event);
				break;
			case MotionEvent.ACTION_UP:
				ActionUp(event);
				v.setPressed(false);
				m_iInAction--;
				break;
			}
			
			return true;
		} 
		
		boolean ActionDown(MotionEvent event)
		{
			KillMouseUpTimer();

			// Holds off AdjustPosition for the whole drag.
			m_iControlling= 1;
			
			m_ptLastMove.x= m_ptRawClkDn.x= event.getRawX();
			m_ptLastMove.y= m_ptRawClkDn.y= event.getRawY();
			m_ptCursorDn.x= m_ptDstCursor.x;
			m_ptCursorDn.y= m_ptDstCursor.y;
			// Seeded with the current cursor, so a tap without movement equals m_ptDstCursor on
			// release and needs no wait.
			m_ptLastPointSend.set(m_ptDstCursor.x, m_ptDstCursor.y);
					
			return true;
		}
		
		boolean ActionMove(MotionEvent event)
		{
			if(m_ControllerView == null)
				return true;				
						
			float x= event.getRawX();
			float y= event.getRawY();				
			
			// move view
			float dx= x - m_ptLastMove.x;
			float dy= y - m_ptLastMove.y;			
			JNView.OffsetLocation(m_ControllerView, dx, dy);	
			JNView.OffsetLocation(m_LocalCursorView, dx, dy);
			
			m_ptLastMove.x= x;
			m_ptLastMove.y= y;
			
			// send signal
			InputSignal Signal= m_InputSignal;
			if(Signal == null)
				return true;
		
			float x_offset;
			// x
			x_offset= (m_ptCursorDn.x - m_ptScrl.x) * m_fZoom;
			int w= m_Layout.getWidth();
			if(x_offset > w)			
				x_offset-= w;
			else if(x_offset > 0) 
				x_offset= 0;
			
			m_ptLastPointSend.x= Math.round(m_ptCursorDn.x  + (x - m_ptRawClkDn.x - x_offset) / m_fZoom);
			m_ptLastPointSend.x= Math.max(Math.min(m_ptLastPointSend.x , m_szDst.cx - 1), 0);
			
			// y
			float y_offset= (m_ptCursorDn.y - m_ptScrl.y) * m_fZoom;
			
			// Same correction as x, using the layout height.
			int h= m_Layout.getHeight();
			if(y_offset > h)	
				y_offset-= h;
			else if(y_offset > 0)
				y_offset= 0;
			
			m_ptLastPointSend.y= Math.round(m_ptCursorDn.y  + (y - m_ptRawClkDn.y - y_offset) / m_fZoom);
			m_ptLastPointSend.y= Math.max(Math.min(m_ptLastPointSend.y , m_szDst.cy - 1), 0);

			// send move (WM_MOUSEMOVE)
			Signal.SendMouseInput(512, 0, m_ptLastPointSend);
			
			return true;
		}
		
		boolean ActionUp(MotionEvent event)
		{
			// Waiting state: SetCursorPosition ignores reports until the destination reaches the
			// last point sent; no wait is needed when it is already there.
			m_iControlling= m_ptLastPointSend.equals(m_ptDstCursor) ? -1 : 0;

			// With a wait pending this positions at the last point sent; otherwise it uses the
			// destination cursor.
			AdjustPosition();
			if(m_iControlling == -1)
				return true;
						
			// give up waiting for the destination cursor after a while
		    m_MouseUpTimer= new JNTimer(new TimerTask() {					
				@Override
				public void run() {
					m_iControlling= -1;
					PostMessage(MESSAGE_SYNC_CURSOR, 0);	// sync dst cursor with controller
				}
		    }, 5000);
			
			return true;
		}			
		
	}	
	
	/**
	 * Extends PadListener, so after a button message is sent the touch also runs the pad's down,
	 * move and up path. Dragging on a button then moves the cursor like the pad.
	 */
	class ButtonListener extends PadListener implements View.OnTouchListener {
		ButtonListener() {
			super();
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {			
			int iId= v.getId();
			if(iId == R.id.LButton || iId == R.id.RButton){
				// Key value 1 for the left button, 2 for the right, passed with the mouse message.
				int nKey= iId == R.id.LButton?1:2;
				
				int message= 0;
				
				InputSignal Signal = null;
				switch(event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:					
					m_iInAction++;
					v.setPressed(true);	// for ui update

					if(iId == R.id.LButton)
						message= 513;	// WM_LBUTTONDOWN
					else
						message= 516;	// WM_RBUTTONDOWN
					
					Signal= m_InputSignal;
					break;
				// Nothing is sent on move, since Signal stays null, but the event still reaches
				// the pad logic below.
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:
					v.setPressed(false);
					
					if(iId == R.id.LButton)
						message= 514;	// WM_LBUTTONUP
					else
						message= 517;	// WM_RBUTTONUP
					
					Signal= m_InputSignal;
					m_iInAction--;
					break;	
				// Other actions, such as cancel, are refused without reaching the pad logic.
				default:
					return false;
				}		
				
				// send message
				if(Signal != null) {		
					Signal.SendMouseInput(message, nKey, m_ptDstCursor);
				}
				
				super.onTouch(v, event);
				
				return true;		
			}
			return false;
		}		
	}	
	
	
	
}
