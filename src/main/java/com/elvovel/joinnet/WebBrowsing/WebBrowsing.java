/*
 * Embeds a single WebView in whichever layout is attached and drives it either locally or as
 * shared browsing for a meeting. When the user controls the meeting, navigations are recorded,
 * sent through jnkernel as a packet of URL bytes plus four zero bytes, and loaded. Packets from
 * other participants arrive in WebBrowsingRecv, are parsed into fields, applied to the history and
 * loaded. One history list is shared by two cursors: m_iPos follows what this device shows and
 * m_iJointPos follows the meeting's shared position. SetLayout must run before the toolbar, URL
 * box and WebView exist.
 */
package com.elvovel.joinnet.WebBrowsing;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNPreference;
import com.elvovel.joinnet.JNUI.JNResizeLayout;
import com.elvovel.joinnet.JoinNet;
import com.elvovel.joinnet.MultipleQuestioners;
import com.elvovel.joinnet.jnkernel;

import java.util.LinkedList;

/**
 * Acts as the attach-to-window listener of a JNResizeLayout so control visibility can be
 * recomputed, and as the URL box's editor listener so Enter or Next starts a load.
 */
public class WebBrowsing implements JNResizeLayout.OnAttachedToWindow, TextView.OnEditorActionListener
{
	public ViewGroup    m_Layout    ;
	/**
	 * Created on the first SetLayout call and kept afterwards; later layouts re-host the same
	 * instance, so page state survives a layout switch.
	 */
	public JNWebView    m_WebView   ;
	protected JNWebLoadButton m_LoadButton;
	protected EditText  m_UrlEdit   ;
	
	/**
	 * Set only when the tablet toolbar listener exists; otherwise they stay null and History,
	 * LoadUrl and Reset skip them.
	 */
	ImageButton         m_BackButton    ;
	ImageButton         m_ForwardButton ;
	ImageButton         m_RefreshButton ;
	ImageButton         m_StopButton ;
	
	/**
	 * Ordered oldest first. Both cursors index into this list, and -1 means it is empty or has no
	 * position.
	 */
	LinkedList<History> m_HistoryList = new LinkedList<History>();
	int                 m_iPos        = -1;
	int                 m_iJointPos   = -1;
	
	/**
	 * True while the user controls the meeting. It enables the URL box and decides whether
	 * navigation is broadcast and whether the joint or the local cursor is moved.
	 */
	protected boolean    m_bGotoControl  = false;
	/**
	 * Kind of navigation in progress. onPageFinished resets it to GotoMode_NONE.
	 */
	protected int        m_GotoMode      = GotoMode_NONE;
	LinkedList<Integer>  m_GotoList      = new LinkedList<Integer>();

    View.OnClickListener m_ToolBarListener;
	
	/**
	 * Read from preferences once at construction, with about:blank as the default.
	 */
	String               m_strHomePage;
	
	
	/**
	 * GOTO, LINK, BACK, FORWARD and PLUGIN move or edit the joint cursor and copy it to m_iPos.
	 * The MY variants touch only m_iPos. NONE behaves like GOTO in History, and REFRESH has no
	 * case there.
	 */
	public static final int GotoMode_NONE     = 0;
	public static final int GotoMode_GOTO     = 1;
	public static final int GotoMode_LINK     = 2;
	public static final int GotoMode_BACK     = 3;
	public static final int GotoMode_FORWARD  = 4;
	public static final int GotoMode_REFRESH  = 5;
	public static final int GotoMode_MYBACK   = 6;
	public static final int GotoMode_MYFORWARD= 7;
	public static final int GotoMode_PLUGIN   = 8;
	public static final int GotoMode_MYPLUGIN = 9;
	
	public WebBrowsing()
	{
		m_strHomePage = JNPreference.GetProfileString("Home Page", "about:blank");
	}
	
