/*
 * Drives the random draw plug-in beside a running meeting. Open starts the meeting and then the
 * RandomDraw activity, Number reads the shown result, and StaticData with Drawn read the result
 * stored in the meeting's first channel. The test draws as token holder and checks that screen and
 * channel agree; the participant test reuses these helpers.
 */
package com.elvovel.joinnet;

import android.widget.TextView;

import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.RandomDraw.RandomDraw;
import com.elvovel.joinnet.stubs.Meeting;
import com.elvovel.joinnet.stubs.Start;
import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Random draw beside a meeting. Its statics last for its process: one test a JVM is enough here. */
@RunWith(RobolectricTestRunner.class)
public class RandomDrawTest
{
	/** The meeting runs; the plug-in opens as the user starts it, in a process of its own. */
	static RandomDraw Open(String strFile) throws Exception
	{
		MeetingRun.Launch(strFile);
		MeetingRun.Run(3);
		Start.Bind();
		// The meeting's activity is dropped from JNUtil before RandomDraw is built, matching a
		// plug-in that runs in a process of its own.
		JNUtil.m_Activity = null;
		RandomDraw a = Robolectric.buildActivity(RandomDraw.class).setup().get();
		MeetingRun.Run(0.5);
		return a;
	}

	static int Number(RandomDraw a)
	{
		String str = ((TextView) a.findViewById(R.id.Number)).getText().toString();
		// Empty text maps to Integer.MIN_VALUE, which no draw range here reaches, so callers can
		// tell "not drawn yet" from a number.
		return str.length() > 0 ? Integer.parseInt(str) : Integer.MIN_VALUE;
	}

	/** The channel's static data, once set (within 20 s). */
	static byte[] StaticData() throws Exception
	{
		// Waits while there is no channel or its static data is empty, 100 × 0.2 s, so 20 s; if
		// nothing comes, an empty array is returned and Drawn's length check fails.
		for (int i = 0; i < 100 && (Meeting.Get().m_Channels.isEmpty() || Meeting.Get().m_Channels.get(0).m_StaticData.length == 0); i++)
			MeetingRun.Run(0.2);
		return Meeting.Get().m_Channels.isEmpty() ? new byte[0] : Meeting.Get().m_Channels.get(0).m_StaticData;
	}

	/** The number of the channel's static data, after checking its min and max. */
	static int Drawn(int iMin, int iMax) throws Exception
	{
		byte[] Data = StaticData();
		MeetingRun.Run(1);
		assertEquals(13, Data.length);
		// The 13 bytes are a leading 1 and three ints four bytes apart at offsets 1, 5 and 9; with
		// min 5 and max 9 the record must read 1, 5, 9 and then the drawn number.
		assertArrayEquals(new int[] {1, iMin, iMax}, new int[] {Data[0], JNUtil.GetInt(Data, 1), JNUtil.GetInt(Data, 5)});
		return JNUtil.GetInt(Data, 9);
	}

	@Test
	public void TheTokenHolderDrawsForEveryone() throws Exception
	{
		RandomDraw a = Open("stubs/owner.jnj");
		((TextView) a.findViewById(R.id.Min)).setText("5");
		((TextView) a.findViewById(R.id.Max)).setText("9");
		a.findViewById(R.id.Draw).performClick(); // asks for the channel and draws
		int iNumber = Drawn(5, 9);
		assertTrue(iNumber >= 5 && iNumber <= 9);
		assertEquals(iNumber, Number(a));
		((TextView) a.findViewById(R.id.Max)).setText("4");
		// A max of 4 below the min of 5 leaves an empty range, and the Draw button must turn
		// disabled without any click.
		assertFalse(a.findViewById(R.id.Draw).isEnabled());
	}
}
