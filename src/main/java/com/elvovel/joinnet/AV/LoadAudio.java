/*
 * Buffers incoming audio packets per sending user and turns them into 16-bit PCM blocks for
 * playback, one channel per slot in fixed arrays of size SRCS. CopyToQueue maps each packet's
 * audio type to an internal media type, binds the sender to a channel with its own AudioCodec, and
 * appends the packet to that channel's MediaPacketList. LoadAudioBlock decodes the head of a
 * queue, keeps samples that do not fit the caller's buffer in m_RawAudio for the next call, and
 * records the last packet so LoadLastAudio can fill gaps. AudioQueControl runs from time to time
 * to trim queues that grow past jitter-based limits, first by removing silent packets and then by
 * dropping the oldest ones. Queue edits are synchronized on the m_AudioQueue array, which is the
 * lock the queue paths share.
 */
package com.elvovel.joinnet.AV;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.Jav.G711Native;
import com.elvovel.joinnet.Jav.G726Native;
import com.elvovel.joinnet.Jav.HMAudioNative;
import com.elvovel.joinnet.Jav.OpusDecNative;
import com.elvovel.joinnet.Jav.SilentDet;
import com.elvovel.joinnet.Jav.iLBCNative;
import com.elvovel.joinnet.MultipleQuestioners;
import com.elvovel.joinnet.jnkernel;

public class LoadAudio {

	/**
	 * Number of playback channels; every per-channel array below is indexed 0..SRCS-1 by the
	 * channel returned from GetCodec.
	 */
	public static final int SRCS = 18;
	/**
	 * Samples produced by one HMAudioNative frame decode; also used as the minimum room needed for
	 * one iLBC frame decode.
	 */
	public static final int HMAUDIO_FRAME_LEN = 240;
	protected static final int JN_AUDIO_FRAMES = 5;
	protected static final int ILBC_AUDIO_FRAMES = 5;
	protected static final int G711_FRAME_SAMPLES = 80;
	protected static final int MAX_G711_AUDIO_FRAMES = 5;
	protected static final int G726_FRAME_SAMPLES = 80;
	protected static final int MAX_G726_AUDIO_FRAMES = 15;
	protected static final int G711_11K_FRAME_SAMPLES = 441;
	protected static final int G726_11K_FRAME_SAMPLES = 882;
	protected static final int MAX_G711_11K_AUDIO_FRAMES = 1;
	/**
	 * Largest decoded G711 packet in bytes: max(80*5*2, 441*1*2) = max(800, 882) = 882.
	 */
	protected static final int MAX_ONE_PACKET_RAW_G711_AUDIO = Math.max(G711_FRAME_SAMPLES*MAX_G711_AUDIO_FRAMES*2,G711_11K_FRAME_SAMPLES*MAX_G711_11K_AUDIO_FRAMES*2);
	/**
	 * Largest decoded G726 packet in bytes: max(80*15*2, 882*1*2) = max(2400, 1764) = 2400.
	 */
	protected static final int MAX_ONE_PACKET_RAW_G726_AUDIO = Math.max(G726_FRAME_SAMPLES*MAX_G726_AUDIO_FRAMES*2,G726_11K_FRAME_SAMPLES*MAX_G711_11K_AUDIO_FRAMES*2);
	protected static final int ONE_PACKET_RAW_JN_AUDIO = 2400;
	protected static final int ONE_PACKET_RAW_ILBC_AUDIO = 2400;

	static final int OPUS_S48K_FRAME_LEN = 960;
	static final int OPUS_S48K_MAX_FRAMES = 3;
	/**
	 * 960 samples times 3 frames times 2 bytes = 5760 bytes.
	 */
	static final int ONE_PACKET_RAW_OPUS_S48K_MAX = OPUS_S48K_FRAME_LEN*OPUS_S48K_MAX_FRAMES*2;

	/**
	 * Largest of the per-codec byte sizes: max(4800, 882, 2400, 11520, 2400) = 11520, so scratch
	 * arrays of MAX_AUDIO_BUFFER shorts or half of it hold any single decoded packet.
	 */
	protected static final int MAX_AUDIO_BUFFER = Math.max(ONE_PACKET_RAW_JN_AUDIO*2,Math.max(MAX_ONE_PACKET_RAW_G711_AUDIO,Math.max(MAX_ONE_PACKET_RAW_G726_AUDIO,Math.max(ONE_PACKET_RAW_OPUS_S48K_MAX*2,ONE_PACKET_RAW_ILBC_AUDIO))));

	/**
	 * Media type of the most recent packet queued on each channel; it selects the audio period for
	 * threshold maths and the rate reported for leftover samples.
	 */
	protected int [] m_nMediaType = new int[SRCS];	
	protected MediaPacket m_RawAudio[] = new MediaPacket[SRCS];	// used to handle unhandled raw audio packet
	/**
	 * Offset in bytes, counted after the packet header, of the next unread sample in m_RawAudio
	 * for each channel.
	 */
	protected int [] m_iRawAudioStart = new int[SRCS];
	public MediaPacketList[] m_AudioQueue = new MediaPacketList[SRCS];
	/**
	 * How many more times LoadLastAudio may regenerate audio from m_LastMediaPacket; set to 2 or 3
	 * after a decode, and 0 means nothing to replay.
	 */
	protected int [] m_iLastMediaCount = new int[SRCS]; // used to handle reference audio packet in AudioQueue
	protected MediaPacket [] m_LastMediaPacket = new MediaPacket[SRCS];
	/**
	 * When true, LoadAudioBlock holds the channel silent until enough packets are buffered to
	 * cover the initial play delay.
	 */
	public boolean [] m_bRestart = new boolean[SRCS];
	
	/**
	 * Smoothed jitter per channel in hundredths of a millisecond, as the debug log divides it by
	 * 100; it starts at 10000 and AudioQueControl updates it.
	 */
	protected int [] m_iJitter = new int[SRCS];
	/**
	 * Play delay in steps of 150 ms; both the restart gate and the queue thresholds multiply it by
	 * 150.
	 */
	public int m_iPlayDelay = 3;
	
	/**
	 * Last measured volume of decoded output per channel; LoadLastAudio resets it to 0 once there
	 * is nothing left to replay.
	 */
	public int [] m_dwVolume = new int[SRCS];
		
	protected long m_dwLastStatTime;
	
	/**
	 * Decoder state for one sender. Codec objects are created lazily on the first packet of their
	 * type. m_dwTimeStamp and m_dwPrevCapTime hold the capture times of the two most recently
	 * decoded packets. m_dTimeDiff is a smoothed gap between play time and capture time, and
	 * m_bOpusFEC records that the next Opus frame should first be decoded in recovery mode.
	 */
	protected class AudioCodec {
		int m_iUserID = -1;
		int m_dwPeriod;
		int m_iFrequency;
		int m_iBitRate;
		short m_wFrmNum = 0;
		int m_dwTimeStamp = 0;
		int m_dwPlayTime = 0;
		int m_dwPrevCapTime = 0;
		boolean m_bDataRecv = false;
		double m_dTimeDiff = Double.MAX_VALUE;
		HMAudioNative m_pHMAudio = null;
		iLBCNative m_piLBCAudio = null;
		G726Native m_pG726 = null;
		OpusDecNative pOpusDec = null;
		boolean m_bOpusFEC = false;
		
		SilentDet m_pSilentDet = new SilentDet();
	};
	
	protected AudioCodec[] m_Codec = new AudioCodec[SRCS];
	/**
	 * Scratch codec used only by RemoveSilentFrame; its state is copied from a channel's codec
	 * before trial decoding, so silence detection does not use the channel's own decoders.
	 */
	AudioCodec m_SDCodec = new AudioCodec(); // Silent detection codec

	
	public LoadAudio(){
		
		// Large starting jitter keeps the first thresholds high until real statistics arrive.
		for (int i=0; i<m_iJitter.length; i++) m_iJitter[i] = 10000;
		JNUtil.memset(m_iRawAudioStart, 0, m_iRawAudioStart.length);
		// Dated 5 s in the past so the first AudioQueControl call passes its 2 s gate at once.
		m_dwLastStatTime = SystemClock.elapsedRealtime() - 5000L;
		
		JNUtil.memset(m_nMediaType,0,m_nMediaType.length);
		JNUtil.memset(m_iLastMediaCount,0,m_iLastMediaCount.length);
		// Marks every channel for restart, so playback waits for an initial buffer.
		Restart(-1);
		
		JNUtil.memset(m_dwVolume,0,m_dwVolume.length);

		for (int i=0;i<m_AudioQueue.length;i++) m_AudioQueue[i] = new MediaPacketList();		
	}
	
	/**
	 * Linear search for the channel whose codec belongs to iUserID; empty slots are skipped, and
	 * the result is -1 when no slot matches.
	 */
	public int GetCodec(int iUserID) {
		try {
			for (int i=0; i<m_Codec.length; i++ ) {
				if ( null==m_Codec[i]) continue;
				if ( iUserID == m_Codec[i].m_iUserID ) return i;
			}
		} catch (Exception e) {
			JNLog.ReportException(e,"LoadAudio::GetCodec()");
		}
		return -1;
	}
	
	/**
	 * Milliseconds of audio one packet of the given media type represents; unknown types fall back
	 * to 150. The result divides threshold times into packet counts, so it must never be 0.
	 */
	public static int GetAudioPeriod(int nAudioMediaType) {
		int dwPeriod = 150;
		
		switch (nAudioMediaType) {
		case 6:
		case 10:
		case 11:
			dwPeriod = 50;
			break;
		case 7:
			dwPeriod = 20;
			break;
		case 8:
		case 9:
			dwPeriod = 150;
			break;
		case 14:
			dwPeriod = 40;
			break;
		case 15:
			dwPeriod = 80;
			break;
		default:
			dwPeriod = 150;
			break;
		}
		
		return dwPeriod;
	}
	
