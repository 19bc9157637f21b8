/*
 * Chooses a video encoder and runs rate control for up to three outgoing video layers. SetEncoder
 * builds one encoder under m_csVideoEnc. UpdateBitRate and SetVideoQuality then call SetLayer,
 * which records each layer's size, frame rate, byte budget and target frame size, and forces an
 * intra frame. For each captured frame, FrameSkip picks a layer and EncodeFrame encodes it; on
 * layer 0 it first runs UpdateRateControl, which retunes rates once per second and schedules
 * periodic intra frames. After each output frame, UpdateCodec adds to the layer's sending span and
 * moves the quantizer toward the target frame size.
 */
package com.elvovel.joinnet.AV;

import android.os.SystemClock;

import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.JNUI.Size;
import com.elvovel.joinnet.Jav.H264DecNative;
import com.elvovel.joinnet.Jav.H264EncNative;
import com.elvovel.joinnet.Jav.HMVideoDecNative;
import com.elvovel.joinnet.Jav.HMVideoEncNative;
import com.elvovel.joinnet.Jav.JavNative;
import com.elvovel.joinnet.Jav.O264EncNative;
import com.elvovel.joinnet.JoinNet;
import com.elvovel.joinnet.fregment.JNMediaCodecH264Enc;
import com.elvovel.joinnet.jnkernel;

public class EncRate
{
	/**
	 * Every per-layer array below has MAX_LAYERS entries; index 0 is the base layer and higher
	 * indexes are enhancement layers.
	 */
	public static final int MAX_LAYERS			= 3;
	public static final int BASE_LAYER_NUM		= 1;
	/**
	 * m_nFormat and the frame type passed to UpdateCodec take PCT_INTRA or PCT_INTER.
	 */
	public static final int PCT_INTRA			= 0;
	public static final int PCT_INTER			= 1;
	public static final int PCT_PB				= 6;
	
	/**
	 * JavNative.Init runs once, when the class is initialized, before any instance exists or any
	 * static method runs.
	 */
	static 
	{
		JavNative.Init();
	}
	
	public static int DEF_VID_FPS = 30;
	
	/**
	 * Guards the encoder references and the format, quantizer and rate state; EncodeFrame,
	 * SetEncoder, ForceIFrame, UpdateBitRate and UpdateRateControl all take it.
	 */
	protected Object	m_csVideoEnc = new Object();
	

	/**
	 * Set by SetEncoder to 0, 3, 16, 17 or 18, and copied into the caller's EncoderType[0] on
	 * every encode.
	 */
	int					m_dwEncoderType = 0;
	/**
	 * SetEncoder frees all four references before building, so at most one of them is non-null.
	 */
	H264EncNative		m_pH264Enc;
	HMVideoEncNative	m_pHMVideoEnc;
	O264EncNative		m_pO264Enc;
	JNMediaCodecH264Enc	m_pMC264Enc;

	/**
	 * Frame type for the next base-layer frame: set to PCT_INTRA to request a key frame, and
	 * cleared to PCT_INTER once an encoder accepts that frame.
	 */
	protected int		m_nFormat;

	/**
	 * Seconds between scheduled intra frames; 0 makes every frame intra.
	 */
	protected int		m_nIRefreshRate = 6;
	/**
	 * Countdown in seconds to the next scheduled intra frame, refilled from m_nIRefreshRate.
	 */
	protected int		m_nSecs;
	
	/**
	 * m_iQuant holds the current quantizer, m_iMaxQI caps it on intra frames and m_iMaxQP on inter
	 * frames; m_iMaxBps is in bytes per second (bits divided by 8).
	 */
	protected int		m_iQuant[] = new int[MAX_LAYERS];
	protected int		m_iMaxQI[] = new int[MAX_LAYERS];
	protected int		m_iMaxQP[] = new int[MAX_LAYERS];
	protected int		m_iMaxBps[] = new int[MAX_LAYERS];		
	

	protected int		m_iLayers;
	/**
	 * Target frames per second and the capture interval in milliseconds for each layer.
	 */
	protected int		m_nTargetFrmRate[] = new int[MAX_LAYERS];
	protected int		m_dwCapInterval[] = new int[MAX_LAYERS];

	/**
	 * Per layer: milliseconds of sending still owed, bytes produced in the current second, frames
	 * encoded since the last rate update, and target bytes per frame.
	 */
	protected int		m_iSendingSpan[] = new int[MAX_LAYERS];
	protected int		m_nSendBytes[] = new int[MAX_LAYERS];
	protected int		m_nFrmEnc[] = new int[MAX_LAYERS];
	protected int		m_nTargetFrmSize[] = new int[MAX_LAYERS];
	

	/**
	 * Motion search distance handed to the HM encoder through SetMode('s', ...).
	 */
	protected int		m_iSearchDist[] = new int[MAX_LAYERS];
	protected int		m_iWidth[] = new int[MAX_LAYERS];
	protected int		m_iHeight[] = new int[MAX_LAYERS];
	
	protected int		m_nMaxFrmRate[] = new int[MAX_LAYERS];
	/**
	 * elapsedRealtime of the last frame FrameSkip let through; 0 means none yet.
	 */
	protected long		m_dwTimeLastEnc[] = new long[MAX_LAYERS];
	
	/**
	 * 0 means rate control is still warming up after ForceIFrame.
	 */
	protected long		m_dwLastRCTime;
	protected long		m_dwFirstIFrameTime;
	