	/**
	 * Moves the browser UI into a new layout. It re-registers the context menu, carries the URL
	 * text over, wires and enables the toolbar from the current cursors, and re-parents the
	 * WebView.
	 */
	public void SetLayout(ViewGroup Layout)
	{
		if (m_Layout != null)
		{
			JoinNet.m_JoinNet.unregisterForContextMenu(m_Layout);
		}	
		// Focus is sampled before m_Layout is replaced. The web view regains focus unless the old
		// focus was the URL box; on the first call focusView is null, so this holds only when
		// m_UrlEdit is non-null.
		View focusView = m_Layout != null ? m_Layout.findFocus() : null;		    
		boolean bFocusWeb = focusView != m_UrlEdit;
	    m_Layout = Layout;
		if (Layout != null)
		{
		    JoinNet.m_JoinNet.registerForContextMenu(Layout);
		    if (Layout instanceof JNResizeLayout)
		    {
	    		JNResizeLayout ResizeLayout = (JNResizeLayout)Layout;
	    		ResizeLayout.m_AttachedToWindowListener = this;
	    		UpdateChildLayout(ResizeLayout, JoinNet.m_JoinNet.IsInMainFrame(Layout));
		    }	
		    
		    // The new URL box copies the old box's text so a typed or loaded URL survives the
		    // switch. It is editable only while m_bGotoControl is true.
		    EditText UrlEdit = (EditText)m_Layout.findViewById(R.id.URLEdit);
		    if (UrlEdit != null)
		    {
		    	UrlEdit.setEnabled(m_bGotoControl);
		    	if (m_UrlEdit != null)
		    	{
		    		UrlEdit.setText(m_UrlEdit.getText().toString());
		    	}
		    }
		    m_UrlEdit = UrlEdit;
		    if (m_UrlEdit != null)
		    {
		    	m_UrlEdit.setOnEditorActionListener(this);
		    	m_UrlEdit.setSelectAllOnFocus(true);
		    }
		    m_LoadButton = JNWebLoadButton.Find(this);
		    
		    // Built once and only on tablets. Its presence is what decides whether toolbar buttons
		    // are wired and kept in the fields below.
		    if (JoinNet.g_bTablet && (m_ToolBarListener == null))
            {
                m_ToolBarListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) 
                    {
                        switch (view.getId())
                        {
                            case R.id.web_browser_backward: OnGoBack     (); break;
                            case R.id.web_browser_forward : OnGoForward  (); break;
                            case R.id.web_browser_refresh : m_WebView.reload(); break;
                            case R.id.web_browser_stop    : m_WebView.stopLoading(); break;
                        }
                    }
                };
            }
	        // The toolbar is shown only on tablets and only when this layout is in the main frame;
	        // otherwise the buttons are set to GONE.
	        boolean bToolBarVisible = (m_ToolBarListener != null) && JoinNet.m_JoinNet.IsInMainFrame(Layout);
		    
		    // Cleared first so a button from the previous layout is never updated again when the
		    // new layout lacks one.
		    m_BackButton = null;
            ImageButton BackButton = (ImageButton)Layout.findViewById(R.id.web_browser_backward); 
            if (BackButton != null)
            {
                BackButton.setVisibility(bToolBarVisible ? View.VISIBLE : View.GONE);
                if (m_ToolBarListener != null)
                {
                    BackButton.setOnClickListener(m_ToolBarListener);
                    // Back is enabled when there is an earlier entry. Forward is enabled when
                    // m_iPos is not at the last index, and Refresh when any entry exists. Stop is
                    // always enabled.
                    BackButton.setEnabled(m_iPos > 0);
                    m_BackButton = BackButton;
                }
            }

		    m_ForwardButton = null;
            ImageButton ForwardButton = (ImageButton)Layout.findViewById(R.id.web_browser_forward); 
            if (ForwardButton != null)
            {
                ForwardButton.setVisibility(bToolBarVisible ? View.VISIBLE : View.GONE);
                if (m_ToolBarListener != null)
                {
                    ForwardButton.setOnClickListener(m_ToolBarListener);
                    ForwardButton.setEnabled(m_iPos < m_HistoryList.size()-1);
                    m_ForwardButton = ForwardButton;
                }
            }

		    m_RefreshButton = null;
            ImageButton RefreshButton = (ImageButton)Layout.findViewById(R.id.web_browser_refresh); 
            if (RefreshButton != null)
            {
                RefreshButton.setVisibility(bToolBarVisible ? View.VISIBLE : View.GONE);
                if (m_ToolBarListener != null)
                {
                    RefreshButton.setOnClickListener(m_ToolBarListener);
                    RefreshButton.setEnabled(m_iPos >= 0);
                    m_RefreshButton = RefreshButton;
                }
            }

		    m_StopButton = null;
            ImageButton StopButton = (ImageButton)Layout.findViewById(R.id.web_browser_stop); 
            if (StopButton != null)
            {
                StopButton.setVisibility(bToolBarVisible ? View.VISIBLE : View.GONE);
                if (m_ToolBarListener != null)
                {
                    StopButton.setOnClickListener(m_ToolBarListener);
                    StopButton.setEnabled(true);
                    m_StopButton = StopButton;
                }
            }
		    
