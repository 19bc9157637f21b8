/*
 * Classifies audio frames as silent by comparing a volume measure with a threshold that CalcStat
 * adapts between 8 and 100. The volume is the summed difference between neighbouring samples,
 * scaled to an 8 kHz reference, and the threshold is adapted from a ring of the last eight
 * volumes. FadeIfSilent keeps a history of eight per-frame verdicts and can ramp a frame down when
 * silence begins.
 */
package com.elvovel.joinnet.Jav;

import com.elvovel.joinnet.JNUI.JNUtil;

public class SilentDet {
  protected int   m_dwThreshold;
  protected int   m_iBufIdx;
  protected int   m_iLowVolumeFrames;
  protected boolean[]  m_bFrameSilent;
  protected int[]  	m_dwDiffBuf;

  protected static final int SILENT_FRAMES = 8;
  protected static final int THRESHOLD_FRAMES = 8;

  public SilentDet () {
	  m_dwThreshold = 32;
	  m_iLowVolumeFrames = 0;
	  m_bFrameSilent = new boolean [SILENT_FRAMES];
	  m_dwDiffBuf = new int [SILENT_FRAMES];
	  Reset();
  }

  public void Reset () {
	  m_iBufIdx = SILENT_FRAMES - 1;
	  JNUtil.memset (m_bFrameSilent, true, m_bFrameSilent.length);
	  JNUtil.memset (m_dwDiffBuf, 0, m_dwDiffBuf.length);
  }

  static public int GetVolume (short[] Pcm, int iSamples, int iFrequency) {
    int  dwDiff = 0;

    for (int i=1; i<iSamples; ++i) {
      dwDiff += Math.abs ((int)Pcm[i] - (int)Pcm[i-1]);
    }

    // E.g. a difference sum of 3200 over 160 samples at 16000 Hz gives 3200*16000/(160*8000) = 40;
    // the long cast keeps the product in range.
    return  (int) (((long)dwDiff * iFrequency) / (iSamples * 8000));
  }

  public void CalcStat (short[] Pcm, int iSamples, int iFrequency) {
	  CalcStat (GetVolume (Pcm, iSamples, iFrequency), true);
  }

  protected int CalcStat (int dwDiff, boolean bUpdate) {
	int  iBufIdx = m_iBufIdx;
    // A copy takes the new volume, so with bUpdate false the statistics include it while the
    // stored ring is left untouched.
    int  dwDiffBuf[] = new int [SILENT_FRAMES];
    System.arraycopy (m_dwDiffBuf, 0, dwDiffBuf, 0, dwDiffBuf.length);
    if (++iBufIdx >= SILENT_FRAMES)
      iBufIdx = 0;
    dwDiffBuf[iBufIdx] = dwDiff;

    // calculate std deviation
    int  dwAbsDiff, dwStdDev=0, dwMaxStdDev=0, dwMean=0;
    int  i;
    for (i=0; i<SILENT_FRAMES; ++i)
      dwMean += dwDiffBuf[i];
    dwMean /= SILENT_FRAMES;
    // The value returned is the largest deviation times 8. E.g. seven volumes of 10 and one of 50
    // give mean 15 and largest deviation 35, so the result is 280.
    for (i=0; i<SILENT_FRAMES; ++i) {
      dwAbsDiff = Math.abs (dwDiffBuf[i] - dwMean);
      dwStdDev += dwAbsDiff;
      dwMaxStdDev = Math.max (dwMaxStdDev, dwAbsDiff);
    }
    dwMaxStdDev *= SILENT_FRAMES;

    // adjust threshold
    if (dwDiff >= 100) {
      if (bUpdate)
    	  m_iLowVolumeFrames = 0;
    }
    else {
      if (! bUpdate || ++m_iLowVolumeFrames < THRESHOLD_FRAMES)
        ;
      else {
    	  m_iLowVolumeFrames = 0;
        // When the mean is zero this quotient is NaN or infinity, so the threshold is not
        // adjusted.
        if ((float)dwStdDev / (dwMean * SILENT_FRAMES) < 0.1f) {
          int  lMax = 0;
          for (i=0; i<SILENT_FRAMES; ++i)
            if (dwDiffBuf[i] > lMax)
              lMax = dwDiffBuf[i];
          // The threshold rises by half when 1.25 times the loudest volume exceeds it and falls by
          // a third when 1.875 times that volume is still below it. E.g. lMax 40 and threshold 32
          // give 50 > 32, so the threshold becomes 48.
          if (lMax * 5 / 4 > m_dwThreshold) {
        	  m_dwThreshold = m_dwThreshold * 3 / 2;
            if (m_dwThreshold > 100)
            	m_dwThreshold = 100;  // threshold up
          }
          else if (lMax * 15 / 8 < m_dwThreshold) {
        	  m_dwThreshold = m_dwThreshold * 2 / 3;
            if (m_dwThreshold < SILENT_FRAMES)
            	m_dwThreshold = SILENT_FRAMES;  // threshold down
          }
        }
      }
    }

	// update array
    if (bUpdate) {
      m_iBufIdx = iBufIdx;
      m_dwDiffBuf[iBufIdx] = dwDiff;
    }

	return dwMaxStdDev;
  }

