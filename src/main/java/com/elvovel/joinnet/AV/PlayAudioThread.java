/*
 * Plays one audio stream per channel slot, each through its own mono 16-bit streaming AudioTrack,
 * on a high-priority thread that loops while m_Run is RUNNING. On each pass LoadAudio manages its
 * queues and the output route is reapplied while a restart is pending. Any channel whose block is
 * used up is refilled, resampled to the capture thread's fixed rate when one is set, and, if it is
 * the loudest, handed to echo cancellation. Writes are limited to the room left in each track.
 * Every 200 ms per-channel levels are smoothed for the VolumeView, and UpdatePlayDestination drops
 * tracks so they are rebuilt with the new stream type.
 */
package com.elvovel.joinnet.AV;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNNative;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.JNUI.MyThread;
import com.elvovel.joinnet.Jav.JavNative;
import com.elvovel.joinnet.JoinNet;
import com.elvovel.joinnet.fregment.JNHeadset;

public class PlayAudioThread extends MyThread {
	public VolumeView m_VolumeView;
	
	public int m_iStreamType = AudioManager.STREAM_MUSIC;
	
	public LoadAudio g_LoadAudio = new LoadAudio();
	
	/**
	 * Starts unset, so the first update always applies the stream type; afterwards channels are
	 * only rebuilt when the destination really changes.
	 */
	JNHeadset.Dest m_playDest = null;
	
	/**
	 * Set at start and by Restart, and cleared only once UpdatePlayDestination succeeds, so a
	 * failed route change is retried on every pass.
	 */
	boolean m_bRestart = true;
	
	long m_lScoTime;
	boolean m_bStartSco;
	
	/**
	 * Compares samples written (m_iMarkerPosition) with the playback head to estimate free space
	 * in the track's buffer.
	 */
	class PlayChannel
	{
		public AudioTrack m_Track;
		public int m_iFrequency = 0;
		public int m_iBufSize;
		int m_iStreamType;
		int m_iMarkerPosition = 0;
		
		public boolean Init(int iStreamType, int sampleRateInHz){
			try {
			
				Release();
				
				int iChannelConfiguration = AudioFormat.CHANNEL_OUT_MONO;
				int iAudioEncoding = AudioFormat.ENCODING_PCM_16BIT;

				// m_iBufSize is in samples: half the minimum byte size plus 10 ms, but at least
				// 100 ms. At 16000 Hz with a 2048-byte minimum, max(1024+160, 1600) gives 1600
				// samples and a 3200-byte track.
				m_iBufSize = Math.max(AudioTrack.getMinBufferSize(sampleRateInHz,
						iChannelConfiguration, iAudioEncoding) / 2 +
						sampleRateInHz / 100, sampleRateInHz / 10);
					
				m_Track = new AudioTrack(iStreamType, sampleRateInHz,
						iChannelConfiguration, iAudioEncoding, 
						m_iBufSize * 2,
						AudioTrack.MODE_STREAM);
				
				if (m_Track == null) return false;
				
				m_iStreamType = iStreamType;
				m_iFrequency = sampleRateInHz;
				m_iMarkerPosition = 0;
				m_Track.play();
				return true;
			} catch (Exception e) {
				JNLog.ReportException(e, "PlayAudioThread::PlayChannel::Init()");
			}
			
			return false;
		}

		public void Release(){
			try {
				if (m_Track != null)
				{
					m_Track.pause();
					m_Track.flush();
					m_Track.stop();
					m_Track.release();
					m_Track = null;
				}
			} catch (Exception e) {
				JNLog.ReportException(e, "PlayAudioThread::PlayChannel::Init()");
			}
		}

		/**
		 * Returns the samples written; 0 when the track has no room or was just resynchronised;
		 * and -1 when there is no track or on error, which makes the caller rebuild the channel.
		 */
		public int Play(short[] buf, int iOffset, int iSize) {
			
			if (m_Track == null) return -1;
			
			try {
				int min = Math.min(iSize, m_iBufSize);
				int iPlayPos = m_Track.getPlaybackHeadPosition();
				if (iPlayPos != m_iMarkerPosition)
				{
					// Pending samples are the marker minus the head, so free space is the buffer
					// minus pending: with a 1600 buffer, 5000 written and the head at 4000, 600
					// fit. Out of range means the counters disagree, so the track is flushed and
					// both restart at 0.
					int iFreeSize = m_iBufSize + iPlayPos - m_iMarkerPosition;
					
					if (iFreeSize < 0 || iFreeSize > m_iBufSize)
					{
						m_Track.pause();
						m_Track.flush();
						
						m_Track.setPlaybackHeadPosition(0);
						m_Track.play();
						
						m_iMarkerPosition = 0;
						
						return 0;
					}
					
					if (iFreeSize == 0) 
					{
						return 0;
					}
					
					min = Math.min(min, iFreeSize);
				}
				
				int iWritten = m_Track.write(buf, iOffset, min);
				// The marker advances only by what write accepted, which keeps it in step with the
				// head.
				if (iWritten > 0) m_iMarkerPosition += iWritten;
				
				return iWritten;
			} catch (Exception e) {
				JNLog.ReportException(e, "PlayAudioThread::PlayChannel::Play()");
			}
			
			return -1;
		}
	}
	
