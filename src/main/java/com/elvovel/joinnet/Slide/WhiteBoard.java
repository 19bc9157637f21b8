/*
 * Keeps a shared whiteboard's slide list and per-slide mark lists in step with the meeting kernel
 * and with the WBView that shows one slide at a time. Slide titles arrive through RecvSlideTitle
 * and are stored in SlideTitle. Flipping or selecting a slide ends in SelchangeComboSlide, which
 * resolves a SlideInfo, asks the kernel whether its file is present, downloads it or decodes a
 * compressed copy to a temporary file, and passes it to the view. Incoming marks, moves and
 * erasures are appended to the slide's MarkList and are mirrored into the view's tracker list and
 * repainted only when that slide is on display. Static fields hold the active, shown and
 * downloading slide indexes, and the context menu and progress bars offer add, save, delete, undo
 * and cancel actions.
 */
package com.elvovel.joinnet.Slide;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNUI.JNFileExplorer;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNMessageBox;
import com.elvovel.joinnet.JNUI.JNResizeLayout;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.JNUI.Size;
import com.elvovel.joinnet.JNUI.SizeF;
import com.elvovel.joinnet.ActivityHandler;
import com.elvovel.joinnet.Jcz;
import com.elvovel.joinnet.JoinNet;
import com.elvovel.joinnet.MultipleQuestioners;
import com.elvovel.joinnet.jnkernel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for long clicks and for its JNResizeLayout being attached to a window, so it can redo
 * toolbar visibility whenever the layout is attached again.
 */
