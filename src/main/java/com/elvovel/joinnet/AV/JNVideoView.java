/*
 * Shows either decoded video frames or a placeholder image (the logo or no-video picture) and
 * sizes itself to the aspect ratio of whatever is shown. SetImageType records the requested mode
 * and posts a runnable that runs on the UI thread; it picks the background, records the
 * placeholder size and requests layout. SetVideoFrame stores each incoming frame under a lock,
 * then either switches a waiting view to decoded mode or asks for a redraw. onMeasure fits that
 * ratio into the parent, and onDraw stretches the current frame or custom bitmap over the view.
 * The mode, bitmaps, skin drawables and surface flag are static, so all instances share them.
 */
package com.elvovel.joinnet.AV;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.JNUI.Skin2;

public class JNVideoView extends SurfaceView {
	
	public final static int IMAGE_WAIT_VIDEO =	1;
	public final static int IMAGE_DEC_VIDEO =	2;
	public final static int IMAGE_NO_VIDEO =	3;
	public final static int IMAGE_LOGO =		4;
	/**
	 * m_iImageType is the mode in effect and changes only inside the posted runnable.
	 * m_iNewImageType is the latest request; that runnable reads it when it runs, and
	 * SetVideoFrame reads it too.
	 */
	static int m_iImageType = -1;
	static int m_iNewImageType = -1;
	
	/**
	 * Set while frames arrive without a bitmap; in decoded mode it makes the runnable clear the
	 * background instead of showing the logo.
	 */
	static boolean 	m_bDisplaySurface = false;
	
	static Bitmap m_BmpCustom;
	static Drawable m_SkinLogoDrawable;
	static Drawable m_SkinNoVideoDrawable;
	
	public int m_iImageCx;
	public int m_iImageCy;
	public int m_iBitmapCx;
	public int m_iBitmapCy;
	public int m_iParentCx;
	public int m_iParentCy;

	static Bitmap m_VBitmap;
	PlayVideoThread.VideoFrame m_pVF;
	
	public JNVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		m_SkinLogoDrawable = Skin2.LoadDrawable("drawable/logo");
		m_SkinNoVideoDrawable = Skin2.LoadDrawable("drawable/novideo");

