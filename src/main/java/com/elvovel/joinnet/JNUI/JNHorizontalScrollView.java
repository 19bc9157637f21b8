/*
 * Provides a horizontal scroll strip with two extra behaviours. On every scroll it asks the shared
 * JNResizeLayout.m_ExpandLayout for a new location. It then rewrites that view's RelativeLayout
 * alignment rules and margins. It also feeds intercepted touches to a GestureDetector, so a
 * vertical fling toward the nearer edge of the root layout hides the strip. Show switches between
 * the strip and the Restore button in the JoinNet activity, keeping one of them visible.
 */
package com.elvovel.joinnet.JNUI;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JoinNet;

public class JNHorizontalScrollView extends HorizontalScrollView implements GestureDetector.OnGestureListener
{
	/**
	 * Created in every constructor. It sees touches only through onInterceptTouchEvent.
	 */
	GestureDetector	m_GestureDetector;

	public JNHorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// Creat gesture detector
		//
		m_GestureDetector = new GestureDetector(this.getContext(), this);
	}

	public JNHorizontalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Creat gesture detector
		//
		m_GestureDetector = new GestureDetector(this.getContext(), this);
	}

	public JNHorizontalScrollView(Context context)
	{
		super(context);

		// Creat gesture detector
		//
		m_GestureDetector = new GestureDetector(this.getContext(), this);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		// Run original process
		//
		super.onScrollChanged(l, t, oldl, oldt);

		// Calculate new ExpandLayout position
		//
		if(JNResizeLayout.m_ExpandLayout != null)
		{
			// Init alignment flags
			//
			boolean[]	bAlign = new boolean[2];
			// Filled by CalcNewLocation. bAlign[0] picks left or right alignment, bAlign[1] picks
			// top or bottom, and r.left and r.top become the margins on the chosen sides.
			Rect		r = new Rect();

			// Detect position and size
			//
			JNResizeLayout.m_ExpandLayout.CalcNewLocation(bAlign, r);

			// Replace original params
			//
			RelativeLayout.LayoutParams	lp = (RelativeLayout.LayoutParams)JNResizeLayout.m_ExpandLayout.getLayoutParams();

			if(bAlign[0])
			{
				// Clearing the opposite rule with 0 is needed, because a view aligned to both
				// parent edges would be stretched between them.
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lp.leftMargin = r.left;
			}
			else
			{
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp.rightMargin = r.left;
			}

			if(bAlign[1])
			{
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lp.topMargin = r.top;
			}
			else
			{
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lp.bottomMargin = r.top;
			}

			// Set to Expand Layout
			//
			JNResizeLayout.m_ExpandLayout.setLayoutParams(lp);				
		}
	}

	public void Show(boolean bShow)
	{
		// Set self visible
		//
		this.setVisibility(bShow ? View.VISIBLE : View.GONE);

		// Get restore button
		//
		View	btRestore = JoinNet.m_JoinNet.findViewById(R.id.Restore);

		// If found, reverse visible
		//
		if(btRestore != null)
		{
			// Restore is shown exactly when the strip is hidden.
			btRestore.setVisibility(!bShow ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// A fling that onFling accepts steals the gesture from the children. Other events fall
		// through to the normal scroll view interception.
		return m_GestureDetector.onTouchEvent(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		// Returning false does not intercept the down event, but the detector still tracks it so a
		// later fling can be recognised.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY)
	{
		// Get parent width and height
		//
		RelativeLayout	RootLayout = (RelativeLayout)JoinNet.m_JoinNet.findViewById(R.id.TopRelativeLayout);
		int			iRootCy = RootLayout.getHeight();

		// Get self with, height
		//
		int	iCy = this.getHeight();

		// Get points of this view
		//
		int[]			iRootTopLeft = new int[2];
		int[]			iTopLeft = new int[2];

		RootLayout.getLocationInWindow(iRootTopLeft);
		this.getLocationInWindow(iTopLeft);

		// Converts the strip's window y into a y relative to the root layout.
		iTopLeft[1] -= iRootTopLeft[1];

		float	y1 = e1.getY();
		float	y2 = e2.getY();

		// Detect is top or bottom
		//
		boolean	bTop = iTopLeft[1] < (iRootCy - iTopLeft[1] - iCy);

		// The fling must travel more than 20 px toward that edge: upward for a top strip, downward
		// for a bottom one.
		if((bTop == true && y2 < y1 - 20) || (bTop == false && y2 > y1 + 20))
		{
			Show(false);
			return true;
		}

		// Any other fling is not intercepted, so the scroll view handles it normally.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}
}
