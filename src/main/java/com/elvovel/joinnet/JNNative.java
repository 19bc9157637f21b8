/*
 * Works out three facts about the device the program runs on. The processor family comes from the
 * os.arch property. NEON support comes from /proc/cpuinfo. The calling thread's id comes from
 * /proc/thread-self. Each check falls back to a neutral value (0, no feature bits, or the Java
 * thread id) when its source is missing or unreadable.
 */
package com.elvovel.joinnet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import com.elvovel.joinnet.JNUI.JNLog;

/**
 * The processor the program runs on: its family (numbered as JoinNet's start-up log names them),
 * its features (bit 4: NEON, which the Jav libraries choose their build by) and the id of the
 * calling thread, as the system counts threads.
 */
public class JNNative
{
	/**
	 * The tests run in order, so the exact 64-bit names are caught before the broader "arm" and
	 * "mips" prefixes. For example "aarch64" gives 4, "armv7l" gives 1, "i686" gives 2, "mips64el"
	 * gives 6, and anything not listed gives 0.
	 */
	public static int GetCpuFamily()
	{
		String strArch = System.getProperty("os.arch", "").toLowerCase();
		if(strArch.equals("aarch64") || strArch.equals("arm64"))
			return 4;
		if(strArch.startsWith("arm"))
			return 1;
		if(strArch.equals("amd64") || strArch.equals("x86_64"))
			return 5;
		if(strArch.equals("x86") || strArch.matches("i[3-6]86"))
			return 2;
		if(strArch.equals("mips64") || strArch.equals("mips64el"))
			return 6;
		if(strArch.startsWith("mips"))
			return 3;
		return 0;
	}

	public static long GetCpuFeatures()
	{
		long lFeatures = 0;
		try {
			BufferedReader Reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			try {
				String strLine;
				while((strLine = Reader.readLine()) != null) {
					// A line such as "Features\t: fp asimd" splits into "features", ":", "fp",
					// "asimd". Only lines whose first word is "features" or "flags" are scanned,
					// and any NEON or ASIMD word on them sets bit 4.
					String[] Words = strLine.toLowerCase().split("\\s+");
					if(Words.length == 0 || !(Words[0].equals("features") || Words[0].equals("flags")))
						continue;
					for(String strWord : Words) {
						if(strWord.equals("neon") || strWord.equals("asimd"))
							lFeatures |= 4L;
					}
				}
			}
			finally {
				Reader.close();
			}
		}
		catch(Exception e) {
			JNLog.ReportException(e, "JNNative::GetCpuFeatures()");
		}
		return lFeatures;
	}

	public static int GetCurrentThreadId()
	{
		try {
			// /proc/thread-self resolves to /proc/<pid>/task/<tid>, so the last name of its
			// canonical path is the system thread id. Where that link or the number is missing,
			// the Java thread id is returned instead.
			return Integer.parseInt(new File("/proc/thread-self").getCanonicalFile().getName());
		}
		catch(Exception e) {
			return (int) Thread.currentThread().getId();
		}
	}
}
