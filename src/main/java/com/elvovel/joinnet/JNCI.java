/*
 * Static bridge between the app and the jnkernel command layer, covering kernel start-up and
 * shutdown, connecting to a session from a .jnj or .jnr file, queueing encoded audio for sending,
 * and turning whiteboard marks into JNcmd send calls. InitJNC is meant to run before ConnectJNC,
 * and ReleaseJNC disconnects before shutting the kernel down. TransferEncodedAudioData and
 * DisconnectJNC share g_AudioEncodedPacketQueue under the g_csAudioSendBuf monitor and call
 * notifyAll on it, so a thread waiting on that monitor wakes for new packets and on disconnect.
 * The kernel's recording-mode poll also gates the bitrate check and IsMCUConnected.
 */
package com.elvovel.joinnet;

import android.content.pm.ApplicationInfo;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.Log;

import com.elvovel.joinnet.AV.CaptureAudioThread;
import com.elvovel.joinnet.AV.MediaPacketList;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.Slide.JNMark;

import java.util.ArrayList;

public class JNCI
{
	/**
	 * Codec identifiers carried with each packet as nMediaType; the bitrate check passes them to
	 * CaptureAudioThread.GetAudioPacketPeriod.
	 */
	public static final int MEDIA_AUDIO_G711_20MS = 7;
	public static final int MEDIA_AUDIO_G711_50MS = 6;
	public static final int MEDIA_AUDIO_G711_S11K_89K_40MS = 14;
	public static final int MEDIA_AUDIO_G726_16K = 8;
	public static final int MEDIA_AUDIO_G726_24K = 9;
	public static final int MEDIA_AUDIO_G726_32K = 10;
	public static final int MEDIA_AUDIO_G726_40K = 11;
	public static final int MEDIA_AUDIO_G726_S11K_45K_80MS = 15;
	public static final int MEDIA_AUDIO_HMAUDIO = 2;
	public static final int MEDIA_AUDIO_ILBC0 = 4;
	public static final int MEDIA_AUDIO_ILBC1 = 5;
	public static final int MEDIA_AUDIO_OPUS = 20;
	public static final int MEDIA_AUDIO_PCM = 1;
	public static final int MEDIA_NONE = 0;
	public static final int MEDIA_VIDEO_F264_BASELINE = 18;
	public static final int MEDIA_VIDEO_F264_HIGH = 19;
	public static final int MEDIA_VIDEO_H264_BASELINE = 16;
	public static final int MEDIA_VIDEO_HMVIDEO = 3;
	public static final int MEDIA_VIDEO_MJPEG = 21;
	public static final int MEDIA_VIDEO_O264_BASELINE = 17;

	/**
	 * Guards g_AudioEncodedPacketQueue and also serves as the wait/notify monitor for whoever
	 * drains it.
	 */
	public static Object g_csAudioSendBuf = new Object();
	public static MediaPacketList g_AudioEncodedPacketQueue = new MediaPacketList();
		
	protected static boolean m_bInitJNCI = false;
	
	
	/**
	 * Brings the kernel up and leaves it in the not-connecting state; the result is always true.
	 */
	public static boolean InitJNC()
	{
		jnkernel.jn_command_StartUp();
		jnkernel.jn_command_Reset();
		jnkernel.jn_command_SetConnectingStatus(false);
		
		return true;
	}
	
	/**
	 * Disconnects first so the meeting and connection are quit and the queues emptied before the
	 * kernel's quit, wizard-stop and cleanup steps run.
	 */
	public static void ReleaseJNC()
	{
		JNCI.DisconnectJNC();
		
		jnkernel.jn_command_PrepareToQuit();
		jnkernel.jn_command_QuitProgram();
		jnkernel.jn_command_StopWizard(true);
		Log.d("JoinNet", "Done jn_command_StopWizard()");
		jnkernel.jn_command_CleanUp();
		Log.d("JoinNet", "Done jn_command_CleanUp()");
	}
	
