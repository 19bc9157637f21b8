/*
 * Displays one whiteboard slide, either a decoded picture or a plain-text file, with dragging,
 * flinging, pinch zoom and button zoom, and lets a user with edit rights draw, select, move, erase
 * and delete marks on it. Zoom, scroll origin, current slide, decoded content, pending marks and
 * the pointer are static fields, so every WBView instance shares them and they outlive any single
 * view. Touch input goes to FlingAction for scrolling and zooming when m_DrawCtrl reports no
 * shape, and otherwise to the EditAction handlers, which build TrackerMark objects in
 * m_MarkDrawList. EndInput then commits a finished mark through JNCI.SendMark, or, for a focus
 * rectangle, through the jnkernel focus-pointer commands. onDraw paints the slide into an
 * off-screen bitmap, copies it to the screen, and overlays marks, the pointer, the eraser cursor
 * and, while touching, scroll bars.
 */
package com.elvovel.joinnet.Slide;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.ActivityHandler;
import com.elvovel.joinnet.Fling;
import com.elvovel.joinnet.JNCI;
import com.elvovel.joinnet.JNUI.JNFileExplorer;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNMessageBox;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.JNUI.Size;
import com.elvovel.joinnet.JNUI.SizeF;
import com.elvovel.joinnet.JoinNet;
import com.elvovel.joinnet.MultipleQuestioners;
import com.elvovel.joinnet.fregment.JNApiUtil;
import com.elvovel.joinnet.fregment.JNView;
import com.elvovel.joinnet.jnkernel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.TimerTask;

public class WBView  extends JNView
{
	/**
	 * Current zoom in screen pixels per slide unit. The pinch, fit and step paths each keep it
	 * within 0.01 to 100.
	 */
	static float m_fZoom=1;
	/**
	 * Slide coordinate, in unzoomed slide units, shown at the view's top-left corner. UpdateScroll
	 * keeps it within 0 and slide size minus view size divided by zoom.
	 */
	static PointF m_ptScrl=new PointF(0,0);
	static WhiteBoard.SlideInfo m_pSlideInfo;
	static Bitmap m_pImage;					// Bitmap content of picture slides
	/**
	 * Subsample factor used when the picture was decoded. DrawImage multiplies by it to restore
	 * the picture's full size.
	 */
	static int m_iImageScale;
	static String m_pFileText;				// Text content of text slides
	/**
	 * Marks being drawn or selected and not yet committed. Every entry is cast to TrackerMark. The
	 * committed marks live separately in m_pSlideInfo.MarkList.
	 */
	static MarkList m_MarkDrawList=new MarkList();
	/**
	 * Slide index the pointer belongs to. The pointer is drawn only while this equals the current
	 * slide's index, and -1 matches no slide.
	 */
	static int m_iPointerSlideIndex=-1;
	static JNMark m_Pointer;
	/**
	 * Eraser cursor. Its first point is the finger position; it is created on touch down for
	 * shapes 9 and 11 and cleared on release.
	 */
	static JNMark m_Eraser;
	/**
	 * Fit option that actually produced the zoom in SetSlide. It stays FIT_NONE when a stored zoom
	 * was used or the slide size needed for the fit is not positive.
	 */
	static SlideFit m_FitOption;
	/**
	 * Off-screen buffer the size of the view, rebuilt in onSizeChanged. Both it and m_BkCanvas are
	 * null while the view has zero width or height.
	 */
	protected Bitmap m_BkBitmap;
	protected Canvas m_BkCanvas;
	
	/**
	 * Slide-coordinate rectangle last brought into view. DelayRender(false) scrolls back to it
	 * when it is not empty.
	 */
	public static RectF m_rcFocus=new RectF(0,0,0,0);
	protected enum TouchAction {NONE,SCROLL,ZOOM};

	/**
	 * Touch positions in view pixels, the last one already applied to the scroll and the newest
	 * one. UpdateScroll applies their difference and then copies move into down, so each movement
	 * is applied exactly once.
	 */
	protected PointF m_ptClkDown=new PointF(-1,-1);
	protected PointF m_ptClkMove=new PointF(m_ptClkDown.x,m_ptClkDown.y);
	protected TouchAction m_TouchAction=TouchAction.NONE;
	/**
	 * Pinch midpoint and finger distances, at the start of the pinch and now. CalcZoomScrl scales
	 * m_fZoom by the ratio new/old.
	 */
	protected PointF m_ZoomMP=new PointF(-1,-1);
	protected float m_fZoomOldDist=-1;
	protected float m_fZoomNewDist=-1;
	/**
	 * True while a selection gesture still counts as a click. EditActionMove clears it once the
	 * selection rectangle grows past 5 units in width or height.
	 */
	boolean m_bClickSelect=true;

	/**
	 * While true, RefreshRect, SetSlide and SetPointer skip invalidation, and SetPointer leaves
	 * m_Pointer unchanged.
	 */
	boolean m_bDelayRender;
	
	ViewGroup m_Layout;
	TextView m_ZoomDisplay;
	protected SlideEditText m_Edit;
	
	/**
	 * Fit used for a slide that has neither a stored zoom nor a stored fit option. Text slides
	 * without a stored option stay at zoom 1.
	 */
	public static SlideFit m_DefFitOption=SlideFit.SHRINK_WIDTH;	
	/**
	 * Single paint shared by the drawing code. Its style, color and stroke width are changed by
	 * several methods, so each drawing step sets the values it needs.
	 */
	protected Paint m_Paint=new Paint();
	/**
	 * Scroll momentum helper. It also serves as the lock for every access to the fling state,
	 * including the timer callback started on release.
	 */
	protected Fling m_Fling=new Fling();
	GestureDetector m_GestureDetector;
	
	/**
	 * FIT_ options scale the slide to fill the view's width, height or both. SHRINK_ options use
	 * the same zoom but cap it at 1, so a small slide is never enlarged.
	 */
	static enum SlideFit{FIT_NONE,
		FIT_WIDTH,FIT_HEIGHT,FIT_PAGE,
		SHRINK_WIDTH,SHRINK_HEIGHT,SHRINK_PAGE};
	
	/**
	 * Result of EnableEditData. It gates EditMarkAction and decides whether EndInput commits or
	 * discards a pending mark.
	 */
	protected boolean m_bCanEditSlide=false;
	/**
	 * Holds the drawing-tool state. GetCurShape returning a negative value means no drawing tool
	 * is selected, so touch scrolls instead of drawing.
	 */
	protected DrawCtrl m_DrawCtrl=new DrawCtrl(this);
	/**
	 * Set while a touch that began on a mark handle is dragging, and cleared on release in
	 * EditActionUp.
	 */
	public boolean m_bTrackingMark=false;
	/**
	 * Recomputes whether marks may be edited on the current slide and passes the result to
	 * m_DrawCtrl in work mode 0. Editing needs work mode 0, IsMCUConnected(), the slide received
	 * and ready, IsSender(-1), and either an active slide or IsControllingMeeting(16); even then
	 * it follows the slide's bSlide flag. When editing is refused, every pending mark is removed
	 * from the end of the list and its area repainted, and the text box is hidden. An exception is
	 * logged, and m_bCanEditSlide is returned with whatever value it holds at that point.
	 */
	public boolean EnableEditData()
	{
		try
		{	
			int WorkMode=jnkernel.jn_info_GetWorkMode();
			
			// One-element array used as an out parameter. The slide counts only when
			// IsSlideReceived returns true and also sets ready[0].
			boolean ready[]=new boolean[1];
			if(WorkMode!=0 ||
					!JNCI.IsMCUConnected() ||
					!WhiteBoard.IsSlideReceived(m_pSlideInfo,ready) ||
					!ready[0])
				m_bCanEditSlide=false;
			else
			{
				if(MultipleQuestioners.IsSender(-1) &&
						(jnkernel.jn_info_IsThisSlideActive(m_pSlideInfo.iSlideIndex) ||
								MultipleQuestioners.IsControllingMeeting(16)))
					m_bCanEditSlide=m_pSlideInfo.bSlide;
				else m_bCanEditSlide=false;
			}

			// Uncommitted marks cannot outlive the loss of edit rights. Each one is repainted as
			// it is removed so that no trace stays on screen.
			if(!m_bCanEditSlide && m_MarkDrawList!=null)
			{
				while(!m_MarkDrawList.isEmpty())
				{
					TrackerMark pMark=(TrackerMark)m_MarkDrawList.removeLast();
					RefreshMarkArea(pMark);
				}
				if(m_Edit!=null) m_Edit.setVisibility(View.GONE);
			}
			// In other work modes the drawing controls keep their previous state.
			if(WorkMode==0 &&
					m_DrawCtrl!=null) m_DrawCtrl.EnableEditData(m_bCanEditSlide);
		}
		catch(Exception e) 
		{
			JNLog.ReportException(e,"WhiteBoard::EnableEditData()");
		}
		return m_bCanEditSlide;
	}
	