		// The 3x2 defaults give onMeasure a 3:2 ratio and nonzero divisors before any real size is
		// known.
		m_iImageCx = 3;
		m_iImageCy = 2;
		m_iBitmapCx = 3;
		m_iBitmapCy = 2;
		m_iParentCx = 0;
		m_iParentCy = 0;
	}

	public JNVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);

		m_SkinLogoDrawable = Skin2.LoadDrawable("drawable/logo");
		m_SkinNoVideoDrawable = Skin2.LoadDrawable("drawable/novideo");

		m_iImageCx = 3;
		m_iImageCy = 2;
		m_iBitmapCx = 3;
		m_iBitmapCy = 2;
		m_iParentCx = 0;
		m_iParentCy = 0;
	}
    
    public JNVideoView(Context context) {
		super(context);

		m_SkinLogoDrawable = Skin2.LoadDrawable("drawable/logo");
		m_SkinNoVideoDrawable = Skin2.LoadDrawable("drawable/novideo");

		m_iImageCx = 3;
		m_iImageCy = 2;
		m_iBitmapCx = 3;
		m_iBitmapCy = 2;
		m_iParentCx = 0;
		m_iParentCy = 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		m_iParentCx = View.MeasureSpec.getSize(widthMeasureSpec);
		m_iParentCy = View.MeasureSpec.getSize(heightMeasureSpec);
	
		int iWidthW = m_iParentCx;
		int iHeightH = m_iParentCy;
		
		int iCx;
		int iCy;
		if (m_iImageType == IMAGE_DEC_VIDEO)
		{
			iCx = m_iImageCx;
			iCy = m_iImageCy;
		}
		else
		{
			iCx = m_iBitmapCx;
			iCy = m_iBitmapCy;
		}
		
		// 화면 rate로 계산
		float fWHRatio = JNUtil.GetScreenDipWHRatio();
		// Example with a ratio of 1.0, a 1000x800 parent and a 4x3 image: the height for full
		// width is 750 and the width for full height is 1067. The width fits, so the height grows
		// by 5% to 787, which is still under 800.
		int iHeightW = (int) ((iWidthW * iCy / (iCx * fWHRatio)) + 0.5f); 
		int iWidthH = (int) ((iHeightH * iCx * fWHRatio / iCy) + 0.5f);
		
		int iWidth;
		int iHeight;
		
		if (iWidthW < iWidthH)
		{
			// Width Fit
			iWidth = iWidthW;
			iHeight = iHeightW * 105 / 100;	// 5% 더
			if (iHeight > iHeightH) iHeight = iHeightH;
		}
		else
		{
			// Height Fit
			iHeight = iHeightH;
			iWidth = iWidthH * 105 / 100;	// 5% 더
			if (iWidth > iWidthW) iWidth = iWidthW;
		}
		
		setMeasuredDimension(iWidth, iHeight);
	}
	
	public void SetImageSize(int iWidth, int iHeight)
	{
		try {
			// Only a real change posts work; re-applying the same layout params forces a new
			// layout pass, so onMeasure picks up the new ratio.
			if (iWidth != m_iImageCx || iHeight != m_iImageCy)
			{
				m_iImageCx = iWidth;
				m_iImageCy = iHeight;
				
				post(new Runnable() {
					public void run() {
						ViewGroup.LayoutParams lp = getLayoutParams();
						JNVideoView.this.setLayoutParams(lp);
					}
				});
			}
		} catch (Exception e) {
			JNLog.ReportException(e, "JNVideoView::SetImageSize()");
		}
	}
	
	public boolean SetImageType(int iImageType, Bitmap CustomBitmap) {
		
		switch (iImageType)
		{
			case IMAGE_DEC_VIDEO:
				m_BmpCustom = CustomBitmap;
				break;
			case IMAGE_NO_VIDEO:
				m_BmpCustom = CustomBitmap;
				break;
			case IMAGE_WAIT_VIDEO:
				m_BmpCustom = CustomBitmap;
				break;
			// Any other type, IMAGE_LOGO included, drops the custom bitmap, so onDraw falls back
			// to the background.
			default:
				m_BmpCustom = null;
				break;
		}
		
		m_iNewImageType = iImageType;

		// If several calls are queued before the runnable runs, each one applies the latest
		// m_iNewImageType. The return value only says whether the runnable was queued.
		return post(new Runnable() {
			public void run() {
				int iBitmapResId = 0;
				
				switch (m_iNewImageType)
				{
				case IMAGE_WAIT_VIDEO : iBitmapResId = R.drawable.logo; break;
		    		case IMAGE_DEC_VIDEO : 
		    			// Resource id 0 makes setBackgroundResource clear the background, which
		    			// happens only while m_bDisplaySurface is set.
		    			if (m_bDisplaySurface)
		    				iBitmapResId = 0;
		    			else
		    				iBitmapResId = R.drawable.logo;
		    			break;
		    		case IMAGE_NO_VIDEO : iBitmapResId = R.drawable.novideo; break;
		    		default : iBitmapResId = R.drawable.logo; break;
				}
				
				m_iImageType = m_iNewImageType; 
				
				Log.d("JoinNet", "New image type " + m_iImageType);
				
				// Skin drawables, when loaded, replace the built-in logo and no-video resources.
				if (iBitmapResId == R.drawable.logo && m_SkinLogoDrawable != null)
				{
					setBackgroundDrawable(m_SkinLogoDrawable);
				}
				else if (iBitmapResId == R.drawable.novideo && m_SkinNoVideoDrawable != null)
				{
					setBackgroundDrawable(m_SkinNoVideoDrawable);
				}
				else
				{
					setBackgroundResource(iBitmapResId);
				}
				
				if (iBitmapResId > 0)
	    		{
					synchronized(this)
					{
						m_bDisplaySurface = false;
					}
					
					Resources res = getResources();
		    		if (res != null)
		    		{
		    			BitmapFactory.Options bfo = new BitmapFactory.Options();
		    			int iWidth;
		    			int iHeight;
		    			
		    			// The logo's dimensions are used for every placeholder, the no-video image
		    			// included, and the skin logo takes precedence over the resource.
		    			if (m_SkinLogoDrawable != null)
		    			{
		    				iWidth = m_SkinLogoDrawable.getIntrinsicWidth();
		    				iHeight = m_SkinLogoDrawable.getIntrinsicHeight();
		    			}
		    			else
		    			{
		    				BitmapFactory.decodeResource(res, R.drawable.logo, bfo);
		    				iWidth = bfo.outWidth;
		    				iHeight = bfo.outHeight;
		    			}
		    				
		    			SetImageSize(iWidth, iHeight);
		    			
		    			// Outside decoded mode, onMeasure reads m_iBitmapCx and m_iBitmapCy, so a
		    			// change needs requestLayout.
		    			if (m_iBitmapCx != iWidth || m_iBitmapCy != iHeight)
		    			{
		    				m_iBitmapCx = iWidth;
		    				m_iBitmapCy = iHeight;
		    				requestLayout();
		    			}
		    		}
	    		}

				invalidate();
			}
		});
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			
			Bitmap vBitmap = null;
			
			// The latest frame is used only in decoded mode; otherwise, or when no frame is
			// stored, the custom bitmap is drawn if there is one.
			if (m_iImageType == IMAGE_DEC_VIDEO)
			{
				synchronized(this)
				{
					vBitmap = m_VBitmap;		/* 동기화를 잊지 마세요~~ */
				}
			}
			
			if (vBitmap == null) vBitmap = m_BmpCustom;
			
			if (vBitmap == null) 
			{
				super.onDraw(canvas);
			}
			else
			{
				int iWidth = vBitmap.getWidth();
				int iHeight = vBitmap.getHeight();
				
				// A frame of a new size triggers a relayout, so the view's ratio follows the
				// video.
				if (iWidth != m_iImageCx || iHeight != m_iImageCy) SetImageSize(iWidth, iHeight);
				
				// The canvas is scaled to fill the view exactly, so any ratio mismatch left by
				// onMeasure's 5% margin stretches the image.
				float sx = (float)getWidth()/(float)iWidth;
				float sy = (float)getHeight()/(float)iHeight;
				
				canvas.scale(sx, sy);
				canvas.drawBitmap(vBitmap, 0, 0, null);
			}
		} catch (Exception e) {
			JNLog.ReportException(e, "JNVideoView::onDraw()");
		}
	}

	public void SetVideoFrame(PlayVideoThread.VideoFrame pVF) {

		// A frame without a bitmap drops the stored bitmap and sets m_bDisplaySurface, so a later
		// switch to decoded mode clears the background.
		if (pVF.bitmap == null)
		{
			if (!m_bDisplaySurface)
			{
				synchronized (this) {
					m_VBitmap = null;
					m_bDisplaySurface = true;
				}
			}
			
			// The first frame that arrives while waiting switches the view to decoded mode and
			// keeps the current custom bitmap.
			if (m_iNewImageType == IMAGE_WAIT_VIDEO)
				SetImageType(IMAGE_DEC_VIDEO, m_BmpCustom);
		}
		else
		{
			synchronized (this) {
				m_VBitmap = pVF.bitmap;
				m_bDisplaySurface = false;
			}
			
			// Outside the waiting mode, postInvalidate requests a redraw and can be called off the
			// UI thread.
			if (m_iNewImageType == IMAGE_WAIT_VIDEO)
				SetImageType(IMAGE_DEC_VIDEO, m_BmpCustom);
			else
				postInvalidate();
		}
	}
	
}
