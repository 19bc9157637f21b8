/*
 * Draws a shared desktop picture from DT packets. HandlePkt dispatches each packet. Frame info
 * sizes the DtView's bitmap, and image data is decoded into ARGB pixels and written into that
 * bitmap. Two regions track which parts of the frame no data has filled yet. The bitmap is guarded
 * by locking the DtView, and the regions by locking this window. SetLayout binds a layout's DtView
 * and its zoom and scroll buttons to listeners that are built once. The colour-depth menu stores
 * the choice through the DtCOMWnd subclass and sends it to the sharer.
 */
package com.elvovel.joinnet.dt;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNResizeLayout;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.JNUI.MessageHandler;
import com.elvovel.joinnet.JNUI.Size;
import com.elvovel.joinnet.JNUI.SizeF;
import com.elvovel.joinnet.JoinNet;
import com.elvovel.joinnet.MultipleQuestioners;
import com.elvovel.joinnet.jnkernel;
import com.elvovel.joinnet.plugin.GUID;
import com.elvovel.joinnet.plugin.JNPlugInServer;

/**
 * Shows the desktop a sharer sends in DT packets in the DtView of its frame.
 *
 * Packets drawn here (payload offsets):
 * 0 frame info: short bit count @0, width @2, height @4.
 * 1 reset: no payload; the picture and the cursor go away.
 * 2 image data: short left @0, top @2, right @4, bottom @6 in image coordinates (top down), then
 *   the rect's rows bottom-up, each padded to 4 bytes, at the frame's bit count: 24/32 bits B,G,R
 *   bytes; 16 bits RGB 5-6-5; 8 bits RRRGGGBB; 4, 2 and 1 bits gray levels packed from the high bit.
 * 4 cursor: short x @0, y @2.
 */
public class DtWnd implements JNResizeLayout.OnAttachedToWindow {
	static final int DT_FRAME_INFO = 0;
	static final int DT_RESET = 1;
	static final int DT_IMAGE_DATA = 2;
	static final int DT_CURSOR = 4;

	public DtWnd(GUID Guid) {
		m_Guid = Guid;
	}

	GUID m_Guid;
	public ViewGroup m_Layout;
	public DtView m_View;
	/**
	 * The participant a bit-depth request is sent to; -1 means none.
	 */
	int m_iSharedID = -1;
	int m_iTokenHolderID = -1;
	/**
	 * Filled by NewSenders from the kernel's controller id, with m_iPresenterFlag taking the
	 * meeting control flags.
	 */
	int m_iPresenterID = -1;
	int m_iPresenterFlag = 0;
	/**
	 * 12 and above: this user is the sharer and the view draws nothing.
	 */
	int m_dwRecvPriority = 0;
	/**
	 * Frame size from the last accepted frame info; 0 by 0 after a reset.
	 */
	Size m_szDst = new Size(0, 0);
	int m_iDstBitCount = 0;
	/**
	 * Both regions lose every rect that is drawn and are emptied on reset. Frame info sets
	 * m_rgFrameMissing to the whole frame.
	 */
	Region m_rgFrameMissing = new Region();
	Region m_rgBkgndMissing = new Region();

	View.OnClickListener m_ZoomListener;
	View.OnClickListener m_ScrollListener;
	DtView.FlingChangeListener m_FlingChangeListener;

	void NewSenders() {
		// The subclass picks the sharer from the presenter right after this.
		m_iPresenterID = jnkernel.jn_info_GetController();
		m_iPresenterFlag = jnkernel.jn_info_GetMeetingControl();
	}

	void Receive(int dwRecvPriority) {
		m_dwRecvPriority = dwRecvPriority;
		if (m_View != null) {
			// postInvalidate can be called from any thread, so the receiving thread can ask for a
			// redraw directly.
			m_View.postInvalidate();
		}
	}

