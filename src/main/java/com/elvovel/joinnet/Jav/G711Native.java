/*
 * Declares handle-free static native Decode and Encode calls, loading the Jav or Jav_neon library
 * once in the static block; these methods do not check m_bLibLoaded.
 */
package com.elvovel.joinnet.Jav;

import com.elvovel.joinnet.JNNative;

public class G711Native {
	static boolean	m_bLibLoaded = false;

	public static native int Decode(byte[] pBitStream, int iOffset, int nFrameSize, short[] Pcm);

	public static native int Encode(short[] Pcm, int iStartPos, int nSamples, byte[] pBitStream, int iEncOffset);
	
	static {
		try	{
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
}