public class WhiteBoard implements View.OnLongClickListener, JNResizeLayout.OnAttachedToWindow
	{
	/**
	 * Kernel index of the slide whose title carries the '*' active marker; -1 means none, and
	 * NewTokenHolder resets it to -1 while disconnected.
	 */
	public static int		m_iActiveSlide = -1;
	/**
	 * Kernel index of the slide currently selected in the title combo and shown, or -1; only
	 * SelchangeComboSlide and ResetSlides change it.
	 */
	public static int	m_iSlideIndex = -1;
	/**
	 * Last index asked for by DownloadSlide; the delayed retry reads it when it runs, so a newer
	 * request made meanwhile replaces the target.
	 */
	static int				m_iDownloadSlideIndex = -1;
	/**
	 * One-shot request to show the next received slide; RecvSlideTitle clears it after one use or
	 * when meeting right 16 is not held, and cancelling an upload or ResetSlides clears it too.
	 */
	public static boolean	g_bAutoShowNewSlide = false;
	public static IABoardRecvHandler m_SlideRecvHandler = new IABoardRecvHandler();
	public static IABoardSendHandler m_SlideSendHandler = new IABoardSendHandler();


	public ViewGroup		m_Layout;
	public WBView			m_WBView;
	public SlideTitle		m_SlideTitle = new SlideTitle();
	/**
	 * Created on the first SetLayout and reused, so rebinding a layout does not allocate a new
	 * listener.
	 */
	SlideTitle.onSelChangeListener	m_SelChangeListener;
	/**
	 * Shared by the upload and download bars; onClick tells them apart by view id.
	 */
	View.OnClickListener	m_UpDownListener;

	/**
	 * Moves context-menu registration from the old layout to the new one and rebinds the view and
	 * title; a null layout leaves m_WBView null, which most callers check before use.
	 */
	public void SetLayout( ViewGroup Layout )
		{
		try
			{
			// Unregistering first keeps only the current layout able to open the whiteboard menu.
			if ( m_Layout != null )
				JoinNet.m_JoinNet.unregisterForContextMenu(m_Layout);
	
			m_Layout = Layout;
			if ( Layout instanceof JNResizeLayout )
				{
				((JNResizeLayout)Layout).m_AttachedToWindowListener = this;
				// Applies toolbar visibility at once; the attach listener set just above only
				// covers later attachments.
				UpdateChildLayout((JNResizeLayout)Layout, JoinNet.m_JoinNet.IsInMainFrame(Layout));
				}
			if ( Layout == null )
				{
				m_WBView = null;
				}
			else
				{
				JoinNet.m_JoinNet.registerForContextMenu(Layout);
	
				// If the layout holds no whiteboard view, the title is not rebound and m_WBView
				// stays null.
				m_WBView = (WBView)(Layout.findViewById(R.id.WhiteBoardView));
				if ( m_WBView != null )
					{
					m_WBView.SetLayout( Layout );
					if ( m_SelChangeListener == null )
						m_SelChangeListener = new SlideTitle.onSelChangeListener()
							{
							@Override
							public void onSelChange()
								{
								SelchangeComboSlide();
								}
							};
					m_SlideTitle.SetLayout( Layout, m_SelChangeListener );
					}
				}
			}
		catch ( Exception E )
			{ JNLog.ReportException(E, "WhiteBoard::SetLayout()");	}
		}

	//////////////////////////////////////////////////////////////////////////
	public static class SlideInfo
		{
		/**
		 * SLIDE is a plain slide, COMPRESS needs Jcz decoding into a temp file before display, and
		 * GROUP holds child entries in SlideInfoList that FreeSlide empties.
		 */
		public static final int	SLIDE = 0;
		public static final int	COMPRESS = 1;
		public static final int	GROUP = 2;

		public int					iType;
		public String				strTitle;
		public int					iIconId;
		public int					iSlideIndex;
		/**
		 * strFilename only feeds the suggested name in SaveCurrentSlide; strTmpFilename is the
		 * local path actually shown, a decoded temp file for COMPRESS entries that FreeSlide
		 * deletes.
		 */
		public String				strFilename;
		public String				strTmpFilename;	//解压缩文件名
		/**
		 * Every received mark, move and erase in arrival order; move and erase entries refer to
		 * earlier marks by ID, so order matters.
		 */
		MarkList					MarkList = new MarkList();
		/**
		 * When true, a missing file is downloaded on selection and saving can draw marks into a
		 * picture; when false, the file is offered for saving as soon as its download completes.
		 */
		public boolean				bSlide;
		public int					iSrc;
		public int					iLocks = 0;
		public WBView.SlideFit		FitOption = WBView.SlideFit.FIT_NONE;
		public float				fZoom = 0;
		/**
		 * Grown by AddMark and AddMoveMark to cover every mark plus a 4-unit margin; WriteSlide
		 * uses it as the picture size.
		 */
		public SizeF				Size;
		/**
		 * Group parent whose title gets the '*' marker together with the child's title.
		 */
		public SlideInfo			pGroupInfo;
		public ArrayList<SlideInfo>	SlideInfoList;

		@Override
		public String toString()
			{ return strTitle; }
		}

	//////////////////////////////////////////////////////////////////////////
	public static boolean IsSlideReceived( SlideInfo pSlideInfo, boolean[] bReady )
		{
		// Returns false only for a null entry or a failed kernel query, and true otherwise, even
		// after an exception; bReady[0] tells whether the file is really present, so callers need
		// both. A null entry returns before bReady[0] is written.
		try
			{
			if ( pSlideInfo == null )
				return false;
			bReady[0] = false;
			if ( pSlideInfo.strTmpFilename != null && pSlideInfo.strTmpFilename.length() > 0 )
				{
				// A temp path whose file still exists counts as ready without asking the kernel; a
				// vanished file clears the path so SelchangeComboSlide resolves it again.
				File fTmp = new File( pSlideInfo.strTmpFilename );
				bReady[0] = ( fTmp != null && fTmp.exists() );
				if ( bReady[0] )
					return true;
				//如果不存在，则有可能被自动删除了，那么就设该名为空，重新取
				pSlideInfo.strTmpFilename = null;
				}
			// The kernel fills bReady; a nonzero result is treated as a failed query.
			if ( jnkernel.jn_info_IsSlideReady( pSlideInfo.iSlideIndex, bReady ) != 0 )
				return false;
			}
		catch ( Exception E )
			{ JNLog.ReportException(E, "WhiteBoard::IsSlideReceived()"); }
		return true;
		}

	//////////////////////////////////////////////////////////////////////////
	int RecvSlideTitle( int iSrc, String strTitle )
		{
		// AddSlide returns the kernel index for the new title, which is the value handed back to
		// the caller.
		int iSlideIndex = m_SlideTitle.AddSlide(iSrc, strTitle );

		// Auto-show is honoured only while meeting right 16 is held; otherwise the request is
		// dropped, not deferred.
		if ( g_bAutoShowNewSlide && ! MultipleQuestioners.IsControllingMeeting(16) )// 没有Flip权利，不再自动显示新页面
			g_bAutoShowNewSlide = false;

		// Flips when the kernel already marks this slide active or auto-show is pending; clearing
		// the flag first limits auto-show to one slide.
		if ( jnkernel.jn_info_IsThisSlideActive( iSlideIndex ) || g_bAutoShowNewSlide )
			{
			g_bAutoShowNewSlide = false;
			FlipActiveSlide( iSlideIndex );
			}

		return iSlideIndex;
		}

	//////////////////////////////////////////////////////////////////////////
	protected void FlipActiveSlide( int iSlideIndex )
		{
		SlideInfo pSlideInfo;
		boolean bSync;

		// Moves the '*' marker and the combo selection to iSlideIndex, then shows and downloads
		// it. An index at or beyond the combo size is ignored entirely. Example: the old active
		// "*Intro" becomes "Intro", and without right 16 the new "Agenda" becomes "*Agenda".
		try
			{
			pSlideInfo = null;

			if ( iSlideIndex < m_SlideTitle.m_SlideToCombo.size( ) )
				{
				if ( m_WBView != null )
					{
					// Switching slides clears the focus rectangle and ends any text input;
					// reflipping the shown slide only re-enables editing.
					if ( iSlideIndex != m_iSlideIndex )
						{
						WBView.m_rcFocus.setEmpty();
						m_WBView.EndInput();
						}
					else
						m_WBView.EnableEditData();
					}
	
				// 标题前的'*'表示当前活动页面
				if ( m_iActiveSlide >= 0 )
					pSlideInfo = m_SlideTitle.GetSlideInfo(m_iActiveSlide);
				else
					pSlideInfo = null;
				// Strips the marker from the previously active slide and its group before a new
				// one is marked.
				if ( pSlideInfo != null )
					{
					if ( pSlideInfo.strTitle.charAt(0) == '*' )
						pSlideInfo.strTitle = pSlideInfo.strTitle.substring(1);
					if ( pSlideInfo.pGroupInfo != null && pSlideInfo.pGroupInfo.strTitle.startsWith("*") )
						pSlideInfo.pGroupInfo.strTitle = pSlideInfo.pGroupInfo.strTitle.substring(1);
					}

				if ( MultipleQuestioners.IsControllingMeeting(16) )
					{
					bSync = true;
					}
				else
					{
					if ( iSlideIndex >= 0 )
						pSlideInfo = m_SlideTitle.GetSlideInfo(iSlideIndex);

					if ( pSlideInfo != null )
						{
						pSlideInfo.strTitle = "*" + pSlideInfo.strTitle;
						if ( pSlideInfo.pGroupInfo != null )
							pSlideInfo.pGroupInfo.strTitle = "*" + pSlideInfo.pGroupInfo.strTitle;	// 多个幻灯片的标题
						}

					bSync = true;
					}

				m_iActiveSlide = iSlideIndex;

				if ( bSync )
					{
					// Selecting in the combo first makes SelchangeComboSlide read the new slide
					// instead of the old selection.
					m_SlideTitle.SetCurSlide(iSlideIndex);
					SelchangeComboSlide();
					DownloadSlide(iSlideIndex);
					}
				}
			}
		catch ( Exception E )
			{ JNLog.ReportException(E, "WhiteBoard::FlipActiveSlide()"); }
		}

	public void EnterMeeting( )
		{
		if ( m_WBView != null && m_WBView.m_Layout != null )
			m_WBView.UpdateStatus();
		}

	public void MeetingDrop( )
		{
		if ( m_WBView != null && m_WBView.m_Layout != null )
			m_WBView.UpdateStatus();
		}

	//////////////////////////////////////////////////////////////////////////
	public void SelchangeComboSlide( )
		{
		// Turns the combo selection into the shown slide. The order is: resolve the SlideInfo,
		// update m_iSlideIndex, tell the kernel, stop early when the file is not usable yet,
		// resolve a local path, then hand it to the view.
		int iCurSel;

		try
			{
			int iPrevSlideIndex = m_iSlideIndex;

			int[] iGComboIndex = new int[1];
			// GetCurSel returns the main combo position and writes the group combo position into
			// iGComboIndex[0]; both are needed to pick a child of a group.
			iCurSel = m_SlideTitle.GetCurSel(iGComboIndex);

			SlideInfo pSlideInfo = m_SlideTitle.GetSlideInfo(iCurSel, iGComboIndex[0]);

			// m_iSlideIndex is set before the flip command, and the command is sent only when the
			// index really changed and right 16 is held.
			if ( pSlideInfo != null )
				m_iSlideIndex = pSlideInfo.iSlideIndex;
			else
				m_iSlideIndex = -1;

			// 多人发言
			if ( iPrevSlideIndex != m_iSlideIndex && MultipleQuestioners.IsControllingMeeting(16) )
				jnkernel.jn_command_FlipSlide(m_iSlideIndex);

			if ( pSlideInfo == null )
				{
				m_WBView.SetSlide(null, false);
				return;
				}

			boolean[] bReady = new boolean[1];
			if ( ! IsSlideReceived(pSlideInfo, bReady) )
				{
				m_WBView.SetSlide( pSlideInfo, false );
				return;
				}
			// In the EDU system with work mode 0, reselecting the same slide stops here and leaves
			// the view unchanged.
			if ( jnkernel.jn_info_IsEDUSystem() && jnkernel.jn_info_GetWorkMode() == 0 && m_iSlideIndex == iPrevSlideIndex )
				return;

			// For a bSlide entry the view is left alone while the download runs; RecvSlideComplete
			// calls this method again when that slide arrives.
			if ( ! bReady[0] )
				{
				if ( pSlideInfo.bSlide )
					DownloadSlide(m_iSlideIndex);
				else
					m_WBView.SetSlide(pSlideInfo, bReady[0]);
				return;
				}

			if ( pSlideInfo.pGroupInfo != null )
				m_SlideTitle.EnableGroup(true);
			else
				m_SlideTitle.EnableGroup(false);

			// The local path is resolved once and cached in strTmpFilename; later selections reuse
			// it until IsSlideReceived finds the file gone.
			if ( pSlideInfo.strTmpFilename == null || pSlideInfo.strTmpFilename.length() <= 0 )
				{
				String[] szPath = new String[] { new String() };
				if ( jnkernel.jn_info_GetSlidePath( m_iSlideIndex, szPath ) != 0 )
					return;
				if ( pSlideInfo.iType == SlideInfo.COMPRESS )
					{
					// A compressed slide is decoded into a new "sli" temp file; on failure that
					// file is deleted and strTmpFilename stays empty, so the next selection tries
					// again.
					File TempFile = JNUtil.CreateTempFile( "sli", "" );
					if ( TempFile == null )
						return;
					String[] szTempFile = new String[] { TempFile.getPath() };
					if ( ! Jcz.Decode( szPath[0], new String( "jcz" ), szTempFile ) )
						{
						JNUtil.DeleteFile( szTempFile[0] );
						return;
						}
					pSlideInfo.strTmpFilename = szTempFile[0];
					}
				else
					pSlideInfo.strTmpFilename = szPath[0];
				}
			// The ready icon is set only after the view has the slide with a resolved path.
			m_WBView.SetSlide( pSlideInfo, bReady[0] );
			if ( m_SlideTitle != null )
				m_SlideTitle.SetSlideReadyIcon(pSlideInfo.iSlideIndex);
			}
		catch ( Exception E )
			{ JNLog.ReportException(E, "WhiteBoard::SelchangeComboSlide()"); }
		}

	//////////////////////////////////////////////////////////////////////////
	public void DeleteSlide( int iSlideIndex )
		{
		// The entry is fetched before its title is removed so its temp files can still be freed;
		// if it was the shown slide, reselecting moves the view to the new selection.
		SlideInfo pSlideInfo = m_SlideTitle.GetSlideInfo(iSlideIndex);
		m_SlideTitle.DeleteSlide( iSlideIndex );
		FreeSlide( pSlideInfo );
		if ( m_iSlideIndex == iSlideIndex )
			SelchangeComboSlide();
		}

	//////////////////////////////////////////////////////////////////////////
	protected boolean FreeSlide( SlideInfo pSlideInfo )
		{
		// Deletes the decoded temp file of a compressed slide, or, for a group, removes its
		// children from the end and deletes their compressed temp files. Other types are left
		// alone. It returns true in every case that does not throw.
		if ( pSlideInfo != null )
			{
			if ( pSlideInfo.iType == SlideInfo.COMPRESS && pSlideInfo.strTmpFilename != null && pSlideInfo.strTmpFilename.length() > 0 )
				JNUtil.DeleteFile( pSlideInfo.strTmpFilename );
			else
				if ( pSlideInfo.iType == SlideInfo.GROUP )
					{
					SlideInfo pGroupInfo = pSlideInfo;
					for ( int i = pGroupInfo.SlideInfoList.size() - 1; i >= 0; i-- )
						{
						SlideInfo pInfo = pGroupInfo.SlideInfoList.remove(i);
						if ( pInfo.iType == SlideInfo.COMPRESS && pInfo.strTmpFilename != null && pInfo.strTmpFilename.length() > 0 )
							JNUtil.DeleteFile( pInfo.strTmpFilename );
						}
					}
			}
		return true;
		}

	//////////////////////////////////////////////////////////////////////////
	public void ResetSlides( )
		{
		// Frees each slide's temp files before the title list is reset, because the reset discards
		// the entries that hold the paths.
		for ( ListIterator<SlideInfo> Iterator = m_SlideTitle.m_SlideInfoList.listIterator(); Iterator.hasNext(); )
			{
			SlideInfo pSlideInfo = Iterator.next();
			FreeSlide(pSlideInfo);
			}
		m_SlideTitle.Reset( );
		m_iSlideIndex = -1;
		g_bAutoShowNewSlide = false;
		}

	//////////////////////////////////////////////////////////////////////////
	public boolean AddMark( JNMark pMark, int iSlideIndex )
		{
		// Stores a received mark on its slide and repaints it when that slide is shown. It returns
		// false for a null mark, an index at or beyond the combo size, a mark with no points, or
		// an unknown slide; otherwise it returns true.
		RectF rcDraw;

		if ( pMark == null || iSlideIndex >= m_SlideTitle.m_SlideToCombo.size() || pMark.m_Points.size() <= 0 )
			return false;

		SlideInfo pSlideInfo = m_SlideTitle.GetSlideInfo(iSlideIndex);
		if ( pSlideInfo == null )
			return false;

		Log.d("JoinNet", "AddMark");
			{
			// A shape 3 mark with a single point gets that point repeated, so it always reaches
			// GetMarkArea with at least two points.
			if (pMark.m_Shape == 3)
				{
				if (pMark.m_Points.size() == 1)
					pMark.AddPoint(pMark.m_Points.get(0).x, pMark.m_Points.get(0).y);
				}
			}

		// The area at zoom 1 with no scroll offset is in slide coordinates, the same units as
		// Size.
		rcDraw = pMark.GetMarkArea(1, 0, 0, true);
		// Except for shapes 9 and 11, the slide grows to fit; for example, right 500 with Size.cx
		// 480 makes Size.cx 504.
		if ( pMark.m_Shape != 9 && pMark.m_Shape != 11 )
			{
			if (rcDraw.right+4 > pSlideInfo.Size.cx)
				pSlideInfo.Size.cx = rcDraw.right+4;
			if (rcDraw.bottom+4> pSlideInfo.Size.cy)
				pSlideInfo.Size.cy = rcDraw.bottom+4;
			}

		pSlideInfo.MarkList.add(pMark);

		boolean bRet;

		// A slide that is not displayed only stores the mark; it is drawn when that slide is shown
		// later.
		if ( WBView.m_pSlideInfo == null || iSlideIndex != WBView.m_pSlideInfo.iSlideIndex )
			{
			bRet = true;
			}
		else
			{
			m_WBView.UpdateScrollBars(rcDraw, WBView.m_MarkDrawList.isEmpty());
			m_WBView.RefreshMarkArea(pMark);
			bRet = true;
			}

		return bRet;
		}

	//////////////////////////////////////////////////////////////////////////
	public boolean AddMoveMark( JNMark pMove, int iSlideIndex )
		{
		// Applies the first action of a received move to the earlier marks it refers to, then
		// appends the move itself so undo can find it. It returns false only for an unknown slide.
		RectF rcAbsDraw, rcDraw;

		SlideInfo pSlideInfo = m_SlideTitle.GetSlideInfo(iSlideIndex);

		if ( pSlideInfo == null )
			return false;
		MarkList pMarkList = pSlideInfo.MarkList;
		boolean bSlideInDisplay;
		if ( m_WBView == null || WBView.m_pSlideInfo == null || iSlideIndex != WBView.m_pSlideInfo.iSlideIndex )
			bSlideInDisplay = false;
		else
			bSlideInDisplay = true;
		int iIDCount = pMove.m_IDs.size(), iUsed = 0;
		JNMark.Action action = pMove.m_Actions.get(0);
		ListIterator<JNMark> Iterator;
		rcAbsDraw = new RectF( 0, 0, 0, 0 );
		MarkList MoveList = new MarkList();

		// Walks from the newest mark back, skipping shapes 9, 10 and 11 and deleted marks, and
		// stops once as many marks as pMove has IDs have been matched.
		for ( ListIterator<JNMark> IterMark = pMarkList.listIterator( pMarkList.size() );
			IterMark.hasPrevious() && iUsed < iIDCount;
			)
			{//for
			JNMark pMark = IterMark.previous();
			if ( pMark.m_Shape == 10 || pMark.m_Shape == 9 || pMark.m_Shape == 11 || pMark.m_bDeleted )
				continue;

			int iRefID = pMarkList.GetReferredID( pMove, pMark.m_iID );
			if ( iRefID < 0 )
				continue;
			iUsed++;
			// The old area is refreshed before the action changes it, so the mark's previous
			// position is erased.
			if ( bSlideInDisplay )
				m_WBView.RefreshRect(pMark.GetMarkArea(WBView.m_fZoom, WBView.m_ptScrl.x, WBView.m_ptScrl.y, true));
			// Offsets are divided by the sender's resolution; for example, fMoveX 20 at resolution
			// 2 moves the mark 10 slide units.
			pMark.AddAffineAction( pMove.m_iID, iRefID, pMove.m_iUserID, action.iHandle, action.fMoveX / pMove.m_fResolution, action.fMoveY / pMove.m_fResolution );
			rcDraw = pMark.GetMarkArea(1, 0, 0, true);
			if ( rcDraw.right+4 > pSlideInfo.Size.cx )
				pSlideInfo.Size.cx = rcDraw.right+4;
			if ( rcDraw.bottom+4> pSlideInfo.Size.cy )
				pSlideInfo.Size.cy = rcDraw.bottom+4;

			if ( ! bSlideInDisplay )
				continue;

			MoveList.add( pMark );
			if ( rcAbsDraw.isEmpty() )
				rcAbsDraw.set(rcDraw);
			else
				rcAbsDraw.union(rcDraw);

			// Finds the view's tracker copy of the same mark; a deleted copy is left untouched.
			Iterator = WBView.m_MarkDrawList.listIterator();
			while ( Iterator.hasNext() )
				{
				TrackerMark pMarkDraw = (TrackerMark)Iterator.next();
				if ( pMarkDraw.m_iID != pMark.m_iID )
					continue;
				if ( pMarkDraw.m_bDeleted )
					break;
				// Drops the first action with a negative ID before the confirmed move is applied
				// to the tracker copy.
				if ( pMarkDraw.m_Actions != null )
					{
					// 去掉第一个未确认(ID < 0)的动作
					for ( int j = 0, iSize = pMarkDraw.m_Actions.size(); j < iSize; j++ )
						if ( pMarkDraw.m_Actions.get(j).iID < 0 )
							{
							pMarkDraw.m_Actions.remove(j);
							break;
							}
					}
				m_WBView.RefreshMarkArea(pMarkDraw);
				// While the user is dragging a mark, the move is buffered instead of applied, so
				// it does not disturb the drag in progress.
				if ( ! m_WBView.m_bTrackingMark )
					pMarkDraw.AddAffineAction( pMove.m_iID, iRefID, pMove.m_iUserID, action.iHandle, action.fMoveX / pMove.m_fResolution, action.fMoveY / pMove.m_fResolution );
				else
					pMarkDraw.BufferAction( pMove.m_iID, iRefID, pMove.m_iUserID, action.iHandle, action.fMoveX / pMove.m_fResolution, action.fMoveY / pMove.m_fResolution );
				break;
				}
			}//END for
		// Scroll bars are updated once with the union of all moved areas, then each new position
		// is repainted.
		if ( bSlideInDisplay )
			{
			m_WBView.UpdateScrollBars( rcAbsDraw, WBView.m_MarkDrawList.isEmpty() );
			Iterator = MoveList.listIterator();
			while ( Iterator.hasNext() )
				{
				JNMark pMark = Iterator.next();
				m_WBView.RefreshRect(pMark.GetMarkArea(WBView.m_fZoom, WBView.m_ptScrl.x, WBView.m_ptScrl.y, true));
				}
			Iterator = WBView.m_MarkDrawList.listIterator();
			while ( Iterator.hasNext() )
				{
				TrackerMark pMark = (TrackerMark)Iterator.next();
				if ( pMark.m_Actions == null )
					continue;
				int iSize = pMark.m_Actions.size();
				// Trackers whose last action is this move and that are in HANDLE state get that
				// state set again and are repainted.
				if ( pMark.m_Actions.get(iSize - 1).iID != pMove.m_iID || pMark.m_State != TrackerMark.TrackerState.HANDLE )
					continue;
				pMark.SetTrackerState(TrackerMark.TrackerState.HANDLE);
				m_WBView.RefreshMarkArea(pMark);
				}
			}
		MoveList.clear();
		pMarkList.add( pMove );
		return true;
		}

	//////////////////////////////////////////////////////////////////////////
	public boolean AddEraseMark( JNMark pErase, int iSlideIndex )
		{
		// Records a received erase on each mark it refers to and repaints the erased area when the
		// slide is shown. It returns false for a null erase, an out-of-range or unknown slide, or
		// an erase with no points.
		if ( pErase == null || iSlideIndex >= m_SlideTitle.m_SlideToCombo.size() )
			return false;

		SlideInfo pSlideInfo = m_SlideTitle.GetSlideInfo(iSlideIndex);
		if ( pSlideInfo == null )
			return false;

		if ( pErase.m_Points.size() <= 0 )
			return false;

		MarkList pMarkList = pSlideInfo.MarkList;
		boolean bSlideInDisplay;
		if ( m_WBView == null || WBView.m_pSlideInfo == null || iSlideIndex != WBView.m_pSlideInfo.iSlideIndex )
			bSlideInDisplay = false;
		else
			bSlideInDisplay = true;
		int iIDCount = pErase.m_IDs.size(), iUsed = 0;
		byte[] pData = pErase.m_pData;
		// Marks are walked from the oldest, which fixes which bit belongs to which mark; bits are
		// read low bit first, so the ninth referred mark reads bit 0 of pData[1].
		int iBit = 0, iByte = 0;	// 每个被引用的标记在pData中占一位隐藏标志

		for ( ListIterator<JNMark> Iterator = pMarkList.listIterator(); Iterator.hasNext() && iUsed < iIDCount; )
			{
			JNMark pMark = Iterator.next();
			if ( pMark.m_Shape == 10 || pMark.m_Shape == 9 || pMark.m_Shape == 11 || pMark.m_bDeleted )
				continue;
			int iRefID = pMarkList.GetReferredID( pErase, pMark.m_iID );
			if ( iRefID < 0 )
				continue;
			iUsed++;
			// A null pData gives every referred mark a false flag.
			pMark.AddEraseAction( pErase, -1, pData != null ? (pData[iByte] >> iBit & 1) != 0 : false );
			if ( ++iBit >= 8 )
				{
				iBit = 0;
				iByte++;
				}
			if ( bSlideInDisplay && pMark.m_iUserID == MultipleQuestioners.GetMyID() )
				{
				}
			}//END for all marks on this slide

		if ( bSlideInDisplay )
			{
			m_WBView.UpdateScrollBars( (pErase.GetMarkArea(1, 0, 0, true)), WBView.m_MarkDrawList.isEmpty() );
			m_WBView.RefreshMarkArea(pErase);
			}

		pMarkList.add(pErase);

		return true;
		}

	/**
	 * Clears marks only locally, dropping the pointer and the view's marks when the slide is
	 * shown; the clear-marks menu item sends the kernel command separately.
	 */
	public void ClearAllMarks( int iSlideIndex )
		{
		if ( iSlideIndex >= 0 && iSlideIndex < m_SlideTitle.m_SlideToCombo.size( ) )
			{
			SlideInfo pSlideInfo = m_SlideTitle.GetSlideInfo( iSlideIndex );
			if ( pSlideInfo == null )
				return;
			if ( m_WBView != null )
				{
				m_WBView.SetPointer(null, iSlideIndex, false);
				if ( WBView.m_pSlideInfo != null && iSlideIndex == WBView.m_pSlideInfo.iSlideIndex )
					m_WBView.ClearAllMarks();
				}
			if ( pSlideInfo.MarkList != null )
				pSlideInfo.MarkList.clear();
			}
		}

	/**
	 * Removes the entry at iMarkPos; an out-of-range position or null list does nothing. Shapes 10
	 * and 11 are handed to DeleteActionMark, which strips their action from the marks they refer
	 * to; any other mark leaves the view only when its slide is m_iSlideIndex.
	 */
	public void UndoMark( MarkList pMarkList, int iSlideIndex, int iMarkPos )
		{
		if ( pMarkList != null && pMarkList.size( ) > iMarkPos )
			{
			JNMark MarkDelete = pMarkList.remove(iMarkPos);
			if ( MarkDelete.m_Shape == 10 || MarkDelete.m_Shape == 11 )
				DeleteActionMark( MarkDelete, iSlideIndex );
			else
				if ( iSlideIndex == m_iSlideIndex && m_WBView != null )
					m_WBView.UndoMark( MarkDelete );
			}
		}

	/**
	 * Strips one action by ID from every mark it refers to, newest first, stopping after as many
	 * matches as the action has IDs. Unlike the add methods, deleted marks are still matched.
	 */
	void DeleteActionMark( JNMark pAction, int iSlideIndex )
		{
		int iRefID, iUsed, iIDCount;
		SlideInfo pSlideInfo;

		pSlideInfo = m_SlideTitle.GetSlideInfo(iSlideIndex);
		MarkList pMarkList = pSlideInfo.MarkList;
		boolean bSlideInDisplay;
		if ( WBView.m_pSlideInfo == null || iSlideIndex != WBView.m_pSlideInfo.iSlideIndex )
			bSlideInDisplay = false;
		else
			bSlideInDisplay = true;
		iUsed = 0;
		iIDCount = pAction.m_IDs.size();
		for ( ListIterator<JNMark> Iterator = pMarkList.listIterator( pMarkList.size() );
			Iterator.hasPrevious() && iUsed < iIDCount;
			)
			{
			JNMark pMark = Iterator.previous();
			if ( pMark.m_Shape == 10 || pMark.m_Shape == 11 )
				continue;
			iRefID = pMarkList.GetReferredID( pAction, pMark.m_iID );
			if ( iRefID < 0 )
				continue;
			iUsed++;
			if ( ! bSlideInDisplay )
				{
				pMark.DeleteAction(pAction.m_iID);
				continue;
				}
			// Repainting before and after the change redraws both the old and the restored area.
			m_WBView.RefreshMarkArea(pMark);
			pMark.DeleteAction(pAction.m_iID);
			m_WBView.RefreshMarkArea(pMark);
			// For this user's own action, the same action is also removed from the view's tracker
			// copies.
			if ( pAction.m_iUserID == MultipleQuestioners.GetMyID() )
				{
				for ( ListIterator<JNMark> MDIterator = WBView.m_MarkDrawList.listIterator( WBView.m_MarkDrawList.size() );
					MDIterator.hasPrevious();
					)
					{
					JNMark pMark1 = MDIterator.previous();
					iRefID = WBView.m_MarkDrawList.GetReferredID( pAction, pMark1.m_iID );
					if ( iRefID < 0 )
						continue;
					m_WBView.RefreshMarkArea(pMark1);
					pMark1.DeleteAction(pAction.m_iID);
					m_WBView.RefreshMarkArea(pMark1);
					}
				}
			}
		}

	//////////////////////////////////////////////////////////////////////////
	public void NewTokenHolder( int iUserID )
		{
		// While disconnected the active marker is forgotten; afterwards the shown slide is
		// reflipped if right 16 is held, and editing rights are rechecked.
		try
			{
			if ( ! jnkernel.jn_info_IsConnected( ) )
				m_iActiveSlide = -1;

			UpdateController();
			if ( m_WBView != null )
				m_WBView.EnableEditData();
			}
		catch ( Exception E )
			{ JNLog.ReportException(E, "WhiteBoard::NewTokenHolder()"); }
		}

	//////////////////////////////////////////////////////////////////////////
	public void NewSender( int iUserID, boolean bSet )
		{
		// Only refreshes whether the view allows editing; the arguments are not used.
		if ( m_WBView != null )
			m_WBView.EnableEditData();
		}

	//////////////////////////////////////////////////////////////////////////
	public void UpdateController( )
		{
		// With right 16 and a slide shown, FlipActiveSlide marks that slide active again and
		// reloads it.
		try
			{
			if ( MultipleQuestioners.IsControllingMeeting(16) && m_iSlideIndex >= 0 )
				FlipActiveSlide( m_iSlideIndex );
			}
		catch ( Exception E )
			{ JNLog.ReportException(E, "WhiteBoard::NewTokenHolder()");	}
		}

	//////////////////////////////////////////////////////////////////////////
	public void SetTimer( int nIDEvent, int nElapse )
		{
		}

	/**
	 * Returning true marks every long click as handled; the menu is opened through
	 * OnToolButtonClicked instead.
	 */
	@Override
	public boolean onLongClick(View v)
		{
		return true;
		}

	@Override
	public void onAttachedToWindow(JNResizeLayout Layout, boolean bMainWindow)
		{
		UpdateChildLayout(Layout, bMainWindow);
		}

	/**
	 * In the main window the toolbar, scroll and zoom views are shown and soft input pans the
	 * window; elsewhere they are gone. Slide toolbar and title also stay visible when the layout
	 * is expanded. With right 64 in the main window, joint browsing mode 0 is sent.
	 */
	void UpdateChildLayout(JNResizeLayout Layout, boolean bMainWindow)
		{
		if (bMainWindow)
			JoinNet.m_JoinNet.AdjustSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		int iVisibility = (bMainWindow) ? View.VISIBLE : View.GONE;
		int[] iViewId;
		View view;

		iViewId = new int[] { R.id.Layout_toolbar, R.id.ScrollLayout, R.id.ZoomLayout };
		for (int i = 0; i < iViewId.length; i++)
			{
			view = Layout.findViewById(iViewId[i]);
			if ( view != null )
				view.setVisibility(iVisibility);
			}

		iVisibility = (bMainWindow || Layout.IsExpanded()) ? View.VISIBLE : View.GONE;
		iViewId = new int[] { R.id.slide_toolbar, R.id.slide_title };
		for (int i = 0; i < iViewId.length; i++)
			{
			view = Layout.findViewById(iViewId[i]);
			if ( view != null )
				view.setVisibility(iVisibility);
			}
		if (bMainWindow && MultipleQuestioners.IsControllingMeeting(64))
			jnkernel.jn_command_JointBrowsingMode( 0 );
		}

	/**
	 * Shows upload or download progress on its own bar. Example: size 1000 and progress 400 shows
	 * 400 of 1000; progress 1000 hides the bar. Zero size with zero progress also hides it.
	 */
	public void SlideProgress(boolean bSending, int iFileSize, int iProgress)
		{
		if ( m_Layout != null )
			{
			ViewGroup WBViewLayout = (ViewGroup)m_Layout.findViewById(R.id.WBViewLayout);
			if ( WBViewLayout != null )
				{
				ProgressBar progressBar = (ProgressBar)WBViewLayout.findViewById( (bSending) ? R.id.UpProgressBar : R.id.DownProgressBar );
				if ( progressBar != null )
					{
					if ( iProgress < iFileSize )
						{
						// Max and the cancel listener are set only when the bar becomes visible,
						// so a transfer keeps the size it started with.
						if ( progressBar.getVisibility() != View.VISIBLE )
							{
							progressBar.setMax(iFileSize);
							progressBar.setVisibility(View.VISIBLE);

							if ( m_UpDownListener == null )
								m_UpDownListener = new View.OnClickListener()
									{
									@Override
									public void onClick(View v)
										{
										// Cancelling an upload also stops auto-show and tells the
										// NewSlide upload thread to quit; cancelling a download
										// only stops it.
										DialogInterface.OnClickListener CancelListener = null;
										if (v.getId() == R.id.UpProgressBar)
											{
											CancelListener = new DialogInterface.OnClickListener()
												{
												@Override
												public void onClick(DialogInterface dialog, int which)
													{
													jnkernel.jn_command_StopSlideUpload();
													g_bAutoShowNewSlide = false;
													NewSlide.m_bQuitUploadThread = true;
													}
												 };
											}
										else
										if (v.getId() == R.id.DownProgressBar)
											{
											CancelListener = new DialogInterface.OnClickListener()
												{
												@Override
												public void onClick(DialogInterface dialog, int which)
													{
													jnkernel.jn_command_StopSlideDownload();
													}
												 };
											}
										JNMessageBox.NonBlock(null, R.string.CancelUpload, android.R.drawable.ic_menu_help,
												R.string.yes, CancelListener,
												android.R.string.cancel, null, 0, null, true, null);
										}
									};
							progressBar.setOnClickListener(m_UpDownListener);
							}
						// The bar's parent is brought to the front on every update so the slide
						// view does not cover it.
						ViewParent parent = progressBar.getParent();
						if (parent instanceof View)
							((View)parent).bringToFront();
						}
					else
					if ( iProgress >= iFileSize )
						progressBar.setVisibility(View.INVISIBLE);
					progressBar.setProgress(iProgress);
					}
				}
			}
		}

	/**
	 * Reloads the shown slide once its file arrives; a shown entry without bSlide then opens the
	 * save dialog at once. The focus rectangle, if any, is scrolled back into view.
	 */
	public void RecvSlideComplete(int iSlideIndex)
		{
		if (iSlideIndex < 0)
			return;
		if (iSlideIndex == m_iSlideIndex)
			{
			SelchangeComboSlide();
			if (m_WBView != null && WBView.m_pSlideInfo != null && ! WBView.m_pSlideInfo.bSlide)
				SaveCurrentSlide();
			}
		if (m_WBView != null && ! WBView.m_rcFocus.isEmpty())
			m_WBView.UpdateScrollBars(WBView.m_rcFocus, true);
		}

	//////////////////////////////////////////////////////////////////////////
	void SaveCurrentSlide()
		{
		// Builds a write-mode request for JNFileExplorer with the allowed extensions and a bare
		// suggested name, then writes the chosen path through WriteSlide. An entry without bSlide
		// must be present first, or a download starts and nothing is saved.
		if ( m_WBView != null && m_iSlideIndex >= 0 )
			{
			SlideInfo pSlideInfo = m_SlideTitle.GetSlideInfo(m_iSlideIndex);
			if ( pSlideInfo == null )
				return;
			try
				{
				if ( ! pSlideInfo.bSlide )
					{
					boolean[] bReady = new boolean[1];
					if ( ! IsSlideReceived(pSlideInfo, bReady) )
						return;
					if ( ! bReady[0] )
						{
						DownloadSlide(m_iSlideIndex);
						return;
						}
					}
				String strFilename = new String(pSlideInfo.strFilename) ;
				Bundle bundle = new Bundle();
				bundle.putBoolean("Write", true);
				bundle.putInt("Slide Index", m_iSlideIndex);
				if ( pSlideInfo.bSlide )
					{
					// A marked slide is saved as a picture, so a "blank page" name gains ".png"
					// and "notes.txt" becomes "notes.png".
					if ( pSlideInfo.MarkList.size() > 0 )
						{
						final String[] FileExtention = {".jpg", ".jpeg", ".png"};
						bundle.putStringArray("File Extention", FileExtention);
						if ( JNUtil.StringEndWithNoCase(strFilename, "blank page") )
							strFilename += ".png";
						else
						if ( JNUtil.StringEndWithNoCase(strFilename, ".txt") )
							strFilename = strFilename.substring(0, strFilename.length() - 3) + "png";
						}
					else
					if ( JNUtil.StringEndWithNoCase(strFilename, ".jpg") ||
							JNUtil.StringEndWithNoCase(strFilename, ".jpeg") ||
							JNUtil.StringEndWithNoCase(strFilename, ".png") ||
							JNUtil.StringEndWithNoCase(strFilename, ".snt") )
						{
						final String[] FileExtention = {".jpg", ".jpeg", ".png"};
						bundle.putStringArray("File Extention", FileExtention);
						}
					else
						if ( JNUtil.StringEndWithNoCase(strFilename, ".gif") )
							{
							final String[] FileExtention = {".jpg", ".jpeg", ".png", ".gif"};
							bundle.putStringArray("File Extention", FileExtention);
							}
						else
							if ( JNUtil.StringEndWithNoCase(strFilename, ".bmp") )
								{
								final String[] FileExtention = {".jpg", ".jpeg", ".png", ".bmp"};
								bundle.putStringArray("File Extention", FileExtention);
								}
					}
				if ( strFilename != null )
					{
					// Keeps only the text after the last '/', ')' and '>' in turn; for example,
					// "a/b/c.png" becomes "c.png".
					int index = strFilename.lastIndexOf('/');
					if ( index >= 0 )
						strFilename = strFilename.substring( index + 1 );
					index = strFilename.lastIndexOf(')');	//snt564.  (5).zip/str1.jpg
					if ( index >= 0)
						strFilename = strFilename.substring( index + 1 );
					index = strFilename.lastIndexOf('>');	//snt564.txt<Personal background image>.snt
					if ( index >= 0)
						strFilename = strFilename.substring( index + 1 );
					bundle.putString("File Path", strFilename);
					}

				JoinNet.m_JoinNet.StartActivity(JNFileExplorer.class, bundle,
						new ActivityHandler()
							{
							@Override
							public void onActivityResult(int resultCode, Intent data)
								{
								// The result listener captures pSlideInfo, so the slide picked at
								// dialog time is written even if the selection changes.
								if ( resultCode == Activity.RESULT_OK && data != null )
									WriteSlide( pSlideInfo, data.getStringExtra("File Path") );
								if ( m_WBView != null )
									m_WBView.invalidate();
								}
							});
				}
			catch (Exception e)
				{
				JNLog.ReportException(e, "WhiteBoard::SaveCurrentSlide()");
				}
			}
		}

	//////////////////////////////////////////////////////////////////////////
	void WriteSlide( SlideInfo pSlideInfo, String strPath )
		{
		// A slide with marks is drawn, as shown at zoom 1, into a picture of its size (PNG or
		// JPEG by the name); anything else is copied as received.
		try
			{
			// A null path, as from a cancelled dialog that still returned data, writes nothing.
			if ( strPath == null )
				return;
			if ( ! pSlideInfo.bSlide || pSlideInfo.MarkList.size() <= 0 )
				{
				JNUtil.CopyFile( pSlideInfo.strTmpFilename, strPath, false );
				return;
				}
			// Size is rounded up with a floor of 1; for example, 300.2 by 0 becomes 301 by 1,
			// because createBitmap rejects zero.
			Size szSlide = new Size( Math.max(1, (int)Math.ceil(pSlideInfo.Size.cx)), Math.max(1, (int)Math.ceil(pSlideInfo.Size.cy)) );
			Bitmap bitmap = Bitmap.createBitmap( szSlide.cx, szSlide.cy, Bitmap.Config.ARGB_8888 );
			Canvas canvas = new Canvas( bitmap );
			Paint paint = new Paint();
			paint.setStyle( Paint.Style.STROKE );
			canvas.drawColor( 0xffffffff );
			// Image and text come from WBView's static fields, so the picture holds what the view
			// currently shows.
			WBView.DrawImage( WBView.m_pImage, canvas, new PointF(), 1, WBView.m_iImageScale );
			WBView.DrawText( WBView.m_pFileText, canvas, paint, new PointF(), szSlide, 1 );
			WBView.PaintMarks( pSlideInfo.MarkList, canvas, bitmap, paint, new PointF(), szSlide, 1 );
			FileOutputStream fos = new FileOutputStream( strPath );
			// The format follows the chosen extension; the quality value 90 only affects JPEG.
			bitmap.compress( JNUtil.StringEndWithNoCase(strPath, ".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, fos );
			fos.close();
			}
		catch (Exception e)
			{ JNLog.ReportException(e, "WhiteBoard::WriteSlide()"); }
		}

	//////////////////////////////////////////////////////////////////////////
	void DownloadSlide( int iSlideIndex )
		{

		// Starts fetching a slide unless it is present or deleted. A running download of another
		// slide is stopped, and the request is retried one second later on the Timer's own thread;
		// if the same slide is already downloading, nothing is done.
		if ( iSlideIndex < 0 )
			return;

		// Stored before the checks, so the delayed retry always targets the newest request.
		m_iDownloadSlideIndex = iSlideIndex;
		final SlideInfo pSlideInfo = m_SlideTitle.GetSlideInfo(m_iDownloadSlideIndex);
		boolean[] bReady = new boolean[1];
		if ( IsSlideReceived(pSlideInfo, bReady) && bReady[0] )
			return;

		boolean[] bDeleted = new boolean[1];
		if (jnkernel.jn_info_IsSlideDeleted(m_iDownloadSlideIndex, bDeleted) && bDeleted[0])
			return;

		if ( ! jnkernel.jn_info_IsSlideRecving() )
			jnkernel.jn_command_DownloadSlide(m_iDownloadSlideIndex);
		else
			if (pSlideInfo.iSlideIndex != jnkernel.jn_info_GetDownloadSlideIndex())
				{
				jnkernel.jn_command_StopSlideDownload();
				Timer t = new Timer();
				t.schedule(
					new TimerTask()
						{
						@Override
						public void run()
							{
							// Rechecks everything at run time, because the slide may have arrived,
							// been deleted or been replaced meanwhile.
							SlideInfo pSlideInfo = m_SlideTitle.GetSlideInfo(m_iDownloadSlideIndex);
							boolean[] bReady = new boolean[1];
							if ( IsSlideReceived(pSlideInfo, bReady) && bReady[0] )
								return;
							boolean[] bDeleted = new boolean[1];
							if ( jnkernel.jn_info_IsSlideDeleted(m_iDownloadSlideIndex, bDeleted) && bDeleted[0] )
								return;
							if ( jnkernel.jn_info_IsSlideRecving() && m_iDownloadSlideIndex != jnkernel.jn_info_GetDownloadSlideIndex() ) // 停止前一下载, 进行新下载
								jnkernel.jn_command_StopSlideDownload();
							jnkernel.jn_command_DownloadSlide(m_iDownloadSlideIndex);
							}
						}
					,	1 * 1000);
				}
		}

	public void OnToolButtonClicked( )
		{
		// The layout was registered in SetLayout, so this opens the menu filled by
		// AddContextMenuItems.
		if ( m_Layout != null )
			JoinNet.m_JoinNet.openContextMenu(m_Layout);
		}

	public void AddContextMenuItems(ContextMenu menu, View view)
		{
		try
			{
			// Items are added only while the view is in the main frame.
			if ( m_WBView == null || ! JoinNet.m_JoinNet.IsInMainFrame(m_WBView) )
				return;

			JoinNet.m_JoinNet.getMenuInflater().inflate(R.menu.whiteboard_tools, menu);

			boolean bMeetingMode = jnkernel.jn_info_GetWorkMode() == 0;
			// Adding needs work mode 0 and the token, sender status or right 16 or 8, and is
			// denied to webcast normal users.
			boolean bCanAddSlide = bMeetingMode && (jnkernel.jn_info_IsTokenOwner() ||
					MultipleQuestioners.IsSender(-1) ||
					MultipleQuestioners.IsControllingMeeting(16) ||
					MultipleQuestioners.IsControllingMeeting(8) ) &&
					! jnkernel.jn_info_AmIWebCastingNormalUser( );

			MenuItem mi;

			mi = menu.findItem(R.id.add_slide);
			if (mi != null)
				{
				mi.setVisible(bMeetingMode);
				mi.setEnabled(bCanAddSlide);
				}
			mi = menu.findItem(R.id.add_blank_slide);
			if (mi != null)
				{
				mi.setVisible(bMeetingMode);
				mi.setEnabled(bCanAddSlide);
				}

			int[] disable_upload_file = new int[1];
			int[] disable_save_slide = new int[1];
			// A nonzero flag disables file upload or hides the save item.
			jnkernel.jn_info_joinnet_restriction(disable_upload_file, disable_save_slide);

			mi = menu.findItem(R.id.add_file);
			if (mi != null)
				{
				mi.setVisible(bMeetingMode);
				mi.setEnabled(bCanAddSlide && disable_upload_file[0] == 0);
				}
			mi = menu.findItem(R.id.save_slide);
			if (mi != null)
				if (disable_save_slide[0] != 0)
					mi.setVisible(false);
				else
					if (WBView.m_pSlideInfo == null || m_iSlideIndex < 0 )
						mi.setEnabled(false);
					else
						if ( WBView.m_pSlideInfo.bSlide )
							{
							boolean[] bReady = new boolean[1];
							// A slide can be saved when it is present and either has marks or has
							// a local file with loaded image or text; an entry without bSlide is
							// always enabled, since SaveCurrentSlide downloads it first.
							if ( IsSlideReceived(WBView.m_pSlideInfo, bReady) && bReady[0] )
								if ( WBView.m_pSlideInfo.MarkList.size() > 0 )
									mi.setEnabled( true );
								else
									{
									boolean bValied = (WBView.m_pSlideInfo.strTmpFilename != null && WBView.m_pSlideInfo.strTmpFilename.length() > 0);
									bValied = bValied && (WBView.m_pImage != null || WBView.m_pFileText != null);
									mi.setEnabled( bValied );
									}
							else
								mi.setEnabled( false );
							}
						else
							mi.setEnabled( true );
			mi = menu.findItem(R.id.delete_slide);
			if (mi != null)
				{
				mi.setVisible(bMeetingMode);
				// The remaining items defer to the view's own checks.
				mi.setEnabled(m_WBView.CanDeleteCurrentSlide());
				}
			mi = menu.findItem(R.id.undo_mark);
			if (mi != null)
				{
				mi.setVisible(bMeetingMode);
				mi.setEnabled(m_WBView.CanUndoMark());
				}
			mi = menu.findItem(R.id.clear_marks);
			if (mi != null)
				{
				mi.setVisible(bMeetingMode);
				mi.setEnabled(m_WBView.CanClearAllMarks());
				}
			mi = menu.findItem(R.id.delete_mark);
			if (mi != null)
				{
				mi.setVisible(bMeetingMode);
				mi.setEnabled(! WBView.m_MarkDrawList.isEmpty());
				}
			}	//try
		catch ( Exception E )
			{ JNLog.ReportException(E, "WhiteBoard::AddContextMenuItems()"); }
		}

	public boolean HandleContextItemSelected(MenuItem mi )
		{
		try
			{
			// Returns true in every case, including outside the main frame, so selections never
			// fall through to other handlers.
			if ( m_WBView == null || ! JoinNet.m_JoinNet.IsInMainFrame(m_WBView) )
				return true;
			switch( mi.getItemId() )
				{
				case R.id.add_slide:
					NewSlide.AddSlide( true, false );
					break;
				case R.id.add_blank_slide:
					NewSlide.AddSlide( true, true );
					break;
				case R.id.add_file:
					NewSlide.AddSlide( false, false );
					break;
				case R.id.save_slide:
					SaveCurrentSlide();
					break;
				case R.id.delete_slide:
					m_WBView.DeleteCurrentSlide();
					break;
				case R.id.undo_mark:
					m_WBView.OnUndoMark();
					break;
				case R.id.clear_marks:
					// Clearing asks for confirmation, then clears locally and tells the kernel,
					// since ClearAllMarks alone sends nothing.
					if ( m_WBView.CanClearAllMarks() )
						JNMessageBox.NonBlock( null, R.string.IDS_CLEAR_ALL_MARK, android.R.drawable.ic_menu_help,
							android.R.string.ok, new DialogInterface.OnClickListener()
								{
								@Override
								public void onClick(DialogInterface dialog,	int which)
									{
									ClearAllMarks(m_iSlideIndex);
									jnkernel.jn_command_SendClearMarking( m_iSlideIndex );
									}
								},
							0, null,
							android.R.string.cancel, null,
							true, null
							);
					break;
				case R.id.delete_mark:
					m_WBView.OnDeleteMark();
					break;
				}	//switch
			}
		catch ( Exception E )
			{ JNLog.ReportException(E, "WhiteBoard::HandleContextItemSelected()"); }
		return true;
		}

	public void DelayRender( boolean bDelay )
		{
		// Ignored while no view is bound.
		if ( m_WBView != null )
			m_WBView.DelayRender( bDelay );
		}
	}