	/**
	 * Read by EncodeFrame to set the HM encoder's last flag, and by UpdateCodec to decide whether
	 * to widen the search distance.
	 */
	public float		m_fRatio = 0;
	
	public EncRate()
	{
		m_nIRefreshRate = 6;
		m_fRatio = 0.0F;

		JNUtil.memset(m_iSendingSpan, 0, m_iSendingSpan.length);
		JNUtil.memset(m_nSendBytes, 0, m_nSendBytes.length);
		JNUtil.memset(m_nFrmEnc, 0, m_nFrmEnc.length);
		for(int i = 0; i < MAX_LAYERS; ++i)
			m_iSearchDist[i] = 16;
	}
	
	
	/**
	 * Returns the number of bytes written at pEncBitStream[iEncOfst], or 0 when the layer is not
	 * configured or an exception occurs. On the MediaCodec path the frame is only queued, and any
	 * finished output is dequeued, so the size returned can belong to an earlier frame.
	 */
	public int EncodeFrame(byte[] pData, int iCapWidth, int iCapHeight, int iRotationDegrees, boolean bReverse, 
			int iImageFormat, byte[] pEncBitStream, int iEncOfst, int EncoderType[], int iLayer)
	{
		int nFrameSize = 0;
		int nFormat;
		int nQuant;

		try 
		{
			EncoderType[0] = m_dwEncoderType;
			// Layers that SetLayer has not configured yet are ignored.
			if(iLayer >= m_iLayers)
				return 0;

			// Runs once per base-layer frame and outside m_csVideoEnc, because it takes the
			// capture thread's lock first.
			if(iLayer == 0)
				UpdateRateControl();

			synchronized(m_csVideoEnc)
			{
				// Every frame is intra when refresh is 0; the base layer follows m_nFormat;
				// enhancement layers are always inter.
				if(m_nIRefreshRate == 0)
					nFormat = PCT_INTRA;
				else if(iLayer == 0)
					nFormat = m_nFormat;
				else
					nFormat = PCT_INTER;
				// Intra frames are limited to m_iMaxQI; for example, with quant 25 and max QI 20,
				// the frame is encoded at 20.
				if(nFormat == PCT_INTRA && m_iQuant[iLayer] > m_iMaxQI[iLayer])
					nQuant = m_iMaxQI[iLayer];
				else
					nQuant = m_iQuant[iLayer];	

				if(m_pHMVideoEnc != null)
				{
					// Clearing the request after submitting means each ForceIFrame produces one
					// intra base frame.
					if(iLayer == 0 && m_nIRefreshRate > 0)
						m_nFormat = PCT_INTER;

					// The final flag is true when m_fRatio * 30 / (rate0 + rate1 + 1) exceeds 4;
					// for example, a ratio of 2 with rates 6 and 9 gives 60 / 16 = 3.75, so the
					// flag is false.
					nFrameSize = m_pHMVideoEnc.EncodeFrame(pData, iCapWidth, iCapHeight, 
							iRotationDegrees, bReverse, iImageFormat, 
							pEncBitStream, iEncOfst, nFormat, nQuant, iLayer + 1, (float)m_fRatio * DEF_VID_FPS / (m_nTargetFrmRate[0] + m_nTargetFrmRate[1] + 1) > 4.0f);
				}
				else if(m_pMC264Enc != null)
				{
					boolean bQueued = m_pMC264Enc.QueueRawFrame(pData, iCapWidth, iCapHeight, 
							iRotationDegrees, bReverse, iImageFormat, (nFormat == PCT_INTRA));
					// The request is cleared only when MediaCodec accepted the frame, so a refused
					// frame keeps asking for intra.
					if(bQueued && iLayer == 0 && m_nIRefreshRate > 0)
						m_nFormat = PCT_INTER;
					// A null output buffer only queues input; UpdateCodec then runs through
					// DequeueFrame.
					if(pEncBitStream != null)
						nFrameSize = DequeueFrame(pEncBitStream, iEncOfst, EncoderType);
					return nFrameSize;
				}
				else if(m_pO264Enc != null)
				{
					if(iLayer == 0 && m_nIRefreshRate > 0)
						m_nFormat = PCT_INTER;
					nFrameSize = m_pO264Enc.EncodeFrame(pData, iCapWidth, iCapHeight, iImageFormat, iRotationDegrees, bReverse,
							pEncBitStream, iEncOfst, nFormat == PCT_INTRA ? H264EncNative.I_SLICE : H264EncNative.P_SLICE);
				}
				else if(m_pH264Enc != null)
				{
					if(iLayer == 0 && m_nIRefreshRate > 0)
						m_nFormat = PCT_INTER;
					nFrameSize = m_pH264Enc.EncodeFrame(pData, iCapWidth, iCapHeight, iImageFormat, iRotationDegrees, false, 
							pEncBitStream, iEncOfst, nFormat == PCT_INTRA ? H264EncNative.I_SLICE : H264EncNative.P_SLICE, nQuant);
				}
			}

			// Quantizer and sending-span bookkeeping happen only when output was produced.
			if(nFrameSize > 0)
				UpdateCodec(nFrameSize, iLayer, nFormat);

		} 
		catch (Exception e) 
		{
			JNLog.ReportException(e, "CEncRate::EncodeFrame()");
			return 0;
		}
		
		return nFrameSize;
	}