  public boolean FadeIfSilent (short[] Pcm, int iSamples, int[] pdwVolume,
    boolean bSmoothTransition, boolean bUpdate, int iFrequency) {
    int  dwDiff;
    int  i;
    int  dwStdDev;
    int  iDC=0;
    boolean  bFrameSilent, bFarPrevSilent, bSilent=false;

    dwDiff = GetVolume (Pcm, iSamples, iFrequency);

    for (i=0,iDC=Pcm[0]; ++i<iSamples; )
      iDC += Pcm[i];
    iDC /= iSamples;

    // determine whether a frame is silent or not
    bFrameSilent = (dwDiff < m_dwThreshold);
    dwStdDev = CalcStat (dwDiff, bUpdate);
    if (! bFrameSilent && (dwDiff > 0 && dwStdDev / dwDiff < 2))
    	bFrameSilent = true;

    bFarPrevSilent = m_bFrameSilent[SILENT_FRAMES-1];
      // determine whether a sequence of frames is silent or not

    bSilent = bFrameSilent;
    // True only if this frame and the seven newest stored verdicts are all silent.
    for (i=SILENT_FRAMES-1; --i>=0 && bSilent; )
      bSilent &= m_bFrameSilent[i];

    if (bUpdate) {
      System.arraycopy (m_bFrameSilent, 0, m_bFrameSilent, 1, m_bFrameSilent.length-1);
      m_bFrameSilent[0] = bFrameSilent;
    }

    // Runs only when silence has just begun. E.g. DC 100 over 4 samples becomes 100, 75, 50, 25.
    if (bSmoothTransition && ! bFarPrevSilent & bSilent) {
      for (i=0; i<iSamples; ++i)
        Pcm[i] = (short) ((iSamples - i) * iDC / iSamples);
    }

    if (pdwVolume != null)
      pdwVolume[0] = dwDiff;

    // Because the oldest verdict is also required, nine silent frames in a row are needed.
    return bSilent && bFarPrevSilent;
  }

  public boolean IsFrameSilent (short[] Pcm, int iSamples, int iFrequency) {
    int  dwDiff = GetVolume (Pcm, iSamples, iFrequency);

    return dwDiff < m_dwThreshold || dwDiff > 0 && GetStdDev() / dwDiff < 2;
  }

  protected int  GetStdDev () {
    int  dwAbsDiff, dwMaxStdDev=0, dwMean=0;
    int  i;
    for (i=0; i<SILENT_FRAMES; ++i)
      dwMean += m_dwDiffBuf[i];
    dwMean /= SILENT_FRAMES;
    for (i=0; i<SILENT_FRAMES; ++i) {
      dwAbsDiff = Math.abs (m_dwDiffBuf[i] - dwMean);
      dwMaxStdDev = Math.max (dwMaxStdDev, dwAbsDiff);
    }
    return dwMaxStdDev * SILENT_FRAMES;
  }
}
