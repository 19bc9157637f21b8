/*
 * Captures microphone audio on its own thread, encodes it with the selected media type, and hands
 * each encoded packet to JNCI.TransferEncodedAudioData. SelectEncoderType, usually fed by
 * GetPreferMediaType, publishes the media type, encoding rate and audio bitrate under m_csMedia.
 * run notices each change, rebuilds the encoder through CreateAudioEncoder, sizes its buffers from
 * GetRawAudioSize and reopens the recorder if the capture rate moved. Each full block may be
 * echo-cancelled and resampled, then EncodeAudioData checks sender and mute state, updates the
 * volume view and dispatches to the per-codec encode-and-send helpers, which share one static
 * sequence counter. SetView wires the mute button and volume view and keeps them in step with
 * g_bMute.
 */
package com.elvovel.joinnet.AV;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNCI;
import com.elvovel.joinnet.JNJDownloader;
import com.elvovel.joinnet.JNNative;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNPreference;
import com.elvovel.joinnet.JNUI.MyThread;
import com.elvovel.joinnet.Jav.G711Native;
import com.elvovel.joinnet.Jav.G726Native;
import com.elvovel.joinnet.Jav.HMAudioNative;
import com.elvovel.joinnet.Jav.JavNative;
import com.elvovel.joinnet.Jav.OpusEncNative;
import com.elvovel.joinnet.Jav.SilentDet;
import com.elvovel.joinnet.Jav.iLBCNative;
import com.elvovel.joinnet.JoinNet;
import com.elvovel.joinnet.MultipleQuestioners;
import com.elvovel.joinnet.fregment.JNAudioRecord;
import com.elvovel.joinnet.jnkernel;

