/*
 * Models one whiteboard annotation (line, rectangle, ellipse, freehand stroke, polygon, highlight,
 * text, image, pointer, eraser or stamp) and renders it onto an Android Canvas at a given zoom and
 * scroll offset. AddPoint and SetPoint keep raw points and their bounding box in source units and
 * mirror them into draw units by dividing by m_fResolution. Later move/resize and erase actions
 * are appended to m_Actions. CalcDeformRecursively replays the deform chain into m_RectDraw and
 * regenerates the draw points, while CalcEraseRgn rebuilds m_ClipPath, which DrawMark cuts out of
 * the mark. Text marks exchange per-character widths as byte packets and are laid out by
 * PaintText; image and stamp marks serialize their bitmap into m_pData through LoadImageData.
 */
package com.elvovel.joinnet.Slide;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.util.Log;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.JNUI.SizeF;
import com.elvovel.joinnet.Jcz;
import com.elvovel.joinnet.JoinNet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

public class JNMark {
	/**
	 * Identifier of this mark; actions link to one another through iID/iRefID, and
	 * CalcDeformRecursively succeeds only when the chain of applied actions ends with an iRefID
	 * equal to this value.
	 */
	public int m_iID;
	/**
	 * Set from the iSource argument of the full constructor; the copy constructor does not assign
	 * it, so a copy keeps -1.
	 */
	public int m_iUserID = -1;
	/**
	 * One of the shape constants below; it selects the branch taken in drawing, hit testing,
	 * deforming and data loading.
	 */
	public int m_Shape;

	/**
	 * For stroked shapes, 0 means an outline and any other value means a filled path; for stamps
	 * it picks one of two resource families in LoadStampBitmap.
	 */
	public int m_iSubType;
	public int m_dwColor;
	/**
	 * Pen width in source units; text size is derived as m_iPenWidth*10, pointer corner radius as
	 * m_iPenWidth*8 and eraser half-size as m_iPenWidth*4, and stamps choose their resource from
	 * it.
	 */
	public int m_iPenWidth;
	/**
	 * Divisor from source coordinates to draw coordinates: every m_PointDraw/m_RectDraw value is
	 * the matching source value divided by this.
	 */
	public float m_fResolution;
	/**
	 * Height of one text line in source pixels; taken from the first four bytes of a width packet
	 * or, when still 0, from local font metrics in CalcTextWidthLine.
	 */
	float m_fLineHeight;
	public String m_strContent;
	/**
	 * Serialized bitmap payload built by LoadImageData; for IMAGE marks the first four bytes are
	 * filled afterwards by SetBitmap.
	 */
	public byte[] m_pData;
	/**
	 * Advance width of each text character as laid out by the sender; '\n' and '\t' have no entry,
	 * so index i counts only the other characters.
	 */
	public float[] m_fCharSrcWidth;
	/**
	 * Per-character x correction added to the nominal position when m_bAdjustRender is set; filled
	 * by SetTextWidth.
	 */
	float[] m_fCharPosXOffset;
	/**
	 * Advance widths measured on this device with the same font rules as m_fCharSrcWidth.
	 */
	public float[] m_fCharLocalWidth;
	/**
	 * Raw points in source coordinates as received; deforms never modify them.
	 */
	public ArrayList<PointF> m_Points = new ArrayList<PointF>();
	/**
	 * Bounding box of m_Points in source units; null until the first AddPoint, and methods such as
	 * SetPoint, CalcDeformRecursively and SetBitmap assume it is set.
	 */
	public RectF m_Rect;
	/**
	 * Draw-unit points after all deforms; regenerated by CalcDrawPoints and read by DrawMark,
	 * EraseRgn and IsOnMark.
	 */
	public ArrayList<PointF> m_PointDraw = new ArrayList<PointF>();
	/**
	 * Draw-unit bounding box after deforms; for stamps it is widened by half the bitmap size on
	 * each side.
	 */
	protected RectF m_RectDraw;
	/**
	 * When true the mark is not drawn, has an unreachable area in GetMarkArea and is skipped by
	 * IsErasedBy.
	 */
	public boolean m_bDeleted = false;
	public boolean m_bAdjustRender = false;
	public Bitmap m_Bitmap;
	
	/**
	 * Action history in arrival order; every reader walks it from the newest entry backward.
	 */
	public ArrayList<Action> m_Actions;
	/**
	 * Union of erased areas in draw units; DrawMark clips it out with Region.Op.DIFFERENCE, and it
	 * exists only after a partial erase.
	 */
	protected Path m_ClipPath;
	/**
	 * Allocated only for RECT_MOVEABLE_ERASER marks.
	 */
	public ArrayList<Integer> m_IDs;

	/**
	 * One history entry: either a move/resize of a handle (iHandle, fMoveX, fMoveY) or an erase,
	 * recognisable by a non-null pMark; iRefID names the action or mark this one follows.
	 */
	public class Action{
		public int iID;
		public int iRefID;
		/**
		 * One of the hit constants; CalcDeformRecursively ignores entries with any bit set above
		 * the low 16.
		 */
		public int iHandle;
		public float fMoveX;
		public float fMoveY;
		/**
		 * The eraser mark for an erase action; stays null for move/resize actions.
		 */
		JNMark pMark;
	}

	public static final int LINE = 0;
	public static final int RECTANGLE = 1;
	public static final int ELLIPSE = 2;
	public static final int FREEHAND = 3;
	public static final int TEXT = 4;
	public static final int POLYGON = 5;
	public static final int POINTER = 6;
	public static final int IMAGE = 7;
	public static final int HIGH_LIGHT = 8;
	public static final int RECT_ERASER = 9;
	public static final int MOVE = 10;
	public static final int RECT_MOVEABLE_ERASER = 11;
	public static final int STAMP = 12;
	
	/**
	 * Handle of the bounding box being dragged: corners move two edges, sides one edge, hitMiddle
	 * translates the whole box.
	 */
	public static final int hitNothing		= -1;
	public static final int hitTopLeft 		= 0;
	public static final int hitTopRight		= 1;
	public static final int hitBottomRight	= 2;
	public static final int hitBottomLeft	= 3;
	public static final int hitTop			= 4;
	public static final int hitRight		= 5;
	public static final int hitBottom		= 6;
	public static final int hitLeft			= 7;
	public static final int hitMiddle		= 8;
	
	/**
	 * Color palette indexed by callers; the last entry has zero alpha.
	 */
	public static final int[] g_dwColor = {
									0xFF000000, 	//BLACK
									0xFFDDDDDD,		//LIGHT GRAY
									0xFFFF0000,		//RED
									0xFF00FF00, 	//GREEN
									0xFF0000FF, 	//BLUE
									0xFF7F0000,		//DARK RED
									0xFF007F00, 	//DARK GREEN
									0xFF00007F, 	//DARK BLUE
									0xFF00FFFF,		//CYAN
									0xFFFF00FF,		//VIOLET
									0xFFFFFF00,		//YELLOW
									0xFF007F7F,		//DARK CYAN
									0xFF7F007F,		//PURPLE
									0xFF7F7F00,		//DARK YELLOW
									0xFFFF7F7F,		//PINK
									0xFF7FFF7F,		//LIGHT GREEN
									0xFF7F7FFF,		//LIGHT BLUE
									0x00D0D000,		//YELLOW, ZERO ALPHA
									};

	/**
	 * Shared by every instance and loaded once, lazily, by GetPointerBitmap.
	 */
	protected static Bitmap m_PointerBmp;

	/**
	 * Draws one run of text that holds no '\n' or '\t', with its left edge at rcLine.left and its
	 * baseline at rcLine.top, and returns how many characters were consumed. fLineWidth[0]
	 * receives the width to advance by; a wrapping call that fits nothing returns 0 so the caller
	 * can start a new line.
	 */
	protected static int PaintTextLine(Canvas canvas, Paint paint, String strText, int start, int end, RectF rcLine,
						boolean bWrap, float[] fLineWidth, boolean bVClip, boolean bRender){
		int iStart = start;
		int iEnd = end;
		float fLeft = rcLine.left;
		if(bWrap){
			// rcLine.right is the paint area's right edge, so this width is the space left on the
			// current line and breakText returns the count of characters that fit in it.
			int iCount = paint.breakText(strText, start, end, true, rcLine.right - rcLine.left, fLineWidth);
			if(iCount <= 0)
				return 0;
			end = start + iCount;
			iEnd = end;
		}else{
			// Without wrapping the whole run is measured, so the caller advances by its full width
			// even when only part of it is drawn below.
			fLineWidth[0] = paint.measureText(strText.substring(start, end));
			//very long line: only draw the part that can be visible
			if(fLineWidth[0] > 16384){
				// For runs wider than 16384 pixels, only the prefix fitting rcLine's width plus
				// one character is drawn; if the run also starts left of the origin and that
				// prefix measures over 65536, only the trailing characters of it that fit are
				// kept.
				float[] fMeasuredWidth = new float[1];
				int nChars = paint.breakText(strText, iStart, iEnd, true, rcLine.width(), fMeasuredWidth);
				iEnd = Math.min(iEnd, iStart + nChars + 1);
				if(fLeft < 0 && fMeasuredWidth[0] > 65536){
					nChars = paint.breakText(strText, iStart, iEnd, false, rcLine.width(), fMeasuredWidth);
					iStart = Math.max(iStart, iEnd - nChars - 1);
				}
			}
		}
		if(bRender)
			canvas.drawText(strText, iStart, iEnd, fLeft, rcLine.top, paint);
		// Returns the logical count of the run, not the possibly trimmed drawn range, so the
		// caller always steps over the whole run.
		return end - start;
	}

	/**
	 * Lays out multi-line text inside rcPaint and optionally draws it, returning the extent in
	 * zoomed pixels. rcPaint is scaled by fZoom in place, so the caller's rectangle is changed.
	 * Tabs advance 1.6 and lines advance 1.25 times the zoomed text size; for example size 20 at
	 * zoom 1 gives a 32-pixel tab and a 25-pixel line.
	 */
	public static SizeF PaintText(Canvas canvas, Paint paint, float fZoom, float fTextSize, RectF rcPaint,
						boolean bWrap, boolean bVClip, boolean bRender, String strText){
		if(strText == null || strText.length() <= 0)
			return new SizeF(0, 0);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);
		paint.setTypeface(Typeface.SANS_SERIF);
		paint.setTextSize(fTextSize*fZoom);
		paint.setAntiAlias(true);
		SizeF szTab = new SizeF(1.6f*fTextSize*fZoom, 1.25f*fTextSize*fZoom);
		// The first baseline sits one ascent below the top, since ascent() is negative.
		PointF ptStart = new PointF(0, -paint.ascent());
		float fMaxTextWidth = 0;

		//split very long text into pieces, at a line break when one is near
		LinkedList<String> TextList = new LinkedList<String>();
		int len = strText.length();
		// Long text is cut into pieces of at most 32000 characters; when the last '\n' inside a
		// window lies more than 16000 past its start, the piece ends right after it. For 50000
		// characters with a newline at 25000, the first piece is 0..25001.
		if(len <= 32000)
			TextList.add(strText);
		else{
			for(int start = 0, end; start < len; start = end){
				end = Math.min(start + 32000, len);
				int iLastCR = strText.lastIndexOf('\n', end - 1);
				// lastIndexOf may return a position before start, or -1; the difference is then
				// small or negative and the hard 32000 cut is kept.
				if(iLastCR - start > 16000)
					end = iLastCR + 1;
				TextList.add(strText.substring(start, end));
			}
		}