	void UpdateCodec(int nFrameSize, int iLayer, int iFrameType)
	{
		int nSize;
		int nPacket;
		int iTargetRate;
		int dwSendingSpan;
		int iRate;
		
		++m_nFrmEnc[iLayer];

		// Counts packets by rounding up over the payload per packet; with MTU 1400 and header 40
		// (payload 1360), a 3000-byte frame needs 3 packets, so nSize = 3000 + 3 * 40 = 3120.
		nPacket = (jnkernel.jn_info_GetMTUSize() - jnkernel.jn_info_GetPacketHeaderSize() - 1 + nFrameSize)
				/ (jnkernel.jn_info_GetMTUSize() - jnkernel.jn_info_GetPacketHeaderSize());
		nSize = nFrameSize + nPacket * 40;
		iRate = 0;
		// The budget left for this layer is the kernel target rate in bytes minus the maximum
		// bytes per second of every lower layer.
		for(int i = 0; i < iLayer; ++i)
			iRate += m_iMaxBps[i];
		iTargetRate = Math.min(m_iMaxBps[iLayer], jnkernel.jn_info_Get_targetrate() / 8 - iRate);
		// The span is the milliseconds needed to send nSize at that rate; for example, 3120 bytes
		// at 15000 B/s gives 208 ms. A budget of 100 B/s or less counts as 2000 ms.
		if(iTargetRate > 100)
			dwSendingSpan = nSize * 1000 / iTargetRate;
		else
			dwSendingSpan = 2000;
		// A layer that has a higher layer above it is charged at least a quarter of its capture
		// interval.
		if(iLayer + 1 < m_iLayers)
			dwSendingSpan = Math.max(dwSendingSpan, (int)m_dwCapInterval[iLayer] / 4);
			
		// FrameSkip pays this span down by the time that passes between frames.
		m_iSendingSpan[iLayer] += dwSendingSpan;
		m_nSendBytes[iLayer] += nSize;

		if(m_pHMVideoEnc != null || m_pH264Enc != null)
		{
			if(m_pHMVideoEnc != null)
			{
				// While periodic refresh is on, intra frames are expected to be large and leave
				// the quantizer alone.
				if(iFrameType == PCT_INTRA && m_nIRefreshRate > 0)
					;
				else if(nSize >= m_nTargetFrmSize[iLayer])
				{
					// An oversized frame raises quant by size / target, capped at 8; for example,
					// target 2000 and size 5000 add 2. The result is limited to m_iMaxQP, and the
					// search distance goes back to 16.
					m_iQuant[iLayer] += Math.min(nSize / Math.max(m_nTargetFrmSize[iLayer], 1), 8);
					m_iQuant[iLayer] = Math.min(m_iQuant[iLayer], m_iMaxQP[iLayer]);
					m_iSearchDist[iLayer] = 16;
					m_pHMVideoEnc.SetMode('s', m_iSearchDist[iLayer], 0, 0);
				}
				else if(nSize <= m_nTargetFrmSize[iLayer] * 3 / 4)
				{
					// A frame at or below 3/4 of target lowers quant by target * 3 / (size * 4);
					// target 4000 with size 1000 lowers it by 3.
					m_iQuant[iLayer] -= Math.min(m_nTargetFrmSize[iLayer] * 3 / (nSize * 4), 8);
					if(m_iQuant[iLayer] < 2)
					{
						m_iQuant[iLayer] = 2;
						// At the quantizer floor of 2, a frame at or below half the target narrows
						// the search by one (not below 0), unless m_fRatio is above 1.2, which
						// restores 16.
						if(nSize <= m_nTargetFrmSize[iLayer] / 2)
						{
							if(m_fRatio > 1.2f)
								m_iSearchDist[iLayer] = 16;
							else
							{
								--m_iSearchDist[iLayer];
								m_iSearchDist[iLayer] = Math.max(m_iSearchDist[iLayer], 0);
							}
							m_pHMVideoEnc.SetMode('s', m_iSearchDist[iLayer], 0, 0);
						}
					}
				}
			}
			else if(m_pH264Enc != null)
			{
				if(iFrameType == PCT_INTRA && m_nIRefreshRate > 0)
					;
				else if(nSize >= m_nTargetFrmSize[iLayer])
				{
					// Same rule for software H.264, with a step cap of 12 and a floor of 0.
					m_iQuant[iLayer] += Math.min(nSize / Math.max(m_nTargetFrmSize[iLayer], 1), 12);
					m_iQuant[iLayer] = Math.min(m_iQuant[iLayer], m_iMaxQP[iLayer]);
				}
				else if(nSize <= m_nTargetFrmSize[iLayer] * 3 / 4)
				{
					m_iQuant[iLayer] -= Math.min(m_nTargetFrmSize[iLayer] * 3 / (nSize * 4), 12);
					if(m_iQuant[iLayer] < 0)
					{
						m_iQuant[iLayer] = 0;
					}
				}
			}
		}
	}
	