	/**
	 * Any current session is dropped even when the file name is rejected; only names ending in
	 * .jnj or .jnr, in any letter case, lead to a connection attempt, otherwise the result is
	 * false.
	 */
	public static boolean ConnectJNC(String strJnjFilename)
	{
		boolean bRet = false;
		
		JNCI.DisconnectJNC();
		
		if( JNUtil.StringEndWithNoCase(strJnjFilename, ".jnj") || JNUtil.StringEndWithNoCase(strJnjFilename, ".jnr") )
		{
			if (JoinNet.m_PlayAudioThread!=null && JoinNet.m_PlayAudioThread.g_LoadAudio!=null)
			{
				int iPlayDelay = 0;
				// Starting from 0, clamping to 1..5 always gives 1 here: max(1,0)=1, then
				// min(1,5)=1.
				iPlayDelay = Math.max(1, iPlayDelay);
				iPlayDelay = Math.min(iPlayDelay, 5);
				JoinNet.m_PlayAudioThread.g_LoadAudio.m_iPlayDelay = iPlayDelay;
			}
			
			// The kernel is given a program-style command line: the APK path, or "JoinNet" when
			// there is no ApplicationInfo, then a space and the file name.
			String strCommandLine = "";
			ApplicationInfo ai = JoinNet.m_JoinNet.getApplicationInfo();
			if( ai==null )
			{
				strCommandLine = "JoinNet";
			}
			else
			{
				strCommandLine = ai.sourceDir;
			}
			
			strCommandLine += " " + strJnjFilename;
			
			// Polls every 10 ms for the kernel to be ready, for at most 10 seconds; after a
			// timeout it goes on and tries anyway.
			long lT0 = SystemClock.elapsedRealtime();
			while( ! jnkernel.jn_info_IsReadyForNextConnection() )
			{
				if( SystemClock.elapsedRealtime() - lT0 > 10000 )
				{
					break;
				}
				
				SystemClock.sleep(10);
			}

			// Empties playback and send queues so packets left from a previous session are not
			// played or sent in the new one.
			JNCI.ClearQueues();
			
			bRet = jnkernel.jn_command_ReadCommandLine(strCommandLine);
			
			if( jnkernel.jn_info_GetWorkMode() != 0 )
			{
				jnkernel.jn_command_InitSessionStartTick();
			}

			// A failed command-line read leaves the quit flag set, so the app treats the session
			// as ended.
			JoinNet.g_bQuitMeeting = bRet?false:true;
		}
		
		return bRet;
	}
	
	public static void DisconnectJNC()
	{
		try
		{
			// The quit flag is set before the kernel calls and the notifyAll below, so any thread
			// woken from the audio monitor already sees it. Any exception in this sequence is
			// swallowed and skips the remaining steps.
			JoinNet.g_bQuitMeeting = true;
			
			jnkernel.jn_command_QuitMeeting();
			jnkernel.jn_command_QuitConnection();
			jnkernel.jn_command_SetConnectingStatus(false);

			ClearQueues();
			
			synchronized (g_csAudioSendBuf)
			{
				g_csAudioSendBuf.notifyAll();
			}
		}
		catch (Exception ex) 
		{
		}
	}
	
	public static boolean IsMCUConnected()
	{
		// Reports connected only when the kernel is connected and either the recording-mode poll
		// is 0 or the meeting has not been quit.
		return jnkernel.jn_info_IsConnected() && (jnkernel.jn_info_PollMakeRecordingMode()==0
											|| JoinNet.g_bQuitMeeting == false);
	}
	
	/**
	 * Timestamp of the last backlog check, in the same units as dwTimeStamp; it starts at 0.
	 */
	public static int s_dwLastAdjustVideoBitrateTime;
	public static void TransferEncodedAudioData(byte buffer[], int size, int dwTimeStamp,
			int nMediaType)
	{
		try
		{
			synchronized (g_csAudioSendBuf)
			{
				g_AudioEncodedPacketQueue.AddMediaToTail(buffer, size, dwTimeStamp, nMediaType);
				
				// 透過編碼後的資料量來粗估頻寬
				if(      jnkernel.jn_info_PollMakeRecordingMode() == 0
					  && dwTimeStamp - s_dwLastAdjustVideoBitrateTime > 500 )
				{
					s_dwLastAdjustVideoBitrateTime = dwTimeStamp;
					
					int nPacketPeriod = CaptureAudioThread.GetAudioPacketPeriod(nMediaType, CaptureAudioThread.m_iBitRate);
					int iAudioPacketCount = g_AudioEncodedPacketQueue.size();
					// Worked example with a 20 period: 70 queued packets give 1400 > 1200, so the
					// video rate steps by -2 and the oldest packets are dropped until 25 remain
					// (500). With 30 packets (600), only -1 is applied.
					if( iAudioPacketCount * nPacketPeriod > 1200 )
					{
						jnkernel.jn_command_AdjustVideoBitrate( -2 );
						while( g_AudioEncodedPacketQueue.size() * nPacketPeriod > 500 )
						{
							// 如果累積超過 1.2 秒的音訊，則降低影像傳送量，並將過多的封包刪除，確保最多只會累積 0.5 秒的音訊
							g_AudioEncodedPacketQueue.removeFirst();
						}
					} 
					else if( iAudioPacketCount * nPacketPeriod > 500 )
					{
						jnkernel.jn_command_AdjustVideoBitrate( -1 );
					}
				}

				// Wakes any thread waiting on the monitor so the new packet can be taken.
				g_csAudioSendBuf.notifyAll();
			}
		}
		catch (Exception ex) 
		{
			JNLog.ReportException(ex, "JNCI::TransferEncodedAudioData()");
		}
	}

