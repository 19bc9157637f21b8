/*
 * Lets a pane be enlarged to twice its width and height and shrunk back, triggered by its
 * TileButton child, by fling gestures, and kept in place by JNScrollView while scrolling. At most
 * one pane is expanded at a time: the static m_ExpandLayout holds it, and the static m_DummyLayout
 * is the FrameLayout handed to JNUtil with it on expand and restore. Expand saves the current
 * padding, gets a target rectangle from CalcNewLocation, then draws a thin border and swaps the
 * tile icon; Restore undoes this only for the expanded pane. Every touch first goes through a
 * GestureDetector in onInterceptTouchEvent, so a fling expands or restores, and a tap outside the
 * tile button asks JoinNet to move the pane to the main frame.
 */
package com.elvovel.joinnet.JNUI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JoinNet;

public class JNResizeLayout extends RelativeLayout implements ViewGroup.OnHierarchyChangeListener, GestureDetector.OnGestureListener
{
    /**
     * Padding saved by Expand before it is replaced with a 2-pixel border; Restore puts these
     * values back.
     */
    int m_iPaddingLeft = 0, m_iPaddingRight = 0, m_iPaddingTop = 0, m_iPaddingBottom = 0;
    GestureDetector m_GestureDetector;
    /**
     * Called from onAttachedToWindow with whether JoinNet reports this pane as being in the main
     * frame.
     */
    public OnAttachedToWindow m_AttachedToWindowListener;
    /**
     * When false, onSingleTapUp never moves the pane to the main frame.
     */
    public boolean m_bAllowMoveToMain = true;
    /**
     * Set by InitExpandRestore; onFling does nothing while it is null, and onSingleTapUp uses its
     * bounds to leave taps on the button alone.
     */
    View m_TileButton;


    public interface OnAttachedToWindow
    {
        void onAttachedToWindow(JNResizeLayout layout, boolean bMainFrame);
    }

    public JNResizeLayout(Context context)
    {
        super(context);
        // Registering as hierarchy listener lets onChildViewAdded wire the tile button once it is
        // added; the detector feeds onInterceptTouchEvent.
        setOnHierarchyChangeListener(this);
        m_GestureDetector = new GestureDetector(getContext(), this);
    }