	boolean SetEncoder(int dwEncoderType, Size szVideo)
	{
		synchronized(m_csVideoEnc)
		{
			// A type 3 encoder above 720x576 (414720 pixels) is rejected.
			if((dwEncoderType == 3 && szVideo.cx * szVideo.cy > 720 * 576)
					|| (dwEncoderType != 0 && dwEncoderType != 3 && (dwEncoderType < 16 || dwEncoderType > 18)))
				return false;
			m_dwEncoderType = dwEncoderType;


			// An oversized type 3 and unknown types are refused above, before the type is recorded
			// or anything is freed. The first switch keeps an encoder that already fits and
			// returns true without rebuilding it.
			switch(dwEncoderType)
			{
			case 0:
				break;

			case 3:
				if(m_pHMVideoEnc != null)
					return true;
				break;

			case 16:
				if(m_pMC264Enc != null || m_pO264Enc != null)
					return true;
				if(szVideo.cx * szVideo.cy <= 720 * 576 && m_pH264Enc != null)
					return true;
				break;

			case 17:
				if(m_pMC264Enc != null || m_pO264Enc != null)
					return true;
				break;
				
			case 18:
				if(m_pMC264Enc != null)
					return true;
				break;

			default:
				return false;
			}


			// Frees the encoder and the static frame-type decoders; m_iLayers is reset to 0, so
			// EncodeFrame returns 0 until SetLayer runs again.
			if(m_pHMVideoEnc != null)
			{
				m_pHMVideoEnc.Free();
				m_pHMVideoEnc = null;
			}
			if(m_HMVideoFrameType != null)
			{
				m_HMVideoFrameType.Free();
				m_HMVideoFrameType = null;
			}
			if(m_pMC264Enc != null)
			{
				m_pMC264Enc.Release();
				m_pMC264Enc = null;
			}
			if(m_pO264Enc != null)
			{
				m_pO264Enc.Free();
				m_pO264Enc = null;
			}
			if(m_pH264Enc != null)
			{
				m_pH264Enc.Free();
				m_pH264Enc = null;
			}
			if(m_H264FrameType != null)
			{
				m_H264FrameType.Free();
				m_H264FrameType = null;
			}

			m_iLayers = 0;

			switch(dwEncoderType)
			{
			// Type 0 leaves no encoder and skips the forced intra frame.
			case 0:
				return true;

			case 3:
				m_pHMVideoEnc = new HMVideoEncNative();
				if(m_pHMVideoEnc != null)
					SetMaxQuant(31, 31, 0);
				if(m_HMVideoFrameType == null)
					m_HMVideoFrameType = new HMVideoDecNative();
				break;

			case 16:
				// Type 16 prefers MediaCodec and otherwise uses the software H.264 encoder when
				// the frame fits 720x576.
				if(JNMediaCodecH264Enc.IsAvailable())
				{
					m_pMC264Enc = new JNMediaCodecH264Enc();
					m_H264FrameType = new H264DecNative();
					break;
				}
				if(szVideo.cx * szVideo.cy <= 720 * 576)
				{
					m_pH264Enc = new H264EncNative();
					SetMaxQuant(51, 51, 0);
					m_H264FrameType = new H264DecNative();
					break;
				}				
				// frame too large for the software encoder: falls through
				
			case 17:
			case 18:
				// If neither MediaCodec nor O264 is available, only the frame-type decoder is
				// created.
				if(JNMediaCodecH264Enc.IsAvailable())
					m_pMC264Enc = new JNMediaCodecH264Enc();
				else if(O264EncNative.IsAvailable())
					m_pO264Enc = new O264EncNative();
				m_H264FrameType = new H264DecNative();
				break;

			default:
				return false;
			}

			// A newly built encoder starts with an intra frame.
			ForceIFrame();

			return true;
		}
	}

	/**
	 * HM limits are clamped to 2..31 and H.264 limits to at most 51, then copied to every layer
	 * above iLayer. If no encoder matches, the entry at iLayer keeps its old value.
	 */
	protected void SetMaxQuant(int iMaxQI, int iMaxQP, int iLayer)
	{
		if(m_pHMVideoEnc != null && m_pHMVideoEnc.m_iCodecID != 0)
		{
			m_iMaxQI[iLayer] = Math.max(Math.min(iMaxQI, 31), 2);
			m_iMaxQP[iLayer] = Math.max(Math.min(iMaxQP, 31), 2);
		}
		else if(m_pH264Enc != null && m_pH264Enc.m_iCodecID != 0)
		{
			m_iMaxQI[iLayer] = Math.min(iMaxQI, 51);
			m_iMaxQP[iLayer] = Math.min(iMaxQP, 51);
		}
		
		for(int i = iLayer + 1; i < MAX_LAYERS; ++i)
		{
			m_iMaxQI[i] = m_iMaxQI[iLayer];
			m_iMaxQP[i] = m_iMaxQP[iLayer];
		}
	}
	
