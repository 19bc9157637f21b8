/*
 * Decodes received video packets on a background thread and shows the frames of one chosen sender
 * in a video view, and also decides which sender that is. Packets come in through
 * g_VideoRecvQueue, which run() locks while taking from it. Each packet goes to the single
 * VideoCodec instance g_VideoCodec, which picks a native or MediaCodec decoder, and the resulting
 * pixels become a Bitmap passed to JNVideoView. Display choices made through SetDispType, DispUser
 * and ResetDispType change request counts with RequestVideo and StopVideo, and UpdateVideoChange
 * then commits those counts and sends the matching kernel start and stop commands. SetLayout must
 * supply the view before any display call, because SetDispType and UpdateDisplay cast m_VideoView.
 */
package com.elvovel.joinnet.AV;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNNative;
import com.elvovel.joinnet.JNUI.Event;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNPreference;
import com.elvovel.joinnet.JNUI.JNResizeLayout;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.JNUI.MyThread;
import com.elvovel.joinnet.JNUI.Size;
import com.elvovel.joinnet.Jav.H264DecNative;
import com.elvovel.joinnet.Jav.HMVideoDecNative;
import com.elvovel.joinnet.Jav.O264DecNative;
import com.elvovel.joinnet.JoinNet;
import com.elvovel.joinnet.MultipleQuestioners;
import com.elvovel.joinnet.fregment.JNMediaCodecDec;
import com.elvovel.joinnet.fregment.JNMediaCodecH264Dec;
import com.elvovel.joinnet.jnkernel;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Also reacts to its layout being attached to a window by reapplying UpdateChildLayout, so the
 * control bar's visibility follows where the layout is shown.
 */
public class PlayVideoThread extends MyThread implements JNResizeLayout.OnAttachedToWindow
{
    /**
     * Sender IDs at sender slots 0 and 1 as recorded by the last UpdateVideoChange; comparing them
     * with the current slots shows which slot videos started or stopped. It is static, so every
     * instance sees the same values.
     */
    protected static int[] g_iTQID = { -1, -1 };
    /**
     * Packets waiting to be decoded; run() removes them from the head under the list's own lock,
     * and VideoRecvQueControl trims the list when it grows to 5 or more entries.
     */
    public MediaPacketList g_VideoRecvQueue = new MediaPacketList();
    /**
     * run() blocks on this event between loop passes, either with no timeout or with a timeout in
     * milliseconds.
     */
    public Event g_hVideoDecEvent = new Event();
    /**
     * When true, run() throws away every queued packet, VideoRecvQueControl empties the queue, and
     * SetDispType forces a blank display.
     */
    public boolean g_bStopRecvVideo = false;
    /**
     * Last preference sent with jn_command_UpdatePreference; UpdateVideoChange compares against it
     * so the command is sent only when the value changes.
     */
    public boolean g_bPreferQuestioner = false;
    /**
     * User whose frames are shown, or -1 for none; run() drops decoded frames that belong to
     * anyone else.
     */
    protected int m_iDispUserID = -1;
    /**
     * User that SetDispType picked before the stop-receiving override; RecvVideo restores this
     * user when receiving is switched back on.
     */
    protected int m_iDefaultDispUserID = -1;
    /**
     * Display type as encoded by SetDispType: 0 means blank, and values from 2 up select the
     * sender at index type minus 2.
     */
    protected int m_iDispType = 0;
    /**
     * When true, ResetDispType shows the meeting controller or the slot-0 sender instead of
     * searching for a sender with a camera.
     */
    protected boolean m_bDefControllerTokenHolderVideo = false;
    public ViewGroup m_Layout;
    public View m_VideoView;
    TextView m_UserNameView;
    /**
     * Created only once and reused, so calling SetLayout repeatedly does not create a new listener
     * each time.
     */
    CompoundButton.OnCheckedChangeListener m_RecvVideoListener;

    /**
     * Decoding state for one sender. m_iNewRef counts requests that are still pending, and m_iRef
     * counts requests that UpdateCodec has committed. run() decodes only while m_iRef is above
     * zero. The decoder objects are created the first time they are needed and are kept until they
     * are freed or released.
     */
    class VideoCodec
    {
        int m_iUserID = -1;
        /**
         * RequestVideo raises m_iNewRef and StopVideo lowers it; UpdateCodec copies it into
         * m_iRef.
         */
        int m_iNewRef, m_iRef;
        boolean m_bWaitForIFrame = true;
        boolean m_bDataRecv;
        HMVideoDecNative m_pHMVideoDec = null;
        H264DecNative m_pH264Dec = null;
        O264DecNative m_pO264Dec = null;
        JNMediaCodecH264Dec m_pMC264Dec;
        double m_dTimeDiff;
        int m_dwTimeStamp;

        int[] DecodeHMVideo(MediaPacket mediaPacket, Size szFrame, boolean[] bCleanQueue)
        {
            int[] pImage;
            try {
                if (m_pHMVideoDec == null) {
                    m_bWaitForIFrame = true;
                    m_pHMVideoDec = new HMVideoDecNative();
                    if (m_pHMVideoDec == null) {
                        JNLog.DEBUG_LOG(3, "Cannot alloc decoder");
                        return null;
                    }
                }
        
                byte[] pEncBitStream = mediaPacket.GetPacket();
                // The coded data starts after the packet header, so the header size is the offset
                // into the packet and the media length is the byte count.
                int iHeaderSize = jnkernel.jn_info_GetPacketHeaderSize();
                int iStreamSize = mediaPacket.GetMediaLength();
        
                int iPicType;
                int[] iLayer = new int[1];
                try {
                    int[] iCxCy = new int[2];
                    // Besides the picture type, FrameType writes the frame width and height into
                    // iCxCy; they go into szFrame, which run() uses to build the bitmap.
                    iPicType = m_pHMVideoDec.FrameType(pEncBitStream, iHeaderSize, iStreamSize, true, iLayer, null, iCxCy);
                    szFrame.cx = iCxCy[0];
                    szFrame.cy = iCxCy[1];
                }
                catch (Exception e) {
                    JNLog.ReportException(e, "PlayVideoThread::DecodeHMVideo() at location A");
                    iPicType = -1;
                }
                // Only picture types from 0 through 6 are accepted; anything else, including the
                // -1 set when FrameType throws, drops the frame.
                if (iPicType < 0 || iPicType > 6) {
                    JNLog.DEBUG_ARG_LOG(0, "HMVidDec: FrameType error for %d", m_iUserID);
                    return null;
                }
        
                if (iPicType == 0) { // I frame
                    m_bWaitForIFrame = false;
                    bCleanQueue[0] = false;
                } else if (m_bWaitForIFrame || bCleanQueue[0]) {
                    return null;
                } else if (g_VideoRecvQueue.size() > 12) {
                    bCleanQueue[0] = true;
                    JNLog.DEBUG_LOG(3, "receiving queue too big");
                    return null;
                }
        
                // The output buffer is sized from FrameType's dimensions, for example 320x240
                // gives 76800 ints; run() turns it into a bitmap only if the length matches
                // exactly.
                pImage = new int[(szFrame.cx * szFrame.cy)];
                boolean bDecode;
                try {
                    // Decoding counts as successful only when DecodeFrame returns a length greater
                    // than zero.
                    int iDecLen = m_pHMVideoDec.DecodeFrame(pEncBitStream, iHeaderSize, iStreamSize, true, pImage);
                    if (iDecLen > 0)
                        bDecode = true;
                    else
                        bDecode = false;
                }
                catch (Exception e) {
                    JNLog.ReportException(e, "PlayVideoThread::DecodeHMVideo() at location B");
                    bDecode = false;
                }
                if (!bDecode) {
                    JNLog.DEBUG_ARG_LOG(0, "HMVidDec: Decoding error for %d", m_iUserID);
                    return null;
                }
            }
            catch (Exception e) {
                JNLog.ReportException(e, "PlayVideoThread::DecodeHMVideo()");
                pImage = null;
            }
            return pImage;
        }