public class CaptureAudioThread extends MyThread implements 
	CompoundButton.OnCheckedChangeListener {
	static public boolean g_bMute = true;				// true while the microphone is muted
	/**
	 * Media type the capture loop should encode with. SelectEncoderType writes it under m_csMedia,
	 * and the loop compares it against its own copy on every pass.
	 */
	static int g_nMediaType = 0;
	/**
	 * Requested echo-cancellation state. The loop copies it and touches the recorder only when it
	 * differs from the last value it applied.
	 */
	static public boolean m_bAec = false;
	public VolumeView m_VolumeView = null;
	/**
	 * When positive, audio is captured at this rate whatever the encoding rate. GetPreferMediaType
	 * sets it to 16000 only for Opus and clears it to 0 for any other choice.
	 */
	static public int m_iFixedFreq = 0;
	/**
	 * Payload bitrate derived by SelectEncoderType. run uses it to size capture blocks, and
	 * CreateAudioEncoder uses it to configure Opus.
	 */
	static public int	m_iBitRate = 6400;		//audio bitrate
	/**
	 * Set by SelectEncoderType to the packet bitrate including headers, rounded up to whole kbps,
	 * or to 10000 for codec 129.
	 */
	static public int	m_iPacketBitRate = 10000;	//audio bitrate including packet headers
	
	/**
	 * Guards g_nMediaType, m_iEncFreq and m_iBitRate so the loop reads a consistent set inside its
	 * locked section.
	 */
	protected Object	m_csMedia = new Object();			// to protect media type
	protected int		m_iEncFreq = 8000;					// audio encoding frequency
	
	protected boolean m_bPopupErrorMessage = true;
	
	HMAudioNative g_pHMAudio;
	iLBCNative g_piLBCAudio;
	G726Native g_pG726;
	OpusEncNative g_pOpusEnc;

	/**
	 * Owned by the capture thread, which releases and replaces it on restart. run and
	 * AddAecPlayAudio both synchronize on the instance itself.
	 */
	JNAudioRecord m_Record = null;
	/**
	 * When true, the loop releases the recorder and reopens it at the current capture rate. It
	 * stays true until recording actually starts.
	 */
	public boolean m_bRestart = false;
	
	protected SilentDet s_SilentDet = new SilentDet();	// silent detector
	protected int		s_iPrevAudioSize = 0;
	/**
	 * Holds one block kept back by media type 5 until its partner block arrives. s_iPrevAudioSize
	 * is its sample count, and 0 means the buffer is empty.
	 */
	protected short		s_PrevAudio[] = new short[LoadAudio.MAX_AUDIO_BUFFER/2];
	protected boolean	s_bPrevAudioSilent = true;
	protected int		s_dwPrevAudioTimeStamp = 0;
	/**
	 * Shared by all codecs. The helpers mask it to 12 bits before numbering packets.
	 */
	static short	    s_wSeqNum = 0;			//packet sequence number

	CompoundButton.OnCheckedChangeListener m_MuteListener;
	/**
	 * Runs until m_Run leaves RUNNING. Each pass rebuilds the encoder and buffers if the media
	 * settings changed, reopens the recorder if needed, and fills RawAudio with exactly one block
	 * over as many reads as it takes, then encodes that block. A failed encoder creation or
	 * recorder start is retried after a short sleep rather than ending the thread.
	 */
	public void run() {
		setUncaughtExceptionHandler(JNLog.m_UncaughtExceptionHandler);
		setName("Audio Capture");
		JNLog.DEBUG_LOG(0, "Audio Capture ThreadId " + JNNative.GetCurrentThreadId() + " " + getId());

		// A recorder left over from an earlier run is released first so the device is not held
		// twice.
		if (m_Record != null) {
			synchronized(m_Record) {
				m_Record.Release();
				m_Record = null;
			}
		}
		
		m_bRestart = false;
		
		AudioManager am = (AudioManager)JoinNet.m_JoinNet.getSystemService(Context.AUDIO_SERVICE);
		boolean bAec = false;
		boolean bUseAndroidAec = JNAudioRecord.IsAndroidAecAvailable();
		short RawAudio[] = null, AecAudio[] = null, ResampleAudio[] = null;
		int iPktAudioLen = 0;
		int iOffset = 0;
		int dwPeriod = 0;		// audio capture period in milliseconds
		int nMediaType = 0, iCapFreq = 0, iEncFreq = 0, iBitRate = 0;
		
		setPriority(Thread.MAX_PRIORITY * 3 / 5);
				
		while (m_Run == RUN_STATUS.RUNNING) {
			try {
				// The check runs once without the lock and again inside it, so a concurrent
				// SelectEncoderType cannot leave the loop with mixed settings.
				if (nMediaType != g_nMediaType || iBitRate != m_iBitRate) {
					synchronized (m_csMedia) {
						if (nMediaType != g_nMediaType || iBitRate != m_iBitRate) {
							// On failure the loop waits 10 ms on m_csMedia and leaves nMediaType
							// unchanged, so the same rebuild is attempted on the next pass.
							if (!CreateAudioEncoder(g_nMediaType, m_iEncFreq, m_iBitRate)) {
								m_csMedia.wait(10);
								continue;
							}

							int iNewCapFreq = m_iFixedFreq > 0 ? m_iFixedFreq : m_iEncFreq;
							if (iNewCapFreq != iCapFreq)
								m_bRestart = true;
							iCapFreq = iNewCapFreq;
							iOffset = 0;
							// GetRawAudioSize returns bytes of 16-bit samples, so halving gives
							// samples at the encoding rate, which are then scaled to the capture
							// rate. Example: media 6 gives 800 bytes, or 400 samples. With capture
							// at 16000 and encoding at 8000, that becomes 800 captured samples.
							iPktAudioLen = GetRawAudioSize(g_nMediaType, m_iEncFreq, m_iBitRate) / 2;
							iPktAudioLen = iPktAudioLen * iCapFreq / m_iEncFreq;
							RawAudio = new short[iPktAudioLen];
							// With the platform echo canceller the software path is skipped, so no
							// AEC buffer is allocated.
							if (bUseAndroidAec)
								AecAudio = null;
							else
								AecAudio = new short[iPktAudioLen];
							nMediaType = g_nMediaType;
							iEncFreq = m_iEncFreq;
							iBitRate = m_iBitRate;

							dwPeriod = LoadAudio.GetAudioPeriod(nMediaType);
							// The resample target holds the block at the encoding rate; in the
							// example above it gets 800*8000/16000 = 400 samples.
							if (iCapFreq == iEncFreq)
								ResampleAudio = null;
							else
								ResampleAudio = new short[iPktAudioLen * iEncFreq / iCapFreq];
						}
					}//end synchronized(m_csMedia)
				}
				
				if (m_bRestart) {
					if (m_Record != null) {
						synchronized(m_Record) {
							m_Record.Release();
							m_Record = null;
						}
					}
					
					// The recorder buffer is four times the platform minimum for mono 16-bit input
					// at the capture rate.
					int iInternalBufSize = AudioRecord.getMinBufferSize(iCapFreq, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
					Log.d("JoinNet", "Alloc AudioRecord freq " + iCapFreq);
					m_Record = new JNAudioRecord(iCapFreq, 
										AudioFormat.CHANNEL_IN_MONO,
										AudioFormat.ENCODING_PCM_16BIT, 
										iInternalBufSize * 4);
				
					if (m_Record != null) {
						if (m_Record.getState() == AudioRecord.STATE_INITIALIZED)
							m_Record.startRecording();
	
						// If the recorder did not reach the recording state, it is released and
						// m_bRestart stays true, so the next pass tries again after the 10 ms
						// sleep below.
						if (m_Record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
							m_Record.Release();
							m_Record = null;
						}
						else
							m_bRestart = false;
					}
				}
				
				if (m_Record == null) {
					SystemClock.sleep(10);
					continue;
				}
				
				// Platform AEC is switched on the recorder here; software AEC is applied per block
				// further down.
				if (bAec != m_bAec) {
					bAec = m_bAec;
					if (bUseAndroidAec)
						m_Record.EnableAndroidAec(bAec);
				}
				
				// Reads into the rest of RawAudio; short reads accumulate in iOffset until the
				// block is full.
				int iLen = m_Record.read(RawAudio, iOffset, iPktAudioLen - iOffset);
				if (iLen <= 0) {
					SystemClock.sleep(10);
					continue;
				}
				
				iOffset += iLen;
				if (iOffset < iPktAudioLen) {
					SystemClock.sleep(1);
					continue;
				}
				
				// When this client is not a sender, the captured block is dropped and the buffer
				// starts again from empty.
				if (!MultipleQuestioners.IsSender(-1)) {
					iOffset = 0;
					SystemClock.sleep(10);
					continue;
				}
				
				short Audio[] = null;
				// Software echo cancellation runs only when there is no platform AEC, no wired
				// headset and no Bluetooth SCO. If ProcessAecAudio returns false, the raw block is
				// used instead.
				if (bAec && am != null && !bUseAndroidAec && !am.isWiredHeadsetOn() && !am.isBluetoothScoOn()
					&& m_Record.ProcessAecAudio(RawAudio, AecAudio, iPktAudioLen, 400))
					Audio = AecAudio;
					
				if (Audio == null)
					Audio = RawAudio;
				
				// After resampling, iOffset holds the number of output samples, which becomes the
				// size passed to EncodeAudioData.
				if (iCapFreq != iEncFreq) {
					iOffset = JavNative.AudioResample(-1, iCapFreq, Audio, iPktAudioLen, iEncFreq, ResampleAudio);
					Audio = ResampleAudio;
				}
				
				// The timestamp is the current elapsed time minus the media period, which
				// approximates when the block began.
				EncodeAudioData(Audio, iOffset, (int)(SystemClock.elapsedRealtime() - dwPeriod), iEncFreq, nMediaType);
				iOffset = 0;
			} catch (Exception e) {
			}
		}

		// Releases the recorder on exit, then marks the thread STOPPED.
		if (m_Record != null) {
			m_Record.Release();
			m_Record = null;
		}
		
		m_Run = RUN_STATUS.STOPPED;
		Log.d("JoinNet", "Audio capture thread ended");
	}

	/**
	 * Turns the profile's "Audio codec" index into a codec id and media type; indexes 0 to 8 each
	 * have a branch, and any other value means Opus. It then checks the kernel's supported list.
	 * If the preferred codec is listed, its media type is returned. Otherwise the first supported
	 * codec in the order 129, 232, 152, 168, 120 yields its base media type, and if none is listed
	 * the preference is returned anyway. Example: preferring 168 with only 152 and 120 listed
	 * returns 4.
	 */
	public static int GetPreferMediaType() {
		// Without a jnj file path the default 11 is kept, which falls to the default branch and
		// chooses Opus.
		int nPreferAudio = 11;
		if (JNJDownloader.m_strJnjFilePath != null)
			nPreferAudio = JNPreference.GetProfileInt("advanced", "Audio codec", nPreferAudio, JNJDownloader.m_strJnjFilePath);

		// codec ids: 129 default, 152 iLBC, 120 G711, 168 G726, 232 Opus
		int nPreferCodec = 0, nPreferMedia = 0;
		
		switch(nPreferAudio) {
			case 0:
				nPreferCodec = 129;
				nPreferMedia = 2;
				break;
			case 1:
				nPreferCodec = 152;
				nPreferMedia = 4;
				break;
			case 2:
				nPreferCodec = 152;
				nPreferMedia = 5;
				break;
			case 3:
				nPreferCodec = 120;
				nPreferMedia = 6;
				break;
			case 4:
				nPreferCodec = 120;
				nPreferMedia = 7;
				break;
			case 5:
				nPreferCodec = 168;
				nPreferMedia = 8;
				break;
			case 6:
				nPreferCodec = 168;
				nPreferMedia = 9;
				break;
			case 7:
				nPreferCodec = 168;
				nPreferMedia = 10;
				break;
			case 8:
				nPreferCodec = 168;
				nPreferMedia = 11;
				break;
			default:
				nPreferCodec = 232;
				nPreferMedia = 20;
				 break;
		}
		
		int iCodecCount[] = new int[1], Codec[] = new int[32];
		// Fills iCodecCount[0] and up to 32 codec ids.
		jnkernel.jn_info_av_preference(true, iCodecCount, Codec);
		
		// Cleared first, so only an Opus result leaves a fixed 16000 Hz capture rate.
		m_iFixedFreq = 0;
		for (int i = 0; i < iCodecCount[0]; i++) {
			if (nPreferCodec != Codec[i])
				continue;
			
			if (nPreferMedia == 20)
				m_iFixedFreq = 16000;
				
			return nPreferMedia;
		}

		int SupportedCodec[] = {129, 232, 152, 168, 120};

		for (int i = 0; i < SupportedCodec.length; i++) {
			for (int j = 0; j < iCodecCount[0]; j++) {
				if (SupportedCodec[i] != Codec[j])
					continue;

				switch (SupportedCodec[i]) {
					case 120:
						return 6;
						
					case 152:
						return 4;
						
					case 168:
						return 8;
						
					case 232:
						m_iFixedFreq = 16000;
						return 20;
						
					default:
						return 2;
				}
			}
		}
		
		return nPreferMedia;
	}

	/**
	 * Milliseconds of audio per packet for a media type, or 150 when the type is unknown. For Opus
	 * (20), higher bitrates get shorter periods: 144000 and up gives 10, 72000 and up gives 20,
	 * 48000 and up gives 40, and anything lower gives 60.
	 */
	static public int GetAudioPacketPeriod(int nMediaType, int iBitRate) {
		int dwPeriod = 50;
		switch (nMediaType) {
			case 6:
			case 10:
			case 11:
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
				
			case 20:
				if (iBitRate >= 144000)
					dwPeriod = 10;
				else if (iBitRate >= 72000)
					dwPeriod = 20;
				else if (iBitRate >= 48000)
					dwPeriod = 40;
				else
					dwPeriod = 60;
				break;
				
			default:
				dwPeriod = 150;
				break;
		}
		
		return dwPeriod;
	}
	
	/**
	 * Same table as GetAudioPacketPeriod except for Opus below 72000. There, capture blocks are
	 * twice the packet period (80 against 40, 120 against 60), matching the two packets
	 * EncXferOpus1 sends per block.
	 */
	static public int GetAudioCapturePeriod(int nMediaType, int iBitRate) {
		int dwPeriod = 50;
		switch (nMediaType) {
			case 6:
			case 10:
			case 11:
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
				
			case 20:
				if (iBitRate >= 144000)
					dwPeriod = 10;
				else if (iBitRate >= 72000)
					dwPeriod = 20;
				else if (iBitRate >= 48000)
					dwPeriod = 80;
				else
					dwPeriod = 120;
				break;
				
			default:
				dwPeriod = 150;
				break;
		}
		
		return dwPeriod;
	}

	/**
	 * Bytes of 16-bit PCM per capture block at the given rate, or 2400 when no case matches. Opus
	 * derives it from the capture period: at 16000 Hz and 120 ms, 120*16000*2/1000 = 3840 bytes,
	 * which is 1920 samples.
	 */
	public int GetRawAudioSize(int nMediaType, int iSamplingRate, int iBitRate) {
		int iSize = 2400;
		switch (nMediaType) {
			case 6:
				iSize = 800;
				break;
				
			case 7:
				iSize = 320;
				break;
				
			case 10:
			case 11:
				iSize = 800;
				break;
				
			case 14:
				iSize = 882;
				break;
				
			case 15:
				iSize = 1764;
				break;
				
			case 20:
				iSize = GetAudioCapturePeriod(nMediaType, iBitRate) * iSamplingRate * 2 / 1000;
				break;
				
			default:
				break;
		};
		
		return iSize;
	}
	
	public void EnableAec(boolean bEnable) {
		m_bAec = bEnable;
	}
	
	/**
	 * Drops audio when this client is not a sender (also discarding any held block) or is muted,
	 * showing zero volume either way. Otherwise it measures the volume and dispatches by media
	 * type. A block held back by media type 5 is first encoded with the current codec if it holds
	 * at least iSize samples, and is then cleared.
	 */
	void EncodeAudioData(	// for specified media type
		short			pAudioData[], 
		int				iSize, 
		int				dwTimeStamp,			// in millisecond
		int				iFrequency, 
		int				nMediaType)
	{
		if (iSize > 0) {
		try {
			if(!MultipleQuestioners.IsSender(-1)) {
				s_iPrevAudioSize = 0;
				if (m_VolumeView != null)
					m_VolumeView.UpdateVolume(0);
				return;
			}
			if(g_bMute) {
				if (m_VolumeView != null)
					m_VolumeView.UpdateVolume(0);
				return;
			}
			
			boolean bSilent = true;
			if (pAudioData != null) {
				int[] dwVolume = new int[1];
				// FadeIfSilent reports silence and fills dwVolume; the meter shows 0 for silent
				// blocks.
				bSilent = s_SilentDet.FadeIfSilent(pAudioData, iSize, dwVolume, false, false, iFrequency);
				if (m_VolumeView != null)
					m_VolumeView.UpdateVolume(bSilent ? 0 : dwVolume[0]);
			}
			
			switch(nMediaType) {
				case 1:		// PCM
					{
						// Writes little-endian 16-bit output, low byte first and then high byte.
						byte TmpData[] = new byte[iSize*2];
						for (int i=0; i<iSize; i++) {
							TmpData[i*2] = (byte)pAudioData[i];
							TmpData[i*2+1] = (byte)(pAudioData[i] >> 8);
						}
						JNCI.TransferEncodedAudioData(TmpData, iSize*2, dwTimeStamp, nMediaType);
					}
					break;
					
				case 2:
					// Uses the last iSize samples of the held block; a held block shorter than
					// iSize is discarded without being sent.
					if (s_iPrevAudioSize > 0) {
						if (s_iPrevAudioSize >= iSize)
							EncXferHMAudio(s_PrevAudio, s_iPrevAudioSize-iSize, iSize, dwTimeStamp);
						
						s_iPrevAudioSize = 0;
					}
					
					EncXferHMAudio(pAudioData, 0, iSize, dwTimeStamp);
					break;

				case 4:
					{
						short[] wSeqNum = {s_wSeqNum};
						if (s_iPrevAudioSize > 0) {
							if (s_iPrevAudioSize >= iSize)
								EncXferiLBC0(s_PrevAudio, s_iPrevAudioSize-iSize, iSize, dwTimeStamp, wSeqNum);
							
							s_iPrevAudioSize = 0;
						}
						
						EncXferiLBC0(pAudioData, 0, iSize, dwTimeStamp, wSeqNum);
						s_wSeqNum = wSeqNum[0];
					}
					break;

				case 5:		// two interleaved iLBC streams
					// The first block is only stored, and the second triggers encoding of both.
					// Frames of 240 samples alternate between two packets. With 1200-sample blocks
					// (media 5's default 2400 bytes), frames go 0,1,0,1,0 and then 1,0,1,0,1, five
					// per packet.
					if (s_iPrevAudioSize >= iSize) {
						byte EncData[][] = new byte[2][254];
						// Byte 0 set to 1 marks the paired form; EncXferiLBC0 writes 0 there.
						EncData[0][0] = EncData[1][0] = 1;
						int iOffset = s_iPrevAudioSize-iSize, iEncSize[] = {0, 0}, iIdx = 0;
						while (iOffset + 240 <= iSize) {
							iEncSize[iIdx] += g_piLBCAudio.Encode(s_PrevAudio, iOffset, EncData[iIdx], iEncSize[iIdx]+4);
							iOffset += 240;
							iIdx = (iIdx + 1) & 0x01;
						}
						iOffset = 0;
						while (iOffset + 240 <= iSize) {
							iEncSize[iIdx] += g_piLBCAudio.Encode(pAudioData, iOffset, EncData[iIdx], iEncSize[iIdx]+4);
							iOffset += 240;
							iIdx = (iIdx + 1) & 0x01;
						}

						// Masking with 0xFFE makes the first packet's number even, and after the
						// increment below the second packet's number is odd.
						s_wSeqNum = (short)((s_wSeqNum+1) & 0xFFE);
						if (iEncSize[0] > 0) {
							// In the header, byte 1 and the high nibble of byte 2 carry the 12-bit
							// payload length, while the low nibble of byte 2 and byte 3 carry the
							// 12-bit sequence number.
							EncData[0][1] = (byte)(iEncSize[0] >> 4);
							EncData[0][2] = (byte)((iEncSize[0] << 4) | (s_wSeqNum >> 8));
							EncData[0][3] = (byte)s_wSeqNum;
							JNCI.TransferEncodedAudioData(EncData[0], iEncSize[0]+4, dwTimeStamp, nMediaType);
						}
						// Unlike the first packet, the second one is sent without checking its
						// payload size.
						s_wSeqNum++;
						EncData[1][1] = (byte)(iEncSize[1] >> 4);
						EncData[1][2] = (byte)((iEncSize[1] << 4) | (s_wSeqNum >> 8));
						EncData[1][3] = (byte)s_wSeqNum;
						JNCI.TransferEncodedAudioData(EncData[1], iEncSize[1]+4, dwTimeStamp, nMediaType);

						s_iPrevAudioSize = 0;
						break;
					}
					// First block of a pair, saved with its timestamp and silence flag until the
					// next call.
					System.arraycopy(pAudioData, 0, s_PrevAudio, 0, iSize);
					s_iPrevAudioSize = iSize;
					s_dwPrevAudioTimeStamp = dwTimeStamp;
					s_bPrevAudioSilent = bSilent;
					break;
				
				case 6:
				case 7:
				case 14:
					if (s_iPrevAudioSize > 0) {
						if (s_iPrevAudioSize >= iSize)
							EncAndXferG711(s_PrevAudio, s_iPrevAudioSize-iSize, iSize, dwTimeStamp, nMediaType);
						
						s_iPrevAudioSize = 0;
					}
					
					EncAndXferG711(pAudioData, 0, iSize, dwTimeStamp, nMediaType);
					break;

				case 8:			// 16 kilo bits per second
				case 9:			// 24 kilo bits per second
				case 10:		// 32 kilo bits per second
				case 11:		// 40 kilo bits per second
				case 15:
					if (s_iPrevAudioSize > 0) {
						if (s_iPrevAudioSize >= iSize)
							EncAndXferG726(s_PrevAudio, s_iPrevAudioSize-iSize, iSize, dwTimeStamp, nMediaType);
						
						s_iPrevAudioSize = 0;
					}
					
					EncAndXferG726(pAudioData, 0, iSize, dwTimeStamp, nMediaType);
					break;
					
				case 20:
					{
						// The sequence number is passed in an array so the helpers can advance it,
						// then written back to the static field afterwards.
						short wSeqNum[] = {s_wSeqNum};
						// up to 20 ms of audio fits in a single Opus frame
						if (iSize <= iFrequency * 20 / 1000) {
							if (s_iPrevAudioSize > 0) {
								if (s_iPrevAudioSize >= iSize)
									EncXferOpus0(s_PrevAudio, s_iPrevAudioSize-iSize, iSize, dwTimeStamp, iFrequency, wSeqNum);
									
								s_iPrevAudioSize = 0;
							}
							
							EncXferOpus0(pAudioData, 0, iSize, dwTimeStamp, iFrequency, wSeqNum);
						} else {
							if (s_iPrevAudioSize > 0) {
								if (s_iPrevAudioSize >= iSize)
									EncXferOpus1(s_PrevAudio, s_iPrevAudioSize-iSize, iSize, dwTimeStamp, iFrequency, wSeqNum);
								
								s_iPrevAudioSize = 0;
							}
							
							EncXferOpus1(pAudioData, 0, iSize, dwTimeStamp, iFrequency, wSeqNum);
						}
						s_wSeqNum = wSeqNum[0];
					}
					break;

				default:
					break;
			}
		} catch (Exception e) {
			JNLog.ReportException(e, "CaptureAudioThread::EncodeAudioData()");
		}
		}//end if
	}
	
	/**
	 * Encodes 240-sample frames into one buffer, back to back, each taking its bit count rounded
	 * up to whole bytes, and sends the result as media type 2. Returns the byte count, or 0 when
	 * nothing was produced. The assertions expect blocks of at least 1200 samples, which is five
	 * frames.
	 */
	protected int EncXferHMAudio (
		short	Pcm[], 
		int		iStartPos, 
		int		iPcmLen, 
		int 	dwTimeStamp)
	{
		assert Pcm.length >= 1200;
		assert iPcmLen >= 1200;
		
		byte EncFrames[] = new byte[120];
		int iEncSize = 0;
		int iOffset = 0;
		while (iOffset + 240 <= iPcmLen) {
			// Coder returns the number of encoded bits
			iEncSize += (g_pHMAudio.Coder(Pcm, iStartPos+iOffset, EncFrames, iEncSize) + 7) / 8;
			iOffset += 240;
		}
		
		if (iEncSize <= 0)
			iEncSize = 0;
		else
			JNCI.TransferEncodedAudioData(EncFrames, iEncSize, dwTimeStamp, 2);
				
		return iEncSize;
	}

	/**
	 * Encodes the whole range in one call after a one-byte marker: 0 for media 6, 1 for 7, 2 for
	 * 14. The packet is the marker plus the encoded bytes; the returned count excludes the marker.
	 */
	int EncAndXferG711(
		short 	Pcm[], 
		int		iStartPos, 
		int		iPcmLen, 
		int 	dwTimeStamp, 
		int 	nAudioMediaType) 
	{
		byte EncData[] = new byte[LoadAudio.MAX_ONE_PACKET_RAW_G711_AUDIO/2+1];
		switch(nAudioMediaType) {
			case 6:
				EncData[0] = 0;
				break;
				
			case 7:
				EncData[0] = 1;
				break;
				
			case 14:
				EncData[0] = 2;
				break;
				
			default:
				break;
		}
		
		int iEncSize = G711Native.Encode(Pcm, iStartPos, iPcmLen, EncData, 1);
		if (iEncSize <= 0)
			iEncSize = 0;
		else
			JNCI.TransferEncodedAudioData(EncData, iEncSize+1, dwTimeStamp, nAudioMediaType);
			
		return iEncSize;
	}
	
	/**
	 * Uses the same framing as EncAndXferG711 with the G726 encoder. The marker is 0 to 3 for
	 * media 8 to 11 and 4 otherwise, as for 15. Without an encoder it sends nothing and returns 0.
	 */
	int EncAndXferG726(
		short 	Pcm[], 
		int		iStartPos, 
		int		iPcmLen, 
		int		dwTimeStamp, 
		int 	nAudioMediaType)
	{
		if (g_pG726 == null)
			return 0;
		
		byte EncData[] = new byte[1201];
		EncData[0] = 	nAudioMediaType == 8 ? (byte)0:
						nAudioMediaType == 9 ? (byte)1:
						nAudioMediaType == 10 ? (byte)2:
						nAudioMediaType == 11 ? (byte)3: (byte)4;
		
		int iEncSize = g_pG726.Encode(Pcm, iStartPos, iPcmLen, EncData, 1);
		if (iEncSize <= 0)
			iEncSize = 0;
		else
			JNCI.TransferEncodedAudioData(EncData, iEncSize+1, dwTimeStamp, nAudioMediaType);
		
		return iEncSize;
	}

	/**
	 * Encodes 240-sample iLBC frames after a 4-byte header whose byte 0 is 0, marking the
	 * single-stream form. Fewer than 240 samples produce no payload and no packet.
	 */
	int EncXferiLBC0(
		short		Pcm[], 
		int			iStartPos, 
		int			iPcmLen, 
		int 		dwTimeStamp, 
		short[]  	wSeqNum) 
	{
		byte EncData[] = new byte[254];
		EncData[0] = 0;
		int iEncSize = 0;
		int iOffset = 0;
		
		while (iOffset + 240 <= iPcmLen) {
			iEncSize += g_piLBCAudio.Encode(Pcm, iStartPos+iOffset, EncData, iEncSize+4);
			iOffset += 240;
		}
		
		if (iEncSize <= 0)
			iEncSize = 0;
		else {
			// The sequence number advances only when a packet is sent, and wraps from 4095 to 0.
			wSeqNum[0] = (short)((wSeqNum[0]+1) & 0xFFF);
			// Uses the same length and sequence layout as the paired form in EncodeAudioData.
			EncData[1] = (byte)(iEncSize >> 4);
			EncData[2] = (byte)((iEncSize << 4) | (wSeqNum[0] >> 8));
			EncData[3] = (byte)wSeqNum[0];

			JNCI.TransferEncodedAudioData(EncData, iEncSize+4, dwTimeStamp, 4);
		}
		
		return iEncSize;
	}

	/**
	 * Maps a media type to a kernel codec id, encoding rate, packet size and bitrates. It
	 * publishes the media type, rate and audio bitrate for the capture loop, and tells the kernel
	 * the codec rate. Returns false for unknown types or when anything throws. The encoder itself
	 * is built later by run.
	 */
	public boolean SelectEncoderType(int nMediaType) {
		int dwCodec = 0;
		int iPacketSize = 0, iBitRate = 0, iAudioBitRate = 0, iAudioCapFreq = 8000;
		
		try {
			switch (nMediaType) {
				case 1:
					JNLog.DEBUG_LOG(0, "Use PCM");
					iPacketSize = 480;
					iAudioCapFreq = 8000;
					iBitRate = 3840029 / 30;
					iAudioBitRate = iBitRate;
					break;
					
				case 2:
					JNLog.DEBUG_LOG(0, "Use dflt audio");
					dwCodec = 129;
					iAudioCapFreq = 8000;
					iPacketSize = 120;
					iBitRate = 960149 / 150;
					iAudioBitRate = iBitRate;
					break;
					
				case 4:
				case 5:
					JNLog.DEBUG_LOG(0, nMediaType == 4 ? "Use iLBC audio 0" : "Use iLBC audio 1");
					dwCodec = 152;
					iAudioCapFreq = 8000;
					iPacketSize = 254;
					iBitRate = 2032149 / 150;
					iAudioBitRate = 3386750 / iPacketSize;
					break;
				
				case 6:
				case 7:
					{
						int iFrames;
						if (nMediaType == 6) {
							JNLog.DEBUG_LOG(0, "Use G711 50ms");
							iFrames = 5;
						} else {
							JNLog.DEBUG_LOG(0, "Use G711 20ms");
							iFrames = 2;
						}
						dwCodec = 120;
						iAudioCapFreq = 8000;
						iPacketSize = iFrames * 80 + 1;
						int iFrameTime = 10;
						// Computes the whole-packet bitrate, rounded up, and the audio-only share.
						// Media 6 sends 401-byte packets every 50 ms: (3208000+49)/50 = 64160, and
						// audio is 64160*400/401 = 64000. Media 7 sends 161 bytes per 20 ms,
						// giving 64400 and again 64000.
						iBitRate = (iPacketSize * 8 * 1000 + iFrameTime * iFrames - 1) / (iFrameTime * iFrames);
						iAudioBitRate = iBitRate * 80 * iFrames / iPacketSize;
					}
					break;
					
				case 8:
				case 9:
				case 10:
				case 11:
					{
						int iFrames;
						int iBits;
						switch (nMediaType) {
							case 8:
								JNLog.DEBUG_LOG(0, "Use G726 16kb");
								iFrames = 15;
								iBits = 2;
								break;
								
							case 9:
								JNLog.DEBUG_LOG(0, "Use G726 24kb");
								iFrames = 15;
								iBits = 3;
								break;

							case 10:
								JNLog.DEBUG_LOG(0, "Use G726 32kb");
								iFrames = 5;
								iBits = 4;
								break;
								
							default:
								JNLog.DEBUG_LOG(0, "Use G726 40kb");
								iFrames = 5;
								iBits = 5;
								break;
						}
						
						dwCodec = 168;
						iAudioCapFreq = 8000;
						// Example for media 8: 15 frames at 2 bits give 301-byte packets every 150
						// ms. The bitrate is (2408000+149)/150 = 16054, and audio is
						// 16054*2400/301, truncated to 16000.
						iPacketSize = iFrames * 80 * iBits / 8 + 1;
						int iFrameTime = 10;
						iBitRate = (iPacketSize * 8 * 1000 + iFrameTime * iFrames - 1) / (iFrameTime * iFrames);
						iAudioBitRate = iBitRate * 80 * iFrames * iBits / 8 / iPacketSize;
					}
					break;
					
				case 14:
					{
						JNLog.DEBUG_LOG(0, "Use 11K G711 40ms");
						dwCodec = 184;
						iAudioCapFreq = 11025;
						iPacketSize = 442;
						int iFrameTime = 40;
						iBitRate = 3536039 / iFrameTime;
						iAudioBitRate = 38984400 / iPacketSize;
					}
					break;
					
				case 15:
					{
						JNLog.DEBUG_LOG(0, "Use 11K G726 44kb");
						dwCodec = 184;
						iAudioCapFreq = 11025;
						iPacketSize = 442;
						int iFrameTime = 80;
						iBitRate = 3536079 / iFrameTime;
						iAudioBitRate = 19530875 / iPacketSize;
					}
					break;
					
				case 20:
					{
						JNLog.DEBUG_LOG(0, "Use 48K Opus audio");
						dwCodec = 232;

						if (m_iFixedFreq > 0)
							iAudioCapFreq = m_iFixedFreq;
						else {
							// take the highest sampling rate the device can record
							int iSamplingRate[] = new int[] {48000, 24000, 16000, 12000, 8000};
							for (int i = 0; i < iSamplingRate.length; i++) {
								if (AudioRecord.getMinBufferSize(iSamplingRate[i], AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0) {
									iAudioCapFreq = iSamplingRate[i];
									break;
								}
							}
						}

						// Uses the kernel's preferred rate, or 24000 when none is given, with 8000
						// as the floor.
						iBitRate = jnkernel.jn_info_GetOpusPreferredBitrate();
						if (iBitRate <= 0)
							iBitRate = 24000;
						else if (iBitRate < 8000)
							iBitRate = 8000;
							
						int dwPeriod = GetAudioPacketPeriod(nMediaType, iBitRate);
						// Example at 24000: the 60 ms packet period gives 180-byte packets. Minus
						// the 4-byte header, that is 176*8000/60 = 23466 audio bits per second.
						iPacketSize = iBitRate * dwPeriod / 8000;
						iAudioBitRate = (iPacketSize - 4) * 8000 / dwPeriod;
					}
					break;
						
				default:
					return false;
			}

			// Published together under the same lock that run reads them with.
			synchronized (m_csMedia) {
				g_nMediaType = nMediaType;
				m_iEncFreq = iAudioCapFreq;
				m_iBitRate = iAudioBitRate;
			}
			
			if (iBitRate > 0) {
				jnkernel.jn_command_set_audio_rate(dwCodec, iBitRate, iPacketSize);
				if (dwCodec == 129)
					m_iPacketBitRate = 10000;
				else {
					int iHeaderSize = jnkernel.jn_info_GetPacketHeaderSize();
					// Scales the bitrate by (payload plus kernel header) over payload, then rounds
					// up to whole kbps; for example 64321 becomes 65000.
					int iAudioPacketBitrate = (iPacketSize + iHeaderSize) * iBitRate / iPacketSize;
					iAudioPacketBitrate = (iAudioPacketBitrate + 999) / 1000 * 1000;	// round up to whole kbps
					m_iPacketBitRate = iAudioPacketBitrate;
				}
			}
			
			return true;
		} catch (Exception e) {
			JNLog.ReportException(e, "CaptureAudioThread::SelectAudioEncoderType()");
			return false;
		}
	}

	/**
	 * Keeps only the encoder the media type needs, creating it on first use and reusing it
	 * afterwards. G726 and Opus are reinitialized on every call with the current settings. Types
	 * 1, 6, 7 and 14 need no encoder object, and unknown types return false. The Opus encoder is
	 * kept when switching to another type.
	 */
	protected boolean CreateAudioEncoder(
		int 				nMediaType, 
		int 				iSamplingRate, 
		int 				iAudioBitRate) 
	{
		boolean bSuccess = true;
		
		switch(nMediaType)
		{
			case 1:
			case 6:
			case 7:
			case 14:
				g_pHMAudio = null;
				g_pG726 = null;
				g_piLBCAudio = null;
				break;
				
			case 2:
				g_pG726 = null;
				g_piLBCAudio = null;
				if (g_pHMAudio == null) {
					g_pHMAudio = new HMAudioNative(true, true, true, false);
					if (g_pHMAudio == null) {
						bSuccess = false;
						if (m_bPopupErrorMessage) {
							m_bPopupErrorMessage = false;
						}
						break;
					} else
						m_bPopupErrorMessage = true;
				}
				break;
				
			case 4:
			case 5:
				g_pHMAudio = null;
				g_pG726 = null;
				if (g_piLBCAudio == null) {
					g_piLBCAudio = new iLBCNative(30, 1);
					if (g_piLBCAudio == null) {
						bSuccess = false;
						if (m_bPopupErrorMessage) {
							m_bPopupErrorMessage = false;
						}
						break;
					} else
						m_bPopupErrorMessage = true;
				}
				break;
				
			case 8:
			case 9:
			case 10:
			case 11:
			case 15:
				g_pHMAudio = null;
				g_piLBCAudio = null;

				if (g_pG726 == null) {
					g_pG726 = new G726Native();
					if (g_pG726 == null) {
						bSuccess = false;
						if (m_bPopupErrorMessage) {
							m_bPopupErrorMessage = false;
						}
						break;
					} else
						m_bPopupErrorMessage = true;
				}
				
				// initialize with the number of bits per sample
				switch(nMediaType) {
					case 8:
						g_pG726.Init(2);
						break;
					case 9:
						g_pG726.Init(3);
						break;
					case 10:
					case 15:
						g_pG726.Init(4);
						break;
					case 11:
						g_pG726.Init(5);
						break;
				}
				break;
			
			case 20:
				if (g_pOpusEnc == null) {
					g_pOpusEnc = new OpusEncNative();
					if (g_pOpusEnc == null) {
						bSuccess = false;
						if (m_bPopupErrorMessage) {
							m_bPopupErrorMessage = false;
						}
						break;
					} else {
						m_bPopupErrorMessage = true;
					}
				}
				// Opus is set up with the encoding rate and the audio bitrate, capped at 256000.
				g_pOpusEnc.Init(iSamplingRate, Math.min(iAudioBitRate, 256000));
				break;
				
			default:
				bSuccess = false;
				break;
		}
		
		return bSuccess;
	}
	
	/**
	 * When the button is on screen, changing its checked state lets the button's listener update
	 * g_bMute and the meter. Without the button, the flag is set directly.
	 */
	public void Mute(boolean bMute) {
		ToggleButton btMute = (ToggleButton)JoinNet.m_JoinNet.findViewById(R.id.mute_button);
		if (btMute != null)
			btMute.setChecked(bMute);
		else {
			g_bMute = bMute;
			if (bMute && m_VolumeView != null)
				m_VolumeView.UpdateVolume(0);
		}
	}
	
	/**
	 * Records the mute state and zeroes the meter on mute. When the kernel reports token owner,
	 * idle mode and a recording-mode poll of 0, video is sent only while unmuted.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.mute_button) {
			g_bMute = isChecked;
			if (g_bMute) {
				if (m_VolumeView != null)
					m_VolumeView.UpdateVolume(0);
			}
			
			if (jnkernel.jn_info_IsTokenOwner() && jnkernel.jn_info_IsIdleMode()
				&& jnkernel.jn_info_PollMakeRecordingMode() == 0) 
				JoinNet.m_CapVideoThread.SendVideo(!g_bMute);
		}
	}
	
	/**
	 * Shows the mute button and meter only in work mode 0 with the MCU connected, and re-syncs the
	 * button with g_bMute.
	 */
	public void UpdateViewStatus(boolean bUpdateChild) {
		int wm = jnkernel.jn_info_GetWorkMode();
		ToggleButton tbMute = (ToggleButton)JoinNet.m_JoinNet.findViewById(R.id.mute_button);
		
		if (wm != 0 || !JNCI.IsMCUConnected()) {
			if (tbMute != null)
				tbMute.setVisibility(View.GONE);
			if (m_VolumeView != null)
				m_VolumeView.setVisibility(View.GONE);
		} else {
			if (tbMute != null) {
				tbMute.setChecked(g_bMute);
				tbMute.setVisibility(View.VISIBLE);
			}
			if (m_VolumeView != null)
				m_VolumeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Unlike UpdateViewStatus, also shows the controls in wizard mode. Installs a single listener,
	 * created on the first call, that follows onCheckedChanged but first checks that the video
	 * thread exists. It also fetches the volume view and marks it as a capture meter.
	 */
	public void SetView() {
		ToggleButton tbMute = (ToggleButton)JoinNet.m_JoinNet.findViewById(R.id.mute_button);
		
		int wm = jnkernel.jn_info_GetWorkMode();
		int iViewStatus = wm == 0 && (JNCI.IsMCUConnected() || jnkernel.jn_info_IsWizard()) ? 
							View.VISIBLE : View.GONE;
		if (tbMute != null) {
			tbMute.setChecked(g_bMute);
			tbMute.setVisibility(iViewStatus);
			if (m_MuteListener == null)
				m_MuteListener = new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						g_bMute = isChecked;
						if (g_bMute) {
							if (m_VolumeView != null)
								m_VolumeView.UpdateVolume(0);
						}
						
						if (jnkernel.jn_info_IsTokenOwner() && jnkernel.jn_info_IsIdleMode()
							&& jnkernel.jn_info_PollMakeRecordingMode() == 0) {
							if (JoinNet.m_CapVideoThread != null)
								JoinNet.m_CapVideoThread.SendVideo(!g_bMute);
						}
					}
				};
			if (m_MuteListener != null)
				tbMute.setOnCheckedChangeListener(m_MuteListener);
		}
		
		m_VolumeView = (VolumeView)JoinNet.m_JoinNet.findViewById(R.id.RecordVolume);
		if (m_VolumeView != null) {
			m_VolumeView.m_bCapture = true;
			m_VolumeView.setVisibility(iViewStatus);
		}
	}

	/**
	 * Copies m_Record to a local so a concurrent release in run cannot null it mid-call, and locks
	 * the recorder the same way run does while releasing it.
	 */
	public void AddAecPlayAudio(int iSamplingRate, short[] Audio, int nrOfSamples) {
		JNAudioRecord Record = m_Record;
		if (Record != null) {
			synchronized(Record) {
				Record.AddAecPlayAudio(iSamplingRate, Audio, (short)nrOfSamples);
			}
		}
	}
	
	/**
	 * Encodes the whole range as one Opus frame after a 4-byte header: bytes 0 and 1 are zero, and
	 * bytes 2 and 3 hold the 12-bit sequence number. The frame is limited to 500 bytes minus the
	 * kernel header and the 4 header bytes.
	 */
	int EncXferOpus0(
		short		Pcm[], 
		int			iPcmPos,
		int			iPcmLen, 
		int 		dwTimeStamp,
		int			iFrequency,
		short[]  	wSeqNum) 
	{
		if (g_pOpusEnc == null)
			return 0;
		
		byte EncData[] = new byte[1924];
		int iMaxOpusPacketSize = 500
								- jnkernel.jn_info_GetPacketHeaderSize()
								- 4;
		EncData[1] = 0;
		EncData[0] = 0;
		
		int iEncSize = g_pOpusEnc.Encode(Pcm, iPcmPos, iPcmLen, EncData, 4, iMaxOpusPacketSize);
		wSeqNum[0] = (short)((wSeqNum[0]+1) & 0xFFF);
		EncData[2] = (byte)(wSeqNum[0] >> 8);
		EncData[3] = (byte)wSeqNum[0];

		JNCI.TransferEncodedAudioData(EncData, iEncSize+4, dwTimeStamp, 20);
		return iEncSize;
	}
	
	/**
	 * Encodes up to six 20 ms frames. Even-indexed frames go into the first packet and odd ones
	 * into the second, through PackData and TakeOutPacket. Example: 1920 samples at 16000 Hz give
	 * six 320-sample frames, three per packet. Byte 0 is 1 here and 0 in EncXferOpus0.
	 */
	int EncXferOpus1(	// splits the audio into 20 ms frames sent in two interleaved packets
		short		Pcm[], 
		int			iPcmPos,
		int			iPcmLen, 
		int 		dwTimeStamp,
		int			iFrequency,
		short[]  	wSeqNum) 
	{
		int iTotalPacketSize = 0;
		try {
			if (g_pOpusEnc == null)
				return 0;
			
			int iFrames = 0;
			int iFrameLen = iFrequency * 20 / 1000;
			byte EncFrame[][] = new byte[6][1500];
			int iMaxOpusPacketSize = 500 - jnkernel.jn_info_GetPacketHeaderSize()
									- 4;
			int iEncSize[] = new int[6];
			int iOffset = 0;
			while ((iOffset + iFrameLen <= iPcmLen) && (iFrames < 6)) {
				iEncSize[iFrames] = g_pOpusEnc.Encode(Pcm, iPcmPos+iOffset, iFrameLen, EncFrame[iFrames], 0, iMaxOpusPacketSize);
				iOffset += iFrameLen;
				iFrames++;
			}
			
			// The first packet gets an even number and the second an odd one after the increment;
			// the number advances even when a packet comes out empty and is not sent.
			wSeqNum[0] = (short)((wSeqNum[0]+1) & 0xFFE);
			byte SendAudio[] = new byte[9004];
			SendAudio[0] = 1;
			SendAudio[1] = 0;
			
			for (int i = 0; i < 2; i++) {
				for (int j = i; j < iFrames; j += 2)
					g_pOpusEnc.PackData(EncFrame[j], iEncSize[j]);
				
				int iPacketSize = g_pOpusEnc.TakeOutPacket(SendAudio, 4, iMaxOpusPacketSize);
				if (iPacketSize > 0) {
					SendAudio[2] = (byte)(wSeqNum[0] >> 8);
					SendAudio[3] = (byte)wSeqNum[0];
					JNCI.TransferEncodedAudioData(SendAudio, iPacketSize+4, dwTimeStamp, 20);
					iTotalPacketSize += iPacketSize;
				}
				wSeqNum[0]++;
			}
		} catch (Exception e) {
			JNLog.ReportException(e, "CaptureAudioThread::EncXferOpus1()");
		}
		// Total payload bytes sent, excluding the 4-byte headers.
		return iTotalPacketSize;
	}

};