	/**
	 * Resetting m_dwLastRCTime restarts warm-up. During warm-up UpdateRateControl requests intra
	 * again on every base frame until EncodeFrame has cleared the request and 500 ms have passed.
	 * FrameSkip also holds back enhancement layers during warm-up.
	 */
	public void ForceIFrame()
	{
		synchronized(m_csVideoEnc)
		{
			m_dwLastRCTime = 0;
			m_dwFirstIFrameTime = SystemClock.elapsedRealtime();

			m_nFormat = PCT_INTRA;
			
			if(m_pO264Enc != null)
				m_pO264Enc.ForceIntraFrame();
			if(m_pMC264Enc != null)
				m_pMC264Enc.ForceIFrame();
		}
	}

	
	public void SetVideoQuality(int iQuality)
	{
		int max;

		{
			// max = clamp(7 - iQuality, 0, 7); quality 5 gives 2. This value is the refresh
			// interval in seconds and the index into the quantizer tables.
			max = 7;
			max = Math.min(max - iQuality, 7);
			max = Math.max(max, 0);

			SetIRefreshRate(max);

			if(m_pHMVideoEnc != null)
			{
				int iQI[] = {4, 5, 6, 8, 10, 13, 17, 31};
				int iQP[] = {5, 7, 9, 12, 16, 22, 30, 31};
				int iInc;
				// iInc grows with pixel rate relative to the target bit rate, capped at 2 * (max +
				// 1). At 640x480, max 2 and a target of 1,000,000: 27648000 / 1000000 = 27, then /
				// 8 = 3. So QI = min(6 + 3, 8) = 8 and QP = min(9 + 3, 12) = 12, each at least 4.
				iInc = JoinNet.m_CapVideoThread.g_szVideo.cx * JoinNet.m_CapVideoThread.g_szVideo.cy * DEF_VID_FPS * (max + 1) / jnkernel.jn_info_Get_targetrate() / 8;
				iInc = Math.min(iInc, (max + 1) * 2);

				SetMaxQuant(Math.max(Math.min(iQI[max] + iInc, iQI[Math.min(max + 1, 7)]), 4), Math.max(Math.min(iQP[max] + iInc, iQP[Math.min(max + 1, 7)]), 4), 0);					
			}
			else if(m_pH264Enc != null)
			{
				int iQI[] = {5, 6, 8, 12, 18, 24, 36, 51};
				int iQP[] = {5, 6, 8, 12, 18, 24, 36, 51};
				int iInc;
				iInc = JoinNet.m_CapVideoThread.g_szVideo.cx * JoinNet.m_CapVideoThread.g_szVideo.cy * DEF_VID_FPS * (max + 1) / jnkernel.jn_info_Get_targetrate() / 8;
				iInc = Math.min(iInc, (max + 1) * 2);

				SetMaxQuant(Math.max(Math.min(iQI[max] + iInc, iQI[Math.min(max + 1, 7)]), 0), Math.max(Math.min(iQP[max] + iInc, iQP[Math.min(max + 1, 7)]), 0), 0);					
			}		
		}

		UpdateBitRate();
	}

	/**
	 * Negative values become 0. MediaCodec receives nSeconds as its i-frame interval and is
	 * restarted.
	 */
	void SetIRefreshRate(int nSeconds)
	{
		try 
		{
			m_nIRefreshRate = Math.max(nSeconds, 0);
			
			if(m_pHMVideoEnc != null)
				m_pHMVideoEnc.EnableInterFrame(m_nIRefreshRate > 0);
			if(m_pMC264Enc != null)
			{
				m_pMC264Enc.SetRates("i-frame-interval", nSeconds);
				m_pMC264Enc.Start();		
			}	
			if(nSeconds == 0)
				m_nFormat = PCT_INTRA;
		} 
		catch (Exception e) 
		{
			JNLog.ReportException(e, "CEncRate::SetIRefreshRate()");
		}
	}

	void UpdateBitRate()
	{
    	final int iBaseFps = 6;
    	
		try 
		{
			int iMaxMcubps = jnkernel.jn_info_GetMaxBandwidth();
			// The video budget is the maximum bandwidth minus the audio packet bit rate.
			int iMaxVbps = iMaxMcubps - CaptureAudioThread.m_iPacketBitRate;
			synchronized(m_csVideoEnc)
			{
				if(m_pHMVideoEnc != null)
				{
					int iBaseVbps;
					// The HM base layer runs at 6 fps with 150000 bps at 320x240 (76800 pixels) or
					// more, else 54000 bps, kept between a quarter of the budget and the whole
					// budget. Layer 1 gets the remaining 24 fps and bits.
					iBaseVbps = JoinNet.m_CapVideoThread.g_szVideo.cx * JoinNet.m_CapVideoThread.g_szVideo.cy >=  76800 ? 150000 : 54000;
					iBaseVbps = Math.min(Math.max(iBaseVbps, iMaxVbps / 4), iMaxVbps);

					SetLayer(JoinNet.m_CapVideoThread.g_szCapVideo, JoinNet.m_CapVideoThread.g_szVideo, iBaseFps, iBaseVbps, 0);			
					if(DEF_VID_FPS > iBaseFps && iMaxVbps > iBaseVbps)
						SetLayer(JoinNet.m_CapVideoThread.g_szCapVideo, JoinNet.m_CapVideoThread.g_szVideo, DEF_VID_FPS - iBaseFps, iMaxVbps - iBaseVbps, 1);
				}
				else if(m_pO264Enc != null)
				{
					Size szVideo = JoinNet.m_CapVideoThread.g_szVideo;
					// Frame rate scales with the budget and with sqrt(pixels / 1280x720); 1 Mbps
					// at 640x360 gives 1000000 * 0.5 / 50000 = 10 fps, limited to 4..30.
					m_nTargetFrmRate[0] = (int)(iMaxVbps * Math.sqrt(szVideo.cx * szVideo.cy * 1.0 / 1280 / 720) / 50000);
					m_nTargetFrmRate[0] = Math.max(Math.min(m_nTargetFrmRate[0], 30), 4);
					SetLayer(JoinNet.m_CapVideoThread.g_szCapVideo, szVideo, m_nTargetFrmRate[0], iMaxVbps, 0);
				}
				else if(m_pH264Enc != null)
					SetLayer(JoinNet.m_CapVideoThread.g_szCapVideo, JoinNet.m_CapVideoThread.g_szVideo, 15, Math.min(iMaxVbps, 4000000), 0);
				else if(m_pMC264Enc != null)
				{
					Size szVideo = JoinNet.m_CapVideoThread.g_szVideo;
					// MediaCodec uses 3/4 of the budget; 2 Mbps at 1280x720 gives 1500000 / 60000
					// = 25 fps, limited to 5..30.
					iMaxVbps = (iMaxVbps * 3 / 4);
					m_nTargetFrmRate[0] = (int)(iMaxVbps * Math.sqrt(szVideo.cx * szVideo.cy * 1.0 / 1280 / 720) / 60000);
					m_nTargetFrmRate[0] = Math.max(Math.min(m_nTargetFrmRate[0], 30), 5);
					SetLayer(JoinNet.m_CapVideoThread.g_szCapVideo, JoinNet.m_CapVideoThread.g_szVideo, m_nTargetFrmRate[0], iMaxVbps, 0);
				}
				else
					SetLayer(JoinNet.m_CapVideoThread.g_szCapVideo, JoinNet.m_CapVideoThread.g_szVideo, 15, iMaxVbps, 0);						
			}
		} 
		catch (Exception e) 
		{
			JNLog.ReportException(e, "CEncRate::UpdateBitRate()");
		}
	}
	
