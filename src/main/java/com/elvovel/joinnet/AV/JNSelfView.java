/*
 * A SurfaceView that shows the local camera, a no-video picture or a logo, and sizes itself to
 * keep the aspect ratio of whatever it shows inside the space its parent offers. SetImageType
 * picks the background and records the picture's size in m_iBitmapCx/Cy. SetImageSize records the
 * video or custom-bitmap size in m_iImageCx/Cy. onMeasure fits whichever pair applies. When a
 * custom bitmap is set, onDraw stretches it over the view and reports its size back through
 * SetImageSize.
 */
package com.elvovel.joinnet.AV;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNResizeLayout;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.JNUI.Skin2;
import com.elvovel.joinnet.JoinNet;

public class JNSelfView extends SurfaceView {
    
    static public final int IMAGE_SELF_VIEW    = 0;
    static public final int IMAGE_NO_VIDEO     = 3;
    static public final int IMAGE_LOGO         = 4;
    
    protected int m_iImageType;
    public int m_iImageCx, m_iImageCy;
    public int m_iBitmapCx, m_iBitmapCy;
    protected Bitmap m_BmpCustom;
    public int g_iVideoFmtIndex;
    /**
     * Static, so all instances share the two skin drawables, and every constructor reloads them.
     */
    static Drawable m_SkinLogoDrawable;
    static Drawable m_SkinNoVideoDrawable;
    public int      m_iParentCx     = 0;
    public int      m_iParentCy     = 0;
    public ViewGroup  m_Layout;

	public JNSelfView(Context context) {
		super(context);
		m_SkinLogoDrawable = Skin2.LoadDrawable("drawable/logo");
		m_SkinNoVideoDrawable = Skin2.LoadDrawable("drawable/novideo");
		g_iVideoFmtIndex = -1;
		m_iImageType = -1;
		// Starts at a 3:2 ratio, which is also the smallest size SetImageSize accepts.
		m_iImageCx = m_iBitmapCx = 3;
		m_iImageCy = m_iBitmapCy = 2;
	}

