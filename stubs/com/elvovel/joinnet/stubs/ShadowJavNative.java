package com.elvovel.joinnet.stubs;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.elvovel.joinnet.Jav.JavNative;

/**
 * Stands in for the native library set-up and audio resampler (JavNative of the Jav library).
 * AudioResample(key, in rate, in, in count, out rate, out), as both callers pass it, resamples
 * by linear interpolation, carrying the last sample and the phase of each key (a playback
 * channel, or -1 for capture) from one block to the next; it returns the samples written. Init
 * forgets them.
 */
@Implements(value = JavNative.class, isInAndroidSdk = false)
public class ShadowJavNative
{
	static final Map<Integer, double[]> g_State = new HashMap<>();

	@Implementation
	protected static int Init()
	{
		synchronized(g_State) {
			g_State.clear();
		}
		return 0;
	}

	@Implementation
	protected static int AudioResample(int iKey, int iInRate, short[] InAudio, int iInSamples, int iOutRate, short[] OutAudio)
	{
		if(iInRate <= 0 || iOutRate <= 0 || iInSamples <= 0)
			return 0;
		double[] State;	// position of the next output in input samples, last input sample
		synchronized(g_State) {
			State = g_State.computeIfAbsent(iKey, k -> new double[2]);
		}
		synchronized(State) {
			double dStep = (double)iInRate / iOutRate, dPos = State[0];
			int n = 0;
			for(; n < OutAudio.length && dPos < iInSamples - 1; ++n, dPos += dStep) {
				int i = (int)Math.floor(dPos);
				double dFrac = dPos - i;
				double s0 = i < 0 ? State[1] : InAudio[i];
				OutAudio[n] = (short)Math.round(s0 + (InAudio[i + 1] - s0) * dFrac);
			}
			State[0] = dPos - iInSamples;
			State[1] = InAudio[iInSamples - 1];
			return n;
		}
	}
}