        int[] DecodeH264(MediaPacket mediaPacket, int nMediaType, Size szFrame, int dwTimeStamp, boolean[] bCleanQueue)
        {
            int[] pImage;
            try {
                if (m_pH264Dec == null) {
                    m_pH264Dec = new H264DecNative();
                }
        
                byte[] pH264BitStream = mediaPacket.GetPacket();
                int iHeaderSize = jnkernel.jn_info_GetPacketHeaderSize();
                int iStreamSize = mediaPacket.GetMediaLength();
        
                // DecodeNonFrame returns how many bytes of non-slice data come before the slice.
                // For example, with a 12-byte header, 20 non-slice bytes and 1000 media bytes,
                // FrameType reads 980 bytes starting at offset 32.
                int iNonSliceSize = m_pH264Dec.DecodeNonFrame(pH264BitStream, iHeaderSize, iStreamSize);
        
                int iSliceType;
                int[] iCxCy = new int[2];
                iSliceType = m_pH264Dec.FrameType(pH264BitStream, iHeaderSize + iNonSliceSize, iStreamSize - iNonSliceSize, iCxCy);
                if (iSliceType != H264DecNative.I_SLICE && iSliceType != H264DecNative.P_SLICE) {
                    JNLog.DEBUG_LOG(0, "H264Dec: Error frameType " + iSliceType + " for " + m_iUserID);
                    return null;
                }
        
                // A zero or negative size is rejected before szFrame is overwritten, so the last
                // valid size stays in place.
                if (iCxCy[0] <= 0 || iCxCy[1] <= 0) {
                    return null;
                }
        
                szFrame.cx = iCxCy[0];
                szFrame.cy = iCxCy[1];
        
                if (m_pMC264Dec != null && !m_bWaitForIFrame && (m_pMC264Dec.m_szFrame == null || m_pMC264Dec.m_szFrame.cx != szFrame.cx || m_pMC264Dec.m_szFrame.cy != szFrame.cy)) {
                    m_bWaitForIFrame = true;
                }
        
                if (iSliceType == H264DecNative.I_SLICE) {
                    if (m_bWaitForIFrame) {
                        m_bWaitForIFrame = false;
        
                        // The decoder is chosen only while neither O264 nor MediaCodec exists, and
                        // O264 is tried first.
                        if (m_pMC264Dec == null && m_pO264Dec == null) {
                            m_pO264Dec = new O264DecNative();
                            if (!m_pO264Dec.Initialize()) {
                                m_pO264Dec = null;
                            }
                        }
                        // This also runs when MediaCodec already exists; AllocMediaCodec then
                        // releases it and sets it up again with the current frame size.
                        if (m_pO264Dec == null) {
                            AllocMediaCodec(nMediaType, szFrame);
                        }
                    }
                    bCleanQueue[0] = false;
                } else if (m_bWaitForIFrame || bCleanQueue[0]) {
                    return null;
                } else if (g_VideoRecvQueue.size() > 12) {
                    bCleanQueue[0] = true;
                    return null;
                }
        
                boolean bDecode;
                if (m_pO264Dec != null) {
                    pImage = new int[(szFrame.cx * szFrame.cy)];
                    // O264 is given the whole stream from the header onward, including the
                    // non-slice data.
                    bDecode = m_pO264Dec.DecodeFrame(pH264BitStream, iHeaderSize, iStreamSize, pImage, null);
                    if (!bDecode)
                        pImage = null;
                } else if (m_pMC264Dec != null) {
                    int[][] ppImage = new int[1][];
                    ppImage[0] = null;
                    // The decoded output is taken before this packet is queued, so the returned
                    // frame comes from earlier input. A result above zero carries pixels, zero is
                    // the dummy case, and a negative result, including no decoder, gives null.
                    int iResult = DequeDecFrame(ppImage, szFrame);
                    m_pMC264Dec.QueueEncStream(pH264BitStream, iHeaderSize, iStreamSize, 0);
                    if (iResult > 0) {
                        pImage = ppImage[0];
                    } else if (iResult == 0) { // dummy frame
                        pImage = new int[0];
                    } else {
                        pImage = null;
                    }
                } else {
                    // The software fallback decodes only the slice data that follows the non-slice
                    // bytes.
                    pImage = new int[(szFrame.cx * szFrame.cy)];
                    bDecode = (m_pH264Dec.DecodeFrame(pH264BitStream, iHeaderSize + iNonSliceSize, iStreamSize - iNonSliceSize, pImage) > 0);
                    if (!bDecode)
                        pImage = null;
                }
            }
            catch (Exception e) {
                // The log tag names whichever decoder was in use when the exception was thrown.
                if (m_pMC264Dec != null)
                    JNLog.ReportException(e, "DecodeH264() with MediaCodec");
                else if (m_pO264Dec != null)
                    JNLog.ReportException(e, "DecodeH264() with OpenH264");
                else
                    JNLog.ReportException(e, "DecodeH264()");
                pImage = null;
            }
            return pImage;
        }

        int[] DecodeF264(MediaPacket mediaPacket, int nMediaType, Size szFrame, int dwTimeStamp, boolean[] bCleanQueue)
        {
            int[] pImage;
            if (nMediaType == 19) {
                return null;
            }

            try {
                if (m_pH264Dec == null) {
                    m_pH264Dec = new H264DecNative();
                }
                byte[] pH264BitStream = mediaPacket.GetPacket();
                int iHeaderSize = jnkernel.jn_info_GetPacketHeaderSize();
                int iStreamSize = mediaPacket.GetMediaLength();
        
                int iNonSliceSize = m_pH264Dec.DecodeNonFrame(pH264BitStream, iHeaderSize, iStreamSize);
        
                int iSliceType;
                int[] iCxCy = new int[2];
                iSliceType = m_pH264Dec.FrameType(pH264BitStream, iHeaderSize + iNonSliceSize, iStreamSize - iNonSliceSize, iCxCy);
        
                // A zero or negative size is rejected before szFrame is changed.
                if (iCxCy[0] <= 0 || iCxCy[1] <= 0) {
                    return null;
                }
        
                szFrame.cx = iCxCy[0];
                szFrame.cy = iCxCy[1];
        
                if (m_pMC264Dec != null && !m_bWaitForIFrame && (m_pMC264Dec.m_szFrame == null || m_pMC264Dec.m_szFrame.cx != szFrame.cx || m_pMC264Dec.m_szFrame.cy != szFrame.cy)) {
                    m_bWaitForIFrame = true;
                }
        
                if (iSliceType == H264DecNative.I_SLICE) {
                    if (m_bWaitForIFrame) {
                        m_bWaitForIFrame = false;
        
                        if (m_pMC264Dec == null && m_pO264Dec == null) {
                            m_pO264Dec = new O264DecNative();
                            if (!m_pO264Dec.Initialize()) {
                                m_pO264Dec = null;
                            }
                        }
                        if (m_pO264Dec == null) {
                            AllocMediaCodec(nMediaType, szFrame);
                        }
                    }
                    bCleanQueue[0] = false;
                } else if (m_bWaitForIFrame || bCleanQueue[0]) {
                    return null;
                } else if (g_VideoRecvQueue.size() > 12) {
                    bCleanQueue[0] = true;
                    return null;
                }
        
                boolean bDecode;
                if (m_pO264Dec != null) {
                    pImage = new int[(szFrame.cx * szFrame.cy)];
                    bDecode = m_pO264Dec.DecodeFrame(pH264BitStream, iHeaderSize, iStreamSize, pImage, null);
                    if (!bDecode)
                        pImage = null;
                } else if (m_pMC264Dec != null) {
                    // The input is queued first, so the dequeue that follows can already return
                    // output produced from it.
                    m_pMC264Dec.QueueEncStream(pH264BitStream, iHeaderSize, iStreamSize, 0);
                    int[][] ppImage = new int[1][];
                    ppImage[0] = null;
                    int iResult = DequeDecFrame(ppImage, szFrame);
                    if (iResult > 0) {
                        pImage = ppImage[0];
                    } else if (iResult == 0) { // dummy frame
                        pImage = new int[0];
                    } else {
                        pImage = null;
                    }
                } else {
                    pImage = new int[(szFrame.cx * szFrame.cy)];
                    bDecode = (m_pH264Dec.DecodeFrame(pH264BitStream, iHeaderSize + iNonSliceSize, iStreamSize - iNonSliceSize, pImage) > 0);
                    if (!bDecode)
                        pImage = null;
                }

            }
            catch (Exception e) {
                if (m_pMC264Dec != null)
                    JNLog.ReportException(e, "DecodeH264() with MediaCodec");
                else if (m_pO264Dec != null)
                    JNLog.ReportException(e, "DecodeH264() with OpenH264");
                else
                    JNLog.ReportException(e, "DecodeH264()");
                pImage = null;
            }

            return pImage;
        }

