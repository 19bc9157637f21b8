/*
 * A WebView tied to a WebBrowsing by Init, which installs clients and settings. While the layout
 * is outside the main frame, it swallows touches and turns each release into a click on the
 * layout.
 */
package com.elvovel.joinnet.WebBrowsing;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.elvovel.joinnet.JoinNet;

public class JNWebView extends WebView
{
	WebBrowsing	m_WebBrowsing;
	
	public JNWebView(Context context)
	{
		super(context);
	}

	public JNWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public JNWebView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void Init(WebBrowsing webBrowsing)
	{
		// The chrome client is set only on API 16 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)		// SDK Version 16 (Jelly Bean)
		{
			this.setWebChromeClient(new WebChromeClient());
		}
		
		// JNWebClient is an inner class of WebBrowsing, so it needs that instance to be created.
		this.setWebViewClient(webBrowsing.new JNWebClient());
		WebSettings ws = this.getSettings(); 
		if (ws != null)
		{
			ws.setBuiltInZoomControls(true);
			ws.setJavaScriptEnabled(true);
			ws.setPluginState(WebSettings.PluginState.ON);
			ws.setRenderPriority(WebSettings.RenderPriority.LOW);
		}
		// Until Init has run, onTouchEvent hands every event to the WebView.
		m_WebBrowsing = webBrowsing;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean bRet;
		
		if ((m_WebBrowsing != null) && (m_WebBrowsing.m_Layout != null) && !JoinNet.m_JoinNet.IsInMainFrame(m_WebBrowsing.m_Layout))		// not in the main frame: a tap only clicks the layout
		{
	    	// Consuming the whole gesture keeps the page from scrolling or zooming.
	    	bRet = true;
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
	    		m_WebBrowsing.m_Layout.performClick();
			}
		}
		else
		{
			bRet = super.onTouchEvent(event);
		}
		return bRet;
	}
}