	/**
	 * Returns -1 for an out-of-range channel; otherwise the queued packets plus one more when
	 * leftover raw audio still has bytes, so a partly consumed packet still counts as pending.
	 */
	public int GetPacketCount(int iChan) {
		int iCount = (iChan<0 || iChan>=SRCS) ? 
				-1:(m_AudioQueue[iChan].size() +((m_RawAudio[iChan]!=null && m_RawAudio[iChan].m_nPacketSize>0)?1:0));
		return iCount;
	}
	
	/**
	 * A negative channel restarts every channel by recursing over all indexes; a valid channel
	 * just sets its restart flag, which LoadAudioBlock clears.
	 */
	public void Restart( int iChan ) {
		try {
			if ( iChan<0 ) {
				for (int i=0;i<m_bRestart.length;i++)
					Restart( i );
				return;
			}		
			if (m_bRestart[iChan]==false) m_bRestart[iChan] = true;
		} catch (Exception e) {
			JNLog.ReportException(e,"LoadAudio::Restart()");
		}
	}	
	
    /**
     * Trims each channel's queue when it holds more packets than the current jitter justifies. It
     * returns true only when the 2 s interval has passed and the pass ran without an exception.
     */
    public boolean AudioQueControl() {
    	
    	boolean bAdjust = false;

    	try {
	    	long dwTime = SystemClock.elapsedRealtime();
	    	// Rate limit: at most one adjustment pass every 2 s.
	    	if ( dwTime-m_dwLastStatTime <= 2000 ) return bAdjust;

	    	m_dwLastStatTime = dwTime;
	    	
	    	int iMinThreshLevel,iMaxThreshLevel;    
			// Threshold levels in 150 ms steps. In wizard mode both are 0. A sender keeps exactly
			// m_iPlayDelay. Otherwise, with a delay of 3, the levels are 4 and 5.
			if ( jnkernel.jn_info_IsWizard()) {
				iMinThreshLevel = iMaxThreshLevel = 0;
			} else {
				if ( MultipleQuestioners.IsSender(-1) ) {
					iMinThreshLevel = iMaxThreshLevel = m_iPlayDelay;
				} else {
					iMinThreshLevel = m_iPlayDelay+1;
					iMaxThreshLevel = m_iPlayDelay+2;
				}
			}
			
	    	synchronized ( m_AudioQueue ) {

	    		jnkernel.CStatistics Stat = jnkernel.jn_info_GetStatistics();
	    		int [] iValue = new int[1];
	    		int [] iTick = new int[1];
	    		for (int i=0;i<SRCS;i++) {
					// Queue index i is matched to the statistics slot of the user who sends on i;
					// channels with no audio channel are skipped.
					int iAudioChan = MultipleQuestioners.ID2AudioChannel(MultipleQuestioners.GetSenderID(i));
					if (iAudioChan >= 0) {
						Stat.retrieve_stat(86+iAudioChan,iValue,iTick);
	
						// Jitter readings below 800 are raised to 800, so the threshold times
						// never fall below that floor.
						if (iValue[0] < 800) iValue[0] = 800;
						
						// Fast increasing, slow decreasing
						m_iJitter[i] = iValue[0] > m_iJitter[i] ? iValue[0] : (m_iJitter[i]+iValue[0]+1)/2;
						int iCount = m_AudioQueue[i].size();
						if (iCount>0) {
							// With jitter 2000: min time = (2000+13125)/100 = 151 ms, capped at
							// 450; max time = (8000+10000)/100 = 180 ms, capped at 1200, plus 400
							// for a non-sender, giving 580.
							int iMinThreshTime = Math.min( (m_iJitter[i]+13125)/100, 450);
							int iMaxThreshTime = Math.min( (m_iJitter[i]*4+10000)/100, 1200);
							if(!MultipleQuestioners.IsSender(-1)) iMaxThreshTime += 400;

							// Converts level time plus jitter time into packets. For a non-sender
							// with delay 3, jitter 2000 and a 150 ms period: min = (600+151)/150+1
							// = 6 and max = (750+580)/150+2 = 10.
							int iMinThresh = (iMinThreshLevel*150+iMinThreshTime)/ LoadAudio.GetAudioPeriod(m_nMediaType[i]) + 1;
							int iMaxThresh = ( iMaxThreshLevel*150+iMaxThreshTime)/ LoadAudio.GetAudioPeriod(m_nMediaType[i]) + 2;
							// Keeps the upper limit strictly above the lower one.
							if( iMaxThresh <= iMinThresh && iMinThresh > 0 ) iMaxThresh = iMinThresh+1;
							
							// Escalating trims. First remove runs of 3 silent packets that follow
							// no loss, then runs of 2, then single silent packets even after a
							// loss, twice. Each step stops once the queue is down to the lower
							// limit.
							if( iCount > Math.max(iMinThresh,3) ) {
								// Remove silent packets one by one
								int iRemoved = RemoveSilentFrame( i, true, 3, iMinThresh );
								iCount -= iRemoved;
								if( iCount >= iMaxThresh ) {
									int TotalRemoved = iRemoved;
									iRemoved = RemoveSilentFrame( i, true, 2, iMinThresh );
									iCount -= iRemoved;
									TotalRemoved += iRemoved;
									if( iCount >= iMaxThresh ) {
										iRemoved = RemoveSilentFrame( i, false, 1, iMinThresh );
										iCount -= iRemoved;
										TotalRemoved += iRemoved;
	
										if( iCount >= iMaxThresh ) {
											iRemoved = RemoveSilentFrame( i, false, 1, iMinThresh );
											iCount -= iRemoved;
											TotalRemoved += iRemoved;
											
											// Remove audio packets to lower the latency
											if( iCount > iMaxThresh ) {							
												// Silence removal was not enough, so the oldest
												// packets are discarded until the queue is back at
												// the lower limit.
												while( iCount > iMinThresh ) {
													iCount--;
													m_AudioQueue[i].removeFirst();
												}
	
												// clear last successive info
												for(int j=0;j<m_AudioQueue[i].size();j++) {
													MediaPacket MediaPacket1 = m_AudioQueue[i].get(j);
													MediaPacket1.m_bLastPacketLost = true;
													m_AudioQueue[i].set(j, MediaPacket1);
												}
											}
										}
									}
								}
							}
						}
					}
	    		}
	    	}
	    	bAdjust = true;
    	} catch (Exception e) {
    		JNLog.ReportException(e,"LoadAudio::AudioQueControl()");
    	}
    	
		return bAdjust;
	}
    
    /**
     * Records the play time for a channel and updates the smoothed gap between play time and the
     * codec's capture time. A reset takes the new gap as it is and marks data as received.
     */
    protected void UpdatePlayTime( int iChan, int dwTime, boolean bReset ) {
    	try {
	    	double dTimeDiff = dwTime - m_Codec[iChan].m_dwTimeStamp;	    	
	    	
	    	if ( bReset ) {
	    		m_Codec[iChan].m_dTimeDiff = dTimeDiff;
	    		m_Codec[iChan].m_bDataRecv = true;
	    	}
	    	else {
	    		// The weight shrinks as the capture interval grows. Example: timestamps 149 apart
	    		// give 1000/150 ≈ 6.67, so the new gap is (old*6.67 + diff)/7.67.
	    		float fWeighting = 1000F/(m_Codec[iChan].m_dwTimeStamp-m_Codec[iChan].m_dwPrevCapTime+1);
	    		m_Codec[iChan].m_dTimeDiff = (m_Codec[iChan].m_dTimeDiff*fWeighting + dTimeDiff)/(1+fWeighting);
	    	}
	    	m_Codec[iChan].m_dwPlayTime = dwTime;
    	} catch (Exception e) {
    		JNLog.ReportException(e,"LoadAudio::UpdatePlayTime()");
    	}
    }
	
