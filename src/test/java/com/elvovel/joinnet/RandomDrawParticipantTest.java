/*
 * Checks that a participant, not the owner, sees the number drawn in stubs/draw.jnj. It polls the
 * Number view until it holds a value, checks the range, then checks that the value matches the
 * channel's static data, using the helpers of RandomDrawTest.
 */
package com.elvovel.joinnet;

import com.elvovel.joinnet.RandomDraw.RandomDraw;
import com.elvovel.joinnet.stubs.Meeting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RandomDrawParticipantTest
{
	/** stubs/draw.jnj: the owner draws 10 to 20, 8 s after I join; the number comes 3 s later. */
	@Test
	public void AParticipantSeesTheHoldersDraw() throws Exception
	{
		RandomDraw a = RandomDrawTest.Open("stubs/draw.jnj");
		// Up to 100 rounds of 0.2 s, so 20 s at most; Number gives Integer.MIN_VALUE while the
		// view is empty, so the loop ends on the first parsed number.
		for (int i = 0; i < 100 && RandomDrawTest.Number(a) == Integer.MIN_VALUE; i++)
			MeetingRun.Run(0.2);
		int iDrawing = RandomDrawTest.Number(a);
		assertTrue(iDrawing >= 10 && iDrawing <= 20);
		assertEquals(0, Meeting.Get().m_Channels.get(0).m_StaticData.length); // the animation runs
		// Drawn waits for the static data and checks its bounds, 10 and 20, before its number is
		// compared with the one on screen.
		assertEquals(RandomDrawTest.Drawn(10, 20), RandomDrawTest.Number(a));
	}
}
