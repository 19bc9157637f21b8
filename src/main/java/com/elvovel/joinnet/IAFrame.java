/*
 * Manages a popup menu that chooses which of four panels (JoinNet.m_WhiteBoard, g_WebBrowser,
 * m_SharedDesktop, m_RemoteCtrl) occupies the main frame, and forwards meeting events to those
 * panels. SetLayout finds the IASelection view, builds the menu with CreateMenu and wires a click
 * that calls PopupMenu. PopupMenu places the menu with CalcNewLocation and check-marks the panel
 * currently in the main frame. Panels are read from static JoinNet fields and may be null, so each
 * use is guarded. SwitchInteractiveBoard and DelayRender share m_iView, m_iDelayedView and
 * m_bDelayRender: while rendering is delayed, a requested view is only recorded, and it is applied
 * once the delay ends.
 */
package com.elvovel.joinnet;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNResizeLayout;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.plugin.JNPlugInServer;

public class IAFrame {

	// Interactive Application
	// 
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    void CreateMenu(Context context){
    	LayoutInflater li = LayoutInflater.from(context);
    	if (li == null) return;
    	
    	m_MenuView = li.inflate(R.layout.ia_tab, null);    	
    	if (m_MenuView == null) return;

    	// Starts hidden; PopupMenu shows it and the listeners below hide it again.
    	m_MenuView.setVisibility(View.INVISIBLE);        
    	JNUtil.BaloonToTopMost(m_MenuView, null, true,  0, ViewGroup.LayoutParams.MATCH_PARENT,  true,  0, ViewGroup.LayoutParams.MATCH_PARENT);

    	// Listeners are built once and reused if CreateMenu runs again; they read the m_MenuView
    	// field, so they always act on the most recently inflated menu.
    	if (m_MenuTouchListener == null){
            // A touch on the menu view that no button consumes hides the menu, and returning true
            // consumes that touch.
            m_MenuTouchListener = new View.OnTouchListener(){
	            public boolean onTouch(View v, MotionEvent event){
	                m_MenuView.setVisibility(View.INVISIBLE);
	                return true;
	            }
	        };
    	}    	
    	m_MenuView.setOnTouchListener(m_MenuTouchListener);

    	if (m_MenuBtnListener == null){
	        m_MenuBtnListener = new View.OnClickListener() {
	    		public void onClick(View v) {
	    			m_MenuView.setVisibility(View.INVISIBLE);
	    			ViewGroup pTarget = null;
	    			int iSoftInputMode = 0;
	    			
	                // Each button maps to a panel layout and a soft input mode: the whiteboard
	                // pans, the other three resize. An unknown id returns with the menu already
	                // hidden and nothing moved.
	                switch (v.getId()) {
	                case R.id.WhiteBoardFrame:	                	
	                	if (JoinNet.m_WhiteBoard != null) pTarget = JoinNet.m_WhiteBoard.m_Layout;	                		                		                		                
	                	iSoftInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
	                	break;
	                case R.id.WebFrame:
	                	if (JoinNet.g_WebBrowser != null) pTarget = JoinNet.g_WebBrowser.m_Layout;	                		                		                	
	                	iSoftInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
	                	break;
	                case R.id.SDTFrame:
	                	if (JoinNet.m_SharedDesktop != null) pTarget = JoinNet.m_SharedDesktop.m_Layout;	                		                		                	
	                	iSoftInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
	                	break;
	                case R.id.RDCFrame:
	                	if (JoinNet.m_RemoteCtrl != null) pTarget = JoinNet.m_RemoteCtrl.m_Layout;	                		                		                	
	                	iSoftInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
	                    break;
	                default:
	                	return;
	                }	    			
	    			JoinNet.m_JoinNet.MoveToMain(pTarget);
	    			JoinNet.m_JoinNet.AdjustSoftInputMode(iSoftInputMode);                                
	    		}	        	  
	        };
    	}

        // Buttons are kept in fields so PopupMenu can update their check marks and IsButtonPresent
        // can match their ids; a button absent from the layout leaves its field null.
        m_WhiteBoardBtn = m_MenuView.findViewById(R.id.WhiteBoardFrame);
        if (m_WhiteBoardBtn != null)
        	m_WhiteBoardBtn.setOnClickListener(m_MenuBtnListener);   
        
        m_BrowserBtn = m_MenuView.findViewById(R.id.WebFrame);
        if (m_BrowserBtn != null)
        	m_BrowserBtn.setOnClickListener(m_MenuBtnListener);

        m_SDTBtn = m_MenuView.findViewById(R.id.SDTFrame);
        if (m_SDTBtn != null) 
        	m_SDTBtn.setOnClickListener(m_MenuBtnListener);
        
        m_RDCBtn = m_MenuView.findViewById(R.id.RDCFrame);
        if (m_RDCBtn != null)
        	m_RDCBtn.setOnClickListener(m_MenuBtnListener);        
    }
      
