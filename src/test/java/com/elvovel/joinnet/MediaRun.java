package com.elvovel.joinnet;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.elvovel.joinnet.stubs.MediaDevices;

import static org.robolectric.Shadows.shadowOf;

/**
 * Launches JoinNet with a media meeting file of stubs/ and the camera and microphone fed as the
 * start feeds them (-Dimage, -Dwav).
 */
class MediaRun
{
	static JoinNet Launch(String strFile) throws Exception
	{
		MediaDevices.Install("src/test/resources/media/camera.png", "src/test/resources/media/mic.wav");
		return MeetingRun.Launch(strFile).get();
	}

	/** Keeps the main looper going until bDone holds or dSeconds have passed; returns bDone. */
	static boolean RunUntil(double dSeconds, BooleanSupplier bDone) throws InterruptedException
	{
		long lEnd = System.currentTimeMillis() + (long) (dSeconds * 1000);
		while (!bDone.getAsBoolean() && System.currentTimeMillis() < lEnd) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		return bDone.getAsBoolean();
	}

	/** The first view with this id that is on screen. */
	static View Shown(View v, int iID)
	{
		if (v.getId() == iID && v.isShown())
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View Found = Shown(((ViewGroup) v).getChildAt(i), iID);
				if (Found != null)
					return Found;
			}
		return null;
	}
}
