/*
 * Records from the voice-communication source and picks one echo canceller at construction. If the
 * platform supports it, an AcousticEchoCanceler is bound to this recording's audio session.
 * Otherwise an AecNative is created for the sample rate. The other methods branch on which field
 * is non-null. Playback audio reaches the native canceller through AddAecPlayAudio, captured audio
 * goes through ProcessAecAudio, and Release stops and frees everything.
 */
package com.elvovel.joinnet.fregment;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;

import com.elvovel.joinnet.Jav.AecNative;

// For Acoustic Echo Cancel (AEC)
//   1. Platform AEC available: use an AcousticEchoCanceler object
//   2. Otherwise: use the native AEC
public class JNAudioRecord extends AudioRecord {
	/**
	 * Stays 0 when the platform canceller is chosen; otherwise it is the native canceller's rate,
	 * and playback audio must match it to be fed.
	 */
	int m_iSamplingRate;
	AcousticEchoCanceler m_AndroidAec;
	AecNative m_Aec;
	
	public JNAudioRecord(int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes) {
		super(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
    	m_iSamplingRate = 0;
	    if (IsAndroidAecAvailable()) {
			m_AndroidAec = AcousticEchoCanceler.create(getAudioSessionId());
	    } else {
	    	m_iSamplingRate = sampleRateInHz;
	    	m_Aec = new AecNative((sampleRateInHz));
	    }
	}
	
	public void Release() {
		if (getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
			stop();
        release();
        if (m_Aec != null) {
        	m_Aec.Free();
        	m_Aec = null;
        }
        if (m_AndroidAec != null) {
        	m_AndroidAec.release();
        	m_AndroidAec = null;
        }
	}
	
	public static boolean IsAndroidAecAvailable() {
		return AcousticEchoCanceler.isAvailable();
	}
	
	public boolean IsAndroidAecEnabled() {
		boolean bEnabled = false;
		if (m_AndroidAec != null) {
			bEnabled = m_AndroidAec.getEnabled();
		}
		return bEnabled;
	}
	
	public boolean EnableAndroidAec(boolean bEnable) {
		boolean bRet = false;
		if (m_AndroidAec != null) {
			if (m_AndroidAec.setEnabled(bEnable) == AudioEffect.SUCCESS)
				bRet = true;
		}
		return bRet;
	}
	
	public void AddAecPlayAudio(int iSamplingRate, short[] Audio, int nrOfSamples) {
		if ((m_AndroidAec == null) && (m_Aec != null)) {
			if (iSamplingRate == m_iSamplingRate)
				m_Aec.AddPlayAudio(Audio, nrOfSamples);
		}
	}
	
	/**
	 * Returns true when the platform canceller is set, without writing OutAudio here. With the
	 * native canceller it returns that canceller's result, and with neither it returns false.
	 */
	public boolean ProcessAecAudio(short[] InAudio, short[] OutAudio, int nrOfSamples, int nDelayMs) {
		boolean bChanged = false;
		if (m_AndroidAec != null) {
			bChanged = true;
		}  else if (m_Aec != null)
			bChanged = m_Aec.ProcessAudio(InAudio, OutAudio, nrOfSamples, nDelayMs);
		return bChanged;
	}
}
