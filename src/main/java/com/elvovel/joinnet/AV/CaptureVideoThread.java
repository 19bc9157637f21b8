/*
 * Runs the device camera for a conference session. It opens a front or back camera, sizes and
 * starts its preview on a self-view surface, and passes preview frames to a background loop that
 * encodes them and queues them for sending. onPreviewFrame moves filled camera callback buffers
 * into m_RawVideoFifo. run() takes them out, encodes them through EncRate into g_EncVideoPackets,
 * and gives each buffer back to the camera while holding m_csFrmCap. A separate detail-view mode
 * sets the same camera up for still pictures, and each JPEG taken is rotated and passed to slide
 * preview. Layout wiring, button listeners and a quality dialog keep the on-screen controls in
 * step with kernel state.
 */
package com.elvovel.joinnet.AV;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNCI;
import com.elvovel.joinnet.JNJDownloader;
import com.elvovel.joinnet.JNNative;
import com.elvovel.joinnet.JNUI.Event;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNPreference;
import com.elvovel.joinnet.JNUI.JNResizeLayout;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.JNUI.MyThread;
import com.elvovel.joinnet.JNUI.Size;
import com.elvovel.joinnet.Jav.O264EncNative;
import com.elvovel.joinnet.JoinNet;
import com.elvovel.joinnet.MultipleQuestioners;
import com.elvovel.joinnet.Slide.PreviewSlide;
import com.elvovel.joinnet.fregment.JNCamera;
import com.elvovel.joinnet.fregment.JNMediaCodecH264Enc;
import com.elvovel.joinnet.jnkernel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.ListIterator;
import java.util.TimerTask;

/**
 * An instance holds one open Camera at a time and moves it between video streaming and
 * still-picture mode. The front/back choice, the zoom levels and the detail-view flag are static,
 * so every instance shares them and they survive a new layout or a new thread object. The instance
 * registers itself as the surface callback, the buffered preview callback and the layout-attach
 * listener, and it runs the encode loop in run().
 */