	/**
	 * Classifies a received packet, binds its sender to a channel and appends it to that channel's
	 * queue. Unknown or too-short packets return without queuing; a wholly unknown audio type
	 * raises an alert to the kernel instead.
	 */
	public void CopyToQueue(byte pPacket[],int iPacketSize,int iAudioType) {
		try {
			int iMediaType = 0;
			int iUserID = jnkernel.jn_info_GetSSRC(pPacket);
			int iChan;

			switch (iAudioType) {
			case 0:
				iMediaType = 1;
				break;
			case 120:
			case 168:
			case 184:
				{
					// For these types the first payload byte after the header picks the media
					// type, so a packet with no payload byte is dropped.
					int iOffset = jnkernel.jn_info_GetPacketHeaderSize();

					if (iPacketSize<=iOffset) return;
					
					switch (iAudioType) {
					case 120:
						{
							// Payload byte 0, 1 or 2 maps to media type 6, 7 or 14; any other
							// value drops the packet.
							switch (pPacket[iOffset]) {
							case 0: iMediaType = 6; break;
							case 1: iMediaType = 7; break;
							case 2: iMediaType = 14; break;
							default:
								return;
							}
						}
						break;
					case 168:
						{
							switch(pPacket[iOffset]){
							case 0: iMediaType = 8; break;
							case 1: iMediaType = 9; break;
							case 2: iMediaType = 10; break;
							case 3: iMediaType = 11; break;
							case 4: iMediaType = 15; break;
							default:
								return; // unknown audio type will not be handled.
							}					
						}
						break;
					case 184:
						{
							switch (pPacket[iOffset]) {
							case 2: iMediaType = 14; break;
							case 4: iMediaType = 15; break;
							default:
								return; // unknown audio type will not be handled.
							}
						}
						break;
					default:
						return;
					}
					break;
				}
			case 129:
				iMediaType = 2;
				break;
			case 152:
				{
					int iOffset = jnkernel.jn_info_GetPacketHeaderSize();

					if (iPacketSize<=iOffset) return;

					// Both accepted subtypes need at least 4 payload bytes, matching the 4-byte
					// offset the iLBC decoders skip later.
					switch (pPacket[iOffset]) {
					case 0:
						if(iPacketSize>=(iOffset + 4))
							iMediaType = 4;
						else 
							return;
						break;
					case 1:
						if(iPacketSize>=(iOffset + 4))
							iMediaType = 5;
						else 
							return;
						break;
						
					default:
						return; // unknown audio type will not be handled.
					}
				}
				break;
			case 232:
				iMediaType = 20;
				break;
			default:
				jnkernel.jn_callback_UnknownMediaAlert(-1,iUserID);
				return;
			}
			// A sender that already owns a channel keeps it. Otherwise the first empty slot is
			// taken, or a slot whose user id is negative, or one whose user is no longer a sender;
			// when nothing qualifies, the packet is not queued.
			iChan = GetCodec(iUserID);
			for (int i=0; i<m_Codec.length && iChan<0; i++) {
				if (	   ((null==m_Codec[i])			// Find empty codec
								     ||(m_Codec[i].m_iUserID<0))	// Find useless codec	
							|| (MultipleQuestioners.IsSender(m_Codec[i].m_iUserID)==false) // Find useless camera thread codec
						)
				{	
					if(null==m_Codec[i]) m_Codec[i] = new AudioCodec();
					m_Codec[i].m_iUserID = iUserID;
					// The capture timestamp is seeded from the packet, with jn_read_timestamp2
					// preferred and jn_read_timestamp used when it yields 0.
					m_Codec[i].m_dwTimeStamp = jnkernel.jn_read_timestamp2(pPacket);
					if( m_Codec[i].m_dwTimeStamp==0 ) m_Codec[i].m_dwTimeStamp = jnkernel.jn_read_timestamp(pPacket);
					
					// Seeds the play time 150 ms ahead of now and resets the smoothed time
					// difference.
					UpdatePlayTime( i, (int)(SystemClock.elapsedRealtime() + 150L), true);
					iChan = i;

					// Anything left queued by the previous owner of a reused slot is discarded so
					// it is not played as the new sender's audio.
					synchronized ( m_AudioQueue ) {
						if (m_AudioQueue[i]!=null)
							m_AudioQueue[i].clear();
					}
				}
			}
			
			if ( iChan >= 0 ) {
				// Set per packet, so a sender that changes codec mid-stream switches the channel's
				// period and leftover rate at once.
				m_nMediaType[iChan] = iMediaType;

				synchronized ( m_AudioQueue ) {
					// add to list
					m_AudioQueue[iChan].AddPacketToTail(pPacket,iPacketSize,iMediaType);
				}
			}
			
		} catch (Exception e) {
			JNLog.ReportException(e,"LoadAudio::CopyToQueue()");
		}		
	}
	
