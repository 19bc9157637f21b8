/*
 * Shows m_Bitmap in a view that can be panned and pinch-zoomed, and draws a shared cursor image on
 * top at m_ptDstCursor. The view's position is held in two values: m_ptScrl, the bitmap coordinate
 * shown at the view's top-left corner, and m_fZoom, the number of view pixels per bitmap pixel. A
 * one-finger drag adds finger movement to m_ptScrl through UpdateScroll, and lifting the finger
 * hands off to a Fling whose timer ticks keep calling UpdateScroll. During a two-finger pinch,
 * only finger distances are recorded: onDraw previews the zoom through CalcZoomScrl, and
 * EndZooming commits it to m_fZoom. The optional listener is told the scroll and zoom after each
 * change.
 */
package com.elvovel.joinnet.dt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.Fling;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.Size;
import com.elvovel.joinnet.JoinNet;
import com.elvovel.joinnet.fregment.JNView;

import java.util.TimerTask;

public class DtView extends JNView {
    public DtWnd m_DtWnd;
    public Bitmap m_Bitmap;

    /**
     * Cursor position in bitmap coordinates; (-1,-1) hides it, and onDraw draws it only inside
     * m_DtWnd.m_szDst.
     */
    Point m_ptDstCursor = new Point(-1,-1);
    /**
     * Static, so every DtView shares one decoded image; SetCursorPosition loads it the first time
     * it is needed.
     */
    static Bitmap m_DstCursorBmp;

    /**
     * DISABLED passes touches to the base class; ZOOM makes onDraw preview the pinch instead of
     * using the committed m_fZoom and m_ptScrl.
     */
    protected enum TouchAction { DISABLED, NONE, SCROLL, ZOOM };
    public TouchAction m_TouchAction = TouchAction.NONE;

    PointF m_ptScrl = new PointF(0,0);
    float  m_fZoom = 1.0f;

    /**
     * Called from UpdateScroll and EndZooming with the committed values, and from onDraw with
     * preview values on each frame of a pinch.
     */
    public interface FlingChangeListener {
        void onFlingChange(PointF ptScrl, float fZoom);
    };
    FlingChangeListener m_FlingChangeListener;
    public void SetOnFlingChangeListener(FlingChangeListener lis) { m_FlingChangeListener = lis; }