        /**
         * Sets up a MediaCodec decoder for media types 16 to 19 only; other types return false. An
         * existing decoder is released and reused, otherwise a new one is created. When the view
         * is a SurfaceView, the method polls every 10 ms for up to 5 seconds for a valid surface.
         * On timeout it releases and clears m_pMC264Dec and returns false. On success it adds a
         * surface callback, starts the decoder and pushes an empty frame to the view.
         */
        boolean AllocMediaCodec(int nMediaType, Size szFrame)
        {
            Log.d("JoinNet", "AllocMediaCodec " + nMediaType);
            boolean bAllocCodec = false;
            if (nMediaType == 18 || nMediaType == 19 || nMediaType == 16 || nMediaType == 17)
            {
                JNMediaCodecDec MCDec = m_pMC264Dec;
                if (MCDec == null)
                    MCDec = new JNMediaCodecH264Dec();
                else
                    MCDec.Release();

                JNMediaCodecH264Dec MC264Dec = (JNMediaCodecH264Dec)MCDec;

				MC264Dec = (JNMediaCodecH264Dec)MCDec;

                Surface surface = null;
                SurfaceHolder sh = null;
                // At 10 ms per poll, the 5-second limit allows about 500 checks of the holder's
                // surface.
                if (m_VideoView instanceof SurfaceView) { // wait for a valid surface to render into
                    long lTStart = SystemClock.elapsedRealtime();
                    while (true) {
                        SurfaceView VideoView = (SurfaceView)m_VideoView;
                        sh = VideoView.getHolder();
                        if (sh != null) {
                            surface = sh.getSurface();
                        } else {
                            surface = null;
                        }

                        if (surface == null || !surface.isValid()) {
                            if (SystemClock.elapsedRealtime() - lTStart > 5000) {
                                JNLog.DEBUG_LOG(0, "Video Surface for MediaCodec is invalid");
                                Log.d("JoinNet", "Video Surface for MediaCodec is invalid");
                                // This uses the same lock as DequeDecFrame and surfaceDestroyed,
                                // so the decoder cannot be released while another thread is using
                                // it.
                                synchronized (this) {
                                    if (m_pMC264Dec != null) {
                                        m_pMC264Dec.Release();
                                        m_pMC264Dec = null;
                                    }
                                }
                                return false;
                            }
                            SystemClock.sleep(10);
                        } else {
                            break;
                        }
                    }
                }

                // When the view is not a SurfaceView, surface stays null and Initialize is called
                // without one.
                if (MCDec.Initialize(szFrame, surface))
                {
                    if (sh != null) {
                        sh.addCallback(new SurfaceHolder.Callback() {
                            @Override
                            public void surfaceCreated(SurfaceHolder holder) {}

                            @Override
                            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                                Log.d("JoinNet", "Surface changed");
                            }

                            @Override
                            public void surfaceDestroyed(SurfaceHolder holder) {
                                Log.d("JoinNet", "Surface destroyed");
                                synchronized (VideoCodec.this) {
                                    if (m_pMC264Dec != null) {
                                        m_pMC264Dec.Stop();
                                        m_pMC264Dec.Release();
                                        m_pMC264Dec = null;
                                    }
                                }
                                m_bWaitForIFrame = true;
                            }
                        });
                    }

                    bAllocCodec = MCDec.Start();

                    // A frame with no bitmap goes to the view through UpdateDisplay once decoding
                    // into a surface has started.
                    if (surface != null) {
                        VideoFrame pVF = new VideoFrame();
                        pVF.bitmap = null;
                        UpdateDisplay(pVF);
                    }
                }

                // On failure the decoder is released and null is stored, so callers fall back to
                // software decoding or get no frames.
                if (!bAllocCodec) {
                    MCDec.Release();
                    MC264Dec = null;
                }

                synchronized (this) {
                    m_pMC264Dec = MC264Dec;
                }
            }
            return bAllocCodec;
        }

        /**
         * Returns the decoder's dequeue result, or -1 when no MediaCodec decoder exists. The lock
         * stops surfaceDestroyed or an AllocMediaCodec timeout from releasing the decoder during
         * the call.
         */
        public int DequeDecFrame(int[][] pImage, Size szFrame)
        {
            synchronized (this) {
                if (m_pMC264Dec != null)
                    return m_pMC264Dec.DequeueDecFrame(pImage, szFrame);
                else
                    return -1;
            }
        }

        /**
         * Frees every decoder, zeroes both reference counts and sets the wait flag; m_iUserID is
         * left unchanged. run() calls it after its loop ends.
         */
        void FreeAllCodecs()
        {
            if (m_pHMVideoDec != null) {
                m_pHMVideoDec.Free();
                m_pHMVideoDec = null;
            }
            if (m_pH264Dec != null) {
                m_pH264Dec.Free();
                m_pH264Dec = null;
            }
            if (m_pO264Dec != null) {
                m_pO264Dec.Free();
                m_pO264Dec = null;
            }
            if (m_pMC264Dec != null) {
                m_pMC264Dec.Release();
                m_pMC264Dec = null;
            }
            m_iNewRef = 0;
            m_iRef = 0;
            m_bWaitForIFrame = true;
        }