	/**
	 * Returns the bytes the packet takes (header and payload) for the types drawn here, else 0.
	 */
	int HandlePkt(DT_PKT pDtPkt, int iSenderID) {
		// Stays 0 when an exception is caught, so a failing packet reports the same as an unknown
		// type.
		int iUsedSize = 0;
		try {
			DtView View = m_View;
			switch (pDtPkt.GetCommandType()) {
			case DT_FRAME_INFO:
				{
					// The sizes are read as signed shorts, so a width of 32768 or more turns
					// negative and NewImageDraw rejects it.
					Size szDst = new Size(pDtPkt.GetShortData(2), pDtPkt.GetShortData(4));
					if (NewImageDraw(szDst, pDtPkt.GetShortData(0))) {
						synchronized (this) {
							// The whole frame is marked missing only when the frame info was
							// accepted, for example the rect 0,0,1024,768.
							m_rgFrameMissing.set(0, 0, szDst.cx, szDst.cy);
						}
					}
				}
				break;
			case DT_RESET:
				if (View != null) {
					// Dropping the bitmap under the view's lock keeps DrawImage from writing into
					// it at the same moment.
					synchronized (View) {
						View.m_Bitmap = null;
					}
					View.SetCursorPosition(-1, -1);
					View.postInvalidate();
				}
				m_szDst = new Size(0, 0);
				synchronized (this) {
					m_rgFrameMissing.setEmpty();
					m_rgBkgndMissing.setEmpty();
				}
				break;
			case DT_IMAGE_DATA:
				DrawImage(pDtPkt, new Rect(pDtPkt.GetShortData(0), pDtPkt.GetShortData(2), pDtPkt.GetShortData(4), pDtPkt.GetShortData(6)));
				break;
			case DT_CURSOR:
				if (View != null) {
					View.SetCursorPosition(pDtPkt.GetShortData(0), pDtPkt.GetShortData(2));
				}
				break;
			default:
				return 0;
			}
			// For example, frame info with its 6-byte payload uses 4 + 6 = 10 bytes.
			iUsedSize = DT_PKT.DT_PKT_HEADER_SIZE + pDtPkt.GetSize();
		} catch (Exception e) {
			JNLog.ReportException(e, "DtWnd::HandlePkt()");
		}
		return iUsedSize;
	}

	/**
	 * All pixels are decoded before the view lock is taken, so the lock is held only for
	 * setPixels. Nothing is drawn when there is no view, the rect is empty, there is no bitmap, or
	 * the rect reaches outside the bitmap. In those cases the missing regions stay as they were.
	 */
	void DrawImage(DT_PKT pDtPkt, Rect rect) {
		DtView View = m_View;
		int iWidth = rect.width(), iHeight = rect.height(), iBits = m_iDstBitCount;
		if (View == null || iWidth <= 0 || iHeight <= 0) {
			return;
		}
		// Each row is rounded up to a whole number of 32-bit words. For a width of 10 at 24 bits,
		// (240 + 31) / 32 * 4 = 32 bytes. At 1 bit the same width takes 4 bytes.
		int iStride = (iWidth * iBits + 31) / 32 * 4;
		// Skips the header and the four shorts of the rect.
		int iRow = pDtPkt.m_iOffset + DT_PKT.DT_PKT_HEADER_SIZE + 8;
		int Pixels[] = new int[iWidth * iHeight];
		// Pixels keeps the data's bottom-up row order, with no flip here.
		for (int y = 0; y < iHeight; y++, iRow += iStride) {
			for (int x = 0; x < iWidth; x++) {
				Pixels[y * iWidth + x] = GetPixel(pDtPkt.m_Data, iRow, x, iBits);
			}
		}
		synchronized (View) {
			Bitmap Bmp = View.m_Bitmap;
			// A rect lying inside the bitmap is written starting at the bitmap height minus its
			// bottom. For a height of 768, with top 100 and bottom 200, rows 568 to 667 are
			// written.
			if (Bmp == null || rect.left < 0 || rect.top < 0 || rect.right > Bmp.getWidth() || rect.bottom > Bmp.getHeight()) {
				return;
			}
			// The bitmap holds the rows bottom-up, as DtView flips it when drawing.
			Bmp.setPixels(Pixels, 0, iWidth, rect.left, Bmp.getHeight() - rect.bottom, iWidth, iHeight);
		}
		synchronized (this) {
			m_rgFrameMissing.op(rect, Region.Op.DIFFERENCE);
			m_rgBkgndMissing.op(rect, Region.Op.DIFFERENCE);
		}
		View.RefreshRect(rect);
	}

