/*
 * Exercises JNMark and MarkList directly, with no meeting running. Line builds a two-point mark
 * from raw coordinates; the tests then apply moves and undo them, hit-test a line and its tracker,
 * and resolve which mark id a move refers to.
 */
package com.elvovel.joinnet.Slide;

import android.graphics.PointF;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules marks rest on: moves and their undo, hit tests, and which mark a move refers to. */
@RunWith(RobolectricTestRunner.class)
public class MarkRulesTest
{
	static JNMark Line(int iID, float x0, float y0, float x1, float y1)
	{
		// Only the id and the two points vary between the tests; the other constructor arguments
		// stay fixed.
		JNMark Mark = new JNMark(iID, 1, 0, 0, 0xff000000, 2, 1);
		Mark.AddPoint(x0, y0);
		Mark.AddPoint(x1, y1);
		return Mark;
	}

	@Test
	public void AMoveShiftsTheMarkAndItsUndoPutsItBack()
	{
		JNMark Mark = Line(3, 10, 10, 50, 30);
		// Action 7 shifts the mark by (30,20): the area (10,10,50,30) becomes (40,30,80,50).
		Mark.AddAffineAction(7, 3, 1, 8, 30, 20);
		assertEquals(new RectF(40, 30, 80, 50), Mark.GetMarkArea(1, 0, 0, false));
		assertTrue(Mark.DeleteAction(7));
		assertEquals(new RectF(10, 10, 50, 30), Mark.GetMarkArea(1, 0, 0, false));
		// Once action 7 has been removed, removing it again reports false.
		assertFalse(Mark.DeleteAction(7));
	}

	@Test
	public void AMarkMovedOffTheSlideIsDeletedUntilTheMoveIsUndone()
	{
		JNMark Mark = Line(3, 10, 10, 50, 30);
		// A shift of (-100,-100) puts the right edge at 50 - 100 = -50, so the mark is flagged
		// deleted; undoing the shift clears the flag.
		Mark.AddAffineAction(7, 3, 1, 8, -100, -100);
		assertTrue(Mark.m_bDeleted);
		Mark.DeleteAction(7);
		assertFalse(Mark.m_bDeleted);
	}

	@Test
	public void ALineIsHitWithinItsPenWidthAndItsFrameInsideOnly()
	{
		JNMark Mark = Line(3, 20, 50, 100, 80);
		// a click rect with a corner on the line hits; one 10 away does not
		assertTrue(Mark.IsOnMark(new RectF(60, 65, 72, 77), 1, new PointF()));
		assertFalse(Mark.IsOnMark(new RectF(60, 43, 72, 55), 1, new PointF()));

		TrackerMark Tracker = new TrackerMark(Mark);
		Tracker.SetTrackerState(TrackerMark.TrackerState.HANDLE);
		// In HANDLE state a point on the line gives 8, and a point outside the frame gives -1.
		assertEquals(8, Tracker.HitTest(60, 65, 1, new PointF()));
		assertEquals(-1, Tracker.HitTest(200, 200, 1, new PointF()));
	}

	@Test
	public void AMoveRefersToTheMoveBeforeItOnlyWhenThatIsInTheList()
	{
		// Move 9 carries the ids 4 and 7. With an empty list, asking for 4 returns 4. Once mark 7
		// is in the list, asking for 4 or 7 returns 7, and asking for the move's own id 9, or for
		// 0, returns -1.
		MarkList List = new MarkList();
		JNMark Move = new JNMark(9, 1, 10, 0, 0, 0, 1);
		Move.m_IDs = new ArrayList<Integer>(Arrays.asList(4, 7));
		assertEquals(4, List.GetReferredID(Move, 4));
		List.add(new JNMark(7, 1, 10, 0, 0, 0, 1));
		assertEquals(7, List.GetReferredID(Move, 4));
		assertEquals(7, List.GetReferredID(Move, 7));
		assertEquals(-1, List.GetReferredID(Move, 9));
		assertEquals(-1, List.GetReferredID(Move, 0));
	}
}