	/**
	 * iMaxbps is in bits per second. Returns true without change when the layer already matches.
	 * Returns false when no encoder exists, O264 initialization fails or an exception occurs. An
	 * enhancement layer needs layer iLayer - 1 set first, because its width and height are read.
	 */
	protected boolean SetLayer(Size szCap, Size szVideo, int iMaxFrameRate, int iMaxbps, int iLayer)
	{
		if(iLayer < 0 || iLayer >= MAX_LAYERS)
			return false;

		try 
		{
			if((m_pHMVideoEnc != null
					|| m_pH264Enc != null
					|| m_pMC264Enc != null
					|| m_pO264Enc != null))
			{
				if(iLayer < m_iLayers
						&& m_iWidth[iLayer] == szVideo.cx
						&& m_iHeight[iLayer] == szVideo.cy
						&& m_nMaxFrmRate[iLayer] == iMaxFrameRate
						&& m_iMaxBps[iLayer] == iMaxbps / 8)
					return true;
					
				if(iLayer == 0)
				{
					if(m_pHMVideoEnc != null)
					{
						m_pHMVideoEnc.SetBaseLayer(szVideo.cx, szVideo.cy);
						m_iWidth[iLayer] = szVideo.cx;
						m_iHeight[iLayer] = szVideo.cy;
					}
					else if(m_pMC264Enc != null)
					{
						// MediaCodec is released and restarted so the new bit rate, frame rate and
						// size apply.
						m_pMC264Enc.Release();
						m_pMC264Enc.SetRates("bitrate", iMaxbps);
						m_pMC264Enc.SetRates("frame-rate", iMaxFrameRate);
						m_pMC264Enc.SetSize(iLayer, szVideo);
						m_pMC264Enc.Start();
						m_iWidth[iLayer] = szVideo.cx;
						m_iHeight[iLayer] = szVideo.cy;
					}
					else if(m_pO264Enc != null)
					{
						if(m_pO264Enc.Initialize(szVideo) == false)
							return false;
						m_pO264Enc.SetFrameRate(iMaxFrameRate);
						m_pO264Enc.SetBitRate(iMaxbps);
						m_iWidth[iLayer] = szVideo.cx;
						m_iHeight[iLayer] = szVideo.cy;
					}
					else if(m_pH264Enc != null)
					{
						m_pH264Enc.Init(szVideo.cx, szVideo.cy);
						m_iWidth[iLayer] = szVideo.cx;
						m_iHeight[iLayer] = szVideo.cy;
					}
				}
				else
				{
					if(m_pHMVideoEnc != null)
					{
						// The flag is true when both dimensions are at least twice the lower
						// layer's; for example, 1280/640 = 2.
						m_pHMVideoEnc.SetLayer(iLayer + 1, ((szVideo.cx / m_iWidth[iLayer - 1] > 1) && (szVideo.cy / m_iHeight[iLayer - 1] > 1)));
						m_iWidth[iLayer] = szVideo.cx;
						m_iHeight[iLayer] = szVideo.cy;
					}
				}

				m_nTargetFrmRate[iLayer] = m_nMaxFrmRate[iLayer] = iMaxFrameRate;
				m_iMaxBps[iLayer] = iMaxbps / 8;
				// For example, 600000 bps at 15 fps gives 75000 B/s, a 5000-byte frame target and
				// a 66 ms capture interval.
				m_nTargetFrmSize[iLayer] = m_iMaxBps[iLayer] / iMaxFrameRate;
				m_dwCapInterval[iLayer] = 1000 / iMaxFrameRate;	

				// Configuring a layer drops every layer above it; the quantizer starts at the
				// coarsest inter value.
				m_iLayers = iLayer + 1;
				m_iQuant[iLayer] = m_iMaxQP[iLayer];		
				
				ForceIFrame();
				
				return true;		
			}
		}
		catch(Exception e)
		{
			JNLog.ReportException(e, "CEncRate::SetLayer()");
		}
		return false;
	}

