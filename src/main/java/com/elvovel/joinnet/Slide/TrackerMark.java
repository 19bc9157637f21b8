/*
 * Wraps a mark with a selection tracker: a dashed outline with square handles, plus a drag model
 * that reshapes the mark through those handles. INITIAL is used while the mark is first drawn and
 * enforces a minimum size. TRACKING covers a drag, HANDLE an idle selection, and NONE draws no
 * tracker. A drag runs HitTest to pick a handle, then StartTracking, then Tracking on each move to
 * rebuild the draw rectangle from the saved snapshot, then EndTracking, which can write the result
 * back into m_Rect and m_Points. Moves from elsewhere can be queued with BufferAction and replayed
 * later by ApplyBufferAction.
 */
package com.elvovel.joinnet.Slide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.elvovel.joinnet.JNUI.SizeF;

import java.util.ArrayList;

public class TrackerMark extends JNMark
{
	/////////////////////////////////////////////////////////////////////////////////
	protected   static final float m_fHandleSize	= 16;						// pixels
	/**
	 * With the 16-pixel handle this is 48 pixels. Half of it reaches beyond the mark edge for hit
	 * tests, and edge-midpoint handles need a side of at least 96 pixels.
	 */
	protected	static final float m_fHandleHitSize = m_fHandleSize * 3;	// pixels
	
	public TrackerMark(int iID, int iSource, int Shape, int iType, int dwColor, int iLineWidth, float fZoom)
	{
		super(iID, iSource, Shape, iType, dwColor, iLineWidth, fZoom);
	}
	
	public TrackerMark(JNMark Mark)
	{
		super(Mark);
	}
	
	public static enum TrackerState
	{
		INITIAL		,
		TRACKING	,
		HANDLE		,
		NONE			,
	};
	
	/**
	 * Starting at NONE means nothing extra is drawn until SetTrackerState is called.
	 */
	protected TrackerState m_State	= TrackerState.NONE; 
	/**
	 * Handle picked by HitTest for the current drag, or -1 when idle.
	 */
	public int	m_iHandle		= -1;
	
	public float	m_fStartX;			// 刚开始跟踪时的位置。
	public float	m_fStartY;			// 刚开始跟踪时的位置。
	public float	m_fEndX; 			// 跟踪过程中位置。
	public float	m_fEndY;			// 跟踪过程中位置。
	/**
	 * Divides screen offsets into mark units in Tracking, and multiplies draw coordinates back in
	 * EndTracking.
	 */
	public float	m_fTrackingZoom;		// 起始时的放大率。
	/**
	 * Given in unscaled units: it is multiplied by the zoom when drawing and by m_fResolution when
	 * leaving INITIAL.
	 */
	public SizeF		m_sizeMin = new SizeF(0, 0);
	/**
	 * Snapshot of m_RectDraw taken at every state change. Tracking restarts from it on each move,
	 * so offsets do not add up across moves.
	 */
	protected RectF	m_OldTrackerRect;		// 起始时的位置记录。
	protected boolean	m_bUseAction = true;
	public ArrayList<Action>	m_BufferActions;
	