	protected PlayChannel[] m_pPlayChannel = new PlayChannel[18];

	public void run() {
		setUncaughtExceptionHandler(JNLog.m_UncaughtExceptionHandler);
		setName("Audio Playback");
		JNLog.DEBUG_LOG(0,
				"Audio Playback ThreadId " + JNNative.GetCurrentThreadId() + " " + getId());
		setPriority(Thread.NORM_PRIORITY + 3);
		
		AudioManager am = (AudioManager) JoinNet.m_JoinNet.getSystemService(Context.AUDIO_SERVICE);
		boolean bSpeakerPhone = false;
		
		if (am != null)
		{
			bSpeakerPhone = am.isSpeakerphoneOn();
			
			if (!JoinNet.m_bDebuggable)
			{
				// In release builds the volume is raised to four fifths of the maximum if it is
				// lower, for example 12 of 15.
				int iVolume = am.getStreamMaxVolume(m_iStreamType);
				iVolume = iVolume * 4 / 5; 
				if (am.getStreamVolume(m_iStreamType) < iVolume) 
				{
					am.setStreamVolume(m_iStreamType, iVolume, 0);
				}
			}
		}
			
		// Choosing the route before the loop sets m_iStreamType before any track is created.
		UpdatePlayDestination();

		int[] iOffset = new int[m_pPlayChannel.length];
		int[] iSize = new int[m_pPlayChannel.length];
		
		JNUtil.memset(iOffset, 0, iOffset.length);
		JNUtil.memset(iSize, 0, iSize.length);
		
        short[][] pData = new short[m_pPlayChannel.length][LoadAudio.MAX_AUDIO_BUFFER/2];
        short[][] ResampleAudio = new short[m_pPlayChannel.length][];
        
        int[] iChannels = new int[1];
        int[] iFrequency = new int[1];
        
        int[] iSTChanVolume = new int[m_pPlayChannel.length];
        int[] iLTChanVolume = new int[m_pPlayChannel.length];
		JNUtil.memset(iSTChanVolume, 0, iSTChanVolume.length);
		JNUtil.memset(iLTChanVolume, 0, iLTChanVolume.length);
		
		// 볼륨이 가장 큰 채널
		int iMaxVolumeChan = -1;
		
		long lNextVolumeDispTime = SystemClock.elapsedRealtime(); 
		
		while (m_Run == RUN_STATUS.RUNNING)
		{
			g_LoadAudio.AudioQueControl();
			
			if (m_bRestart)
			{
				if (UpdatePlayDestination()) m_bRestart = false;
			}
			
			for (int i = 0; i < m_pPlayChannel.length; ++i) {				
				try {
					// A channel is refilled only when its previous block has been fully written.
					if (iOffset[i] >= iSize[i]) {
						// AudioResample를 위해....
						iFrequency[0] = CaptureAudioThread.m_iFixedFreq > 0 ? CaptureAudioThread.m_iFixedFreq : 0;
	
						iSize[i] = g_LoadAudio.LoadAudioBlock(pData[i], i, iChannels, iFrequency);
						if (iSize[i] <= 0) {
	
							// With neither new nor last audio, the channel is restarted in
							// LoadAudio and skipped on this pass, and it is polled again on the
							// next one.
							iSize[i] = g_LoadAudio.LoadLastAudio(pData[i], i, iChannels, iFrequency);
							if (iSize[i] <= 0) {
								g_LoadAudio.Restart(i);
								continue;
							}
						}
						
						// Resample을 해야하나?
						if (CaptureAudioThread.m_iFixedFreq > 0 && iFrequency[0] != CaptureAudioThread.m_iFixedFreq)
						{
							if (ResampleAudio[i] == null) 
								ResampleAudio[i] = new short[LoadAudio.MAX_AUDIO_BUFFER/2];
							
							// The resampled block lands in ResampleAudio[i]; the swap below reuses
							// the old buffer as the next target, so no block needs a new
							// allocation.
							iSize[i] = JavNative.AudioResample(i, iFrequency[0], pData[i], iSize[i], CaptureAudioThread.m_iFixedFreq,
									ResampleAudio[i]);
							
							// 무조건 Fixed Frequency로 
							iFrequency[0] = CaptureAudioThread.m_iFixedFreq;
							// Resample된 사운드를 Playback하도록 swap
							short[] tmp = pData[i];
							pData[i] = ResampleAudio[i];
							ResampleAudio[i] = tmp;
						}
						
						iOffset[i] = 0;
						
						// Keeps each channel's peak level since the last volume display.
						iSTChanVolume[i] = Math.max(g_LoadAudio.m_dwVolume[i], iSTChanVolume[i]); 
						
						// Aec 처리를 위해 재생 오디오를 넘긴다
						if (i == iMaxVolumeChan && CaptureAudioThread.m_bAec) 
						{
							// iMaxVolumeChan stays -1 until the first volume display, so echo
							// cancellation receives no playback audio before then.
							JoinNet.m_CapAudioThread.AddAecPlayAudio(iFrequency[0], pData[i], (short) iSize[i]);
						}
	
						if (m_pPlayChannel[i] == null) 
							m_pPlayChannel[i] = new PlayChannel();
						
						// A new channel has frequency 0, so its track is always created on first
						// use, and it is rebuilt whenever a block's rate changes.
						if (iFrequency[0] != m_pPlayChannel[i].m_iFrequency)
							m_pPlayChannel[i].Init(m_iStreamType, iFrequency[0]);
					}
	
					int iPlay = m_pPlayChannel[i].Play(pData[i], iOffset[i],	iSize[i] - iOffset[i]);
	
					if (iPlay > 0) {
						iOffset[i] += iPlay;
					} else if (iPlay < 0) {
						// Tracks dropped by UpdatePlayDestination come back this way: Play returns
						// -1 when there is no track, and Init rebuilds it with the new stream type
						// and the stored rate.
						m_pPlayChannel[i].Release();
						m_pPlayChannel[i].Init(m_iStreamType, m_pPlayChannel[i].m_iFrequency);
					}
					
				} catch (Exception e) {
					JNLog.ReportException(e, "PlayAudioThread::run()");
				}
			}
			
			// Volume Display
			// 200ms 마다 표시한다. 
			if (m_VolumeView != null)
			{
				long lTime = SystemClock.elapsedRealtime();
				if (lTime >= lNextVolumeDispTime)
				{
					int iMaxSTVolume, iMaxLTVolume;
					iMaxSTVolume = -1;
					iMaxLTVolume = -1;
					
					for (int i = 0; i < m_pPlayChannel.length; ++i) {
						iMaxSTVolume = Math.max(iSTChanVolume[i], iMaxSTVolume);
						
						// Levels under 40 rise fast and others change slowly: 20 with a peak of
						// 100 becomes 80, and 80 with a peak of 0 becomes 60.
						iLTChanVolume[i] = iLTChanVolume[i] < 40 ? 
								(iLTChanVolume[i] + iSTChanVolume[i] * 3) / 4 :
								(iLTChanVolume[i] * 3 + iSTChanVolume[i]) / 4;
						
						// The channel with the highest long-term level, the first one on ties,
						// becomes the echo cancellation source.
						if (iLTChanVolume[i] > iMaxLTVolume)
						{
							iMaxLTVolume = iLTChanVolume[i];
							iMaxVolumeChan = i;
						}
						
						iSTChanVolume[i] = 0;
					}
				
					lNextVolumeDispTime = lTime + 200;
					// The meter shows the largest short-term peak, which was reset above for the
					// next 200 ms.
					m_VolumeView.UpdateVolume(iMaxSTVolume);
				}
			}
			
			SystemClock.sleep(5);
		}
		
		for (int i = 0; i < m_pPlayChannel.length; ++i)
		{
			if (m_pPlayChannel[i] != null)
				m_pPlayChannel[i].Release();
		}
		
		if (am != null)
		{
			am.setSpeakerphoneOn(bSpeakerPhone);
		}

		m_Run = RUN_STATUS.STOPPED;
		Log.d("JoinNet", "Audio play thread ended");
	}

