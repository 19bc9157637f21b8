/*
 * Draws three lines, then works through undo, moving with the select tool, deleting the selected
 * mark, and clearing all marks after a confirmation. The same JNMark object of the second line is
 * followed through every step, so its area shows each move. A deleted mark stays in the list but
 * lies off the slide (its right edge below 0); an undone or cleared mark leaves the list.
 * Coordinates here are raw view pixels, not scaled by the board height.
 */
package com.elvovel.joinnet.Slide;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EditMarksTest
{
	@Test
	public void UndoMoveDeleteAndClearTheMarks() throws Exception
	{
		WhiteBoardRun wb = new WhiteBoardRun("stubs/whiteboard.jnj");
		wb.Choose("wb_notes.txt");
		assertTrue(WhiteBoardRun.Until(() -> WBView.m_pFileText != null));
		wb.Tool(R.id.draw, 0);
		wb.Tool(R.id.shape, R.id.line);
		wb.DrawMark(20, 10, 100, 40);
		wb.DrawMark(20, 50, 100, 80);
		wb.DrawMark(20, 90, 100, 120);
		MarkList Marks = WhiteBoardRun.Shown().MarkList;
		// Line from (20,50) to (100,80); its top is 50 before the drag.
		JNMark Second = Marks.get(1);

		// undo takes the last mark away once the meeting says so
		assertTrue(wb.Menu(R.id.undo_mark));
		// Undo removes the third line only once the meeting answers, so wait for the size to drop.
		assertTrue(WhiteBoardRun.Until(() -> Marks.size() == 2));
		assertEquals(Second, Marks.getLast());

		// a frame drawn round the second line with the select tool picks it; dragged, it moves down 80
		wb.Tool(R.id.shape, R.id.select);
		// A frame from (10,45) to (110,85) encloses only the second line, so exactly one mark
		// becomes selected.
		wb.Draw(10, 45, 60, 60, 110, 85);
		assertEquals(1, WBView.m_MarkDrawList.size());
		// Dragging from y 65 to 145 shifts it by 80: top 50 becomes 130, checked within 1.
		// DrawMark works here because the move comes back as a new mark.
		wb.DrawMark(60, 65, 60, 100, 60, 145);
		assertEquals(130, Second.GetMarkArea(1, 0, 0, false).top, 1);
		assertEquals(10, Marks.getLast().m_Shape);

		// deleting the selected mark moves it off the slide
		wb.Draw(10, 125, 60, 140, 110, 165);
		assertTrue(wb.Menu(R.id.delete_mark));
		assertTrue(WhiteBoardRun.Until(() -> Second.GetMarkArea(1, 0, 0, true).right < 0));
		// The first line is untouched and still on the slide.
		assertTrue(Marks.get(0).GetMarkArea(1, 0, 0, true).right > 0);

		// clear all, after a yes
		assertTrue(wb.Menu(R.id.clear_marks));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A fixed wait rather than Until: clearing is only checked once, after 0.1 s.
		WhiteBoardRun.Run(0.1);
		assertEquals(0, Marks.size());
		// With no marks left, Menu reports the undo item as absent or disabled.
		assertFalse(wb.Menu(R.id.undo_mark));
	}
}