	static int GetPixel(byte[] Data, int iRow, int x, int iBits) {
		int v;
		switch (iBits) {
		case 32:
		case 24:
			// Three or four bytes per pixel; at 32 bits the fourth byte is ignored.
			v = iRow + x * iBits / 8;
			return Color.rgb(Data[v + 2] & 0xff, Data[v + 1] & 0xff, Data[v] & 0xff);
		case 16:
			v = JNUtil.GetShort(Data, iRow + x * 2) & 0xffff;
			// Each field is scaled to 0-255. For example 0xF800 gives red 31 * 255 / 31 = 255,
			// with green and blue 0.
			return Color.rgb((v >> 11) * 255 / 31, (v >> 5 & 0x3f) * 255 / 63, (v & 0x1f) * 255 / 31);
		case 8:
			v = Data[iRow + x] & 0xff;
			// For example 0xE0 gives red 7 * 255 / 7 = 255, with green and blue 0.
			return Color.rgb((v >> 5) * 255 / 7, (v >> 2 & 7) * 255 / 7, (v & 3) * 255 / 3);
		default:
			int iBit = x * iBits;
			// Finds the pixel's bit offset and shifts it down to the low bits, then masks it and
			// scales it to 0-255. At 2 bits, pixel x = 1 sits at bit 2 of byte 0. It is shifted
			// right by 8 - 2 - 2 = 4 and masked with 3, so a value of 2 becomes 2 * 255 / 3 = 170.
			v = ((Data[iRow + iBit / 8] & 0xff) >> (8 - iBits - iBit % 8) & ((1 << iBits) - 1)) * 255 / ((1 << iBits) - 1);
			return Color.rgb(v, v, v);
		}
	}

	/**
	 * Makes the frame image szDst big (kept when the size is the same) and remembers the bit count
	 * image data comes in. Returns false for an empty size or on failure.
	 */
	boolean NewImageDraw(Size szDst, int iDstBitCount) {
		if (szDst.cx <= 0 || szDst.cy <= 0) {
			return false;
		}
		try {
			m_iDstBitCount = iDstBitCount;
			m_szDst = new Size(szDst);
			DtView View = m_View;
			if (View != null) {
				synchronized (View) {
					// A bitmap of the same size is kept with its old pixels.
					if (View.m_Bitmap == null || View.m_Bitmap.getWidth() != szDst.cx || View.m_Bitmap.getHeight() != szDst.cy) {
						View.m_Bitmap = Bitmap.createBitmap(szDst.cx, szDst.cy, Bitmap.Config.ARGB_8888);
					}
				}
				View.postInvalidate();
			}
		} catch (Exception e) {
			JNLog.ReportException(e, "DtWnd::NewImageDraw()");
			return false;
		}
		return true;
	}

	void onDtViewSizeChanged(int w, int h, int oldw, int oldh) {
		// Clamps the scroll to the new view size.
		if (m_View != null) {
			m_View.UpdateScroll();
		}
	}

	/**
	 * m_View is null while the new layout is being bound. HandlePkt and DrawImage read m_View once
	 * into a local, so they skip drawing during that time. A null layout leaves the window with no
	 * view.
	 */
	public void SetLayout(ViewGroup Layout) {
		try {
			if (m_Layout != null) {
				JoinNet.m_JoinNet.unregisterForContextMenu(m_Layout);
			}
			m_Layout = Layout;
			DtView OldView = m_View;
			m_View = null;
			if (Layout == null) {
				return;
			}
			JoinNet.m_JoinNet.registerForContextMenu(Layout);
			if (Layout instanceof JNResizeLayout) {
				((JNResizeLayout) Layout).m_AttachedToWindowListener = this;
				// Applies the main-window setup now for the layout's current placement.
				onAttachedToWindow((JNResizeLayout) Layout, JoinNet.m_JoinNet.IsInMainFrame(Layout));
			}
			// Builds the listeners only on the first call, so every later layout gets the same
			// listener objects.
			CreateListeners();
			m_View = Layout.findViewById(R.id.DTView);
			if (m_View != null) {
				// A new layout takes over the picture, scroll and zoom of the old view.
				if (OldView != null && OldView != m_View) {
					m_View.Copy(OldView);
				}
				m_View.m_DtWnd = this;
				m_View.SetOnFlingChangeListener(m_FlingChangeListener);
			}
			int[] iZoomId = { R.id.ZoomIn, R.id.ZoomOut };
			for (int i = 0; i < iZoomId.length; i++) {
				View view = Layout.findViewById(iZoomId[i]);
				if (view != null) {
					view.setOnClickListener(m_ZoomListener);
				}
			}
			int[] iScrollId = { R.id.ScrollLeft, R.id.ScrollRight, R.id.ScrollUp, R.id.ScrollDown };
			for (int i = 0; i < iScrollId.length; i++) {
				View view = Layout.findViewById(iScrollId[i]);
				if (view != null) {
					view.setOnClickListener(m_ScrollListener);
				}
			}
			if (m_View != null) {
				ShowZoom(m_View.m_fZoom);
			}
		} catch (Exception e) {
			JNLog.ReportException(e, "DtWnd::SetLayout()");
		}
	}