	public void SetView() {
		m_VolumeView = (VolumeView) JoinNet.m_JoinNet.findViewById(R.id.PlayVolume);
		
		if (m_VolumeView != null) m_VolumeView.m_bCapture = false;
	}

	public void Restart() {
		m_bRestart = true;
	}
	
	public boolean UpdatePlayDestination() {
		JNHeadset.Dest dest;
		// A wired headset wins over Bluetooth, which wins over the speaker. If setMode fails, the
		// speaker is assumed and false is returned.
		if (JNHeadset.m_bHeadset)
			dest = JNHeadset.Dest.WIRED_HEADSET;
		else
			if (JNHeadset.m_bBluetooth)
				dest = JNHeadset.Dest.BLUETOOTH;
			else
				dest = JNHeadset.Dest.SPEAKER_PHONE;
			
		boolean bRet = JNHeadset.setMode(dest);
		if (!bRet) dest = JNHeadset.Dest.SPEAKER_PHONE;
		
		if (m_playDest != dest)
		{
			Log.d("JoinNet", "Sco release play " + dest);
			m_playDest =  dest;
			
			// 프로토콜에 따라 stream type 지정 (6: Bluetooth SCO)
			m_iStreamType = (dest == JNHeadset.Dest.BLUETOOTH) ? 6 : AudioManager.STREAM_MUSIC; 
			if (JoinNet.m_JoinNet != null)
				JoinNet.m_JoinNet.setVolumeControlStream(m_iStreamType);

			// Released tracks make the next Play return -1, so the run loop rebuilds each channel
			// with the new stream type.
			for (int i = 0; i < m_pPlayChannel.length; ++i)
				if (m_pPlayChannel[i] != null) m_pPlayChannel[i].Release();
		}
		
		return bRet;
	}
}
