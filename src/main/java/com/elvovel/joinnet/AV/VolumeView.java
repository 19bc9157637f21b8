/*
 * Draws a volume level meter and rate-limits its updates. UpdateVolume keeps the peak value over
 * all calls it receives. At most once per 200 ms, after an initial 500 ms, it publishes that peak
 * to m_ulDispVolume and requests a redraw. onDraw scales the published value against 1600 along
 * the view's longer axis. It fills green up to half of that axis, yellow up to four fifths and red
 * beyond. A wide view grows from the left edge and a tall view grows from the bottom.
 */
package com.elvovel.joinnet.AV;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.elvovel.joinnet.MultipleQuestioners;

public class VolumeView extends View
{
	
	/**
	 * Marks this meter as showing captured audio, which the first check in onDraw uses to hide it.
	 */
	public boolean m_bCapture;
	
	/**
	 * Running peak since the last publication; UpdateVolume resets it to 0 each time it publishes.
	 */
	public int		m_dwMaxVolume = 0;
	/**
	 * Value onDraw actually renders; 1600 or more fills the whole meter.
	 */
	public int		m_ulDispVolume = 0;

	/**
	 * Set when the view is constructed, so the first publication waits at least half a second.
	 */
	protected long	m_lNextDrawTime = SystemClock.elapsedRealtime() + 500;
	
	public VolumeView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public VolumeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public VolumeView(Context context)
	{
		super(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Capture volume is drawn only while sending and not muted
		//
		if(m_bCapture == true && (MultipleQuestioners.IsSender(-1) == false || CaptureAudioThread.g_bMute == true))
		{
			return;
		}
		
		// Caculate space
		//
		int		iWidth = this.getWidth();
		int		iHeight = this.getHeight();
		
		// Can't draw volume
		//
		if(iWidth <= 0 || iHeight <= 0)
		{
			return;
		}
		
		// Wide or square views use the horizontal layout; taller views use the vertical one.
		if(iWidth >= iHeight)
		{
			// the max is 1600
			//
			int	iDisp = m_ulDispVolume * iWidth / 1600;
			
			if(iDisp > iWidth)
			{
				iDisp = iWidth;
			}
			
			// Draw first block
			//
			Rect	rcBlock = new Rect(0, 0, 0, iHeight);
			
			rcBlock.right += Math.min(iWidth / 2, iDisp);
			// With right <= left nothing is lit, and the later blocks would be empty too, so
			// drawing stops here.
			if(rcBlock.isEmpty() == true)
			{
				return;
			}
			
			// set to green
			//
			Paint	paint = new Paint();
			
			paint.setColor(0xff00ff00);
			canvas.drawRect(rcBlock, paint);
			
			// Draw second block
			//
			rcBlock.left = rcBlock.right;
			// Continuing the example, yellow runs from 200 to min(320, 300) = 300; the red block
			// then spans 300 to 300, is empty, and returns.
			rcBlock.right = Math.min(iWidth * 4 / 5, iDisp);
			if(rcBlock.isEmpty() == true)
			{
				return;
			}
			
			// set to yellow
			//
			paint.setColor(0xffffff00);
			canvas.drawRect(rcBlock, paint);
			
			// Draw last block
			//
			rcBlock.left = rcBlock.right;
			rcBlock.right = Math.min(iWidth, iDisp);
			if(rcBlock.isEmpty() == true)
			{
				return;
			}
			
			// set to red
			//
			paint.setColor(0xffff0000);
			canvas.drawRect(rcBlock, paint);
		}			
		else
		{
			// the max is 1600
			//
			int	iDisp = m_ulDispVolume * iHeight / 1600;
			
			if(iDisp > iHeight)
			{
				iDisp = iHeight;
			}
			
			// Draw first block
			//
			Rect	rcBlock = new Rect(0, iHeight, iWidth, iHeight);
			
			// Tall views fill upward: with height 500 and iDisp 450, green spans 250..500, yellow
			// 100..250 and red 50..100.
			rcBlock.top -= Math.min(iHeight / 2, iDisp);
			if(rcBlock.isEmpty() == true)
			{
				return;
			}
			
			// set to green
			//
			Paint	paint = new Paint();
			
			paint.setColor(0xff00ff00);
			canvas.drawRect(rcBlock, paint);
			
			// Draw second block
			//
			rcBlock.bottom = rcBlock.top;
			rcBlock.top = iHeight - Math.min(iHeight * 4 / 5, iDisp);
			if(rcBlock.isEmpty() == true)
			{
				return;
			}
			
			// set to yellow
			//
			paint.setColor(0xffffff00);
			canvas.drawRect(rcBlock, paint);
			
			// Draw last block
			//
			rcBlock.bottom = rcBlock.top;
			rcBlock.top = iHeight - Math.min(iHeight, iDisp);
			if(rcBlock.isEmpty() == true)
			{
				return;
			}
			
			// set to red
			//
			paint.setColor(0xffff0000);
			canvas.drawRect(rcBlock, paint);
		}
	}
	
	public void UpdateVolume(int dwVolume)
	{
		// Only the largest value since the last publication survives, so short peaks are not lost
		// between redraws.
		m_dwMaxVolume = Math.max(dwVolume, m_dwMaxVolume);
		
		long	lTime = SystemClock.elapsedRealtime();
		
		// Each call before the deadline only updates the peak.
		if(lTime > m_lNextDrawTime)
		{
			// postInvalidate may be called off the UI thread. While the view is hidden, no redraw
			// is requested, but the publish and reset below still run.
			if(VolumeView.this.getVisibility() == View.VISIBLE)
			{
				VolumeView.this.postInvalidate();
			}

			m_lNextDrawTime = lTime + 200;
			m_ulDispVolume = m_dwMaxVolume;
			m_dwMaxVolume = 0;
		}
	}
}
