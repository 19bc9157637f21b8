package com.elvovel.joinnet.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.elvovel.joinnet.Jav.AecNative;

/**
 * Stands in for the native echo canceller (AecNative of the Jav library): keeps the last two
 * seconds of played audio and takes from each captured sample the echo an NLMS filter of TAPS
 * taps estimates from the played audio nDelayMs earlier. The filter learns only while the near
 * end is quiet (a Geigel double-talk detector: a captured sample of half the played peak or more
 * holds it for HOLD_MS), so speech that is like the played audio (e.g. my own voice relayed back)
 * is not taken for its echo.
 */
@Implements(value = AecNative.class, isInAndroidSdk = false)
public class ShadowAecNative
{
	static final int TAPS = 32, HOLD_MS = 30;

	static class Aec
	{
		short[] m_Far;
		long m_nWritten;
		double[] m_W = new double[TAPS];
		int m_nHold;
	}

	@Implementation
	protected int Alloc(int iFreq)
	{
		if(iFreq <= 0)
			return 0;
		Aec A = new Aec();
		A.m_Far = new short[iFreq * 2];
		return StubHandles.Put(A);
	}

	@Implementation
	protected void Free(int aecId)
	{
		StubHandles.Remove(aecId);
	}

	@Implementation
	protected boolean AddPlayAudio(int aecId, short[] audio_buf, int iPos, int nrOfSamples)
	{
		Aec A = StubHandles.Get(aecId);
		if(A == null)
			return false;
		synchronized(A) {
			for(int i = 0; i < nrOfSamples; ++i)
				A.m_Far[(int)(A.m_nWritten++ % A.m_Far.length)] = audio_buf[iPos + i];
		}
		return true;
	}

	@Implementation
	protected boolean ProcessAudio(int aecId, short[] audio_buf, short[] out_audio_buf, int nrOfSamples, int nDelayMs)
	{
		Aec A = StubHandles.Get(aecId);
		if(A == null)
			return false;
		synchronized(A) {
			if(A.m_nWritten == 0)
				return false;
			int iFreq = A.m_Far.length / 2;
			long lStart = A.m_nWritten - Math.min((long)nDelayMs * iFreq / 1000, A.m_Far.length - nrOfSamples - TAPS) - nrOfSamples;
			for(int i = 0; i < nrOfSamples; ++i) {
				double dEcho = 0, dNorm = 1, dPeak = 0;
				for(int k = 0; k < TAPS; ++k) {
					double x = Far(A, lStart + i - k);
					dEcho += A.m_W[k] * x;
					dNorm += x * x;
					dPeak = Math.max(dPeak, Math.abs(x));
				}
				double e = audio_buf[i] - dEcho;
				if(Math.abs(audio_buf[i]) >= dPeak / 2)
					A.m_nHold = iFreq * HOLD_MS / 1000;
				else if(A.m_nHold > 0)
					--A.m_nHold;
				else
					for(int k = 0; k < TAPS; ++k)
						A.m_W[k] += 0.5 * e * Far(A, lStart + i - k) / dNorm;
				out_audio_buf[i] = (short)Math.max(-32768, Math.min(32767, Math.round(e)));
			}
		}
		return true;
	}

	static double Far(Aec A, long l)
	{
		return (l < 0 || l < A.m_nWritten - A.m_Far.length) ? 0 : A.m_Far[(int)(l % A.m_Far.length)];
	}
}