	void CreateListeners() {
		// One field guards all three listeners, since they are always created together.
		if (m_FlingChangeListener != null) {
			return;
		}
		m_FlingChangeListener = new DtView.FlingChangeListener() {
			public void onFlingChange(PointF ptScrl, float fZoom) {
				ShowZoom(fZoom);
			}
		};
		m_ZoomListener = new View.OnClickListener() {
			public void onClick(View view) {
				DtView View = m_View;
				if (View == null) {
					return;
				}
				// Zoom steps within DtView's pinch range. ZoomIn takes the first step more than
				// about 1% above the current zoom, ZoomOut the last step more than 1% below it.
				float fStdZoom[] = new float[] { 0.05f, 0.06f, 0.09f, 0.13f, 0.18f, 0.25f, 0.35f, 0.5f, 0.7f, 1, 1.4f, 2, 3, 4, 6, 8, 10 };
				float fZoom;
				// At zoom 1, ZoomIn skips 1 (1 < 0.99 fails) and picks 1.4. ZoomOut picks 0.7,
				// since 1 > 0.707. At 10, ZoomIn stays at 10.
				if (view.getId() == R.id.ZoomIn) {
					fZoom = fStdZoom[fStdZoom.length - 1];
					for (int i = 0; i < fStdZoom.length; i++) {
						if (View.m_fZoom < fStdZoom[i] * 0.99f) {
							fZoom = fStdZoom[i];
							break;
						}
					}
				} else if (view.getId() == R.id.ZoomOut) {
					fZoom = fStdZoom[0];
					for (int i = fStdZoom.length - 1; i >= 0; i--) {
						if (View.m_fZoom > fStdZoom[i] * 101 / 100) {
							fZoom = fStdZoom[i];
							break;
						}
					}
				} else {
					return;
				}
				if (fZoom != View.m_fZoom) {
					View.m_fZoom = fZoom;
					View.UpdateScroll();
				}
			}
		};
		m_ScrollListener = new View.OnClickListener() {
			public void onClick(View view) {
				DtView View = m_View;
				SizeF szScreen = new SizeF();
				if (View == null || !JNUtil.GetScreenSize(1, szScreen)) {
					return;
				}
				// Simulates a quarter-screen drag on one axis.
				if (view.getId() == R.id.ScrollLeft) {
					// The drag is m_ptClkMove minus m_ptClkDown. On a screen 1080 wide, a left or
					// right step is 270 pixels.
					View.m_ptClkDown.x = 0;
					View.m_ptClkMove.x = szScreen.cx / 4;
				} else if (view.getId() == R.id.ScrollRight) {
					View.m_ptClkDown.x = 0;
					View.m_ptClkMove.x = -szScreen.cx / 4;
				} else if (view.getId() == R.id.ScrollUp) {
					View.m_ptClkDown.y = 0;
					View.m_ptClkMove.y = szScreen.cy / 4;
				} else if (view.getId() == R.id.ScrollDown) {
					View.m_ptClkDown.y = 0;
					View.m_ptClkMove.y = -szScreen.cy / 4;
				} else {
					return;
				}
				View.UpdateScroll();
			}
		};
	}

	/**
	 * Posts to the layout's thread, so it may be called from any thread. The zoom is rounded to
	 * the nearest percent: 1.4 gives 140% and 0.125 gives 13%.
	 */
	void ShowZoom(final float fZoom) {
		final ViewGroup Layout = m_Layout;
		if (Layout != null) {
			Layout.post(new Runnable() {
				public void run() {
					TextView ZoomDisplay = Layout.findViewById(R.id.ZoomDisplay);
					if (ZoomDisplay != null) {
						ZoomDisplay.setText(String.format("%d%%", (int) (fZoom * 100 + 0.5f)));
					}
				}
			});
		}
	}