	// return 0 if error occurs or no sound
    public int LoadAudioBlock(short[] pBuf,int iChan,int[] iChannels,int[] iFrequency) {
		// Fills pBuf with up to pBuf.length samples for one channel and reports channel count and
		// sample rate through the one-element arrays. Leftover samples are returned first.
		// Otherwise the head packet is decoded, and any part that does not fit pBuf is stored as
		// the next call's leftover.
		int iAudioLen=0;
		try {
			
			int iCount = GetPacketCount(iChan); 
			if ( iCount <= 0 ) return iAudioLen;
					
			// check if re-starting is required
			if ( m_bRestart[iChan] ) {
				// Restart gate. For a sender with delay 3 the wait is 450 ms, with 150 ms more for
				// media type 5. With a 150 ms period, 600 ms needs more than 4 packets before
				// playback resumes.
				int iInitDelayTime = (((MultipleQuestioners.IsSender(-1))?m_iPlayDelay:(m_iPlayDelay+2))+0)*150;
				if( m_nMediaType[iChan]==5) iInitDelayTime += 150;
				int dwPeriod = LoadAudio.GetAudioPeriod( m_nMediaType[iChan] );
				if ( iCount <= Math.max(iInitDelayTime/dwPeriod,1) )
					return iAudioLen;
				else 
					m_bRestart[iChan] = false;
			}
			
			// Get audio packet
			int iPacketHeaderSize = jnkernel.jn_info_GetPacketHeaderSize();
			// Leftover samples are read as little-endian 16-bit pairs from header + start offset.
			// The leftover is released once its last byte is consumed.
			if( m_RawAudio[iChan]!=null && m_RawAudio[iChan].m_pPacket!=null && m_RawAudio[iChan].m_nPacketSize>0 ) {
				byte pPacket[] = m_RawAudio[iChan].GetPacket();
				int iMediaLength = (m_RawAudio[iChan].m_nPacketSize - (iPacketHeaderSize));
				iAudioLen = Math.min( pBuf.length, (iMediaLength-m_iRawAudioStart[iChan])/2 );
				int iOffset = iPacketHeaderSize + m_iRawAudioStart[iChan];
				for (int i=0;i<iAudioLen;i++) {
					pBuf[i] = (short) ((pPacket[(i*2)+iOffset]&0xFF) | (pPacket[(i*2+1)+iOffset]<<8));
				}
				m_iRawAudioStart[iChan] += iAudioLen*2;
				if ( m_iRawAudioStart[iChan] == iMediaLength )
					m_RawAudio[iChan].Release();
				if (iAudioLen > 0)
					switch (m_nMediaType[iChan]) {
					case 14:
					case 15:
						iChannels[0] = 1; iFrequency[0] = 11025; return iAudioLen;
					default:
						iChannels[0] = 1; iFrequency[0] = 8000; return iAudioLen;
					}
			}

			synchronized (m_AudioQueue) {
				// Re-checked under the lock because AudioQueControl may have trimmed the queue
				// since GetPacketCount ran.
				if ( (m_AudioQueue[iChan] == null) || (m_AudioQueue[iChan].size() <= 0) ) return iAudioLen;
				
				MediaPacket pMediaPacket = m_AudioQueue[iChan].getFirst();
				int nMediaType = pMediaPacket.m_nMediaType;
				boolean bLastPacketLost = pMediaPacket.m_bLastPacketLost;

				// Decode audio
				switch (nMediaType) {
					// Media type 1 is raw little-endian PCM; samples beyond pBuf stay in the same
					// packet as leftover starting at the first unread byte.
					case 1: {
						MediaPacketList ListCur = m_AudioQueue[iChan];
						ListCur.removeFirst();
						
						byte pPacket[] = pMediaPacket.GetPacket();
						int iMediaLength = (pMediaPacket.m_nPacketSize - (iPacketHeaderSize));
						iAudioLen = Math.min( pBuf.length, iMediaLength/2 );
						for (int i=0;i<iAudioLen;i++) {
							pBuf[i] = (short) ((pPacket[(i*2)+iPacketHeaderSize]&0xFF) | (pPacket[(i*2+1)+iPacketHeaderSize]<<8));
						}
						if ( iAudioLen < iMediaLength/2 ) {
							if ( m_RawAudio[iChan] == null ) m_RawAudio[iChan] = new MediaPacket();
							m_RawAudio[iChan].SetMedia(pPacket,iPacketHeaderSize+iAudioLen*2,iMediaLength - iAudioLen*2,0,(short)0,1);
							m_iRawAudioStart[iChan] = 0;
						}
						// Raw PCM has no replay count; LoadLastAudio regenerates nothing after it.
						m_iLastMediaCount[iChan] = 0;
						iChannels[0] = 1; iFrequency[0] = 8000;
					}
					break;
				case 2:
				case 4: {
						MediaPacketList ListCur = m_AudioQueue[iChan];
						ListCur.removeFirst();

						int iDecBufSize;
						// Decodes straight into pBuf when it can hold one full packet; otherwise
						// it decodes into a scratch array and keeps the surplus as leftover.
						if (nMediaType == 2) {
							if (null==m_Codec[iChan].m_pHMAudio)
								m_Codec[iChan].m_pHMAudio = new HMAudioNative(true,true,true,false);
							iDecBufSize = ONE_PACKET_RAW_JN_AUDIO/2;
						} else {
							if (null==m_Codec[iChan].m_piLBCAudio) {
								m_Codec[iChan].m_piLBCAudio = new iLBCNative();
								m_Codec[iChan].m_piLBCAudio.Init(30,1);
							}
							iDecBufSize = ONE_PACKET_RAW_ILBC_AUDIO/2;
						}
						if (pBuf.length >= iDecBufSize) {
							iAudioLen = DecodeAudio(pMediaPacket,m_Codec[iChan],pBuf);
						}
						else {
							short [] Data = new short[(Math.max(ONE_PACKET_RAW_JN_AUDIO,ONE_PACKET_RAW_ILBC_AUDIO)+1)/2];
							int iSamples = DecodeAudio(pMediaPacket,m_Codec[iChan],Data);
							iAudioLen = Math.min(pBuf.length,iSamples);
							System.arraycopy(Data,0,pBuf,0,iAudioLen);
							if ( m_RawAudio[iChan] == null ) m_RawAudio[iChan] = new MediaPacket();
							m_RawAudio[iChan].SetMedia(Data,iAudioLen,iSamples-iAudioLen,0,(short)0,1);
							m_iRawAudioStart[iChan] = 0;
						}
						// Shifts the capture timestamps so UpdatePlayTime can weight by the
						// interval between the last two packets.
						m_Codec[iChan].m_dwPrevCapTime = m_Codec[iChan].m_dwTimeStamp;
						m_Codec[iChan].m_dwTimeStamp=jnkernel.jn_read_timestamp2(pMediaPacket.m_pPacket);
						if(m_Codec[iChan].m_dwTimeStamp==0)
							m_Codec[iChan].m_dwTimeStamp = jnkernel.jn_read_timestamp(pMediaPacket.m_pPacket);
						m_LastMediaPacket[iChan] = pMediaPacket;
						m_iLastMediaCount[iChan] = 2;
						iChannels[0] = 1; iFrequency[0] = 8000;
					}
					break;
				case 5: {
					MediaPacketList ListCur = m_AudioQueue[iChan];
						
					MediaPacket [] p0 = new MediaPacket[1];
					MediaPacket [] p1 = new MediaPacket[1];
					// Media type 5 pairs an even and an odd sequence number. When only an even
					// packet with no successor is queued, nothing is removed and the call returns
					// 0 to wait for its partner.
					int iPackets = GetInterleavedPackets(ListCur, 0, p0, p1);
					if(iPackets<=0) return iAudioLen;
					for (int i = 0; i<iPackets; i++) ListCur.removeFirst();
					
					if (null==m_Codec[iChan].m_piLBCAudio) {
						m_Codec[iChan].m_piLBCAudio = new iLBCNative();
						if (null==m_Codec[iChan].m_piLBCAudio) return iAudioLen;
						m_Codec[iChan].m_piLBCAudio.Init(30,1);
					}
					
					short [] pData;
					// The decode target must hold ONE_PACKET_RAW_ILBC_AUDIO samples; a smaller
					// pBuf gets a scratch array whose surplus becomes leftover.
					if (pBuf.length >= ONE_PACKET_RAW_ILBC_AUDIO) {
						pData = pBuf;
					} else
						pData = new short[ONE_PACKET_RAW_ILBC_AUDIO];
					iAudioLen = DecodeiLBC1(p0[0],p1[0],m_Codec[iChan].m_piLBCAudio,pData);
					
					if ( pData != pBuf ) {
						System.arraycopy(pData,0,pBuf,0,pBuf.length);
						if ( m_RawAudio[iChan] == null ) m_RawAudio[iChan] = new MediaPacket();
						m_RawAudio[iChan].SetMedia(pData,pBuf.length,iAudioLen-pBuf.length,0,(short)0,1);
						m_iRawAudioStart[iChan] = 0;
						iAudioLen = pBuf.length;
					}					

					// With no odd partner, the even packet becomes the replay source and the
					// timestamps stay as they are.
					if ( (p1[0]==null) || (p1[0].GetPacket()==null) ) {
						m_LastMediaPacket[iChan] = p0[0];
					} else {
						m_Codec[iChan].m_dwPrevCapTime = m_Codec[iChan].m_dwTimeStamp;
						m_Codec[iChan].m_dwTimeStamp=jnkernel.jn_read_timestamp2(pMediaPacket.m_pPacket);
						if(m_Codec[iChan].m_dwTimeStamp==0)
							m_Codec[iChan].m_dwTimeStamp = jnkernel.jn_read_timestamp(p1[0].m_pPacket);
						m_LastMediaPacket[iChan] = p1[0];
					}
					m_iLastMediaCount[iChan] = 2;
					iChannels[0] = 1; iFrequency[0] = 8000;					
				}
				break;
				case 6:
				case 7:
				case 14: {
						MediaPacketList ListCur = m_AudioQueue[iChan];
						ListCur.removeFirst();
						
						byte pPacket[] = pMediaPacket.GetPacket();
						// The payload after the header starts with one subtype byte, so the
						// encoded length excludes it.
						int iMediaLength = (pMediaPacket.m_nPacketSize - (iPacketHeaderSize+1));
						// G711 yields one sample per byte, so a pBuf at least as long as the
						// payload takes the whole decode.
						if ( pBuf.length >= iMediaLength ) {
							iAudioLen = G711Native.Decode(pPacket,iPacketHeaderSize+1,iMediaLength,pBuf);
						} else {
							// The scratch path decodes at most 441 bytes and keeps the surplus
							// samples as leftover.
							int iMaxSamples = MAX_ONE_PACKET_RAW_G711_AUDIO / 2;
							short []pG711Buf = new short[iMaxSamples];
							int iSamples = G711Native.Decode(pPacket,iPacketHeaderSize+1,Math.min(iMediaLength,iMaxSamples),pG711Buf);
							iAudioLen = Math.min(iSamples,pBuf.length); 
							System.arraycopy(pG711Buf,0,pBuf,0,iAudioLen);
							
							if ( iSamples > iAudioLen ) {
								if ( m_RawAudio[iChan] == null ) m_RawAudio[iChan] = new MediaPacket();
								m_RawAudio[iChan].SetMedia(pG711Buf,iAudioLen,iSamples-iAudioLen,0,(short)0,1);
							}
							m_iRawAudioStart[iChan] = 0;
						}
						m_Codec[iChan].m_dwPrevCapTime = m_Codec[iChan].m_dwTimeStamp;
						m_Codec[iChan].m_dwTimeStamp=jnkernel.jn_read_timestamp2(pMediaPacket.m_pPacket);
						if(m_Codec[iChan].m_dwTimeStamp==0)
							m_Codec[iChan].m_dwTimeStamp = jnkernel.jn_read_timestamp(pMediaPacket.m_pPacket);
						iChannels[0] = 1; iFrequency[0] = nMediaType==14?11025:8000;
						{
							// Keeps the last 10 ms of decoded output in the packet: 8000*10/1000 =
							// 80 samples, or 110 at 11025 Hz. That packet then becomes the replay
							// source.
							int iMediaSize = Math.min(iFrequency[0]*10/1000,iAudioLen);
							pMediaPacket.SetMedia(pBuf,iAudioLen-iMediaSize,iMediaSize,0,(short)0,1);
						}
						m_LastMediaPacket[iChan] = pMediaPacket;
						// G711 and G726 allow three replays; the others set two.
						m_iLastMediaCount[iChan] = 3;
					}
					break;
				case 8:
				case 9:
				case 10:
				case 11:
				case 15: {
						MediaPacketList ListCur = m_AudioQueue[iChan];
						ListCur.removeFirst();

						if (null==m_Codec[iChan].m_pG726)
							m_Codec[iChan].m_pG726 = new G726Native();
						
						int iBits;
						// Bits per code word for each G726 media type; the decoded sample count is
						// the payload bytes times 8 divided by this.
						switch ( nMediaType ) {
						case 8: iBits = 2; break;
						case 9: iBits = 3; break;
						case 10:
						case 15: iBits = 4; break;
						case 11: iBits = 5; break;
						default: return 0;
						}
												
						byte pPacket[] = pMediaPacket.GetPacket();
						int iEncodedDataSize = pMediaPacket.m_nPacketSize - (iPacketHeaderSize+1);
						// Example: 200 payload bytes at 4 bits decode to 400 samples, so pBuf
						// needs at least 400 entries to avoid the scratch path.
						if ( pBuf.length >= iEncodedDataSize*8/iBits ) {
							iAudioLen = DecodeG726Audio(m_Codec[iChan].m_pG726,iBits,pPacket,iPacketHeaderSize+1,iEncodedDataSize,pBuf);							
						}
						else {
							int iMaxSamples = MAX_ONE_PACKET_RAW_G726_AUDIO; 
							short[] pG726Buf = new short[iMaxSamples];
							int iSamples = DecodeG726Audio(m_Codec[iChan].m_pG726,iBits,pPacket,iPacketHeaderSize+1,iEncodedDataSize,pG726Buf);
							iAudioLen = Math.min( iSamples, pBuf.length );							
							System.arraycopy(pG726Buf,0,pBuf,0,iAudioLen);
							if ( iSamples > iAudioLen ) {
								if ( m_RawAudio[iChan] == null ) m_RawAudio[iChan] = new MediaPacket();
								m_RawAudio[iChan].SetMedia(pG726Buf,iAudioLen,iSamples-iAudioLen,0,(short)0,1);
							}
							m_iRawAudioStart[iChan] = 0;
						}
						m_Codec[iChan].m_dwPrevCapTime = m_Codec[iChan].m_dwTimeStamp;
						m_Codec[iChan].m_dwTimeStamp=jnkernel.jn_read_timestamp2(pMediaPacket.m_pPacket);
						if(m_Codec[iChan].m_dwTimeStamp==0)
							m_Codec[iChan].m_dwTimeStamp = jnkernel.jn_read_timestamp(pMediaPacket.m_pPacket);
						iChannels[0] = 1; iFrequency[0] = nMediaType==15?11025:8000;
						{
							// Keeps the last 10 ms of encoded bytes: 8000*4*10/1000/8 = 40 bytes
							// at 4 bits, at most iAudioLen.
							int iMediaSize = Math.min(iFrequency[0]*iBits*10/1000/8,iAudioLen);
							pMediaPacket.SetMedia(pPacket,pMediaPacket.m_nPacketSize-iMediaSize,iMediaSize,0,(short)0,nMediaType);
						}
						m_LastMediaPacket[iChan] = pMediaPacket;
						m_iLastMediaCount[iChan] = 3;
					}
					break;
				case 20:
					// Opus handles its own dequeueing, leftover and timestamps in LoadOpusAudio.
					iAudioLen = LoadOpusAudio(pBuf,iChan,iChannels,iFrequency);
					break;						
				// An unknown media type is dropped and clears the replay state, so LoadLastAudio
				// does not replay an older packet after it.
				default: {
						MediaPacketList ListCur = m_AudioQueue[iChan];
						ListCur.removeFirst();
						
						m_LastMediaPacket[iChan] = null;
						m_iLastMediaCount[iChan] = 0;
						return 0;
					}
				}

				// Negative decoder results become 0; only real output updates the channel volume.
				if (iAudioLen <= 0)
					iAudioLen = 0;
				else {
					// Get volume
					m_dwVolume[iChan] = SilentDet.GetVolume(pBuf,iAudioLen,iFrequency[0]);
				}
			}
		}
		catch(Exception e) //in case of exception
		{
			JNLog.ReportException(e,"CLoadAudio::LoadAudioBlock()");
			iAudioLen = 0;
		}		
		return iAudioLen;
	}
    
