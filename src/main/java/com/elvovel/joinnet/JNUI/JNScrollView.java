/*
 * Keeps the expanded JNResizeLayout positioned as this ScrollView scrolls, and hides itself when
 * flung horizontally toward its nearer side of TopRelativeLayout. Show sets this view and the
 * Restore view found in JoinNet's activity to opposite visibilities, so bringing back the scroller
 * hides the Restore view and hiding it shows that view.
 */
package com.elvovel.joinnet.JNUI;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JoinNet;

public class JNScrollView extends ScrollView implements GestureDetector.OnGestureListener
{
    GestureDetector m_GestureDetector;

    public JNScrollView(Context context)
    {
        super(context);
        m_GestureDetector = new GestureDetector(getContext(), this);
    }

    public JNScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        m_GestureDetector = new GestureDetector(getContext(), this);
    }

    public JNScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        m_GestureDetector = new GestureDetector(getContext(), this);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        // Each scroll recomputes the expanded pane's rectangle and re-anchors it: the flags pick
        // the parent-edge rule per axis and the offset becomes the margin from that edge. The
        // pane's layout params must be RelativeLayout.LayoutParams or the cast fails.
        if ( JNResizeLayout.m_ExpandLayout != null )
        {
            boolean[] bAlign = new boolean[2];
            Rect r = new Rect();
            JNResizeLayout.m_ExpandLayout.CalcNewLocation(bAlign, r);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) JNResizeLayout.m_ExpandLayout.getLayoutParams();

            if ( bAlign[0] )
            {
                // Clearing the opposite rule with 0 leaves one horizontal edge rule active.
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp.leftMargin = r.left;
            }
            else
            {
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // For this side CalcNewLocation counts the offset from the right edge, so it
                // becomes the right margin.
                lp.rightMargin = r.left;
            }

            if ( bAlign[1] )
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

            // Reapplying the params makes the changed rules and margins take effect.
            JNResizeLayout.m_ExpandLayout.setLayoutParams(lp);
        }
    }

    public void Show(boolean bShow)
    {
        setVisibility( bShow ? VISIBLE : GONE );
        View btRestore = JoinNet.m_JoinNet.findViewById(R.id.Restore);
        if (btRestore != null)
            btRestore.setVisibility( bShow ? GONE : VISIBLE );
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // A handled fling intercepts the gesture, so the scroll contents stop receiving it.
        return m_GestureDetector.onTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        // False leaves the down event to the scroll contents.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        boolean bHandled = false;
        RelativeLayout RootLayout = (RelativeLayout) JoinNet.m_JoinNet.findViewById(R.id.TopRelativeLayout);
        int iRootCx = RootLayout.getWidth();
        int iCx = getWidth();
        int[] iRootTopLeft = new int[2];
        int[] iTopLeft = new int[2];
        RootLayout.getLocationInWindow(iRootTopLeft);
        getLocationInWindow(iTopLeft);
        iTopLeft[0] = iTopLeft[0] - iRootTopLeft[0];
        // True when the view is closer to the root's left side. Example: root 1000, view at 0,
        // width 300: 0 < 700, so a fling from x 200 to 150 hides it.
        boolean bLeft = (iTopLeft[0] < iRootCx - iTopLeft[0] - iCx);
        float x1 = e1.getX();
        float x2 = e2.getX();
        if ( (bLeft && x2 < x1 - 20) || (!bLeft && x2 > x1 + 20) )
        {
            Show(false);
            bHandled = true;
        }
        return bHandled;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event)
    {
        // Taps are never consumed here.
        return false;
    }
}