	public static void ClearQueues()
	{
		try
		{
			// Each queue is cleared under its own lock where one is used; an exception at any step
			// is reported and the remaining clears are skipped.
			if( JoinNet.m_PlayVideoThread != null )
			{
				synchronized( JoinNet.m_PlayVideoThread.g_VideoRecvQueue )
				{
					JoinNet.m_PlayVideoThread.g_VideoRecvQueue.clear();
				}
				
				JoinNet.m_PlayAudioThread.g_LoadAudio.ClearQueue();
			}
			
			jnkernel.jn_command_ClearQueue();
	
			synchronized (g_csAudioSendBuf)
			{
				g_AudioEncodedPacketQueue.clear();
			}
		}
		catch (Exception ex) 
		{
			JNLog.ReportException(ex, "JNCI::ClearQueues()");
		}
	}
	
	/**
	 * Returns false for a null mark or when MultipleQuestioners.IsSender(-1) is false. Otherwise
	 * it encodes the mark by shape and returns true only when the JNcmd send returns 0.
	 */
	public static boolean SendMark(JNMark pMark, int iSlideIndex) 
	{
		boolean bRet = false;

		if( pMark == null )	return bRet;

		if( !MultipleQuestioners.IsSender(-1) )
		{
			return bRet;
		}

		int m_iIndex 	= iSlideIndex;
		int m_iSource 	= pMark.m_iUserID;
		int m_iShape	= pMark.m_Shape;
		int m_nPenWidth = pMark.m_iPenWidth;
		// Rounds to the nearest hundredth, for example 1.5 gives 150 and 0.333 gives 33.
		int m_zoom 		= (int)(pMark.m_fResolution*100.f+0.5);	// ZoomRate*100
		int m_iColor 	= 0;

		// if new mark type is supported, use new method to send mark
		boolean bNew = jnkernel.jn_info_IsNewMarkTypeSupportedByMCU();
		if( bNew )
		{
			// Swaps the low and high colour bytes and keeps the middle one; the top byte is
			// dropped. For example 0x112233 becomes 0x332211.
			m_iColor = (pMark.m_dwColor&0xff00) | ((pMark.m_dwColor>>16)&0xff) | ((pMark.m_dwColor&0xff)<<16);	// 0Bh RtBuBl
		}
		else
		{
			// pick the index of the nearest palette color
			int MRGB[] = new int[3];
			int nGRB[] = new int[3];
			// Starts at 765 (3×255), the largest possible channel difference. Only a strictly
			// smaller total distance replaces the pick, so on a tie the earlier palette index is
			// kept, and an exact match (0) ends the loop.
			int  nBDif = 255*3, nTDif = 0;
			MRGB[0] = pMark.m_dwColor&0xff;
			MRGB[1] = pMark.m_dwColor>>8&0xff;
			MRGB[2] = pMark.m_dwColor>>16&0xff;
			for( int k=0; k<JNMark.g_dwColor.length && nBDif > 0; k++ )
			{
				nGRB[0] = JNMark.g_dwColor[k]&0xff;
				nGRB[1] = JNMark.g_dwColor[k]>>8&0xff;
				nGRB[2] = JNMark.g_dwColor[k]>>16&0xff;
				nTDif = Math.abs(nGRB[0]-MRGB[0])+Math.abs(nGRB[1]-MRGB[1])
								+Math.abs(nGRB[2]-MRGB[2]);
				if( nTDif < nBDif )
				{
					nBDif = nTDif;
					m_iColor = k;
				}
			}
		}

		switch( pMark.m_Shape )
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 5:
		case 8:
		case 9:
			{
			try 
			{
				// Point-based shapes go out as one stroke; the type byte depends on whether the
				// new mark format is supported.
				byte m_byMarkType = bNew ? (byte)115 : (byte)83;
				
				ArrayList<PointF> Points = pMark.m_Points;
				int iPoints = Points.size();
				int[] pointx = new int[iPoints];
				int[] pointy = new int[iPoints];
				for( int k = 0; k < iPoints; k++ )
				{
					PointF point = Points.get(k);
					pointx[k] = Math.round(point.x);
					pointy[k] = Math.round(point.y);
				}
				
				// skip duplicate points
				if( pMark.m_Shape == 3 || pMark.m_Shape == 5)
				{
					// Walks backward so that shifting the tail down cannot skip a pair. For
					// example, (1,1),(1,1),(2,2) becomes (1,1),(2,2) with iPoints 2. The arrays
					// keep their length, so slots past iPoints hold stale values.
					for( int k = iPoints-1; k > 0; k-- )
					{
						if( pointx[k] == pointx[k-1] && pointy[k] ==  pointy[k-1] )
						{
							System.arraycopy(pointx, k + 1, pointx, k, iPoints - k - 1);
							System.arraycopy(pointy, k + 1, pointy, k, iPoints - k - 1);
							iPoints --;
						}
					}
				}
				
				// new points for new mark type
				if( bNew && pMark.m_iSubType != 0 )
				{
					// one extra point repeating the last one
					if( pointx.length != iPoints+1 )
					{
						int point0[] = pointx;
						pointx = new int[iPoints+1];
						System.arraycopy(point0, 0, pointx, 0, iPoints);
						
						point0 = pointy;
						pointy = new int[iPoints+1];
						System.arraycopy(point0, 0, pointy, 0, iPoints);
					}

					pointx[iPoints] = pointx[iPoints-1];
					pointy[iPoints] = pointy[iPoints-1];
				}
				else if( pointx.length != iPoints )
				{
					int point0[] = pointx;
					pointx = new int[iPoints];
					System.arraycopy(point0, 0, pointx, 0, iPoints);
					
					point0 = pointy;
					pointy = new int[iPoints];
					System.arraycopy(point0, 0, pointy, 0, iPoints);
				}

				// Shape 5 without a subtype goes out as shape 3, after its duplicate points have
				// been removed like shape 3's.
				if( pMark.m_Shape == 5 && pMark.m_iSubType == 0 )
				{
					m_iShape = 3;
				}

				bRet = JNcmd.SendNewStroke(m_byMarkType, m_iColor, m_iIndex, m_iSource, m_nPenWidth,
						m_iShape, pointx, pointy, m_zoom)==0;
			}
			catch (Exception e) 
			{
				JNLog.ReportException(e, "JNCI::SendMark shape %d", pMark.m_Shape);
			}}
			break;

		// Text uses the first two points; in the old format only the first point is divided by the
		// mark's resolution.
		case 4:
			{
			try
			{
				PointF point0 = pMark.m_Points.get(0);
				PointF point1 = pMark.m_Points.get(1);
				
				byte m_byMarkType;

				if (bNew)
				{
					m_byMarkType = 116;
				} 
				else
				{
					m_byMarkType = 84;

					// Scales a copy, so the mark's own stored point is left as it is.
					point0 = new PointF(point0.x / pMark.m_fResolution, point0.y / pMark.m_fResolution);
				}

				if (pMark.m_fCharLocalWidth != null)
				{
					// Limits the width data so that it fits in 2048 bytes together with the text
					// and one more byte; for example, 48 characters leave 1999. A null result from
					// GetTextWidth falls through to the plain SendNewText call.
					int iMaxPosInfoLen = 2048
							- pMark.m_strContent.length() - 1;

					byte[] PosInfo = pMark.GetTextWidth(iMaxPosInfoLen);
					if (PosInfo != null)
					{
						bRet = JNcmd.SendNewText2(m_byMarkType, m_iColor, m_iIndex,
								m_iSource, m_nPenWidth, Math.round(point0.x),
								Math.round(point0.y), Math.round(point1.x),
								Math.round(point1.y), pMark.m_strContent, PosInfo, m_zoom) == 0;

						// Leaves the switch so the plain text send below is skipped.
						break;
					}
				}

				bRet = JNcmd.SendNewText(m_byMarkType, m_iColor, m_iIndex,
								m_iSource, m_nPenWidth, Math.round(point0.x),
								Math.round(point0.y), Math.round(point1.x),
								Math.round(point1.y), pMark.m_strContent, m_zoom)==0;
			}
			catch( Exception e )
			{
				JNLog.ReportException(e, "JNCI::SendMark TEXT shape");
			}}
			break;

		// Only the first recorded action is sent. A negative handle or an empty ID list sends
		// nothing and returns false. The move offsets are cut toward zero by the int cast.
		case 10:
			{
			try
			{
				byte m_byMarkType = 109;
	
				if( pMark.m_Actions.size() > 0 )
				{
					JNMark.Action action = pMark.m_Actions.get(0);
					if( action.iHandle < 0 )
					{
						break;	// nothing moved
					}
	
					int iIDs = pMark.m_IDs.size();
					if( iIDs <= 0 )
					{
						break;	// no stroke
					}
	
					int[] iId = new int[iIDs];
					for( int k = 0; k < iIDs; k++ )
					{
						iId[k] = pMark.m_IDs.get(k);
					}
	
					bRet = JNcmd.SendMarkMove(m_byMarkType, m_iIndex,
											(int)action.fMoveX, (int)action.fMoveY, 
											action.iHandle, m_zoom, iId) == 0;
				}
			}
			catch( Exception e )
			{
				JNLog.ReportException(e, "JNCI::SendMark MOVE shape");
			}}
			break;

		case 11:
			{
			byte m_byMarkType = 99;
			try
			{
				// calculate the data length of this mark & allocate memory
				int iPoints = pMark.m_Points.size();
				int iIds = pMark.m_IDs.size();
				// Layout: pen width and point count (8 bytes), x and y per point, the ID count, 4
				// bytes per ID, then any raw m_pData. For example, 3 points and 2 IDs with no data
				// give 8+24+4+8 = 44 bytes.
				int uDataLen = 8 + iPoints * 8 + 4 + iIds * 4;
				if( pMark.m_pData != null ) uDataLen += pMark.m_pData.length;
				byte data[] = new byte[uDataLen];
	
				// set the data
				int iOffset = 0;
	
				JNUtil.SetInt(pMark.m_iPenWidth, data, iOffset); iOffset += 4;	// 線寬
				JNUtil.SetInt(iPoints, data, iOffset); iOffset += 4;
				for( int k = 0; k < iPoints; k++ )
				{
					PointF point = pMark.m_Points.get(k);
					JNUtil.SetInt(Math.round(point.x), data, iOffset); iOffset += 4;
					JNUtil.SetInt(Math.round(point.y), data, iOffset); iOffset += 4;
				}
	
				JNUtil.SetInt(iIds, data, iOffset); iOffset += 4;
				for( int k = 0; k < iIds; k++, iOffset += 4 )
				{
					JNUtil.SetInt(pMark.m_IDs.get(k), data, iOffset);
				}
	
				if( pMark.m_pData != null ) System.arraycopy(pMark.m_pData, 0, data, iOffset, pMark.m_pData.length);
	
				// send the customized mark
				bRet = JNcmd.SendCustomizedMark(m_byMarkType, iSlideIndex, 0, 0, m_zoom, 3, data) == 0;
			}
			catch( Exception e )
			{
				JNLog.ReportException(e, "JNCI::SendMark RECT_MOVEABLE_ERASER shape");
			}}
			break;

		case 7:		// Customized mark - Image
			try
			{
				// Needs at least two points and image bytes; the offset is the mark rectangle's
				// top-left, rounded.
				if( pMark.m_Points.size() >= 2 && pMark.m_pData != null )
				{
					byte m_byMarkType = 99;
	
					int m_offset_x = Math.round(pMark.m_Rect.left);
					int m_offset_y = Math.round(pMark.m_Rect.top);
	
					bRet = JNcmd.SendCustomizedMark(m_byMarkType,
										iSlideIndex, 
										m_offset_x, m_offset_y,
										m_zoom,
										1, 
										pMark.m_pData ) == 0;
				}
			}
			catch( Exception e )
			{
				JNLog.ReportException(e, "JNCI::SendMark IMAGE shape");
			}
			break;

		case 12:		// Customized mark - Stamp
			try
			{
				// The stamp is placed at its first point, rounded; nothing is sent without data.
				if( pMark.m_Points.size() >= 1 && pMark.m_pData != null )
				{
					byte m_byMarkType = 99;
					
					PointF point = pMark.m_Points.get(0);
					bRet = JNcmd.SendCustomizedMark(m_byMarkType,
										iSlideIndex, 
										Math.round(point.x), Math.round(point.y),
										m_zoom,
										4, 
										pMark.m_pData ) == 0;
				}
			} 
			catch( Exception e )
			{
				JNLog.ReportException(e, "JNCI::SendMark STAMP shape");
			}
			break;
			
		// Other shapes send nothing, so the result stays false.
		default:
			break;
		}

		return bRet;
	}
}
