/*
 * Shows the chat transcript as colored text and keeps the newest line in view. AppendMsg adds a
 * colored span and scrolls to the last line. onSizeChanged keeps the view pinned to the bottom if
 * the user was there, and otherwise clamps the current scroll. The nested movement method allows
 * touch scrolling only when enabled. On finger-up it records whether the last line is fully
 * visible, and that flag drives the pinning on resize.
 */
package com.elvovel.joinnet;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class TextChatMessageView extends TextView
{
	public TextChatMessageView(Context context) {
		super(context);
	}

	public TextChatMessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextChatMessageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
		
	/**
	 * Set true by every append and recomputed when a touch ends; read on resize.
	 */
	boolean m_bLastLineVisible = true;
	TextScroll m_Scroll = new TextScroll();

	/**
	 * True only when the whole line lies between scroll top and scroll top plus the height minus
	 * padding.
	 */
	boolean IsLineVisible(int iLine)
	{
		Layout layout = getLayout();
		int iPadding = getTotalPaddingTop() + getTotalPaddingBottom();
		int iContentHeight = getHeight() - iPadding;
		int iScrollTop = getScrollY();
		int iScrollBottom = iScrollTop + iContentHeight;
		
		int iLineTop = layout.getLineTop(iLine);
		int iLineBottom =layout.getLineBottom(iLine);
		
		return iLineTop>=iScrollTop && iLineBottom<=iScrollBottom;
	}
	
	/**
	 * Example: with content height 100, scroll 100 and the line at 240 to 260, the bottom 260 is
	 * past 200, so the view scrolls to 160. A line that is already visible keeps the current
	 * scroll, and any result is clamped to the last line's bottom minus the height.
	 */
	void EnsureMessageVisible(int iLine)
	{
		Layout layout = getLayout();
		if (layout == null)
			return;
		int iPadding = getTotalPaddingTop() + getTotalPaddingBottom();
		int iContentHeight = getHeight() - iPadding;
		int iScrollTop = getScrollY();
		int iScrollBottom = iScrollTop + iContentHeight;

		int iLineTop = layout.getLineTop(iLine);
		int iLineBottom =layout.getLineBottom(iLine);
		int iLastLine = getLineCount() - 1;
		
		if (iLineBottom > iScrollBottom)
			iLineTop = Math.max(iLineBottom - iContentHeight, 0);
		else
		{
			if (iLineTop >= iScrollTop)
				iLineTop = iScrollTop;
			int iLastLineBottom = layout.getLineBottom(iLastLine);
			int iMaxScroll = Math.max(iLastLineBottom - iContentHeight, 0);
			if (iLineTop > iMaxScroll)
				iLineTop = iMaxScroll;
		}
		scrollTo(0, iLineTop);
	}
	
	void AppendMsg(String strMsg, int crText)
	{
		m_bLastLineVisible = true;
		int iStart = length();
		// append leaves the text as an editable buffer, so the Spannable cast holds.
		append(strMsg);
		int iEnd = length();
		Spannable sp = (Spannable) getText();
		// EXCLUSIVE_EXCLUSIVE stops text appended later from taking on this color.
		sp.setSpan(new ForegroundColorSpan(crText), 
				iStart, iEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		EnsureMessageVisible(getLineCount()-1);
	}
	
	/**
	 * The movement method is set only once, so later calls just toggle the same TextScroll.
	 */
	public void EnableScroll(boolean bEnable)
	{
		m_Scroll.m_bEnable = bEnable;
		
		if (getMovementMethod() == null)
			setMovementMethod(m_Scroll);						// default is null
	}
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
    	super.onSizeChanged(w, h, oldw, oldh);
		int iLines = getLineCount();
		if (iLines > 0)
		{
			Layout layout = getLayout();
			int iPadding = getTotalPaddingTop() + getTotalPaddingBottom();
			// Uses the new height h. Example: last line bottom 500 and h 200 with no padding gives
			// a maximum scroll of 300.
			int iContentHeight = h - iPadding;
			int iLastLineBottom = layout.getLineBottom(iLines-1);
			int iMaxScroll = Math.max(iLastLineBottom - iContentHeight, 0);
			scrollTo(0, m_bLastLineVisible ? iMaxScroll : Math.min(iMaxScroll, getScrollY()));
		}
    }

	/**
	 * When disabled, touches are neither consumed nor passed to the scrolling logic.
	 */
	class TextScroll extends ScrollingMovementMethod
	{
		boolean m_bEnable = false;
	    boolean m_bScrolling = false;
	    
	    @Override
	    public boolean onTouchEvent(TextView widget, Spannable text, MotionEvent event)
	    {
			boolean bConsumed = false;
	        if (m_bEnable)
	        {
	        	if (event.getAction() == MotionEvent.ACTION_DOWN)
	        	{
	        		m_bScrolling = true;
	        	}
	            else if (event.getAction() == MotionEvent.ACTION_UP)
	            {
	        		m_bScrolling = false;
	            	int iLastLine = TextChatMessageView.this.getLineCount() - 1;
	            	if (iLastLine >= 0)
	            	{
	                	m_bLastLineVisible = TextChatMessageView.this.IsLineVisible(iLastLine);
	            	}
	            }
	        	bConsumed = super.onTouchEvent(widget, text, event);
	        }
	        return bConsumed;
	    }
	}
}