	protected void DrawTracker(Canvas canvas, float fZoom, float fScrlX, float fScrlY)
	{
		if (m_State == TrackerState.NONE)		// 不需要绘制。
			return;
		
		Paint paint		= new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.SQUARE);						// 绘笔样式
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(0);	
		if (m_State == TrackerState.INITIAL)
			paint.setPathEffect(new DashPathEffect(new float[]{1, 1}, 0));	// 点划线
		else
			paint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));	// 点划线
		RectF rcMark = GetMarkArea(fZoom,fScrlX, fScrlY, false);
		if (m_State == TrackerState.INITIAL)
		{
			// Widens the outline while keeping its direction. Example: left 100, right 95, minimum
			// 20 gives right 120. With right at 90 instead of left 100 it gives 80, so a leftward
			// drag still grows leftward.
			float fMinXc = m_sizeMin.cx * fZoom;
			if (Math.abs(rcMark.width()) < fMinXc)
			{
				if (rcMark.right >= rcMark.left)
					rcMark.right = rcMark.left + fMinXc;
				else
					rcMark.right = rcMark.left - fMinXc;
			}
			
			float fMinYc = m_sizeMin.cy * fZoom;
			if (Math.abs(rcMark.height()) < fMinYc)
			{
				if (rcMark.bottom >= rcMark.top)
					rcMark.bottom = rcMark.top + fMinYc;
				else
					rcMark.bottom = rcMark.top - fMinYc;
			}
			canvas.drawRect(rcMark, paint);		
		}
		else
		{
			canvas.drawRect(rcMark, paint);		
			
			// Sorting puts the handles at the real corners whatever way the mark was dragged.
			rcMark.sort();
			
			paint.setStrokeWidth(m_fHandleSize);	
			// Corner handles sit half a handle size outside each corner, so each 16-pixel square
			// touches the outline from outside.
			float[] points = new float[]
			                 {
					rcMark.left - m_fHandleSize / 2, rcMark.top - m_fHandleSize / 2,
					rcMark.right + m_fHandleSize / 2, rcMark.top - m_fHandleSize / 2, 
					rcMark.right + m_fHandleSize / 2, rcMark.bottom + m_fHandleSize / 2,
					rcMark.left - m_fHandleSize / 2, rcMark.bottom + m_fHandleSize / 2,
			                 };
			canvas.drawPoints(points, paint);
			
			// Midpoint handles are drawn only from a width of 96 pixels, the same test
			// DistanceToHandle uses, so undrawn handles cannot be hit.
			if (rcMark.width() >= m_fHandleHitSize * 2)
			{
				float[] pointsTB = new float[]
				                 {
						rcMark.centerX(), rcMark.top - m_fHandleSize / 2,
						rcMark.centerX(), rcMark.bottom + m_fHandleSize / 2,};
				canvas.drawPoints(pointsTB, paint);
			}
				
			if (rcMark.height() >= m_fHandleHitSize * 2)
			{
				float[] pointsLR = new float[]
				                 {
						rcMark.right + m_fHandleSize / 2, rcMark.centerY(),
						rcMark.left - m_fHandleSize / 2, rcMark.centerY(),};
				canvas.drawPoints(pointsLR, paint);
			}		
		}		
	}
	
	@Override
	public void DrawMark(Canvas canvas, Bitmap BkBitmap, Paint paint, float fZoom, float fScrlX, float fScrlY)
	{
		super.DrawMark(canvas, BkBitmap, paint, fZoom, fScrlX, fScrlY);
		DrawTracker(canvas, fZoom, fScrlX, fScrlY);
	}
	
	protected void SetTrackerState(TrackerState state)
	{
		// Leaving INITIAL commits the minimum size onto the second stored point, scaled by
		// m_fResolution, through SetPoint. This needs at least two points.
		if (m_State == TrackerState.INITIAL)	// 由初始状态转移到激活状态。
		{
			PointF point0 = m_Points.get(0);
			PointF point1 = m_Points.get(1);
			
			float fMinXc = m_sizeMin.cx * m_fResolution;
			if (Math.abs(point1.x - point0.x) < fMinXc)
			{
				if (point1.x >= point0.x)
					point1.x = point0.x + fMinXc;
				else
					point1.x = point0.x - fMinXc;
			}
			
			float fMinYc = m_sizeMin.cy * m_fResolution;
			if (Math.abs(point1.y - point0.y) < fMinYc)
			{
				if (point1.y >= point0.y)
					point1.y = point0.y + fMinYc;
				else
					point1.y = point0.y - fMinYc;
			}
			
			SetPoint(1, point1.x, point1.y);
		}
		m_State = state;
		m_OldTrackerRect = new RectF(m_RectDraw);
	}
	
	public TrackerState GetTrackerState() 
	{
		return m_State;
	}
	
	/**
	 * A negative hit leaves the state unchanged. Otherwise the state changes first, which takes
	 * the rectangle snapshot, and then the drag start is stored.
	 */
	public boolean StartTracking(int hit, float fTrackingZoom, float x, float y)
	{
		if (hit < 0)
		{
			return false;
		}
		else
		{
			SetTrackerState(TrackerState.TRACKING);
			m_iHandle		= hit;
			m_fTrackingZoom	= fTrackingZoom;
			m_fStartX		= x;
			m_fStartY		= y;
			return true;
		}
	}

	public boolean Tracking(float x, float y)
	{
		if (m_Points.size() < 0)
			return false;
		
		Action action = new Action();
		action.iID 		= -1;
		action.iHandle	= m_iHandle;
		
		m_fEndX 		= x;
		m_fEndY 		= y;
		// Example: started at x 200, now at 260, tracking zoom 2 gives a move of 30 in mark units.
		action.fMoveX 	= (x - m_fStartX) / m_fTrackingZoom;
		action.fMoveY 	= (y - m_fStartY) / m_fTrackingZoom;
		
		m_RectDraw.set(m_OldTrackerRect);
		// The one-element array lets CalcDeform hand back the rectangle, and that element then
		// feeds CalcDrawPoints.
		RectF[] DeformRect = new RectF[1];
		DeformRect[0] = m_RectDraw;
		CalcDeform(DeformRect, action);
		CalcDrawPoints(DeformRect[0]);
		CalcEraseRgn(action);
		
		return true;
	}
	
	public void EndTracking(boolean bChangeOriginal)
	{
		// The new snapshot is taken from the dragged rectangle. With false, m_Rect and m_Points
		// keep their old values.
		SetTrackerState(TrackerState.HANDLE);
		if (bChangeOriginal)
		{
			m_RectDraw.sort();
			// The draw rectangle is sorted, then multiplied by the zoom captured at StartTracking
			// to give stored coordinates. The points are converted the same way, pairing
			// m_PointDraw with m_Points by index.
			m_Rect.left 	= m_RectDraw.left 	* m_fTrackingZoom;
			m_Rect.top 		= m_RectDraw.top 	* m_fTrackingZoom;
			m_Rect.right 	= m_RectDraw.right 	* m_fTrackingZoom;
			m_Rect.bottom 	= m_RectDraw.bottom * m_fTrackingZoom;
			
			int iPoints = m_Points.size();
			for (int i = 0; i < iPoints; i ++)
			{
				PointF pointDraw	= m_PointDraw.get(i);
				PointF point 		= m_Points.get(i);
				point.x	= pointDraw.x * m_fTrackingZoom;
				point.y	= pointDraw.y * m_fTrackingZoom;
			}
		}
		m_iHandle	= -1;
	}

	@Override
	public RectF GetMarkArea(float fZoom, float fScrlX, float fScrlY, boolean bIncludeLineWidth)
	{
		RectF rcRect = super.GetMarkArea(fZoom, fScrlX, fScrlY, bIncludeLineWidth);
		// Widens the area by the handle size in TRACKING and HANDLE, then by one more pixel, and
		// unions it with the line-width area so the whole tracker is covered.
		if (bIncludeLineWidth)
		{
			RectF TrueRect = super.GetMarkArea(fZoom, fScrlX, fScrlY, false);
			if (m_State == TrackerState.TRACKING || m_State == TrackerState.HANDLE)
				TrueRect.inset(-m_fHandleSize, -m_fHandleSize);
			else if (m_State == TrackerState.INITIAL)
				;
			TrueRect.inset(-1, -1);
			TrueRect.union(rcRect);
			return TrueRect;
		}
		return rcRect;
	}
	
	public int HitTest(float x, float y, float fZoom, PointF ptScrl)
	{
		if (m_State == TrackerState.TRACKING || m_State == TrackerState.HANDLE)
		{
			int iHitResult = -1;
			float fMinDistance = Float.MAX_VALUE;
			// Scans the handles row by row from the top left. An exact hit returns at once, so the
			// first in this order wins; otherwise the nearest handle is chosen.
			int[] iHitTest = new int[] {0, 4, 1, 7, 5, 3, 6, 2};
			for (int iIndex = 0; iIndex < iHitTest.length; iIndex ++)
			{
				float fDistance = DistanceToHandle(iHitTest[iIndex], x, y, fZoom, ptScrl);
				if (fDistance == 0)
					return iHitTest[iIndex];
				else if (fDistance < fMinDistance)
				{
					iHitResult 		= iHitTest[iIndex];
					fMinDistance	= fDistance;
				}
			}
			if (iHitResult != -1)
				return iHitResult;
		}
		// Also reached in INITIAL and NONE, and when no handle is near. A point inside the mark
		// gives 8, meaning the whole mark.
		if (DistanceToHandle(8, x, y, fZoom, ptScrl) == 0)
			return 8;
		else
			return -1;
	}
	
	// 0~3：从左上角起顺时针的四个角；4~7：从上边起顺时针的四条边中点；8：标记本身。
	public float DistanceToHandle(int iHandle, float x, float y, float fZoom, PointF ptScrl)
	{
		RectF rcMark0 = GetMarkArea(fZoom, ptScrl.x, ptScrl.y, false);
		if (iHandle == 8)
		{
			if (rcMark0.contains(x, y))
				return 0;
			else
				return Float.MAX_VALUE;
		}
		
		{
			float fHitSize2 = m_fHandleHitSize / 2;
			float fHandleSize2 = m_fHandleSize / 2;
			RectF rcMark = new RectF(rcMark0);
			rcMark.inset(-fHitSize2, -fHitSize2);
			// A point more than 24 pixels outside the mark cannot hit any handle.
			if (!rcMark.contains(x, y))
				return Float.MAX_VALUE;
			
			float fXc = 0;
			float fYc = 0;
			float fMarkCenterX = rcMark0.centerX();
			float fMarkCenterY = rcMark0.centerY();
			
			switch (iHandle)
			{
			case 0 :
			case 3 :
			// Uses the left value of rcMark0 unless m_RectDraw is flipped horizontally, then moves
			// half a handle outward to the drawn square's centre.
			case 7 :	fXc = (m_RectDraw.left <= m_RectDraw.right ? rcMark0.left : rcMark0.right) - fHandleSize2;		
						break;
			case 1 :
			case 2 :
			case 5 :	fXc = (m_RectDraw.left <= m_RectDraw.right ? rcMark0.right : rcMark0.left) + fHandleSize2;	
						break;
			case 4 :
			case 6 :	if (rcMark0.width() < m_fHandleHitSize * 2)
							return Float.MAX_VALUE;
						fXc = fMarkCenterX;
						break;
			default :	return Float.MAX_VALUE;			
			}
			
			switch (iHandle)
			{
			case 0 :
			case 1 :
			case 4 :	fYc = (m_RectDraw.top <= m_RectDraw.bottom ? rcMark0.top : rcMark0.bottom) - fHandleSize2;	
						break;
			case 2 :
			case 3 :
			case 6 :	fYc = (m_RectDraw.top <= m_RectDraw.bottom ? rcMark0.bottom : rcMark0.top) + fHandleSize2;	
						break;
			case 5 :
			case 7 :	if (rcMark0.height() < m_fHandleHitSize * 2)
							return Float.MAX_VALUE;
						fYc = fMarkCenterY;
						break;
			default :	return Float.MAX_VALUE;			
			}	
			
			RectF rcHandle = new RectF(fXc - fHandleSize2, fYc - fHandleSize2, fXc + fHandleSize2, fYc + fHandleSize2);
			if (rcHandle.contains(x, y))
				return 0;
			
			// Outside the drawn square, the 48-pixel hit square, clipped to the widened mark area,
			// can still catch the point.
			RectF rcHandle1 = new RectF(fXc - fHitSize2, fYc - fHitSize2, fXc + fHitSize2, fYc + fHitSize2);
			rcHandle1.setIntersect(rcMark, rcHandle1);
			if (!rcHandle1.contains(x, y))
				return Float.MAX_VALUE;
			
			// Squared distances count only when the point is nearer the handle than the mark
			// centre. Example: handle (0,0), centre (40,40), point (10,10) gives 200 against 3200,
			// so 200 is returned.
			float fDistance = (x - fXc) * (x - fXc) + (y - fYc) * (y - fYc);	// 它们都是正值。
			float fDistanceToMiddle = (x - fMarkCenterX) * (x - fMarkCenterX) + (y - fMarkCenterY) * (y - fMarkCenterY);
			if (fDistance <= fDistanceToMiddle)
				return fDistance;
			else
				return Float.MAX_VALUE;
		}
	}
	
	// 缓冲这些动作，稍后由 ApplyBufferAction 统一处理。
	public void BufferAction(int iID, int iRefID, int iUserID, int iHandle, float fMoveX, float fMoveY)
	{
		if (m_BufferActions == null)
			m_BufferActions = new ArrayList<Action> ();
		Action action = new Action();
		// No user id is kept; the replay passes -1 for it.
		action.iID 		= iID;
		action.iRefID	= iRefID;
		action.iHandle	= iHandle;
		action.fMoveX 	= fMoveX;
		action.fMoveY 	= fMoveY;
		m_BufferActions.add(action);
	}
	
	public void ApplyBufferAction()
	{
		if (m_BufferActions != null)
		{
			for (int i = 0; i < m_BufferActions.size(); i ++)
			{
				Action action = m_BufferActions.get(i);
				// Replays the queue in arrival order, then clears it, so a second call does
				// nothing until new actions are buffered.
				AddAffineAction(action.iID, action.iRefID, -1, action.iHandle, action.fMoveX, action.fMoveY);
			}
			m_BufferActions.clear();
		}
	}
}