        VideoCodec()
        {
        }
    };
    /**
     * The only codec instance. RequestVideo, StopVideo, UpdateVideoChange and run() also use it as
     * the lock around reference counts and decoding.
     */
    VideoCodec g_VideoCodec = new VideoCodec();

    /**
     * For iUserID zero or above, returns g_VideoCodec only if it is bound to that user and, when
     * bActiveCodec is set, its committed count is above zero. For a negative ID it looks for a
     * free codec. When both counts are zero, it is returned with m_bDataRecv cleared. When its
     * user is no longer a sender, it is reset and released, and the recursive call then finds both
     * counts at zero and returns it.
     */
    VideoCodec FindCodec(int iUserID, boolean bActiveCodec)
    {
        VideoCodec codec = null;
        try {
            if (iUserID >= 0) {
                if (g_VideoCodec.m_iUserID == iUserID && (!bActiveCodec || g_VideoCodec.m_iRef > 0)) {
                    codec = g_VideoCodec;
                }
            } else if (g_VideoCodec.m_iRef == 0 && g_VideoCodec.m_iNewRef == 0) {
                g_VideoCodec.m_bDataRecv = false;
                codec = g_VideoCodec;
            } else {
                if (! MultipleQuestioners.IsSender(g_VideoCodec.m_iUserID)) {
                    g_VideoCodec.m_iUserID = -1;
                    g_VideoCodec.m_bDataRecv = false;
                    g_VideoCodec.m_iNewRef = g_VideoCodec.m_iRef = 0;
                    if (g_VideoCodec.m_pMC264Dec != null) {
                        g_VideoCodec.m_pMC264Dec.Release();
                        g_VideoCodec.m_pMC264Dec = null;
                    }
                }

                codec = FindCodec(iUserID, bActiveCodec);
            }
        }
        catch (Exception e) {
            JNLog.ReportException(e, "PlayVideoThread::FindCodec()");
        }

        return codec;
    }

    /**
     * Attaches the widgets of a new layout. The old layout is unregistered from the context menu
     * and the new one registered, and the attach listener is hooked up. The video view, the
     * user-name text and the receive toggle are looked up. A null layout leaves m_VideoView and
     * m_UserNameView null.
     */
    public void SetLayout(ViewGroup Layout)
    {
        try {
            if (m_Layout != null) {
                JoinNet.m_JoinNet.unregisterForContextMenu(m_Layout);
            }

            m_Layout = Layout;
            if (Layout instanceof JNResizeLayout) {
                ((JNResizeLayout)Layout).m_AttachedToWindowListener = this;
                UpdateChildLayout((JNResizeLayout)Layout, JoinNet.m_JoinNet.IsInMainFrame(Layout));
            }

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (m_Layout == null) {
                        return;
                    }
                    // Taps open the context menu only when the layout is in the main frame or is
                    // the expanded layout.
                    if (! JoinNet.m_JoinNet.IsInMainFrame(view) && JNResizeLayout.m_ExpandLayout != m_Layout) {
                        return;
                    }
                    if (view == m_UserNameView || view == m_VideoView) {
                        JoinNet.m_JoinNet.openContextMenu(m_Layout);
                    }
                }
            };

            JNVideoView VideoView;
            if (Layout != null) {
                VideoView = (JNVideoView)Layout.findViewById(R.id.VideoView);
                JoinNet.m_JoinNet.registerForContextMenu(Layout);
            } else {
                VideoView = null;
            }

            if (VideoView != null) {
                // Image type 1 is used when surface display is on; otherwise the globally chosen
                // new image type is used.
                VideoView.SetImageType(JNVideoView.m_bDisplaySurface ? 1 : JNVideoView.m_iNewImageType, JNVideoView.m_BmpCustom);
                VideoView.setOnClickListener(listener);
            }
            m_VideoView = (View)VideoView;

            m_UserNameView = (Layout == null) ? null : (TextView)Layout.findViewById(R.id.UserName);
            if (m_UserNameView != null) {
                if (m_iDispUserID >= 0 && JoinNet.g_ControlPanel != null) {
                    String strUserName = JoinNet.g_ControlPanel.GetUserName(m_iDispUserID);
                    // The sender in slot 0 gets a "(*)" prefix, the same marking
                    // SetVirtualBorderTitleName uses.
                    if (m_iDispUserID == MultipleQuestioners.GetSenderID(0)) {
                        strUserName = "(*)" + strUserName;
                    }
                    m_UserNameView.setText(strUserName);
                }
                m_UserNameView.setOnClickListener(listener);
            }

            ToggleButton RecvVideoButton = (Layout == null) ? null : (ToggleButton)Layout.findViewById(R.id.RecvVideo);
            if (RecvVideoButton != null) {
                if (m_RecvVideoListener == null) {
                    m_RecvVideoListener = new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // A checked toggle means receiving is stopped, so the checked state is
                            // inverted before calling RecvVideo.
                            RecvVideo(! isChecked);
                        }
                    };
                }
                RecvVideoButton.setOnCheckedChangeListener(m_RecvVideoListener);
            }
        }
        catch (Exception e) {
            JNLog.ReportException(e, "PlayVideoThread::SetLayout()");
        }
    }

    /**
     * One frame ready for display. bitmap is null when MediaCodec produced a frame without pixels
     * or when AllocMediaCodec sends its empty frame.
     */
    class VideoFrame
    {
        int iUserID;
        int dwTimeStamp;
        Bitmap bitmap;
    };
    /**
     * Touched only by the playback thread inside run().
     */
    LinkedList<VideoFrame> m_VideoFrameList = new LinkedList<>();

  @Override
	public void run()
	{
        // Playback loop. iSleep controls waiting: -1 waits on the event with no timeout, a
        // positive value waits that many milliseconds, and 0 skips the wait but sets -1 for the
        // next pass. Taking a packet sets iSleep to 0, so a queue of 3 packets is drained in 3
        // passes without waiting and the next pass blocks. An active MediaCodec sets it to 10, so
        // output is polled every 10 ms.
        setUncaughtExceptionHandler(JNLog.m_UncaughtExceptionHandler);
        setName("Video Playback");
        JNLog.DEBUG_LOG(0, "Video Playback ThreadId " + JNNative.GetCurrentThreadId() + " " + getId());
        Log.d("JoinNet", "Enter PlayVideo thread");

        setPriority(Thread.NORM_PRIORITY - 1);
        int iSleep = 0;
        boolean[] bCleanQueue = { false };
        VideoFrame pVF0 = null;
        final int MAXVIDEOFRAMESQUESIZE = 15;
        Size szFrame = new Size();
        while (m_Run == RUN_STATUS.RUNNING) {
            if (iSleep < 0)
                g_hVideoDecEvent.WaitEvent();
            else if (iSleep > 0)
                g_hVideoDecEvent.WaitEvent(iSleep);
            else
                iSleep = -1;

            int[] pImage = null;
            Bitmap bitmap = null;
            int iUserID = -1;
            int dwTimeStamp = 0;

            // Output already decoded by MediaCodec is collected first. If a frame is ready, it is
            // shown on this pass without taking a packet, and the codec's current user is recorded
            // as its owner.
            if (g_VideoCodec.m_pMC264Dec != null) {
                int[][] ppImage = new int[1][];
                ppImage[0] = null;
                int iResult = g_VideoCodec.DequeDecFrame(ppImage, szFrame);
                if (iResult > 0) {
                    pImage = ppImage[0];
                }
                iUserID = g_VideoCodec.m_iUserID;
                iSleep = 10;
            }
            
            if (pImage == null && g_VideoRecvQueue.size() > 0) {
                iSleep = 0;
                MediaPacket mediaPacket;
                synchronized (g_VideoRecvQueue) {
                    // The size is checked again under the lock because the check above was made
                    // without it.
                    if (g_VideoRecvQueue.size() <= 0) {
                        continue;
                    }

                    if (g_bStopRecvVideo) {
                        while (g_VideoRecvQueue.size() > 0) {
                            g_VideoRecvQueue.removeFirst();
                        }
                        continue;
                    }

                    mediaPacket = g_VideoRecvQueue.removeFirst();
                }
                byte[] pPacket = mediaPacket.GetPacket();
                // The sending user is identified from the packet's SSRC.
                iUserID = jnkernel.jn_info_GetSSRC(pPacket);
                // Decoding runs under the codec lock, so RequestVideo, StopVideo and
                // UpdateVideoChange cannot change the user or counts in the middle of a frame.
                synchronized (g_VideoCodec) {
                    VideoCodec pCodec = FindCodec(iUserID, true);
                    // Packets from users whose video is not currently committed are dropped.
                    if (pCodec == null || pCodec.m_iRef <= 0)
                        continue;
                    dwTimeStamp = jnkernel.jn_read_timestamp2(pPacket);
                    // When the second timestamp field reads zero, the first one is used instead.
                    if (dwTimeStamp == 0) {
                        dwTimeStamp = jnkernel.jn_read_timestamp(pPacket);
                    }

                    int nMediaType = mediaPacket.m_nMediaType;
                	switch (nMediaType)
                	{
                	case 21: // compressed image decoded by BitmapFactory
        	            {
        	                int iHeaderSize = jnkernel.jn_info_GetPacketHeaderSize();
        	                bitmap = BitmapFactory.decodeByteArray(mediaPacket.GetPacket(), iHeaderSize, mediaPacket.GetMediaLength());
                	    }
                        break;
        	        case 3:
        	            pImage = pCodec.DecodeHMVideo(mediaPacket, szFrame, bCleanQueue);
                        break;
        	        case 16:
        	        case 17:
                        pImage = pCodec.DecodeH264(mediaPacket, nMediaType, szFrame, dwTimeStamp, bCleanQueue);
                        break;
        	        case 18:
        	        case 19:
                        pImage = pCodec.DecodeF264(mediaPacket, nMediaType, szFrame, dwTimeStamp, bCleanQueue);
                        break;
                    default:
                        pImage = null;
                        break;
                    }
                }
            }

            // A pixel array whose length equals cx*cy becomes an ARGB_8888 bitmap, for example
            // 76800 ints at 320x240. A zero-length array passes through with a null bitmap, and
            // any other length is dropped.
            if (bitmap == null) {
                if (pImage == null) {
                    continue;
                }
                if (pImage.length == szFrame.cx * szFrame.cy) {
                    bitmap = Bitmap.createBitmap(pImage, szFrame.cx, szFrame.cy, Bitmap.Config.ARGB_8888);
                    if (bitmap == null) {
                        continue;
                    }
                } else if (pImage.length != 0) {
                    continue;
                }
            }

            VideoFrame frame = new VideoFrame();
            frame.iUserID = iUserID;
            frame.dwTimeStamp = dwTimeStamp;
            frame.bitmap = bitmap;
            m_VideoFrameList.add(frame);
            // skip frames of other users and drop old frames when the queue is too long
            while (pVF0 != null || !m_VideoFrameList.isEmpty()) {
                if (pVF0 == null) {
                    pVF0 = m_VideoFrameList.remove(0);
                }
                if (pVF0.iUserID == m_iDispUserID && m_VideoFrameList.size() < MAXVIDEOFRAMESQUESIZE)
                    break;
                pVF0 = null;
            }
            if (pVF0 == null)
                continue;
            VideoFrame pVF = pVF0;
            pVF0 = null;

            JNVideoView m_VideoView = (JNVideoView)this.m_VideoView;
            // Frames are shown only while the view's image type is 1 or 2.
            if (JNVideoView.m_iImageType != 1 && JNVideoView.m_iImageType != 2)
            {
                Log.d("JoinNet", "wrong image type " + JNVideoView.m_iImageType);
                continue;   // wrong image type
            }

            if (! UpdateDisplay(pVF))
                continue;
        }

        // Decoders are freed before the state is set to STOPPED, so code that waits for STOPPED
        // can be sure the codecs are already released.
        g_VideoCodec.FreeAllCodecs();

        m_Run = RUN_STATUS.STOPPED;
        Log.d("JoinNet", "Exit PlayVideo thread");
    }

    /**
     * Passes the frame to the view if one is attached; the return value is always true.
     */
    boolean UpdateDisplay(VideoFrame pVF)
    {
        JNVideoView VideoView = (JNVideoView)m_VideoView;
        if (VideoView != null) {
            VideoView.SetVideoFrame(pVF);
        }
        return true;
    }

    /**
     * Fills the menu only when it is empty, with one checkable item per sender whose name is not
     * empty. The item ID is the user ID, which HandleContextItemSelected reads back, and the
     * displayed user's item is checked.
     */
    public void AddContextMenuItems(ContextMenu menu, View view)
    {
        if (menu.size() > 0) {
            return;
        }

        if (JoinNet.g_ControlPanel == null) {
            return;
        }

        for (int i = 0; i < MultipleQuestioners.GetCurNumSenders(); i++) {
            int iUserId = MultipleQuestioners.GetSenderID(i);
            if (iUserId < 0) {
                continue;
            }
            
            String strUserName = new String(JoinNet.g_ControlPanel.GetUserName(iUserId));
            if (strUserName.length() <= 0) {
                continue;
            }
            MenuItem mi = menu.add(0, iUserId, 0, strUserName);
            if (mi != null) {
                mi.setCheckable(true);
                mi.setChecked(iUserId == m_iDispUserID);
            }
        }
    }

    /**
     * Choosing the user already on display turns the display off: with user 7 shown, choosing 7
     * gives -1 and DispUser(-1) blanks the view. Choosing anyone else turns receiving on first.
     * For a token owner in idle mode, receiving, sending and mute all follow the choice. Choosing
     * yourself while sending is stopped restarts sending.
     */
    public boolean HandleContextItemSelected(MenuItem mi) {
        int iUserID = mi.getItemId();
        if (iUserID >= 0) {
            if (m_iDispUserID == iUserID) {
                iUserID = -1;
            }

            if (iUserID >= 0) {
                RecvVideo(true);
            }
            DispUser(iUserID);

            // Clearing the default stops RecvVideo from later putting back a user the menu has
            // replaced.
            m_iDefaultDispUserID = -1;
            if (jnkernel.jn_info_IsTokenOwner() && jnkernel.jn_info_IsIdleMode()) {
                JoinNet.m_PlayVideoThread.RecvVideo(iUserID >= 0);
                JoinNet.m_CapVideoThread.SendVideo(iUserID >= 0);
                JoinNet.m_CapAudioThread.Mute(iUserID < 0);
            } else if (iUserID >= 0 && iUserID == MultipleQuestioners.GetMyID() && CaptureVideoThread.g_bStopSendVideo) {
                JoinNet.m_CapVideoThread.SendVideo(true);
            }
        }
        return true;
    }

    /**
     * Maps a user to a display type and returns the displayed user afterwards. A negative ID gives
     * type 0. A sender gives its sender index plus 2, for example user 12 at index 1 gives type 3.
     * A non-sender gives type 2.
     */
    public int DispUser(int iUserID)
    {
        int m_iDispUserID;
        if (iUserID < 0) {
            SetDispType(0);
            m_iDispUserID = this.m_iDispUserID;
        } else {
            iUserID = (iUserID >= 0 && MultipleQuestioners.IsSender(iUserID)) ? iUserID : -1;
            SetDispType((iUserID >= 0) ? (MultipleQuestioners.ID2Sender(iUserID) + 2) : 2);
            m_iDispUserID = this.m_iDispUserID;
        }
        return m_iDispUserID;
    }

    /**
     * Works out the user and image type for a display type, then applies the change. In work mode
     * 3 nothing changes and the current type is returned. Type 0 blanks the view with image 4, and
     * type 1 returns at once. Types from 2 up to maxSenders+1 pick the sender at index type minus
     * 2. The type maxSenders+3 keeps the current user with image 1. Any change stops the old
     * user's video, requests the new user's, updates the view and sets the title.
     */
    protected int SetDispType(int iDispType)
    {
	    int iNumSenders, iDispUserID, iImageType, iCurImageType;
	    boolean bDispChange;

	    if (jnkernel.jn_info_GetWorkMode() == 3) {
	        iDispType = m_iDispType;
	    } else {
            JNVideoView VideoView = (JNVideoView)m_VideoView;

            iDispUserID = m_iDispUserID;
            iImageType = JNVideoView.m_iImageType;
            switch (iDispType) {
            case 0:
                iDispUserID = -1;
                iImageType = 4;
                break;

            case 1:
                return m_iDispType;

            default:
                iNumSenders = MultipleQuestioners.GetMaxNumSenders();
                if (iDispType <= iNumSenders + 3) {
                    if (iDispType == iNumSenders + 3) {
                        iImageType = 1;
                    } else {
                        iDispUserID = MultipleQuestioners.GetSenderID(iDispType - 2);
                        if (iDispUserID < 0) {
                            // An empty sender slot falls back to a blank display.
                            return SetDispType(0);
                        }
                        // user has a webcam and is sending video
                        if ((JoinNet.g_ControlPanel.GetUserCap(iDispUserID) & 2) != 0 &&
                            jnkernel.jn_info_GetVideoSendingStatus(iDispUserID) != 2) {
                            // Image 1 is used when the user's capability has bit 2 set and the
                            // sending status is not 2; otherwise image 3 shows the user's picture.
                            iImageType = 1;
                        } else {
                            iImageType = 3;
                        }
                    }
                }
                break;
            }

            // Saved before the stop-receiving override below, so RecvVideo(true) can bring this
            // user back later.
            m_iDefaultDispUserID = iDispUserID;
            if (g_bStopRecvVideo && iDispUserID >= 0) {
                iDispType = 0;
                iDispUserID = -1;
                iImageType = 4;
            }

            // Nothing changes when the user and the type are the same, or when both the old and
            // new types lie outside 0..3. For example, user 5 at type 4 moving to type 5 counts as
            // unchanged.
            bDispChange = !(iDispUserID == m_iDispUserID && (iDispType == m_iDispType || ((m_iDispType < 0 || m_iDispType > 3) && (iDispType < 0 || iDispType > 3))));
            if (!bDispChange && iDispUserID >= 0) {
                iCurImageType = JNVideoView.m_iImageType;
                // For the same user, a different image type still counts as a change, except a
                // request for 1 while the view shows 2.
                if (iImageType != iCurImageType) {
                    bDispChange = !(iImageType == 1 && iCurImageType == 2);
                }
            }

            if (bDispChange) {
                // The old request is released before the new one, so the reference counts stay
                // balanced when the user changes.
                if (m_iDispUserID >= 0) {
                    StopVideo(m_iDispUserID);
                }
                m_iDispType = iDispType;
                m_iDispUserID = iDispUserID;

                // A user picture is passed only for image types 1 and 3.
                VideoView.SetImageType(iImageType, (iImageType != 3 && iImageType != 1) ? null : JoinNet.g_ControlPanel.GetUserPicture(iDispUserID));

                if (iDispUserID >= 0) {
                    RequestVideo(iDispUserID);
                }
                SetVirtualBorderTitleName(iDispUserID);
            }
	    }
	    return iDispType;
    }

    /**
     * Sets the title from the displayed user and type. A name is used only for IDs below 5000 and
     * types from 2 up to the current sender count plus 1. A name of 24 characters or more is cut
     * to 24 characters plus "...", with the "(*)" prefix counted, so a 30-character name shows as
     * 27 characters. An empty name, self view and recorded view use string resources.
     */
    protected void SetVirtualBorderTitleName(int iUserID)
    {
        try {
            if (m_UserNameView != null) {
                int wm = jnkernel.jn_info_GetWorkMode();
                int iMaxDispTypes = MultipleQuestioners.GetCurNumSenders() + 2;
                String strText = null;
                if (iUserID >= 0 && iUserID < 5000 && m_iDispType >= 2 && m_iDispType < iMaxDispTypes) {
                    strText = JoinNet.g_ControlPanel.GetUserName(iUserID);
                    if (strText.length() > 0) {
                        if (iUserID == MultipleQuestioners.GetSenderID(0)) {
                            strText = "(*)" + strText;
                        }
                        if (strText.length() >= 24) {
                            strText = strText.substring(0, 24) + "...";
                        }
                    } else {
                        strText = JNUtil.LoadString(R.string.IDS_PUBLIC_VIEW);
                    }
                } else if (m_iDispType == 1) {
                    strText = JNUtil.LoadString(R.string.IDS_SELFVIEW);
                } else if (wm == 1 || wm == 2) {
                    strText = JNUtil.LoadString(R.string.IDS_RECORDEDVIEW);
                }
                m_UserNameView.setText((strText == null) ? "" : strText);
            }
        }
        catch (Exception e) {
            JNLog.ReportException(e, "PlayVideoThread::SetVirtualBorderTitleName()");
        }
    }

    /**
     * Without the default-controller flag, senders are searched from the last slot down, and the
     * first one other than this user with capability bit 2 is shown. For example, with [me, A
     * without a camera, B with one], B at index 2 gives type 4. If none is found, a token holder
     * gets min(3, senders+1) and others get 2. With the flag, the controller is shown, or the
     * slot-0 sender when there is no controller among the senders.
     */
    public int ResetDispType()
    {
        int iMyID;

        if (! m_bDefControllerTokenHolderVideo) {
            iMyID = MultipleQuestioners.GetMyID();
            int iCurNumSenders = MultipleQuestioners.GetCurNumSenders();
            for (int i = iCurNumSenders - 1; i >= 0; --i) {
                int iSenderID = MultipleQuestioners.GetSenderID(i);
                if (iSenderID != iMyID && iSenderID >= 0 && (JoinNet.g_ControlPanel.GetUserCap(iSenderID) & 2) != 0) {
                    return SetDispType(i + 2);
                }
            }

            return SetDispType(jnkernel.jn_info_IsTokenHolder() ? Math.min(3, iCurNumSenders + 1) : 2);
        }

        if (jnkernel.jn_info_IsMeetingControlSupportedByMCU()) {
            iMyID = jnkernel.jn_info_GetController();
        } else {
            iMyID = -1;
        }
        if (iMyID < 0 || ! MultipleQuestioners.IsSender(iMyID)) {
            iMyID = MultipleQuestioners.GetSenderID(0);
        }

        DispUser(iMyID);
        return m_iDispType;
    }

    protected int RequestVideo(int iUserID)
    {
        int iNewRef = -1;

        if (iUserID >= 0) {
            try {
                VideoCodec pCodec;
                synchronized (g_VideoCodec) {
                    pCodec = FindCodec(iUserID, false);
                    if (pCodec == null) {
                        pCodec = FindCodec(-1, true);
                        if (pCodec == null) {
                            return iNewRef;
                        }
    
                        pCodec.m_iUserID = iUserID;
                        pCodec.m_bWaitForIFrame = true;
                        if (pCodec.m_pMC264Dec != null) {
                            pCodec.m_pMC264Dec.Release();
                        }
                        pCodec.m_dTimeDiff = Double.MAX_VALUE;
                    }

                    if (MultipleQuestioners.IsSender(iUserID)) {
                        pCodec.m_iNewRef ++;
                    } else {
                        pCodec.m_iNewRef = 0;
                    }
                }
                // Called outside the block, but UpdateVideoChange takes the same codec lock
                // itself.
                UpdateVideoChange();
                iNewRef = pCodec.m_iNewRef;
            }
            catch (Exception e) {
                JNLog.ReportException(e, "PlayVideoThread::RequestVideo()");
            }
        }
        return iNewRef;
    }

    /**
     * Removes one request and returns the new pending count. A count already at or below zero is
     * returned unchanged without calling UpdateVideoChange, so the count never goes below zero
     * here.
     */
    protected int StopVideo(int iUserID)
    {
        int iNewRef = -1;
        if (iUserID >= 0) {
            try {
                VideoCodec pCodec;
                synchronized (g_VideoCodec) {
                    pCodec = FindCodec(iUserID, false);
                    if (pCodec == null) {
                        return iNewRef;
                    }
    
                    if (pCodec.m_iNewRef <= 0) {
                        return pCodec.m_iNewRef;
                    }
    
                    if (MultipleQuestioners.IsSender(iUserID)) {
                        pCodec.m_iNewRef --;
                    } else {
                        pCodec.m_iNewRef = 0;
                    }
                }
                UpdateVideoChange();
                iNewRef = pCodec.m_iNewRef;
            }
            catch (Exception e) {
                JNLog.ReportException(e, "PlayVideoThread::StopVideo()");
            }
        }
        return iNewRef;
    }

    /**
     * Sends the current preference again, unbinds the codec from its user, zeroes both counts and
     * clears the title. No stop command is sent to the kernel for the previous user.
     */
    public void ResetVideo()
    {
        try {
            jnkernel.jn_command_UpdatePreference(g_bPreferQuestioner);
            synchronized (g_VideoCodec) {
                g_VideoCodec.m_iUserID = -1;
                g_VideoCodec.m_bDataRecv = false;
                g_VideoCodec.m_iNewRef = g_VideoCodec.m_iRef = 0;
                if (g_VideoCodec.m_pHMVideoDec != null) {
                    g_VideoCodec.m_pHMVideoDec = null;
                }
            }

            SetVirtualBorderTitleName(-1);
        }
        catch (Exception e) {
            JNLog.ReportException(e, "PlayVideoThread::ResetVideo()");
        }
    }

    protected static void UpdateCodec(VideoCodec pCodec)
    {
        if (pCodec != null) {
            try {
                if (pCodec.m_iRef > 0 && pCodec.m_iNewRef <= 0 && pCodec.m_pMC264Dec != null) {
                    pCodec.m_pMC264Dec.Release();
                    pCodec.m_pMC264Dec = null;
                    pCodec.m_bWaitForIFrame = true;
                }

                pCodec.m_iRef = pCodec.m_iNewRef;
            }
            catch (Exception e) {
                JNLog.ReportException(e, "PlayVideoThread::UpdateCodec()");
            }
        }
    }

    /**
     * Compares the senders last seen in slots 0 and 1 with the current ones and sends matching
     * kernel commands. Slot videos active before are counted from m_iRef, and those wanted now
     * from m_iNewRef. A codec bound to a user who was in neither old slot gets per-participant
     * stop and request commands. Every codec involved is then committed, and the current slot IDs
     * are stored.
     */
    protected void UpdateVideoChange()
    {
        try {
            synchronized (g_VideoCodec) {
                VideoCodec[] pOldCodec = {
                    (g_iTQID[0] >= 0) ? FindCodec(g_iTQID[0], false) : null,
                    (g_iTQID[1] >= 0) ? FindCodec(g_iTQID[1], false) : null
                };
                int iOldTQVideos = ((pOldCodec[0] != null && pOldCodec[0].m_iRef > 0) ? 1 : 0) + ((pOldCodec[1] != null && pOldCodec[1].m_iRef > 0) ? 1 : 0);
                int[] iTQID = { MultipleQuestioners.GetSenderID(0), MultipleQuestioners.GetSenderID(1) };
                VideoCodec[] pNewCodec = {
                    (iTQID[0] >= 0) ? FindCodec(iTQID[0], false) : null,
                    (iTQID[1] >= 0) ? FindCodec(iTQID[1], false) : null
                };
                int iNewTQVideos = ((pNewCodec[0] != null && pNewCodec[0].m_iNewRef > 0) ? 1 : 0) + ((pNewCodec[1] != null && pNewCodec[1].m_iNewRef > 0) ? 1 : 0);
        
                // Kernel-wide receiving is switched off only when slot video was active before and
                // none is wanted now.
                if (iOldTQVideos > 0 && iNewTQVideos <= 0) {
                    KernelRecvVideo(false);
                }
        
                VideoCodec pCodec = g_VideoCodec;
                if (pCodec.m_iUserID >= 0 && pCodec.m_iUserID != g_iTQID[0] && pCodec.m_iUserID != g_iTQID[1]) {
                    // Participant video is stopped when it was committed and either is no longer
                    // wanted or the user now sits in a sender slot.
                    if (pCodec.m_iRef > 0 && (pCodec.m_iNewRef <= 0 || pCodec.m_iUserID == iTQID[0] || pCodec.m_iUserID == iTQID[1])) {
                        jnkernel.jn_command_ParticipantVideoStop(pCodec.m_iUserID);
                        UpdateCodec(pCodec);
                    }
        
                    if (pCodec.m_iNewRef > 0) {
                        if (pCodec.m_iRef <= 0 || pCodec.m_iUserID == g_iTQID[0] || pCodec.m_iUserID == g_iTQID[1]) {
                            // Participant video is requested when it is wanted but has not been
                            // committed yet.
                            jnkernel.jn_command_ParticipantVideoRequest(pCodec.m_iUserID);
                        }
                        UpdateCodec(pCodec);
                    }
                }
        
                if (iNewTQVideos > 0) {
                    if (iNewTQVideos == 1) {
                        // With exactly one slot video wanted, the preference is true only when
                        // slot 0 is not the one wanted, for example when only slot 1 has a
                        // request.
                        boolean bPreferQuestioner = ! (pNewCodec[0] != null && pNewCodec[0].m_iNewRef > 0);
                        if (g_bPreferQuestioner != bPreferQuestioner) {
                            jnkernel.jn_command_UpdatePreference(bPreferQuestioner);
                            g_bPreferQuestioner = bPreferQuestioner;
                        }
                    }
                    // Kernel-wide receiving is switched on only when no slot video was active
                    // before.
                    if (iOldTQVideos <= 0) {
                        KernelRecvVideo(true);
                    }
                }
        
                // All four may be the same single codec; because UpdateCodec can be repeated
                // safely, committing it several times gives the same result.
                UpdateCodec(pOldCodec[0]);
                UpdateCodec(pOldCodec[1]);
                UpdateCodec(pNewCodec[0]);
                UpdateCodec(pNewCodec[1]);

                g_iTQID[0] = iTQID[0];
                g_iTQID[1] = iTQID[1];
            }
        }
        catch (Exception e) {
            JNLog.ReportException(e, "PlayVideoThread::UpdateVideoChange()");
        }
    }

    /**
     * Sends the receive-video command that matches work mode 2, 0 or 1; other modes send nothing.
     */
    protected void KernelRecvVideo(boolean bEnable)
    {
        int wm = jnkernel.jn_info_GetWorkMode();
        if (wm == 2) {
            jnkernel.jn_command_PlayerRequestVideo(bEnable);
        } else if (wm == 0) {
            jnkernel.jn_command_RequestVideo(bEnable);
        } else if (wm == 1) {
            jnkernel.jn_command_PlaybackRequestVideo(bEnable);
        }
    }

    /**
     * Starts with a blank display; SetLayout must have run first, because SetDispType uses the
     * view.
     */
    public void Init()
    {
        try {
            SetDispType(0);
        }
        catch (Exception e) {
            JNLog.ReportException(e, "PlayVideoThread::Init()");
        }
    }

    /**
     * Once the default-controller flag is true, it is not read from the kernel again. The display
     * is reset unless this client is the token owner in a web office or third-party meeting. In
     * that case it is reset only when more than one user is present, after kernel receiving has
     * been switched on.
     */
    public void EnterMeeting()
    {
        if (!m_bDefControllerTokenHolderVideo) {
            m_bDefControllerTokenHolderVideo = jnkernel.jn_info_joinnet_token_holder_video();
        }

        jnkernel.jn_info_GetWorkMode();

        if (!jnkernel.jn_info_IsTokenOwner() || (!jnkernel.jn_info_IsWebOffice() && !jnkernel.jn_info_IsThirdParty())) {
            ResetDispType();
        } else if (JoinNet.g_ControlPanel.GetAllUsers(null) > 1) {
            KernelRecvVideo(true);
            ResetDispType();
        }
    }

    /**
     * Acts only when the stop flag actually changes. Enabling unchecks the toggle, whose listener
     * then calls RecvVideo(true), which does nothing because the flag has already been updated.
     * The default user is then shown again, or the display is reset. Always returns true.
     */
    public boolean RecvVideo(boolean bEnable)
    {
        if (g_bStopRecvVideo != ! bEnable) {
            g_bStopRecvVideo = ! bEnable;
            if (m_Layout != null & bEnable) {
                ToggleButton RecvVideoButton = (ToggleButton)m_Layout.findViewById(R.id.RecvVideo);
                if (RecvVideoButton != null) {
                    RecvVideoButton.setChecked(false);
                }
            }
            if (m_iDefaultDispUserID >= 0) {
                DispUser(m_iDefaultDispUserID);
            } else {
                ResetDispType();
            }
        }
        return true;
    }

    public void NewTokenHolder(int iUserID)
    {
        try {
            if (! JoinNet.g_bQuitProgram) {
                int wm = jnkernel.jn_info_GetWorkMode();
                if (wm == 0 && jnkernel.jn_info_IsTokenOwner() && (jnkernel.jn_info_IsWebOffice() || jnkernel.jn_info_IsThirdParty()) && JoinNet.g_ControlPanel.GetAllUsers(null) <= 1) {
                    if (! CaptureVideoThread.g_bStopSendVideo && JoinNet.m_CapVideoThread != null) {
                        // In this branch sending is known to be on, so this call passes true.
                        JoinNet.m_CapVideoThread.SendVideo(! CaptureVideoThread.g_bStopSendVideo);
                    }
                    if (JoinNet.m_CapVideoThread != null && JoinNet.m_CapVideoThread.g_iVideoFmtIndex >= 0) {
                        jnkernel.jn_command_UpdateVideoSendingStatus(! CaptureVideoThread.g_bStopSendVideo);
                    }
                    SetDispType(0);
                } else {
                    ResetDispType();
                }
                
                if (wm == 0 && jnkernel.jn_info_IsTokenHolder() && JoinNet.m_CapVideoThread != null && JoinNet.m_CapVideoThread.g_pEncRate != null) {
                    JoinNet.m_CapVideoThread.g_pEncRate.ForceIFrame();
                }
            }
        }
        catch (Exception e) {
            JNLog.ReportException(e, "PlayVideoThread::NewTokenHolder()");
        }
    }

    /**
     * When the displayed user is no longer a sender, the display is reset. When a sender is added
     * without the default-controller flag and outside type 1, the display switches to the new
     * sender. If that new sender is this client, the user already on display is kept.
     */
    public void NewSender(int iUserID, boolean bSet)
    {
        try {
            int iDefaultDispUserID = -1;
            if (! MultipleQuestioners.IsSender(m_iDispUserID)) {
                ResetDispType();
            } else if (bSet && ! m_bDefControllerTokenHolderVideo && m_iDispType != 1) {
                if (MultipleQuestioners.GetMyID() == iUserID) {
                    if (MultipleQuestioners.IsSender(m_iDispUserID)) {
                        iUserID = m_iDispUserID;
                    } else {
                        int iMyID;
                        if (jnkernel.jn_info_IsMeetingControlSupportedByMCU()) {
                            iMyID = jnkernel.jn_info_GetController();
                        } else {
                            iMyID = -1;
                        }
                        iUserID = (iMyID >= 0) ? iMyID : MultipleQuestioners.GetSenderID(0);
                    }
                }
                if (iUserID >= 0) {
                    DispUser(iUserID);
                }
            }
            if (iDefaultDispUserID >= 0) {
                m_iDefaultDispUserID = iDefaultDispUserID;
            }
        }
        catch (Exception e) {
            JNLog.ReportException(e, "PlayVideoThread::NewSender()");
        }
    }

    /**
     * Runs SetDispType again with the same type, so the image type follows the user's new camera
     * or sending status.
     */
    public void VideoStatusChange(int iUserID)
    {
        if (m_iDispUserID == iUserID) {
            SetDispType(m_iDispType);
        }
    }

    /**
     * Trims the receive queue once it holds 5 or more packets. With an active codec and receiving
     * on, steps run until the queue is short enough. First, packets from other users are dropped.
     * Next, non-key frames above layer 1 are removed. Then the oldest packet is removed. At 12 or
     * more, every non-key frame is dropped. With no active codec, or with receiving stopped, the
     * whole queue is cleared.
     */
    public void VideoRecvQueControl()
    {
        try {
            if (g_VideoRecvQueue.size() >= 5) {
                int iCodecUserID, iCodecRef;
                synchronized (g_VideoCodec) {
                    iCodecUserID = g_VideoCodec.m_iUserID;
                    iCodecRef = g_VideoCodec.m_iRef;
                }
                if (iCodecUserID >= 0 && iCodecRef > 0 && !g_bStopRecvVideo) {
                    // delete frames not from the current user
                    ListIterator<MediaPacket> iterator = g_VideoRecvQueue.listIterator();
                    while (iterator.hasNext()) {
                        MediaPacket mediaPacket = iterator.next();
                        int iUserID = jnkernel.jn_info_GetSSRC(mediaPacket.m_pPacket);
                        if (iUserID >= 0 && iUserID == iCodecUserID) {
                            continue;
                        }
                        iterator.remove();
                    }

                    int iVdoFrmCount = g_VideoRecvQueue.size();
                    if (iVdoFrmCount >= 5) {
                        int iHeaderSize = jnkernel.jn_info_GetPacketHeaderSize();
                        // Single-element output that IsKeyFrame fills with the layer of each
                        // packet it checks.
                        int[] iLayer = new int[1];

                        // delete non key frames of upper layers
                        iterator = g_VideoRecvQueue.listIterator(g_VideoRecvQueue.size());
                        while (iterator.hasPrevious()) {
                            MediaPacket mediaPacket = iterator.previous();
                            byte[] pPacket = mediaPacket.GetPacket();
                            if (!EncRate.IsKeyFrame(pPacket, iHeaderSize, mediaPacket.m_nPacketSize - iHeaderSize, mediaPacket.m_nMediaType, iLayer) && iLayer[0] > 1) {
                                iterator.remove();
                            }
                        }

                        if (g_VideoRecvQueue.size() >= 5) {
                            iterator = g_VideoRecvQueue.listIterator(g_VideoRecvQueue.size());
                            while (iterator.hasPrevious()) {
                                MediaPacket mediaPacket = iterator.previous();
                                if (mediaPacket.m_nMediaType == 18 || mediaPacket.m_nMediaType == 19) {
                                    continue;
                                }
                                byte[] pPacket = mediaPacket.GetPacket();
                                if (EncRate.IsKeyFrame(pPacket, iHeaderSize, mediaPacket.m_nPacketSize - iHeaderSize, mediaPacket.m_nMediaType, iLayer)) {
                                    break;
                                }
                            }

                            // The iterator is moved back to the head, so the remove below takes
                            // out the oldest packet.
                            while (iterator.hasPrevious()) {
                                iterator.previous();
                            }
                            iterator.remove();

                            if (g_VideoRecvQueue.size() >= 12) {
                                // still too many frames: keep only key frames
                                int iAfterLastIFramesRemoved = 0;
                                iterator = g_VideoRecvQueue.listIterator(g_VideoRecvQueue.size());
                                while (iterator.hasPrevious()) {
                                    MediaPacket mediaPacket = iterator.previous();
                                    byte[] pPacket = mediaPacket.GetPacket();
                                    if (!EncRate.IsKeyFrame(pPacket, iHeaderSize, mediaPacket.m_nPacketSize - iHeaderSize, mediaPacket.m_nMediaType, iLayer)) {
                                        iterator.remove();
                                        ++ iAfterLastIFramesRemoved;
                                    }
                                }
                                // The count covers every removal since the user filter, for
                                // example 14 packets going down to 9 gives 5.
                                int iFramesRemoved = iVdoFrmCount - g_VideoRecvQueue.size();
                                if (iFramesRemoved > 0) {
                                    JNLog.DEBUG_ARG_LOG(0, "Video queue full. Remove %d,%d frames", iFramesRemoved, iAfterLastIFramesRemoved);
                                    Log.w("JoinNet", "Video queue full. Remove " + iFramesRemoved + "," + iAfterLastIFramesRemoved + " frames");
                                    return;
                                }
                            }
                            return;
                        }
                    }
                } else {
                    while (g_VideoRecvQueue.size() > 0) {
                        g_VideoRecvQueue.removeFirst();
                        Log.d("JoinNet", "VideoRecvQueControl remove wong user id " + iCodecUserID + " " + iCodecRef + " " + g_bStopRecvVideo);
                    }
                }
            }
        }
        catch (Exception e) {
            JNLog.ReportException(e, "PlayVideoThread::VideoRecvQueControl()");
        }
    }

    @Override
    public void onAttachedToWindow(JNResizeLayout Layout, boolean bMainWindow)
    {
        UpdateChildLayout(Layout, bMainWindow);
    }

    /**
     * The control bar is shown in the main window or when the layout is expanded, and hidden
     * otherwise; the main window also switches the soft input mode to adjust-pan.
     */
    void UpdateChildLayout(JNResizeLayout Layout, boolean bMainWindow)
    {
        if (bMainWindow) {
            JoinNet.m_JoinNet.AdjustSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        ViewGroup CtrlLayout = (ViewGroup)Layout.findViewById(R.id.CtrlLinearLayout);
        if (CtrlLayout != null) {
            boolean bExpanded = Layout.IsExpanded();
            CtrlLayout.setVisibility((bMainWindow || bExpanded) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * After a meeting ends, a flag that was set is read again from the saved setting, where only
     * the value 1 keeps it true and the default of -1 clears it.
     */
    public void MeetingDrop()
    {
        if (m_bDefControllerTokenHolderVideo) {
            int iDefControllerTokenHolderVideo = JNPreference.GetProfileInt("Settings_Video_Default Token Holder", -1);
            m_bDefControllerTokenHolderVideo = (iDefControllerTokenHolderVideo == 1);
        }
    }

    /**
     * The new picture is applied only for the displayed user and only while the image type is 1 or
     * 3, the types SetDispType gives a picture to.
     */
    public void UserPictureUpdate(int iUserID)
    {
        try {
            if (iUserID == m_iDispUserID && (JNVideoView.m_iImageType == 1 || JNVideoView.m_iImageType == 3)) {
                Bitmap CustomBmp = JoinNet.g_ControlPanel.GetUserPicture(iUserID);
                if (CustomBmp != null) {
                    JNVideoView VideoView = (JNVideoView)m_VideoView;
                    VideoView.SetImageType(JNVideoView.m_iImageType, CustomBmp);
                }
            }
        }
        catch (Exception e) {
            JNLog.ReportException(e, "CMainVideoDlg::OnUserPicture()");
        }
    }
};