		float[] fLineWidth = new float[1];
		rcPaint.left *= fZoom;
		rcPaint.right *= fZoom;
		rcPaint.top *= fZoom;
		rcPaint.bottom *= fZoom;
		// Only left and top are updated per run; the huge bottom keeps the line rectangle from
		// limiting vertical extent.
		RectF rcLine = new RectF(0, 0, rcPaint.right, rcPaint.bottom + 100000);
		for(int i = 0; i < TextList.size(); i++){
			String strSubText = TextList.get(i);
			//skip byte order mark
			int start = strSubText.charAt(0) == '\ufeff' ? 1 : 0;
			len = strSubText.length();
			while(start < len){
				char c = strSubText.charAt(start);
				if(c == '\n'){
					// Each line break records the finished line's width for the returned size and
					// moves to the next baseline; once below the bottom edge, this piece stops.
					fMaxTextWidth = Math.max(fMaxTextWidth, ptStart.x);
					start++;
					ptStart.x = 0;
					ptStart.y += szTab.cy;
					if(rcPaint.top + ptStart.y >= rcPaint.bottom)
						break;
					continue;
				}
				//skip lines above the visible area
				if(!bWrap && rcPaint.top + ptStart.y + szTab.cy <= 0){
					// Without wrapping, lines whose bottom is above the visible top are skipped
					// whole, without measuring, up to the next line break.
					int end = strSubText.indexOf('\n', start);
					start = end >= 0 ? end : len;
					continue;
				}
				if(c == '\t'){
					start++;
					ptStart.x += szTab.cx;
					continue;
				}
				// A run ends at the next line break or tab, whichever comes first, so tabs are
				// handled by the branch above.
				int end = strSubText.indexOf('\n', start);
				if(end < 0)
					end = len;
				int tab = strSubText.indexOf('\t', start);
				if(tab >= 0 && tab < end)
					end = tab;
				rcLine.left = rcPaint.left + ptStart.x;
				rcLine.top = rcPaint.top + ptStart.y;
				int iOut = PaintTextLine(canvas, paint, strSubText, start, end, rcLine, bWrap, fLineWidth, bVClip, bRender);
				//at line start, draw at least one character
				if(bWrap && iOut == 0 && ptStart.x == 0)
					iOut = PaintTextLine(canvas, paint, strSubText, start, start + 1, rcLine, false, fLineWidth, bVClip, bRender);
				if(iOut > 0)
					ptStart.x += fLineWidth[0];
				else if(bWrap && iOut == 0){
					fMaxTextWidth = Math.max(fMaxTextWidth, ptStart.x);
					ptStart.x = 0;
					ptStart.y += szTab.cy;
					if(rcPaint.top + ptStart.y >= rcPaint.bottom)
						break;
				}
				start += iOut;
			}
		}
		// Width is the widest line seen, including the last one; height is the last baseline plus
		// one line height.
		return new SizeF(Math.max(fMaxTextWidth, ptStart.x), ptStart.y + szTab.cy);
	}

	/**
	 * fZoom becomes m_fResolution, the divisor used for every draw-unit value.
	 */
	public JNMark(int iID, int iSource, int Shape, int iSubType, int dwColor, int iPenWidth, float fZoom){
		m_iID = iID;
		m_iUserID = iSource;
		m_Shape = Shape;
		m_iSubType = iSubType;
		m_dwColor = dwColor;
		m_iPenWidth = iPenWidth;
		m_fResolution = fZoom;
		m_fLineHeight = 0;
		Log.d("JoinNet", "Mark shape "+Shape);
		if(Shape ==RECT_MOVEABLE_ERASER)
			m_IDs = new ArrayList<Integer>();
		GetPointerBitmap();
	}
	
	public JNMark(){
		GetPointerBitmap();
	}

	/**
	 * Deep-copies arrays, rectangles, the clip path and the ID list. The point and action lists
	 * are new lists holding the same PointF and Action objects, so SetPoint on one mark moves the
	 * point in the other as well; m_iUserID, the local widths and the render-adjust fields keep
	 * their defaults.
	 */
	public JNMark(JNMark Mark){
		m_iID = Mark.m_iID;
		m_Shape = Mark.m_Shape;
		m_iSubType = Mark.m_iSubType;
		m_bDeleted = Mark.m_bDeleted;
		m_dwColor = Mark.m_dwColor;
		m_iPenWidth = Mark.m_iPenWidth;
		m_fResolution = Mark.m_fResolution;
		m_fLineHeight = Mark.m_fLineHeight;
		if(Mark.m_fCharSrcWidth != null){
			m_fCharSrcWidth = new float[Mark.m_fCharSrcWidth.length];
			System.arraycopy(Mark.m_fCharSrcWidth, 0, m_fCharSrcWidth, 0, m_fCharSrcWidth.length);
		}
		if(Mark.m_strContent != null)
			m_strContent = new String(Mark.m_strContent);
		if(Mark.m_pData != null){
			m_pData = new byte[Mark.m_pData.length];
			System.arraycopy(Mark.m_pData, 0, m_pData, 0, m_pData.length);
		}
		m_Points.addAll(Mark.m_Points);
		if(Mark.m_Rect != null)
			m_Rect = new RectF(Mark.m_Rect);
		m_PointDraw.addAll(Mark.m_PointDraw);
		if(Mark.m_RectDraw != null)
			m_RectDraw = new RectF(Mark.m_RectDraw);
		if(Mark.m_Actions != null)
			m_Actions = new ArrayList<Action>(Mark.m_Actions);
		if(Mark.m_ClipPath != null)
			m_ClipPath = new Path(Mark.m_ClipPath);
		if(Mark.m_IDs != null)
			m_IDs = new ArrayList<Integer>(Mark.m_IDs);
		if(Mark.m_Bitmap != null){
			m_Bitmap = Bitmap.createBitmap(Mark.m_Bitmap);
		}
	}
	
	/**
	 * Loads the shared pointer bitmap only while it is null and the application instance exists,
	 * so repeated construction costs nothing after the first success; failures are only reported.
	 */
	protected void GetPointerBitmap() {
		try {
			if (m_PointerBmp == null && JoinNet.m_JoinNet != null) {
		        Resources Res = JoinNet.m_JoinNet.getResources();
		        if(Res != null)
		        	m_PointerBmp = BitmapFactory.decodeResource(Res,R.drawable.pointer);
			}
		} catch(Exception e){
			JNLog.ReportException(e, "JNMark::GetPointerBitmap()");
		}
	}

	/**
	 * Appends a point and grows the bounding box. The else-if is enough because after the first
	 * point left<=right and top<=bottom always hold. For stamps the draw box is widened by half
	 * the bitmap size converted to draw units; a 40x20 bitmap at resolution 2 widens it by 10
	 * horizontally and 5 vertically.
	 */
	public void AddPoint(float x, float y){
		PointF point = new PointF(x, y);
		m_Points.add(point);

		PointF pointDraw = new PointF(x/m_fResolution,y/m_fResolution);
		m_PointDraw.add(pointDraw);

		if(m_Rect == null){
			m_Rect = new RectF(point.x, point.y, point.x, point.y);
			m_RectDraw = new RectF();
		}else{
			if(point.x > m_Rect.right)
				m_Rect.right = point.x;
			else if(point.x < m_Rect.left)
				m_Rect.left = point.x;
			if(point.y > m_Rect.bottom)
				m_Rect.bottom = point.y;
			else if(point.y < m_Rect.top)
				m_Rect.top = point.y;
		}
		m_RectDraw.set( m_Rect.left/m_fResolution, m_Rect.top/m_fResolution,
						m_Rect.right/m_fResolution, m_Rect.bottom/m_fResolution);
		if(m_Shape == STAMP && m_Bitmap != null){
			float fWidth2 = m_Bitmap.getWidth()/m_fResolution/2;
			float fHeight2 = m_Bitmap.getHeight()/m_fResolution/2;
			m_RectDraw.left -= fWidth2;
			m_RectDraw.right += fWidth2;
			m_RectDraw.top -= fHeight2;
			m_RectDraw.bottom += fHeight2;
		}
	}
		
	/**
	 * Any index at or beyond the end appends a single point at the end, not at iIndex. Otherwise
	 * the point is overwritten in both lists and the bounding box is rebuilt from all points,
	 * because the moved point may have been an extreme. Draw points are set directly, without
	 * replaying deform actions.
	 */
	public void SetPoint(int iIndex, float x, float y){
		int iPoints = m_Points.size();
		if(iIndex >= iPoints){
			AddPoint(x, y);
		}else{
			PointF point = m_Points.get(iIndex);
			point.x = x;
			point.y = y;
			PointF pointDraw = m_PointDraw.get(iIndex);
			pointDraw.x = x/m_fResolution;
			pointDraw.y = y/m_fResolution;

			point = m_Points.get(0);
			m_Rect.set(point.x, point.y, point.x, point.y);
			for(int i= 1; i < iPoints; i++){
				point = m_Points.get(i);
				if(point.x < m_Rect.left)
					m_Rect.left = point.x;
				else if(point.x > m_Rect.right)
					m_Rect.right = point.x;
				if(point.y < m_Rect.top)
					m_Rect.top = point.y;
				else if(point.y > m_Rect.bottom)
					m_Rect.bottom = point.y;
			}
			m_RectDraw.set( m_Rect.left/m_fResolution, m_Rect.top/m_fResolution,
							m_Rect.right/m_fResolution, m_Rect.bottom/m_fResolution);
			if(m_Shape == STAMP && m_Bitmap != null){
				float fWidth2 = m_Bitmap.getWidth()/m_fResolution/2;
				float fHeight2 = m_Bitmap.getHeight()/m_fResolution/2;
				m_RectDraw.left -= fWidth2;
				m_RectDraw.right += fWidth2;
				m_RectDraw.top -= fHeight2;
				m_RectDraw.bottom += fHeight2;
			}
		}
	}
	
	/**
	 * Paints the mark onto canvas, where a draw-unit value v maps to (v - scroll) * zoom. The
	 * canvas state is saved and restored around the clip and paint changes; eraser-move marks and
	 * MOVE marks are never drawn.
	 */
	public void DrawMark(Canvas canvas, Bitmap BkBitmap, Paint paint, float fZoom, float fScrlX, float fScrlY)
	{
		//draw a mark into one surface
		try{
			if(canvas == null || m_bDeleted || m_Shape == RECT_MOVEABLE_ERASER
						|| m_Shape == MOVE)
				return;
			canvas.save();
			// Text is always filled; other shapes are outlined when m_iSubType is 0 and filled
			// otherwise.
			paint.setStyle(m_Shape != TEXT && m_iSubType ==0 ? Paint.Style.STROKE : Paint.Style.FILL);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setColor(m_dwColor);
			paint.setStrokeWidth(m_iPenWidth * fZoom);
			paint.setAntiAlias(true);
	
			int iPoints = m_PointDraw.size();
			// The erased area is stored in draw units, so it gets the same translate-then-scale
			// mapping as the points before being cut out; the identity case skips building a
			// matrix.
			if(m_ClipPath != null){
				if(fZoom == 1 && fScrlX ==0 && fScrlY == 0)
					canvas.clipPath(m_ClipPath, Region.Op.DIFFERENCE);
				else{
					Matrix matrix = new Matrix();
					matrix.postTranslate(-fScrlX, -fScrlY);
					matrix.postScale(fZoom, fZoom);
					Path path = new Path();
					m_ClipPath.transform(matrix, path);
					canvas.clipPath(path, Region.Op.DIFFERENCE);
				}
			}
	
			switch(m_Shape){
			case LINE:
				if(iPoints < 2)
					break;
				{
					PointF p0 = m_PointDraw.get(0);
					PointF p1 = m_PointDraw.get(1);
					canvas.drawLine((p0.x -fScrlX)*fZoom, (p0.y-fScrlY)*fZoom, 
									(p1.x -fScrlX)*fZoom, (p1.y-fScrlY)*fZoom, paint);
				}
				break;
				
			case HIGH_LIGHT:
				// The multiply transfer mode is set on the caller's Paint and is not cleared here;
				// the case then falls through to the freehand drawing.
				paint.setXfermode ( new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
			case FREEHAND:
			case POLYGON:
				if(m_iSubType !=0)
				{
					// Filled variant: one closed winding path through all points; at least one
					// point is required.
					Path path =new Path();
					PointF point = m_PointDraw.get(0);
					path.moveTo((point.x - fScrlX)*fZoom, (point.y-fScrlY)*fZoom);
					for(int i = 1 ; i < iPoints; i++)
					{
						point = m_PointDraw.get(i);
						path.lineTo((point.x - fScrlX)*fZoom, (point.y-fScrlY)*fZoom);
					}
					path.setFillType(Path.FillType.WINDING);
					canvas.drawPath(path, paint);
				}
				else
				{
					// Segment list for drawLines: each interior point is written twice, as the end
					// of one segment and the start of the next. Three points give iLines=2 and
					// pts=[p0,p1,p1,p2]; a single point gives [p0,p0], a zero-length segment that
					// the round cap shows as a dot.
					int iLines = Math.max(iPoints -1, 1);
					float[] pts = new float[iLines *4];
					PointF point = m_PointDraw.get(0);
					pts[0] = (point.x - fScrlX)*fZoom;
					pts[1] = (point.y-fScrlY)*fZoom;
					for(int i = 1 ; i < iPoints -1; i++)
					{
						point = m_PointDraw.get(i);
						pts[i*4] = pts[i*4-2] = (point.x - fScrlX)*fZoom;
						pts[i*4+1] = pts[i*4-1] = (point.y-fScrlY)*fZoom;
					}
					point = m_PointDraw.get(iPoints-1);
					pts[iLines*4-2] = (point.x - fScrlX)*fZoom;
					pts[iLines*4-1] = (point.y-fScrlY)*fZoom;
					canvas.drawLines(pts,paint);
				}
				break;
								
			case RECTANGLE:
			case ELLIPSE:
				if(m_RectDraw != null){
					RectF rcRect = new RectF((m_RectDraw.left -fScrlX)*fZoom,
											(m_RectDraw.top-fScrlY)*fZoom,
											(m_RectDraw.right -fScrlX)*fZoom, 
											(m_RectDraw.bottom-fScrlY)*fZoom);
					if(m_Shape ==RECTANGLE)
						canvas.drawRect(rcRect, paint);
					else
						canvas.drawOval(rcRect, paint);
				}
				break;
				
			case POINTER:
				if(m_Rect != null){
					RectF rcDraw = new RectF(	m_RectDraw.left - fScrlX,
												m_RectDraw.top - fScrlY,
												m_RectDraw.right - fScrlX,
												m_RectDraw.bottom - fScrlY);
					// A source box under 16 units in both directions counts as a tap: the shared
					// bitmap is centered on it at its own pixel size, and only its position
					// follows the zoom.
					if(m_Rect.width() < 16 && m_Rect.height() < 16 && m_PointerBmp != null){
						int iWidth = m_PointerBmp.getWidth();
						int iHeight = m_PointerBmp.getHeight();
						canvas.drawBitmap(m_PointerBmp, 
									rcDraw.centerX()*fZoom - iWidth /2.0f,
									rcDraw.centerY()*fZoom - iHeight /2.0f, null);
						}
					else{
						// Larger pointer areas become a rounded rectangle whose corner radius is
						// eight pen widths, at least 1 pixel.
						float fCornerWidth = Math.max(m_iPenWidth *8 * fZoom, 1);
						rcDraw.left *= fZoom;
						rcDraw.right *= fZoom;
						rcDraw.top *= fZoom;
						rcDraw.bottom *= fZoom;
						canvas.drawRoundRect(rcDraw, fCornerWidth, fCornerWidth, paint);
					}
				}
				break;
				
			case TEXT:
				PaintText(canvas, paint, fZoom, fScrlX, fScrlY);
				break;
			
			case IMAGE:
				if(iPoints >= 1 && m_Bitmap != null){
					Matrix matrix = new Matrix();
					// The bitmap is first scaled to the draw box size, then moved to the scrolled
					// box origin, then zoomed; a zero-sized bitmap yields scale 0 instead of
					// dividing by zero.
					float fWidth = m_Bitmap.getWidth();
					float fSx = (fWidth == 0) ? 0 : (m_RectDraw.width() / fWidth);
					float fHeight = m_Bitmap.getHeight();
					float fSy = (fHeight == 0) ? 0 : (m_RectDraw.height() / fHeight);
					matrix.postScale(fSx, fSy, 0, 0);
					matrix.postTranslate(m_RectDraw.left - fScrlX, m_RectDraw.top - fScrlY);
					matrix.postScale(fZoom, fZoom);
					canvas.drawBitmap(m_Bitmap, matrix, null);
				}
				break;
			
			case RECT_ERASER:
				// The eraser stroke outline becomes the clip and the background bitmap is painted
				// through it at canvas origin, restoring the background under the stroke.
				if(BkBitmap != null){
					Path[] path={new Path()};
					if(EraseRgn(fZoom, fScrlX, fScrlY, path,1,1)){
						canvas.clipPath(path[0]);
						canvas.drawBitmap(BkBitmap, 0, 0, null);
					}
				}
				break;
			case STAMP:
				if(m_Bitmap != null){
					Matrix matrix = new Matrix();
					float fWidth = m_Bitmap.getWidth();
					float fSx = (fWidth == 0) ? 0 : (m_RectDraw.width() / fWidth);
					float fHeight = m_Bitmap.getHeight();
					float fSy = (fHeight == 0) ? 0 : (m_RectDraw.height() / fHeight);
					matrix.postScale(fSx, fSy, 0, 0);
					matrix.postTranslate(m_RectDraw.left - fScrlX, m_RectDraw.top - fScrlY);
					matrix.postScale(fZoom, fZoom);
					canvas.drawBitmap(m_Bitmap, matrix, null);
				}
				break;
			}
			canvas.restore();
		}catch(Exception e){
			JNLog.ReportException(e, "JNMark::DrawMark() Shape %d", m_Shape);
		}
	}
	
	/**
	 * Screen rectangle covered by the mark at the given zoom and scroll. A deleted or pointless
	 * mark gets a rectangle at -Float.MAX_VALUE that intersects nothing. With bIncludeLineWidth, a
	 * box of (10,10,50,30), scroll (5,0) and zoom 2 becomes (10,20,90,60), and a LINE with pen 4
	 * grows by 4 to (6,16,94,64).
	 */
	public RectF GetMarkArea(float fZoom, float fScrlX, float fScrlY, boolean bIncludeLineWidth)
	{
		RectF rcMarkArea;
		if(m_bDeleted || m_Rect == null)
			rcMarkArea = new RectF(-Float.MAX_VALUE, -Float.MAX_VALUE,
									-Float.MAX_VALUE, -Float.MAX_VALUE);
		else{
			rcMarkArea = new RectF(m_RectDraw);
			rcMarkArea.sort();
			rcMarkArea.offset(-fScrlX, -fScrlY);
			rcMarkArea.left *= fZoom;
			rcMarkArea.top *= fZoom;
			rcMarkArea.right *= fZoom;
			rcMarkArea.bottom *= fZoom;
			
			if(bIncludeLineWidth){
				float fLineWidth;
				switch(m_Shape){
				case POINTER:
					if(m_Rect.width() < 16 && m_Rect.height() < 16 && m_PointerBmp != null){
						float fWidth2 = m_PointerBmp.getWidth() / 2.0f;
						float fHeight2 = m_PointerBmp.getHeight() / 2.0f;
						// A tapped pointer is drawn as an unscaled bitmap, so its area collapses
						// to the center and then spans half the bitmap size each way in screen
						// pixels.
						rcMarkArea.left = rcMarkArea.right = (rcMarkArea.left + rcMarkArea.right)/2;
						rcMarkArea.top = rcMarkArea.bottom = (rcMarkArea.top + rcMarkArea.bottom)/2;
						rcMarkArea.inset(-fWidth2, -fHeight2);
						fLineWidth = 0;
					}else
						fLineWidth = m_iPenWidth * fZoom /2;
					break;
				default:
					fLineWidth = 0;
					break;
				case LINE:
				case HIGH_LIGHT:
				case FREEHAND:
				case POLYGON:
					fLineWidth = m_iPenWidth * fZoom /2;
					break;
				case RECT_ERASER:
				case RECT_MOVEABLE_ERASER:
					// Erasers reach four pen widths beyond their path, matching the half-size used
					// by EraseRgn.
					fLineWidth = m_iPenWidth * fZoom *4;
					break;
				case RECTANGLE:
				case ELLIPSE:
					fLineWidth = m_iPenWidth * fZoom /2;
					break;
				}
				rcMarkArea.inset(-fLineWidth,-fLineWidth);
			}
		}
		return rcMarkArea;
	}

	/**
	 * Appends the eraser's swept outline to paths[0] in screen coordinates, one outline per
	 * consecutive point pair or one square for a single point. The half-size is pen*zoom*4 scaled
	 * by fScaleX/fScaleY; pen 2 at zoom 1 gives a 16x16 square. Returns false for non-eraser
	 * shapes, a missing path or no points.
	 */
	protected boolean EraseRgn(float fZoom, float fScrlX,float fScrlY, Path[] paths, float fScaleX,float fScaleY)
	{
		if(paths == null || paths[0]==null || (m_Shape !=(RECT_ERASER) && m_Shape != RECT_MOVEABLE_ERASER))
			return false;
		int iPoints = m_PointDraw.size();
		if(iPoints <=0)
			return false;
		float fLineWidth = m_iPenWidth * fZoom *4;
		SizeF szEraser = new SizeF(fLineWidth * fScaleX,fLineWidth * fScaleY);
		PointF point = m_PointDraw.get(0);
		PointF point0 = new PointF((point.x - fScrlX)*fZoom, (point.y-fScrlY)*fZoom);

		if(iPoints == 1){
			EraseSegRgn(point0, point0, szEraser, paths);
		}
		else{
			PointF point1 = new PointF();
			for(int i = 1 ; i < iPoints; i++){
				point = m_PointDraw.get(i);
				point1.x = (point.x - fScrlX)*fZoom;
				point1.y = (point.y-fScrlY)*fZoom;
				EraseSegRgn(point0, point1, szEraser, paths);
				point0.x = point1.x;
				point0.y = point1.y;
			}
		}
		return true;
	}
	
	/**
	 * Adds to paths[0] the area swept by an axis-aligned box of half-size szEraser moving from
	 * point0 to point1. A diagonal move gives a six-sided outline, with the points swapped first
	 * so point0 is the upper one; a horizontal, vertical or zero-length move gives one rectangle
	 * spanning both end boxes.
	 */
	public static void EraseSegRgn(	PointF point0, PointF point1,
										SizeF szEraser, Path[] paths){
		if(paths == null)
			return;
		if(point0.x != point1.x && point0.y != point1.y){
			if(point0.y > point1.y){
				PointF point = point0;
				point0 = point1;
				point1 = point;
			}
			paths[0].moveTo( point0.x-szEraser.cx, point0.y-szEraser.cy);
			// Moving down-right, the outline runs top-left, bottom-left at the start, then
			// bottom-left, bottom-right, top-right at the end, then top-right at the start; moving
			// down-left uses the mirrored corner order.
			if(point0.x < point1.x){
				paths[0].lineTo( point0.x-szEraser.cx, point0.y+szEraser.cy);
				paths[0].lineTo( point1.x-szEraser.cx, point1.y+szEraser.cy);
				paths[0].lineTo( point1.x+szEraser.cx, point1.y+szEraser.cy);
				paths[0].lineTo( point1.x+szEraser.cx, point1.y-szEraser.cy);
			}
			else{
				paths[0].lineTo( point1.x-szEraser.cx, point1.y-szEraser.cy);
				paths[0].lineTo( point1.x-szEraser.cx, point1.y+szEraser.cy);
				paths[0].lineTo( point1.x+szEraser.cx, point1.y+szEraser.cy);
				paths[0].lineTo( point0.x+szEraser.cx, point0.y+szEraser.cy);
			}
			paths[0].lineTo( point0.x+szEraser.cx, point0.y-szEraser.cy);
			paths[0].lineTo( point0.x-szEraser.cx, point0.y-szEraser.cy);
		}
		//For a rect, draw whatever direction
		else{
			float fLeft = point0.x <= point1.x ?  point0.x : point1.x; 
			float fRight = point0.x <= point1.x ?  point1.x : point0.x; 
			float fTop = point0.y <= point1.y ?  point0.y : point1.y; 
			float fBottom = point0.y <= point1.y ?  point1.y : point0.y; 

			paths[0].addRect(	fLeft-szEraser.cx,
								fTop-szEraser.cy,
								fRight+szEraser.cx,
								fBottom+szEraser.cy,
								Path.Direction.CCW);
		}
	}

	/**
	 * Records a move/resize and replays all deforms. If the replayed chain no longer leads back to
	 * this mark's ID, the new action is dropped and the previous state recomputed. A mark pushed
	 * so its right or bottom edge is negative becomes deleted; otherwise the erased area is
	 * rebuilt for the new shape. MOVE marks only store the action.
	 */
	public void AddAffineAction(int iID, int iRefID, int iUserID, int iHandle,
								float fMoveX, float fMoveY){
		if(m_Actions == null)
			m_Actions = new ArrayList<Action>();

		Action action = new Action();
		action.iID = iID;
		action.iRefID = iRefID;
		action.iHandle = iHandle;
		action.fMoveX = fMoveX;
		action.fMoveY = fMoveY;
		m_Actions.add(action);
		if(m_Shape != MOVE){
			if( !CalcDeformRecursively()){
				m_Actions.remove(m_Actions.size()-1);
				CalcDeformRecursively();
			}
			if((m_RectDraw.right < 0)||(m_RectDraw.bottom < 0))
				m_bDeleted = true;
			else
				CalcEraseRgn(null);
		}
	}
		
	/**
	 * Records that pMark erased this mark. The loop copies each of the eraser's actions in turn,
	 * so the offsets of its last action are kept. A total erase hides the mark; a partial one
	 * creates the clip path if needed and rebuilds it from all erase actions.
	 */
	public void AddEraseAction(JNMark pMark, int iRefID, boolean bTotalErased){
		if(pMark != null){
			Action action = new Action();
			action.iID = pMark.m_iID;
			action.iRefID = iRefID;
			action.pMark = pMark;
			if(m_Actions == null)
				m_Actions = new ArrayList<Action>();

			if(pMark.m_Actions != null && pMark.m_Actions.size()>0){
				for(int i = 0; i < pMark.m_Actions.size(); i++){
					Action a = pMark.m_Actions.get(i);
					action.fMoveX = a.fMoveX;
					action.fMoveY = a.fMoveY;
				}
				m_Actions.add(action);
			}else{
				action.fMoveY = action.fMoveX = 0;
				m_Actions.add(action);
			}
			m_bDeleted = bTotalErased;
			if(!m_bDeleted){
				if(m_ClipPath == null)
					m_ClipPath = new Path();
				CalcEraseRgn(null);
			}
		}
	}
	
	/**
	 * Resets the draw box from m_Rect, then walks actions from newest to oldest along the
	 * reference chain. The first eligible action is applied, and after that only an action whose
	 * iID equals the previous iRefID. For m_iID 5 with actions A(7, ref 5) then B(9, ref 7), B is
	 * applied, then A, ending at ref 5, so the result is true.
	 */
	protected boolean CalcDeformRecursively()
	{
		boolean bResult = true;
		int iRefID = 0;
		
		m_RectDraw.set(m_Rect.left/m_fResolution, m_Rect.top/m_fResolution, 
						m_Rect.right/m_fResolution, m_Rect.bottom/m_fResolution);
		if(m_Shape == STAMP && m_Bitmap != null){
			float fWidth2 = m_Bitmap.getWidth()/m_fResolution/2;
			float fHeight2 = m_Bitmap.getHeight()/m_fResolution/2;
			m_RectDraw.left -= fWidth2;
			m_RectDraw.right += fWidth2;
			m_RectDraw.top -= fHeight2;
			m_RectDraw.bottom += fHeight2;
		}
		for(int iAction = m_Actions.size()-1; iAction >=0; iAction--){
			Action action= m_Actions.get(iAction);
			if((action.iHandle & ~0xffff) != 0)
				continue;
			if( iRefID == 0  || (action.iID == iRefID)){
				iRefID = action.iRefID;
				// Wrapping m_RectDraw in a one-element array lets CalcDeform move the mark's own
				// box in place.
				RectF DeformRect[] = {m_RectDraw};
				CalcDeform(DeformRect, action);
			}
		}
		// Draw points are rebuilt even when the chain did not reach this mark, so callers see the
		// deformed shape either way.
		CalcDrawPoints(m_RectDraw);
		if(iRefID != m_iID)
			bResult = false;
		return bResult;
	}
	
	/**
	 * Applies one action's offsets to the edges of DeformRect[0] chosen by its handle. An action
	 * with iID 0 leaves the box alone and still returns true; an unknown handle returns false.
	 */
	protected boolean CalcDeform(RectF[] DeformRect, Action action){
		boolean bResult = true;
		try{
			if(action.iID != 0){
				switch(action.iHandle){
				case hitTopLeft:
					DeformRect[0].left += action.fMoveX;
					DeformRect[0].top += action.fMoveY;
					break;
				case hitTopRight:
					DeformRect[0].right += action.fMoveX;
					DeformRect[0].top += action.fMoveY;
					break;
				case hitBottomRight:
					DeformRect[0].right += action.fMoveX;
					DeformRect[0].bottom += action.fMoveY;
					break;
				case hitBottomLeft:
					DeformRect[0].left += action.fMoveX;
					DeformRect[0].bottom += action.fMoveY;
					break;
				case hitTop:
					DeformRect[0].top += action.fMoveY;
					break;
				case hitRight:
					DeformRect[0].right += action.fMoveX;
					break;
				case hitBottom:
					DeformRect[0].bottom += action.fMoveY;
					break;
				case hitLeft:
					DeformRect[0].left += action.fMoveX;
					break;
				case hitMiddle:
					DeformRect[0].left += action.fMoveX;
					DeformRect[0].top += action.fMoveY;
					DeformRect[0].right += action.fMoveX;
					DeformRect[0].bottom += action.fMoveY;
					break;
				default:
					bResult = false;
					break;
				}
			}
		}
		catch(Exception e){
			JNLog.ReportException(e, "CJNMark::CalcDeform()");
			bResult = false;
		}
		return bResult;
	}
	
	/**
	 * Rebuilds m_PointDraw by mapping every source point from m_Rect into DeformRect. For a box
	 * (0,0,100,50) mapped to (10,10,60,35) the scale is 0.5 both ways, so point (40,20) goes to
	 * (30,20). Shapes without a branch, and a mark with no points, end with an empty list and
	 * false.
	 */
	protected boolean CalcDrawPoints(RectF DeformRect)
	{
		boolean bResult;
		try{
			m_PointDraw.clear();
			
			int iPoints = m_Points.size();
			if(iPoints <= 0)
				bResult = false;
			else switch(m_Shape){
			default:
				bResult = false;
				break;
				
			case LINE:
			case RECTANGLE:
			case ELLIPSE:
			case TEXT:
			case POINTER:
			case IMAGE:
				// A horizontal or vertical two-point shape has an empty source box and zero scale
				// on one axis, so its draw points are taken straight from the box corners instead.
				if(m_Rect.isEmpty()){
					PointF point0 = new PointF(DeformRect.left, DeformRect.top);
					m_PointDraw.add(point0);
					PointF point1 = new PointF(DeformRect.right, DeformRect.bottom);
					m_PointDraw.add(point1);
					m_RectDraw.set(point0.x, point0.y, point1.x, point1.y);
					bResult = true;
					break;
				}
				//fall through

			case FREEHAND:
			case POLYGON:
			case HIGH_LIGHT:
			case RECT_ERASER:
			case RECT_MOVEABLE_ERASER:
			{
				// A zero extent on one axis gives scale 0 there, collapsing all points onto the
				// box edge on that axis.
				float fWidth = m_Rect.width();
				float fSx = (fWidth == 0) ? 0 : (DeformRect.width() / fWidth);
				float fHeight = m_Rect.height();
				float fSy = (fHeight == 0) ? 0 : (DeformRect.height() / fHeight);
				for(int i = 0 ; i < iPoints; i++){
					PointF point = m_Points.get(i);
					PointF pointDraw = new PointF(	(point.x - m_Rect.left)*fSx + DeformRect.left,
													(point.y - m_Rect.top)*fSy + DeformRect.top);
					m_PointDraw.add(pointDraw);
				}
			}
				bResult = true;
				break;
			case STAMP:{
				// The stamp box is the point box widened by half the bitmap in source units, using
				// integer division; the first draw point is the box's top-left, the second is the
				// mapped stamp center.
				RectF Rect = new RectF(m_Rect);
				if(m_Bitmap != null){
					float fWidth2 = m_Bitmap.getWidth()/2;
					float fHeight2 = m_Bitmap.getHeight()/2;
					Rect.left -= fWidth2;
					Rect.right += fWidth2;
					Rect.top -= fHeight2;
					Rect.bottom += fHeight2;
				}
				float fWidth = Rect.width();
				float fSx = (fWidth == 0) ? 0 : (DeformRect.width() / fWidth);
				float fHeight = Rect.height();
				float fSy = (fHeight == 0) ? 0 : (DeformRect.height() / fHeight);
				m_PointDraw.add(new PointF(DeformRect.left, DeformRect.top));
				PointF point = m_Points.get(0);
				PointF pointDraw = new PointF( 	(point.x - Rect.left)*fSx + DeformRect.left,
												(point.y - Rect.top)*fSy + DeformRect.top);
				m_PointDraw.add(pointDraw);
				}
				bResult = true;
				break;
			}
		}
		catch(Exception e){
			JNLog.ReportException(e, "JNMark::CalcDrawPoints()");
			bResult = false;
		}
		return bResult;
	}
	
	/**
	 * Rebuilds m_ClipPath from the erase actions of movable erasers, newest first, stopping at the
	 * first erase action made by any other eraser type. Each eraser copy's box is re-expressed
	 * against the current deformed box, scaled by the ratio of sizes, and its outline is added at
	 * zoom 1 with no scroll, so the clip stays in draw units. Move/resize actions along the
	 * reference chain update that box as the walk goes back.
	 */
	protected void CalcEraseRgn(Action pAction){
		if(m_ClipPath != null){
			m_ClipPath.reset();
			RectF Rect = new RectF(	m_RectDraw.left, m_RectDraw.top,
									m_RectDraw.right, m_RectDraw.bottom);
			float fWidth0 = Rect.width();
			float fHeight0 = Rect.height();
			RectF RectDraw = new RectF(Rect);
			RectF DeformRect[] = {RectDraw};
			int iRefID = -1;

			if(pAction != null){
				CalcDeform(DeformRect,pAction);
			}
			Path[] paths = {m_ClipPath};
			for(int iActions = m_Actions.size()-1; iActions >=0; iActions--){
				Action action= m_Actions.get(iActions);
				if(action.pMark != null){
					if(action.pMark.m_Shape != RECT_MOVEABLE_ERASER){
						break;
					}
					float fSx = (fWidth0==0) ? 0 : (RectDraw.width() / fWidth0);
					float fSy = (fHeight0==0) ? 0 : (RectDraw.height() / fHeight0);
					JNMark Mark = new JNMark(action.pMark);
					// Left and top edges are measured from the box's left and top, right and
					// bottom edges from its right and bottom, so each edge of the eraser follows
					// the nearest side of the resized mark.
					Mark.m_RectDraw.left = ((Mark.m_RectDraw.left - Rect.left) * fSx + RectDraw.left); 
					Mark.m_RectDraw.top = ((Mark.m_RectDraw.top - Rect.top) * fSy + RectDraw.top); 
					Mark.m_RectDraw.right = ((Mark.m_RectDraw.right - Rect.right) * fSx + RectDraw.right); 
					Mark.m_RectDraw.bottom = ((Mark.m_RectDraw.bottom - Rect.bottom) * fSy + RectDraw.bottom); 
					if(Mark.CalcDrawPoints(Mark.m_RectDraw))
						Mark.EraseRgn(1,0,0,paths,fSx,fSy);
				}else if(action.iID == iRefID || iRefID < 0){
					iRefID = action.iRefID;
					CalcDeform(DeformRect,action);
				}
			}
		}
	}
	
	/**
	*@return 1 Overlayed
	*@return 0 Displayed
	*@return -1 Other
	*/
	public int IsErasedBy(JNMark Eraser){
		// Returns -1 for deleted marks, eraser and MOVE marks, an eraser argument of another
		// shape, no overlap, or any exception, including createBitmap's rejection of a zero-sized
		// overlap.
		try{
			if(m_bDeleted || m_Shape==RECT_ERASER || m_Shape==MOVE|| m_Shape==RECT_MOVEABLE_ERASER)
				return -1;
			if(Eraser.m_Shape==RECT_ERASER || Eraser.m_Shape==RECT_MOVEABLE_ERASER){
				// Both areas are computed at zoom m_fResolution with no scroll, so they are in
				// source pixels; intersect replaces rcMark with the overlap.
				RectF rcMark = GetMarkArea(m_fResolution,0,0,true);
				RectF rcEraser = Eraser.GetMarkArea(m_fResolution,0,0,true);
				if(rcMark.intersect(rcEraser)==false)
					return -1;
				int iMarkCx = (int)Math.ceil(rcMark.width());
				int iMarkCy = (int)Math.ceil(rcMark.height());
				Bitmap MarkBitmap = Bitmap.createBitmap(iMarkCx,iMarkCy,Bitmap.Config.ARGB_8888);
				MarkBitmap.eraseColor(0);
				Canvas canvas = new Canvas(MarkBitmap);
				Path[] paths={new Path()};
				if(EraseRgn(m_fResolution, rcMark.left/m_fResolution,rcMark.top/m_fResolution, paths,1,1))
					canvas.clipPath(paths[0]);
				Paint paint = new Paint();
				// Drawing with scroll at the overlap's top-left divided by the resolution puts
				// that corner at bitmap origin, and DrawMark applies this mark's own erased clip,
				// so only its surviving pixels land in the bitmap.
				DrawMark(canvas, null, paint, m_fResolution,rcMark.left/m_fResolution,rcMark.top/m_fResolution);
				int[] pixels = new int[iMarkCx*iMarkCy];
				MarkBitmap.getPixels(pixels,0,iMarkCx,0,0,iMarkCx,iMarkCy);
				// Any non-transparent pixel means part of the mark is still visible in the overlap
				// (0); none means it is fully covered (1).
				for(int iPixel=0; iPixel < iMarkCx*iMarkCy; iPixel++)
					if(pixels[iPixel] != 0)
						return 0;
				return 1;
			}
		}catch (Exception e){
			JNLog.ReportException(e, "JNMark::IsErasedBy()");
		}
		return -1;
	}
	
	/**
	 * Loads an image file into an IMAGE mark and resizes the mark to the bitmap size times the
	 * resolution, anchored at its top-left corner. Returns -1 for another shape or an unreadable
	 * file, 0 when LoadImageData rejects the payload size, and 1 on success.
	 */
	public int SetBitmap(String strFilename){
		if(m_Shape != IMAGE )
			return -1;
		Bitmap bitmap = null;
		try{
			bitmap = BitmapFactory.decodeFile(strFilename);
		} catch (Exception e){
	        Log.e("JoinNet", "Exception "+e.toString());
		}
	        
		if(bitmap == null)
			return -1;

		m_Rect.sort();
		float fX0 = m_Rect.left;
		float fY0 = m_Rect.top;
		SetPoint(0, fX0, fY0);
		SetPoint(1, fX0+bitmap.getWidth()*m_fResolution, fY0+bitmap.getHeight()*m_fResolution);

		byte[] pBmpBits = null;
		int iBmpSize = 0;
		// For a .bmp file the 14-byte file header is checked for 'BM', its size field is read and
		// the next 8 bytes are skipped; the remaining size-14 bytes of info header and pixels are
		// used directly, otherwise LoadImageData builds them from the decoded pixels.
		if(JNUtil.StringEndWithNoCase(strFilename, ".bmp")){
			try {
				FileInputStream fis = new FileInputStream(strFilename);
				if( fis.read() == 'B'&& fis.read() == 'M'){
					byte[] b = new byte[4];
					if(fis.read(b) == 4){
						int iFileSize = JNUtil.GetInt(b,0);
						if( fis.skip(8) == 8){
							iBmpSize = iFileSize - 14;
							if(iBmpSize > 40){
								pBmpBits = new byte[iBmpSize];
								if(fis.read(pBmpBits, 0, iBmpSize) == iBmpSize){
									byte[] pCmpBuffer = new byte[iBmpSize];
								}
								else
									pBmpBits = null;
							}
						}
					}
				}
				fis.close();
			} catch (IOException e) {
				JNLog.ReportException(e, "JNCI::SetBitmap");
				pBmpBits = null;
			}
		}
		int iWidth = bitmap.getWidth();
		int iHeight = bitmap.getHeight();
		m_Bitmap = bitmap;
		int iResult = LoadImageData(pBmpBits, iBmpSize);
		if(iResult <= 0)
			return iResult;
		// The first four bytes of the image payload hold two shorts: the rounded left edge plus
		// the pixel width, and the rounded top edge plus the pixel height.
		int m_offset_x = Math.round(m_Rect.left);
		int m_offset_y = Math.round(m_Rect.top);
		int iOffset = 0;
		JNUtil.SetShort((short)(m_offset_x+iWidth), m_pData, iOffset);
		iOffset += 2;
		JNUtil.SetShort((short)(m_offset_y+iHeight), m_pData, iOffset);

		return 1;
	}
	
	/**
	 * Removes the newest action with the given ID, or an erase action with iID 0 whose eraser has
	 * it, together with every newer action that depends on it. The inner scan follows the chain:
	 * deleting 3 from [A(3, ref 1), B(4, ref 3), C(6, ref 4)] removes A, then B by ref 3, then C
	 * by ref 4. The shape is then replayed and, if back on the canvas, restored and its erased
	 * area rebuilt.
	 */
	public boolean DeleteAction(int iID){
		boolean bResult= false;
		for(int i=m_Actions.size()-1;i>=0;i--){
			Action action = m_Actions.get(i);
			if((action.iID == iID) || 
					(action.iID == 0 && action.pMark != null && action.pMark.m_iID ==iID)){
				m_Actions.remove(i);
				for(; i < m_Actions.size();){
					action = m_Actions.get(i);
					if(action.iRefID == iID){
						m_Actions.remove(i);
						iID = action.iID;
					}else
						i++;
				}
				CalcDeformRecursively();
				if((m_RectDraw.right >= 0)&&(m_RectDraw.bottom >= 0)){
					m_bDeleted = false;
					CalcEraseRgn(null);
				}
				bResult = true;
				break;
			}
		}
		return bResult;
	}
	
	/**
	 * Receives the sender's text layout: a four-byte float line height followed by width codes,
	 * where a byte under 255 is the width itself and 255 followed by a two-byte short means 255
	 * plus that short (0x0C is 12; 255 then 45 is 300). Received widths are extended with local
	 * measurements for the remaining characters, and per-character render offsets are computed
	 * when local glyphs are wider.
	 */
	public void SetTextWidth(byte[] PosInfo, boolean bAdjustRender){
		try{
			if(bAdjustRender){
				char[] wText = m_strContent.toCharArray();
				int len = m_strContent.length();
				int i = 0;
				// A requested adjustment is kept only when the text holds a letter from the listed
				// East Asian and punctuation blocks.
				for(; i < len; i++){
					if((wText[i]<0x20 || wText[i]>0x7f) && Character.isLetter(wText[i])){
						Character.UnicodeBlock ub = Character.UnicodeBlock.of(wText[i]);   
					    if ( ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION   
					    		||ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS   
					            ||ub == Character.UnicodeBlock.GENERAL_PUNCTUATION   
					            ||ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS  
					            ||ub == Character.UnicodeBlock.HIRAGANA  
					            ||ub == Character.UnicodeBlock.KATAKANA )   
					        break;   
					}
				}
				bAdjustRender = i < len;
			}
			if(PosInfo == null || PosInfo.length < 4){
				m_bAdjustRender = bAdjustRender;
				return;
			}
			m_fLineHeight = JNUtil.GetFloat(PosInfo, 0);
			
			float[] fCharWidth;
			int iPos = 4;
			int iWidthLen = 0;
			// First pass counts entries to size the array; a trailing 255 without two following
			// bytes is not counted, and the second pass skips it the same way.
			while(iPos < PosInfo.length){
				int iValue = PosInfo[iPos++] &0xff;
				if(iValue<255)
					iWidthLen++;
				else if(iPos+2 <= PosInfo.length){
					iWidthLen++;
					iPos+=2;
				}
			}
			fCharWidth = new float[iWidthLen];
			iWidthLen = 0;
			iPos = 4;
			while(iPos < PosInfo.length){
				int iValue = PosInfo[iPos++] &0xff;
				if(iValue<255)
					fCharWidth[iWidthLen++] = iValue;
				else if(iPos+2 <= PosInfo.length){
					fCharWidth[iWidthLen++] = 255+JNUtil.GetShort(PosInfo,iPos);
					iPos+=2;
				}
			}
			m_fCharSrcWidth = CalcTextWidthLine(null, fCharWidth);
			
			m_fCharLocalWidth = CalcTextWidthLine(null, null);
			if(bAdjustRender == false){
				m_bAdjustRender = bAdjustRender;
				return;
			}
			m_bAdjustRender = false;
			//width arrays have no entries for line breaks and tabs
			for(int i=0,len=Math.min(m_fCharSrcWidth.length, m_fCharLocalWidth.length); i < len; i++){
				// Adjustment is needed only when some local glyph is wider than the space the
				// sender gave it, where glyphs would overlap.
				if(m_fCharSrcWidth[i] < m_fCharLocalWidth[i]){
					m_bAdjustRender = true;
					break;
				}
			}
			if(m_bAdjustRender == false)
				return;
			
			char[] wText = m_strContent.toCharArray();
			m_fCharPosXOffset = new float[m_fCharSrcWidth.length];
			int iRectCx = Math.round(m_RectDraw.right)-Math.round(m_RectDraw.left);
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setTypeface(Typeface.SANS_SERIF);
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setStrokeWidth(0);
			paint.setAntiAlias(true);
			// Layout mirrors the instance PaintText: same tab width, wrap rules and index
			// counting, so offsets line up with the characters it draws.
			float fDefTextSize = m_iPenWidth*10;
			float fTabCx = fDefTextSize*1.6f;
			float fCurrentTextSize = fDefTextSize;
			paint.setTextSize(fCurrentTextSize);

			PointF ptStart = new PointF(0, 0);
			float fPosX[] = new float[m_fCharSrcWidth.length];
			float fBound[][] = new float[m_fCharSrcWidth.length][2];
			for(int i = 0, len=m_strContent.length(), iWidthOffset=0; i < len; ){
				if(wText[i] == '\n'){
					ptStart.x = 0;
					i++;
					continue;
				}else if(wText[i] == '\t'){
					ptStart.x += fTabCx;
					i++;
					continue;
				}
				int j = m_strContent.indexOf('\n', i);
				if(j < 0)
					j = len;
				int iTab = m_strContent.indexOf('\t', i);
				if(iTab >= 0 && iTab < j)
					j = iTab;
				int iLen = j-i;
				// A run that does not fit after existing text wraps to a new line, and the same
				// run is tried again from x=0.
				if(ptStart.x > 0 && (ptStart.x + m_fCharSrcWidth[iWidthOffset] > iRectCx)){
					ptStart.x = 0;
					continue;
				}
				m_fCharPosXOffset[iWidthOffset] = ptStart.x;
				ptStart.x += m_fCharSrcWidth[iWidthOffset++];
				for(j=1; j<iLen && iWidthOffset < m_fCharSrcWidth.length; j++){
					m_fCharPosXOffset[iWidthOffset] = ptStart.x;
					float fRight = ptStart.x + m_fCharSrcWidth[iWidthOffset];
					if(fRight > iRectCx){
						// When a space is the character that overflows, it is consumed with the
						// current line so the next line does not start with it.
						if(wText[i+j]==' '){
							j++;
							iWidthOffset++;
						}
						break;
					}
					ptStart.x = fRight;
					iWidthOffset++;
				}
				boolean bDefaultLang;
				for(int k=0; k < j; k++){
					bDefaultLang = (wText[i+k]>=0x20 && wText[i+k]<=0x7f);
					float ts = bDefaultLang ? fDefTextSize : fDefTextSize;
					if(!bDefaultLang){
						Character.UnicodeBlock ub = Character.UnicodeBlock.of(wText[i+k]);   
					    if (ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION   
					    		||ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS   
					            ||ub == Character.UnicodeBlock.GENERAL_PUNCTUATION   
					            ||ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS  
					            ||ub == Character.UnicodeBlock.HIRAGANA  
					            ||ub == Character.UnicodeBlock.KATAKANA )
					    	ts *= 0.92f;
					}
					if(ts != fCurrentTextSize){
						fCurrentTextSize =ts;
						paint.setTextSize(fCurrentTextSize);
					}
					Rect bound = new Rect();
					// Ink bounds of each glyph, relative to its pen position, feed the overlap
					// calculations below; text size shrinks to 0.92 for characters in the listed
					// blocks.
					paint.getTextBounds(wText, i+k, 1, bound);
					fBound[k][0] = bound.left;
					fBound[k][1] = bound.right;
				}
				System.arraycopy(m_fCharPosXOffset, iWidthOffset-j, fPosX, 0, j);
				AdjustTextRenderPosForward(0, fPosX, fBound, j, ptStart.x);
				// Distance by which the last glyph's ink extends past the end of the segment; the
				// backward pass pulls glyphs left to absorb it.
				float fExceededSize = fPosX[j-1]+fBound[j-1][1]-ptStart.x;
				AdjustTextRenderPosBackward(fExceededSize, j-1, fPosX, fBound, j);
				for(int k=0,l=iWidthOffset-j; k < j; k++, l++){
					// Stores the correction, the adjusted x minus the nominal x, which PaintText
					// adds to the nominal position.
					m_fCharPosXOffset[l] = fPosX[k] - m_fCharPosXOffset[l];
				}
				i += j;
				if(j < iLen)
					ptStart.x = 0;
			}
		}catch(Exception e){
			// Clearing the widths makes PaintText draw nothing instead of using a half-built
			// layout.
			JNLog.ReportException(e, "JNMark::SetTextWidth()");
			m_fLineHeight = 0;
			m_fCharSrcWidth = null;
		}
	}
	
	/**
	 * Returns one width per character other than '\n' and '\t': the given widths cover the first
	 * characters and the rest are measured locally at pen*10*resolution. Also sets m_fLineHeight
	 * from the font's recommended spacing when it is still 0. Returns null for empty text or on
	 * exception.
	 */
	float[] CalcTextWidthLine(Paint paint, float[] fCharWidth){
		try{
			if(m_strContent == null || m_strContent.length()<=0)
				return null;
			Paint painttext;
			if(paint == null)
				painttext = new Paint();
			else
				painttext = new Paint(paint);
			painttext.setStyle(Paint.Style.STROKE);
			painttext.setTypeface(Typeface.SANS_SERIF);
			painttext.setTextAlign(Paint.Align.LEFT);
			painttext.setStrokeWidth(0);
			painttext.setTextSize(m_iPenWidth*10*m_fResolution);
			painttext.setAntiAlias(true);
			if(m_fLineHeight == 0){
				Paint.FontMetricsInt fmi = painttext.getFontMetricsInt();
				m_fLineHeight = painttext.getFontMetricsInt(fmi);
			}

			float[] fWidth;
			float[] fNewCharWidth;
			int start = 0;
			int end = m_strContent.length();
			int iWidthLen = 0;
			//skip the characters already covered by the given widths
			if(fCharWidth != null){
				// Steps over the characters the given widths already cover, run by run; for
				// "ab\ncd" with three widths it stops at 'd', so only 'd' is measured and four
				// widths come back.
				while(start < end && iWidthLen < fCharWidth.length){
					char c = m_strContent.charAt(start);
					if(c=='\n' || c=='\t'){
						start++;
						continue;
					}
					int lend = m_strContent.indexOf('\n', start);
					if(lend < 0)
						lend = end;
					int tab = m_strContent.indexOf('\t', start);
					if(tab >= 0 && tab < lend)
						lend = tab;
					int iLen = Math.min(lend - start, fCharWidth.length - iWidthLen); 
					start += iLen;
					iWidthLen += iLen;
				}
				// Widths that already cover every character are returned as the same array.
				if(start >= end)
					return fCharWidth;
			}

			// Sized for the remaining characters including line breaks and tabs, then trimmed to
			// the measured count below.
			fWidth = new float[end - start];
			iWidthLen = 0;
			while(start < end){
				char c = m_strContent.charAt(start);
				if(c=='\n' || c=='\t'){
					start++;
					continue;
				}
				int lend = m_strContent.indexOf('\n', start);
				if(lend < 0)
					lend = end;
				int tab = m_strContent.indexOf('\t', start);
				if(tab >= 0 && tab < lend)
					lend = tab;
				for(; start < lend; iWidthLen++,start++)
					fWidth[iWidthLen] = painttext.measureText(m_strContent, start, start+1);
			}
			if(fCharWidth == null){
				fNewCharWidth = new float[iWidthLen];
				System.arraycopy(fWidth,0,fNewCharWidth,0,iWidthLen);
			}
			else{
				fNewCharWidth = new float[fCharWidth.length + iWidthLen];
				System.arraycopy(fCharWidth,0,fNewCharWidth,0,fCharWidth.length);
				System.arraycopy(fWidth, 0, fNewCharWidth, fCharWidth.length, iWidthLen);
			}
			return fNewCharWidth;
		}catch (Exception e){
			JNLog.ReportException(e, "JNMark::CalcTextWidthLine()");
		}
		return null;
	}
	
	/**
	 * Encodes the local widths in the format SetTextWidth reads, limited to iMaxPosInfoLen bytes
	 * and to six more than the width count. With widths [12, 300] and a limit of 100, the limit
	 * becomes 8, the packet is 8 bytes, and it holds the line height, the byte 12, then 255 and a
	 * short 45. Empty text fails inside the try and returns null.
	 */
	public byte[] GetTextWidth(int iMaxPosInfoLen){
		try{
			int iPos, i, len;
			if(m_fCharLocalWidth == null)
				m_fCharLocalWidth = CalcTextWidthLine(null, null);
			if(iMaxPosInfoLen < 4)
				return null;
			// First pass computes how many bytes the widths need before the array is allocated;
			// widths that no longer fit stop the encoding.
			for(i=0,iPos=4,len=Math.min(iMaxPosInfoLen,m_fCharLocalWidth.length+6);
						i < m_fCharLocalWidth.length; ){
				float fWidth = m_fCharLocalWidth[i++];
				if(fWidth < 255){
					if(iPos >= len)
						break;
					iPos++;
					continue;
				}
				if(iPos +3 > len)
					break;
				iPos+=3;
			}
			byte[] PosInfo = new byte[Math.min(iPos+2,len)];
			JNUtil.SetFloat(m_fLineHeight, PosInfo, 0);
			iPos = 4;
			for(i=0; i < m_fCharLocalWidth.length; ){
				float fWidth = m_fCharLocalWidth[i++];
				if(fWidth<255){
					if(iPos +1 > len)
						break;
					// The cast drops the fractional part of the width.
					PosInfo[iPos++] = (byte)fWidth;
					continue;
				}
				if(iPos +3 > len)
					break;
				PosInfo[iPos++] = (byte)255;
				JNUtil.SetShort((short)(fWidth-255), PosInfo, iPos);
				iPos += 2;
			}
			// Two closing bytes, 0 and 2, are appended only when room remains.
			if(iPos +2 <= len){
				PosInfo[iPos++] = (byte) 0;
				PosInfo[iPos++] = (byte) 2;
			}
			return PosInfo;
		}catch(Exception e){
			JNLog.ReportException(e, "JNMark::GetTextWidth()");
		}
		return null;
	}

	/**
	 * Draws a text mark with the sender's character widths so line breaks match the sender. Lines
	 * are placed m_fLineHeight apart, scaled by zoom over resolution, inside the clipped mark
	 * rectangle. Nothing is drawn without a draw box, text or received widths.
	 */
	public void PaintText(Canvas canvas, Paint paint, float fZoom, float fScrlX, float fScrlY){
		try{
			if(m_RectDraw == null || m_strContent == null || m_strContent.length()<=0 || m_fCharSrcWidth == null)
				return;
			
			char[] wText = m_strContent.toCharArray();
			int iRectCx = Math.round(m_RectDraw.right)-Math.round(m_RectDraw.left);
			RectF rcDraw = new RectF(	m_RectDraw.left - fScrlX,
										m_RectDraw.top - fScrlY,
										m_RectDraw.right - fScrlX,
										m_RectDraw.bottom - fScrlY);
			RectF rcPaint = new RectF(	rcDraw.left * fZoom,
										rcDraw.top * fZoom,
										rcDraw.right * fZoom,
										rcDraw.bottom * fZoom);
			canvas.clipRect(rcPaint);
			float fDefTextSize = m_iPenWidth*10*fZoom;
			paint.setStrokeWidth(0);
			paint.setAntiAlias(true);
			float fTabCx = fDefTextSize*1.6f;
			float fCurrentTextSize = fDefTextSize;
			paint.setTextSize(fCurrentTextSize);
			float fAscent = -paint.ascent();
			fAscent += fZoom/m_fResolution/2;
			
			PointF ptStart = new PointF(0, 0);
			float fPosX[] = new float[m_fCharSrcWidth.length];
			float fPos[] = new float[m_fCharSrcWidth.length<<1];
			for(int i = 0, len=m_strContent.length(), iWidthOffset=0, iLine=0; i < len; ){
				if(wText[i] == '\n'){
					ptStart.x = 0;
					i++;
					iLine++;
					if(rcDraw.top + ptStart.y >= rcDraw.bottom)
						break;
					continue;
				}
				else if(wText[i] == '\t'){
					ptStart.x += fTabCx;
					i++;
					continue;
				}
				int j = m_strContent.indexOf('\n', i);
				if(j < 0)
					j = len;
				int iTab = m_strContent.indexOf('\t', i);
				if(iTab >= 0 && iTab < j)
					j = iTab;
				int iLen = j-i;
				// Same wrap rule as SetTextWidth: a run that does not fit after existing text
				// moves to the next line and is retried, so iLine counts wrapped lines as well as
				// line breaks.
				if(ptStart.x > 0 && (ptStart.x + m_fCharSrcWidth[iWidthOffset] > iRectCx)){
					ptStart.x = 0;
					iLine++;
					continue;
				}
				float fTop = rcPaint.top + m_fLineHeight*iLine*fZoom/m_fResolution + fAscent;
				fPosX[0] = ptStart.x *fZoom;
				ptStart.x += m_fCharSrcWidth[iWidthOffset++];
				// Positions come from the sender widths scaled by zoom, so glyph advances never
				// depend on local font metrics.
				for(j=1; j<iLen && iWidthOffset < m_fCharSrcWidth.length; j++){
					fPosX[j] = ptStart.x *fZoom;
					float fRight = ptStart.x + m_fCharSrcWidth[iWidthOffset];
					if(fRight > iRectCx){
						if(wText[i+j]==' '){
							j++;
							iWidthOffset++;
						}
						break;
					}
					ptStart.x = fRight;
					iWidthOffset++;
				}
				// In adjusted mode characters are drawn one at a time so each can take its own
				// size and the correction from m_fCharPosXOffset; otherwise the whole segment is
				// drawn in one drawPosText call with the computed positions.
				if(m_bAdjustRender){
					for(int k=0,l=iWidthOffset-j; k < j; k++){
						boolean bDefaultLang = (wText[i+k]>=0x20 && wText[i+k]<=0x7f);
						float ts = bDefaultLang ? fDefTextSize : fDefTextSize;
						if(!bDefaultLang){
							Character.UnicodeBlock ub = Character.UnicodeBlock.of(wText[i+k]);   
						    if (ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION   
						    		||ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS   
						            ||ub == Character.UnicodeBlock.GENERAL_PUNCTUATION   
						            ||ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS  
						            ||ub == Character.UnicodeBlock.HIRAGANA  
						            ||ub == Character.UnicodeBlock.KATAKANA )
						    	ts *= 0.92f;
						}
						if(ts != fCurrentTextSize){
							fCurrentTextSize =ts;
							paint.setTextSize(fCurrentTextSize);
						}
						canvas.drawText(wText,i+k,1,rcPaint.left+fPosX[k]+m_fCharPosXOffset[l++]*fZoom,fTop,paint);
					}
				}
				else{
					for(int k=0; k<j; k++){
						fPos[k*2] = fPosX[k]+rcPaint.left;
						fPos[k*2+1] = fTop;
					}
					canvas.drawPosText(wText, i, j, fPos, paint);
				}
				i += j;
				if (j<iLen){
					ptStart.x = 0;
					iLine++;
				}
			}
		}catch(Exception e){
			JNLog.ReportException(e, "JNMark::PaintText()");
		}
	}
	
	/**
	 * Walks a segment left to right: when glyph i's ink overlaps glyph i+1's, glyph i moves left
	 * by up to the free gap after glyph i-1 (for the first glyph, its left bearing) and glyph i+1
	 * moves right by the rest. At the last glyph, ink past fRightLimit is pulled back as far as
	 * the gap allows. For positions [0,10] with bounds (1,12) and (1,9), the overlap is 1 and
	 * glyph 0 moves to -1.
	 */
	void AdjustTextRenderPosForward(int iIndex, float[] fPosX, float[][] fBound, int iCount, float fRightLimit){
		if(iIndex >= iCount-1){
			if(fPosX[iIndex]+fBound[iIndex][1] > fRightLimit && iIndex > 0){
				float fShiftNext = fPosX[iIndex]+fBound[iIndex][1] - fRightLimit;
				float fShiftPrev = (fPosX[iIndex] + fBound[iIndex][0]) - fPosX[iIndex-1] - fBound[iIndex-1][1];
				fPosX[iIndex] -=  Math.min(fShiftNext, fShiftPrev);
			}
			return;
		}
		float fShiftNext = fPosX[iIndex]+fBound[iIndex][1] - fPosX[iIndex+1] - fBound[iIndex+1][0];
		if(fShiftNext <= 0){
			AdjustTextRenderPosForward(iIndex+1, fPosX, fBound, iCount, fRightLimit);
		}else{
			float fShiftPrev;
			if(iIndex>0)
				fShiftPrev = (fPosX[iIndex] + fBound[iIndex][0]) 
						- fPosX[iIndex-1] - fBound[iIndex-1][1];
			else
				fShiftPrev = fBound[0][0];
			if(fShiftPrev >= fShiftNext)
				fShiftPrev = fShiftNext;
			fPosX[iIndex] -= fShiftPrev;
			fPosX[iIndex+1] += fShiftNext -= fShiftPrev;
			AdjustTextRenderPosForward(iIndex+1, fPosX, fBound, iCount, fRightLimit);
		}
	}
	
	/**
	 * Pulls glyphs iIndex..iCount-1 left together by the gap before glyph iIndex, capped at the
	 * excess, then recurses one glyph earlier with what is left. With excess 3 and a gap of 2
	 * before the last glyph, it moves left by 2 and the remaining 1 shifts the last two glyphs.
	 */
	void AdjustTextRenderPosBackward(float fExceededSize, int iIndex, float[] fPosX, float[][] fBound, int iCount){
		if(iIndex<0 || fExceededSize <=0)
			return;
		float fShiftPrev;
		if(iIndex>0)
			fShiftPrev = (fPosX[iIndex] + fBound[iIndex][0]) 
								- fPosX[iIndex-1] - fBound[iIndex-1][1];
		else
			fShiftPrev = fBound[0][0];
		fShiftPrev = Math.min(fShiftPrev,fExceededSize);
		for(int i=iIndex; i < iCount; i++)
			fPosX[i] -= fShiftPrev;
		fExceededSize -= fShiftPrev;
		if(fExceededSize > 0)
			AdjustTextRenderPosBackward(fExceededSize, iIndex-1, fPosX, fBound, iCount);
	}

	/**
	 * Hit test of a click rectangle in screen pixels, with a tolerance of one zoomed pen width (0
	 * for images). The mark's area inflated by the tolerance must intersect the click first; each
	 * shape then applies its own finer test.
	 */
	public boolean IsOnMark(RectF rcClick, float fZoom, PointF ptScrl)
	{
		boolean bResult;
		float fMinDist;
		if(m_Shape == RECT_MOVEABLE_ERASER || m_Shape == RECT_ERASER)
			fMinDist = m_iPenWidth * fZoom;
		else if(m_Shape == IMAGE)
			fMinDist = 0;
		else
			fMinDist = m_iPenWidth * fZoom ;
		RectF rcOutter = GetMarkArea(fZoom,ptScrl.x,ptScrl.y,false);
		rcOutter.sort();
		rcOutter.inset(-fMinDist,-fMinDist);
		if(rcOutter.intersect(rcClick.left, rcClick.top, rcClick.right, rcClick.bottom)==false)
			bResult = false;
		else 
		 switch(m_Shape){
		default:
			bResult = false;
			break;
			
		case LINE:
		case HIGH_LIGHT:
		case RECT_ERASER:
		case RECT_MOVEABLE_ERASER:
		case FREEHAND:
		case POLYGON:
		{
			float fMinDist2 = fMinDist*fMinDist;
			RectF rcSeg = new RectF();
			bResult = false;
			int iPoints = m_PointDraw.size();
			PointF ptStart = m_PointDraw.get(0);
			float xs = (ptStart.x-ptScrl.x)*fZoom;
			float ys = (ptStart.y-ptScrl.y)*fZoom;
			for(int i = 1 ; i < iPoints; i++){
				PointF ptEnd = m_PointDraw.get(i);
				float xe = (ptEnd.x-ptScrl.x)*fZoom;
				float ye = (ptEnd.y-ptScrl.y)*fZoom;
				rcSeg.set(xs, ys, xe, ye);
				rcSeg.sort();
				rcSeg.inset(-fMinDist, -fMinDist);
				// A segment is hit when its inflated box meets the click and some click corner's
				// squared distance from JNUtil.Distance2FromLine is within the squared tolerance.
				if( rcSeg.intersect(rcClick.left, rcClick.top, rcClick.right, rcClick.bottom) &&
					(JNUtil.Distance2FromLine(xs,ys,xe,ye,rcClick.left,rcClick.top)<=fMinDist2 || 
					JNUtil.Distance2FromLine(xs,ys,xe,ye,rcClick.right,rcClick.top)<=fMinDist2 || 
					JNUtil.Distance2FromLine(xs,ys,xe,ye,rcClick.right,rcClick.bottom)<=fMinDist2 || 
					JNUtil.Distance2FromLine(xs,ys,xe,ye,rcClick.left,rcClick.bottom)<=fMinDist2)){
					bResult = true;
					break;
				}
				xs = xe;
				ys = ye;
			}
			}
			break;
			
		case RECTANGLE:
		{
			// Only the border counts: the click must miss the box shrunk by the tolerance. A
			// rectangle smaller than twice the tolerance shrinks to an empty box, which intersects
			// nothing, so any click in the outer area hits.
			RectF rcInner = GetMarkArea(fZoom,ptScrl.x,ptScrl.y,false);
			rcInner.inset(fMinDist,fMinDist);
			bResult = rcInner.intersect(rcClick.left, rcClick.top, rcClick.right, rcClick.bottom)==false;
			}
			break;
			
		case ELLIPSE:
		{
			PointF ptStart = m_PointDraw.get(0);
			float xs = (ptStart.x-ptScrl.x)*fZoom;
			float ys = (ptStart.y-ptScrl.y)*fZoom;
			PointF ptEnd = m_PointDraw.get(1);
			float xe = (ptEnd.x-ptScrl.x)*fZoom;
			float ye = (ptEnd.y-ptScrl.y)*fZoom;
			float fCenterX = (xs + xe)/2;
			float fCenterY = (ys + ye)/2;
			// Half-axes of the ellipse; the inner and outer ellipses use half-axes reduced and
			// enlarged by the tolerance, squared here.
			float fACx = Math.abs(xe - fCenterX);
			float fACy = Math.abs(ye - fCenterY);
			float fB2Cx = Math.max(fACx-fMinDist, 0);
			fB2Cx *= fB2Cx;
			float fB2Cy = Math.max(fACy-fMinDist, 0);
			fB2Cy *= fB2Cy;
			float fC2Cx = (fACx+fMinDist)*(fACx+fMinDist);
			float fC2Cy = (fACy+fMinDist)*(fACy+fMinDist);
			float fDist2Cx0 = (rcClick.left-fCenterX)*(rcClick.left-fCenterX);
			float fDist2Cy0 = (rcClick.top-fCenterY)*(rcClick.top-fCenterY);
			// A corner hits when it is on or outside the inner ellipse (b²x²+a²y² ≥ a²b²) and on
			// or inside the outer one; the corners are tried in the order top-left, top-right,
			// bottom-right, bottom-left.
			if( (fB2Cy*fDist2Cx0+fB2Cx*fDist2Cy0-fB2Cx*fB2Cy) >= 0 && (fC2Cy*fDist2Cx0+fC2Cx*fDist2Cy0-fC2Cx*fC2Cy) <= 0)
				bResult = true;
			else{
				float fDist2Cx1 = (rcClick.right-fCenterX)*(rcClick.right-fCenterX);
				if( (fB2Cy*fDist2Cx1+fB2Cx*fDist2Cy0-fB2Cx*fB2Cy) >= 0 && (fC2Cy*fDist2Cx1+fC2Cx*fDist2Cy0-fC2Cx*fC2Cy) <= 0)
					bResult = true;
				else{
					float fDist2Cy1 = (rcClick.bottom-fCenterY)*(rcClick.bottom-fCenterY);
					if( (fB2Cy*fDist2Cx1+fB2Cx*fDist2Cy1-fB2Cx*fB2Cy) >= 0 && (fC2Cy*fDist2Cx1+fC2Cx*fDist2Cy1-fC2Cx*fC2Cy) <= 0)
						bResult = true;
					else if( (fB2Cy*fDist2Cx0+fB2Cx*fDist2Cy1-fB2Cx*fB2Cy) >= 0 && (fC2Cy*fDist2Cx0+fC2Cx*fDist2Cy1-fC2Cx*fC2Cy) <= 0)
						bResult = true;
					else
						bResult = false;
				}
			}
			}
			break;
			
		case TEXT:
		case IMAGE:
		case POINTER:
		case STAMP:
			bResult = true;
			break;
		}
		return bResult;
	}
	
	/**
	 * Builds the serialized payload for IMAGE and STAMP marks. Without raw data it writes a
	 * 40-byte DIB info header (size, width, height, one plane, 24 or 32 bits, uncompressed, image
	 * size, four zero fields) followed by pixels. Returns -1 for other shapes or a missing bitmap,
	 * 0 when the payload exceeds the 0x40000 limit (m_pData unchanged), and 1 after setting
	 * m_pData.
	 */
	int LoadImageData(byte[] pBitmapData, int iBitmapSize){
		if(m_Shape != IMAGE && m_Shape != STAMP)
			return -1;
		if(pBitmapData == null){
			final int BI_RGB 	= 0;	
			if(m_Bitmap == null)
				return -1;
			int iWidth = m_Bitmap.getWidth();
			int iHeight = m_Bitmap.getHeight();
			int iPitch;
			if(m_Shape == IMAGE)
				iPitch = ((iWidth *3 +3)/4)*4;
			else
				iPitch = iWidth *4;
			iBitmapSize = 40 + iPitch*iHeight;
			pBitmapData = new byte[iBitmapSize];
			int[] pixels = new int[iWidth *iHeight];
			m_Bitmap.getPixels(pixels,0/*offset*/,iWidth,0,0,iWidth,iHeight);
			int iOffset =0;
			JNUtil.SetInt(40,pBitmapData,iOffset);
			iOffset += 4;
			JNUtil.SetInt(iWidth,pBitmapData,iOffset);
			iOffset += 4;
			JNUtil.SetInt(iHeight,pBitmapData,iOffset);
			iOffset += 4;
			JNUtil.SetShort((short)1,pBitmapData,iOffset);
			iOffset += 2;
			JNUtil.SetShort((short)(m_Shape == IMAGE ? 24 : 32),pBitmapData,iOffset);
			iOffset += 2;
			JNUtil.SetInt(BI_RGB,pBitmapData,iOffset);
			iOffset += 4;
			JNUtil.SetInt(iPitch*iHeight,pBitmapData,iOffset);
			iOffset += 4;
			JNUtil.SetInt(0,pBitmapData,iOffset);//XPelsPerMeter
			iOffset += 4;
			JNUtil.SetInt(0,pBitmapData,iOffset);
			iOffset += 4;
			JNUtil.SetInt(0,pBitmapData,iOffset);
			iOffset += 4;
			JNUtil.SetInt(0,pBitmapData,iOffset);
			iOffset += 4;
			//rows are stored bottom-up
			if(m_Shape == IMAGE)
			for(int iRow = iHeight-1; iRow >=0; iRow--){
				int iRowOffset = iRow * iWidth;
				for(int j=0; j < iWidth; j++){
					int iValue = pixels[iRowOffset+j];
					// Each ARGB pixel is written low byte first, giving blue, green, red and, for
					// stamps, alpha.
					pBitmapData[iOffset + j*3] = (byte)iValue;
					pBitmapData[iOffset + j*3 +1] = (byte)(iValue>>8);
					pBitmapData[iOffset + j*3 +2] = (byte)(iValue>>16);
				}
				iOffset += iPitch;
			}
			else if(m_Shape == STAMP)
			for(int iRow = iHeight-1; iRow >=0; iRow--){
				int iRowOffset = iRow * iWidth;
				for(int j=0; j < iWidth; j++){
					int iValue = pixels[iRowOffset+j];
					pBitmapData[iOffset + j*4] = (byte)iValue;
					pBitmapData[iOffset + j*4 +1] = (byte)(iValue>>8);
					pBitmapData[iOffset + j*4 +2] = (byte)(iValue>>16);
					pBitmapData[iOffset + j*4 +3] = (byte)(iValue>>24);
				}
				iOffset += iPitch;
			}
		}
		byte[] pCmpBuffer = new byte[iBitmapSize];
		int[] iUncmpSize = {iBitmapSize};
		int[] iCmpSize = new int[1];
		byte[] pSrcBuffer;
		int iCopySize;
		// The result of Jcz.ZipBuffer at level 9 is used when it succeeds into a buffer the size
		// of the input; otherwise the raw bytes are sent.
		if(Jcz.ZipBuffer(pBitmapData, 0, iUncmpSize, pCmpBuffer, iCmpSize, 9)){
			pSrcBuffer = pCmpBuffer;
			iCopySize = iCmpSize[0];
		}else{
			pSrcBuffer = pBitmapData;
			iCopySize = iBitmapSize;
		}
		byte[] pData;
		int iOffset;
		// IMAGE payloads reserve four leading bytes that SetBitmap fills; both types then store
		// the uncompressed size before the data.
		if(m_Shape == IMAGE){
			pData = new byte[4+4+iCopySize];
			iOffset = 4;
		}else if(m_Shape == STAMP){
			pData = new byte[4+iCopySize];
			iOffset = 0;
		}else
			return -1;
		JNUtil.SetInt(iBitmapSize,pData,iOffset);
		iOffset += 4;
		if(iOffset+iCopySize >= 0x40000)
			return 0;
		System.arraycopy(pSrcBuffer,0,pData,iOffset,iCopySize);
		m_pData = pData;
		return 1;
	}
	
	/**
	 * If loading fails, m_pData stays null.
	 */
	boolean LoadStampBitmap(){
		if(m_Shape == STAMP){
			boolean bResult = false;
			if(m_pData!=null)
				m_pData = null;
			int resourceId;
			// Pen widths 2, 5, 8, 12 and 20 have their own resources; any other width uses the
			// size1 pair, and m_iSubType 0 picks the first family.
			switch(m_iPenWidth){
			case 2:
				resourceId = m_iSubType==0 ? R.drawable.stamp0_size2 : R.drawable.stamp1_size2;
				break;
			case 5:
				resourceId = m_iSubType==0 ? R.drawable.stamp0_size5 : R.drawable.stamp1_size5;
				break;
			case 8:
				resourceId = m_iSubType==0 ? R.drawable.stamp0_size8 : R.drawable.stamp1_size8;
				break;
			case 12:
				resourceId = m_iSubType==0 ? R.drawable.stamp0_size12 : R.drawable.stamp1_size12;
				break;
			case 20:
				resourceId = m_iSubType==0 ? R.drawable.stamp0_size20 : R.drawable.stamp1_size20;
				break;
			default:
				resourceId = m_iSubType==0 ? R.drawable.stamp0_size1 : R.drawable.stamp1_size1;
				break;
			}
			m_Bitmap = BitmapFactory.decodeResource(JoinNet.m_JoinNet.getResources(), resourceId);
			if(m_Bitmap != null && LoadImageData(null, 0) > 0)
				bResult = true;
			return bResult;
		}
		return false;
	}
	
	/**
	 * Decodes received image data into m_Bitmap. Without bBitmap the bytes are an encoded image
	 * file decoded directly; with it they are a DIB info header plus pixels, which gets a 14-byte
	 * file header in a temporary file so the platform decoder can read it. Returns false for bad
	 * sizes, other shapes or failed decoding.
	 */
	public boolean RecvImageData(byte[] pData, int iDataSize, boolean bBitmap){
		boolean bResult;
		if(pData == null || iDataSize <=0 || iDataSize > pData.length)
			bResult = false;
		else if(m_Shape != STAMP && m_Shape != IMAGE )
			bResult = false;
		else if(bBitmap == false){
			m_Bitmap = BitmapFactory.decodeByteArray(pData, 0, iDataSize);
			bResult = m_Bitmap != null;
		}else{
			File TempFile = JNUtil.CreateTempFile("mki","");
			if(TempFile == null)
				bResult = false;
			else{
				Bitmap Bmp = null;
				try {
					FileOutputStream fos = new FileOutputStream(TempFile);
					byte[] b = new byte[4];
					fos.write('B');
					fos.write('M');
					// File size is the data size plus the 14-byte header, followed by four zero
					// bytes.
					JNUtil.SetInt(14 + iDataSize,b,0);
					fos.write(b);
					fos.write(0);
					fos.write(0);
					fos.write(0);
					fos.write(0);
					
					// Pixels start after both headers, plus a palette of 2^bits four-byte entries
					// when the compression field at offset 16 is 0 and the bit count at offset 14
					// is under 16; 8 bits gives an offset of 1078.
					int iOffset = 14 + 40;
					if(JNUtil.GetInt(pData, 16) == 0){
						int iBitCount = JNUtil.GetShort(pData,14);
						if(iBitCount < 16)
							iOffset += (1<<iBitCount)*4;
					}
					JNUtil.SetInt(iOffset,b,0);
					fos.write(b);
					fos.write(pData,0,iDataSize);
					fos.flush();
					fos.close();
					Bmp = BitmapFactory.decodeFile(TempFile.getAbsolutePath());
					TempFile.delete();
				} catch (Exception e){
			        Log.e("JoinNet", "Exception "+e.toString());
				}
				if(Bmp == null)
					bResult = false;
				else{
					m_Bitmap = Bmp;
					if(m_Shape != STAMP)
						bResult = true;
					else if(JNUtil.GetInt(pData, 16) != 0 || //not uncompressed 32 bit data
							JNUtil.GetShort(pData,14) !=32){
						bResult = true;
					}else if(40L + 4L*Bmp.getWidth()*Bmp.getHeight() > iDataSize){
						//pixel data shorter than the image: keep the decoded bitmap as it is
						bResult = true;
					}else{
						int iWidth = Bmp.getWidth();
						int iHeight = Bmp.getHeight();
						int[] iPixels = new int[iWidth *iHeight];
						Bmp.getPixels(iPixels,0/*offset*/,iWidth,0,0,iWidth,iHeight);
						Bmp = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
						m_Bitmap = Bmp;
						// Source rows are stored bottom-up, so the write row starts at the last
						// image row while the source index runs forward; the AND keeps each
						// decoded alpha masked by the source's fourth byte.
						for(int iRow = (iHeight-1)*iWidth, iIndex=0, i = 0; i< iHeight; i++,iRow -= iWidth){
							for(int j = 0; j < iWidth; j++){
								//take alpha from the fourth byte of each source pixel
								iPixels[iRow+j] &= (pData[iIndex++*4+40+3]<<24) |0xffffff;
							}
						}
						Bmp.setPixels(iPixels, 0/*offset*/,iWidth,0,0,iWidth,iHeight);
						bResult = true;
					}
				}
			}
		}
		return bResult;
	}
	
};
