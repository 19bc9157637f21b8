/*
 * Wraps a native echo-canceller handle, allocated only when the static block loaded the library;
 * while the handle is 0 every call is skipped. Played audio goes through AddPlayAudio in 80-sample
 * blocks, keeping a remainder across calls. ProcessAudio filters captured audio under the same
 * lock.
 */
package com.elvovel.joinnet.Jav;

import com.elvovel.joinnet.JNNative;

public class AecNative
{
	static boolean	m_bLibLoaded = false;
	protected int	m_iAecID;
	/**
	 * Partial 80-sample block of played audio kept between calls; m_iPlayAudioLen counts its valid
	 * samples.
	 */
	protected short[]	m_PlayAudio = new short[80];
	protected int	m_iPlayAudioLen = 0;

	public AecNative(int iFreq)	{
		 if(m_bLibLoaded)	{
			m_iAecID = Alloc(iFreq);
		 }
	}

	public void Free()	{
		if(m_iAecID != 0)	{
			Free(m_iAecID);
			m_iAecID = 0;
		}
	}

	public boolean AddPlayAudio(short[] Audio, int nrOfSamples)	{
		boolean bResult = false;
		
		if(m_iAecID != 0)	{
			int	iInPos = 0;
			
			// With 30 buffered and 100 arriving, 50 samples complete the block, it is sent, and
			// the remaining 50 are buffered again.
			if(m_iPlayAudioLen > 0)	{
				int	iLen = Math.min(nrOfSamples, m_PlayAudio.length - m_iPlayAudioLen);
				System.arraycopy(Audio, 0, m_PlayAudio, m_iPlayAudioLen, iLen);
				m_iPlayAudioLen += iLen;
				if(m_iPlayAudioLen < m_PlayAudio.length)
					return true;
				AddPlayAudio(m_iAecID, m_PlayAudio, 0, m_iPlayAudioLen);
				iInPos = iLen;
				m_iPlayAudioLen = 0;
			}
			// With nothing buffered and 250 samples, 240 go to native code and the last 10 are
			// kept.
			int iLen = (nrOfSamples - iInPos) / 80 * 80;
			if(iLen > 0)	{
				synchronized (this) {
			        AddPlayAudio(m_iAecID, Audio, iInPos, iLen);
			        iInPos += iLen;
				}
			}
			if(nrOfSamples - iInPos > 0)	{
				m_iPlayAudioLen = nrOfSamples - iInPos;
				System.arraycopy(Audio, iInPos, m_PlayAudio , 0, m_iPlayAudioLen);
			}
			bResult = true;
		}
		
		return	bResult;
	}

	/**
	 * Returns false without processing when nrOfSamples is not a multiple of 80.
	 */
	public boolean ProcessAudio(short[] InAudio, short[] OutAudio, int nrOfSamples, int nDelayMs)	{
		synchronized (this)	{
			return (m_iAecID == 0 || nrOfSamples % 80 != 0)
				? false
				: ProcessAudio(m_iAecID, InAudio, OutAudio, nrOfSamples, nDelayMs);
		}
	}

	static {
		try	{
			// Loads Jav_neon when bit 1 of the CPU family and bit 4 of the features are set,
			// otherwise Jav; on failure m_bLibLoaded stays false and no handle is allocated.
			if(((JNNative.GetCpuFamily() & 1) != 0) &&
				(JNNative.GetCpuFeatures() & 4L) != 0)	{
				System.loadLibrary("Jav_neon");
			} else {
				System.loadLibrary("Jav");
			}
			m_bLibLoaded = true;
		}
		catch(Exception | UnsatisfiedLinkError e)	{}
	}

	protected native int	Alloc(int iFreq);
	protected native void	Free(int aecId);
	protected native boolean	ProcessAudio(int aecId, short[] audio_buf, short[] out_audio_buf, int nrOfSamples, int nDelayMs);
	protected native boolean	AddPlayAudio(int aecId, short[] audio_buf, int iPos, int nrOfSamples);
}