	/**
	 * All three constructors give the shared paint a stroke style, a sans-serif typeface and left
	 * alignment. SetSlide relies on these when it measures text slides, and DrawText relies on
	 * them when it draws.
	 */
	public WBView(Context context)
	{
		super(context);
		m_Paint.setStyle(Paint.Style.STROKE);
		m_Paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
		m_Paint.setTextAlign(Paint.Align.LEFT);
	}
	public WBView(Context context, AttributeSet attrs) 
	{
		super(context,attrs);
		m_Paint.setStyle(Paint.Style.STROKE);
		m_Paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
		m_Paint.setTextAlign(Paint.Align.LEFT);
	}
    public WBView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context,attrs,defStyle);
		m_Paint.setStyle(Paint.Style.STROKE);
		m_Paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
		m_Paint.setTextAlign(Paint.Align.LEFT);
    }
    /**
     * Created once and shared by every layout passed to SetLayout. It acts on the WBView held by
     * the whiteboard at click time, not on the view that installed it.
     */
    static View.OnClickListener m_ZoomListener;
	/**
	 * Binds the optional zoom label, the zoom buttons and the four scroll buttons found in the
	 * layout; any of them may be missing. It finishes with UpdateScroll so that the stored scroll
	 * origin is clamped to the current view.
	 */
	public void SetLayout(ViewGroup Layout)
	{
		m_Layout=Layout;
		m_ZoomDisplay=(TextView)Layout.findViewById(R.id.ZoomDisplay);
		// The label rounds to the nearest percent. For example, zoom 0.126 gives (int)(12.6+0.5) =
		// 13, so it shows "13%".
		if(m_ZoomDisplay!=null) m_ZoomDisplay.setText(String.format("%d%%", (int)(m_fZoom*100+0.5f)));

		ImageView ZoomInView=(ImageView)Layout.findViewById(R.id.ZoomIn);
		ImageView ZoomOutView=(ImageView)Layout.findViewById(R.id.ZoomOut);
		if(ZoomInView!=null || ZoomOutView!=null)
		{
			if(m_ZoomListener==null)
			{
				m_ZoomListener=new View.OnClickListener()
				{
		            @Override
					public void onClick(View view)
		            {
		    			WBView wbv=JoinNet.m_WhiteBoard.m_WBView;
		    			if(wbv==null) return;
		    			// Fixed zoom steps from 0.01 to 100 that each button walks through.
		    			float fStdZoom[]=new float[]
		    					{0.01f,0.02f,0.03f,0.04f,0.06f,
		    						0.09f,0.13f,0.18f,0.25f,0.35f,
		    						0.5f,0.7f,1,1.4f,2,
		    						3,4,6,8,12,
		    						16,25,32,50,64,
		    						100};
		    			float fZoom;
		    			// Zoom in takes the first step that exceeds the current zoom by more than
		    			// about 1%. At zoom 1, step 1 fails because 1 is not below 0.99, and 1.4
		    			// passes because 1 is below 1.386, so the new zoom is 1.4. At zoom 99 or
		    			// more the result stays at 100.
		    			if(view.getId()==R.id.ZoomIn)
		    			{
		    				fZoom=fStdZoom[fStdZoom.length-1];
		    				for(int i=0;i<fStdZoom.length;i++)
		    				{
		    					if(m_fZoom<fStdZoom[i]*0.99f)
		    					{
		    						fZoom=fStdZoom[i];
		    						break;
		    					}
		    				}
		    			}
		    			else if(view.getId()==R.id.ZoomOut)
		    			{
		    				// Zoom out scans downward for the first step that is more than 1%
		    				// below the current zoom. At zoom 1, step 0.7 passes because 1 >
		    				// 0.707, so the new zoom is 0.7. At 0.0101 or less the result is 0.01.
		    				fZoom=fStdZoom[0];
		    				for(int i=fStdZoom.length-1;i>=0;i--)
		    				{
		    					if(m_fZoom>fStdZoom[i]*101/100)
		    					{
		    						fZoom=fStdZoom[i];
		    						break;
		    					}
		    				}
		    			}
		    			else return;
		    			// A button zoom is stored in the slide as its own zoom with FIT_NONE.
		    			// Because SetSlide prefers a positive fZoom, the slide reopens at this
		    			// zoom.
		    			if(fZoom!=m_fZoom)
		    			{
		    				m_fZoom=fZoom;
		    				if(m_pSlideInfo!=null)
		    				{
		    					m_pSlideInfo.FitOption=SlideFit.FIT_NONE;
		    					m_pSlideInfo.fZoom=m_fZoom;
		    				}
		    				if(wbv.m_ZoomDisplay!=null) wbv.m_ZoomDisplay.setText(String.format("%d%%", (int)(m_fZoom*100+0.5f)));
				            // Only a redraw follows here. onDraw clamps its own copy of the scroll
				            // origin, so m_ptScrl itself is not corrected until the next
				            // UpdateScroll.
				            wbv.invalidate();
		    			}
		            }
				};
			}
		    if(ZoomInView!=null)
				ZoomInView.setOnClickListener(m_ZoomListener);
			if(ZoomOutView!=null)
				ZoomOutView.setOnClickListener(m_ZoomListener);
		}
	    
		ImageView ScrollLeftView=(ImageView)Layout.findViewById(R.id.ScrollLeft);
		ImageView ScrollRightView=(ImageView)Layout.findViewById(R.id.ScrollRight);
		ImageView ScrollUpView=(ImageView)Layout.findViewById(R.id.ScrollUp);
		ImageView ScrollDownView=(ImageView)Layout.findViewById(R.id.ScrollDown);
		if(ScrollLeftView!=null ||
				ScrollRightView!=null ||
				ScrollUpView!=null ||
				ScrollDownView!=null)
		{
			if(m_ScrollListener==null)
			{
				// Each scroll button fakes a drag of a quarter of the screen along one axis. The
				// other axis still has equal down and move values from the previous UpdateScroll,
				// so its delta is zero.
				m_ScrollListener=new View.OnClickListener()
				{
		            @Override
					public void onClick(View view)
		            {
		    			WBView wbv=JoinNet.m_WhiteBoard.m_WBView;
		    			if(wbv==null) return;
		                SizeF szScreen = new SizeF();
		                if(JNUtil.GetScreenSize(1,szScreen)) 
		                {
		        			if(view.getId()==R.id.ScrollLeft)
		        			{
		        				wbv.m_ptClkDown.x=0;
		        				// With a screen width of 1080 and zoom 2, the fake move is 270
		        				// pixels, so UpdateScroll lowers m_ptScrl.x by 135 slide units and
		        				// the view shows content further left.
		        				wbv.m_ptClkMove.x=szScreen.cx/4;
		        			}
		        			else if(view.getId()==R.id.ScrollRight)
		        			{
		        				wbv.m_ptClkDown.x=0;
		        				wbv.m_ptClkMove.x=-szScreen.cx/4;
		        			}
		        			else if(view.getId()==R.id.ScrollUp)
		        			{
		        				wbv.m_ptClkDown.y=0;
		        				wbv.m_ptClkMove.y=szScreen.cy/4;
		        			}
		        			else if(view.getId()==R.id.ScrollDown)
		        			{
		        				wbv.m_ptClkDown.y=0;
		        				wbv.m_ptClkMove.y=-szScreen.cy/4;
		        			}
		        			else return;
		        			wbv.UpdateScroll();
		                }
		            }
				};
			}
		    if(ScrollLeftView!=null)
				ScrollLeftView.setOnClickListener(m_ScrollListener);
			if(ScrollRightView!=null)
				ScrollRightView.setOnClickListener(m_ScrollListener);
			if(ScrollUpView!=null)
				ScrollUpView.setOnClickListener(m_ScrollListener);
			if(ScrollDownView!=null)
				ScrollDownView.setOnClickListener(m_ScrollListener);
		}		
		
		UpdateScroll();
	}
	/**
	 * Resets the touch state so that a gesture cut off by detaching cannot leave ZOOM or SCROLL
	 * behind. When a layout and the main object exist, it also attaches the drawing toolbar,
	 * refreshes the toolbar visibility and edit rights, and switches this view to a software
	 * layer.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		m_TouchAction=TouchAction.NONE;
		super.onAttachedToWindow();
		if(m_Layout!=null && JoinNet.m_JoinNet!=null)
		{
			ViewGroup LayoutDraw=(ViewGroup)m_Layout.findViewById(R.id.LinearLayout_draw);
			if(m_DrawCtrl!=null) m_DrawCtrl.AttachLayout(LayoutDraw);
			UpdateStatus();		
			JNView.SetLayerType(this,View.LAYER_TYPE_SOFTWARE,null);
		}
	}
	/**
	 * Throws away the old off-screen buffer and allocates an ARGB_8888 one of the new size. At
	 * zero size both the buffer and its canvas stay null, and onDraw then draws straight to the
	 * screen canvas.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		super.onSizeChanged(w, h, oldw, oldh);
	    m_BkBitmap=null;
	    if(w>0 && h>0)
	    	m_BkBitmap=Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	    m_BkCanvas=m_BkBitmap!=null?new Canvas(m_BkBitmap):null;
	}
	/**
	 * Upper limit, counted in characters, on how much of a text slide is read (1,048,576).
	 */
	static final int MAXFILESIZE=1024*1024;            // Max size of text file to load
	/**
	 * Loads a text slide into a String. A file that starts with the bytes FF FE is read as
	 * UTF-16LE, and any other file is read through FileReader with the platform's default charset.
	 * The character buffer is sized from the byte length and capped at MAXFILESIZE. Carriage
	 * returns are removed, and any exception is logged and gives null.
	 */
	public static String GetSlideText(String strFile) 
	{
		String strFileText=null;
		File file=new File(strFile);
		if(file!=null) {
			try {
				FileInputStream fis=new FileInputStream(file);
				if(fis==null) return strFileText;
				int dwPos,dwLen=(int)file.length();
				dwLen=dwLen>MAXFILESIZE?MAXFILESIZE:dwLen;
				char[] pFileText=new char[dwLen];
				if(pFileText==null) return strFileText;
				boolean bUnicode=false;
				// The && chain reads the second byte only when the first byte is 0xff. The probing
				// stream is then closed, so the real read below starts from the beginning again.
				if(file.length()>=2 &&
						fis.read()==0xff &&
						fis.read()==0xfe) 
					bUnicode=true;
				fis.close();
				if(bUnicode) {
					InputStreamReader fr=new InputStreamReader(
						new FileInputStream(file),"UTF-16LE");
					fr.read();			// Skip the little endian mark
					dwPos=fr.read(pFileText,0,dwLen);
					fr.close();
				}
				else {
					FileReader fr=new FileReader(file);
					dwPos=fr.read(pFileText,0,dwLen);
					fr.close();
				}
				// The count from the single read call sets the string length, and deleting "\r"
				// turns CRLF line ends into single LF characters.
				strFileText=new String(pFileText,0,dwPos);
				strFileText=strFileText.replaceAll("\r","");
			} 
			catch(Exception e) {
				Log.e("JoinNet",e.toString());
			}
		}
		return strFileText;		
	}
	/**
	 * Makes pSlideInfo the displayed slide. On a change it drops the cached picture and text and
	 * may delete the previous slide's temporary file. Once the slide is ready it decodes the
	 * content, picks the zoom, announces the change, rechecks edit rights, resets the scroll and
	 * re-applies the pointer. A null slide stops any fling and shows nothing, and exceptions are
	 * logged.
	 */
	public void SetSlide(WhiteBoard.SlideInfo pSlideInfo,boolean ready)
	{		
		try
		{
			if(m_pSlideInfo==null && pSlideInfo==null) return;

			int iPrevSlideIndex=m_pSlideInfo==null?-1:m_pSlideInfo.iSlideIndex;
			if(m_pSlideInfo!=pSlideInfo)
			{
				if(m_pImage!=null) m_pImage=null;
				if(m_pFileText!=null) m_pFileText=null;

				// The previous slide's temporary copy is deleted only for iType 1, and only when
				// GetUsableSpace succeeds and reports less than 100,000,000 bytes free. Otherwise
				// the file and its name stay in place.
				if(m_pSlideInfo!=null && 
						m_pSlideInfo.iType==1 &&
						m_pSlideInfo.strTmpFilename!=null &&
						m_pSlideInfo.strTmpFilename.length()>0)
				{
					File file=new File(m_pSlideInfo.strTmpFilename);
					long lSpace[]=new long[1];
					if(JNApiUtil.GetUsableSpace(file,lSpace) && lSpace[0]<100000000L) {
						file.delete();
						m_pSlideInfo.strTmpFilename=null;
					}
				}
				m_pSlideInfo=pSlideInfo;
			}
			if(pSlideInfo==null)
			{
				if(m_Fling!=null)
					m_Fling.End();
				invalidate();
				return;
			}
			if(!pSlideInfo.bSlide) 
				;
			// While the slide is still arriving, the label resets to 100% and the view repaints
			// without loading any content.
			if(!ready)		// Slide not received yet?
			{
				if(m_ZoomDisplay!=null) m_ZoomDisplay.setText("100%");
				invalidate();
				return;
			}
			String strFile=pSlideInfo.strFilename;
			if(pSlideInfo.bSlide)
			{
				// The type is chosen from the extension of strFilename, but the data is always
				// decoded from the local copy named in strTmpFilename.
				if(JNUtil.StringEndWithNoCase(strFile,".jpg") ||
						JNUtil.StringEndWithNoCase(strFile,".jpeg") ||
						JNUtil.StringEndWithNoCase(strFile,".gif") ||
						JNUtil.StringEndWithNoCase(strFile,".bmp") ||
						JNUtil.StringEndWithNoCase(strFile,".png") ||
						JNUtil.StringEndWithNoCase(strFile,".snt"))
				{
					// First, we only decode the bounds to get the dimension of the image
					BitmapFactory.Options bfo=new BitmapFactory.Options();
					bfo.inJustDecodeBounds=true;
					BitmapFactory.decodeFile(pSlideInfo.strTmpFilename,bfo);
					// Pictures of up to 8,388,608 pixels (2^23) are decoded at full size. Larger
					// ones are subsampled so that the decoded pixel count falls near that limit.
					if(bfo.outWidth*bfo.outHeight<=8388608) 
					{	// Small picture, just load it
						m_iImageScale=1;
						m_pImage=BitmapFactory.decodeFile(pSlideInfo.strTmpFilename);
					}
					else
					{	// Large picture, subsample it to fit within the limit
						// For a 4000x3000 picture, the 12,000,000 pixels give dScale 1.43, whose
						// square root is 1.20 and rounds up to 2. The decoder then targets
						// 2000x1500, and m_iImageScale = 2 lets DrawImage scale the result back
						// up.
						double dScale=(double)(bfo.outWidth*bfo.outHeight)/8388608;
						bfo.inSampleSize=m_iImageScale=(int)Math.ceil((float)Math.sqrt(dScale));
						bfo.inJustDecodeBounds=false;
						m_pImage=BitmapFactory.decodeFile(pSlideInfo.strTmpFilename,bfo);
					}
					if(m_pImage!=null)
					{
						if(m_pImage.getWidth()>0 && m_pImage.getHeight()>0)
						{
							// The slide size only grows, to at least the decoded bitmap's size. A
							// bitmap with a zero dimension is discarded.
							pSlideInfo.Size.cx=Math.max(pSlideInfo.Size.cx,m_pImage.getWidth());
							pSlideInfo.Size.cy=Math.max(pSlideInfo.Size.cy,m_pImage.getHeight());
						}
						else
							m_pImage=null;
					}
				}
				else if(JNUtil.StringEndWithNoCase(strFile,".txt"))
				{
					m_pFileText=GetSlideText(pSlideInfo.strTmpFilename);
					// The text is measured at zoom 1 and size 14 in an unbounded rectangle with no
					// canvas. The resulting extent widens the slide size, so scrolling can reach
					// all of the text.
					SizeF Size=JNMark.PaintText(null,m_Paint,1,14,
							new RectF(0,0,Float.MAX_VALUE,Float.MAX_VALUE),
							false,false,false,m_pFileText);
					pSlideInfo.Size.cx=Math.max(pSlideInfo.Size.cx,Size.cx);
					pSlideInfo.Size.cy=Math.max(pSlideInfo.Size.cy,Size.cy);
				}
			}
			
			// The zoom is chosen in this order: the slide's stored positive zoom, then its stored
			// fit option, then m_DefFitOption for non-text slides, then 1. A fit applies only when
			// the dimension it needs is positive.
			m_FitOption=SlideFit.FIT_NONE;
			float fZoom=1;
			if(pSlideInfo.fZoom>0)
				fZoom=pSlideInfo.fZoom;
			else
			{
				SlideFit FitOption=SlideFit.FIT_NONE;
				if(pSlideInfo.FitOption!=SlideFit.FIT_NONE)
					FitOption=pSlideInfo.FitOption;
				else if(m_pFileText==null)
					FitOption=m_DefFitOption;
				switch(FitOption)
				{
				case FIT_WIDTH:
				// With a view 1080 wide and a slide 2160 wide, the width fit gives 0.5 under
				// either option. With a slide 540 wide it gives 2.0, and SHRINK_WIDTH caps that at
				// 1.
				case SHRINK_WIDTH:
					if(pSlideInfo.Size.cx>0)
					{
						m_FitOption=FitOption;
						fZoom=CalcFitWidthZoom();
						if(FitOption==SlideFit.SHRINK_WIDTH)
							fZoom=Math.min(fZoom,1);
					}
					break;
				case FIT_HEIGHT:
				case SHRINK_HEIGHT:                
					if(pSlideInfo.Size.cy>0)
					{
						m_FitOption=FitOption;
						fZoom=CalcFitHeightZoom();
						if(FitOption==SlideFit.SHRINK_HEIGHT)
							fZoom=Math.min(fZoom,1);
					}
					break;
				case FIT_PAGE:
				case SHRINK_PAGE:
					if(pSlideInfo.Size.cx>0 || pSlideInfo.Size.cy>0)
					{
						m_FitOption=FitOption;
						fZoom=CalcFitPageZoom();
						if(FitOption==SlideFit.SHRINK_PAGE)
							fZoom=Math.min(fZoom,1);
					}
					break;
				default:
					break;
				}
			}
			// Broadcast active slide (or -1 if none) if new slide is not the same as old
			int iSlideIndex=pSlideInfo==null?-1:pSlideInfo.iSlideIndex;
			// Only the token holder sends the slide change. The call passes -1,-1 as the position
			// and zeros for the remaining arguments.
			if(iPrevSlideIndex!=iSlideIndex && jnkernel.jn_info_IsTokenHolder())
				jnkernel.jn_command_FocusPointer(iSlideIndex,-1,-1,0,0,0,0);

			// Runs after m_pSlideInfo has been replaced, so the rights check and the pending-mark
			// cleanup apply to the new slide.
			EnableEditData();
			m_rcFocus.setEmpty();
			m_fZoom=fZoom;
			m_ptScrl.x=m_ptScrl.y=0;
			// The pointer is cleared and then set again because SetPointer returns early when
			// given an identical pointer on the same slide. The detour forces a repaint of the
			// pointer and, unless rendering is delayed, a scroll to it under the new zoom and
			// scroll origin.
			if(m_iPointerSlideIndex==iSlideIndex && m_Pointer!=null)
			{
				JNMark Pointer=m_Pointer;
				SetPointer(null,-1,false);
				SetPointer(Pointer,iSlideIndex,!m_bDelayRender);
			}
			if(m_ZoomDisplay!=null) m_ZoomDisplay.setText(String.format("%d%%", (int)(m_fZoom*100+0.5f)));

			if(!m_bDelayRender) invalidate();
		}
		catch(Exception e) 
		{ 
			JNLog.ReportException(e,"WBView::SetSlide()");
		}
	}
	/**
	 * Maps bitmap pixels to the screen in three steps: scale by fImageScale to undo subsampling,
	 * shift by the negative scroll origin, then scale by the zoom. With fImageScale 2, scroll x
	 * 100 and zoom 0.5, bitmap x 500 becomes 1000, then 900, then 450 on screen. When the zoom is
	 * below 1, an anti-aliased, filtered paint smooths the downscaling.
	 */
	protected static void DrawImage(Bitmap bitmap,Canvas canvas,PointF ptScrl,float fZoom,float fImageScale)
	{
		if(bitmap!=null) 
		{
			Size szImage=new Size(bitmap.getWidth(),bitmap.getHeight());
			// Drawing is skipped only when the scroll origin lies beyond the picture on both axes.
			if(ptScrl.x>=szImage.cx*fImageScale && ptScrl.y>=szImage.cy*fImageScale)
				return;
			Matrix m=new Matrix();
			m.preScale(fImageScale,fImageScale);			// Restore original size
			m.postTranslate(-ptScrl.x,-ptScrl.y);
			m.postScale(fZoom,fZoom);
			canvas.drawBitmap(bitmap,m,
				fZoom<1?new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG):null);
		}
	}
	/**
	 * Erases the off-screen buffer to white, clips it to the screen canvas's dirty area and paints
	 * the slide picture and text into it. The buffer is then copied to the screen, and everything
	 * else is drawn directly on the screen canvas. All geometry uses a local scroll origin and
	 * zoom, which during a pinch come from the uncommitted preview.
	 */
	@Override
	protected void onDraw(Canvas canvas) 
	{
		Canvas DrawCanvas;
		if(m_BkCanvas!=null)
		{
			m_BkBitmap.eraseColor(0xffffffff);
			DrawCanvas=m_BkCanvas;
			Rect rcClip=new Rect();
		    // REPLACE sets the buffer's clip to exactly this frame's dirty area, not to an
		    // intersection with the clip left over from an earlier frame. Partial invalidations
		    // from RefreshRect therefore redraw only their own region.
		    if(canvas.getClipBounds(rcClip))
		    	DrawCanvas.clipRect(rcClip,Region.Op.REPLACE);
		}
		else
			DrawCanvas=canvas;
		super.onDraw(DrawCanvas);
		if(m_pSlideInfo!=null)
		{                                            // If we have a real slide
			PointF ptScrl=new PointF();
			Size szView=new Size(getWidth(),getHeight());
			float fZoom;
			// During a pinch the zoom and scroll come from CalcZoomScrl without changing m_fZoom,
			// and the label follows the preview.
			if(m_TouchAction==TouchAction.ZOOM)
			{
				fZoom=CalcZoomScrl(ptScrl);
				if(m_ZoomDisplay!=null) 
					m_ZoomDisplay.setText(String.format("%d%%", (int)(100*fZoom+0.5f)));
			}
			else
			{
				fZoom=m_fZoom;
				ptScrl.x=m_ptScrl.x;
				ptScrl.y=m_ptScrl.y;
			}
			// Outside the main frame the slide is drawn at a quarter of the zoom, and onTouchEvent
			// hands touches to the superclass.
			if(!JoinNet.m_JoinNet.IsInMainFrame(this)) fZoom/=4;
			float fViewWidth=szView.cx/fZoom;
			float fViewHeight=szView.cy/fZoom;
			int iWidth=0,iHeight=0;
			if(m_pSlideInfo!=null)
			{
				iWidth=(int)Math.ceil(m_pSlideInfo.Size.cx);
				iHeight=(int)Math.ceil(m_pSlideInfo.Size.cy);
			}
			
			// Verify and fix the window scrolling rectangle
			if(ptScrl.x+fViewWidth>iWidth) 
				ptScrl.x=iWidth-fViewWidth;
			// The clamp to the far edge runs before the clamp to 0. A slide smaller than the view
			// therefore ends up at origin 0, never at a negative one.
			if(ptScrl.x<0) ptScrl.x=0;
			if(ptScrl.y+fViewHeight>iHeight) 
				ptScrl.y=iHeight-fViewHeight;
			if(ptScrl.y<0) ptScrl.y=0;

			// Draw slide image
			DrawImage(m_pImage,DrawCanvas,ptScrl,fZoom,m_iImageScale);
			
			// Draw slide text
			DrawText(m_pFileText,DrawCanvas,m_Paint,ptScrl,szView,fZoom);
			
			// Transfer the off-screen background to screen
			if(m_BkCanvas!=null) 
				canvas.drawBitmap(m_BkBitmap,0,0,null);

			// Draw slide marks
			PaintMarks(m_pSlideInfo.MarkList,canvas,m_BkBitmap,m_Paint,ptScrl,szView,fZoom);
			// Pending marks are painted after the committed ones, so they sit on top of them.
			PaintMarks(m_MarkDrawList,canvas,m_BkBitmap,m_Paint,ptScrl,szView,fZoom);

			// Draw laser pointer or focus rectangle
			if(m_Pointer!=null &&
				m_pSlideInfo!=null &&
			    m_iPointerSlideIndex==m_pSlideInfo.iSlideIndex)
			{			
				// The pointer is drawn only when its screen area overlaps the view.
				RectF rcMark=m_Pointer.GetMarkArea(fZoom,ptScrl.x,ptScrl.y,true);
				if(rcMark.right>=0 && rcMark.bottom>=0 &&
						rcMark.left<szView.cx && rcMark.top<szView.cy)
					m_Pointer.DrawMark(canvas,null,m_Paint,fZoom,ptScrl.x,ptScrl.y);
			}

			// Draw slide eraser cursor
			DrawEraserCursor(canvas);
			
			// Scroll bars appear only during an active touch action. A fling keeps them visible
			// until its timer sets the action back to NONE.
			if(m_TouchAction!=TouchAction.NONE)
			{
				m_Paint.setStrokeWidth(0);
				// Draw vertical scroll bar
				if(fViewHeight<iHeight)	
				{
					// The thumb maps the slide's full height onto the view height less 9 pixels.
					// With a view 909 high, a slide 3600 high, zoom 1 and scroll y 900, the ratio
					// is 0.25 and the thumb spans y 225 to 452.25 in a 7-pixel strip near the
					// right edge.
					float fRatio=(float)(szView.cy-9)/iHeight;
					RectF rcRect=new RectF(szView.cx-9,ptScrl.y*fRatio,
						szView.cx-2,(ptScrl.y+fViewHeight)*fRatio);
					m_Paint.setStyle(Paint.Style.FILL);
					m_Paint.setColor(0xffc0c0c0);			// Gray fill + black frame
					canvas.drawRoundRect(rcRect,1,1,m_Paint);
					m_Paint.setStyle(Paint.Style.STROKE);
					m_Paint.setColor(0xff000000);
				    canvas.drawRoundRect(rcRect,1,1,m_Paint);
				}
				// Draw horizontal scroll bar
				if(fViewWidth<iWidth)
				{        
					float fRatio=(float)(szView.cx-9)/iWidth;
					RectF rcRect=new RectF(ptScrl.x*fRatio,szView.cy-9,
						(ptScrl.x+fViewWidth)*fRatio,szView.cy-2);
					m_Paint.setStyle(Paint.Style.FILL);
					m_Paint.setColor(0xffc0c0c0);			// Gray fill + black frame
					canvas.drawRoundRect(rcRect,1,1,m_Paint);
					m_Paint.setStyle(Paint.Style.STROKE);
					m_Paint.setColor(0xff000000);
					canvas.drawRoundRect(rcRect,1,1,m_Paint);
				}
			}
		}
	}
	/**
	 * Draws each mark in the list whose screen area at this zoom and scroll overlaps the view. The
	 * off-screen bitmap is passed along to each mark's DrawMark.
	 */
	protected static void PaintMarks(MarkList ml,Canvas canvas,Bitmap BkBitmap,
			Paint paint,PointF ptScrl,Size szView,float fZoom) 
	{
		if(ml!=null)
		{
			ListIterator<JNMark> Iterator=ml.listIterator();
			while(Iterator.hasNext())
			{
				JNMark Mark=Iterator.next();
				RectF rcMark=Mark.GetMarkArea(fZoom,ptScrl.x,ptScrl.y,true);
				if(rcMark.right>=0 && rcMark.bottom>=0 &&
						rcMark.left<szView.cx && rcMark.top<szView.cy)
					Mark.DrawMark(canvas,BkBitmap,paint,
						fZoom,ptScrl.x,ptScrl.y);
			}
		}
	}
	/**
	 * Draws a text slide in black at font size 14. The rectangle starts at the negative scroll
	 * origin, and its right and bottom are the view size in slide units; PaintText receives the
	 * zoom for scaling.
	 */
	protected static void DrawText(String strText,Canvas canvas,Paint paint,
			PointF ptScrl,Size szView,float fZoom) 
	{
		if(strText!=null)
		{
			paint.setColor(0xff000000);
			RectF rcText=new RectF(-ptScrl.x,-ptScrl.y,szView.cx/fZoom,szView.cy/fZoom);
		    JNMark.PaintText(canvas,paint,fZoom, 14,rcText,false,false,true,strText);
		}
	}
	/**
	 * Invalidates the given float rectangle rounded outward to whole pixels, or the whole view
	 * when it is null. Nothing is invalidated while rendering is delayed.
	 */
	protected void RefreshRect(RectF lpRect) 
	{
		if(!m_bDelayRender)
		{
			if(lpRect!=null)
			{
				Rect rcRefresh=new Rect();
				lpRect.roundOut(rcRefresh);
				invalidate(rcRefresh);
			}
			else
				invalidate();
		}
	}
	/**
	 * Repaints a mark's screen area at the current zoom and scroll. Callers invoke it before a
	 * geometry change, to clear the old area, and again after, to draw the new one.
	 */
	public void RefreshMarkArea(JNMark Mark) 
	{
		RefreshRect(Mark.GetMarkArea(m_fZoom, m_ptScrl.x, m_ptScrl.y, true));
	}
	/**
	 * When delayed rendering is switched off, the view scrolls back to the remembered focus
	 * rectangle if there is one. postInvalidate then schedules a full redraw, and unlike
	 * invalidate it may be called off the UI thread.
	 */
	public void DelayRender(boolean bDelay) 
	{
		if(m_bDelayRender!=bDelay) 
		{
			m_bDelayRender=bDelay;
			if(!bDelay) 
			{
				if(!m_rcFocus.isEmpty()) 
					UpdateScrollBars(m_rcFocus, true);
				postInvalidate();
			}
		}
	}
	/**
	 * Outside the main frame, touches go to the superclass. Otherwise they go to scrolling and
	 * zooming when no drawing shape is selected, and to mark editing when one is.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		if(!JoinNet.m_JoinNet.IsInMainFrame(this))
			return super.onTouchEvent(event);
        if(m_DrawCtrl==null || m_DrawCtrl.GetCurShape(new int[1])<0)
        	return FlingAction(event);
        else
			return EditMarkAction(event);        
	}
	/**
	 * Turns multi-touch events into scrolling, pinch zooming and flinging, with m_TouchAction as
	 * the state. It always returns true, so the view receives every later event of the gesture.
	 */
	protected boolean FlingAction(MotionEvent event)
	{
		int iAction=event.getActionMasked();
		float x0 = event.getX(); 
		float y0 = event.getY();
		switch(iAction)
		{
		// A second finger first applies any pending scroll and stops the fling. Exactly two
		// fingers start a pinch; with more, the pinch so far is committed and the touch action
		// returns to NONE.
		case MotionEvent.ACTION_POINTER_DOWN:
			UpdateScroll();
			synchronized(m_Fling) {m_Fling.End();}
			if(event.getPointerCount()==2)
			{
				StartZooming(x0,y0,event.getX(1),event.getY(1));
				m_TouchAction=TouchAction.ZOOM;
			}
			else
			{
				EndZooming();
				m_TouchAction=TouchAction.NONE;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The pointer count still includes the finger that is lifting. A count of 2 means one
			// finger remains, so the pinch is committed; a count of 3 restarts the pinch on the
			// two fingers that remain, picked by the lifting finger's index.
			if(event.getPointerCount()==2)
			{
				EndZooming();
				m_TouchAction=TouchAction.NONE;
				break;
			}
			else if(event.getPointerCount()==3) 
			{
				switch(event.getActionIndex()) 
				{
				case 0:
					StartZooming(event.getX(1),event.getY(1),event.getX(2),event.getY(2));
					break;
				case 1:
					StartZooming(x0,y0,event.getX(2),event.getY(2));
					break;
				case 2:
					StartZooming(x0,y0,event.getX(1),event.getY(1));
					break;
				default:
					break;
				}
				m_TouchAction=TouchAction.ZOOM;
			}
			break;
		// A new touch stops any fling, records the start point and repaints, so the scroll bars
		// appear.
		case MotionEvent.ACTION_DOWN:
			synchronized(m_Fling) {m_Fling.End();}
			StartScroll(x0,y0,event.getEventTime());
			m_TouchAction=TouchAction.SCROLL;
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			// During a pinch only the current finger distance is updated; the midpoint stays where
			// the pinch began. An open text box is moved and resized to match the previewed zoom.
			if(m_TouchAction==TouchAction.ZOOM)
			{
				float x1 = event.getX(1);
				float y1 = event.getY(1);
				float fDistX=x1-x0,fDistY=y1-y0;
				m_fZoomNewDist=(float)Math.sqrt(fDistX*fDistX+fDistY*fDistY);
		
				// Change TextBox size and font according to zooming
				if(m_Edit!=null && m_Edit.getWindowVisibility()==View.VISIBLE &&
						m_MarkDrawList!=null && m_MarkDrawList.size()>0)
				{
					JNMark Mark=m_MarkDrawList.getFirst();
					if(Mark.m_Shape==4)
					{
						PointF ptScrl=new PointF();
						float fZoom=CalcZoomScrl(ptScrl);
						RectF rcMark=Mark.GetMarkArea(fZoom,ptScrl.x,ptScrl.y,false);
						ViewGroup.MarginLayoutParams lp=(ViewGroup.MarginLayoutParams)m_Edit.getLayoutParams();
						lp.leftMargin=Math.round(rcMark.left);
						lp.topMargin=Math.round(rcMark.top);
						lp.width=Math.round(rcMark.width());
						lp.height=Math.round(rcMark.height());
						m_Edit.setLayoutParams(lp);
						// The text size in pixels is pen width × 10 × zoom; for example, pen 3 at
						// zoom 1.5 gives 45 pixels.
						m_Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX,Mark.m_iPenWidth*10*fZoom);
					}
				}
				invalidate();
			}
			else if(m_TouchAction==TouchAction.SCROLL)
		    {
				// Each move is applied to the scroll at once and is also fed to the fling tracker,
				// which builds up the release velocity.
				m_ptClkMove.x=x0;
				m_ptClkMove.y=y0;
				UpdateScroll();
				synchronized(m_Fling)
				{
					m_Fling.UpdateMotionEvent(x0,y0,event.getEventTime());
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// On release after a drag, the fling is started with limits for the finger position.
			// Each pair holds the position at which the scroll would reach the slide's far edge
			// and the position at which it would reach 0.
			if(m_TouchAction==TouchAction.SCROLL)
			{
				float fWidth=0,fHeight=0;
				if(m_pSlideInfo!=null)
				{
					fWidth=(float)Math.ceil(m_pSlideInfo.Size.cx);
					fHeight=(float)Math.ceil(m_pSlideInfo.Size.cy);
				}
				synchronized(m_Fling)
				{
					m_Fling.UpdateMotionEvent(x0,y0,event.getEventTime());
					// For a slide 2000 wide at zoom 1, scroll x 500, view width 1000 and release x
					// 300, the x limits are -200 and 800. Moving to -200 puts the scroll at 1000,
					// the right edge, and moving to 800 puts it at 0.
					m_Fling.Start(x0-(fWidth-m_ptScrl.x)*m_fZoom+getWidth(),m_ptScrl.x*m_fZoom+x0,
						y0-(fHeight-m_ptScrl.y)*m_fZoom+getHeight(),m_ptScrl.y*m_fZoom+y0,
						new TimerTask()
						{
							// Each run moves m_ptClkMove to the fling's current position and
							// applies it through UpdateScroll. Once the fling has finished it ends
							// the scroll action and records the visible area, clipped to the
							// slide, as the focus rectangle.
							@Override
							public void run()
							{
								synchronized(m_Fling)
								{
									m_Fling.GetXY(m_ptClkMove);
									UpdateScroll();
									if(m_Fling.IsFinished())
									{
										m_Fling.End();
										m_TouchAction=TouchAction.NONE;
										if(m_pSlideInfo!=null)
										{
											m_rcFocus.left=m_ptScrl.x;
											m_rcFocus.right=Math.min(m_ptScrl.x+getWidth()/m_fZoom,m_pSlideInfo.Size.cx);
											m_rcFocus.top=m_ptScrl.y;
											m_rcFocus.bottom=Math.min(m_ptScrl.y+getHeight()/m_fZoom,m_pSlideInfo.Size.cy);
										}
										else
											m_rcFocus.set(0,0,0,0);
									}
								}
							}
						},100L);
				}
			}
			break;
		default:
			break;
		}
		return true;
	}
	/**
	 * Dispatches down, move and up events to the editing handlers, but only on a slide that is
	 * received, ready and editable; other actions return false. While shape 5 is the tool, events
	 * also go to a lazily created GestureDetector, so a double tap can finish the shape.
	 */
	protected boolean EditMarkAction(MotionEvent event)
	{
		boolean bReturn=true;
		boolean bReady[]=new boolean[1];
		if(m_pSlideInfo!=null && 
		   m_bCanEditSlide && 
		   WhiteBoard.IsSlideReceived(m_pSlideInfo,bReady) &&
		   bReady[0])
		{
			switch(event.getActionMasked())
			{
			case MotionEvent.ACTION_DOWN:
				bReturn=EditActionDown(event);
				break;
			case MotionEvent.ACTION_MOVE:
				bReturn=EditActionMove(event);
				break;
			case MotionEvent.ACTION_UP:
				bReturn=EditActionUp(event);
				break;
			default:
				bReturn=false;
			}
			if(m_DrawCtrl.GetCurShape(null)==5) {
				if(m_GestureDetector==null)
					m_GestureDetector=new GestureDetector(getContext(),new WBGestureListener());
				Log.d("JoinNet","Touch event " + event.getActionMasked());
				m_GestureDetector.onTouchEvent(event);
			}
		}
		return bReturn;		
	}
	/**
	 * Searches the pending marks, from last to first, for a handle under the finger. If one is
	 * found, every mark in HANDLE state starts tracking with it. Otherwise a tap on blank space
	 * may finish the pending new mark, the selection tool clears the selection, and an empty list
	 * receives a new TrackerMark that starts at the finger. It always returns true.
	 */
	protected boolean EditActionDown(MotionEvent event)
	{
		int iMarkType[] = new int[1];
		int Shape=m_DrawCtrl.GetCurShape(iMarkType);
		float x0=event.getX();
		float y0=event.getY();
		Log.d("JoinNet","Down " + x0 + "," + y0);
		int tTracker=-1;
		ListIterator<JNMark> Iterator=m_MarkDrawList.listIterator(m_MarkDrawList.size());
		float fMinDistance=Float.MAX_VALUE;
		while(Iterator.hasPrevious()) 
		{
			TrackerMark pMark=(TrackerMark)Iterator.previous();
			if(pMark==null) continue;
			int iHandle=pMark.HitTest(x0,y0,m_fZoom,m_ptScrl);
			if(iHandle==-1) continue;
			// A hit on handle 8 ends the search at once. Any other hit competes on distance, and
			// on equal distance the mark visited later, which is earlier in the list, wins.
			if(iHandle==8) {
				tTracker=iHandle;
				break;
			}
			float fDistance=pMark.DistanceToHandle(iHandle,x0,y0,
				m_fZoom,m_ptScrl);
			if(fDistance>fMinDistance) 
				continue;
			tTracker=iHandle;
			fMinDistance=fDistance;
		}
		if(tTracker!=-1) 					// Handle found?
		{             
			m_bTrackingMark=true;
			Iterator=m_MarkDrawList.listIterator();
			while(Iterator.hasNext()) 
			{
				TrackerMark pMark=(TrackerMark)Iterator.next();
				if(pMark==null) continue;
				if(pMark.GetTrackerState()==TrackerMark.TrackerState.HANDLE) 
				{
					// Every mark in HANDLE state starts tracking with the same handle, so a
					// multi-selection moves as one.
					pMark.StartTracking(tTracker,m_fZoom,x0,y0);
					if(pMark.m_Shape==4 && m_Edit!=null) {
						ViewGroup.MarginLayoutParams lp=
							(ViewGroup.MarginLayoutParams)m_Edit.getLayoutParams();
						lp.leftMargin=(int)(pMark.m_Rect.left-m_ptScrl.x);
						lp.topMargin=(int)(pMark.m_Rect.top-m_ptScrl.y);
						lp.width=(int)pMark.m_Rect.width();
						lp.height=(int)pMark.m_Rect.height();
						m_Edit.setLayoutParams(lp);						
					}
				}
			}
		}
		else 
		{
			if(m_MarkDrawList.size()==1)
			{
				// A tap elsewhere finishes a lone uncommitted mark, except when both the mark and
				// the tool are shape 5, so taps keep adding points to that shape. With tool 7 the
				// tap does nothing more.
				TrackerMark pMark=(TrackerMark)m_MarkDrawList.getFirst();
		        // Clicking on blank space ends the pending new mark
		        if(pMark!=null && pMark.m_iID<0&&
					!(pMark.m_Shape==5 && Shape==5))
				{
					EndInput();
					if(Shape==7)
						return true;
				}
			}
	    	// The selection tool starts by dropping the current selection and treats the gesture
	    	// as a click until it is dragged.
	    	if(DrawCtrl.m_Shape==10)
	    	{
	    		CleanMarkList(m_MarkDrawList);
        		m_bClickSelect=true;
	    	}
			// A new mark is created only when nothing is pending. Shapes 9 and 11 get color 0, and
			// shape 12 loads its stamp bitmap.
			if(m_MarkDrawList.isEmpty()) 
			{
				int iPenWidth=m_DrawCtrl.GetCurPenWidth();
				TrackerMark pMark=new TrackerMark(-1,MultipleQuestioners.GetMyID(),
						Shape,iMarkType[0],(Shape==11||Shape==9)?
						0:m_DrawCtrl.GetCurColor(),iPenWidth,m_fZoom);
				if(pMark==null) return true;
				m_MarkDrawList.add(pMark);
				if(pMark.m_Shape==12)
					pMark.LoadStampBitmap();
				// Mark points are stored as view pixels plus the scroll origin times the zoom. At
				// zoom 2 and scroll x 100, a touch at x 50 is stored as 250.
				float x=x0+m_ptScrl.x*m_fZoom,y=y0+m_ptScrl.y*m_fZoom;
				pMark.AddPoint(x,y);
				if(pMark.m_Shape==4 ||
				   pMark.m_Shape==7 ||
				   DrawCtrl.m_Shape==10)
				{
					// Pen widths above 8 are halved beyond 8, so 12 becomes 10. The minimum box
					// size is then pen×10 by pen×20, which for 10 is 100×200.
					if(iPenWidth>8)
						pMark.m_iPenWidth=8+(iPenWidth-8)/2;
					pMark.m_sizeMin.set(pMark.m_iPenWidth*10,pMark.m_iPenWidth*20);
					pMark.SetTrackerState(TrackerMark.TrackerState.INITIAL);
				}	
				MarkDrawUpdate(pMark,x,y);
				if(Shape==11||Shape==9)
				{
					m_Eraser=
						new JNMark(-1,-1,Shape,0,0,iPenWidth,m_fZoom);
					m_Eraser.SetPoint(0,x,y);
				}
			}
			// For shapes 4 and 7 the slide size grows to cover the first pending mark, at zoom 1
			// with no scroll, plus a 4-unit margin.
			if((Shape==4 ||
				Shape==7) && m_pSlideInfo!=null)
			{
				float fWidth=m_pSlideInfo.Size.cx;
				float fHeight=m_pSlideInfo.Size.cy;
				RectF rcMark=m_MarkDrawList.getFirst().GetMarkArea(1,0,0,false);
				if(rcMark.right+4>m_pSlideInfo.Size.cx)
					m_pSlideInfo.Size.cx=rcMark.right+4;
				if(rcMark.bottom+4>m_pSlideInfo.Size.cy)
					m_pSlideInfo.Size.cy=rcMark.bottom+4;
				if(m_pSlideInfo.Size.cx>fWidth || 
					m_pSlideInfo.Size.cy>fHeight);
			}
		}
		return true;				
	}

	/**
	 * When a pending mark is tracking a handle, it is moved with a repaint before and after, and
	 * an open text box follows it. Otherwise the lone new mark is extended with the finger
	 * position. Any exception is logged and gives false.
	 */
	protected boolean EditActionMove(MotionEvent event)
	{
		try {
			float x0=event.getX();
			float y0=event.getY();
			int Shape=m_DrawCtrl.GetCurShape(new int[1]);
			boolean bTracking=false;
			ListIterator<JNMark> Iterator=m_MarkDrawList.listIterator();
			while(Iterator.hasNext()) 
			{
				TrackerMark pMark=(TrackerMark)Iterator.next();
				if(pMark==null) continue;
				if(pMark.GetTrackerState()==TrackerMark.TrackerState.TRACKING) 
				{
					bTracking=true;
					RefreshMarkArea(pMark);
					pMark.Tracking(x0,y0);
					if(Shape==4 ||
							Shape==7 ||
							Shape==10)
					{
						RefreshMarkArea(pMark);
						if(m_Edit!=null && m_Edit.getWindowVisibility()==View.VISIBLE)
						{
							RectF rcMark=pMark.GetMarkArea(m_fZoom,m_ptScrl.x,m_ptScrl.y,false);
							ViewGroup.MarginLayoutParams lp=(ViewGroup.MarginLayoutParams)m_Edit.getLayoutParams();
							lp.leftMargin=(int)rcMark.left;
							lp.topMargin=(int)rcMark.top;
							lp.width=(int)rcMark.width();
							lp.height=(int)rcMark.height();
							m_Edit.setLayoutParams(lp);
						}
						// Text and image tools stop after the first tracked mark. The selection
						// tool keeps going, so every selected mark moves.
						if(Shape!=10)
							return true;
					}
					RefreshMarkArea(pMark);
				}
			}
			if(bTracking)
				return true;
			
			float fZoomScrlX=m_ptScrl.x*m_fZoom;	// Handle zoom scrolling
			float fZoomScrlY=m_ptScrl.y*m_fZoom;
			float x=x0+fZoomScrlX,y=y0+fZoomScrlY;

			if(m_MarkDrawList.size()==1)
			{
				TrackerMark pMark=(TrackerMark)m_MarkDrawList.getFirst();
				if(pMark!=null && pMark.m_iID<0) 
				{
					// Freehand-style shapes 3, 8 and 9 also take the intermediate samples that
					// Android batches into one move event, so fast strokes keep all of their
					// points.
					if(pMark.m_Shape==3				        	
							|| pMark.m_Shape==8	
							|| pMark.m_Shape==9)	// Collect all historical points
					{
						int iHistorySize=event.getHistorySize();
						for(int i=0;i<iHistorySize;i++)
						{
							float xh=event.getHistoricalX(i)+fZoomScrlX;
							float yh=event.getHistoricalY(i)+fZoomScrlY;
							MarkDrawUpdate(pMark,xh,yh);
						}
					}
					MarkDrawUpdate(pMark,x,y);
				}
				if(pMark.m_Shape==10) 
				{
					float fCx=pMark.m_Rect.width();
					float fCy=pMark.m_Rect.height();
					// The squares are compared with 25, so a rectangle more than 5 units wide or
					// tall turns the click into a drag selection.
					if(fCx*fCx>25 || fCy*fCy>25)
						m_bClickSelect=false;			// Dragging to select
				}
			}
			// The eraser cursor follows the finger whether or not a new mark is pending.
			if(Shape==11 || Shape==9) 
			{                // The eraser is here
				if(m_Eraser!=null)
					m_Eraser.SetPoint(0,x,y);				
			}
			return true;
		}
		catch(Exception e) 
		{ 
			JNLog.ReportException(e,"WBView::EditActionMove()");
		}
		return false;
	}	
	/**
	 * Ends a handle drag, or finishes a new mark according to its shape. Without a slide, all
	 * pending marks are dropped. After a drag with the selection tool, the move is broadcast
	 * through SendAffine. It always returns true.
	 */
	protected boolean EditActionUp(MotionEvent event)
	{
		if(m_MarkDrawList.size()>0)
		{
			if(m_pSlideInfo==null)
				CleanMarkList(m_MarkDrawList);
			else
			{
				int Shape=m_DrawCtrl.GetCurShape(new int[1]);
				boolean bTracking=false;
				int iHandle=-1;
				float fMoveX=0,fMoveY=0;
				ListIterator<JNMark> Iterator=m_MarkDrawList.listIterator();
				while(Iterator.hasNext()) 
				{
					TrackerMark pMark=(TrackerMark)Iterator.next();
					if(pMark==null) continue;
					if(pMark.GetTrackerState()==TrackerMark.TrackerState.TRACKING) 
					{
						bTracking=true;
						iHandle=pMark.m_iHandle;
						// The drag distance is in pixels at the current zoom. SendAffine divides
						// it by the zoom before recording it on each mark.
						fMoveX=pMark.m_fEndX-pMark.m_fStartX;
						fMoveY=pMark.m_fEndY-pMark.m_fStartY;
						// The buffered tracking action is applied locally as soon as tracking
						// ends. The argument passed to EndTracking is true only for the text and
						// image tools.
						pMark.EndTracking(
							Shape==4 || 
							Shape==7);
						pMark.ApplyBufferAction();
					}
				}
				m_bTrackingMark=false;
				if(bTracking)
				{
					if(m_DrawCtrl.GetCurShape(new int[1])==10)
						SendAffine(iHandle,fMoveX,fMoveY);
				}
				else
				{
					TrackerMark pMark=(TrackerMark)m_MarkDrawList.getFirst();
					if(pMark!=null && pMark.m_iID<0) 
					{ 
						float x0=event.getX();
						float y0=event.getY();
						Log.d("JoinNet","Up " + x0 + "," + y0);
						switch(pMark.m_Shape) 
						{
						// These shapes are complete once the finger lifts, so they are committed
						// at once.
						case 0:          
						case 1: 
						case 2: 
						case 3:
						case 8:
						case 12:
							EndInput();
							break;
						// Text: a lazily created SlideEditText is sized to the mark, given the
						// pen-based text size and the mark's color, focused and shown with the
						// keyboard. The mark stays pending in HANDLE state until EndInput reads
						// the typed text.
						case 4: 				// Text: open the edit box
							{
                    			RectF rcMark=pMark.GetMarkArea(m_fZoom,
                    					m_ptScrl.x,m_ptScrl.y,false);
								if(m_Edit==null) 
                                   m_Edit=new SlideEditText(getContext(),m_Layout);
								m_Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    				pMark.m_iPenWidth*10*m_fZoom);
								ViewGroup.MarginLayoutParams lp=
									(ViewGroup.MarginLayoutParams)m_Edit.getLayoutParams();
								lp.leftMargin=(int)rcMark.left;
								lp.topMargin=(int)rcMark.top;
								lp.width=(int)rcMark.width();
								lp.height=(int)rcMark.height();
                    			m_Edit.setLayoutParams(lp);
                    			m_Edit.setText("");
                    			m_Edit.setTextColor(pMark.m_dwColor);
                    			m_Edit.setVisibility(View.VISIBLE);				   
                    			m_Edit.requestFocus();				   
								pMark.SetTrackerState(TrackerMark.TrackerState.HANDLE);
								RefreshMarkArea(pMark);
								JNUtil.ShowKeyboard(m_Edit,true);
							}
							break;
						// Shape 5 has at least two points here, because the down handler added the
						// first and MarkDrawUpdate the second. A release within 16 pixels (x plus
						// y distance) of the first point snaps to it and finishes the shape. For
						// example, a first point at (100,100) and a release at (108,105) gives 13,
						// which snaps. Any other release adds a new vertex, unless it matches the
						// previous vertex in x or in y.
						case 5: 
							{
								float x=x0+m_ptScrl.x*m_fZoom;
								float y=y0+m_ptScrl.y*m_fZoom;
								int iSize=pMark.m_Points.size();
								PointF point0=pMark.m_Points.get(0);
								PointF point_2=pMark.m_Points.get(iSize-2);
								if(Math.abs(x-point0.x)+Math.abs(y-point0.y)<16 &&
										x!=point_2.x && y!=point_2.y)
								{
									x=point0.x;
									y=point0.y;
								}
								MarkDrawUpdate(pMark,x,y);
								if(x!=point_2.x && y!=point_2.y)
									if(x==point0.x && y==point0.y)
										EndInput();
									else
										pMark.AddPoint(x,y);
							}
							break;
						// Shape 6's two points are reordered into top-left and bottom-right before
						// the mark is committed.
						case 6:
							if(pMark.m_Points.size()==2)
							{
								PointF p0=pMark.m_Points.get(0);
								PointF p1=pMark.m_Points.get(1);
								RectF rcMark=new RectF(p0.x,p0.y,p1.x,p1.y);
								rcMark.sort();
						        pMark.SetPoint(0,rcMark.left,rcMark.top);
						        pMark.SetPoint(1,rcMark.right,rcMark.bottom);
							}
							EndInput();
							break;
						// Image: opens a file picker limited to picture extensions. When it
						// returns, the callback checks again that the first pending mark is still
						// an image, since the list may have changed meanwhile. A cancel or a
						// missing path drops the pending marks. SetBitmap returning 0 shows a
						// too-big message, and returning 1 repaints the mark.
						case 7:					// Image: pick a file
							pMark.SetTrackerState(TrackerMark.TrackerState.HANDLE); // Align the tracker
							Bundle bundle=new Bundle();
							String FileExtention[]={".jpg",".jpeg",".bmp",".png",".gif"};
					        bundle.putStringArray("File Extention",FileExtention);
					        ActivityHandler o=new ActivityHandler()
					        {
					            @Override
								public void onActivityResult(int resultCode,Intent data)
					            {
					                if(m_MarkDrawList.size()==0 || m_pSlideInfo==null) return;
					                TrackerMark pMark=(TrackerMark)m_MarkDrawList.getFirst();
					                if(pMark.m_Shape!=7) return;
					                    
                					if(resultCode!=Activity.RESULT_OK)
                						CleanMarkList(m_MarkDrawList);       					
                					else
                					{
                						String strFilename=data.getStringExtra("File Path");
						                if(strFilename==null)
						                	CleanMarkList(m_MarkDrawList);
						                else
					                    {
    										RefreshMarkArea(pMark);
											int iRes=pMark.SetBitmap(strFilename);
											if(iRes==0) 
												JNMessageBox.NonBlock(null,
														R.string.IDS_IMAGE_TOO_BIG,android.R.drawable.stat_notify_error,
														android.R.string.ok,null,0,null,0,null,true,null);
											else if(iRes==1) 
												RefreshMarkArea(pMark);
										}
									}
					            }
					        };
					        JoinNet.m_JoinNet.StartActivity(JNFileExplorer.class,bundle,o);
							break;
						// The cursor's position and half-size are read before the cursor is
						// cleared and the erase is committed. The square it covered, plus 1 pixel
						// on each side, is then repainted. For pen 3 at resolution 1 that is 12 on
						// each side of the point.
						case 9:
						case 11:
							if(m_Eraser!=null)
							{
								float fLineWidth=m_Eraser.m_iPenWidth*4*m_Eraser.m_fResolution;
						        PointF point=m_Eraser.m_Points.get(0);
						        m_Eraser=null;
					            EndInput();
					            RectF rcRefresh=new RectF(point.x-fLineWidth,
					            	point.y-fLineWidth,point.x+fLineWidth,
					            	point.y+fLineWidth);
					            rcRefresh.inset(-1,-1);
				    			RefreshRect(rcRefresh);
							}
							break;
						case 10:				// Selection rectangle
							{
	        					// rcTracker is the mark's own m_Rect, so when SelectMark sorts it
	        					// in place, the rectangle copied below is sorted too. The repaint
	        					// covers at least the mark's minimum size.
	        					RectF rcTracker=pMark.m_Rect;
					            m_MarkDrawList.removeFirst();
					            SelectMark(rcTracker);
					            RectF rcTracker1=new RectF(pMark.m_Rect);
					            if(rcTracker1.width()<pMark.m_sizeMin.cx)
					            	rcTracker1.right=rcTracker1.left+pMark.m_sizeMin.cx;
					            if(rcTracker1.height()<pMark.m_sizeMin.cy)
					            	rcTracker1.bottom=rcTracker1.top+pMark.m_sizeMin.cy;
					            rcTracker1.inset(-1,-1);
			    				RefreshRect(rcTracker1);
							}
							break;
						default:
							break;
						}
					}
				}
			}
		}
		return true;
	}
    /**
     * Broadcasts a move of the selected marks as one shape-10 mark. Its ID list holds, for each
     * mark, the mark's ID, then the newest positive ID from an action whose high 16 handle bits
     * are zero, then -1. Each mark also records the move locally, converted to slide units,
     * against that reference ID or its own. A lone uncommitted mark is moved only locally.
     */
    void SendAffine(int iHandle,float fMoveX,float fMoveY)
    {
		int iMyId=MultipleQuestioners.GetMyID();
		JNMark Mark=new JNMark(-1,iMyId,10,0,0,0,m_fZoom);
		Mark.m_IDs=new ArrayList<Integer>();
		ListIterator<JNMark> Iterator=m_MarkDrawList.listIterator();
		while(Iterator.hasNext()) 
		{
			TrackerMark pMark=(TrackerMark)Iterator.next();
			if(pMark==null) continue;
			// Marks 5 and 7, where 5 has a plain action referencing 9 and 7 has no actions, yield
			// the list 5, 9, -1, 7, -1.
			Mark.m_IDs.add(pMark.m_iID);
			int iRefID=0;
			if(pMark.m_Actions!=null)
				for(int i=pMark.m_Actions.size()-1;i>=0;i--) 
				{ // From the last
					JNMark.Action action=pMark.m_Actions.get(i);
					if((action.iHandle&0xffff0000)==0) 
					{
						iRefID=action.iID;
					    if(iRefID>0) 
					    {
					        Mark.m_IDs.add(iRefID);
							break;
						}
					}
				}
			Mark.m_IDs.add(-1);
			pMark.AddAffineAction(-1,(iRefID>0)?iRefID:pMark.m_iID,
					iMyId,iHandle,fMoveX/m_fZoom,fMoveY/m_fZoom);
		}
		if(m_MarkDrawList.size()==1 && ((TrackerMark)m_MarkDrawList.getFirst()).m_iID<0) 
			return;              // For the new mark
		if(Mark.m_IDs.size()>0)
		{
			// The combined mark receives the offsets in pixels, while each local mark received
			// them divided by m_fZoom.
			Mark.AddAffineAction(-1,-1,iMyId,iHandle,fMoveX,fMoveY);
			JNCI.SendMark(Mark,m_pSlideInfo.iSlideIndex);
		}
    }

	/**
	 * Sets the down and move positions to the touch point, so the first UpdateScroll moves
	 * nothing, and seeds the fling tracker with the same point.
	 */
	protected void StartScroll(float x0,float y0,long lTime) 
    {
		synchronized(m_Fling)
		{
	        m_ptClkMove.x=m_ptClkDown.x=x0;
	        m_ptClkMove.y=m_ptClkDown.y=y0;
			m_Fling.UpdateMotionEvent(x0,y0,lTime);
		}
	}
	/**
	 * Subtracts the finger movement, converted to slide units, from the scroll origin and clamps
	 * the result to the slide. An open text box is kept over its mark, and the view is redrawn. At
	 * zoom 2, dragging 100 pixels to the right lowers m_ptScrl.x by 50.
	 */
	protected void UpdateScroll()
	{
		float fWidth=0,fHeight=0;
		if(m_pSlideInfo!=null)
		{
			fWidth=m_pSlideInfo.Size.cx;
			fHeight=m_pSlideInfo.Size.cy;
		}
		m_ptScrl.x-=(m_ptClkMove.x-m_ptClkDown.x)/m_fZoom;
		m_ptScrl.y-=(m_ptClkMove.y-m_ptClkDown.y)/m_fZoom;
		m_ptClkDown.x=m_ptClkMove.x;
		m_ptClkDown.y=m_ptClkMove.y;
		float fViewWidth=getWidth()/m_fZoom;
		float fViewHeight=getHeight()/m_fZoom;
		if(m_ptScrl.x+fViewWidth>fWidth) 
			m_ptScrl.x=fWidth-fViewWidth;
		if(m_ptScrl.x<0) m_ptScrl.x=0;
		if(m_ptScrl.y+fViewHeight>fHeight) 
			m_ptScrl.y=fHeight-fViewHeight;
		if(m_ptScrl.y<0) m_ptScrl.y=0;
		
		// Change TextBox pos according to scrolling
		if(m_Edit!=null && m_Edit.getWindowVisibility()==View.VISIBLE &&
				m_MarkDrawList!=null && m_MarkDrawList.size()>0)
		{
			JNMark Mark=m_MarkDrawList.getFirst();
			if(Mark.m_Shape==4)
			{
				RectF rcMark=Mark.GetMarkArea(m_fZoom,m_ptScrl.x,m_ptScrl.y,false);
				ViewGroup.MarginLayoutParams lp=(ViewGroup.MarginLayoutParams)m_Edit.getLayoutParams();
				lp.leftMargin=Math.round(rcMark.left);
				lp.topMargin=Math.round(rcMark.top);
				lp.width=Math.round(rcMark.width());
				lp.height=Math.round(rcMark.height());
				m_Edit.setLayoutParams(lp);				
			}
		}

		invalidate();
	}
	/**
	 * Sorts rect in place and ignores it if it lies wholly left of or above 0, as a cleared
	 * pointer does. Otherwise the slide size grows to cover rect plus 4 units. When bScrollTo is
	 * set, rect becomes the focus rectangle and each axis scrolls the least amount that brings the
	 * rectangle into view.
	 */
	protected void UpdateScrollBars(RectF rect,boolean bScrollTo) 
	{
		rect.sort();
		if(rect.right<0 || rect.bottom<0) {
			return;
		}
		if(m_pSlideInfo!=null)
		{
			if(rect.right+4>m_pSlideInfo.Size.cx) 
				m_pSlideInfo.Size.cx=rect.right+4;
			if(rect.bottom+4>m_pSlideInfo.Size.cy) 
				m_pSlideInfo.Size.cy=rect.bottom+4;
			if(bScrollTo) 
			{
				m_rcFocus.set(rect);
				float fClientCx=getWidth()/m_fZoom;
				float fClientCy=getHeight()/m_fZoom;
				float fScrlX=m_ptScrl.x,fScrlY=m_ptScrl.y;
				// A rectangle that spans both edges of the view leaves that axis unchanged. With a
				// view 1000 units wide at scroll 0, a rectangle from 1200 to 1400 gives
				// max(min(1200,400),0) = 400, which aligns its right edge with the view's right
				// edge.
				if(rect.left<m_ptScrl.x) 
				{
					if(rect.right<m_ptScrl.x+fClientCx) 
						fScrlX=Math.max(Math.max(rect.left,rect.right-fClientCx),0);
	            }
				else if(rect.right>=m_ptScrl.x+fClientCx) 
					fScrlX=Math.max(Math.min(rect.left,rect.right-fClientCx),0);
				if(rect.top<m_ptScrl.y) 
				{
					if(rect.bottom<m_ptScrl.y+fClientCy) 
						fScrlY=Math.max(Math.max(rect.top,rect.bottom-fClientCy),0);
				}
				else if(rect.bottom>=m_ptScrl.y+fClientCy) 
					fScrlY=Math.max(Math.min(rect.top,rect.bottom-fClientCy),0);

	            if(fScrlX!=m_ptScrl.x || fScrlY!=m_ptScrl.y)
	            {
	            	m_ptScrl.x=fScrlX;
	            	m_ptScrl.y=fScrlY;
	    			UpdateScroll();
	            }
			}
		}
	}
	static View.OnClickListener m_ScrollListener;
	/**
	 * Records the pinch midpoint and sets the old and new distances equal, so the zoom ratio
	 * starts at 1.
	 */
	protected void StartZooming(float x0,float y0,float x1,float y1) 
	{
		m_ZoomMP.x=(x0+x1)/2;
		m_ZoomMP.y=(y0+y1)/2;
		float fDistX=x1-x0,fDistY=y1-y0;
		m_fZoomOldDist=m_fZoomNewDist=(float)Math.sqrt(fDistX*fDistX+fDistY*fDistY);
	}
	/**
	 * Returns the previewed zoom, m_fZoom × new/old distance, clamped to 0.01–100 and rounded down
	 * to hundredths. ptScrl receives the scroll origin that keeps the slide point under the pinch
	 * midpoint fixed, clamped to the slide. From zoom 1, scroll (0,0) and midpoint (400,300), a
	 * ratio of 2 gives zoom 2 and scroll (200,150).
	 */
	protected float CalcZoomScrl(PointF ptScrl) 
	{
		float fZoom;
		if((fZoom=m_fZoom*m_fZoomNewDist/m_fZoomOldDist)<0.01f) fZoom=0.01f;
		else if(fZoom>100) fZoom=100;
		else fZoom=(float)(Math.floor(fZoom*100)/100);			// Round down to second digit
		
		float x=m_ptScrl.x+m_ZoomMP.x/m_fZoom,y=m_ptScrl.y+m_ZoomMP.y/m_fZoom;
		ptScrl.x=x-m_ZoomMP.x/fZoom;
		ptScrl.y=y-m_ZoomMP.y/fZoom;
		
		float fWidth=0,fHeight=0;
		if(m_pSlideInfo!=null)
		{
			fWidth=m_pSlideInfo.Size.cx;
			fHeight=m_pSlideInfo.Size.cy;
		}
		float fViewWidth=getWidth()/fZoom;
		float fViewHeight=getHeight()/fZoom;
		if(ptScrl.x+fViewWidth>fWidth) 
			ptScrl.x=fWidth-fViewWidth;
		if(ptScrl.x<0) ptScrl.x=0;
		if(ptScrl.y+fViewHeight>fHeight) 
			ptScrl.y=fHeight-fViewHeight;
		if(ptScrl.y<0) ptScrl.y=0;
		return fZoom;
	}
	/**
	 * Makes the previewed zoom and scroll permanent, and stores the zoom in the slide as its own
	 * zoom with FIT_NONE.
	 */
	protected void EndZooming() 
	{
		m_fZoom=CalcZoomScrl(m_ptScrl);
		if(m_pSlideInfo!=null) 
		{
			m_pSlideInfo.FitOption=SlideFit.FIT_NONE;
			m_pSlideInfo.fZoom=m_fZoom;
		}
		if(m_ZoomDisplay!=null) 
			m_ZoomDisplay.setText(String.format("%d%%", (int)(m_fZoom*100+0.5f)));
	}
	/**
	 * Updates the shared pointer. A pointer whose points match the current one in integer
	 * coordinates on the same slide changes nothing. The slide index is always recorded, but the
	 * pointer, its repaint and its scroll are applied only when rendering is not delayed. A
	 * pointer whose first two points are both negative clears it. Returns false only after a
	 * logged exception.
	 */
	public boolean SetPointer(JNMark pPointer,int iSlideIndex,boolean bScrollTo) 
	{
		try 
		{
			if(pPointer!=null && m_Pointer!=null && iSlideIndex==m_iPointerSlideIndex &&
			   pPointer.m_Points.size()==m_Pointer.m_Points.size())
			{
				int i,iPoints=pPointer.m_Points.size();
				for(i=0;i<iPoints;i++)
				{
					PointF pt0=m_Pointer.m_Points.get(i);
					PointF pt1=pPointer.m_Points.get(i);
					if((int)pt0.x!=(int)pt1.x || (int)pt0.y!=(int)pt1.y) break;
				}
				if(i>=iPoints)			// Same pointer
					return true;
			}

			m_iPointerSlideIndex=iSlideIndex;
			if(!m_bDelayRender)			
			{
				if(m_Pointer!=null)
					RefreshMarkArea(m_Pointer);
				if(pPointer!=null) 
				{
					int iPoints=pPointer.m_Points.size();
					if(iPoints>0) 
					{
						PointF point0=pPointer.m_Points.get(0);
						// A single-point pointer uses its only point as both corners.
						PointF point1=pPointer.m_Points.get(Math.min(1,iPoints-1));
						if(point0.x<0 && point0.y<0 && point1.x<0 && point1.y<0)
							pPointer=null;
					}
				}
				m_Pointer=pPointer;
				if(pPointer!=null && m_pSlideInfo!=null &&
					m_iPointerSlideIndex==m_pSlideInfo.iSlideIndex) 
				{
					RectF rcDraw=m_Pointer.GetMarkArea(1, 0, 0, true);
					if(!rcDraw.isEmpty())
						UpdateScrollBars(rcDraw, bScrollTo);
					RefreshMarkArea(m_Pointer);
				}
			}
		}
		catch(Exception e) 
		{
			JNLog.ReportException(e,"WBView::SetPointer()");
			return false;
		}
		return true;
	}
	/**
	 * Hides and empties the text box, then removes every committed and pending mark of this view,
	 * repainting each area.
	 */
	public void ClearAllMarks() {
		if(m_Edit!=null) {
			m_Edit.setVisibility(View.GONE);
			m_Edit.setText("");
			JNUtil.ShowKeyboard(m_Edit,false);
		}
		if(m_pSlideInfo!=null) CleanMarkList(m_pSlideInfo.MarkList);
		CleanMarkList(m_MarkDrawList);
	}
	/**
	 * Applies a finger position to a pending mark according to its shape. Two-point shapes move
	 * their second point, freehand shapes append the position unless it repeats the last point,
	 * shape 5 moves its last vertex, and shape 12 moves its only point. The mark's area is
	 * repainted afterwards; some shapes also repaint before the change, so the old area is erased.
	 */
	void MarkDrawUpdate(TrackerMark pMark,float x,float y) 
	{
		if(pMark==null) return;
		int iSize=pMark.m_Points.size();
		
		switch(pMark.m_Shape) 
		{
		case 0:
		case 7:
		case 10:
			pMark.SetPoint(1,x,y);
			break;
		case 1:
		case 2: 
		case 4: 
		case 6:
			RefreshMarkArea(pMark);
			pMark.SetPoint(1,x,y);
			break;
		case 3: 
		case 8:
		case 9:
		case 11: 
			{
				PointF point0=pMark.m_Points.get(iSize-1);
				if(x==point0.x && y==point0.y)
					break;
				pMark.AddPoint(x,y);
			}
			break;
		case 5: 
			{
				// Shape 5 gets its second point on the first update, so there is always a last
				// vertex that can move.
				if(iSize<2)
				{
					pMark.AddPoint(x,y);
					iSize++;
		        }
				PointF point0=pMark.m_Points.get(iSize-1);
				if(x==point0.x && y==point0.y) return;
		        pMark.SetPoint(iSize-1,x,y);
			}
			break;
		case 12: 
            RefreshMarkArea(pMark);
            pMark.SetPoint(0,x,y);
			break;
		default:
			break;
		}		
		RefreshMarkArea(pMark);
	}
	/**
	 * Commits the lone uncommitted pending mark when edits are allowed, and otherwise drops all
	 * pending marks. Text takes its box and content from the edit box, and shape 6 becomes a focus
	 * pointer sent through jnkernel. Erasers, images and text with content are removed from the
	 * list and sent with JNCI.SendMark. Edit rights are rechecked afterwards, and exceptions are
	 * logged.
	 */
	protected void EndInput()
	{
		try {
			if(m_Edit!=null) JNUtil.ShowKeyboard(m_Edit,false);
			int iCount=m_MarkDrawList.size();
	        if(iCount<=0)
	        	EnableEditData();
			else 
			{
				TrackerMark pMark=(TrackerMark)m_MarkDrawList.getFirst();
				if(iCount==1 && pMark.m_iID<0 && m_bCanEditSlide) 
				{
					if(pMark.m_Shape==4 && m_Edit!=null && 
					   m_Edit.getWindowVisibility()==View.VISIBLE)
					{
						m_Edit.setVisibility(View.GONE);
						// The box's real pixel position, plus the scroll origin times the zoom,
						// sets the mark's corners. That is the same coordinate form that mark
						// points use.
						pMark.SetPoint(0,m_Edit.getLeft()+m_ptScrl.x*m_fZoom,
							m_Edit.getTop()+m_ptScrl.y*m_fZoom);
						pMark.SetPoint(1,m_Edit.getRight()+m_ptScrl.x*m_fZoom,
							m_Edit.getBottom()+m_ptScrl.y*m_fZoom);
						// GetText returns the typed text without the line breaks inserted for
						// wrapping. Tabs become four spaces and carriage returns are dropped.
						pMark.m_strContent=m_Edit.GetText();
						if(pMark.m_strContent!=null) 
						{
							pMark.m_strContent=pMark.m_strContent.replace("\t","    ");
							pMark.m_strContent=pMark.m_strContent.replace("\r","");
							pMark.m_fLineHeight=m_Edit.getLineHeight();
							m_Edit.setText("");
							pMark.m_fCharLocalWidth=pMark.CalcTextWidthLine(null,null);
						}
					}
					else if(pMark.m_Shape==7)
					{
						pMark.m_Rect.sort();
						pMark.SetPoint(0,pMark.m_Rect.left,pMark.m_Rect.top);
						pMark.SetPoint(1,pMark.m_Rect.right,pMark.m_Rect.bottom);
					}
					if(pMark.m_Shape==6)
					{	                            // Use the laser to show focus
				        SetPointer(pMark,m_pSlideInfo.iSlideIndex,false);
			            m_MarkDrawList.remove();	    // Not to be drawn as a mark
						int iPoints=pMark.m_Points.size();
						// Swaps the lowest and third-lowest color bytes and keeps the middle one.
						// 0xFF112233 becomes 0x332211, and the alpha byte drops out.
						int iColor=(pMark.m_dwColor>>16)&0xff|pMark.m_dwColor&0xff00|
								((pMark.m_dwColor&0xff)<<16);
						// At resolution 1 the rectangle is sent as integer coordinates, or as
						// -1,-1 with zero size when the mark has no points.
						if(pMark.m_fResolution==1)
						{
	                        Rect rcPtrQ;
	                        if(iPoints==0)
								rcPtrQ=new Rect(-1,-1,-1,-1);
			                else
			                {
			        			PointF point0=pMark.m_Points.get(0);
			                    PointF point1=iPoints==1?point0:pMark.m_Points.get(1);
								rcPtrQ=new Rect((int)point0.x,(int)point0.y,(int)point1.x,(int)point1.y);
							}
							jnkernel.jn_command_FocusPointer(m_pSlideInfo.iSlideIndex,
								rcPtrQ.left,rcPtrQ.top,rcPtrQ.width(),rcPtrQ.height(),iColor&0xffffff,pMark.m_iPenWidth);
	                    }
						else
						{
		        			PointF point0=pMark.m_Points.get(0);
		                    PointF point1=iPoints==1?point0:pMark.m_Points.get(1);
	
							Rect rcPtrQ=new Rect((int)point0.x,(int)point0.y,(int)point1.x,(int)point1.y);
							Rect rcPointer=new Rect(rcPtrQ);
							// Coordinates are rounded to whole units of the resolution, and the
							// pixel remainder is sent separately with the resolution ×100. At
							// resolution 2, left 101 becomes 51, which expands to 102, leaving a
							// remainder of -1.
							rcPtrQ.left=(int)(rcPtrQ.left/pMark.m_fResolution+0.5);
							rcPtrQ.right=(int)(rcPtrQ.right/pMark.m_fResolution+0.5);
							rcPtrQ.top=(int)(rcPtrQ.top/pMark.m_fResolution+0.5);
							rcPtrQ.bottom=(int)(rcPtrQ.bottom/pMark.m_fResolution+0.5);
							Rect rcPtr=new Rect((int)(rcPtrQ.left*pMark.m_fResolution+0.5),
									(int)(rcPtrQ.top*pMark.m_fResolution+0.5),
									(int)(rcPtrQ.right*pMark.m_fResolution+0.5),
									(int)(rcPtrQ.bottom*pMark.m_fResolution+0.5));
							Rect rcPtrR=new Rect(rcPointer.left-rcPtr.left,
									rcPointer.top-rcPtr.top,
									rcPointer.right-rcPtr.right,
									rcPointer.bottom-rcPtr.bottom);
							jnkernel.jn_command_FocusPointerEx(m_pSlideInfo.iSlideIndex,
								rcPtrQ.left,rcPtrQ.top,rcPtrQ.width(),rcPtrQ.height(),
								iColor&0xffffff,pMark.m_iPenWidth,
								rcPtrR.left,rcPtrR.top,rcPtrR.width(),rcPtrR.height(),
								(int)(pMark.m_fResolution*100+0.5));
						}								
					}
					else
					{
						// Drawing any other mark withdraws this user's own visible pointer on this
						// slide by broadcasting an empty focus pointer.
						if(m_Pointer!=null &&
							m_Pointer.m_iUserID==MultipleQuestioners.GetMyID() &&
				   		    m_iPointerSlideIndex==m_pSlideInfo.iSlideIndex)
						{
							int iPoints=m_Pointer.m_Points.size();
							for(int i=0;i<iPoints;i++)
							{
			        			PointF point=m_Pointer.m_Points.get(i);
								if(point.x>=0 || point.y>=0) 
								{
									jnkernel.jn_command_FocusPointer(m_pSlideInfo.iSlideIndex,-1,-1,0,0,0,0);
						            break;
								}
							}
						}
						// An erase stroke is sent only when the new mark types are supported.
						// EndEraseMark may swap the stroke for a move mark, and when it finds
						// nothing, nothing is sent and the pending list is cleared.
						if(pMark.m_Shape==9) 
						{
							if(jnkernel.jn_info_IsNewMarkTypeSupportedByMCU())
							{
								TrackerMark Mark[]={pMark};	// Array used as an out parameter
								if(EndEraseMark(Mark)>0) 
								{
									m_MarkDrawList.remove();
									pMark=Mark[0];
								}
								else pMark=null;
							}
							else pMark=null;
						}
						else if(pMark.m_Shape==7) 
						{
							if(pMark.m_Bitmap!=null)
								m_MarkDrawList.remove();
							else pMark=null;
						}
						else if(pMark.m_Shape!=10 &&
							  (pMark.m_Shape!=4 ||
							  (pMark.m_strContent!=null && pMark.m_strContent.length()>0)))
							m_MarkDrawList.remove();
						else pMark=null;
						
						if(pMark!=null) 
						{
							JNCI.SendMark(pMark,m_pSlideInfo.iSlideIndex);
							if(pMark.m_Shape==4 || 
								pMark.m_Shape==7)
								RefreshMarkArea(pMark);
						}
						else CleanMarkList(m_MarkDrawList);
						EnableEditData();
					}
				}
				else 
				{
					CleanMarkList(m_MarkDrawList);
					EnableEditData();
				}
	       	}
		}
		catch(Exception e)
		{
			JNLog.ReportException(e,"WBView::EndInput()");
		}
	}
	/**
	 * Collects the committed marks that the eraser stroke in pMark[0] touches, skipping ID 0,
	 * selections, erasers and deleted marks. IsErasedBy returning -1 means untouched, 0 means
	 * partly erased and 1 means wholly erased. When every touched mark is wholly erased, pMark[0]
	 * is replaced by a handle-8 move that pushes them all past the top-left corner. Returns the
	 * size of the ID list sent, or 0 when nothing was touched or an exception occurred.
	 */
	protected int EndEraseMark(TrackerMark[] pMark) 
	{
		try 
		{
			if(m_pSlideInfo==null) return 0;
			int iMyId=MultipleQuestioners.GetMyID();
			int i,iMarks;
			boolean bTotallyErased=true;
			float fMoveX=0,fMoveY=0;
			LinkedList<Boolean> TotallyErased=new LinkedList<Boolean>();
			TrackerMark Mark=new TrackerMark(-1,iMyId,10,0,0,0,m_fZoom);
			Mark.m_IDs=new ArrayList<Integer>();
			ListIterator<JNMark> Iterator=m_pSlideInfo.MarkList.listIterator();
			while(Iterator.hasNext())
			{
				JNMark pMk=Iterator.next();
				if(pMk.m_iID==0 || pMk.m_Shape==10 ||
						pMk.m_bDeleted ||
						pMk.m_Shape==11 || 
						pMk.m_Shape==9)
					continue;
				int iErased=pMk.IsErasedBy(pMark[0]);
				if(iErased==-1) continue;
				if(iErased==0) bTotallyErased=false;
				else
				{
					RectF rcMark=pMk.GetMarkArea(m_fZoom,0,0,false);
					// Each wholly erased mark pulls the offset far enough that its right and
					// bottom edges land at -1. Rights of 300 and then 500 give fMoveX -301 and
					// then -501.
					if(rcMark.right+fMoveX>-1) fMoveX=-rcMark.right-1;
					if(rcMark.bottom+fMoveY>-1) fMoveY=-rcMark.bottom-1;
				}
				TotallyErased.add(iErased==1);
				Mark.m_IDs.add(pMk.m_iID);
				if(pMk.m_Actions!=null)
					for(i=pMk.m_Actions.size()-1;i>=0;i--) 
					{ // From the last
						int iRefID=pMk.m_Actions.get(i).iID;
					    if(iRefID>0) 
						{
					    	Mark.m_IDs.add(iRefID);
							break;
						}
					} 
			}
			if(Mark.m_IDs.size()<=0)
				return 0;
			else if(bTotallyErased && fMoveX<0 && fMoveY<0) 
			{
				Mark.AddAffineAction(-1,-1,iMyId,8,fMoveX,fMoveY);
				pMark[0]=Mark;
				return Mark.m_IDs.size();
			}
			else if(pMark[0].m_Shape==11)
			{
				pMark[0].m_IDs=Mark.m_IDs;
				iMarks=TotallyErased.size();
				// One bit per touched mark, least significant bit first, in the order the marks
				// were found; the bits do not follow the m_IDs entries. Ten marks need 2 bytes,
				// and mark i sets bit i%8 of byte i/8 when it was wholly erased.
				int dwDataSize=(iMarks+7)/8;
				pMark[0].m_pData=new byte[dwDataSize];
				JNUtil.memset(pMark[0].m_pData,(byte)0,dwDataSize);
				int iBit=0,iByte=0;
				for(i=0;i<iMarks;i++)
				{
					if(TotallyErased.get(i))
						pMark[0].m_pData[iByte]|=1<<iBit;
					if(++iBit>=8) 
					{
						iBit=0;
						iByte++;
					}
				}
				return pMark[0].m_IDs.size();
			}
			else
				return Mark.m_IDs.size();
		}
		catch(Exception e) 
		{ 
			JNLog.ReportException(e,"WBView::EndEraseMark()");
		}
		return 0;
	}
	
	/**
	 * Removes every entry from the head of the list and repaints each one's area. Exceptions are
	 * logged.
	 */
	protected void CleanMarkList(MarkList marklist) 
	{
		if(marklist!=null) 
		{
			try
			{
				while(!marklist.isEmpty()) 
				{
					JNMark pMark=marklist.remove();
					if(pMark!=null)
						RefreshMarkArea(pMark);
				}
			}
			catch(Exception e) 
			{
				JNLog.ReportException(e,"WBView::CleanMarkList()");
			}
		}
	}
    /**
     * Replaces the pending list with the committed marks hit by rcSelect. In click mode a mark is
     * hit when IsOnMark reports it under the click area. In drag mode its whole screen area must
     * lie inside the rectangle. A mark already pending keeps its tracker object, and the old
     * selections left over are repainted away. Selections, erasers, ID 0, deleted marks and marks
     * lying wholly left of or above 0 are skipped.
     */
    protected void SelectMark(RectF rcSelect)
    {
    	try
    	{
    		if(m_pSlideInfo!=null && m_pSlideInfo.MarkList!=null)
    		{
    			RectF rcClick;
    			rcSelect.sort();
    			if(m_bClickSelect)
    			{
    				rcClick=new RectF(rcSelect);
    				// A click narrower or shorter than 12 becomes 12 around its center. A
    				// 4-unit-wide click centered at 50 spans 44 to 56.
    				if(rcClick.width()<12)
    				{
    					float fCenterX=rcClick.centerX();
						rcClick.left=fCenterX-6;
						rcClick.right=fCenterX+6;
    				}
    				if(rcClick.height()<12)
    				{
    					float fCenterY=rcClick.centerY();
						rcClick.top=fCenterY-6;
						rcClick.bottom=fCenterY+6;
    				}
    			}
    			else rcClick=null;
    			
    			MarkList MarkDrawList=new MarkList();
    			ListIterator<JNMark> Iterator=
    				m_pSlideInfo.MarkList.listIterator();
				while(Iterator.hasNext())
				{
					JNMark pMark=Iterator.next();
					if(pMark.m_iID==0||
						pMark.m_Shape==10 ||
						pMark.m_Shape==9 ||
						pMark.m_Shape==11 || 
						pMark.m_bDeleted)
						continue;        // We cannot select those
					RectF rcMark=pMark.GetMarkArea(1,0,0,false);
					if(rcMark.right<0 || rcMark.bottom<0) continue;
					if(m_bClickSelect)
    				{
						if(!pMark.IsOnMark(rcClick,m_fZoom,m_ptScrl))
    						continue;
    				}
    				else
    				{
    					rcMark=pMark.GetMarkArea(m_fZoom,m_ptScrl.x,m_ptScrl.y,true);
						if(!rcSelect.contains(rcMark))
							continue;
    				}
    				int iPos=m_MarkDrawList.FindMark(pMark.m_iID);
					TrackerMark pNewMark;
    				if(iPos>=0) 
    				{
    					pNewMark=(TrackerMark)m_MarkDrawList.get(iPos);
    					m_MarkDrawList.remove(iPos);
    				}
    				else
						pNewMark=new TrackerMark(pMark);
					if(pNewMark!=null)
					{
						MarkDrawList.add(pNewMark);
						pNewMark.SetTrackerState(TrackerMark.TrackerState.HANDLE);
						RefreshMarkArea(pNewMark);
					}
    			}
    			CleanMarkList(m_MarkDrawList);
    			m_MarkDrawList=MarkDrawList;
    		}
    	}
		catch(Exception e) 
		{
			JNLog.ReportException(e,"WBView::SelectMark()");
		}
    }
    
	/**
	 * Draws the eraser as a 1-pixel hairline black square around its first point, with a half-size
	 * of pen width × 4 × resolution.
	 */
	protected void DrawEraserCursor(Canvas canvas) 
	{
		try 
		{
			if(canvas!=null && m_Eraser!=null &&
					m_Eraser.m_Points.size()>0) {
				float fLineWidth=m_Eraser.m_iPenWidth*4*m_Eraser.m_fResolution;
				m_Paint.setStyle(Paint.Style.STROKE);
				m_Paint.setStrokeCap(Paint.Cap.ROUND);
				m_Paint.setColor(0xff000000);
				m_Paint.setStrokeWidth(0);
		        PointF point=m_Eraser.m_Points.get(0);
			    canvas.drawRect(point.x-fLineWidth,point.y-fLineWidth,
					point.x+fLineWidth,point.y+fLineWidth,m_Paint);
			}
		}
		catch(Exception e) 
		{
			JNLog.ReportException(e,"WBView::DrawEraserCursor()");
		}
	}
	// UI controlling functions
	
	public boolean CanDeleteCurrentSlide() 
	{
		// Deleting needs work mode 0, a connection and a current slide, and the final decision
		// comes from the kernel for this user.
		if(jnkernel.jn_info_GetWorkMode()!=0 ||
				!JNCI.IsMCUConnected() || m_pSlideInfo==null)
			return false;
		return jnkernel.jn_info_CanDeleteSlide(m_pSlideInfo.iSlideIndex,MultipleQuestioners.GetMyID());
	}
	/**
	 * Asks for confirmation and then deletes the current slide, or its whole group when the slide
	 * belongs to a group of more than one. When the dialog's positive button is pressed, the
	 * rights are checked again, because state can change while the dialog is open. Exceptions are
	 * logged.
	 */
	public void DeleteCurrentSlide() 
	{
		try
		{
			if(CanDeleteCurrentSlide()) 
			{
				DeleteSlideListener Listener;
				int iMessageId;
				if(m_pSlideInfo.bSlide && m_pSlideInfo.pGroupInfo!=null &&
					m_pSlideInfo.pGroupInfo.SlideInfoList.size()>1) 
				{
					iMessageId=R.string.IDS_DELETE_WHOLE_SLIDE;
					Listener=new DeleteSlideListener()
					{
				        @Override
						public void onClick(DialogInterface dialog,int which) 
				        {
							if(which==DialogInterface.BUTTON_POSITIVE &&
							   jnkernel.jn_info_GetWorkMode()==0 &&
			                   JNCI.IsMCUConnected() &&
			                   m_pSlideInfo!=null)
			                {
								if(!jnkernel.jn_info_CanDeleteSlide(m_pSlideInfo.iSlideIndex,
									MultipleQuestioners.GetMyID())) return;
								WhiteBoard.SlideInfo pGroupInfo=m_pSlideInfo.pGroupInfo;
								if(pGroupInfo!=null) 
                                {
				                    int iLastSlideToBeDeleted=-1;
					                // The group is deleted from last to first, but the active
					                // slide is held back and deleted after all the others.
					                for(int i=pGroupInfo.SlideInfoList.size()-1;i>=0;i--) 
                                    {
					                	WhiteBoard.SlideInfo pSlideInfo=pGroupInfo.SlideInfoList.get(i);
										if(pSlideInfo!=null) 
						                	if(pSlideInfo.iSlideIndex==WhiteBoard.m_iActiveSlide)
						                		iLastSlideToBeDeleted=WhiteBoard.m_iActiveSlide;
						                	else
						                		jnkernel.jn_command_DeleteSlide(pSlideInfo.iSlideIndex);
									}
					                if(iLastSlideToBeDeleted>=0)
					                	jnkernel.jn_command_DeleteSlide(iLastSlideToBeDeleted);
                                }
			                }
				        }
					};
				}
				else 
				{
					iMessageId=!m_pSlideInfo.bSlide?R.string.IDS_DELETE_FILE:R.string.IDS_DELETE_SLIDE;
					Listener=new DeleteSlideListener()
					{
				        @Override
						public void onClick(DialogInterface dialog,int which) 
				        {
							if(which==DialogInterface.BUTTON_POSITIVE &&
							   jnkernel.jn_info_GetWorkMode()==0 &&
			                   JNCI.IsMCUConnected() &&
			                   m_pSlideInfo!=null)
			                {
								if(!jnkernel.jn_info_CanDeleteSlide(m_pSlideInfo.iSlideIndex,
									MultipleQuestioners.GetMyID())) return;
								jnkernel.jn_command_DeleteSlide(m_pSlideInfo.iSlideIndex);
			                }
				        }
					};
				}
				// Inside the listener bodies, m_pSlideInfo resolves to this inherited field rather
				// than the view's static one. The dialog therefore acts on the slide that was
				// current when it opened.
				Listener.m_pSlideInfo=m_pSlideInfo;
				JNMessageBox.NonBlock(null,iMessageId,
						android.R.drawable.ic_menu_help,android.R.string.ok,Listener,
						0,null,android.R.string.cancel,null,true,null);
			}
		}
		catch(Exception e) 
		{
			JNLog.ReportException(e,"WBView::DeleteCurrentSlide()");
		}
	}
	/**
	 * Dialog click handler that carries its own slide reference for the anonymous subclasses in
	 * DeleteCurrentSlide.
	 */
	protected abstract class DeleteSlideListener implements DialogInterface.OnClickListener
    {
		WhiteBoard.SlideInfo m_pSlideInfo;
    }
	/**
	 * Undo needs the sender role and at least one committed mark. The global undo check is used
	 * when the new mark types are supported, and the per-user check otherwise. Exceptions give
	 * false.
	 */
	public boolean CanUndoMark() 
	{
		boolean bCan=false;
		try
		{
			if(!MultipleQuestioners.IsSender(-1) || 
				m_pSlideInfo==null ||
				m_pSlideInfo.MarkList==null ||
				m_pSlideInfo.MarkList.size()<=0) return bCan;
			// Check if we can undo mark according to kernel info
			if(jnkernel.jn_info_IsNewMarkTypeSupportedByMCU())
				bCan=jnkernel.jn_info_CanGlobalUndoMark(m_pSlideInfo.iSlideIndex,-1);
			else
				bCan=jnkernel.jn_info_CanUndoMark(m_pSlideInfo.iSlideIndex,MultipleQuestioners.GetMyID());
		}
		catch(Exception e) 
		{
			JNLog.ReportException(e,"WBView::CanUndoMark()");
		}
		return bCan;
	}
	/**
	 * Global undo targets the ID of the last committed mark, while the older command undoes by
	 * slide only.
	 */
	public void OnUndoMark() {
		try {
			if(!CanUndoMark() || m_pSlideInfo.MarkList==null) return;
			if(m_pSlideInfo.MarkList.size()<=0) return;
			if(jnkernel.jn_info_IsNewMarkTypeSupportedByMCU()) 
			{
				JNMark pMark=m_pSlideInfo.MarkList.getLast();
				jnkernel.jn_command_GlobalUndoMark(m_pSlideInfo.iSlideIndex,pMark.m_iID);
			}
			else
				jnkernel.jn_command_UndoMark(m_pSlideInfo.iSlideIndex);
		}
		catch(Exception e) 
		{
			JNLog.ReportException(e,"WBView::UndoMark()");
		}
	}
	/**
	 * Deletes the pending selection. Committed marks are moved past the top-left corner with a
	 * handle-8 affine broadcast, using the same offset rule as the eraser, and an uncommitted text
	 * mark only hides its box. The pending list is then cleared locally.
	 */
	public void OnDeleteMark() 
	{
		if(!m_MarkDrawList.isEmpty())
		{
			int iHandle=8;
			float fMoveX=0;		// Offscreen
			float fMoveY=0;
			ListIterator<JNMark> Iterator=m_MarkDrawList.listIterator();
			while(Iterator.hasNext()) 
			{
				JNMark Mark=Iterator.next();
				if(Mark.m_iID<0) 
				{
					if(Mark.m_Shape==4)
					{
						if(m_Edit!=null) 
						{
							m_Edit.setVisibility(View.GONE);
							m_Edit.setText("");
						}
					}
				}
				else 
				{
					RectF rcMark=Mark.GetMarkArea(m_fZoom,0,0,false);
					if(rcMark.right+fMoveX>-1) fMoveX=-rcMark.right-1;
					if(rcMark.bottom+fMoveY>-1) fMoveY=-rcMark.bottom-1;
				}
			}
			if(fMoveX<0 && fMoveY<0)
			{
				SendAffine(iHandle,fMoveX,fMoveY);
			}
			CleanMarkList(m_MarkDrawList);
		}
	}
	/**
	 * With edit rights and a pending mark, the first pending mark is dropped and repainted.
	 * Otherwise the area of the undone mark is repainted.
	 */
	public void UndoMark(JNMark MarkUndo)
	{
		if(m_bCanEditSlide) {
			ListIterator<JNMark> Iterator=m_MarkDrawList.listIterator();
			if(Iterator.hasNext()) 
			{
				JNMark Mark=Iterator.next();
				Iterator.remove();
				RefreshMarkArea(Mark); 
				return;
			}
		}
		RefreshMarkArea(MarkUndo);
	}
	/**
	 * Outside work mode 0, or without the token, the answer is false. It stays true while the text
	 * box is showing, while a pointer with points exists, or when the first pending mark is
	 * uncommitted. Otherwise it requires committed marks and the kernel's approval, and exceptions
	 * give false.
	 */
	public boolean CanClearAllMarks() 
	{
		boolean bCan=true;
		try
		{
			if(jnkernel.jn_info_GetWorkMode()==0 &&
					jnkernel.jn_info_IsTokenHolder()) {
				if((m_Edit==null || m_Edit.getWindowVisibility()!=View.VISIBLE) &&
						(m_Pointer==null || m_Pointer.m_Points==null || m_Pointer.m_Points.size()<=0)) 
				{
		            if(!m_MarkDrawList.isEmpty())
		            {
		                TrackerMark pMark=(TrackerMark)m_MarkDrawList.getFirst();
	                	if(pMark.m_iID<0) return bCan;		// Can delete uncommitted new mark
					}
                	if(m_pSlideInfo==null || m_pSlideInfo.MarkList==null ||
                			m_pSlideInfo.MarkList.size()<=0) 
                		bCan=false;
                	else
                		bCan=jnkernel.jn_info_CanClearAllMark(m_pSlideInfo.iSlideIndex,MultipleQuestioners.GetMyID());
				}
			}
			else bCan=false;
		}
		catch(Exception e) 
		{
			JNLog.ReportException(e,"WBView::CanClearAllMarks()");
			bCan=false;
		}
		return bCan;
	}
	/**
	 * The drawing toolbar is shown only in work mode 0, while connected, and while the layout is
	 * in the main frame. Edit rights are then rechecked.
	 */
	public void UpdateStatus() {
		if(m_Layout!=null) 
		{
			View DrawLayOut=(View)m_Layout.findViewById(R.id.LinearLayout_draw);
			if(DrawLayOut!=null) {
				DrawLayOut.setVisibility(
					jnkernel.jn_info_GetWorkMode()==0 &&
					jnkernel.jn_info_IsConnected() &&
					JoinNet.m_JoinNet.IsInMainFrame(m_Layout)
					?View.VISIBLE:View.GONE);
			}
			EnableEditData();
		}
	}
    /**
     * Zoom that fits the slide's width into the view, limited to 0.01–100. A view 1080 wide and a
     * slide 2160 wide give 0.5.
     */
    float CalcFitWidthZoom()
    {
        float fWidth=this.getWidth();
		return Math.max(Math.min(fWidth/m_pSlideInfo.Size.cx,100),0.01f);
    }
    float CalcFitHeightZoom()
    {
        float fHeight=this.getHeight();
		return Math.max(Math.min(fHeight/m_pSlideInfo.Size.cy,100),0.01f);
    }
    /**
     * Uses the smaller of the two fits, so the whole slide is visible, or the only fit available
     * when one dimension is not positive. A 1000×800 view and a 2000×1000 slide give min(0.8, 0.5)
     * = 0.5.
     */
    float CalcFitPageZoom()
    {
		return  m_pSlideInfo.Size.cx<=0 && m_pSlideInfo.Size.cy<=0?m_fZoom:
				m_pSlideInfo.Size.cx<=0?CalcFitHeightZoom():
				m_pSlideInfo.Size.cy<=0?CalcFitWidthZoom():
				Math.min(CalcFitHeightZoom(),CalcFitWidthZoom());
    }
    /**
     * onDown returns true so the detector keeps following the gesture and can report a double tap.
     * A double tap with the shape-5 tool moves the last point onto the first, if it is not already
     * there, and commits the shape.
     */
    class WBGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			boolean bHandled=false;
			if(m_DrawCtrl.GetCurShape(null)==5 && 
					m_MarkDrawList.size()>0) {
				TrackerMark pMark=(TrackerMark)m_MarkDrawList.getFirst();
				PointF points=pMark.m_Points.get(0);
				PointF pointe=pMark.m_Points.get(pMark.m_Points.size()-1);
				if(points.x!=pointe.x || points.y!=pointe.y)
					MarkDrawUpdate(pMark,points.x,points.y);
				EndInput();
				bHandled=true;
			}
			return bHandled;
		}
    }
	/**
	 * Edit box placed over a pending text mark. It wraps text to its own width by inserting line
	 * breaks, and m_FormatLF records where they went: positive entries are inserted breaks and
	 * negative ones are spaces that were replaced by a break. GetText undoes those breaks to
	 * recover what the user typed.
	 */
	protected class SlideEditText extends EditText 
	{
		LinkedList<Integer> m_FormatLF=new LinkedList<Integer>(); 
													// Store the lay-out LF
		boolean m_bInReformat=false;
		public SlideEditText(Context context,ViewGroup layout)
		{
			super(context);
			this.setBackgroundResource(0);	// No background
			this.setPadding(0,0,0,0);
			this.setCursorVisible(true);
			this.setGravity(Gravity.TOP);
			this.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
			ViewGroup WBViewLayout=(ViewGroup)layout.findViewById(R.id.WBViewLayout);
			if(WBViewLayout!=null) WBViewLayout.addView(this);
		}
		/**
		 * Reformat is tried first; setText inside it calls this method again, and that nested call
		 * runs the check below. When the last line extends past the box on a lone new text mark,
		 * the box grows to fit. The mark's corner then follows, and the grown area is scrolled
		 * into view in slide units.
		 */
		@Override
		protected void onTextChanged(CharSequence text,int start,int before,int after)
		{
			super.onTextChanged(text,start,before,after);
			// After calling Reformat, text will be changed again
			if(!Reformat(text,start,before,after)) 
			{
				int iLines=getLineCount();
				if(iLines>0) 
				{
					Rect bounds=new Rect();
					getLineBounds(iLines-1,bounds);
					if(bounds.bottom>getHeight() && 
					   m_MarkDrawList.size()==1)
					{
						TrackerMark pMark=(TrackerMark)m_MarkDrawList.getFirst();
						if(pMark!=null && pMark.m_Shape==4 && pMark.m_iID<0) 
						{	// Grow the new text box to fit its lines
							ViewGroup.MarginLayoutParams lp=(ViewGroup.MarginLayoutParams)this.getLayoutParams();
							RectF rcScroll=new RectF();
							rcScroll.left=lp.leftMargin/m_fZoom+m_ptScrl.x;
							rcScroll.right=(lp.leftMargin+lp.width)/m_fZoom+m_ptScrl.x;
							rcScroll.top=lp.topMargin/m_fZoom+m_ptScrl.y;
							rcScroll.bottom=(lp.topMargin+bounds.bottom)/m_fZoom+m_ptScrl.y;
							lp.height=bounds.bottom;
							this.setLayoutParams(lp);
							pMark.SetPoint(1,lp.leftMargin+lp.width+m_ptScrl.x*m_fZoom,
									lp.topMargin+lp.height+m_ptScrl.y*m_fZoom);
							UpdateScrollBars(rcScroll,	true);
							RefreshMarkArea(pMark);
						}
					}
				}
			}
		}
		/**
		 * Re-wraps the text after an edit and returns true when it replaced the text. Breaks
		 * recorded after the edit are shifted by its length and undone, those inside the replaced
		 * range are dropped, and the nearest one before it is undone before the loop stops. The
		 * text is then cut to the length limit and wrapped again from the start of the edited
		 * line. m_bInReformat makes the nested call from setText return false at once.
		 */
		boolean Reformat(CharSequence text,int start,int before,int after) 
		{
			if(m_FormatLF==null || m_bInReformat) return false;
			if(text.length()==0)
			{
				m_bInReformat=false;
				m_FormatLF.clear();
				return false;
			}
			try 
			{
				String strText=text.toString();
				int iIncrease=after-before;
				boolean bChanged=false;
				// Correct the LF logs
				for(ListIterator<Integer> Iterator=m_FormatLF.listIterator(m_FormatLF.size());
					Iterator.hasPrevious();
					)
				{
					int n=Iterator.previous();
					Iterator.remove();
					boolean bHiddenSpace=n<0;
					if(bHiddenSpace) n=-n;
					// An entry at 20 followed by 3 characters typed at 5 moves to 23, and the
					// character there is removed or turned back into a space.
					if(n>=start+before) 
					{
						bChanged=true;
						n+=iIncrease;
						if(bHiddenSpace)
							strText=strText.substring(0,n)+" "+strText.substring(n+1);
						else
							strText=strText.substring(0,n)+strText.substring(n+1);
					}
					else if(n>=start)
						;
					else 
					{
						bChanged=true;
						if(bHiddenSpace)
							strText=strText.substring(0,n)+" "+strText.substring(n+1);
						else 
						{
							strText=strText.substring(0,n)+strText.substring(n+1);
							// Removing a break that sat just before the edit shifts the edit's
							// start one position left.
							if(n==start-1) start--;
						}
						break;
					}
				}
				// The limit is 510 characters with long text support and 126 otherwise, plus one
				// for each recorded break still in the text. With 3 breaks and long text that
				// gives 513.
				int iTextLimit=(jnkernel.jn_info_IsLongTextSupportedByMCU()?510:126)+
								m_FormatLF.size();
				if(strText.length()>=iTextLimit) 
				{
					strText=strText.substring(0,iTextLimit);
					bChanged=true;
				}
				String strNewText=new String(strText);
				Paint painttext = new Paint();
				painttext.setStyle(Paint.Style.STROKE);
				painttext.setTypeface(getTypeface());
				painttext.setTextAlign(Paint.Align.LEFT);
				painttext.setStrokeWidth(0);
				painttext.setTextSize(getTextSize());
				painttext.setAntiAlias(true);
				// Wrapping starts at the beginning of the line containing the edit; with no
				// earlier line feed, lastIndexOf gives -1 and wrapping starts at 0.
				int iStart=strText.lastIndexOf('\n',start)+1,iEnd=strText.length();
				int iCount,iLF,iInserted=0,iInsertStartAfter=0;
				float fEditWidth=getWidth();
				float fMeasuredWidth[]=new float[1];
				while(iStart<iEnd)
				{
					if(strText.charAt(iStart)=='\n')	// A LF is there
					{
						iStart++;
						continue;
					}
					iLF=strText.indexOf('\n',iStart);
					if(iLF<0) iLF=iEnd;
					// breakText counts how many characters from iStart fit within the box width
					// before the next line feed.
					iCount=painttext.breakText(strText,iStart,iLF,true,fEditWidth,fMeasuredWidth);
					iStart+=iCount;
					if(iStart>=iEnd) break;
					
					if(strText.charAt(iStart-1)!='\n')	// Not the last char in a line
					{
						if(strText.charAt(iStart)=='\n')
						{
							iStart++;
							continue;
						}
						bChanged=true;
						// A space at the break point becomes the line break, so the text length
						// does not change, and the space is recorded as a negative position.
						if(strText.charAt(iStart)==' ')	// Replace space with LF hiddenly
						{ 
							if(iStart+1>=iEnd)
								strNewText=strNewText.substring(0,iStart+iInserted)+'\n';
							else
								strNewText=strNewText.substring(0,iStart+iInserted)+'\n'+
									strNewText.substring(iStart+1+iInserted);
							m_FormatLF.addLast(-(iStart+iInserted));
							iStart++;
						}
						else								// Add a LF
						{
							strNewText=strNewText.substring(0,iStart+iInserted)+'\n'+
							strNewText.substring(iStart+iInserted);
							m_FormatLF.addLast(iStart+iInserted);
							// Breaks inserted inside the typed range are counted so that the
							// cursor lands just after the typed text. Typing 10 characters at 0
							// with one break among them puts the cursor at 11.
							if(iStart>=start && iStart<start+after) iInsertStartAfter++;
							iInserted++;
						}
					}
				}
				if(!bChanged) return false;
				m_bInReformat=true;
				setText(strNewText);
				m_bInReformat=false;
				// The cursor position is capped at the length limit.
				setSelection(Math.min(start+after+iInsertStartAfter,iTextLimit));
				return true;
			}
			catch(Exception e) 
			{
            	JNLog.ReportException(e,"SlideEditText::Reformat()");
            	m_bInReformat=false;
			}
            return false;
		}
		/**
		 * Returns the text without the wrapping breaks and empties m_FormatLF. Entries are
		 * processed from last to first, so earlier positions stay valid. A replaced space is
		 * restored even at the end of the text. An exception is logged and gives null.
		 */
		String GetText() 
		{
			try 
			{
				String strText=this.getText().toString();
				if(m_FormatLF!=null)
					for(ListIterator<Integer> Iterator=m_FormatLF.listIterator(m_FormatLF.size());
							Iterator.hasPrevious();
							)
					{
						int n=Iterator.previous();
						Iterator.remove();
						if(n>0)
							strText=strText.substring(0,n)+strText.substring(n+1);
						else
						{
							n=-n;
							if(n<strText.length()-1)
								strText=strText.substring(0,n)+" "+ strText.substring(n+1);
							else	// Space for "End of line" is necessary!!!
								strText=strText.substring(0,n)+" ";	
						}
					}
				return strText;
			}
			catch(Exception e) 
			{
				JNLog.ReportException(e,"SlideEditText::GetText()");
			}
			return null;
		}
		/**
		 * A new width makes the recorded breaks wrong. GetText takes the unwrapped text, and
		 * Reformat wraps it again as if the whole text had just been typed. If Reformat makes no
		 * change but breaks had existed, the unwrapped text is set directly, so the old breaks
		 * disappear.
		 */
		@Override
		protected void onSizeChanged(int w,int h,int oldw,int oldh)
		{
			super.onSizeChanged(w,h,oldw,oldh);
			if(m_FormatLF!=null) 
			{
				boolean bHadLF=!m_FormatLF.isEmpty();
				String strText=GetText();
				if(strText!=null && !Reformat(strText,0,0,strText.length()) && bHadLF)
				{
					m_bInReformat=true;
					setText(strText);
					m_bInReformat=false;
					setSelection(strText.length());
				}
			}
		}
	}
}
