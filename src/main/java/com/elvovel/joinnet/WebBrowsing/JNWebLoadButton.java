/*
 * An image button that plays a decoded animation while a page is loading and starts or stops
 * loading when tapped. The loading flag and decoded movie are static, so every instance shares
 * them. Find looks the button up in a WebBrowsing layout, links it back to that object and
 * restarts the animation if loading is already on. Loading sets the flag and the start time, and
 * onDraw keeps repainting itself for as long as the flag stays true.
 */
package com.elvovel.joinnet.WebBrowsing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.fregment.JNView;

import java.io.InputStream;

public class JNWebLoadButton extends ImageButton
{
	/**
	 * Static, so the state outlives any single button; Find relies on it to resume the animation
	 * on a newly found instance.
	 */
	static boolean m_bLoading = false;
	/**
	 * Decoded once from the raw resource and shared by all instances; each constructor decodes
	 * only while it is still null.
	 */
	static Movie	m_Movie;
	long	m_lMovieStartTime = 0;
	WebBrowsing	m_WebBrowsing;

	public JNWebLoadButton(Context context)
	{
		super(context);
		if (m_Movie == null)
		{
			InputStream is = getContext().getResources().openRawResource(R.drawable.loading_transparent);
			m_Movie = Movie.decodeStream(is);
		}
	}

	public JNWebLoadButton(Context context, AttributeSet attrs)
	{
	    super(context, attrs);
		if (m_Movie == null)
		{
			InputStream is = getContext().getResources().openRawResource(R.drawable.loading_transparent);
			m_Movie = Movie.decodeStream(is);
		}
	}

	public JNWebLoadButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		if (m_Movie == null)
		{
			InputStream is = getContext().getResources().openRawResource(R.drawable.loading_transparent);
			m_Movie = Movie.decodeStream(is);
		}
	}

	static public JNWebLoadButton Find(WebBrowsing webBrowsing)
	{
		JNWebLoadButton LoadButton = (JNWebLoadButton) webBrowsing.m_Layout.findViewById(R.id.WebLoadButton);
		if (LoadButton == null)
		{
			LoadButton = null;
		}
		else
		{
			LoadButton.m_WebBrowsing = webBrowsing;
			if (m_bLoading)
			{
				LoadButton.Loading(m_bLoading);
			}
		}
		return LoadButton;
	}

	public void Loading(boolean bInProgress)
	{
		m_bLoading = bInProgress;
		if (m_bLoading)
		{
			// Resetting the start time makes the animation begin from its first frame.
			m_lMovieStartTime = android.os.SystemClock.uptimeMillis();
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
    	if (event.getAction() == MotionEvent.ACTION_UP)
    	{
    		if (m_WebBrowsing != null)
    		{
    			// Passes true when idle and false while loading; the flag itself changes only
    			// through Loading.
    			boolean bStop = !m_bLoading ? true:false;
    			
    			m_WebBrowsing.LocalLoad(bStop);
    		}
    	}
    	return super.onTouchEvent(event);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		int nRelTime = 0;
		
		if (m_bLoading)
		{
			long lTime = android.os.SystemClock.uptimeMillis();
			
			int nDuration = m_Movie != null ? m_Movie.duration() : 0;
			if (nDuration == 0)
				nDuration = 1000;
	
			// Wraps elapsed time into one cycle, e.g. duration 800 and 1900 ms elapsed gives 300;
			// the 1000 fallback avoids a modulo by zero.
			nRelTime = (int)((lTime - m_lMovieStartTime) % nDuration);
		}

		if (m_Movie != null)
		{
			m_Movie.setTime(nRelTime);
			// Centred in the button, raised by 2 pixels.
			m_Movie.draw(canvas, (this.getWidth() - m_Movie.width()) / 2, (this.getHeight() - m_Movie.height()) / 2 - 2);
		}

		if (m_bLoading)
		{
			// Schedules the next frame about 25 ms later until Loading(false) stops the loop.
			this.postInvalidateDelayed(25);
		}
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		JNView.SetLayerType((View) getParent(), View.LAYER_TYPE_SOFTWARE, null);		// Layer mode로 그런다..
	}
}