	public void onAttachedToWindow(JNResizeLayout Layout, boolean bMainWindow) {
		if (bMainWindow) {
			JoinNet.m_JoinNet.AdjustSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
		// Scroll and zoom controls show only in the main window.
		int[] iViewId = { R.id.ScrollLayout, R.id.ZoomLayout };
		for (int i = 0; i < iViewId.length; i++) {
			View view = Layout.findViewById(iViewId[i]);
			if (view != null) {
				view.setVisibility(bMainWindow ? View.VISIBLE : View.GONE);
			}
		}
		// Only the main window changes the joint browsing mode, and only when
		// IsControllingMeeting(64) holds. The mode chosen depends on whether this window is the
		// RDC one.
		if (bMainWindow && MultipleQuestioners.IsControllingMeeting(64)) {
			jnkernel.jn_command_JointBrowsingMode(m_Guid.IsEqual(JNPlugInServer.CLSID_RDC) ? 3 : 2);
		}
	}

	public void OnToolButtonClicked() {
		if (m_Layout != null) {
			JoinNet.m_JoinNet.openContextMenu(m_Layout);
		}
	}

	/**
	 * This array and m_iColorBits run in parallel: item i stands for the depth m_iColorBits[i].
	 */
	static final int[] m_iColorId = { R.id.dt_screen_colors, R.id.dt_color_24_bits, R.id.dt_color_16_bits, R.id.dt_color_8_bits, R.id.dt_color_4_bits, R.id.dt_color_2_bits, R.id.dt_color_1_bit };
	static final int[] m_iColorBits = { 0, 24, 16, 8, 4, 2, 1 };

	public void AddContextMenuItems(ContextMenu menu, View v) {
		try {
			// Checks the colour item of the depth asked of the sharer (0 = its screen colours).
			for (int i = 0; i < m_iColorId.length; i++) {
				MenuItem mi = menu.findItem(m_iColorId[i]);
				if (mi != null) {
					// The cast requires the window to be a DtCOMWnd. Any other class throws
					// ClassCastException, which the catch reports.
					mi.setChecked(((DtCOMWnd) this).m_iSelSrcBitCount == m_iColorBits[i]);
				}
			}
		} catch (Exception e) {
			JNLog.ReportException(e, "DtWnd::AddContextMenuItems()");
		}
	}

	/**
	 * A colour item asks the sharer to capture at that bit depth (RDC_CMD_DESIRDE_BIT_DEPTH).
	 */
	public boolean HandleContextItemSelected(MenuItem mi) {
		try {
			for (int i = 0; i < m_iColorId.length; i++) {
				if (mi.getItemId() != m_iColorId[i]) {
					continue;
				}
				DtCOMWnd COMWnd = (DtCOMWnd) this;
				if (COMWnd.m_iSelSrcBitCount != m_iColorBits[i]) {
					COMWnd.m_iSelSrcBitCount = m_iColorBits[i];
					// The choice is always stored, but it is sent only when there is a sharer and
					// that sharer is another participant. The depth goes as a 4-byte int.
					if (m_iSharedID >= 0 && m_iSharedID != MultipleQuestioners.GetMyID()) {
						byte[] Data = new byte[4];
						JNUtil.SetInt(m_iColorBits[i], Data, 0);
						COMWnd.SendRdcSignal(m_iSharedID, RdcCOMWnd.RDC_CMD_DESIRDE_BIT_DEPTH, Data, Data.length);
					}
				}
				break;
			}
		} catch (Exception e) {
			JNLog.ReportException(e, "DtWnd::HandleContextItemSelected()");
		}
		return true;
	}

	/**
	 * Hands a DT packet to HandleMessage on the thread the handler was made on, and waits.
	 */
	public static class Handler extends MessageHandler {
		@Override
		public void HandleMessage(Message msg) {
			msg.arg2 = 0;
		}

		/**
		 * The packet travels as its array, offset and sender id under these keys, with the command
		 * type as the message code.
		 */
		public int SendMessage(DT_PKT pDtPkt, int iSenderID) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("Data", pDtPkt.m_Data);
			bundle.putInt("Data Offset", pDtPkt.m_iOffset);
			bundle.putInt("Sender ID", iSenderID);
			return SendMessage(pDtPkt.GetCommandType(), bundle);
		}
	}
}