		    if (m_WebView == null)
		    {
	            m_WebView = new JNWebView(Layout.getContext());
	            // -1 is MATCH_PARENT for both width and height, so the WebView fills its holder.
	            m_WebView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
	            m_WebView.Init(this);
		    }	
		    else 
		    {   
    			// A View can have only one parent, and addView below would throw if the WebView
    			// were still attached to the old layout.
    			ViewParent Parent = m_WebView.getParent();
    			if (Parent != null)
    			{
    				((ViewGroup)Parent).removeView(m_WebView);
    			}
		    }	

		    if (m_WebView != null)
		    {
	            FrameLayout WebViewPlaceHolder = (FrameLayout)Layout.findViewById(R.id.WebViewHolder);
	            if (WebViewPlaceHolder != null)
	            {
	            	WebViewPlaceHolder.addView(m_WebView);
	            }	

	            if (bFocusWeb)
	            {   
	            	m_WebView.requestFocus();
	            }
            }	
		}	
	}	

	/**
	 * Re-reads control rights, enables the URL box to match, and in the main frame switches the
	 * kernel to joint browsing mode 1. A null m_UrlEdit throws after m_bGotoControl is already
	 * updated, and the exception is reported.
	 */
	void UpdateGotoControl()
	{
	    try
	    {
	    	m_bGotoControl = MultipleQuestioners.IsControllingMeeting(64);
	    	m_UrlEdit.setEnabled(m_bGotoControl);
	    	if ((m_bGotoControl) && JoinNet.m_JoinNet.IsInMainFrame(m_Layout))
	    	{	
	    		jnkernel.jn_command_JointBrowsingMode(1);
	    	}	
	    }
	    catch(Exception e)
	    {
	    	JNLog.ReportException(e, "WhiteBoard::UpdateGotoControl()");
	    }
	}	
	
	/**
	 * Every change of token holder only re-evaluates control; the user ID is not used.
	 */
	public void NewTokenHolder(int iUserID)
	{
		UpdateGotoControl();
	}	
	
	public void UpdateController()
	{
	    UpdateGotoControl();
	}
	
	/**
	 * One page visit: URL, target frame, request headers, optional data with its length, and a
	 * user-agent flag where 1 selects the fixed string in WebBrowsingRecv. PLUGIN modes overwrite
	 * an entry in place through Set.
	 */
	class History
	{
		String m_strUrl            ;
		String m_strTargetFrameName;
		String m_strHeaders        ;
		byte   m_pData[]           ;	
		int    m_iData         = 0 ;
		int    m_iUserAgent    = 0 ;	
		
		public History()
		{
		}
		
		public History(String strUrl, String szTargetFrameName, String strHeaders, byte pData[], int iData, int iUserAgent)
		{
			Set(strUrl, szTargetFrameName, strHeaders, pData, iData, iUserAgent);
		}
		
		public void Set(String strUrl, String szTargetFrameName, String strHeaders, byte pData[], int iData, int iUserAgent)
		{
			m_strUrl             = strUrl             ;
			m_strTargetFrameName = szTargetFrameName  ;
			m_strHeaders         = strHeaders         ;
			m_pData              = pData              ;
			m_iData              = iData              ;	
			m_iUserAgent         = iUserAgent;
		}
	}	

	// Packet layout: url\0 target\0 headers\0 [data length][data] [user agent]
	public void WebBrowsingRecv(int iMode, byte Url[])
	{
		// Parses a peer's navigation packet, applies it to the history with the received mode, and
		// reloads when the history changed or the mode is not BACK/FORWARD. Any parse or bounds
		// error is caught and reported, leaving the page unchanged.
		try
		{   
	    	// Decoded with the platform default charset and cut at the first NUL. Without a NUL
	    	// the whole array becomes the URL and later fields read as absent.
	    	String strUrl = new String(Url);
	    	int    iEOS   = strUrl.indexOf('\0');
	    	if (iEOS >= 0)
	    	{   
	    		strUrl = strUrl.substring(0, iEOS);
	    	}	
	    	// The target name starts one byte past the URL's terminator. The offset comes from the
	    	// URL's encoded byte length.
	    	int iOffset = strUrl.getBytes().length+1;
	    	int iStringLen = 0;
	    	// Counts bytes up to the next NUL or the end of the array; an empty field yields null.
	    	// Example: for bytes "a.com\0f\0\0\0" (10 bytes), the target starts at 6 with length
	    	// 1, giving "f".
	    	for (int i=iOffset; ((i < Url.length) && (Url[i] != 0)); i++)
	    	{
	    		iStringLen++;
	    	}	
	    	String strTargetFrameName = iStringLen > 0 ? new String(Url, iOffset, iStringLen) : null;
	    	
	    	// Continuing the example, the headers start at 8, where Url[8] is 0, so they are null.
	    	// The offset moves to 9, Url[9] gives a data length of 0, and at offset 10 no
	    	// user-agent byte remains, so it is 0.
	    	iOffset += iStringLen+1;
	    	iStringLen = 0;
	    	for (int i=iOffset; ((i < Url.length) && (Url[i] != 0)); i++)
	    	{
	    		iStringLen++;
	    	}	
	    	String strHeaders = iStringLen > 0 ? new String(Url, iOffset, iStringLen) : null;
	    	
	    	iOffset += iStringLen+1;
	    	int iDataLen = 0;
	    	if (iOffset < Url.length)
	    	{
	    		// The length is one signed byte, so only 1 to 127 copies data; 128 to 255 read as
	    		// negative and are treated as no data. A packet shorter than the stated length
	    		// makes arraycopy throw.
	    		iDataLen = Url[iOffset++];
	    	}	
	    	byte pData[] = null;
	    	if (iDataLen > 0)
	    	{
	    		pData = new byte[iDataLen];
	    		System.arraycopy(Url, iOffset, pData, 0, iDataLen);
	    	}	
	    	
	    	iOffset += iDataLen;
	    	int iUserAgent = 0;
	    	if (iOffset < Url.length)
	    	{
	    		iUserAgent = Url[iOffset++];
	    	}	
	    	
	    	// Snapshot taken before History so the test below can see whether the cursor or list
	    	// size changed.
	    	int iPos = m_iPos, iSize = m_HistoryList.size();
	    	History(iMode, strUrl, strTargetFrameName, strHeaders, pData, iDataLen, iUserAgent);
	    	// Reload only when the local cursor moved, an entry was added, or the mode is not BACK or FORWARD. A BACK
	    	// or FORWARD that leaves m_iPos where it was, at the edge of history with no URL to
	    	// add, loads nothing.
	    	if ((iPos != m_iPos) || (iSize != m_HistoryList.size()) || ((iMode != GotoMode_FORWARD) && (iMode != GotoMode_BACK)))
	    	{
				m_GotoMode = GotoMode_REFRESH;
				if (m_WebView != null)
				{
				    m_WebView.stopLoading();
			        WebSettings ws = m_WebView.getSettings();
			        // Flag 1 forces a fixed desktop user-agent string. Any other value passes
			        // null, which restores the WebView's default agent.
			        if (iUserAgent == 1)
			        {
				        ws.setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/534.24 (KHTML, like Gecko) Chrome/11.0.696.34 Safari/534.24");
			        }	
			        else
			        {
				        ws.setUserAgentString(null);
			        }	
			        LoadUrl(strUrl);
				}
	    	}
		} 
		catch (Exception e)
		{
		    JNLog.ReportException(e, "WebBrowsing::WebBrowsingRecv()");
		}
	}	
	
	/**
	 * Applies one navigation to the list and cursors according to Mode, then syncs the
	 * back/forward buttons to m_iPos. Entries are reused or appended, never reordered.
	 */
	void History(int Mode, String strUrl, String strTargetFrameName, String strHeaders, byte pData[], int iData, int iUserAgent)
	{
		History history;	
		
		switch (Mode)
		{
			// Drops every entry after the joint cursor, then appends the new one and points both
			// cursors at it. Example: [A,B,C] with joint 1 removes C and adds D, giving [A,B,D]
			// with both cursors at 2. A joint cursor of -1 clears the whole list.
			case GotoMode_NONE:
			case GotoMode_GOTO:
			case GotoMode_LINK:
		    	m_iPos = m_HistoryList.size()-1;
		    	while ((m_iPos >= 0) && (m_iPos != m_iJointPos))
		    	{
		    		m_HistoryList.removeLast();	
		    		m_iPos = m_HistoryList.size()-1;
		    		
		    	}	
		    	m_HistoryList.add(new History(strUrl, strTargetFrameName, strHeaders, pData, iData, iUserAgent));
		    	m_iPos = m_iJointPos = m_HistoryList.size()-1;
				break;
			// At the first entry, a non-empty URL means the peer has older history, so it is
			// prepended as index 0. An empty URL just clamps the cursor to 0, or to -1 when the
			// list is empty.
			case GotoMode_BACK:
		    	if (m_iJointPos > 0)
		    	{
		    		m_iJointPos--;
		    	}	
		    	else if (strUrl.length() <= 0)
		    	{   
		    		m_iJointPos = m_HistoryList.size() > 0 ? 0 : -1;
		    	}
		    	else
		    	{   
		    		m_HistoryList.addFirst(new History(strUrl, strTargetFrameName, strHeaders, pData, iData, iUserAgent));	
		    		m_iJointPos = 0;
		    	}	
		    	m_iPos = m_iJointPos;
				break;
			// At the last entry, a non-empty URL is appended as the peer's newer page. Either way
			// the joint cursor ends on the last index.
			case GotoMode_FORWARD:
		    	if (m_iJointPos < m_HistoryList.size()-1)
		    	{
		    		m_iJointPos++;
		    	}	
		    	else
		    	{
		    		if (strUrl.length() > 0)
		    		{
		    			m_HistoryList.addLast(new History(strUrl, strTargetFrameName, strHeaders, pData, iData, iUserAgent));	
		    		}	
		    		m_iJointPos = m_HistoryList.size()-1;
		    	}	
		    	m_iPos = m_iJointPos;
		    	break;	
			// Local-only moves clamp at the ends and never add entries, so they cannot
			// desynchronise the joint cursor.
			case GotoMode_MYBACK:
		    	if (m_iPos > 0)
		    	{
		    		m_iPos--;
		    	}	
		    	else
		    	{   
		    		m_iPos = m_HistoryList.size() > 0 ? 0 : -1;
		    	}	
				break;
			case GotoMode_MYFORWARD:
		    	if (m_iPos < m_HistoryList.size()-1)
		    	{
		    		m_iPos++;
		    	}	
		    	else
		    	{   
		    		m_iPos = m_HistoryList.size()-1;
		    	}	
		    	break;	
			// Rewrites the entry at the joint cursor in place, or appends one if there is no joint
			// position yet.
			case GotoMode_PLUGIN:
		    	if (m_iJointPos >= 0)
		    	{   
		    		history = m_HistoryList.get(m_iJointPos);
		    		history.Set(strUrl, strTargetFrameName, strHeaders, pData, iData, iUserAgent);
		    	}	
		    	else
		    	{   
		    		m_HistoryList.add(new History(strUrl, strTargetFrameName, strHeaders, pData, iData, iUserAgent));
			    	m_iJointPos = m_HistoryList.size()-1;
		    	}	
		    	m_iPos = m_iJointPos;
		    	break;	
			case GotoMode_MYPLUGIN:
		    	if (m_iPos >= 0)
		    	{   
		    		history = m_HistoryList.get(m_iPos);
		    		history.Set(strUrl, strTargetFrameName, strHeaders, pData, iData, iUserAgent);
		    	}	
		    	else
		    	{   
		    		m_HistoryList.add(new History(strUrl, strTargetFrameName, strHeaders, pData, iData, iUserAgent));
			    	m_iPos = m_HistoryList.size()-1;
		    	}	
		    	break;	
		}

    	if (m_BackButton != null)
    	{	
    		m_BackButton.setEnabled(m_iPos > 0);
    	}	
    	if (m_ForwardButton != null)
    	{	
    		m_ForwardButton.setEnabled(m_iPos < m_HistoryList.size()-1);
    	}	
	}	
	
	/**
	 * Steps back through the joint cursor when controlling, otherwise through the local one. When
	 * controlling, the target URL is broadcast before the history is updated and the page loaded.
	 */
	public void OnGoBack()
	{
		if (m_WebView != null)
		{
		    m_WebView.stopLoading();
		    
		    int iPos = m_bGotoControl ? m_iJointPos : m_iPos;
		    if (iPos > 0)
		    {
		    	History history = m_HistoryList.get(iPos-1);
		    	
		    	m_GotoMode = m_bGotoControl ? GotoMode_BACK : GotoMode_MYBACK;
		    	if (m_bGotoControl)
		    	{   
			    	int iLength = history.m_strUrl.getBytes().length;	
			    	// The four zero bytes end the URL, an empty target and empty headers, then
			    	// give a data length of 0. No user-agent byte follows, so the receiver reads
			    	// 0.
			    	byte Url[] = new byte[iLength+4];
					System.arraycopy(history.m_strUrl.getBytes(), 0, Url, 0, iLength);	
					
					Url[iLength+3] = 0;
					Url[iLength+2] = 0;
					Url[iLength+1] = 0;
					Url[iLength]   = 0;
					jnkernel.jn_command_JointBrowsing(m_GotoMode, Url, Url.length);	
		    	}	
		    	// For BACK the joint cursor is above 0 here, so History just decrements it and the
		    	// passed fields are not stored.
		    	History(m_GotoMode, 
		    			history.m_strUrl, 
		    			history.m_strTargetFrameName, 
						history.m_strHeaders, 
						history.m_pData, 
						history.m_iData,
						history.m_iUserAgent);
		    	Log.d("JoinNet" , "OnGoForward GotoMode_BACK");
		    	LoadUrl(history.m_strUrl);
		    }	
		}	
	}	
	
	/**
	 * Mirror of OnGoBack, moving to index iPos+1 with FORWARD or MYFORWARD and the same four-zero
	 * packet.
	 */
	public void OnGoForward()
	{
		if (m_WebView != null)
		{
		    m_WebView.stopLoading();
		    
		    int iPos = m_bGotoControl ? m_iJointPos : m_iPos;
		    if (iPos < m_HistoryList.size()-1)
		    {
		    	History history = m_HistoryList.get(iPos+1);
		    	
		    	m_GotoMode = m_bGotoControl ? GotoMode_FORWARD : GotoMode_MYFORWARD;
		    	if (m_bGotoControl)
		    	{   
			    	int iLength = history.m_strUrl.getBytes().length;	
			    	byte m_Url[] = new byte[iLength+4];
					System.arraycopy(history.m_strUrl.getBytes(), 0, m_Url, 0, iLength);	
					m_Url[iLength+3] = 0;
					m_Url[iLength+2] = 0;
					m_Url[iLength+1] = 0;
					m_Url[iLength]   = 0;
					jnkernel.jn_command_JointBrowsing(m_GotoMode, m_Url, m_Url.length);	
		    	}	
		    	History(m_GotoMode, 
		    			history.m_strUrl, 
		    			history.m_strTargetFrameName, 
						history.m_strHeaders, 
						history.m_pData, 
						history.m_iData,
						history.m_iUserAgent);
		    	Log.d("JoinNet" , "OnGoForward GotoMode_FORWARD");
		    	LoadUrl(history.m_strUrl);	
		    }	
		}	
	}	

	/**
	 * Keeps the URL box and the load button in step with the WebView's page events.
	 */
	class JNWebClient extends WebViewClient
	{
	    public void onPageFinished(WebView view, String url)
	    {
	    	if (m_UrlEdit != null)
	    	{
	    	    m_UrlEdit.setText(url);
	    	}	
	    	if (m_LoadButton != null)
	    	{   
	    		m_LoadButton.Loading(false);
	    	}	
	    	view.requestFocus();
	        m_GotoMode = GotoMode_NONE;
	        super.onPageFinished(view, url);
	    }	
	    
	    public void onPageStarted(WebView view, String url, Bitmap favicon)
	    {
	    	if (m_UrlEdit != null)
	    	{
	    	    m_UrlEdit.setText(url);
	    	}
	    	if (m_LoadButton != null)
	    	{   
	    		m_LoadButton.Loading(true);
	    	}	
	        super.onPageStarted(view, url, favicon);
	    }	
	    
	    /**
	     * Always returns true, so the WebView never follows a link by itself. A controller's click
	     * is recorded as LINK, broadcast and loaded through LoadUrl; a non-controller's click does
	     * nothing.
	     */
	    @Override
	    public boolean shouldOverrideUrlLoading (WebView view, String url)
	    {
	    	if (m_bGotoControl)
	    	{
	    		History(GotoMode_LINK, url, null, null, null, 0, 0);
		    	m_GotoMode = GotoMode_LINK;
		    	int iLength = url.getBytes().length;	
		    	byte Url[] = new byte[iLength+4];
				System.arraycopy(url.getBytes(), 0, Url, 0, iLength);	
				Url[iLength+3] = 0;
				Url[iLength+2] = 0;
				Url[iLength+1] = 0;
				Url[iLength]   = 0;
				jnkernel.jn_command_JointBrowsing(m_GotoMode, Url, Url.length);	
				LoadUrl(url);
	    	}   	
	    	return true;
	    }	
	}	
	
	/**
	 * Runs on Enter/Next and on the home-page item; it first hides the soft keyboard. false stops
	 * loading. true reloads when the typed URL equals the current one ignoring case; otherwise a
	 * controller broadcasts a GOTO and loads it, and anyone else gets the current URL put back.
	 */
	public void LocalLoad(boolean bLoad)
	{
		if (m_UrlEdit != null)
		{
		    InputMethodManager imm = (InputMethodManager)m_UrlEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		    if (imm != null) 
		    {
		        imm.hideSoftInputFromWindow(m_UrlEdit.getWindowToken(), 0);
		    }
		}	

	    if (!bLoad)
	    {	
	    	if (m_LoadButton != null)
	    	{
	    		m_LoadButton.Loading(false);
	    	}	
	    	if (m_WebView != null)
	    	{
	    		m_WebView.stopLoading();
	    	}	
	    }
	    else 
	    {
			if (m_WebView != null)
			{
				if (m_UrlEdit != null)
				{
			    	String strNewUrl = m_UrlEdit.getText().toString();
			    	if ((strNewUrl != null) && (strNewUrl.length() > 0))
			    	{
			    		String strOldUrl = m_WebView.getUrl();
			    		if ((strOldUrl != null) && (strOldUrl.compareToIgnoreCase(strNewUrl) == 0))
			    		{
			    			m_GotoMode = WebBrowsing.GotoMode_REFRESH;
			    			m_WebView.reload();
			    		}	
			    		else if (m_bGotoControl)
			    		{   
			    			String strLower = new String(strNewUrl);
			    			strLower = strLower.toLowerCase();
			    			// google.com hosts are always loaded over https
			    			if (!strLower.startsWith("https://"))
			    			{   
			    				{
				    				String strTemp = strLower.startsWith("http://") ? strLower.substring(7) : strLower;
				    				int iEnd = strTemp.indexOf('/');
				    				if (iEnd > 0)
				    				{   
				    					strTemp = strTemp.substring(0, iEnd);
				    				}	
				    				if (strTemp.contains("google.com"))
				    				{
				    					strNewUrl = "https://" + (strLower.startsWith("http://") ? strNewUrl.substring(7) : strNewUrl);
				    				}	
			    				}	
			    			}	

					    	m_GotoMode = GotoMode_GOTO;
					    	History(m_GotoMode, strNewUrl, null, null, null, 0, 0);
					    	int iLength = strNewUrl.getBytes().length;	
					    	byte Url[] = new byte[iLength+4];
							System.arraycopy(strNewUrl.getBytes(), 0, Url, 0, iLength);	
							Url[iLength+3] = 0;
							Url[iLength+2] = 0;
							Url[iLength+1] = 0;
							Url[iLength]   = 0;
					    	
					    	jnkernel.jn_command_JointBrowsing(m_GotoMode, Url, Url.length);	
					    	LoadUrl(strNewUrl);
			    		}
			    		else
			    		{
			    			m_UrlEdit.setText(m_WebView.getUrl());
			    		}
			    	}
			    	else
			    	{	
			    		// Empty input loads nothing and only clears the busy state of the load
			    		// button.
			    		if (m_LoadButton != null)
			    		{
			    			m_LoadButton.Loading(false);
			    		}	
			    	}
				}
			}	
	    }	
	}	
	
	@Override
	public void onAttachedToWindow(JNResizeLayout Layout, boolean bMainWindow)
	{
		UpdateChildLayout(Layout, bMainWindow);
	}	
	
	/**
	 * In the main window, soft input is set to resize the layout. The navigation controls are
	 * shown in the main window or when the layout is expanded, and hidden otherwise. A controller
	 * in the main window re-enables joint browsing mode.
	 */
	void UpdateChildLayout(JNResizeLayout Layout, boolean bMainWindow)
	{
		if (bMainWindow)
		{
			JoinNet.m_JoinNet.AdjustSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}	
	    int iVisibility = (bMainWindow || Layout.IsExpanded()) ? View.VISIBLE : View.GONE;
	    View view[] = new View[] {m_BackButton, m_ForwardButton, m_RefreshButton, m_StopButton, m_UrlEdit, m_LoadButton};
	    for (int i=0; i<view.length; i++)
	    {	
	    	if (view[i] != null)
	    	{	
	    		view[i].setVisibility(iVisibility);
	    	}	
	    }	
	    if ((bMainWindow && MultipleQuestioners.IsControllingMeeting(64)))
	    {	
	    	jnkernel.jn_command_JointBrowsingMode(1);
	    }	
	}	
	
	@Override
	public boolean onEditorAction(TextView TextEdit, int actionId, KeyEvent event)
	{
		// IME_NULL comes from a hardware Enter key, and only its key-up triggers a load, so one
		// press loads once. Returning false lets the default editor handling continue.
		if (((actionId == EditorInfo.IME_NULL) && (event.getAction() == KeyEvent.ACTION_UP)) ||
     	     (actionId == EditorInfo.IME_ACTION_NEXT))
		{   
			LocalLoad(true);
		}	
		return false;
	}	

	void LoadUrl(String strUrl)
	{
		if (m_WebView != null)
		{
			m_WebView.stopLoading();
		    if (strUrl.compareToIgnoreCase("about:blank") == 0)
		    {   
		    	m_WebView.loadDataWithBaseURL(null, null, null, null, null); 	
		    }	
		    else
		    {   
			    String strFullUrl = strUrl.contains("://") ? strUrl : "http://" + strUrl;
			    if (URLUtil.isNetworkUrl(strFullUrl))
			    {
			    	m_WebView.loadUrl(strFullUrl);
			    }
			    else
			    {
			    	Log.d("JoinNet" , "LoadUrl unsupported scheme");
			    }
		    }	
	    	// Enabled after any call, including one whose scheme was rejected.
	    	if (m_RefreshButton != null)
	    	{	
	    		m_RefreshButton.setEnabled(true);
	    	}	
		}	
	}	
	
    /**
     * Drops control and all history so a new session starts empty. Stop is left as it is, since it
     * does not depend on history.
     */
    public void Reset()
	{
		m_bGotoControl = false;
		m_iPos         = -1;
		m_iJointPos    = -1;
		m_HistoryList.clear();
	    View view[] = new View[] {m_BackButton, m_ForwardButton, m_RefreshButton};
	    for (int i=0; i<view.length; i++)
	    {	
	    	if (view[i] != null)
	    	{	
	    		view[i].setEnabled(false);
	    	}	
	    }	
	}	
    
    public void OnToolButtonClicked()
    {   
        if (m_Layout != null)
        {
            // The menu contents come from AddContextMenuItems.
            JoinNet.m_JoinNet.openContextMenu(m_Layout);
        }
    }	

	/**
	 * Menu items are added only when the browser is in the main frame. On tablets back/forward are
	 * hidden because the toolbar has them, and the home page is offered only to a controller with
	 * a non-empty home page.
	 */
	public void AddContextMenuItems(ContextMenu menu, View view)
	{
		try
		{
			if ((m_WebView != null) && JoinNet.m_JoinNet.IsInMainFrame(m_Layout))
			{
				JoinNet.m_JoinNet.getMenuInflater().inflate(R.menu.webbrowser_tools, menu);
				
		    	MenuItem mi;
	
		    	mi = menu.findItem(R.id.web_browser_backward);
		    	if (mi != null)
		    	{
		    		mi.setVisible(!JoinNet.g_bTablet);
		    		mi.setEnabled(m_iPos > 0);
		    	}	
		    	mi = menu.findItem(R.id.web_browser_forward);
		    	if (mi != null)
		    	{
		    		mi.setVisible(!JoinNet.g_bTablet);
		    		mi.setEnabled(m_iPos < m_HistoryList.size()-1);
		    	}	
		    	mi = menu.findItem(R.id.web_browser_Launch_external);
		    	if (mi != null)
		    	{
		    		mi.setEnabled(m_HistoryList.size() > 0);
		    	}	
		    	mi = menu.findItem(R.id.home_page);
		    	if (mi != null)
		    	{
		    		mi.setEnabled((!m_bGotoControl || (m_strHomePage.length() <= 0)) ? false : true);
		    	}	
			}
		} 
		catch (Exception e)
		{
		    JNLog.ReportException(e, "WebBrowsing::AddContextMenuItems()");
		}
	}	
	
	/**
	 * Returns true in every case, including when not in the main frame or after a reported
	 * exception.
	 */
	public boolean HandleContextItemSelected(MenuItem mi)
	{
		try
		{
			if ((m_WebView != null) && JoinNet.m_JoinNet.IsInMainFrame(m_WebView))
			{
				switch(mi.getItemId())
				{
					case R.id.stop:
	    	    		m_WebView.stopLoading();
	    	    		break;
					case R.id.web_browser_backward:
						OnGoBack();
	    	    		break;
					case R.id.web_browser_forward:
						OnGoForward();
	    	    		break;
					case R.id.home_page:
						m_WebView.stopLoading();
				    	// Loading the home page through the URL box and LocalLoad gives it the
				    	// same broadcast and history path as a typed URL.
				    	if (m_bGotoControl && (m_UrlEdit != null) && (m_strHomePage.length() > 0))
				    	{
				    		m_UrlEdit.setText(m_strHomePage);
				    	    LocalLoad(true);
				    	}	
	    	    		break;
					case R.id.web_browser_Launch_external:
						if (m_WebView != null)
						{
							// Hands the current page to another app through ACTION_VIEW. A failure
							// such as no app to handle it is caught and reported below.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(m_WebView.getUrl()));
							JoinNet.m_JoinNet.startActivity(intent);
						}	
	    	    		break;
				}
			}	
	    } 
	    catch (Exception e)
	    {
	    	JNLog.ReportException(e, "WebBrowsing::HandleContextItemSelected()");
	    }
	    return true;
	}
}
