/*
 * Wraps two platform queries: the usable bytes on a file's volume, and the total device memory
 * read from ActivityManager.MemoryInfo.
 */
package com.elvovel.joinnet.fregment;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;

public class JNApiUtil {
	/**
	 * Returns false and leaves lSpace[0] unchanged when file is null.
	 */
	public static boolean GetUsableSpace(File file, long[] lSpace) {
		boolean bResult = false;
		if (file != null) {
			lSpace[0] = file.getUsableSpace();
			bResult = true;
		}
		return bResult;
	}
	
	public static long GetTotalMemory(Context context) {
		long lTotal = 0;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		lTotal = mi.totalMem;
		return lTotal;
	}
}