	/**
	 * Returns the layer to encode at dwTime, or -1 to skip the frame.
	 */
	int FrameSkip(long dwTime, int iLayer)
	{

		if(iLayer >= m_iLayers)
			iLayer = -1;
		else if(iLayer != 0 && m_dwLastRCTime == 0 && m_nIRefreshRate > 0)
			iLayer = -1;
		else
		{
			int dwTimeDiff;
			
			dwTimeDiff = (int)(dwTime - m_dwTimeLastEnc[iLayer]);
			// HM only: the frame moves up to the next layer when this layer's owed span is at
			// least the elapsed time plus one interval, or when a higher layer exists and less
			// than one interval has passed. With span 300, interval 33 and diff 100, 133 <= 300
			// skips this layer.
			if( m_pHMVideoEnc != null 
					&& m_dwTimeLastEnc[iLayer] != 0 
					&& dwTimeDiff >= 0 && ((m_dwCapInterval[iLayer] + dwTimeDiff) <= m_iSendingSpan[iLayer] 
							|| iLayer + 1 < m_iLayers && dwTimeDiff < m_dwCapInterval[iLayer]))
			{
				iLayer = FrameSkip(dwTime, iLayer + 1);
			}
			else
			{
				if(dwTimeDiff >= 0)
				{
			        // Elapsed time is limited to just below 2^30 ms, and the span never drops
			        // below 0; for example, span 100 with diff 100 becomes 0.
			        if (dwTimeDiff >= 0x40000000)
			            dwTimeDiff = 0x40000000 - 1;
					m_iSendingSpan[iLayer] -= dwTimeDiff;
					m_iSendingSpan[iLayer] = Math.max(m_iSendingSpan[iLayer], 0);
				}
					
				m_dwTimeLastEnc[iLayer] = dwTime;
			}
		}
		return iLayer;
	}


	protected void UpdateRateControl()
	{
		long dwDiffTime;
		int iFrmEncRate;
		int iFrmCapRate = 0;
		int iTargetFR;
		int iRate;
		long dwTime = SystemClock.elapsedRealtime();
		
		dwDiffTime = (dwTime - m_dwLastRCTime);
		// The capture rate is read, and its counter reset, only once at least a second has passed.
		if(dwDiffTime >= 1000)
		synchronized(JoinNet.m_CapVideoThread.m_csFrmCap)
		{
			iFrmCapRate = JoinNet.m_CapVideoThread.g_iFrmCap * 1000 / (int)dwDiffTime;
			JoinNet.m_CapVideoThread.g_iFrmCap = 0;
		}		
		synchronized(m_csVideoEnc)
		{
			if(m_dwLastRCTime == 0)
			{
				// Warm-up ends once the base intra request has been consumed and more than 500 ms
				// have passed since ForceIFrame.
				if(m_nFormat != PCT_INTRA && (dwTime - m_dwFirstIFrameTime) > 500)
					m_dwLastRCTime = dwTime;
				
				m_nSecs = m_nIRefreshRate;
				m_nFormat = PCT_INTRA;
				return;
			}

			if (dwDiffTime < 1000)
				return;
			
			m_dwLastRCTime = dwTime;

			if(m_pO264Enc != null)
			{
				iFrmEncRate = m_nFrmEnc[0] * 1000 / (int)dwDiffTime;
				m_nFrmEnc[0] = 0;
				// When the O264 target is at least the measured rate, the new rate is their
				// rounded-up average; target 20 with 12 encoded gives 16, never below 4.
				iTargetFR = m_nTargetFrmRate[0] >= iFrmEncRate 
						? (m_nTargetFrmRate[0] + iFrmEncRate + 1) / 2 : m_nTargetFrmRate[0];
				iTargetFR = Math.max(iTargetFR, 4);
				m_pO264Enc.SetFrameRate(iTargetFR);
			}
			else if(m_pMC264Enc == null)
			{
				int i;
				for(i = 0; i < m_iLayers; ++i)
				{
					iFrmEncRate = m_nFrmEnc[i] * 1000 / (int)dwDiffTime;
					// Over a one-second window, (t + enc + 1) * 500 / diff is roughly their
					// average. Target 15 becomes 14; with capture 30 and 10 encoded, (14 + 10 + 1)
					// / 2 = 12. Each layer takes its share out of the capture rate left for the
					// next layer.
					--m_nTargetFrmRate[i];
					if(m_nTargetFrmRate[i] < iFrmCapRate && m_nTargetFrmRate[i] > iFrmEncRate)
						m_nTargetFrmRate[i] = (m_nTargetFrmRate[i] + iFrmEncRate + 1) * 500 / (int)dwDiffTime;
					else
						m_nTargetFrmRate[i] = (iFrmCapRate + iFrmEncRate + 1) * 500 / (int)dwDiffTime;
					
					m_nTargetFrmRate[i] = Math.max(m_nTargetFrmRate[i], 1);
					m_nTargetFrmRate[i] = Math.min(m_nTargetFrmRate[i], m_nMaxFrmRate[i]);
					m_dwCapInterval[i] = 1000 / Math.max(Math.min(iFrmCapRate, m_nMaxFrmRate[i]), 1);
					m_nFrmEnc[i] = 0;
					iFrmCapRate -= m_nTargetFrmRate[i];
					if(iFrmCapRate < 0)
						iFrmCapRate = 0;
				}

				i = 0;
				// Spreads the kernel target rate in bytes across layers, capped at 500000 for
				// software H.264.
				iRate = jnkernel.jn_info_Get_targetrate() / 8;
				if(m_pH264Enc != null)
					iRate = Math.min(iRate, 500000);
				// With 1-second refresh, the bytes already sent (including the intra frame) come
				// out of the base budget before it is spread over the remaining frames.
				if(m_nIRefreshRate == 1)
				{
					int iLayerRate = Math.min(m_iMaxBps[0], iRate);
					iRate -= iLayerRate;
					if(iLayerRate > m_nSendBytes[0])
						m_nTargetFrmSize[0] = (iLayerRate - m_nSendBytes[0]) / Math.max(m_nTargetFrmRate[0] - 1, 1);
					++i;
				}
				for(; i < m_iLayers; ++i)
				{
					int iLayerRate = Math.min(m_iMaxBps[i], iRate);
					iRate -= iLayerRate;
					if(iLayerRate > 0)
						m_nTargetFrmSize[i] = iLayerRate / m_nTargetFrmRate[i];
				}
			}
		}
		
		// Counts whole seconds down and schedules an intra frame when the countdown expires; the
		// per-second byte totals then restart.
		m_nSecs -= (dwDiffTime / 1000);
		if(m_nSecs <= 0)
		{
			m_nSecs = m_nIRefreshRate;
			m_nFormat = PCT_INTRA;
		}
		
		JNUtil.memset(m_nSendBytes, 0, m_nSendBytes.length);
	}