    void PopupMenu(View view) {
        if (m_MenuView == null) return;

        View v = m_MenuView.findViewById(R.id.IATab);
        if (v != null){
	        boolean[] bAlign = new boolean[2];
	        Point pt = new Point();
	        // On return, bAlign[0] true means anchor to the parent's left edge, otherwise its
	        // right; bAlign[1] true means top, otherwise bottom; pt holds the margin from each
	        // chosen edge.
	        CalcNewLocation(view, bAlign, pt);
	
	        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        lp.addRule( bAlign[0] ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
	        if (bAlign[0]) lp.leftMargin = pt.x; else lp.rightMargin = pt.x;
	        lp.addRule( bAlign[1] ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
	        if (bAlign[1]) lp.topMargin = pt.y;  else lp.bottomMargin = pt.y;
	        v.setLayoutParams(lp);
        }
        
        // The check mark is drawn on the right of the button whose panel is in the main frame;
        // resource 0 clears a mark left from an earlier popup.
        if (m_WhiteBoardBtn != null) {
        	int resIcon = 0;
            if ((JoinNet.m_WhiteBoard != null) && JoinNet.m_JoinNet.IsInMainFrame(JoinNet.m_WhiteBoard.m_Layout))
                resIcon = android.R.drawable.checkbox_on_background;            
            ((Button) m_WhiteBoardBtn). setCompoundDrawablesWithIntrinsicBounds  (0, 0, resIcon, 0);
        }
        
        if (m_BrowserBtn != null) {
        	int resIcon = 0;
            if ((JoinNet.g_WebBrowser != null) && JoinNet.m_JoinNet.IsInMainFrame(JoinNet.g_WebBrowser.m_Layout))
                resIcon = android.R.drawable.checkbox_on_background;            
            ((Button) m_BrowserBtn). setCompoundDrawablesWithIntrinsicBounds  (0, 0, resIcon, 0);
        }

        if (m_SDTBtn != null) {        	
        	int resIcon = 0;
            if ( (JoinNet.m_SharedDesktop != null) && JoinNet.m_JoinNet.IsInMainFrame(JoinNet.m_SharedDesktop.m_Layout))
                resIcon = android.R.drawable.checkbox_on_background;            
            ((Button) m_SDTBtn). setCompoundDrawablesWithIntrinsicBounds  (0, 0, resIcon, 0);
        }

        if (m_RDCBtn != null) {
        	int resIcon = 0;
            if ( (JoinNet.m_RemoteCtrl != null) && JoinNet.m_JoinNet.IsInMainFrame(JoinNet.m_RemoteCtrl.m_Layout))
                resIcon = android.R.drawable.checkbox_on_background;            
            ((Button) m_RDCBtn).setCompoundDrawablesWithIntrinsicBounds  (0, 0, resIcon, 0);
            
        }

        // bringToFront raises the menu over its siblings, and postInvalidate requests a redraw.
        m_MenuView.setVisibility(View.VISIBLE);
        m_MenuView.bringToFront();	        
        m_MenuView.postInvalidate();
    }

	// Places the menu beside the button, on the side with more room inside the root layout
	void CalcNewLocation(View view, boolean[] bAlign, Point pt) {
        // Positions are measured in window coordinates and then made relative to this root layout.
        RelativeLayout RootLayout = (RelativeLayout) JoinNet.m_JoinNet.findViewById(R.id.TopRelativeLayout);
    
        int[] RootLoc = new int[2];
        RootLayout.getLocationInWindow(RootLoc);
        
        int RootWidth = RootLayout.getWidth();
        int RootHeight = RootLayout.getHeight();
        int ItemWidth = view.getWidth();
        int ItemHeight = view.getHeight();
        
        int[] ItemLoc = new int[2];
        view.getLocationInWindow(ItemLoc);
        // Subtracting the root's window location gives the button's offset inside the root.
        ItemLoc[0] -= RootLoc[0];
        ItemLoc[1] -= RootLoc[1];
    
        // In portrait the menu opens below or above the button, flush with its nearer side edge.
        // Example: root 1000x1600, button at (100,50) sized 200x80: left gap 100 < right gap 700,
        // so leftMargin 100; top gap 50 < bottom gap 1470, so topMargin 50+80+4 = 134, 4 px below
        // the button.
        if (JNUtil.IsPortrait()) {
            bAlign[0] = ItemLoc[0] < RootWidth - ItemLoc[0] - ItemWidth; 
            pt.x =  bAlign[0] ? ItemLoc[0] : RootWidth - ItemLoc[0] - ItemWidth;
            // Clamped because the right-edge gap goes negative when the button extends past the
            // root.
            if (pt.x < 0) pt.x = 0;
    
            bAlign[1] = ItemLoc[1] < RootHeight - ItemLoc[1] - ItemHeight;
            // When anchored to the bottom, bottomMargin RootHeight-ItemLoc[1]+4 puts the menu's
            // bottom 4 px above the button's top.
            pt.y = bAlign[1] ? ItemLoc[1] + ItemHeight + 4 : RootHeight - ItemLoc[1] + 4;
        } else {
            // In landscape the menu opens beside the button. Example: root width 1600, button at x
            // 1500 width 80: left gap 1500 exceeds right gap 20, so it anchors right with
            // rightMargin 1600-1500+4 = 104, ending 4 px left of the button.
            bAlign[0] = ItemLoc[0] < RootWidth - ItemLoc[0] - ItemWidth; 
            pt.x =  bAlign[0] ? ItemLoc[0] + ItemWidth + 4 : RootWidth - ItemLoc[0] + 4;
    
            bAlign[1] = ItemLoc[1] < RootHeight - ItemLoc[1] - ItemHeight;
            // Vertically the menu's top lines up with the button's top, or its bottom with the
            // button's bottom.
            pt.y = bAlign[1] ? ItemLoc[1] : RootHeight - ItemLoc[1] - ItemHeight;
            if (pt.y < 0) pt.y = 0;
        }
    }
    
    public boolean IsPopup(){
        return (m_MenuView != null) && (m_MenuView.getVisibility() == View.VISIBLE);
    }

    public void EndPopup(){
        if (m_MenuView != null) m_MenuView.setVisibility(View.INVISIBLE);
    }

	/**
	 * Only the four stored menu buttons are compared; before CreateMenu finds any, the result is
	 * false.
	 */
	public boolean IsButtonPresent(int iButtonId){
	    return     ((m_WhiteBoardBtn != null) && (m_WhiteBoardBtn.getId() == iButtonId))
	    		|| ((m_BrowserBtn != null) && (m_BrowserBtn.getId() == iButtonId))
	    		|| ((m_SDTBtn != null) && (m_SDTBtn.getId() == iButtonId))
	    		|| ((m_RDCBtn != null) && (m_RDCBtn.getId() == iButtonId));  	
    }

    public void Init() {
        // Both resets share one try block, so an exception from the whiteboard reset also skips
        // the browser reset.
        try{
            if (JoinNet.m_WhiteBoard != null) JoinNet.m_WhiteBoard.ResetSlides();
            if (JoinNet.g_WebBrowser != null) JoinNet.g_WebBrowser.Reset();
        } catch (Exception e){
            JNLog.ReportException(e,"CIAFrame::Init()");
        }
    }

    public void NewTokenHolder(int iUserID){
        if (JoinNet.m_WhiteBoard != null) JoinNet.m_WhiteBoard.NewTokenHolder(iUserID);
        if (JoinNet.g_WebBrowser != null) JoinNet.g_WebBrowser.NewTokenHolder(iUserID);
        // The RDC plug-in is created only when the new token holder is this user (a non-negative
        // id equal to GetMyID) and the remote control panel has no m_DtCom yet.
        if ((JoinNet.m_RemoteCtrl != null) && (iUserID >= 0) && (iUserID == MultipleQuestioners.GetMyID()) && (JoinNet.m_RemoteCtrl.m_DtCom == null))
            JoinNet.m_PlugInServer.CreatePlugIn(JNPlugInServer.CLSID_RDC, -1);
        UpdateController();
    }

    /**
     * Forwarded to the whiteboard, shared desktop and remote control panels.
     */
    public void MeetingDrop(){
        if (JoinNet.m_WhiteBoard != null) JoinNet.m_WhiteBoard.MeetingDrop();
        if (JoinNet.m_SharedDesktop != null) JoinNet.m_SharedDesktop.MeetingDrop();
        if (JoinNet.m_RemoteCtrl != null) JoinNet.m_RemoteCtrl.MeetingDrop();
    }

    public void UpdateController(){
    	// When IsControllingMeeting(64) holds, the index of the first panel found in the main
    	// frame, in the order whiteboard 0, browser 1, desktop 2, remote 3, is sent to
    	// jn_command_JointBrowsingMode; if none is there, nothing is sent.
    	if (MultipleQuestioners.IsControllingMeeting(64)) {          
    		ViewGroup[] panels = new ViewGroup[4];
    		panels[0] = (JoinNet.m_WhiteBoard != null) ? JoinNet.m_WhiteBoard.m_Layout : null;
    		panels[1] = (JoinNet.g_WebBrowser != null) ? JoinNet.g_WebBrowser.m_Layout : null;
    		panels[2] = (JoinNet.m_SharedDesktop != null) ? JoinNet.m_SharedDesktop.m_Layout : null;
    		panels[3] = (JoinNet.m_RemoteCtrl != null) ? JoinNet.m_RemoteCtrl.m_Layout : null;
    		
    		for(int i = 0; i < panels.length; i++){
    			if (JoinNet.m_JoinNet.IsInMainFrame(panels[i])){
    				jnkernel.jn_command_JointBrowsingMode(i);
    				break;
    			}
    		}
    	} 
    	    
    	// The whiteboard and browser refresh regardless of whether a command was sent.
    	if (JoinNet.m_WhiteBoard != null)  JoinNet.m_WhiteBoard.UpdateController();
    	if (JoinNet.g_WebBrowser != null)  JoinNet.g_WebBrowser.UpdateController();
    }

    public void SwitchInteractiveBoard(int iView) {
        // While delayed, only the request is stored; DelayRender(false) applies it later.
        if (m_bDelayRender) {
            m_iDelayedView = iView;
        }else {
        	View pNewView = null;
            // Indices follow the same order as UpdateController, except that case 0 moves the
            // whiteboard's m_WBView rather than its m_Layout. Other values leave pNewView null,
            // yet are still stored below.
            switch (iView) {
                case 0: {
                	if (JoinNet.m_WhiteBoard != null) pNewView = JoinNet.m_WhiteBoard.m_WBView;break;                	
                }                	
                case 1:{
                	if (JoinNet.g_WebBrowser != null) pNewView = JoinNet.g_WebBrowser.m_Layout; break;
                	
                }
                case 2:{
                	if (JoinNet.m_SharedDesktop != null) pNewView = JoinNet.m_SharedDesktop.m_Layout;break;                	
                }
                case 3:{                	
                	if (JoinNet.m_RemoteCtrl != null) pNewView = JoinNet.m_RemoteCtrl.m_Layout;break;
                }
            }

            if (pNewView != null) {
            	JoinNet.m_JoinNet.MoveToMain(pNewView);
            	JoinNet.m_JoinNet.AdjustSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
            // Setting both fields keeps a later DelayRender(false) from switching to the same view
            // again.
            m_iDelayedView = m_iView = iView;
        }
    }

    public void DelayRender(boolean bDelay){
        // The whiteboard is told on every call, even when the flag is unchanged.
        if (JoinNet.m_WhiteBoard != null) JoinNet.m_WhiteBoard.DelayRender(bDelay);
        if (m_bDelayRender != bDelay){
            // The flag must be set before SwitchInteractiveBoard is called below, or that call
            // would only store the view again. Example: m_iView 0, DelayRender(true) stores 0,
            // Switch(2) stores 2, DelayRender(false) sees 0 != 2 and switches to 2.
            m_bDelayRender = bDelay;
            if (bDelay){
                m_iDelayedView = m_iView;
            }else{
                if ((m_iDelayedView >= 0) && (m_iView != m_iDelayedView)) SwitchInteractiveBoard(m_iDelayedView);
            }
        }
    }
    
    public void SetLayout( ViewGroup layout){
        if (layout == null) return;
        // The host layout is barred from being moved to the main frame itself.
        if (layout instanceof JNResizeLayout)
        	((JNResizeLayout)layout).m_bAllowMoveToMain = false; 
        View IASelection = layout.findViewById(R.id.IASelection);        
        if (IASelection != null){        	
        	// Each SetLayout call with an IASelection view inflates a new menu and replaces the
        	// button fields.
        	CreateMenu(IASelection.getContext());
        	
        	if (m_OpenBtnListener == null){
        		m_OpenBtnListener = new View.OnClickListener() {
        			public void onClick(View v) {
	        			PopupMenu(v);
        			}
        		};
        	}        	 
        	IASelection.setOnClickListener( m_OpenBtnListener);        	
        }
    }
    
    // Member variables
    //////////////////////
    public int m_iView = -1;
    /**
     * -1 means no pending view, which DelayRender skips.
     */
    public int m_iDelayedView = -1;    
    
    /**
     * True while switches are only recorded rather than applied.
     */
    public boolean m_bDelayRender;
    
    // Member variables binding with GUI
    //////////////////////////////////
    View m_MenuView;
    
    
    // Menu Buttons
    ////////////////
    
    View  m_WhiteBoardBtn;
    View  m_BrowserBtn;
    View  m_SDTBtn;
    View  m_RDCBtn;
    
    // Listeners
    //////////     
    View.OnClickListener m_OpenBtnListener;
    /**
     * Shared by the four menu buttons, which it tells apart by view id.
     */
    View.OnClickListener m_MenuBtnListener;
    View.OnTouchListener m_MenuTouchListener;
};