	/**
	 * Scans the queue from the front and deletes silent packets until the queue shrinks to
	 * iMinThresh, returning how many were deleted. With bNoSuccessivePacketLost set, packets that
	 * follow a loss are skipped. For G711 and G726 types a packet is deleted only once
	 * iMinSilentFrames silent packets have occurred in a row.
	 */
	protected int RemoveSilentFrame( int iChan, boolean bNoSuccessivePacketLost, int iMinSilentFrames, int iMinThresh ) {
		int iFrameRemoved = 0;
		try {
			SilentDet SilentDet1 = new SilentDet();
			int iPacketHeaderSize = jnkernel.jn_info_GetPacketHeaderSize();
			int iSilentFrames = 0;
			short []Pcm = new short [MAX_AUDIO_BUFFER];
			int iHMAudioType = 0;
			// The size is re-evaluated each pass because removals shorten the queue inside the
			// loop.
			for (int i=0;i<m_AudioQueue[iChan].size() && m_AudioQueue[iChan].size()>iMinThresh;i++ ) {
				int iSilentFrame = i, iSilentTwinFrame = -1;
				MediaPacket pMediaPacket = m_AudioQueue[iChan].get(i);
				int iSize = 0, iFrequency = 8000;
				if ( pMediaPacket.m_nMediaType == 2 ) {
					if ( bNoSuccessivePacketLost && pMediaPacket.m_bLastPacketLost )
						continue;
					if (null==m_SDCodec.m_pHMAudio) {
						m_SDCodec.m_pHMAudio = new HMAudioNative(true,true,true,false);
					}
					// iHMAudioType remembers which codec was last synced into the scratch codec,
					// so its state is copied from the channel only when the media type changes
					// during the scan.
					if ( pMediaPacket.m_nMediaType != iHMAudioType ) {
						if ( m_SDCodec.m_pHMAudio != null ) {
							iHMAudioType = pMediaPacket.m_nMediaType;
							if ( m_Codec[iChan].m_pHMAudio != null )
								m_SDCodec.m_pHMAudio.Copy(m_Codec[iChan].m_pHMAudio);
							else
								m_SDCodec.m_pHMAudio.Init(true,true,true,false);
						}
					}
					iSize = DecodeAudio(pMediaPacket,m_SDCodec,Pcm);
				}
				else if ( pMediaPacket.m_nMediaType == 4 ) {
					if ( bNoSuccessivePacketLost && pMediaPacket.m_bLastPacketLost )
						continue;
					if (null==m_SDCodec.m_piLBCAudio) {
						m_SDCodec.m_piLBCAudio = new iLBCNative();
						m_SDCodec.m_piLBCAudio.Init(30,1);
					}
					if ( pMediaPacket.m_nMediaType != iHMAudioType ) {
						if ( m_SDCodec.m_piLBCAudio != null ) {
							iHMAudioType = pMediaPacket.m_nMediaType;
							if ( m_Codec[iChan].m_piLBCAudio != null )
								m_SDCodec.m_piLBCAudio.Copy(m_Codec[iChan].m_piLBCAudio);
							else
								m_SDCodec.m_piLBCAudio.Init(30,1);
						}
					}
					iSize = DecodeAudio(pMediaPacket,m_SDCodec,Pcm);
				}
				else if ( pMediaPacket.m_nMediaType  == 5) {
					if (null==m_SDCodec.m_piLBCAudio) {
						m_SDCodec.m_piLBCAudio = new iLBCNative();
						m_SDCodec.m_piLBCAudio.Init(30,1);
					}
					if ( m_Codec[iChan].m_piLBCAudio != null )
						m_SDCodec.m_piLBCAudio.Copy(m_Codec[iChan].m_piLBCAudio);
					else
						m_SDCodec.m_piLBCAudio.Init(30,1);

					MediaPacket [] p0 = new MediaPacket[1];
					MediaPacket [] p1 = new MediaPacket[1];
					// An odd-numbered packet is handled alone, while an even one is paired with
					// its successor. For a pair, the index advances past the partner, which is
					// recorded as the twin to delete.
					int iPackets = GetInterleavedPackets(m_AudioQueue[iChan], i, p0, p1);
					if(iPackets<=0)
						continue;
					else if(iPackets==2) {
						iSilentTwinFrame = ++i;
						// Stops when the pair reaches the end of the queue, so the newest pair is
						// not removed.
						if(i+1>=m_AudioQueue[iChan].size()) break;
					}
					
					if ( (bNoSuccessivePacketLost) && ((p0[0]==null)||(p1[0]==null)||(p0[0].m_bLastPacketLost==true)||(p1[0].m_bLastPacketLost==true)) )
						continue;					
					
					iSize = DecodeiLBC1(p0[0],p1[0],m_SDCodec.m_piLBCAudio,Pcm);
				}
				else if ( pMediaPacket.m_nMediaType == 20 ) {
					if (null==m_SDCodec.pOpusDec) {
						m_SDCodec.pOpusDec = new OpusDecNative();
						m_SDCodec.pOpusDec.Init(1, 8000);
					}
					// The low bit of the first payload byte tells a single Opus packet from one
					// half of an interleaved pair.
					if	(  (pMediaPacket.GetPacket()[iPacketHeaderSize]&0x1) == 0 ) { // non-interleaved packet
						if(bNoSuccessivePacketLost && pMediaPacket.m_bLastPacketLost) continue;
						iSize = DecodeOpus0(pMediaPacket,m_SDCodec,Pcm);
					} else { // Interleaved frame
						MediaPacket [] p0 = new MediaPacket[1];
						MediaPacket [] p1 = new MediaPacket[1];
						int iPackets = GetInterleavedPackets(m_AudioQueue[iChan], i, p0, p1);
						if(iPackets<=0)
							continue;
						else if(iPackets==2) {
							iSilentTwinFrame = ++i;
							if(i+1>=m_AudioQueue[iChan].size()) break;
						}
								
						if ( (bNoSuccessivePacketLost) && ((p0[0]==null)||(p1[0]==null)||(p0[0].m_bLastPacketLost==true)||(p1[0].m_bLastPacketLost==true)) )
							continue;					
										
						iSize = DecodeOpus1(p0[0],p1[0],m_SDCodec,Pcm);						
					}
				}
				else if ( pMediaPacket.m_nMediaType == 6 || pMediaPacket.m_nMediaType == 7 || pMediaPacket.m_nMediaType == 14 ) {
					int iEncodedDataSize = pMediaPacket.m_nPacketSize - (iPacketHeaderSize);
					// Subtracts the subtype byte and caps the length at the scratch array so the
					// G711 decode cannot overrun it.
					iSize = G711Native.Decode(pMediaPacket.GetPacket(),iPacketHeaderSize+1,Math.min(iEncodedDataSize-1,Pcm.length),Pcm);
				}
				else if ( pMediaPacket.m_nMediaType == 8 || 
						pMediaPacket.m_nMediaType == 9 || 
						pMediaPacket.m_nMediaType == 10 || 
						pMediaPacket.m_nMediaType == 11 || 
						pMediaPacket.m_nMediaType == 15 ) {
					int iBits;
					switch ( pMediaPacket.m_nMediaType ) {
					case 8: iBits = 2; break;
					case 9: iBits = 3; break;
					case 10:
					case 15: iBits = 4; break;
					case 11: iBits = 5; break;
					default: continue;
					}

					if (null==m_SDCodec.m_pG726)
						m_SDCodec.m_pG726 = new G726Native();
					if ( m_SDCodec.m_pG726 != null ) {
						if ( pMediaPacket.m_nMediaType != iHMAudioType ) {
							iHMAudioType = pMediaPacket.m_nMediaType;
							if ( m_Codec[iChan].m_pG726 != null )
								m_SDCodec.m_pG726.Copy(m_Codec[iChan].m_pG726);
						}
						// A channel codec set to a different bit width is reinitialised to the
						// width this packet needs.
						if (m_SDCodec.m_pG726.GetCurrentBits() != iBits) {
							m_SDCodec.m_pG726.Init(iBits);
						}						
					}
					
					int iEncodedDataSize = pMediaPacket.m_nPacketSize - (iPacketHeaderSize);
					iSize = DecodeG726Audio(m_SDCodec.m_pG726,iBits,pMediaPacket.GetPacket(),iPacketHeaderSize+1,iEncodedDataSize-1,Pcm);
				}

				// A packet that decodes to no samples skips the silence test and falls through to
				// removal.
				if ( iSize > 0 ) {

					SilentDet pSilentDet = (m_Codec[iChan].m_pSilentDet!=null)?m_Codec[iChan].m_pSilentDet:SilentDet1;					
					// Uses the channel's detector so its internal state follows the stream; a
					// fresh local detector is the fallback. Detection always assumes 8000 Hz here.
					if ( !pSilentDet.IsFrameSilent(Pcm,iSize,iFrequency) ) {
						iSilentFrames = 0;
						continue;
					}
					iSilentFrames++;
					switch (pMediaPacket.m_nMediaType) {
					case 6:
					case 7:
					case 8:
					case 9: 
					case 10:
					case 11: 
					case 14:
					case 15: 
						// For frame-based codecs a run shorter than iMinSilentFrames keeps the
						// packet; once the run is long enough, the previous packet of the run is
						// removed instead of the current one.
						if (iSilentFrames >= iMinSilentFrames) {
							if (iSilentFrames > 1) --iSilentFrame;
						}
						else continue;
						break;
					default:
						break;
					}
				}
					
				// The packet after the removed ones is flagged as following a loss, so it will not
				// count toward a later lossless run.
				int iNextFrame = Math.max(iSilentFrame,iSilentTwinFrame);
				if ( iNextFrame >= 0 && iNextFrame+1 < m_AudioQueue[iChan].size() ) {
					MediaPacket pi = m_AudioQueue[iChan].get(iNextFrame+1);
					pi.m_bLastPacketLost = true;
					m_AudioQueue[iChan].set(iNextFrame, pi);
				}
				
				// The twin is removed first because it sits at the higher index, so removing it
				// does not shift the other index. Each removal steps i back so the scan resumes at
				// the packet that moved into place.
				if ( iSilentTwinFrame >= 0 ) {
					m_AudioQueue[iChan].remove(iSilentTwinFrame);
					iFrameRemoved++;
					i--;
				}
				if ( iSilentFrame >= 0 ) {
					m_AudioQueue[iChan].remove(iSilentFrame);
					iFrameRemoved++;
					i--;
				}
			}
			
			if ( iFrameRemoved > 0 ) {
				JNLog.DEBUG_ARG_LOG(0,"Audio channel %d: Playback remove %d silent packets, Jitter=%f ms",iChan,iFrameRemoved,m_iJitter[iChan]/100.0f);
			}
		
		} catch (Exception e) {
			JNLog.ReportException(e,"CLoadAudio::RemoveSilentFrame()");
			iFrameRemoved = 0;
		}
		return iFrameRemoved;
	}	
	