    public DtView(Context context) {
        super(context);
    }
    public DtView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public DtView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Plain assignment copies references, so this view and other end up sharing the same PointF
     * and Point objects, and the clamping below also moves other's scroll. Example: a view 800
     * wide at zoom 2 shows 400 bitmap pixels; with an image 1000 wide and x at 700, 700+400 >
     * 1000, so x becomes 600. If the image is narrower than the visible span, the result is
     * negative and is set to 0.
     */
    public void Copy(DtView other)
    {
        if (other == null) return;
        m_Bitmap = other.m_Bitmap;
        m_ptScrl = other.m_ptScrl;
        m_fZoom = other.m_fZoom;
        m_ptDstCursor = other.m_ptDstCursor;
        if (m_Bitmap != null) {
            Size szView = new Size(getWidth(), getHeight());
            Size szImage = new Size(m_Bitmap.getWidth(), m_Bitmap.getHeight());
            if (m_ptScrl.x + szView.cx / m_fZoom > szImage.cx) {
                m_ptScrl.x = szImage.cx - szView.cx / m_fZoom;
                if (m_ptScrl.x < 0) m_ptScrl.x = 0;
            }
            if (m_ptScrl.y + szView.cy / m_fZoom > szImage.cy) {
                m_ptScrl.y = szImage.cy - szView.cy / m_fZoom;
                if (m_ptScrl.y < 0) m_ptScrl.y = 0;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        // Returns before drawing anything when the window's m_dwRecvPriority is 12 or more.
        if (m_DtWnd != null && m_DtWnd.m_dwRecvPriority >= 12) return;

        PointF ptScrl = new PointF();
        Size szView = new Size(getWidth(), getHeight());
        float fZoom;

        // A pinch in progress is drawn from the current finger distance without changing m_fZoom
        // or m_ptScrl, so an interrupted pinch leaves nothing half-applied.
        if( m_TouchAction == TouchAction.ZOOM )
        {
            fZoom = CalcZoomScrl(ptScrl);
        } else
            {
                fZoom = m_fZoom;
                ptScrl.x = m_ptScrl.x;
                ptScrl.y = m_ptScrl.y;
            }

        // Outside the main frame the whole bitmap is drawn at a quarter of the zoom, and
        // onTouchEvent turns taps into clicks instead.
        if( JoinNet.m_JoinNet == null || JoinNet.m_JoinNet.IsInMainFrame(this) == false )
            fZoom /= 4;

        // The visible span measured in bitmap pixels, which is what the scroll is clamped against.
        float fViewWidth = szView.cx / fZoom;
        float fViewHeight = szView.cy / fZoom;

        synchronized(this) {
            if (m_Bitmap == null) return;
            int iWidth = m_Bitmap.getWidth();
            int iHeight = m_Bitmap.getHeight();

            // The right and bottom edges are clamped before the left and top edges, so a bitmap
            // smaller than the view ends at 0, pinned to the top-left.
            if( (ptScrl.x + fViewWidth) > iWidth ) {
                ptScrl.x = iWidth - fViewWidth;
            }
            if( ptScrl.x < 0 )
                ptScrl.x = 0;
            if( (ptScrl.y + fViewHeight) > iHeight)	{
                ptScrl.y = iHeight - fViewHeight;
            }
            if( ptScrl.y < 0 )
                ptScrl.y = 0;

            // Flip the bitmap vertically, then apply scroll offset and zoom
            Matrix m = new Matrix();

            m.preScale(1.0f, -1.0f, 0, iHeight/2.0f);
            // The flip is done in bitmap space first, so the translation uses bitmap units and the
            // final scale converts everything to view pixels.
            m.postTranslate(-ptScrl.x, -ptScrl.y);
            m.postScale(fZoom, fZoom);

            // Filtering is used only when the bitmap is shrunk; at 1:1 or larger a null Paint
            // draws unfiltered pixels.
            Paint paint = fZoom < 1.0f ? new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG) : null;

            canvas.drawBitmap(m_Bitmap, m, paint);


            // This reads m_DtWnd.m_szDst directly. The cursor image is centred on the point: with
            // the cursor at (100,50), scroll (40,20) and zoom 2, its centre lands at (120,60).
            if( m_ptDstCursor.x >= 0 && m_ptDstCursor.y >= 0 && m_ptDstCursor.x < m_DtWnd.m_szDst.cx && m_ptDstCursor.y < m_DtWnd.m_szDst.cy ) {
                if( m_DstCursorBmp != null ) {
                    m.reset();
                    m.postTranslate((m_ptDstCursor.x - ptScrl.x) * fZoom - m_DstCursorBmp.getWidth()/2.0f, (m_ptDstCursor.y - ptScrl.y) * fZoom - m_DstCursorBmp.getHeight()/2.0f);
                    canvas.drawBitmap(m_DstCursorBmp, m, null);
                }
            }

        }


        // The listener gets the preview scroll and zoom, which may differ from m_ptScrl and
        // m_fZoom until EndZooming runs.
        if( m_TouchAction == TouchAction.ZOOM && m_FlingChangeListener != null )
        {
            m_FlingChangeListener.onFlingChange(ptScrl, fZoom);
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        // Clears any gesture left over from before the view was detached, so it does not carry
        // into the next touch.
        m_TouchAction = TouchAction.NONE;
        super.onAttachedToWindow();
        JNView.SetLayerType(this, JNView.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean b = true;

        if( m_DtWnd == null || m_DtWnd.m_Layout == null || m_TouchAction == TouchAction.DISABLED )
            return super.onTouchEvent(e);

        // In a secondary frame, the only gesture is a click on the layout when the finger lifts;
        // all other events are consumed with no scroll or zoom.
        if( JoinNet.m_JoinNet.IsInMainFrame(this) == false )
        {
            int i = e.getActionMasked();
            if( i == MotionEvent.ACTION_UP )
                m_DtWnd.m_Layout.performClick();
            return true;
        }

        b = FlingAction(e);

        return b;
    }

    /**
     * m_ptClkDown is the last touch point already applied to the scroll, and m_ptClkMove is the
     * newest one; their difference is the drag still to apply, in view pixels.
     */
    protected PointF m_ptClkDown = new PointF(-1,-1);
    protected PointF m_ptClkMove = new PointF(m_ptClkDown.x, m_ptClkDown.y);
    protected Fling  m_Fling = new Fling();
    /**
     * Pinch midpoint in view pixels, with the finger distance at the start of the pinch and the
     * current distance.
     */
    protected PointF m_ZoomMP = new PointF(-1,-1);
    protected float m_fZoomOldDist = -1;
    protected float m_fZoomNewDist = -1;

    /**
     * Turns raw pointer events into SCROLL, ZOOM or NONE states. It always returns true so the
     * view keeps receiving the gesture, and any exception is logged instead of thrown.
     */
    protected boolean FlingAction(MotionEvent e) {

        try {
            int iAction = e.getActionMasked();
            float x = e.getX(), y = e.getY();

            switch(iAction) {
                case MotionEvent.ACTION_DOWN: {
                    synchronized (m_Fling) {
                        // A new touch stops a running fling so its timer ticks no longer move
                        // m_ptClkMove.
                        m_Fling.End();
                    }
                    StartScroll(x, y, e.getEventTime());

                    m_TouchAction = TouchAction.SCROLL;

                    invalidate();
                } break;

                case MotionEvent.ACTION_POINTER_DOWN: {
                    // Applies any pending drag before the mode changes. The count includes the new
                    // pointer, so 2 starts a pinch, while a third finger commits the zoom and
                    // stops both scroll and zoom.
                    UpdateScroll();

                    synchronized (m_Fling) {
                        m_Fling.End();
                    }

                    if( e.getPointerCount() == 2 )	{
                        StartZooming(x, y, e.getX(1), e.getY(1));
                        m_TouchAction = TouchAction.ZOOM;
                    } else	{
                        EndZooming();
                        m_TouchAction = TouchAction.NONE;
                    }
                } break;

                case MotionEvent.ACTION_MOVE: {
                    if( m_TouchAction == TouchAction.ZOOM ) {
                        // Only the distance is stored here; onDraw works out the resulting zoom
                        // from it.
                        float x1 = e.getX(1), y1 = e.getY(1);
                        float dx = (x1 - x);
                        float dy = (y1 - y);

                        m_fZoomNewDist = (float) Math.sqrt(dx * dx + dy * dy);
                        invalidate();
                    } else if( m_TouchAction == TouchAction.SCROLL ) {
                        m_ptClkMove.x = x;
                        m_ptClkMove.y = y;
                        UpdateScroll();

                        synchronized (m_Fling) {
                            m_Fling.UpdateMotionEvent(x, y, e.getEventTime());
                        }
                    }
                } break;

                case MotionEvent.ACTION_POINTER_UP: {
                    // The count still includes the lifted pointer. With 2, one finger stays down,
                    // the zoom is committed and no scroll resumes. With 3, the pinch restarts on
                    // the two pointers whose indices differ from getActionIndex.
                    if (e.getPointerCount() == 2) {
                        EndZooming();
                        m_TouchAction = TouchAction.NONE;
                    } else if (e.getPointerCount() == 3) {
                        // Keep zooming with the two pointers that remain
                        switch (e.getActionIndex()) {
                            case 0:
                                StartZooming(e.getX(1), e.getY(1), e.getX(2), e.getY(2));
                                break;
                            case 1:
                                StartZooming(x, y, e.getX(2), e.getY(2));
                                break;
                            case 2:
                                StartZooming(x, y, e.getX(1), e.getY(1));
                                break;
                        }
                        m_TouchAction = TouchAction.ZOOM;
                    }
                } break;

                case MotionEvent.ACTION_UP: {
                    // Passes the finger positions at which the scroll would reach each bitmap
                    // edge. Example: width 1000, scroll x 200, zoom 1, view 400 and finger at 300
                    // give -100 and 500; at 500 the scroll reaches 0, and at -100 it reaches 600,
                    // whose right edge is 1000.
                    if (m_TouchAction == TouchAction.SCROLL) {
                        float fWidth = 0, fHeight = 0;
                        if (m_Bitmap != null) {
                            fWidth = m_Bitmap.getWidth();
                            fHeight = m_Bitmap.getHeight();
                        }

                        synchronized (m_Fling) {
                            m_Fling.UpdateMotionEvent(x, y, e.getEventTime());

                            m_Fling.Start(
                                    x - (fWidth - m_ptScrl.x) * m_fZoom + getWidth(),
                                    (m_ptScrl.x * m_fZoom) + x,
                                    y - (fHeight - m_ptScrl.y) * m_fZoom + getHeight(),
                                    (m_ptScrl.y * m_fZoom) + y,
                                    new TimerTask() {
                                        @Override
                                        public void run() {
                                            // Each tick writes the fling position into m_ptClkMove
                                            // so UpdateScroll applies it like a finger move. The
                                            // finished state resets the mode so later events are
                                            // not treated as scrolling.
                                            try {
                                                synchronized (m_Fling) {
                                                    m_Fling.GetXY(m_ptClkMove);
                                                    if (m_Fling.IsFinished()) {
                                                        m_Fling.End();
                                                        m_TouchAction = TouchAction.NONE;
                                                    }
                                                    UpdateScroll();
                                                }
                                            } catch (Exception e) {
                                                JNLog.ReportException(e, "DtView::FlingAction():run()");
                                            }
                                        }
                                    }, 100L );
                        }
                    }
                }  break;
            }
        } catch (Exception ex) {
            JNLog.ReportException(ex, "DtView::FlingAction() %d", e.getActionMasked());
        }
        return true;
    }

    /**
     * Down and move start equal, so no drag is pending until the first move.
     */
    protected void StartScroll(float x, float y, long lTime)
    {
        synchronized (m_Fling) {
            m_ptClkDown.x = m_ptClkMove.x = x;
            m_ptClkDown.y = m_ptClkMove.y = y;
            m_Fling.UpdateMotionEvent(x, y, lTime);
        }
    }

    /**
     * Moving the finger right lowers the scroll; dividing by zoom turns view pixels into bitmap
     * pixels, so a 30-pixel drag at zoom 2 moves the scroll by 15. Copying move into down
     * afterwards makes sure each movement is applied only once.
     */
    protected void UpdateScroll() {
        float fWidth = 0, fHeight = 0;
        if( m_Bitmap != null ) {
            fWidth = m_Bitmap.getWidth();
            fHeight = m_Bitmap.getHeight();
        }

        m_ptScrl.x -= (m_ptClkMove.x - m_ptClkDown.x) / m_fZoom;
        m_ptScrl.y -= (m_ptClkMove.y - m_ptClkDown.y) / m_fZoom;

        m_ptClkDown.x = m_ptClkMove.x;
        m_ptClkDown.y = m_ptClkMove.y;

        float fViewWidth = getWidth() / m_fZoom;
        float fViewHeight = getHeight() / m_fZoom;

        if( (m_ptScrl.x + fViewWidth) > fWidth ) {
            m_ptScrl.x = fWidth - fViewWidth;
        }
        if( m_ptScrl.x < 0 ) {
            m_ptScrl.x = 0;
        }
        if( (m_ptScrl.y + fViewHeight) > fHeight ) {
            m_ptScrl.y = fHeight - fViewHeight;
        }
        if( m_ptScrl.y < 0 ) {
            m_ptScrl.y = 0;
        }
        if( m_FlingChangeListener != null )
            m_FlingChangeListener.onFlingChange(m_ptScrl, m_fZoom);

        invalidate();
    }

    /**
     * Old and new distances start equal, so the zoom ratio is 1 until the first move.
     */
    protected void StartZooming(float x0, float y0, float x1, float y1)
    {
        m_ZoomMP.x = (x0 + x1) / 2;
        m_ZoomMP.y = (y0 + y1) / 2;
        float dx = (x1 - x0);
        float dy = (y1 - y0);
        m_fZoomOldDist = m_fZoomNewDist = (float) Math.sqrt(dx * dx + dy * dy);

    }

    /**
     * Passes m_ptScrl itself, so the committed scroll is rewritten in place.
     */
    protected void EndZooming() {
        m_fZoom = CalcZoomScrl(m_ptScrl);
        if( m_FlingChangeListener != null )
            m_FlingChangeListener.onFlingChange(m_ptScrl, m_fZoom);
    }

    /**
     * Example: zoom 1 with distances 100 then 250 gives 2.5, and 1.237 is rounded down to 1.23. fx
     * and fy are read from m_ptScrl before anything is written to ptScrl, so passing m_ptScrl in
     * is allowed.
     */
    protected float CalcZoomScrl(PointF ptScrl) {
        float fZoom = m_fZoom * m_fZoomNewDist / m_fZoomOldDist;
        // Clamp the zoom and round it down to two decimals
        if( fZoom < 0.05f )
            fZoom = 0.05f;
        else
        if( fZoom > 10 )
            fZoom = 10;
        else {
            fZoom = (float)(Math.floor(fZoom * 100) / 100.0);
        }

        // Keep the point under the pinch midpoint fixed
        float fx = m_ptScrl.x + m_ZoomMP.x / m_fZoom;
        // The bitmap point under the midpoint stays put: with scroll 0, midpoint 200 and zoom 1 it
        // is 200; at zoom 2 the new scroll is 200 - 100 = 100.
        float fy = m_ptScrl.y + m_ZoomMP.y / m_fZoom;
        ptScrl.x = fx - m_ZoomMP.x / fZoom;
        ptScrl.y = fy - m_ZoomMP.y / fZoom;

        float fWidth = 0, fHeight = 0;
        if( m_Bitmap != null ) {
            fWidth = m_Bitmap.getWidth();
            fHeight = m_Bitmap.getHeight();
        }

        float fViewWidth = getWidth() / fZoom;
        float fViewHeight = getHeight() / fZoom;

        if( (ptScrl.x + fViewWidth) > fWidth ) {
            ptScrl.x = fWidth - fViewWidth;
        }
        if( ptScrl.x < 0 )
            ptScrl.x = 0;
        if( (ptScrl.y + fViewHeight) > fHeight) {
            ptScrl.y = fHeight - fViewHeight;
        }
        if( ptScrl.y < 0 )
            ptScrl.y = 0;
        return fZoom;
    }

    /**
     * Converts a rectangle in bitmap coordinates to view pixels using the committed scroll and
     * zoom, rounding outward so partly covered pixels are redrawn. postInvalidate lets it be
     * called from outside the UI thread.
     */
    boolean RefreshRect(Rect rect) {
        boolean b = false;
        try {
            postInvalidate(
                    (int) Math.floor((rect.left - m_ptScrl.x) * m_fZoom),
                    (int) Math.floor((rect.top - m_ptScrl.y) * m_fZoom),
                    (int) Math.ceil((rect.right - m_ptScrl.x) * m_fZoom),
                    (int) Math.ceil((rect.bottom - m_ptScrl.y) * m_fZoom));
            b = true;
        } catch(Exception e) {
            JNLog.ReportException(e, "CDtWnd::RefreshRect()");
        }
        return b;
    }

    /**
     * The position is updated even if the image fails to load, but then nothing is redrawn.
     */
    void SetCursorPosition(int iCursorX, int iCursorY)
    {
        int iDstCursorX = m_ptDstCursor.x;
        int iDstCursorY = m_ptDstCursor.y;

        m_ptDstCursor.x = iCursorX;
        m_ptDstCursor.y = iCursorY;

        if (m_DstCursorBmp == null) {
            m_DstCursorBmp = BitmapFactory.decodeResource(getResources(), R.drawable.dt_dst_curs);
            if( m_DstCursorBmp == null )
                return;
        }

        // Half the image size, rounded up, so the redrawn area covers an odd-sized image: a
        // 15-pixel image gives 8, so a cursor at x 100 redraws 92 to 108.
        int iWidth2 = (m_DstCursorBmp.getWidth()  + 1) / 2;
        int iHeight2= (m_DstCursorBmp.getHeight() + 1) / 2;
        // The old area is redrawn to erase the previous cursor, and the new area to draw it.
        if( iDstCursorX >= 0 && iDstCursorY >= 0) {
            Rect rcErase = new Rect(iDstCursorX, iDstCursorY, iDstCursorX, iDstCursorY);
            rcErase.inset(-iWidth2, -iHeight2);
            RefreshRect(rcErase);
        }
        if( m_ptDstCursor.x >= 0 && m_ptDstCursor.y >= 0 ) {
            Rect rcErase = new Rect(m_ptDstCursor.x, m_ptDstCursor.y, m_ptDstCursor.x, m_ptDstCursor.y);
            rcErase.inset(-iWidth2, -iHeight2);
            RefreshRect(rcErase);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Passes size changes on to the owning window, which may be absent.
        if( m_DtWnd != null )
            m_DtWnd.onDtViewSizeChanged(w, h, oldw, oldh);
    }


}
