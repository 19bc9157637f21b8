/*
 * Tracks a smoothed velocity from a stream of touch points, then runs a Scroller fling from the
 * last point with that velocity. A timer calls the caller's Runnable at a fixed period during the
 * fling. Feed points through UpdateMotionEvent, call Start, and poll GetXY and IsFinished from the
 * Runnable. End stops the fling and resets the point count for the next gesture.
 */
package com.elvovel.joinnet;

import android.graphics.PointF;
import android.widget.Scroller;

import com.elvovel.joinnet.JNUI.JNTimer;

public class Fling
{
	protected JNTimer				m_Timer;
	protected Scroller			m_Scroller;
	
	protected int						m_iPoints = 0;
	
	protected	long				m_lLastTime;
	protected	float				m_fLastX, m_fLastY;
	protected float				m_fVelocityX, m_fVelocityY;
	
	public boolean UpdateMotionEvent(float fX, float fY, long lTime)
	{
		if (m_iPoints == 0)
		{
			m_fVelocityX = 0;
			m_fVelocityY = 0;
		}
		else
		{
			int				iTimeDiff;
			
			// A sample with the same timestamp as the previous one is ignored entirely, which also
			// avoids a division by zero.
			iTimeDiff = (int)(lTime - m_lLastTime);
			if (iTimeDiff == 0)
				return true;
			else
			{
				float				fVelocityX, fVelocityY;
				
				fVelocityX = (fX - m_fLastX) * 1000 / iTimeDiff;
				fVelocityY = (fY - m_fLastY) * 1000 / iTimeDiff;
				
				if (m_iPoints == 1)
				{
					m_fVelocityX = fVelocityX;
					m_fVelocityY = fVelocityY;
				}
				else
				{
					// Blends the new velocity with the old one, giving the new sample more weight
					// the longer the gap. With a gap of 10 ms, a new value of 500 px/s and an old
					// value of 200, the result is (20*500 + 10*200)/30 = 400.
					m_fVelocityX = ((iTimeDiff + 10) * fVelocityX + m_fVelocityX * 10) / (iTimeDiff + 20);
					m_fVelocityY = ((iTimeDiff + 10) * fVelocityY + m_fVelocityY * 10) / (iTimeDiff + 20);
				}
				
				// Velocities under 1 px/s on both axes are zeroed, so a near-stationary release
				// does not fling.
				if ( (Math.abs(m_fVelocityX) < 1) && (Math.abs(m_fVelocityY) < 1) )
				{
					m_fVelocityX = 0;
					m_fVelocityY = 0;
				}
			}
		}
		
		m_fLastX = fX;
		m_fLastY = fY;
		m_lLastTime = lTime;
		m_iPoints++;
		
		return true;
	}
	
	/**
	 * Does nothing unless at least one point was recorded. End is called first, which stops any
	 * running fling and timer and resets the point count, so the next gesture starts fresh. The
	 * bounds are widened outward to whole pixels.
	 */
	public void Start(float fMinX, float fMaxX, float fMinY, float fMaxY, Runnable Run, long lPeriodMs)
	{
		if (m_iPoints != 0)
		{
			End();
			
			if (m_Scroller == null)
				m_Scroller = new Scroller(JoinNet.m_JoinNet);
			
			m_Scroller.fling((int)Math.ceil(m_fLastX), (int)Math.ceil(m_fLastY), (int)Math.floor(m_fVelocityX), (int)Math.floor(m_fVelocityY),
											 (int)Math.floor(fMinX), (int)Math.ceil(fMaxX), (int)Math.floor(fMinY), (int)Math.ceil(fMaxY));
			
			m_Timer = new JNTimer(Run, lPeriodMs, lPeriodMs);
		}
	}
	
	public boolean GetXY(PointF pf)
	{
		if (m_Scroller == null)
			return false;
		else
		{
			// computeScrollOffset advances the scroller to the current time before the position is
			// read.
			m_Scroller.computeScrollOffset();
			pf.x = m_Scroller.getCurrX();
			pf.y = m_Scroller.getCurrY();
		}
		return true;
	}
	
	public boolean IsFinished()
	{
		if (m_Scroller == null)
			return true;
		else
			return m_Scroller.isFinished();
	}
	
	public void End()
	{
		if (m_Scroller != null)
			m_Scroller.forceFinished(true);
		
		if (m_Timer != null)
		{
			m_Timer.Delete();
			m_Timer = null;
		}
		
		m_iPoints = 0;
	}
}