    public JNResizeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOnHierarchyChangeListener(this);
        m_GestureDetector = new GestureDetector(getContext(), this);
    }

    public JNResizeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setOnHierarchyChangeListener(this);
        m_GestureDetector = new GestureDetector(getContext(), this);
    }

    /**
     * Called from onChildViewAdded; the click toggles: the expanded pane restores and drops the
     * dummy, any other pane expands.
     */
    void InitExpandRestore()
    {
        m_TileButton = findViewById(R.id.TileButton);
        if ( m_TileButton != null )
        {
            m_TileButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (m_ExpandLayout == JNResizeLayout.this)
                        m_ExpandLayout.Restore(true);
                    else
                        Expand();
                }
            });
        }
    }

    public void Expand()
    {
        // Restoring the previous pane with false keeps the shared dummy for reuse, so only one
        // pane is expanded.
        if ( m_ExpandLayout != null )
            m_ExpandLayout.Restore(false);

        // Must be saved before setPadding below overwrites it.
        m_iPaddingLeft = getPaddingLeft();
        m_iPaddingRight = getPaddingRight();
        m_iPaddingTop = getPaddingTop();
        m_iPaddingBottom = getPaddingBottom();
        boolean[] bAlign = new boolean[2];
        Rect r = new Rect();
        // Runs before this pane becomes m_ExpandLayout, so CalcNewLocation measures this view
        // rather than the dummy.
        CalcNewLocation(bAlign, r);

        // Created lazily and reused; Restore(true) and ContentChanged drop it.
        if (m_DummyLayout == null)
            m_DummyLayout = new FrameLayout(getContext());
        m_ExpandLayout = this;
        JNUtil.BaloonToTopMost(this, m_DummyLayout,
                bAlign[0], r.left, r.width(),
                bAlign[1], r.top, r.height());

        // Leaves a 2-pixel border on every side except the anchored edge: in portrait the top or
        // bottom, in landscape the left or right; e.g. landscape anchored left gives padding
        // 0,2,2,2. onDraw paints these strips.
        if ( JNUtil.IsPortrait() )
        {
            if (bAlign[1] == true)
                setPadding(2, 0, 2, 2);
            else
                setPadding(2, 2, 2, 0);
        }
        else
        {
            if (bAlign[0] == true)
                setPadding(0, 2, 2, 2);
            else
                setPadding(2, 2, 0, 2);
        }

        // Shows the restore icon for the current orientation and keeps the button above the other
        // children.
        ImageView TileButton = (ImageView) findViewById(R.id.TileButton);
        if (TileButton != null)
        {
            TileButton.setImageResource(JNUtil.IsPortrait() ? R.drawable.tile_restore_p : R.drawable.tile_restore_l);
            TileButton.bringToFront();
        }
    }

    /**
     * Does nothing unless this pane is the expanded one and the dummy exists; bDestroyDummy is
     * false when Expand switches panes.
     */
    public void Restore(boolean bDestroyDummy)
    {
        if ( m_ExpandLayout == this && m_DummyLayout != null )
        {
            m_ExpandLayout = null;
            JNUtil.RestoreBaloonedView(this, m_DummyLayout);
            setPadding(m_iPaddingLeft, m_iPaddingTop, m_iPaddingRight, m_iPaddingBottom);
            ImageView TileButton = (ImageView) findViewById(R.id.TileButton);
            if (TileButton != null)
            {
                TileButton.setImageResource(JNUtil.IsPortrait() ? R.drawable.tile_expand_p : R.drawable.tile_expand_l);
                TileButton.bringToFront();
            }
            if ( bDestroyDummy )
                m_DummyLayout = null;
        }
    }

    /**
     * Writes into the caller's arrays a rectangle, relative to TopRelativeLayout, of twice the
     * measured width and height, plus per axis whether it anchors to the left or top edge. While
     * expanded it measures the dummy instead of this view; JNScrollView calls it on every scroll.
     */
    void CalcNewLocation(boolean[] bAlign, Rect r)
    {
        // Calculate location and set to [r]
        RelativeLayout RootLayout = (RelativeLayout) JoinNet.m_JoinNet.findViewById(R.id.TopRelativeLayout);
        int[] iRootTopLeft = new int[2];
        RootLayout.getLocationInWindow(iRootTopLeft);
        int iRootCx = RootLayout.getWidth();
        int iRootCy = RootLayout.getHeight();

        View vg = ( m_ExpandLayout == this ) ? m_DummyLayout : this;

        int iViewCx = vg.getWidth();
        int iViewCy = vg.getHeight();
        int[] iTopLeft = new int[2];
        vg.getLocationInWindow(iTopLeft);
        iTopLeft[0] = iTopLeft[0] - iRootTopLeft[0];
        iTopLeft[1] = iTopLeft[1] - iRootTopLeft[1];
        // Anchors left when the gap on the left is smaller than the gap on the right. Example:
        // root 1000 wide, pane at x 100, width 200: 100 < 700, so left; 100 + 400 fits, so left
        // stays 100.
        bAlign[0] = (iTopLeft[0] < iRootCx - iTopLeft[0] - iViewCx);
        if (bAlign[0] == true)
        {
            if ( iTopLeft[0] < 0 )
                iTopLeft[0] = 0;
            else
            if ( iTopLeft[0] + iViewCx * 2 > iRootCx )
                iTopLeft[0] = iRootCx - iViewCx * 2;
        }
        else
        {
            // For the right-anchored case the offset is counted from the right edge and later used
            // as a right margin. Example: root 1000, pane at 700, width 200 gives 1000 - 700 - 400
            // = -100, which the clamp raises to 0.
            iTopLeft[0] = iRootCx - iTopLeft[0] - iViewCx * 2;
            if ( iTopLeft[0] + iViewCx * 2 > iRootCx )
                iTopLeft[0] = iRootCx - iViewCx * 2;
            else
            if ( iTopLeft[0] < 0 )
                iTopLeft[0] = 0;
        }
        // The same rule applied vertically against the root height.
        bAlign[1] = (iTopLeft[1] < iRootCy - iTopLeft[1] - iViewCy);
        if (bAlign[1] == true)
        {
            if ( iTopLeft[1] < 0 )
                iTopLeft[1] = 0;
            else
            if ( iTopLeft[1] + iViewCy * 2 > iRootCy )
                iTopLeft[1] = iRootCy - iViewCy * 2;
        }
        else
        {
            iTopLeft[1] = iRootCy - iTopLeft[1] - iViewCy * 2;
            if ( iTopLeft[1] + iViewCy * 2 > iRootCy )
                iTopLeft[1] = iRootCy - iViewCy * 2;
            else
            if ( iTopLeft[1] < 0 )
                iTopLeft[1] = 0;
        }

        // width() and height() are always exactly twice the measured size, whatever clamping moved
        // the offset.
        r.left = iTopLeft[0];
        r.top = iTopLeft[1];
        r.right = iTopLeft[0] + iViewCx * 2;
        r.bottom = iTopLeft[1] + iViewCy * 2;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Checks m_JoinNet for null before asking it, so attaching before it exists reports false.
        boolean bMainFrame = (JoinNet.m_JoinNet != null && JoinNet.m_JoinNet.IsInMainFrame(this));
        if ( m_AttachedToWindowListener != null )
            m_AttachedToWindowListener.onAttachedToWindow(this, bMainFrame);

        // Keeps the tile button drawn above children attached with the pane.
        View TileButton = findViewById(R.id.TileButton);
        if ( TileButton != null )
            TileButton.bringToFront();
    }

    /**
     * After ItemLayout's content is replaced, re-expands the direct child that has the expanded
     * pane's id, stopping at the first JNResizeLayout match. If ItemLayout is missing,
     * m_ExpandLayout is left as it was; if no child matches, no pane stays expanded.
     */
    static public void ContentChanged()
    {
        // Cleared so the Expand below builds a fresh dummy.
        m_DummyLayout = null;
        if ( m_ExpandLayout != null)
        {
            LinearLayout ItemLayout = (LinearLayout) JoinNet.m_JoinNet.findViewById(R.id.ItemLayout);
            if ( ItemLayout != null )
            {
                int iId = m_ExpandLayout.getId();
                // Cleared before Expand so Expand does not try to restore the old pane.
                m_ExpandLayout = null;
                int iItems = ItemLayout.getChildCount();
                for (int iItem = 0; iItem < iItems; iItem++)
                {
                    ViewGroup Frame = (ViewGroup) ItemLayout.getChildAt(iItem);
                    if (Frame != null && Frame instanceof JNResizeLayout && Frame.getId() == iId)
                    {
                        ((JNResizeLayout) Frame).Expand();
                        return;
                    }
                }
            }
        }
    }

    /**
     * The override keeps the listener here without passing it to View, so ordinary clicks never
     * fire it; only onSingleTapUp does, after a move to the main frame.
     */
    View.OnClickListener m_ClickListener;

    @Override
    public void setOnClickListener(OnClickListener l)
    {
        m_ClickListener = l;
    }

    @Override
    public void onChildViewAdded(View parent, View child)
    {
        // Runs for every added child: only the tile button added directly to this layout is wired,
        // but it is always brought forward so new children don't cover it.
        View TileButton = findViewById(R.id.TileButton);
        if ( TileButton != null )
        {
            if ( parent == this && child == TileButton )
                InitExpandRestore();
            TileButton.bringToFront();
            bringChildToFront(TileButton);
        }
    }

    @Override
    public void onChildViewRemoved(View parent, View child)
    {
    }

    public boolean IsExpanded()
    {
        return m_ExpandLayout == this;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // While expanded, fills each non-zero padding strip with a solid colour, drawing the
        // border that Expand set up.
        if (IsExpanded())
        {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff385d8a);
            int iCx = getWidth();
            int iCy = getHeight();
            int iPadding;
            if ((iPadding = getPaddingLeft()) > 0)
                canvas.drawRect(0, 0, iPadding, iCy, paint);
            if ((iPadding = getPaddingRight()) > 0)
                canvas.drawRect(iCx - iPadding, 0, iCx, iCy, paint);
            if ((iPadding = getPaddingTop()) > 0)
                canvas.drawRect(0, 0, iCx, iPadding, paint);
            if ((iPadding = getPaddingBottom()) > 0)
                canvas.drawRect(0, iCy - iPadding, iCx, iCy, paint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // When onFling or onSingleTapUp reports the gesture handled, this layout intercepts it and
        // the children stop receiving it.
        return m_GestureDetector.onTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        // False leaves the down event to the children.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        boolean bHandled = false;
        // Only panes outside the main frame that have a tile button react to flings.
        if ( !JoinNet.m_JoinNet.IsInMainFrame(this) && m_TileButton != null )
        {
            // Non-Main Pane
            RelativeLayout RootLayout = (RelativeLayout) JoinNet.m_JoinNet.findViewById(R.id.TopRelativeLayout);
            // While expanded, the dummy's parent is measured instead of this pane's current
            // parent.
            View parent = (View) ( IsExpanded() && m_DummyLayout != null ? (View)m_DummyLayout.getParent() : (View) getParent() );
            int iRootCx = RootLayout.getWidth();
            int iRootCy = RootLayout.getHeight();
            int iParentCy = Math.min(parent.getHeight(), iRootCy);
            int[] iRootTopLeft = new int[2];
            int[] iTopLeft = new int[2];
            RootLayout.getLocationInWindow(iRootTopLeft);
            parent.getLocationInWindow(iTopLeft);
            iTopLeft[0] = iTopLeft[0] - iRootTopLeft[0];
            iTopLeft[1] = iTopLeft[1] - iRootTopLeft[1];
            boolean bLeft = false, bTop = false, bRight = false, bBottom = false;
            // A parent taller than four fifths of the root is treated as a side column. Example:
            // root 1000, parent 900: 4500 > 4000, so the side is left or right by which half holds
            // its left edge.
            if ( iParentCy * 5 > iRootCy * 4 ) // Left, Right
            {
                if (iTopLeft[0] < (iRootCx / 2))
                    bLeft = true;
                else
                    bRight = true;
            }
            else // Top, Bottom
            {
                if (iTopLeft[1] < (iRootCy / 2))
                    bTop = true;
                else
                    bBottom = true;
            }
            float x1 = e1.getX();
            float x2 = e2.getX();
            float y1 = e1.getY();
            float y2 = e2.getY();
            // Expanded: a fling of over 20 pixels toward the pane's edge restores it; otherwise a
            // fling away from that edge expands it. Any fling in this branch counts as handled,
            // even a shorter one.
            if (IsExpanded())
            {
                if ((bLeft && x2 < x1 - 20) || (bRight && x2 > x1 + 20))
                {
                    Restore(true);
                }
                else
                if ( (bTop && y2 < y1 - 20) || (bBottom && y2 > y1 + 20) )
                {
                    Restore(true);
                }
                bHandled = true;
            }
            else
            {
                if ((bLeft && x2 > x1 + 20) || (bRight && x2 < x1 - 20))
                {
                    Expand();
                }
                else
                if ( (bTop && y2 > y1 + 20) || (bBottom && y2 < y1 - 20) )
                {
                    Expand();
                }
                bHandled = true;
            }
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
        // False leaves scrolling to the children.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event)
    {
        boolean bHandled = false;
        if ( m_bAllowMoveToMain )
        {
            if ( !JoinNet.m_JoinNet.IsInMainFrame(this) )
            {
                if ( m_TileButton != null )
                {
                    float x = event.getX();
                    float y = event.getY();
                    // Taps inside the tile button's bounds are left to the button's own click
                    // listener.
                    if ( x >= m_TileButton.getLeft() && x <= m_TileButton.getRight() &&
                            y >= m_TileButton.getTop() && y <= m_TileButton.getBottom() )
                        return bHandled;
                }
                // Expanded panes ignore taps; others move to the main frame and then notify the
                // stored click listener.
                if (!IsExpanded())
                {
                    JoinNet.m_JoinNet.MoveToMain(this);
                    if (m_ClickListener != null && m_ClickListener != this)
                        m_ClickListener.onClick(this);
                    bHandled = true;
                }
            }
        }

        return bHandled;
    }

    /**
     * Shared by all instances and read by JNScrollView; null when no pane is expanded.
     */
    static public JNResizeLayout m_ExpandLayout = null;
    /**
     * Shared dummy made by Expand and passed to JNUtil with the expanded pane.
     */
    static FrameLayout m_DummyLayout = null;
}