	/**
	 * Decodes a media type 2 or 4 packet with the given codec's decoder into Data and returns the
	 * sample count. It returns 0 for other types, a missing decoder, a wrong payload size or any
	 * frame error.
	 */
	protected int DecodeAudio(MediaPacket pMediaPacket, AudioCodec pAudioCodec, short[] Data) {
		int iAudioLen = 0;
		try {
			byte pPacket[] = pMediaPacket.GetPacket();
			if ( pPacket != null && pAudioCodec != null) {
				int iPacketHeaderSize = jnkernel.jn_info_GetPacketHeaderSize();
				int iEncodedDataSize = pMediaPacket.m_nPacketSize - (iPacketHeaderSize);
				switch (pMediaPacket.m_nMediaType) {
				case 2:
					if ( pAudioCodec.m_pHMAudio != null ) {
						// Type 2 payloads must be exactly 120 bytes. Each Decod call reports 32,
						// 160 or 192 bits, so it consumed 4, 20 or 24 bytes and produced 240
						// samples; five 24-byte frames give 1200 samples.
						if (iEncodedDataSize==(5*24)) { 
							int iEncFrameSize = 20, iUsedSize = 0;
							while ( iUsedSize+iEncFrameSize <= iEncodedDataSize && iAudioLen+HMAUDIO_FRAME_LEN<=Data.length ) {
								int iBits = pAudioCodec.m_pHMAudio.Decod(pPacket,iPacketHeaderSize + iUsedSize,Data,iAudioLen,(short)0);
								if (iBits==32 || iBits==160 || iBits==192) {
									iUsedSize += iEncFrameSize = (iBits+7)/8;
									iAudioLen += HMAUDIO_FRAME_LEN;
								} else {
									// Any other bit count discards everything decoded so far.
									iAudioLen = 0; // error
									break;
								}
							}
						} else iAudioLen = 0;
					} else iAudioLen = 0;
					break;
				case 4:
					// The first 4 payload bytes are skipped; the rest is a series of 50-byte iLBC
					// frames.
					iAudioLen = DecodeiLBCAudio(pAudioCodec.m_piLBCAudio,pPacket,iPacketHeaderSize+4,iEncodedDataSize-4,Data);
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			JNLog.ReportException(e,"CLoadAudio::DecodeAudio()");
			iAudioLen = 0;
		}
		return iAudioLen;
	}

	/**
	 * Finds the interleaved pair at iLocation using the 12-bit sequence number, taken from the low
	 * nibble of payload byte 2 and all of byte 3. An odd number returns its packet alone in p1
	 * (1). An even number at the end of the queue returns 0 to wait for its partner. An even
	 * number followed by number+1 fills both slots (2); with any other successor it returns p0
	 * alone (1).
	 */
	int GetInterleavedPackets(MediaPacketList AudioQueue, int iLocation, MediaPacket[] p0, MediaPacket[] p1 ) {
		int iPackets = 0;
		try {
			MediaPacket pi = AudioQueue.get(iLocation);
			byte Packet0[] = pi.GetPacket();
			int iPacketHeaderSize = jnkernel.jn_info_GetPacketHeaderSize();
			int wSeqNum1,wSeqNum0 = ((int)(Packet0[iPacketHeaderSize+2]&0x0F))<<8 | ((int)Packet0[iPacketHeaderSize+3]&0x00FF);
			if ( 0 != (wSeqNum0&1) ) {
				p1[0] = pi;
				iPackets = 1; 
			}
			else if ( iLocation >= AudioQueue.size()-1 ) {
				iPackets = 0;
			}
			else {
				p0[0] = pi;

				MediaPacket pn = AudioQueue.get(iLocation+1);
				byte Packet1[] = pn.GetPacket();
				wSeqNum1 = ((int)(Packet1[iPacketHeaderSize+2]&0x0F))<<8 | ((int)Packet1[iPacketHeaderSize+3]&0x00FF);					
				if( wSeqNum1 == wSeqNum0 + 1 ) {
					p1[0] = pn;
					iPackets = 2;
				} else {
					iPackets = 1; 
				}					
			}
		} catch (Exception e) {
			JNLog.ReportException(e,"CLoadAudio::GetInterleavedPackets()");
			iPackets = 0;
		}
		return iPackets;
	}
	
	/**
	 * Decodes consecutive 50-byte frames and returns the samples written. It stops at EncSize, at
	 * the end of the input array, or when Data lacks room for another 240 samples. Any decoder
	 * exception returns 0 and discards partial output.
	 */
	int DecodeiLBCAudio(iLBCNative pCodec, byte[] EncFrames, int iOffset, int EncSize, short[] Data) {
		if (null==pCodec) return 0;

		int iUsedSize = 0, iAudioOfst = 0;
		while (iUsedSize<EncSize && iOffset+iUsedSize+50<=EncFrames.length && iAudioOfst+HMAUDIO_FRAME_LEN<=Data.length) {
			try {
				iAudioOfst += pCodec.Decode(EncFrames,iOffset+iUsedSize,Data,iAudioOfst,1);
				iUsedSize += 50;
			} catch (Exception e) {
				JNLog.ReportException(e,"CLoadAudio::DecodeiLBCAudio()");
				return 0;
			}
		}
		return iAudioOfst;
	}

	/**
	 * Rebuilds one frame stream from an interleaved pair. The first packet's frames fill the even
	 * 50-byte slots and the second packet's fill the odd ones. Frames a packet lacks, including a
	 * missing packet, are zero-filled, so the decoder still sees ten slots.
	 */
	int DecodeiLBC1(MediaPacket p0,MediaPacket p1,iLBCNative pCodec, short[] Buf) {
		int iAudioLen = 0;
		
		if (null==pCodec) return iAudioLen;
		
		try {
			int iHeaderSize = jnkernel.jn_info_GetPacketHeaderSize();
			byte [] EncFrames = new byte[50*JN_AUDIO_FRAMES*2];
			byte [] Packet;
			int iMediaLen;

			if (p0!=null) {
				Packet = p0.GetPacket();
				iMediaLen = p0.m_nPacketSize>(iHeaderSize+4)?(p0.m_nPacketSize-iHeaderSize-4):0;
			} else {
				Packet = null;
				iMediaLen = 0;
			}
			// frames of the first packet go to the even slots
			for (int i=0;i<JN_AUDIO_FRAMES;i++) {
				if ( i*50 < iMediaLen ) {
					System.arraycopy(Packet,iHeaderSize+4+i*50, EncFrames, i*50*2, 50);
				} else {
					JNUtil.memset(EncFrames,i*50*2,(byte)0,50);
				}
			}					

			if (p1!=null) {
				Packet = p1.GetPacket();
				iMediaLen = p1.m_nPacketSize>(iHeaderSize+4)?(p1.m_nPacketSize-iHeaderSize-4):0;
			} else {
				Packet = null;
				iMediaLen = 0;
			}
			// frames of the second packet go to the odd slots
			for (int i=0;i<JN_AUDIO_FRAMES;i++) {
				if ( i*50 < iMediaLen ) {
					System.arraycopy(Packet,iHeaderSize+4+i*50, EncFrames, 50+i*50*2, 50);
				} else {
					JNUtil.memset(EncFrames,50+i*50*2,(byte)0,50);
				}
			}
			// Limits the frames to what Buf can hold: a 2400-sample buffer allows min(10, 10)*50 =
			// 500 bytes, while a 1000-sample buffer allows 4 frames.
			int iEncSize = Math.min(Buf.length/HMAUDIO_FRAME_LEN, ILBC_AUDIO_FRAMES*2)*50;
			iAudioLen = DecodeiLBCAudio(pCodec,EncFrames,0,iEncSize,Buf);
		} catch (Exception e) {
			JNLog.ReportException(e,"CLoadAudio::DecodeiLBC1()");
			iAudioLen = 0;
		}		
		return iAudioLen;
	}
	
	/**
	 * Switches the decoder to iBits when needed, then decodes after clamping the input to the
	 * bytes available after iOffset and to Data.length*iBits/8. It returns 0 for a null codec, an
	 * empty input or an exception.
	 */
	int DecodeG726Audio(G726Native pCodec, int iBits, byte[] EncFrames, int iOffset, int EncSize, short[] Data) {
		int iAudioLen = 0;
		if (null==pCodec) return iAudioLen;
		try {
			if (iBits != pCodec.GetCurrentBits())
				pCodec.Init(iBits);
			EncSize = Math.min(EncSize, Math.min(EncFrames.length-iOffset, Data.length*iBits/8));
			if (EncSize <= 0) return iAudioLen;
			iAudioLen = pCodec.Decode(EncFrames,iOffset,EncSize,Data);
		} catch (Exception e) {
			JNLog.ReportException(e,"CLoadAudio::DecodeG726Audio()");
		}
		return iAudioLen;
	}
	
	/**
	 * Regenerates audio from the last decoded packet when the channel has nothing new, at most
	 * m_iLastMediaCount times. It clears the replay state once the channel's user is gone or no
	 * longer sending.
	 */
	int LoadLastAudio(short[] Data, int iChan, int[] iChannels, int[] iFrequency) {
		int iAudioLen = 0;

		if ( iChan >= SRCS ) return iAudioLen;

		try {
			if ( m_iLastMediaCount[iChan] <= 0 ) {
				if ( m_dwVolume[iChan] > 0 )
					m_dwVolume[iChan] = 0;
				return iAudioLen;
			}
			
			int iUserID = m_Codec[iChan].m_iUserID;
			if ( iUserID < 0 || (MultipleQuestioners.IsSender(iUserID)==false) ) {
				m_iLastMediaCount[iChan] = 0;
				m_LastMediaPacket[iChan] = null;
				return iAudioLen;
			}
			
			short []pData = Data;
	
			MediaPacket pMediaPacket = m_LastMediaPacket[iChan];
			byte pPacket[] = pMediaPacket.GetPacket();
			int iOffset = jnkernel.jn_info_GetPacketHeaderSize();
			int iMediaSize = pMediaPacket.GetMediaLength();
			switch (pMediaPacket.m_nMediaType) {
			case 1: { 
					// Produces 2*iSamples samples: the packet's samples in reverse order, then the
					// same samples forward from the start.
					int iSamples = (pMediaPacket.m_nPacketSize-iOffset)/2;
					iAudioLen = iSamples*2;
					if (iAudioLen > pData.length) {
						int iMaxSamples = MAX_AUDIO_BUFFER / 2;
						pData = new short[iMaxSamples];
					}						
					int i;
					for (i=0, iOffset = iOffset+(iSamples-1)*2;i<iSamples;i++,iOffset -= 2) {
						pData[i] = (short) ((pPacket[iOffset]&0xFF) | (pPacket[iOffset+1]<<8));
					}
					for (i=0, iOffset = iOffset+2;i<iSamples;i++,iOffset += 2) {
						pData[i+iSamples] = (short) ((pPacket[iOffset]&0xFF) | (pPacket[iOffset+1]<<8));
					}
					iChannels[0] = 1; iFrequency[0] = 8000;
				} 
				break;
			case 2:
				if (m_Codec[iChan].m_pHMAudio != null && pPacket != null ) {
					if (iMediaSize>=24) {
						// Skips whole 24-byte frames so the decoder reads the last one; a 120-byte
						// payload starts at offset 96.
						iOffset += (iMediaSize-24)/24*24;
						if (HMAUDIO_FRAME_LEN>pData.length) {
							pData = new short[MAX_AUDIO_BUFFER/2];
						}						
						m_Codec[iChan].m_pHMAudio.Decod(pPacket,iOffset,pData,iAudioLen,(short)0);
						iAudioLen = HMAUDIO_FRAME_LEN;
						iChannels[0] = 1; iFrequency[0] = 8000;
					}
				}
				break;
			case 4:
			case 5:
				if (m_Codec[iChan].m_piLBCAudio != null ) {
					// Feeds one all-zero 50-byte frame to the channel's iLBC decoder and returns
					// what it produces.
					byte Zero[] = new byte[50];
					JNUtil.memset(Zero,(byte)0,Zero.length);
					pData = new short[MAX_AUDIO_BUFFER/2];
					iAudioLen = m_Codec[iChan].m_piLBCAudio.Decode(Zero,0,pData,0,1);
					iChannels[0] = 1; iFrequency[0] = 8000;
				}
				break;
				
			case 8:
			case 9:
			case 10:
			case 11:			
			case 15:
				if (m_Codec[iChan].m_pG726 != null ) {
					int iBits;
					switch ( pMediaPacket.m_nMediaType ) {
					case 8: iBits = 2; break;
					case 9: iBits = 3; break;
					case 10:
					case 15: iBits = 4; break;
					case 11: iBits = 5; break;
					default: return 0;
					}
					int iEncFrameSize = iBits*G726_FRAME_SAMPLES/8;
					if (iMediaSize>=iEncFrameSize*3+1) {
						// Skips whole frames after the subtype byte so that three frames' worth
						// remain. With 4 bits a frame is 40 bytes; a 401-byte media length skips
						// (401-1-120)/40 = 7 frames, starting at offset 281.
						iOffset += (iMediaSize-1-iEncFrameSize*3)/iEncFrameSize*iEncFrameSize+1;
						if (HMAUDIO_FRAME_LEN>Data.length) {
							pData = new short[MAX_AUDIO_BUFFER/2];
						}
						iAudioLen = DecodeG726Audio(m_Codec[iChan].m_pG726,iBits,pPacket,iOffset,iMediaSize,pData);
						iChannels[0] = 1; iFrequency[0] = pMediaPacket.m_nMediaType==15?11025:8000;
					}
				}
				break;
			case 20:
				if (m_Codec[iChan].pOpusDec != null ) {
					if (pPacket != null && iMediaSize>0 ) {
						iChannels[0] = 1; iFrequency[0] = m_Codec[iChan].m_iFrequency;
						if (OPUS_S48K_FRAME_LEN*OPUS_S48K_MAX_FRAMES > Data.length) {
							pData = new short[MAX_AUDIO_BUFFER/2];
						}						
						// An Opus decode with no input data; the output uses the decoder's own
						// rate stored at initialisation.
						iAudioLen = m_Codec[iChan].pOpusDec.Decode(null,0,0,pData,0,false);
					}
				}
				break;
			default:
				break;
			}
	
			// remove last media audio
			if ((--m_iLastMediaCount[iChan]) <= 0)
				m_LastMediaPacket[iChan] = null;
			
			// Get audio packet
			if (iAudioLen <= 0)
				iAudioLen = 0;
			else {
				// Output made in a scratch array is copied into Data; anything beyond the scratch
				// length goes to the leftover.
				if ( pData != Data ) {
					System.arraycopy(pData,0,Data,0,Math.min( iAudioLen, pData.length ));
					if ( iAudioLen > pData.length ) {
						if ( m_RawAudio[iChan] == null ) m_RawAudio[iChan] = new MediaPacket();
						m_RawAudio[iChan].SetMedia(pData,pData.length,iAudioLen-pData.length,0,(short)0,1);
						m_iRawAudioStart[iChan] = 0;
						iAudioLen = pData.length;
					}
				}
			}
		} catch (Exception e) {
			JNLog.ReportException(e,"CLoadAudio::LoadLastAudio()");
			iAudioLen = 0;
		}
		
		return iAudioLen;
	}

	/**
	 * Drops all queued and leftover audio and all replay state on every channel; codecs, jitter
	 * and restart flags are left as they are.
	 */
	public void ClearQueue() {
		try {
			synchronized (m_AudioQueue) {
				for(int i=0;i<m_AudioQueue.length;i++) {
					m_AudioQueue[i].clear();
				}
				for(int i=0;i<m_RawAudio.length;i++) {
					m_RawAudio[i] = null;
				}
				JNUtil.memset(m_iLastMediaCount,0,m_iLastMediaCount.length);
				for(int i=0;i<m_LastMediaPacket.length;i++) {
					m_LastMediaPacket[i] = null;
				}
				JNUtil.memset(m_iRawAudioStart,0,m_iRawAudioStart.length);
			}
		} catch (Exception e) {
			JNLog.ReportException(e,"CLoadAudio::ClearQueue()");
		}				
	}
	
	/**
	 * Decodes a single Opus packet, skipping the 4 bytes after the header, and returns the sample
	 * count, or 0 with no decoder or on an exception.
	 */
	int DecodeOpus0(MediaPacket pMediaPacket, AudioCodec Codec, short[] Pcm) {
		int iSamples = 0;
		try {
			int iPacketHeaderSize = jnkernel.jn_info_GetPacketHeaderSize();
			iSamples = Codec.pOpusDec!=null?Codec.pOpusDec.Decode( pMediaPacket.m_pPacket, iPacketHeaderSize+4, pMediaPacket.GetMediaLength() - 4, Pcm, 0, false):0;
		} catch (Exception e) {
			JNLog.ReportException(e,"CLoadAudio::DecodeOpus0()");
			iSamples = 0;
		}
		return iSamples;
	}
	
	int DecodeOpus1(MediaPacket p0, MediaPacket p1, AudioCodec Codec, short[] Pcm) {
		try {
			if (Codec.pOpusDec==null) return 0;

			int iPacketHeaderSize = jnkernel.jn_info_GetPacketHeaderSize();
	
			byte [][]Packet = new byte [2][];
			int []iFrames = new int [2];
			// ParsePacket fills per-frame offsets and sizes for up to 48 frames per packet; the
			// frame count is clamped to that range.
			byte []EncFrame = new byte [1500];
			int [][]iFrameOffset = new int [2][48];
			short [][]sFrameSize = new short [2][48];
			
			if( p0 != null ) {
				Packet[0] = p0.m_pPacket;
				int iMediaLen = p0.GetMediaLength();
				if ( iMediaLen > 4 ) iFrames[0] = OpusDecNative.ParsePacket( Packet[0], iPacketHeaderSize+4, iMediaLen-4, EncFrame, iFrameOffset[0], sFrameSize[0] );
			}
			if( p1 != null ) {
				Packet[1] = p1.m_pPacket;
				int iMediaLen = p1.GetMediaLength();
				if ( iMediaLen > 4 ) iFrames[1] = OpusDecNative.ParsePacket( Packet[1], iPacketHeaderSize+4, iMediaLen-4, EncFrame, iFrameOffset[1], sFrameSize[1] );
			}
			for (int j=0;j<2;j++) {
				iFrames[j] = Math.max(0, Math.min(iFrames[j], iFrameOffset[j].length));
			}
	
			// decode the frames of both packets alternately; a missing frame turns on FEC for the next one
			int iAudioLen = 0;
			for (int i=0;i<iFrames[0] || i<iFrames[1];i++ ) {
				for(int j=0;j<2;j++) {
					if ( i >= iFrames[j] ) {
						Codec.m_bOpusFEC = true;
					} else {
						// Stops before the next frame once Pcm is full.
						if ( iAudioLen >= Pcm.length ) return iAudioLen;
						// Each frame is copied to EncFrame from index 1, and the decode length is
						// its size plus one byte.
						System.arraycopy(Packet[j],iFrameOffset[j][i],EncFrame,1,sFrameSize[j][i]);
						// After a gap, the frame is decoded twice: once in recovery mode to cover
						// the missing frame, then normally.
						if ( Codec.m_bOpusFEC ) {
							Codec.m_bOpusFEC = false;
							iAudioLen += Codec.pOpusDec.Decode( EncFrame, 0, sFrameSize[j][i]+1, Pcm, iAudioLen, true );
						}
						iAudioLen += Codec.pOpusDec.Decode( EncFrame, 0, sFrameSize[j][i]+1, Pcm, iAudioLen, false );
					}				
				}
			}
			return iAudioLen;
		} catch (Exception e) {
			JNLog.ReportException(e,"CLoadAudio::DecodeOpus1()");
		}
		return 0;
	}
	
	/**
	 * Decodes the head of an Opus queue. The decoder is created on first use at the caller's rate,
	 * or, when that is 0, at the first of 48000, 24000, 16000, 12000 and 8000 for which AudioTrack
	 * reports a positive minimum buffer. It returns 0 when no listed rate gets one.
	 */
	int LoadOpusAudio(short[] pBuf, int iChan, int[] iChannels, int[] iFrequency) {
		int iAudioLen = 0;
		
		try {
			iChannels[0] = 1;
			if (null==m_Codec[iChan].pOpusDec) {
				if( iFrequency[0] == 0 ) {
					int [] iSamplingRate = {48000,24000,16000,12000,8000};
					int i;
					for (i = 0;i<iSamplingRate.length;i++) {
						int iMinBufSize = AudioTrack.getMinBufferSize(iSamplingRate[i], AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
						if ( iMinBufSize > 0 ) {
							iFrequency[0] = iSamplingRate[i];
							break;
						}
					}
					if ( i >= iSamplingRate.length ) return iAudioLen;
				} 
				m_Codec[iChan].pOpusDec = new OpusDecNative();
				if ( null == m_Codec[iChan].pOpusDec ) return iAudioLen;
				m_Codec[iChan].pOpusDec.Init(iChannels[0], iFrequency[0]);
				m_Codec[iChan].m_iFrequency = iFrequency[0];
			} else
				iFrequency[0] = m_Codec[iChan].m_iFrequency;

			int iBitRate;
			
			int iPacketHeaderSize = jnkernel.jn_info_GetPacketHeaderSize();
			MediaPacket pMediaPacket = m_AudioQueue[iChan].getFirst();
			// A packet with no media is dropped and yields no audio this call.
			if ( pMediaPacket.GetMediaLength() <= 0 ) { // error
				m_AudioQueue[iChan].removeFirst();
				iAudioLen = 0;
			} else {
				byte ControlInfo = pMediaPacket.m_pPacket[iPacketHeaderSize];
				MediaPacket [] mp0 = new MediaPacket[1];
				MediaPacket [] mp1 = new MediaPacket[1];
				int iSamples, iPacketSize; 
				if  (  (ControlInfo&0x1) == 0 ) { // non-interleaved packet
					MediaPacketList ListCur = m_AudioQueue[iChan];
					ListCur.removeFirst();
					
					mp0[0] = pMediaPacket;
					if ( pBuf.length >= OPUS_S48K_FRAME_LEN*3 ) {
						iSamples = iAudioLen = DecodeOpus0(pMediaPacket, m_Codec[iChan], pBuf);
					} else {
						short [] Data = new short [OPUS_S48K_FRAME_LEN*3];							
						iSamples = DecodeOpus0(pMediaPacket, m_Codec[iChan], Data);
						iAudioLen = Math.min(pBuf.length, iSamples);
						System.arraycopy(Data,0,pBuf,0,iAudioLen);
		
						if ( m_RawAudio[iChan] == null ) m_RawAudio[iChan] = new MediaPacket();
						m_RawAudio[iChan].SetMedia(Data,iAudioLen,iSamples-iAudioLen,0,(short)0,1);
						m_iRawAudioStart[iChan] = 0;						
					}
					iPacketSize = pMediaPacket.GetMediaLength();
					// The period in ms is samples per packet over the rate: 960 samples at 48000
					// Hz give 20 ms.
					m_Codec[iChan].m_dwPeriod = iSamples*1000/iFrequency[0];
				} else { // Interleaved frame
					int iPackets = GetInterleavedPackets(m_AudioQueue[iChan], 0, mp0, mp1);						
					if(iPackets<=0) {
						return 0;
					}
					for (int i = 0; i<iPackets; i++) m_AudioQueue[iChan].removeFirst();
					
					if ( mp1[0] != null && mp1[0].GetPacket() != null && mp1[0].GetMediaLength()>0 ) {
						pMediaPacket = mp1[0];
					} else {
						pMediaPacket = mp0[0];
					}
					
					short [] pData;
					int iMaxOpusRawAudioLen = 6720;
					// 6720 samples is the decode target size for a pair; a smaller pBuf gets a
					// scratch array whose surplus becomes leftover.
					if (pBuf.length >= iMaxOpusRawAudioLen) {
						pData = pBuf;
					} else
						pData = new short[iMaxOpusRawAudioLen];
					iSamples = iAudioLen = DecodeOpus1(mp0[0],mp1[0],m_Codec[iChan],pData);
					
					if ( pData != pBuf ) {
						if ( iAudioLen > pBuf.length ) {
							if ( m_RawAudio[iChan] == null ) m_RawAudio[iChan] = new MediaPacket();
							m_RawAudio[iChan].SetMedia(pData,pBuf.length,iAudioLen-pBuf.length,0,(short)0,1);
							m_iRawAudioStart[iChan] = 0;
							iAudioLen = pBuf.length;
						}
						System.arraycopy(pData,0,pBuf,0,pBuf.length);
					}					
					
					iPacketSize = (mp0[0]!=null?mp0[0].GetMediaLength():0) + (mp1[0]!=null?mp1[0].GetMediaLength():0);
					// Two packets were decoded together, so each covers half the samples: 1920
					// samples at 48000 Hz give 20 ms.
					m_Codec[iChan].m_dwPeriod = iSamples*500/iFrequency[0];
				}
				
				// Bits per second from payload bytes over duration: 80 bytes for 960 samples at
				// 48000 Hz is 80*8*48000/960 = 32000. When no samples were decoded, the division
				// throws and the catch returns 0.
				iBitRate = iPacketSize*8*iFrequency[0]/iSamples;
				// The first value is taken as it is; later ones are smoothed with weight 1/8.
				m_Codec[iChan].m_iBitRate = m_Codec[iChan].m_iBitRate!=0? (iBitRate + m_Codec[iChan].m_iBitRate*7)/8 : iBitRate;
				m_LastMediaPacket[iChan] = pMediaPacket;
				m_iLastMediaCount[iChan] = 2;
				m_Codec[iChan].m_dwPrevCapTime = m_Codec[iChan].m_dwTimeStamp;
				m_Codec[iChan].m_dwTimeStamp = jnkernel.jn_read_timestamp2(pMediaPacket.m_pPacket);
				if(m_Codec[iChan].m_dwTimeStamp==0)
					m_Codec[iChan].m_dwTimeStamp = jnkernel.jn_read_timestamp(pMediaPacket.m_pPacket);
				if ( mp1[0] != null && mp1[0].GetPacket() != null && mp1[0].GetMediaLength()>0 ) m_Codec[iChan].m_dwTimeStamp -= 20; // two packets were decoded together
			}			
		} catch (Exception e) {
			JNLog.ReportException(e,"CLoadAudio::LoadOpusAudio()");
			iAudioLen = 0;
		}
		return iAudioLen;
	}
	
}