public class CaptureVideoThread extends MyThread implements SurfaceHolder.Callback, Camera.PreviewCallback,
    JNResizeLayout.OnAttachedToWindow
{
    /**
     * Set to true only after a StartPreview succeeds, and set to false at the start of every
     * StopPreview. While it is false, onPreviewFrame gives each buffer straight back to the
     * camera.
     */
    protected boolean m_bCameraPreview = false;
    /**
     * Set in the constructor and true only when both a front and a back camera are reported.
     * SetLayout hides the switch-camera button when it is false.
     */
    public boolean m_bHasFrontBackCameras = false;
    public JNSelfView m_SelfView;
    public ViewGroup m_Layout;
    protected PreviewSlide m_PreviewSlide;
    /**
     * True while the camera is set up for still pictures rather than streaming. StartCamera
     * reopens the camera when its argument differs from this flag, and it updates the flag only
     * once a camera is held.
     */
    public static boolean m_bDetailView = false;
    /**
     * The normal view and the detail view each keep their own front/back choice. The switch button
     * toggles only the flag for the mode currently in use.
     */
    public static boolean m_bFrontCamera = true;
    public static boolean m_bFrontCameraDetail = false;
    /**
     * The main view id saved on entry to detail view so it can be restored on exit. A value of -1
     * means nothing is waiting to be restored.
     */
    static int m_iSwitchMainViewId = -1;
    static int m_iSwitchSoftInputMode;
    /**
     * Zoom for each mode is saved from the value JNCamera.SetZoom returns in StartCamera, so a
     * zoom the camera cannot reach is replaced by the one actually applied.
     */
    static float m_fZoomCamera = 1.0f;
    static float m_fZoomCameraDetail = 1.0f;
    
    protected static final int YV12 = 0x32315659;
    /**
     * Preview formats in order of preference. StartPreview picks the first one the camera lists
     * and stores its index in g_iVideoFmtIndex. Each queued frame carries that index in its
     * bundle, so the encoder reads the format the frame was captured in.
     */
    protected static int[] m_iSupportedVideoFormat = {
        ImageFormat.NV21,
        YV12,
        ImageFormat.YUY2, 
        ImageFormat.NV16,
        ImageFormat.RGB_565,
    };
    /**
     * Static packet number shared by every instance and incremented once per SendEncVideo. Because
     * it is a short, it wraps from 32767 to -32768.
     */
    protected static short vsent_packet_no = 0;
    /**
     * Starts as true and is static, so nothing is sent until SendVideo(true) runs. CanSendVideoNow
     * and the SendVideo toggle both read it.
     */
    public static boolean g_bStopSendVideo = true;
    /**
     * Counts every preview frame delivered. The count is changed only while holding m_csFrmCap,
     * and that same lock also orders camera release against buffers being handed back.
     */
    public int g_iFrmCap;
    public Object m_csFrmCap = new Object();

    public Size g_szPreferVideo = new Size(176, 144);
    public Size g_szTargetVideo = new Size(g_szPreferVideo);         //Target video size
    public Size g_szCapVideo = new Size(g_szPreferVideo);            //Video size that camera captured
    public Size g_szVideo = new Size(176, 144);                      //Video size that we sent to Kernel

    protected Camera m_Camera;
    int m_iRotationDegrees = 0;
    int m_iDetailRotationDegrees = 0;
    protected int m_iCameraId = -1;
    int m_iOrientationDegrees = 0;
    OrientationEventListener m_OrientationListener;
    /**
     * Each entry holds a camera callback buffer. StartPreview adds only two such buffers, so every
     * buffer taken from this queue must go back through addCallbackBuffer, or preview frames stop
     * arriving.
     */
    public FifoQueue m_RawVideoFifo = new FifoQueue();
    /**
     * The capture time of the last frame accepted. While the raw queue is not empty, frames
     * arriving within 20 ms of this time are dropped.
     */
    long m_lLastRawVideoTimeStamp = 0;

    /**
     * Encoded packets waiting to be sent. StartPreview sizes it to two buffers, and
     * CanSendVideoNow refuses new frames when no free buffer is left.
     */
    public FifoQueue g_EncVideoPackets = new FifoQueue();
    /**
     * Signalled each time SendEncVideo appends an encoded packet to g_EncVideoPackets.
     */
    public Event g_hSendVideoEvent = new Event();
    /**
     * Stays at -1 until StartPreview finds a supported format. TryEncSendFrame skips encoding
     * while it is negative, and SendVideo does not notify the kernel while it is negative.
     */
    public int g_iVideoFmtIndex = -1;
    public int g_nMyVideoMediaType = 0;    //Video media type: 0:unknown, 3:default, 17:O264, 18:Fujitsu H264
    public int g_iVideoQuality = 1;
    public EncRate g_pEncRate = new EncRate();

    public boolean m_bStopSend;
    /**
     * The check runs only on API levels above 8, where camera ids exist. If only one facing is
     * reported, both static front flags are forced to that facing. If neither is reported, the
     * flags keep their earlier values.
     */
    public CaptureVideoThread()
    {
        if (Build.VERSION.SDK_INT > 8)
        {
            boolean[] bFrontBack = new boolean[2];
              
            JNCamera.FrontBackCameraSupported(bFrontBack);
            m_bHasFrontBackCameras = bFrontBack[0] && bFrontBack[1];
            if (!m_bHasFrontBackCameras)
            {
                if (bFrontBack[0])
                {
                    m_bFrontCameraDetail = m_bFrontCamera = true;
                }
                else if (bFrontBack[1])
                {
                    m_bFrontCameraDetail = m_bFrontCamera = false;
                }
            }
        }
    }

    /**
     * Binds the controls to a layout and returns true on success. A null layout clears m_SelfView.
     * The method returns false early when the self view has no surface holder, and in that case
     * m_SelfView keeps its previous value. Each listener is created once and reused for every
     * later layout.
     */
    public boolean SetLayout(ViewGroup Layout)
    {
        boolean bRet = false;
        
        m_Layout = Layout;
        if (Layout == null)
        {
            m_SelfView = null;
            bRet = true;
        }
        else
        {
            JNLog.DEBUG_LOG(Log.VERBOSE, "CaptureVideoThread::SetLayout()");
            if (Layout instanceof JNResizeLayout)
            {
                ((JNResizeLayout)Layout).m_AttachedToWindowListener = this;
                // Registering as listener lets the layout report a later attach. Calling
                // UpdateChildLayout now applies the same visibility rules straight away.
                UpdateChildLayout((JNResizeLayout)Layout, JoinNet.m_JoinNet.IsInMainFrame(Layout));
            }
            
            JNSelfView SelfView = (JNSelfView)Layout.findViewById(R.id.SelfView);
            if (SelfView != null)
            {
                SelfView.m_Layout = Layout;
                // The new self view inherits the previous view's image type, or type 4 when there
                // was no previous view.
                SelfView.SetImageType(m_SelfView == null ? 4 : m_SelfView.m_iImageType, null);
                SurfaceHolder sh = SelfView.getHolder();
    
                if (sh == null)
                {
                    return bRet;
                }
                sh.addCallback(this);
                // PUSH_BUFFERS is the surface type the camera preview needs on older Android
                // releases. Newer releases set it themselves.
                sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                SelfView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The quality dialog opens only when the layout is in the main frame or is
                        // the expanded layout, and only when the click comes from the current self
                        // view.
                        if ((JoinNet.m_JoinNet.IsInMainFrame(m_Layout) || JNResizeLayout.m_ExpandLayout == m_Layout) && (view == m_SelfView))
                        {
                            CreateSelfviewDialog(view);
                        }
                    }
                });
            }
    
            m_SelfView = SelfView;
    
            if (JNCamera.GetNumberOfCameras() <= 0)
            {
                ViewGroup CtrlLayout = (ViewGroup)Layout.findViewById(R.id.CtrlLinearLayout);
                if (CtrlLayout != null)
                {
                    CtrlLayout.setVisibility(View.GONE);
                }
            }
    
            View SwitchCameraButton = Layout.findViewById(R.id.SwitchCamera);
            if (SwitchCameraButton != null)
            {
                if (m_bHasFrontBackCameras)
                {
                    if (m_SwitchCameraListener == null)
                    {
                        m_SwitchCameraListener = new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // Toggles the front flag for the active mode and then reopens the
                                // camera. A different camera id means a new Camera object with no
                                // display attached, so the surface is set again before the preview
                                // restarts.
                                if (m_bDetailView)
                                {
                                    m_bFrontCameraDetail = !m_bFrontCameraDetail;
                                }
                                else
                                {
                                    m_bFrontCamera = !m_bFrontCamera;
                                }
    
                                int iCameraId = m_iCameraId;
                                StartCamera(m_bDetailView);
                                if (iCameraId != m_iCameraId)
                                {
                                    SetPreviewSurface(m_SelfView.getHolder());
                                }
                                StartPreview();
                            }
                        };
                    }
                    SwitchCameraButton.setOnClickListener(m_SwitchCameraListener);
                }
                else
                {
                    SwitchCameraButton.setVisibility(View.GONE);
                }
            }
    
            View SnapshotButton = Layout.findViewById(R.id.Snapshot);
            if (SnapshotButton != null)
            {
                if (JNCamera.GetNumberOfCameras() > 0)
                {
                    if (m_SnapshotListener == null)
                    {
                        m_SnapshotListener = new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                SwitchDetailView(true);
                            }
                        };
                    }
                    SnapshotButton.setOnClickListener(m_SnapshotListener);
                    // In detail view the Shutter button takes this button's place, so it stays
                    // hidden.
                    if (m_bDetailView)
                    {
                        SnapshotButton.setVisibility(View.GONE);
                    }
                }
                else
                {
                    SnapshotButton.setVisibility(View.GONE);
                }
            }
    
            View ShutterButton = Layout.findViewById(R.id.Shutter);
            if (ShutterButton != null)
            {
                if (JNCamera.GetNumberOfCameras() > 0)
                {
                    if (m_ShutterListener == null)
                    {
                        m_ShutterListener = new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // The picture is taken and the buttons swap back to Snapshot at
                                // once. The detail view itself ends only later, in the picture
                                // callback.
                                if (m_Layout != null)
                                {
                                    View SnapshotButton = m_Layout.findViewById(R.id.Snapshot);
                                    if (SnapshotButton != null)
                                    {
                                        JNLog.DEBUG_LOG(Log.VERBOSE, "Shutter");
                                        TakePicture();
                                        view.setVisibility(View.GONE);
                                        SnapshotButton.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        };
                    }
                    ShutterButton.setOnClickListener(m_ShutterListener);
                    ShutterButton.setVisibility(m_bDetailView ? View.VISIBLE: View.GONE);
                }
                else
                {
                    ShutterButton.setVisibility(View.GONE);
                }
            }
            
            ToggleButton SendVideoButton = (ToggleButton)Layout.findViewById(R.id.SendVideo);
            if (SendVideoButton != null)
            {
                if (JNCamera.GetNumberOfCameras() > 0)
                {
                    if (m_SendVideoListener == null)
                    {
                        m_SendVideoListener = new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(CompoundButton Button, boolean bChecked)
                            {
                                // UpdateGUIStatus sets the toggle's checked state from
                                // g_bStopSendVideo, so checked means video is stopped and sending
                                // is the opposite. Audio follows the toggle only for the token
                                // owner in idle mode when the poll recording mode is 0.
                                SendVideo(!bChecked);
                                if (jnkernel.jn_info_IsTokenOwner() && jnkernel.jn_info_IsIdleMode() && (jnkernel.jn_info_PollMakeRecordingMode() == 0))
                                {
                                    if (JoinNet.m_CapAudioThread != null)
                                    {
                                        JoinNet.m_CapAudioThread.Mute(bChecked);
                                    }
                                }
                            }
                        };
                    }
                    SendVideoButton.setOnCheckedChangeListener(m_SendVideoListener);
                }
                else
                {
                    SendVideoButton.setVisibility(View.GONE);
                }
            }
            SwitchDetailView(m_bDetailView);
            // Brings the controls' visibility and enabled states in line with the newly bound
            // layout.
            UpdateGUIStatus();
            
            bRet = true;
        }
        return bRet;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        JNLog.DEBUG_LOG(Log.VERBOSE, "surfaceCreated");
        // The camera is opened only when the kernel reports work mode 0, the same condition under
        // which the camera controls are shown.
        if (jnkernel.jn_info_GetWorkMode() == 0)
        {
            StartCamera(m_bDetailView);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        JNLog.DEBUG_LOG(Log.VERBOSE, "surfaceDestroyed");
        // The camera stays open so a recreated surface can reuse it. Only the preview stops.
        StopPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        JNLog.DEBUG_LOG(Log.VERBOSE, "surfaceChanged() format=" + format + " Size=" + width + "," + height);
        // The preview is given the surface and started here rather than in surfaceCreated, which
        // only opens the camera.
        SetPreviewSurface(holder);
        StartPreview();
        // On one specific manufacturer and model, the thread blocks for 500 ms after starting the
        // preview.
        if ((Build.MANUFACTURER.compareToIgnoreCase("FUJITSU") == 0) && (Build.MODEL.compareToIgnoreCase("F-01D") == 0))
        {
            SystemClock.sleep(500);
        }
    }

    /**
     * Chooses the front flag for the requested mode and reopens the camera when the id or the mode
     * differs from the current one. If no camera is held afterwards, for example because the id
     * was -1 or opening by id failed, it falls back to the default Camera.open(). It returns true
     * only when a camera is held. Only then does it restore the mode's zoom and record the mode in
     * m_bDetailView.
     */
    public boolean StartCamera(boolean bDetailView)
    {
        boolean bRet = false;
        boolean bFrontCamera = bDetailView ? m_bFrontCameraDetail:m_bFrontCamera;
        JNLog.DEBUG_LOG(Log.VERBOSE, "Use front camera " + bFrontCamera);

        int iCameraId = GetCameraId(bFrontCamera);
        JNLog.DEBUG_LOG(Log.VERBOSE, "Use camera " + iCameraId);
        // When both the id and the mode match, the open camera is kept as it is. StopCamera sets
        // m_iCameraId to -1, which makes the next call see a difference.
        if ((iCameraId != m_iCameraId) || (bDetailView != m_bDetailView))
        {
            StopCamera();
            if ((m_Camera == null) && (iCameraId >= 0))
            {
                try
                {
                    m_Camera = JNCamera.Open(iCameraId);
                    if (m_Camera != null)
                    {
                        m_iCameraId = iCameraId;
                    }
                }
                catch (RuntimeException e)
                {
                    JNLog.ReportException(e, "CaptureVideoThread::StartCamera()");
                }
            }
        }
        try
        {
            if (m_Camera == null)
            {
                // A camera opened this way leaves m_iCameraId at -1. UpdateCameraOrientation then
                // uses its tablet/phone rules, and UpdateGUIStatus disables Snapshot on API levels
                // above 8.
                m_Camera = Camera.open();
            }
        }
        catch (RuntimeException e)
        {
            JNLog.ReportException(e, "CaptureVideoThread::StartCamera()");
        }

        JNLog.DEBUG_LOG(Log.VERBOSE, "StartCamera() try to open camera " + m_Camera);
        if (m_Camera == null)
        {
            if (m_SelfView != null)
            {
                // When no camera can be opened, the self view is switched to image type 3.
                m_SelfView.SetImageType(3, null);
            }
        }
        else
        {
            if (bDetailView)
            {
                m_fZoomCameraDetail = JNCamera.SetZoom(m_Camera, m_fZoomCameraDetail);
            }
            else
            {
                m_fZoomCamera = JNCamera.SetZoom(m_Camera, m_fZoomCamera);
            }
            m_bDetailView = bDetailView;
            bRet = true;
        }
        
        return bRet;
    }

    /**
     * Camera ids need API level 9 or higher. Below that, -1 makes StartCamera use the default
     * camera.
     */
    protected int GetCameraId(boolean bFrontCamera)
    {
        return (Build.VERSION.SDK_INT > 8) ?
            JNCamera.GetCameraId(bFrontCamera) :
            -1;
    }

    public void StopCamera()
    {
        if (m_Camera != null)
        {
            StopPreview();
            JNLog.DEBUG_LOG(Log.VERBOSE, "Release Camera");
            // Under the frame lock, so the capture thread never hands a buffer to a released camera.
            synchronized (m_csFrmCap)
            {
                m_Camera.release();
                m_Camera = null;
            }
            // Setting -1 makes the next StartCamera see a changed id and open a camera again.
            m_iCameraId = -1;
        }
    }

    /**
     * Returns null when no camera is open, or when none of the camera's preview formats appears in
     * m_iSupportedVideoFormat. Otherwise it returns the camera's whole preview size list, which is
     * not filtered by format. The format loop runs backwards so that remove(i) does not skip the
     * following entry.
     */
    protected List<Camera.Size> GetSupportedVideoSizes()
    {
        List<Camera.Size> VideoSize = null;
     
        if (m_Camera != null)
        {
            Camera.Parameters cp = m_Camera.getParameters();
            List<Integer> FormatList = cp.getSupportedPreviewFormats();
            Integer Format;
            int i, j;
            
            for (i = FormatList.size() - 1; i >= 0; i--)
            {
                Format = FormatList.get(i);
                for (j = 0; j < m_iSupportedVideoFormat.length; j++)
                {
                    // Comparing an Integer with an int unboxes the Integer, so this compares
                    // values, not object identity.
                    if (Format == m_iSupportedVideoFormat[j])
                    {
                        break;
                    }
                }
                if (j >= m_iSupportedVideoFormat.length)
                {
                    FormatList.remove(i);
                }
            }
            
            if (FormatList.size() > 0)
            {
                VideoSize = cp.getSupportedPreviewSizes();
            }
        }
        return VideoSize;
    }

    /**
     * Stops the preview before attaching the holder, so the caller must call StartPreview
     * afterwards. On an IOException the view is switched to type 3 and the camera keeps no
     * display. A negative image type is raised to 0 so the view shows the camera image again.
     */
    void SetPreviewSurface(SurfaceHolder holder)
    {
        JNLog.DEBUG_LOG(Log.VERBOSE, "SetPreviewSurface " + holder + " Cameta=" + m_Camera);
        if (m_Camera != null)
        {
            StopPreview();
            JNLog.DEBUG_LOG(Log.VERBOSE, "Preview stopped. SetPreviewSurface " + holder + " Camera=" + m_Camera);
            try
            {
                m_Camera.setPreviewDisplay(holder);
            }
            catch (IOException exception)
            {
                JNLog.ReportException(exception, "CaptureVideoThread::SetPreviewSurface()");
                if (m_SelfView != null)
                {
                    m_SelfView.SetImageType(3, null);
                }
                return;
            }
            if (m_SelfView != null)
            {
                if (m_SelfView.m_iImageType < 0)
                {
                    m_SelfView.m_iImageType = 0;
                }
                m_SelfView.SetImageType(m_SelfView.m_iImageType, null);
            }
        }
    }

    /**
     * Returns null unless the camera lists JPEG as a picture format and at least one picture size
     * stays after filtering. Sizes above 2*1024*1024 = 2,097,152 pixels are removed. For example,
     * 1920x1080 = 2,073,600 is kept, while 2048x1536 = 3,145,728 is dropped.
     */
    protected List<Camera.Size> GetSupportedPicSizes()
    {
        List<Camera.Size> PicSizeList = null;

        if (m_Camera != null)
        {
            Camera.Parameters cp = m_Camera.getParameters();
            List<Integer> FormatList = cp.getSupportedPictureFormats();
            
            boolean bSupportJpeg = false;
                
            for (int i = 0; i < FormatList.size(); i++)
            {
                if (FormatList.get(i) == ImageFormat.JPEG)
                {
                    bSupportJpeg = true;
                    break;
                }
            }
            
            if (!bSupportJpeg)
            {
                return null;
            }
            
            PicSizeList = cp.getSupportedPictureSizes();
            for (int i = PicSizeList.size() - 1; i >= 0; i--)
            {
                Camera.Size szPic = PicSizeList.get(i);
                if ((szPic.width * szPic.height) > (2*1024*1024))
                {
                    PicSizeList.remove(i);
                }
            }
            
            if (PicSizeList.size() <= 0)
            {
                PicSizeList = null;
            }
        }
        return PicSizeList;
    }
    
    /**
     * The preview restarts only when the size actually changes, so calling this again with the
     * same values has no effect.
     */
    public void SetTargetVdieoSize(int iWidth, int iHeight)
    {
        if ((g_szTargetVideo.cx != iWidth) || (g_szTargetVideo.cy != iHeight))
        {
            g_szTargetVideo.cx = iWidth;
            g_szTargetVideo.cy = iHeight;
            StartPreview();
        }
    }
    
    /**
     * Writes the chosen sizes into element 0 of each array and returns true when a pair is found.
     * The first pass looks for the largest picture size that is also a preview size. If there is
     * none, the second pass takes the largest picture size for which some preview size is at least
     * one eighth of its width and height and within 10% of its aspect ratio.
     */
    boolean PickDetailViewSize(Size[] szPicture, Size[] szPreview)
    {
        List<Camera.Size> PicSizeList = GetSupportedPicSizes();
        List<Camera.Size> VideoSize = GetSupportedVideoSizes();
        Camera.Size szVideo;
        Camera.Size szPic;
        ListIterator<Camera.Size> VideoIterator;
        ListIterator<Camera.Size> PicIterator;
        int iLargestSize = 0;
        boolean bRet = false;
        
        if ((PicSizeList == null) || (VideoSize == null) || (PicSizeList.size() <= 0) || (VideoSize.size() <= 0) )
        {
            return bRet;
        }

        // -1 marks that no size has been chosen yet.
        szPicture[0].cx = szPicture[0].cy = szPreview[0].cx = szPreview[0].cy = -1;
        for (PicIterator = PicSizeList.listIterator(); PicIterator.hasNext(); )    //Get largest size for both video and picture
        {
            szPic = PicIterator.next();
            int iSize = szPic.width * szPic.height;

            // Only picture sizes larger than the best found so far are tested, so the result does
            // not depend on the order of the list.
            if (iSize > iLargestSize)
            {
                for (VideoIterator = VideoSize.listIterator(); VideoIterator.hasNext(); )
                {
                    szVideo = VideoIterator.next();
                    if ((szVideo.width == szPic.width) && (szVideo.height == szPic.height))
                    {
                        szPicture[0].cx = szPreview[0].cx = szPic.width;
                        szPicture[0].cy = szPreview[0].cy = szPic.height;
                        iLargestSize = iSize;
                        break;
                    }
                }
            }
        }
            
        if (iLargestSize > 0)
        {
            bRet = true;
        }
        else
        {
            for (PicIterator = PicSizeList.listIterator(); PicIterator.hasNext(); )    //Get largest size for picture
            {
                szPic = PicIterator.next();
                int iSize = szPic.width * szPic.height;

                if (iSize > iLargestSize)
                {
                    float fBestRatio = (float)1.1;
                
                    for (VideoIterator = VideoSize.listIterator(); VideoIterator.hasNext(); )    //Look for video size that match aspect ratio
                    {
                        szVideo = VideoIterator.next();
                        if ((szVideo.width * 8 >= szPic.width) && (szVideo.height * 8 >= szPic.height))
                        {
                            // The ratio compares the two aspect ratios and is folded to 1 or more.
                            // Picture 1600x1200 with preview 640x480 gives 768000/768000 = 1.0,
                            // which is accepted. With preview 800x480 it gives 768000/960000 =
                            // 0.8, folded to 1.25, which is rejected.
                            float fRatio = (float)(szPic.width * szVideo.height) / (szPic.height * szVideo.width);
                            if (fRatio < 1)
                            {
                                fRatio = 1/fRatio;
                            }
                            if (fRatio < fBestRatio)    //Accept 10% difference in the aspect ratio
                            {
                                szPicture[0].cx = szPic.width;
                                szPicture[0].cy = szPic.height;
                                szPreview[0].cx =szVideo.width;
                                szPreview[0].cy =szVideo.height;
                                iLargestSize = iSize;
                                break;
                            }
                        }
                    }
                }
            }
            
            if (iLargestSize > 0)
            {
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * Always stops the current preview first, so a false return leaves the preview stopped and
     * m_bCameraPreview false. Detail view sets picture and preview sizes for still capture. Video
     * view picks the capture size and format, sets up the encoder and output buffers, and turns on
     * buffered callbacks. Both paths then choose a focus mode. Exceptions are reported and give
     * false.
     */
    protected boolean StartPreview()
    {
        StopPreview();
        if (m_Camera == null)
        {
            return false;
        }

        try
        {
            Camera.Parameters cp = m_Camera.getParameters();

            UpdateCameraOrientation();
            if (m_bDetailView)
            {
                Size szPicture[] = {new Size()};
                Size szPreview[] = {new Size()};
                
                if (!PickDetailViewSize(szPicture, szPreview))
                {
                    return false;
                }
                
                // g_szCapVideo is given the chosen preview size, so code reading it sees the
                // detail preview size until the next video-mode start.
                g_szCapVideo = szPreview[0];
                cp.setPreviewSize(szPreview[0].cx, szPreview[0].cy);
                cp.setPreviewFrameRate(30);
                cp.setPictureFormat(ImageFormat.JPEG);
                cp.setJpegQuality(70);
                cp.setPictureSize(szPicture[0].cx, szPicture[0].cy);
                m_Camera.setParameters(cp);
                // Zoom is set to 1 only after the new parameters have been applied.
                JNCamera.SetZoom(m_Camera, 1);
            }
            else
            {
                int i, j;
                // Asking for 4096x4096 gets the largest size the current encoder type accepts,
                // which caps the capture size.
                Size szMaxEnc = EncRate.GetEncVideoSize(g_nMyVideoMediaType, new Size(4096, 4096));
                g_szCapVideo = GetCapVideoSize(szMaxEnc);
                if ((g_szCapVideo.cx <= 0) || (g_szCapVideo.cy <= 0))
                {
                    return false;
                }
                    
                // Reset before the search so a camera with no listed format leaves it at -1 and
                // makes the method return false.
                g_iVideoFmtIndex = -1;
                List<Integer> FormatList = cp.getSupportedPreviewFormats();
                for (i = 0; i < m_iSupportedVideoFormat.length; i++)
                {
                    for (j = 0; j < FormatList.size(); j++)
                    {
                        if (m_iSupportedVideoFormat[i] == FormatList.get(j))
                        {
                            g_iVideoFmtIndex = i;
                            cp.setPreviewFormat(m_iSupportedVideoFormat[i]);
                            i = m_iSupportedVideoFormat.length;    //Exit outer loop
                            break;
                        }
                    }
                }
                if (g_iVideoFmtIndex < 0)
                {
                    return false;
                }

                cp.setPreviewSize(g_szCapVideo.cx, g_szCapVideo.cy);
                cp.setPreviewFrameRate(30);
                m_Camera.setParameters(cp);
                // Passing the current media type with the new capture size updates g_szVideo. The
                // following buffer sizes depend on it.
                SelectEncoderType(g_nMyVideoMediaType, g_szCapVideo);
                // The frame size for 4:2:0 at g_szVideo. At 176x144 this is 176*144*3/2 = 38016
                // bytes, so each packet buffer gets 38016*3/4 = 28512 bytes.
                int iVideoSize = (g_szVideo.cx * g_szVideo.cy * 3) / 2;
                if (!g_EncVideoPackets.SetFifo(2, (iVideoSize * 3) / 4))    //2 video packets
                {
                    return false;
                }

                int iBitCount = ImageFormat.getBitsPerPixel(m_iSupportedVideoFormat[g_iVideoFmtIndex]);
                int iCapVideoSize;

                // YV12 pads each row of every plane to a multiple of 16 bytes, so its size cannot
                // come from bits per pixel alone. At 176x144 the Y stride is 176 and the chroma
                // stride is (88+15)&~15 = 96, giving 176*144 + 96*144 = 39168 bytes. NV21 uses the
                // default branch: 176*144*12/8 = 38016.
                switch (m_iSupportedVideoFormat[g_iVideoFmtIndex])
                {
                case YV12:
                    iCapVideoSize = ((g_szCapVideo.cx + 15) & ~15) * g_szCapVideo.cy +
                                  (((g_szCapVideo.cx / 2 + 15) & ~15) * g_szCapVideo.cy);
                    break;
                default:
                    iCapVideoSize = (g_szCapVideo.cx * g_szCapVideo.cy * iBitCount) / 8;
                }
    
                // Only two buffers circulate. With setPreviewCallbackWithBuffer the camera
                // delivers a frame only when one of them is free.
                for (i = 0; i < 2; i++)
                {
                    m_Camera.addCallbackBuffer(new byte[iCapVideoSize]);
                }
                m_Camera.setPreviewCallbackWithBuffer(this);
                                
                m_SelfView.SetImageSize(g_szVideo.cx, g_szVideo.cy);
            }
            m_Camera.startPreview();
            m_bCameraPreview = true;

            //Set the first focus mode the camera accepts

            cp = m_Camera.getParameters();

            final String strFocusModes[] = {
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                Camera.Parameters.FOCUS_MODE_EDOF,
                Camera.Parameters.FOCUS_MODE_AUTO,
            };
            // setParameters throws for a mode the camera rejects. The exception is caught and the
            // next mode is tried. If every mode fails, the camera keeps its current focus mode.
            for (int i = 0; i < strFocusModes.length; i++)
            {
                try
                {
                    cp.setFocusMode(strFocusModes[i]);
                    m_Camera.setParameters(cp);
                    break;
                }
                catch (Exception e)
                {
                    continue;
                }
            }
            // The mode is read back from the camera instead of trusting the loop, because the
            // camera's accepted value decides whether AutoFocusManager runs.
            String strFocusMode = m_Camera.getParameters().getFocusMode();
            if ((strFocusMode != null) && (strFocusMode.compareTo(Camera.Parameters.FOCUS_MODE_AUTO) == 0))
            {
                if (m_AutoFocusManager == null)
                {
                    m_AutoFocusManager = new AutoFocusManager();
                }

                if (m_AutoFocusManager != null)
                {
                    m_AutoFocusManager.AutoFocus(true);
                }
            }
            else if (m_AutoFocusManager != null)
            {
                m_AutoFocusManager.AutoFocus(false);
            }
            m_SelfView.SetImageType(0, null);
            return true;
        }
        catch (Exception e)
        {
            JNLog.ReportException(e, "CaptureVideoThread::StartPreview()");
        }
        return false;
    }
    
    /**
     * Stops focusing and clears m_bCameraPreview before stopping the camera, so frames still
     * arriving are handed back to the camera instead of queued.
     */
    protected void StopPreview()
    {
        if (m_AutoFocusManager != null)
        {
            m_AutoFocusManager.AutoFocus(false);
        }
        m_bCameraPreview = false;
        if (m_Camera != null)
        {
            m_Camera.setPreviewCallback(null);
            JNLog.DEBUG_LOG(Log.VERBOSE, "Camera stopPreView()");
            m_Camera.stopPreview();
        }
    }

    /**
     * Returns the preferred size, clipped to the encoder maximum, when the camera lists it
     * exactly. It returns 0x0 when there is no size list, which makes StartPreview fail. Otherwise
     * it scores every size within the encoder maximum and returns the lowest score.
     */
    Size GetCapVideoSize(Size szMaxEnc)
    {
        Size szCap;
        List<Camera.Size> VideoSize = GetSupportedVideoSizes();
        Camera.Size szVideo;

        if ((VideoSize == null) || (VideoSize.size() <= 0))
        {
            return new Size(0, 0);
        }

        Size szPreferVideo = new Size(
            Math.min(g_szPreferVideo.cx, szMaxEnc.cx),
            Math.min(g_szPreferVideo.cy, szMaxEnc.cy));
        for (int i = 0; i < VideoSize.size(); i++)
        {
            szVideo = VideoSize.get(i);
            if ((szVideo.width == szPreferVideo.cx) && (szVideo.height == szPreferVideo.cy))
            {
                return new Size(szVideo.width, szVideo.height);
            }
        }

        szCap = new Size(0, 0);
        Size szMax = EncRate.GetEncVideoSize(g_nMyVideoMediaType, new Size(4096, 4096));
        float fMinRatio = 10000;
        int iTargetVideoLen = szPreferVideo.cx * szPreferVideo.cy;
        for (int i = 0; i < VideoSize.size(); i++)
        {
            szVideo = VideoSize.get(i);
            if ((szVideo.width > szMax.cx) || (szVideo.height > szMax.cy))
            {
                continue;
            }
            float fARatio = (float)(szPreferVideo.cx * szVideo.height) / (szPreferVideo.cy * szVideo.width);
            
            int iVideoLen = szVideo.width * szVideo.height;
            // The score is the squared aspect factor times the pixel-count ratio, folded to 1 or
            // more. With a preferred size of 176x144: 160x120 scores 0.8403*1.32 = 1.109, 320x240
            // scores 0.8403*3.03 = 2.546, and 352x288 scores 1*4 = 4, so 160x120 is chosen.
            float fRatio = fARatio * fARatio *
                ((iVideoLen >= iTargetVideoLen) ? 
                    ((float)iVideoLen / (float)iTargetVideoLen) :
                    ((float)iTargetVideoLen / (float)iVideoLen));
            if (fRatio >= fMinRatio)
            {
                continue;
            }
            fMinRatio = fRatio;
            szCap.cx = szVideo.width;
            szCap.cy = szVideo.height;
        }
       return szCap;
    }

    /**
     * Sets the preview's display orientation and records the rotation the encoder must apply, one
     * value for each mode. A negative display orientation leaves everything unchanged. The first
     * successful call also starts an orientation listener, which lives for the rest of the
     * object's life.
     */
    public void UpdateCameraOrientation()
    {
        if (m_Camera != null)
        {
            int degrees = JNUtil.GetDispOrientation();
            int iRotationDegrees;
    
            if (degrees >= 0)
            {
                m_iOrientationDegrees = degrees;
                if (m_iCameraId >= 0)
                {
                    int[] iOrientation = new int[1];
                    int iFacing = JNCamera.GetCameraFacing(m_iCameraId, iOrientation);
                                
                    // A front camera's preview is mirrored, so the display angle is (sensor +
                    // display) folded to (360 - x) % 360. The encoding rotation then swaps 90 and
                    // 270. For example, sensor 270 and display 0 give display 90 and rotation 270.
                    if (iFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    {
                        int d = degrees;
                        degrees = (iOrientation[0] + d) % 360;
                        degrees = (360 - degrees) % 360;
                        
                        iRotationDegrees = degrees;
                        if ((iRotationDegrees == 90) || (iRotationDegrees == 270))
                        {
                            iRotationDegrees = (iRotationDegrees + 180) % 360;
                        }
                    }
                    else
                    {
                        // A back camera uses (sensor - display) for both values. For example,
                        // sensor 90 and display 0 give 90.
                        degrees = (iOrientation[0] - degrees + 360) % 360;
                        iRotationDegrees = degrees;
                    }
                }
                else
                {
	                // With no known camera id, tablets use the inverse of the display angle, and
	                // phones assume a sensor at 90, so a display of 0 gives 90.
	                if (JoinNet.g_bTablet)
	                {
	                    degrees = (360 - degrees) % 360;
	                    iRotationDegrees = degrees;
	                }
	                else
	                {
	                    degrees = (90 - degrees + 360) % 360;
	                    iRotationDegrees = degrees;
	                }
                }
                try
                {
                    m_Camera.setDisplayOrientation(degrees);
                }
                catch (Exception e)
                {
                    JNLog.ReportException(e, "CaptureVideoThread::UpdateCameraOrientation()");
                }
                if (m_bDetailView)
                {
                    m_iDetailRotationDegrees = iRotationDegrees;
                }
                else
                {
                    m_iRotationDegrees = iRotationDegrees;
                }
                if (m_OrientationListener == null)
                {
                    Context AppContext = JoinNet.m_JoinNet;
                    m_OrientationListener = new OrientationEventListener(AppContext)
                    {
                        public void onOrientationChanged(int orientation)
                        {
                            int degrees = JNUtil.GetDispOrientation();
                            // Only a turn of exactly 180 degrees, for example from 90 to 270,
                            // restarts the preview. Other changes are handled elsewhere or not at
                            // all.
                            if ((degrees >= 0) && (degrees != m_iOrientationDegrees) && (Math.abs(degrees - m_iOrientationDegrees) == 180))
                            {
                                StopPreview();
                                StartPreview();
                            }
                        }
                    };
                    m_OrientationListener.enable();
                }
            }
        }
    }
    
    /**
     * Runs on the camera's callback thread. Every frame is counted, but a frame is queued only
     * while previewing in video mode when CanSendVideoNow holds, and only if the queue is empty or
     * at least 20 ms have passed since the last frame was accepted. Any frame not kept must go
     * back to the camera right away, or the two-buffer cycle stalls.
     */
    public void onPreviewFrame(byte[] Data, Camera camera)
    {
        long lTime = SystemClock.elapsedRealtime();
        
        synchronized(m_csFrmCap)
        {
            g_iFrmCap++;
        }
        if (m_bCameraPreview && !m_bDetailView &&
            CanSendVideoNow())
        {
            if ((m_RawVideoFifo.size() <= 0) ||        //Queue empty
                (lTime - m_lLastRawVideoTimeStamp > 20))
            {
                int iBitCount = ImageFormat.getBitsPerPixel(m_iSupportedVideoFormat[g_iVideoFmtIndex]);
                int iCapVideoSize = (g_szCapVideo.cx * g_szCapVideo.cy * iBitCount) / 8;
                Bundle bundle = new Bundle();
                
                // The format, rotation and size are stored with the frame, so a preview restart or
                // rotation change afterwards does not alter how an already-queued frame is
                // encoded.
                bundle.putInt("Video Format", g_iVideoFmtIndex);
                bundle.putInt("Rotation", m_iRotationDegrees);
                bundle.putBoolean("Reverse", false);
                bundle.putInt("Video Width", g_szCapVideo.cx);
                bundle.putInt("Video Height", g_szCapVideo.cy);

                for (int dwParam = m_iRotationDegrees; dwParam < 0; dwParam += 360);
                if (m_RawVideoFifo.AppendBuffer(Data, iCapVideoSize, lTime - 40, bundle))    //Put the most recently data at the end of the queue. Use time stamp of One frame ago
                {
                    m_lLastRawVideoTimeStamp = lTime;
                }
                else
                {
                    camera.addCallbackBuffer(Data);
                }
            }
            else
            {
                camera.addCallbackBuffer(Data);
            }
        }
        else
        {
            camera.addCallbackBuffer(Data);
        }
    }

    /**
     * Loops every 10 ms until m_Run leaves RUNNING. When the playback side is behind, raw frames
     * are thinned out. Pending encoded output goes first, then at most one raw frame is encoded
     * per pass. Every buffer removed from the raw queue goes back to the camera whether or not it
     * was encoded.
     */
    public void run()
    {
        setUncaughtExceptionHandler(JNLog.m_UncaughtExceptionHandler);
        setName("Video Capture");
        JNLog.DEBUG_LOG(0, "Video Capture ThreadId " + JNNative.GetCurrentThreadId() + " " + getId());
        Log.d("JoinNet", "Video capture thread started");
        
        // Minimum priority makes capture and encoding yield to other threads in the process.
        setPriority(Thread.MIN_PRIORITY);
        g_iVideoQuality = JNPreference.GetProfileInt("Settings_Video_Quality", 1);
        while (m_Run == RUN_STATUS.RUNNING)
        {
            SystemClock.sleep(10);
            if (m_Run != RUN_STATUS.RUNNING)
            {
                break;
            }
            
            if (JoinNet.m_PlayVideoThread != null)
            {
                int iVdoFrmCount = JoinNet.m_PlayVideoThread.g_VideoRecvQueue.size();    //Number of Video frame pending to be played
                // More than one frame waiting to play makes the loop drop all but the newest raw
                // frame. It then sleeps min((n-1)*20, 60) ms before dropping again. For example, 3
                // pending frames give 40 ms, and 5 or more give the 60 ms cap.
                if (iVdoFrmCount > 1)
                {
                    //Release raw video frames in the queue        
                    while (m_RawVideoFifo.size() > 1)
                    {
                        FifoQueue.BufStruct BufS = m_RawVideoFifo.RemoveHeadData();
                        synchronized (m_csFrmCap)
                        {
                            if ((BufS != null) && (m_Camera != null))
                            {
                                m_Camera.addCallbackBuffer(BufS.m_pData);
                            }
                        }
                    }
                    SystemClock.sleep(Math.min((iVdoFrmCount - 1) * 20, 60));
                    if (m_Run != RUN_STATUS.RUNNING)
                    {
                        break;
                    }
                    
                    //Release raw video frames in the queue        
                    while (m_RawVideoFifo.size() > 1)
                    {
                        FifoQueue.BufStruct BufS = m_RawVideoFifo.RemoveHeadData();
                        synchronized (m_csFrmCap)
                        {
                            if ((BufS != null) && (m_Camera != null))
                            {
                                m_Camera.addCallbackBuffer(BufS.m_pData);
                            }
                        }
                    }
                }
            }
            
            DequeSendEncFrame();    //Send accumlated data first

            FifoQueue.BufStruct BufS = m_RawVideoFifo.RemoveHeadData();
            if (BufS != null)
            {
                VideoCallbackProc(BufS);
                // The buffer is returned even when VideoCallbackProc chose not to encode.
                synchronized (m_csFrmCap)
                {
                    if (m_Camera != null)
                    {
                        m_Camera.addCallbackBuffer(BufS.m_pData);
                    }
                }
            }
        }
        // The status is set to STOPPED only after the loop has ended.
        m_Run = RUN_STATUS.STOPPED;
        Log.d("JoinNet", "Exiting video capture thread");
        
    }

    /**
     * Every condition must hold. The last one needs a free encoded-packet buffer, so a full output
     * queue makes onPreviewFrame drop frames rather than let them pile up.
     */
    boolean CanSendVideoNow()
    {
        return  !JoinNet.g_bQuitProgram &&
                !jnkernel.jn_info_IsQuitSession() &&
                !g_bStopSendVideo &&
                !jnkernel.jn_info_AmIWebCastingNormalUser() &&
                MultipleQuestioners.IsSender(-1) &&
                !jnkernel.jn_info_IsSlideSending() &&
                g_EncVideoPackets.IsFreeBufAvail();
    }

    protected boolean VideoCallbackProc(FifoQueue.BufStruct BufS)
    {
        boolean bRet = false;
        
        if (CanSendVideoNow())
        {
            TryEncSendFrame(BufS);
            bRet = true;
        }
        return bRet;
    }
    
    /**
     * EncRate.FrameSkip returns a negative layer for frames that should be skipped, and for other
     * frames the layer to encode at. Format, rotation and size come from the frame's bundle, not
     * the current fields. The method returns the payload bytes queued, or 0.
     */
    protected int TryEncSendFrame(FifoQueue.BufStruct BufS)
    {
        int iRet = 0;
        
        try
        {
            if ((g_pEncRate != null) && (g_iVideoFmtIndex >= 0))
            {
                int iID = 0;
                long lCurTime = SystemClock.elapsedRealtime();
                int iLayer = g_pEncRate.FrameSkip(lCurTime, iID);
                
                if (iLayer >= 0)
                {
                    int iVideoFmtIndex = BufS.m_bundle.getInt("Video Format");
                    int iRotation = BufS.m_bundle.getInt("Rotation");
                    boolean bReverse = BufS.m_bundle.getBoolean("Reverse");
                    int iVideoWidth = BufS.m_bundle.getInt("Video Width");
                    int iVideoHeight = BufS.m_bundle.getInt("Video Height");
                    
                    iRet = EncSendFrame(BufS.m_pData, iVideoWidth, iVideoHeight, iRotation,
                        bReverse, m_iSupportedVideoFormat[iVideoFmtIndex], BufS.m_dwTimeStamp, iLayer);
                }
            }
        }
        catch (Exception e)
        {
            JNLog.ReportException(e, "CaptureVideoThread::TryEncSendFrame()");
        }
        return iRet;
    }
    
    /**
     * Reads the codec preference from the downloaded session file, or uses auto when there is
     * none. High quality picks the jn H.264 media type when either H.264 encoder is available, and
     * otherwise falls through to auto. Auto picks H.263 up to 720*576 = 414,720 pixels and
     * otherwise falls through to 3GPP H.264. If the kernel does not list the chosen codec, a fixed
     * order is tried instead. It returns 0 when nothing matches.
     */
    int GetPreferVideoMediaType(Size szVideo)
    {
        final int kjnj_prevideo_auto = 0;
        final int kjnj_prevideo_highquality = 2;
        final int khd_video_mediatype = 0x12;
        final int kO264_video_mediatype = 0x11;
        final int kMS264_video_mediatype = 0x10;
        final int kh263_video_mediatype = 0x3;
        final int kagent_video_h264_jn = 0xd8;
        final int kagent_video_h264_3gpp = 0xc8;
        final int kagent_video_h263 = 0x82;
        final int kUnknownVideoMediaType = 0;
        
        int nPreferVideoCodec;
        int nPreferVideo;
        int nPreferVideoMedia;
        
        if (JNJDownloader.m_strJnjFilePath != null)
        {
            nPreferVideo = JNPreference.GetProfileInt("advanced", "Video codec", kjnj_prevideo_auto, 
                JNJDownloader.m_strJnjFilePath);
        }
        else
        {
            nPreferVideo = kjnj_prevideo_auto;
        }
    
        switch (nPreferVideo)
        {
        case kjnj_prevideo_highquality:
            
            if (JNMediaCodecH264Enc.IsAvailable() || O264EncNative.IsAvailable())
            {
                nPreferVideoCodec = kagent_video_h264_jn;
                nPreferVideoMedia = khd_video_mediatype;
                break;
            }
            
            //Fall thru to next statement
            
        case kjnj_prevideo_auto:
            
            if (szVideo.cx * szVideo.cy <= 720 * 576)    //Up to 720x576
            {
                nPreferVideoCodec = kagent_video_h263;
                nPreferVideoMedia = kh263_video_mediatype;
                break;
            }
            
            //Fall thru to next statement
            
        default:
            
            nPreferVideoCodec = kagent_video_h264_3gpp;
            
            if (JNMediaCodecH264Enc.IsAvailable() || O264EncNative.IsAvailable())
            {
                nPreferVideoMedia = kO264_video_mediatype;
            }
            else
            {
                nPreferVideoMedia = kMS264_video_mediatype;
            }
            break;
        }
        
        final int iSupportedCodec[] = new int[1];
        final int iCodecType[] = new int[32];
        
        // The kernel fills in the number of codecs it supports and their types. The list is
        // checked only up to that count.
        jnkernel.jn_info_av_preference(false, iSupportedCodec, iCodecType);
        for (int i = 0; i < iSupportedCodec[0]; i++)
        {
            if (nPreferVideoCodec == iCodecType[i])
            {
                return nPreferVideoMedia;
            }
        }
        final int[] SupportedCodec = {
            kagent_video_h263,        //0x82
            kagent_video_h264_3gpp,   //0xc8
            kagent_video_h264_jn,     //0xd8
        };

        for (int i = 0; i < SupportedCodec.length; i++)
        {
            for (int j = 0; j < iSupportedCodec[0]; j++)
            {
                if (SupportedCodec[i] == iCodecType[j])
                {
                    switch (SupportedCodec[i])
                    {
                    case kagent_video_h263:    //0x82
                        // H.263 counts only up to 720x576. A 1280x720 source, at 921,600 pixels,
                        // moves on to the next supported codec.
                        if (szVideo.cx * szVideo.cy <= 720 * 576)    //Up to 720x576
                        {
                            return kh263_video_mediatype;
                        }
                        break;
                        
                    case kagent_video_h264_3gpp:   //0xc8
                        return kO264_video_mediatype;
                        
                    case kagent_video_h264_jn:
                        return khd_video_mediatype;
        
                    default:
                        break;
                    }
                }
            }
        }
        return kUnknownVideoMediaType;
    }


    /**
     * Picks a media type for the capture size, asks EncRate for the matching encode size, sets up
     * the encoder with it, and returns that size.
     */
    public Size SetVideoEncoder(Size szVideo)
    {
        int nPreferVideoMedia = GetPreferVideoMediaType(szVideo);
        Size szTargetVideo = EncRate.GetEncVideoSize(nPreferVideoMedia, szVideo);
        
        SelectEncoderType(nPreferVideoMedia, szTargetVideo);
        return szTargetVideo;
    }
    
    /**
     * Maps the requested type onto the three the encoder handles: 3 stays 3, 16 and 17 become 17,
     * 18 and 19 become 18, and anything else becomes 0. The encoder is reconfigured only when the
     * type or the rotated size changes. If SetEncoder fails, g_nMyVideoMediaType and g_szVideo
     * keep their old values and the method returns false.
     */
    public boolean SelectEncoderType(int nMediaType, Size szCapVideo)
    {
        boolean bRet = false;
        
        try
        {
            int nNewMediaType = 0;
            
            EncRate.GetEncVideoSize(nMediaType, szCapVideo);
            switch (nMediaType)
            {
            default:
            case 0:
                break;
                
            case 3:
                nNewMediaType = 3;
                JNLog.DEBUG_LOG(0, "Use dflt video media");
                break;
    
            case 16:
            case 17:
                nNewMediaType = 17;
                JNLog.DEBUG_LOG(0, "Use O264 baseline video media");
                break;
    
            case 18:
            case 19:
                nNewMediaType = 18;
                JNLog.DEBUG_LOG(0, "Use Fujitsu H264 baseline video media");
                break;
            }
            final Size szVideo = EncRate.GetEncVideoSize(nNewMediaType, szCapVideo);
            
            // A 90 or 270 degree rotation sends portrait frames, so the width and height are
            // swapped. For example, 176x144 becomes 144x176.
            if ((m_iRotationDegrees == 90) || (m_iRotationDegrees == 270))
            {
                int iCy = szVideo.cx;
                
                szVideo.cx = szVideo.cy;
                szVideo.cy = iCy;
            }
            if ((nNewMediaType != g_nMyVideoMediaType) ||
                (szVideo.cx != g_szVideo.cx) || (szVideo.cy != g_szVideo.cy))
            {
                if (g_pEncRate == null)
                {
                    g_pEncRate = new EncRate();
                    if (g_pEncRate == null)
                    {
                        return bRet;
                    }
                }

                if (g_pEncRate.SetEncoder(nNewMediaType, szVideo))
                {
                    g_nMyVideoMediaType = nNewMediaType;
                }
                else
                {
                    if (nNewMediaType == 19)
                    {
                        if (g_pEncRate.SetEncoder(18, szVideo))
                        {
                            g_nMyVideoMediaType = 18;
                        }
                        else
                        {
                            return bRet;
                        }
                    }
                    else
                    {
                        return bRet;
                    }
                }
                
                // g_szVideo changes only after the encoder has accepted the new settings, so it
                // always matches what the encoder produces.
                g_szVideo.cx = szVideo.cx;
                g_szVideo.cy = szVideo.cy;
                g_pEncRate.UpdateBitRate();
            }
            bRet = true;
        }
        catch (Exception e)
        {
            JNLog.ReportException(e, "CaptureVideoThread::SelectEncoderType()");
        }
        return bRet;
    }
    
    /**
     * Takes a free packet buffer and encodes after the kernel header, whose length is iVideoOfst.
     * An empty result or a zero encoder type returns the buffer to the free pool. The method
     * returns the payload size that was queued.
     */
    protected int EncSendFrame(byte[] pYUV, int iCapWidth, int iCapHeight, int iRotationDegrees, boolean bReverse,
        int iImageFormat, long dwTimeStamp, int iLayer)
    {
        int iRet = 0;
        
        try
        {
            int iVideoOfst = jnkernel.jn_info_GetPacketHeaderSize();
            int iEncoderType[] = new int[1];
    
            FifoQueue.BufStruct Buf = g_EncVideoPackets.GetBuffer(-1);
            if ((Buf == null) || (Buf.m_pData == null))
            {
                return iRet;
            }

            int iSize = g_pEncRate.EncodeFrame(pYUV, iCapWidth, iCapHeight, iRotationDegrees, bReverse,
                iImageFormat, Buf.m_pData, iVideoOfst, iEncoderType, iLayer);
            if ((iSize <= 0) || (iEncoderType[0] == 0))
            {
                g_EncVideoPackets.Return(Buf);
                return iRet;
            }
            iRet = SendEncVideo(Buf, iVideoOfst, iSize, dwTimeStamp, iEncoderType[0]);
        }
        catch (Exception e)
        {
            JNLog.ReportException(e, "CaptureVideoThread::EncSendFrame()");
        }
        return iRet;
    }

    /**
     * Drains frames the encoder is still holding, one free buffer at a time, and stops at the
     * first empty result. Each frame is stamped with the current time because it has no capture
     * time left, and the total payload bytes are returned.
     */
    public int DequeSendEncFrame()
    {
        int iRet = 0;
        int iVideoOfst = jnkernel.jn_info_GetPacketHeaderSize();

        while (g_EncVideoPackets.IsFreeBufAvail())
        {
            FifoQueue.BufStruct Buf = g_EncVideoPackets.GetBuffer(-1);
            if ((Buf == null) || (Buf.m_pData == null))
            {
                break;
            }
            int iEncoderType[] = new int[1];
            
            int iSize = g_pEncRate.DequeueFrame(Buf.m_pData, iVideoOfst, iEncoderType);
            if ((iSize <= 0) || (iEncoderType[0] == 0))
            {
                g_EncVideoPackets.Return(Buf);
                break;
            }
            iRet += SendEncVideo(Buf, iVideoOfst, iSize, SystemClock.elapsedRealtime(), iEncoderType[0]);
        }
        return iRet;
    }
    
    /**
     * The rate is clamped to 2 to 15 before it is applied. For example, 30 becomes 15 and 0
     * becomes 2.
     */
    public void SetFrameRate(int iFrameRate)
    {
        if (iFrameRate < 2)
        {
            iFrameRate = 2;
        }
        else if (iFrameRate > 15)
        {
            iFrameRate = 15;
        }
        Camera.Parameters cp = m_Camera.getParameters();
        cp.setPreviewFrameRate(iFrameRate);
        m_Camera.setParameters(cp);
    }
    
    /**
     * The seek bar runs from 0 to 6 and maps to quality 1 to 7. OK saves the preference and
     * updates the encoder only when the value changed. Cancel leaves everything as it was.
     */
    protected void CreateSelfviewDialog(View view)
    {
        DialogInterface.OnClickListener PositiveListener = new 
            DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    SeekBar sb = (SeekBar)((Dialog)dialog).findViewById(R.id.video_quality);
                    if (sb != null)
                    {
                        int iQuality = sb.getProgress() + 1;

                        if (iQuality != g_iVideoQuality)
                        {
                            g_iVideoQuality = iQuality;
                            JNPreference.WriteProfileInt("Settings_Video_Quality", iQuality);
                            if (g_pEncRate != null)
                            {
                                g_pEncRate.SetVideoQuality(g_iVideoQuality);
                            }
                        }
                    }
                }
            };
        
        AlertDialog AlertDlg = JNUtil.CreateDialog(view.getContext(),
            R.layout.selfview_dialog,
            android.R.string.ok, PositiveListener,
            0, null,
            android.R.string.cancel, null);
        InitSelfviewDialog(AlertDlg);
    }

    /**
     * Sets the seek bar to the current quality. The Fast and Better buttons move it one step at a
     * time, and the seek bar itself clamps the result to 0 to 6.
     */
    public void InitSelfviewDialog(Dialog dialog)
    {
        SeekBar sb = (SeekBar)dialog.findViewById(R.id.video_quality);
        if (sb != null)
        {
            sb.setMax(6);
            sb.setProgress(g_iVideoQuality - 1);
        }
        
        View.OnClickListener FastBetterVideoListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                View RootView = view.getRootView();
                
                if (RootView != null)
                {
                    SeekBar sb = (SeekBar)RootView.findViewById(R.id.video_quality);
                    if (sb != null)
                    {
                        int iPos = sb.getProgress();
                        
                        if (view.getId() == R.id.FastVideo)
                        {
                            iPos--;
                        }
                        else if (view.getId() == R.id.BetterQuality)
                        {
                            iPos++;
                        }
                        sb.setProgress(iPos);
                    }
                }
            }
        };

        View FastVideoButton = dialog.findViewById(R.id.FastVideo);
        if (FastVideoButton != null)
        {
            FastVideoButton.setOnClickListener(FastBetterVideoListener);
        }
        
        View BetterQualityButton = dialog.findViewById(R.id.BetterQuality);
        if (BetterQualityButton != null)
        {
            BetterQualityButton.setOnClickListener(FastBetterVideoListener);
        }
    }
    
    public void SendVideo(boolean bSend)
    {
        if (g_bStopSendVideo == bSend)
        {
            if (g_iVideoFmtIndex >= 0)
            {
                jnkernel.jn_command_UpdateVideoSendingStatus(bSend);
            }
            if (g_bStopSendVideo && (g_pEncRate != null))    //Refresh with I frame
            {
                g_pEncRate.ForceIFrame();
            }
            g_bStopSendVideo = !bSend;
            if (jnkernel.jn_info_IsTokenOwner() && jnkernel.jn_info_IsIdleMode() && (JoinNet.m_PlayVideoThread != null))
            {
                if (g_bStopSendVideo)    //Send audio only
                {
                    JoinNet.m_PlayVideoThread.SetDispType(0);
                }
                else
                {
                    JoinNet.m_PlayVideoThread.ResetDispType();
                }
            }
            UpdateGUIStatus();
        }
    }
    
    /**
     * Does nothing when the mode is unchanged or no layout is bound. Entering detail view saves
     * the main view and input mode, then reopens the camera in a task posted to the self view, so
     * it runs after the current UI event. If that fails, it switches back to video. Leaving
     * restores the saved view position, then reopens and restarts the video camera.
     */
    public void SwitchDetailView(boolean bDetailView)
    {
        if ((bDetailView != m_bDetailView) && (m_Layout != null))
        {
            JNLog.DEBUG_LOG(Log.VERBOSE, "SwitchDetailView " + bDetailView);
            m_bDetailView = bDetailView;

            if (bDetailView)
            {
                m_iSwitchMainViewId = JoinNet.m_iMainViewId;
                m_iSwitchSoftInputMode = JoinNet.m_iSoftInputMode;
                JoinNet.m_JoinNet.AdjustSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    
                // TimerTask is used here only as a Runnable for View.post, which runs it on the
                // view's UI thread.
                m_SelfView.post(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        JNLog.DEBUG_LOG(Log.VERBOSE, "DetailView " + m_iCameraId);
                        
                        boolean bSuccess;
                        int iCameraId = m_iCameraId;
                        
                        bSuccess = StartCamera(true);
                        if (!bSuccess)
                        {
                            if (m_Layout != null)
                            {
                                m_Layout.findViewById(R.id.Snapshot);
                                SwitchDetailView(false);
                            }
                        }
                        else
                        {
                            if (iCameraId != m_iCameraId)
                            {
                                SetPreviewSurface(m_SelfView.getHolder());
                            }
                            StartPreview();
                            if (m_Layout != null)
                            {
                                View SnapshotButton = m_Layout.findViewById(R.id.Snapshot);
                                if (SnapshotButton != null)
                                {
                                    SnapshotButton.setVisibility(View.GONE);
                                }
                                View ShutterButton = m_Layout.findViewById(R.id.Shutter);
                                if (ShutterButton != null)
                                {
                                    ShutterButton.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                });
            }
            else
            {
                // The position is restored only when a main view was saved and it is not this
                // layout. The id is then reset so the restore happens once.
                if ((m_iSwitchMainViewId >= 0) && (m_iSwitchMainViewId != m_Layout.getId()))
                {
                    m_SelfView.SetImageType(4, null);                //No image while the view is repositioned
                    JoinNet.m_iSoftInputMode = m_iSwitchSoftInputMode;
                    JoinNet.m_JoinNet.UpdateViewPosition(m_iSwitchMainViewId);
                    m_SelfView.SetImageType(0, null);
                    m_iSwitchMainViewId = -1;
                }
                
                int iCameraId = m_iCameraId;
                
                StartCamera(false);
                if (iCameraId != m_iCameraId)
                {
                    SetPreviewSurface(m_SelfView.getHolder());
                }
                StartPreview();
            }
        }
    }
    
    /**
     * The callback is kept in a field so the autofocus callback can reach it. onPictureTaken
     * clears it.
     */
    Camera.PictureCallback m_PictureCallback;
    AutoFocusManager m_AutoFocusManager;
    /**
     * Returns true once a picture has been requested, and the result arrives later. With autofocus
     * on, the picture is taken only when focusing succeeds, and a failed focus takes no picture. A
     * new call replaces any callback still waiting.
     */
    public boolean TakePicture()
    {
        boolean bRet = false;
    
        if (m_Camera == null)
        {
            return bRet;
        }
        
        JNLog.DEBUG_LOG(Log.VERBOSE, "TakePicture");
        m_PictureCallback = new Camera.PictureCallback()
        {
            public void onPictureTaken(byte[] data, Camera camera)
            {
                JNLog.DEBUG_LOG(Log.VERBOSE, "Picture taken");
                m_PictureCallback = null;
                if (m_SelfView != null)
                {
                    // takePicture leaves the preview stopped. The restart and the return to video
                    // mode are posted to the UI thread.
                    m_SelfView.post(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            m_Camera.startPreview();
                            SwitchDetailView(false);
                        }
                    });
                }
                
                File TempFile = JNUtil.CreateTempFile("pre", "");
                if (TempFile == null)
                {
                    return;
                }
    
                try
                {
                    // With zero rotation, the camera's JPEG bytes are written unchanged. Otherwise
                    // the image is decoded, rotated and saved again as JPEG at quality 80. If
                    // createBitmap throws, the unrotated bitmap is saved.
                    if (m_iDetailRotationDegrees == 0)
                    {
                        FileOutputStream fos = new FileOutputStream(TempFile);
                        fos.write(data, 0, data.length);
                        fos.flush();
                        fos.close();
                    }
                    else
                    {
                        Matrix matrix = new Matrix();

                        matrix.postRotate(m_iDetailRotationDegrees);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        try
                        {
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                                matrix, false);
                        }
                        catch (IllegalArgumentException e)
                        {
                            Log.e("JoinNet", "Exception " + e.toString());
                        }
                        
                        if (bitmap == null)
                        {
                            return;
                        }
                        FileOutputStream out = null;
                        try
                        {
                            out = new FileOutputStream(TempFile);
                        }
                        catch (Exception e)
                        {
                            Log.e("JoinNet", "Exception " + e.toString());
                        }
                        if ((out == null) ||
                            !bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out))
                        {
                            return;
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e("JoinNet", "Exception " + e.toString());
                    return;
                }
                // The temporary file is passed to slide preview, which shows it and sends it.
                PreviewSlide.PreviewAndSendSlide(TempFile.getPath(), "jpg", true);
                JNLog.DEBUG_LOG(Log.VERBOSE, "Start preview slide");
            }
        };
        
        if ((m_AutoFocusManager != null) && m_AutoFocusManager.m_bAutoFocus)
        {
            JNLog.DEBUG_LOG(Log.VERBOSE, "AutoFocusing");
            m_Camera.autoFocus(new Camera.AutoFocusCallback()
            {
                @Override
                public void onAutoFocus(boolean bSuccess, Camera camera)
                {
                    JNLog.DEBUG_LOG(Log.VERBOSE, "AutoFocus " + bSuccess);
                    if (bSuccess)
                    {
                        m_Camera.takePicture(null, null, m_PictureCallback);
                    }
                }
            });
        }
        else
        {
            JNLog.DEBUG_LOG(Log.VERBOSE, "takePicture");
            m_Camera.takePicture(null, null, m_PictureCallback);
        }

        bRet = true;
        return bRet;
    }
    
    View.OnClickListener m_ShutterListener;
    View.OnClickListener m_SnapshotListener;
    CompoundButton.OnCheckedChangeListener m_SendVideoListener;
    View.OnClickListener m_SwitchCameraListener;
    /**
     * Controls are shown only when a camera exists, the work mode is 0, and the layout is in the
     * main frame or expanded. Snapshot is enabled for a connected sender who is not a normal
     * webcast user. On API levels above 8 it also needs a known camera id. The toggle's checked
     * state mirrors the stopped state.
     */
    public void UpdateGUIStatus()
    {
        if (m_Layout != null)
        {
            boolean bInMainFrame = JoinNet.m_JoinNet != null ?
                JoinNet.m_JoinNet.IsInMainFrame(m_Layout) :
                false;
            int iCameras = JNCamera.GetNumberOfCameras();
            
            ViewGroup CtrlLayout = (ViewGroup)m_Layout.findViewById(R.id.CtrlLinearLayout);
            if (CtrlLayout != null)
            {
                CtrlLayout.setVisibility((iCameras > 0) && 
                    (jnkernel.jn_info_GetWorkMode() == 0) && 
                    (bInMainFrame || (JNResizeLayout.m_ExpandLayout == m_Layout)) ?
                    View.VISIBLE :
                    View.GONE);
            }
    
            View SnapshotButton = m_Layout.findViewById(R.id.Snapshot);
            if (SnapshotButton != null)
            {
                if (iCameras > 0)
                {
                    boolean bEnable = JNCI.IsMCUConnected() && MultipleQuestioners.IsSender(-1) &&
                        !jnkernel.jn_info_AmIWebCastingNormalUser();
                    if (bEnable && (Build.VERSION.SDK_INT > 8))
                    {
                        bEnable = m_iCameraId >= 0;
                    }
                    SnapshotButton.setEnabled(bEnable);
                }
            }
    
            ToggleButton SendVideoButton = (ToggleButton)m_Layout.findViewById(R.id.SendVideo);
            if (SendVideoButton != null)
            {
                if (iCameras > 0)
                {
                    SendVideoButton.setChecked(CaptureVideoThread.g_bStopSendVideo);
                }
            }
        }
    }

    /**
     * Tracks how much the device moves while auto focus mode is on. The linear acceleration sensor
     * is preferred and the plain accelerometer is the fallback. m_fMAValue holds a moving average,
     * where Float.MAX_VALUE means no sample yet. m_fMaxAccel holds the largest movement seen since
     * the last reset.
     */
    class AutoFocusManager implements SensorEventListener
    {
        boolean m_bAutoFocus = false;
        SensorManager m_SensorManager;
        Sensor m_AccelMeter;
        SensorEventListener m_SensorEventListener;
        float m_fMAValue = 0;
        float m_fMaxAccel = 0;
        long m_lSensorTime;
        
        public AutoFocusManager()
        {
        }
        
        /**
         * Turning it off unregisters the sensor and cancels focusing. Turning it on starts one
         * focus pass and resets the movement statistics.
         */
        public void AutoFocus(boolean bOn)
        {
            m_bAutoFocus = bOn;
            
            if (!m_bAutoFocus)
            {
                if (m_SensorManager != null)
                {
                    m_SensorManager.unregisterListener(this);
                }
                if (m_Camera != null)
                {
                    m_Camera.cancelAutoFocus();
                }
            }
            else
            {
                // A null callback starts one focus pass whose result is not reported.
                m_Camera.autoFocus(null);
                if (m_SensorManager == null)
                {
                    m_SensorManager = (SensorManager)JoinNet.m_JoinNet.getSystemService(Context.SENSOR_SERVICE);
                    if (m_SensorManager == null)
                    {
                        return;
                    }
                }
                
                m_lSensorTime = 0;
                if (m_AccelMeter == null)
                {
                    m_AccelMeter = m_SensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
                }
                if (m_AccelMeter == null)
                {
                    m_AccelMeter = m_SensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                }
                
                if (m_AccelMeter != null)
                {
                    m_fMaxAccel = 0;
                    m_fMAValue = Float.MAX_VALUE;
                    m_SensorManager.registerListener(this, m_AccelMeter, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
        }
        
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }
    
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            int iSensorType = event.sensor.getType();
            
            if ((iSensorType == Sensor.TYPE_ACCELEROMETER) || (iSensorType == Sensor.TYPE_LINEAR_ACCELERATION))
            {
                double dValue = Math.sqrt(
                    event.values[0] * event.values[0] +
                    event.values[1] * event.values[1] +
                    event.values[2] * event.values[2]);
    
                // The first sample seeds the average. After that, the old average carries weight
                // 0.8. For example, an average of 9.81 and a sample of 10.5 give 9.948.
                m_fMAValue = (float)((m_fMAValue == Float.MAX_VALUE) ?
                    dValue :
                    (0.8f * m_fMAValue + (1 - 0.8f) * dValue));
                    
                // For the raw accelerometer, movement is the sample minus the average, which
                // removes steady gravity. With the numbers above that is 0.552. For linear
                // acceleration, the average itself is used.
                m_fMaxAccel = Math.max(m_fMaxAccel,
                    (iSensorType == Sensor.TYPE_ACCELEROMETER) ?
                        (float)(dValue - m_fMAValue) :
                        m_fMAValue);
            }
            
            // Sensor timestamps are in nanoseconds, so 5000000000 is 5 seconds. Because
            // m_lSensorTime starts at 0, the first event passes this check. Movement above 0.2
            // resets the maximum and the time.
            if (((event.timestamp - m_lSensorTime) > 5000000000L) && m_bAutoFocus && (m_Camera != null))
            {
                if (m_fMaxAccel > 0.2f)
                {
                    m_fMaxAccel = 0;
                    m_lSensorTime = event.timestamp;
                }
            }
        }
    }

    @Override
    public void onAttachedToWindow(JNResizeLayout Layout, boolean bMainWindow)
    {
        UpdateChildLayout(Layout, bMainWindow);
    }
    
    /**
     * In the main window the input mode is set to pan. The controls are shown only in the main
     * window or an expanded layout with work mode 0. A layout that is neither also leaves detail
     * view and shows Snapshot again.
     */
    void UpdateChildLayout(JNResizeLayout Layout, boolean bMainWindow)
    {
        if (bMainWindow)
        {
            JoinNet.m_JoinNet.AdjustSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        ViewGroup CtrlLayout = (ViewGroup)Layout.findViewById(R.id.CtrlLinearLayout);
        if (CtrlLayout != null)
        {
            boolean bExpanded = Layout.IsExpanded();
            
            CtrlLayout.setVisibility((bMainWindow || bExpanded) && (jnkernel.jn_info_GetWorkMode() == 0) ? View.VISIBLE:View.GONE);
            if (!bMainWindow && !bExpanded && m_bDetailView)
            {
                SwitchDetailView(false);
                View ShutterButton = Layout.findViewById(R.id.Shutter);
                if (ShutterButton != null)
                {
                    ShutterButton.setVisibility(View.GONE);
                }
                View SnapshotButton = Layout.findViewById(R.id.Snapshot);
                if (SnapshotButton != null)
                {
                    SnapshotButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    /**
     * Applies only in work mode 0. It picks the encoder for the current capture size and applies
     * the saved quality. It then uploads the user picture and starts sending, except for a token
     * owner in a web office or third-party session.
     */
    public void EnterMeeting()
    {
        if (jnkernel.jn_info_GetWorkMode() == 0)
        {
            Size szTargetVideo = SetVideoEncoder(g_szCapVideo);
            SetTargetVdieoSize(szTargetVideo.cx, szTargetVideo.cy);
            if (g_pEncRate != null)
            {
                g_pEncRate.SetVideoQuality(g_iVideoQuality);
            }
            SendMyPicture();
            if (!jnkernel.jn_info_IsTokenOwner() ||
                (!jnkernel.jn_info_IsWebOffice() && !jnkernel.jn_info_IsThirdParty()))
            {
                SendVideo(true);
            }
        }
    }
    
    /**
     * The picture type comes from the extension of the saved path, and a path without a recognized
     * extension returns early. The image read is always the file named Picture in the app's data
     * directory. Images larger than the preferred video size are shrunk by a whole number, and PNG
     * is always converted to JPEG.
     */
    public void SendMyPicture()
    {
        try
        {
            if (jnkernel.jn_info_GetWorkMode() != 0)
            {
                return;
            }

            if (!jnkernel.jn_info_IsSelfPictureSupportedByMCU())
            {
                return;
            }
            
            String strPictureSrc = JNPreference.GetProfileString("User_Picture", "");
            int iLastDot = strPictureSrc.lastIndexOf('.');
            
            String strExt = (iLastDot >= 0) ? strPictureSrc.substring(iLastDot):"";
                
            int iPictureType = 2;    //JPEG
    
            if ((strExt.compareToIgnoreCase(".jpg") == 0) || (strExt.compareToIgnoreCase(".jpeg") == 0))
            {
                iPictureType = 2;    //JPEG
            }
            else if (strExt.compareToIgnoreCase(".gif") == 0)
            {
                iPictureType = 1;    //GIF
            }
            else if (strExt.compareToIgnoreCase(".bmp") == 0)
            {
                iPictureType = 0;    //BMP
            }
            else if (strExt.compareToIgnoreCase(".png") == 0)
            {
                iPictureType = 3;    //PNG
            }
            else
            {
                //Not a supported file
                return;
            }
    
            String strPicture = JNUtil.m_Activity.getApplicationInfo().dataDir + "/Picture";
            String strFilePath = new String(strPicture);
            Bitmap Bmp = BitmapFactory.decodeFile(strFilePath);
            if (Bmp != null)
            {
                int iWidth = Bmp.getWidth();
                int iHeight = Bmp.getHeight();
                if ((iWidth > 0) && (iWidth <= 16 * 1024) &&
                    (iHeight > 0) && (iHeight <= 16 * 1024))
                {
                    // The shrink factor is the smaller of the two whole-number ratios to the
                    // preferred size, and at least 1. For example, 800x600 against 176x144 gives
                    // min(4, 4) = 4, which becomes 200x150.
                    int iDownSample = Math.min(iWidth / g_szPreferVideo.cx, iHeight / g_szPreferVideo.cy);
                    iDownSample = Math.max(iDownSample, 1);
                    if ((iDownSample > 1) || (iPictureType == 3))
                    {
                        File TempFile;
                        
                        iWidth /= iDownSample;
                        iHeight /= iDownSample;
                        Bmp = Bitmap.createScaledBitmap(Bmp, iWidth, iHeight, true);
                        if (Bmp == null)
                        {
                            return;
                        }
                        if ((TempFile = JNUtil.CreateTempFile("Pic", "")) == null)
                        {
                            return;
                        }
                        strFilePath = TempFile.getPath();
                        FileOutputStream fos = new FileOutputStream(TempFile);
                        if (fos == null)
                        {
                            JNUtil.DeleteFile(strFilePath);
                            return;
                        }
                        Bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.close();
                        iPictureType = 2;    //JPEG
                    }
                    
                    // The last argument is true when a temporary copy was made, because the path
                    // then differs from the stored picture.
                    JoinNet.g_ControlPanel.AddMyOwnPicture(
                        strFilePath,
                        iPictureType,
                        strPicture.compareToIgnoreCase(strFilePath) != 0);
                    JoinNet.m_PlayVideoThread.UserPictureUpdate(MultipleQuestioners.GetMyID());
                    jnkernel.jn_command_UploadSelfPicture(strFilePath, iPictureType, 0);
                }
            }
        }
        catch (Exception e)
        {
            JNLog.ReportException(e, "CMainVideoDlg::SendMyPicture()");
        }
    }

    /**
     * Appends one byte after the payload, so the buffer must have room for header + payload + 1
     * bytes. The kernel writes the timestamp and packet number into the header. For example, a
     * 1000-byte payload with header H gives m_iSize = H + 1001. A failed append returns the buffer
     * and reports 0.
     */
    int SendEncVideo(FifoQueue.BufStruct Buf, int iVideoOfst, int iVideoSize, long dwTimeStamp, int iEncoderType)
    {
        Buf.m_pData[iVideoOfst + iVideoSize] = (byte) iEncoderType;    //Put encoding type at the end
        jnkernel.jn_command_write_timestamp_given(Buf.m_pData, (int)dwTimeStamp, vsent_packet_no++);

        Buf.m_dwTimeStamp = dwTimeStamp;
        Buf.m_iSize = iVideoOfst + iVideoSize + 1;
        if (!g_EncVideoPackets.Append(Buf))
        {
            g_EncVideoPackets.Return(Buf);
            iVideoSize = 0;
        }
        else
        {
            // The event is signalled only after a successful append, so a waiter wakes only when a
            // packet is really queued.
            g_hSendVideoEvent.SetEvent();
        }
        return iVideoSize;
    }
}