	public JNSelfView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_SkinLogoDrawable = Skin2.LoadDrawable("drawable/logo");
		m_SkinNoVideoDrawable = Skin2.LoadDrawable("drawable/novideo");
		g_iVideoFmtIndex = -1;
		m_iImageType = -1;
		m_iImageCx = m_iBitmapCx = 3;
		m_iImageCy = m_iBitmapCy = 2;
	}

	public JNSelfView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_SkinLogoDrawable = Skin2.LoadDrawable("drawable/logo");
		m_SkinNoVideoDrawable = Skin2.LoadDrawable("drawable/novideo");
		g_iVideoFmtIndex = -1;
		m_iImageType = -1;
		m_iImageCx = m_iBitmapCx = 3;
		m_iImageCy = m_iBitmapCy = 2;
	}   
    
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        m_iParentCx = MeasureSpec.getSize(widthMeasureSpec);
        m_iParentCy = MeasureSpec.getSize(heightMeasureSpec);
        
        int iWidthW = m_iParentCx;
        int iHeightH = m_iParentCy;
        int iCx, iCy;
        // The self view and a custom bitmap use the image size, and the other types use the bitmap size.
        if (m_iImageType == IMAGE_SELF_VIEW || m_BmpCustom != null) {
            iCx = m_iImageCx;
            iCy = m_iImageCy;
        }
        else {
            iCx = m_iBitmapCx;
            iCy = m_iBitmapCy;
        }

        // The screen's width/height ratio in dips corrects the image ratio so the picture keeps
        // its shape on non-square density grids.
        float fWHRatio = JNUtil.GetScreenDipWHRatio();

        // iHeightW is the height that fits the full parent width and iWidthH the width that fits
        // the full parent height. With a 600 by 600 parent, a 3:2 image and a ratio of 1, iHeightW
        // is 400 and iWidthH is 900.
        int iHeightW = (int) ((float) (iWidthW * iCy) / (float) (iCx * fWHRatio) + 0.5f);
        int iWidthH = (int) ((float) (iHeightH * iCx * fWHRatio) / (float) (iCy) + 0.5f);

        int iWidth, iHeight;
        // The smaller fit wins. In the example 600 is less than 900, so the view is 600 wide and
        // 408 high: 400 plus 2 percent, capped at the parent height.
        if(iWidthW < iWidthH){
            iWidth = iWidthW;
            iHeight = iHeightW * 102 / 100;
            if(iHeight > iHeightH)
                iHeight = iHeightH;
        }
        else{
            iWidth = iWidthH * 102 / 100;
            if(iWidth > iWidthW)
                iWidth = iWidthW;
            iHeight = iHeightH;
        }

        // On phones the self view is made at least as tall (portrait) or as wide (landscape) as
        // the measured item layout.
        if (JoinNet.g_bTablet == false && m_iImageType == IMAGE_SELF_VIEW) {
            View Layout = (View) JoinNet.m_JoinNet.findViewById(R.id.ItemLayout);
            if (Layout != null) {
                if (JNUtil.IsPortrait()) {
                    int iMinHeight = Layout.getMeasuredHeight();
                    if (iHeight < iMinHeight)
                        iHeight = iMinHeight;
                }
                else {
                    int iMinWidth = Layout.getMeasuredWidth();
                    if (iWidth < iMinWidth)
                        iWidth = iMinWidth;
                }
            }
        }
        setMeasuredDimension(iWidth, iHeight);
    }
    
    public void SetImageSize(int iWidth, int iHeight) 
    {
        JNLog.DEBUG_LOG(2, "SelfView SetImageSize(" + iWidth + "," + iHeight + ")");
        // Sizes under 3 by 2 and unchanged sizes are ignored. Otherwise setting the same layout
        // params again makes the view lay itself out again with the new ratio.
        if (iWidth >= 3 && iHeight >= 2 && 
                (iWidth != m_iImageCx || iHeight != m_iImageCy)) {
            m_iImageCx = iWidth;
            m_iImageCy = iHeight;
            ViewGroup.LayoutParams lp = this.getLayoutParams();
            this.setLayoutParams(lp);
        }
    }
    
    public boolean SetImageType(int iImageType, Bitmap CustomBitmap) 
    {
        int iBitmapResId;
        switch (iImageType) {
            // Only the no-video type keeps the custom bitmap; debuggable builds show the logo here
            // instead of the no-video picture.
            case IMAGE_NO_VIDEO:
                    m_BmpCustom = CustomBitmap;
                    if (JoinNet.m_bDebuggable)
                        iBitmapResId = R.drawable.logo;
                    else
                        iBitmapResId = R.drawable.novideo;
                    break;
            case IMAGE_SELF_VIEW:
                    m_BmpCustom = null;
                    // A resource id of 0 makes setBackgroundResource clear the background so the
                    // camera surface shows.
                    iBitmapResId = 0;
                    break;
            default:
                    m_BmpCustom = null;
                    iBitmapResId = R.drawable.logo;
                    break;
        }
        m_iImageType = iImageType;
        
        // Skin drawables take priority over the packaged resources.
        if (iBitmapResId == R.drawable.logo && m_SkinLogoDrawable != null)
            setBackgroundDrawable(m_SkinLogoDrawable);
        else if (iBitmapResId == R.drawable.novideo && m_SkinNoVideoDrawable != null)
            setBackgroundDrawable(m_SkinNoVideoDrawable);
        else
            setBackgroundResource(iBitmapResId);
        // For any type with a picture, the size comes from the logo: the skin logo if one was
        // loaded, otherwise the bounds of the decoded logo resource.
        if (iBitmapResId > 0) {
            Resources Res = getResources();
            if (Res != null) {
                BitmapFactory.Options bfo = new BitmapFactory.Options();

                int iWidth, iHeight;
                if (m_SkinLogoDrawable != null) {
                    iWidth = m_SkinLogoDrawable.getIntrinsicWidth();
                    iHeight = m_SkinLogoDrawable.getIntrinsicHeight();
                }
                else {
                    BitmapFactory.decodeResource(Res, R.drawable.logo, bfo );
                    iWidth = bfo.outWidth;
                    iHeight = bfo.outHeight;
                }              
                SetImageSize(iWidth, iHeight);
                // Only a changed bitmap size requests a layout; SetImageSize above has already
                // handled the image size.
                if (m_iBitmapCx != iWidth || m_iBitmapCy != iHeight) {
                    m_iBitmapCx = iWidth;
                    m_iBitmapCy = iHeight;
                    requestLayout();
                }
            }
        }
        // Always true, whatever the type.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) 
    {
        // Without a custom bitmap the background drawable is drawn as usual.
        if (m_BmpCustom == null) {
            super.onDraw(canvas);
        }
        else {
            int iWidth = m_BmpCustom.getWidth();
            int iHeight = m_BmpCustom.getHeight();
            // A bitmap whose size differs from the stored image size updates it, which relayouts
            // the view to the new ratio.
            if (iWidth != m_iImageCx || iHeight != m_iImageCy)
                SetImageSize(iWidth, iHeight);
            // Scales each axis on its own so the bitmap fills the whole view, even when the ratios
            // differ slightly.
            canvas.scale((float)getWidth() / (float)iWidth, (float)getHeight() / (float)iHeight);
            canvas.drawBitmap( m_BmpCustom, 0, 0, null );
        }
    }
    
    @Override
    protected void onAttachedToWindow () 
    {
        JNLog.DEBUG_LOG(2, "SelfView onAttachedToWindow()");
        super.onAttachedToWindow();
        // The surface is placed on top only for the self view, and only while its layout is
        // neither in the main frame nor the expanded layout.
        if (JoinNet.m_JoinNet != null && m_Layout != null)
            setZOrderOnTop(m_iImageType == IMAGE_SELF_VIEW && !JoinNet.m_JoinNet.IsInMainFrame(m_Layout) && 
            		JNResizeLayout.m_ExpandLayout != m_Layout );
    }
    
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        JNLog.DEBUG_LOG(2, "JNSelfView onVisibilityChanged() " + visibility);
        super.onVisibilityChanged(changedView, visibility);
        // Copies the reported visibility onto this view, including changes reported for an
        // ancestor.
        setVisibility(visibility);
    }
}