	/**
	 * Pulls one finished MediaCodec frame and accounts for it as a base-layer inter frame.
	 */
	int DequeueFrame(byte[] pEncBitStream, int iEncOfst, int[] EncoderType)
	{
		int nFrameSize = 0;
		
		if(m_pMC264Enc == null)
			return 0;
		nFrameSize = m_pMC264Enc.DequeueEncFrame(pEncBitStream, iEncOfst);
		if(nFrameSize > 0)
		{
			EncoderType[0] = m_dwEncoderType;
			UpdateCodec(nFrameSize, 0, PCT_INTER);
		}
		
		return nFrameSize;
	}	

	public static Size GetEncVideoSize(int nVideoMediaType, Size szCapVideo)
	{
		Size szVideo = new Size(0, 0);
		
		switch(nVideoMediaType)
		{
		case 3:
			// Type 3 rounds down to a multiple of 16 within 720x576; 650x490 becomes 640x480.
			// Types 16, 18 and 19 round up instead, so 650x490 becomes 656x496.
			szVideo.cx = szCapVideo.cx & 0xFFF0;
			szVideo.cy = szCapVideo.cy & 0xFFF0;
			szVideo.cx = Math.min(szVideo.cx, 720);
			szVideo.cy = Math.min(szVideo.cy, 576);			
			break;

		case 16:
			szVideo.cx = szCapVideo.cx + 15 & 0xFFF0;
			szVideo.cy = szCapVideo.cy + 15 & 0xFFF0;
			szVideo.cx = Math.min(szVideo.cx, 720);
			szVideo.cy = Math.min(szVideo.cy, 576);
			break;

		case 17:
			// Type 17 keeps the capture size, limited to 2560x1600.
			szVideo.cx = Math.min(szCapVideo.cx, 2560);	
			szVideo.cy = Math.min(szCapVideo.cy, 1600);
			break;
			
		case 18:
			szVideo.cx = szCapVideo.cx + 15 & 0xFFF0;
			szVideo.cy = szCapVideo.cy + 15 & 0xFFF0;
			szVideo.cx = Math.min(szVideo.cx, 1920);	
			szVideo.cy = Math.min(szVideo.cy, 1080);
			break;
			
		case 19:
			szVideo.cx = szCapVideo.cx + 15 & 0xFFF0;
			szVideo.cy = szCapVideo.cy + 15 & 0xFFF0;
			szVideo.cx = Math.min(szVideo.cx, 3840);
			szVideo.cy = Math.min(szVideo.cy, 2160);			
			break;
			
		default:
			szVideo.cx = szCapVideo.cx;
			szVideo.cy = szCapVideo.cy;
			break;
		}
		
		return szVideo;
	}

	
	/**
	 * Shared decoders used only to classify frame types; SetEncoder replaces them.
	 */
	static H264DecNative m_H264FrameType;
	static HMVideoDecNative m_HMVideoFrameType;
	
	/**
	 * Type 3 is a key frame when FrameType returns 0, and type 16 when it returns I_SLICE. A
	 * missing decoder gives false; other media types and exceptions give true.
	 */
	public static boolean IsKeyFrame(byte[] pBitStream, int iOffset, int iStreamSize, int nMediaType, int[] iLayer)
	{
		try
		{
			switch(nMediaType)
			{
			case 3:
				return m_HMVideoFrameType != null ? m_HMVideoFrameType.FrameType(pBitStream, iOffset, iStreamSize, true, iLayer, null, null) == 0 : false;

			case 16:
				return m_H264FrameType != null ? (m_H264FrameType.FrameType(pBitStream, iOffset, iStreamSize, null) == H264DecNative.I_SLICE) : false;		
			}
		}
		catch(Exception e)
		{
			JNLog.ReportException(e, "EncRate::IsKeyVideoFrame()");
		}
		
		return true;
	}
}
