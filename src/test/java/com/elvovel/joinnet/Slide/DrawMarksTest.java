package com.elvovel.joinnet.Slide;

import android.os.Looper;
import android.view.ViewConfiguration;
import android.widget.EditText;

import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawMarksTest
{
	WhiteBoardRun wb;
	float h;

	/** The last mark of the shown slide: drawn only once the meeting has relayed it (it then has an id). */
	JNMark Last(int iShape, int iSubType)
	{
		MarkList Marks = WhiteBoardRun.Shown().MarkList;
		JNMark Mark = Marks.getLast();
		assertEquals(iShape, Mark.m_Shape);
		assertEquals(iSubType, Mark.m_iSubType);
		assertTrue(Mark.m_iID > 0);
		assertTrue(WBView.m_MarkDrawList.isEmpty());
		return Mark;
	}

	/** A tap at a polygon's corner; the finger takes longer than a double tap (which would close the figure) to the next. */
	void Corner(float x, float y) throws Exception
	{
		wb.Draw(x, y * h);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
	}

	@Test
	public void EachToolDrawsOnceTheMeetingRelaysTheMark() throws Exception
	{
		wb = new WhiteBoardRun("stubs/whiteboard.jnj");
		wb.Choose("wb_notes.txt");
		assertTrue(WhiteBoardRun.Until(() -> WBView.m_pFileText != null));
		wb.Tool(R.id.draw, 0);
		wb.Tool(R.id.color, R.id.color4);
		wb.Tool(R.id.pen_width, R.id.pen_width_5);
		// y is given on a board 180 px high and put at the same place of the board's actual height
		h = wb.View().getHeight() / 180f;

		// the tools drawn with one stroke of the finger
		int[][] Tools = { {R.id.line, 0, 0}, {R.id.rectangle, 1, 0}, {R.id.rectangle_filled, 1, 1}, {R.id.ellipse, 2, 0},
				{R.id.ellipse_filled, 2, 1}, {R.id.freehand, 3, 0}, {R.id.highlight, 8, 0} };
		for (int[] Tool : Tools) {
			wb.Tool(R.id.shape, Tool[0]);
			wb.DrawMark(40, 40 * h, 80, 70 * h, 120, 110 * h);
			JNMark Mark = Last(Tool[1], Tool[2]);
			assertEquals(JNMark.g_dwColor[4], Mark.m_dwColor);
			assertEquals(5, Mark.m_iPenWidth);
		}
		int iMarks = WhiteBoardRun.Shown().MarkList.size();

		// a polygon: a tap at each corner, closed by a tap near the first (sent as a freehand line); filled, it stays a polygon
		wb.Tool(R.id.shape, R.id.polygon);
		Corner(10, 10);
		Corner(70, 20);
		Corner(40, 80);
		wb.DrawMark(12, 12 * h);
		assertEquals(4, Last(3, 0).m_Points.size());
		// the next polygon's first tap comes later than a double tap on the closing one would
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
		wb.Tool(R.id.shape, R.id.polygon_filled);
		Corner(10, 10);
		Corner(70, 20);
		Corner(40, 80);
		wb.DrawMark(12, 12 * h);
		Last(5, 1);

		// a stamp: one tap
		wb.Tool(R.id.shape, R.id.stamp0);
		wb.DrawMark(150, 150 * h);
		Last(12, 0);

		// text typed into the box opened on the slide; it goes when another tool is picked
		wb.Tool(R.id.shape, R.id.text);
		wb.Draw(20, 120 * h, 160, 160 * h);
		EditText Edit = WhiteBoardRun.Find(wb.View().m_Layout, EditText.class);
		assertNotNull(Edit);
		Edit.setText("Hello all");
		wb.Tool(R.id.shape, R.id.select);
		WhiteBoardRun.Until(() -> WBView.m_MarkDrawList.isEmpty() && WhiteBoardRun.Shown().MarkList.getLast().m_Shape == 4);
		assertEquals("Hello all", Last(4, 0).m_strContent);

		// a picture picked in the file explorer
		WhiteBoardRun.Storage("stubs/wb_picture.png");
		wb.Tool(R.id.shape, R.id.image);
		wb.Draw(30, 30 * h, 60, 60 * h);
		wb.Explorer("wb_picture.png", false);
		wb.Tool(R.id.shape, R.id.select);
		WhiteBoardRun.Until(() -> WhiteBoardRun.Shown().MarkList.getLast().m_Shape == 7);
		JNMark Image = Last(7, 0);
		assertEquals(64, Image.GetMarkArea(1, 0, 0, false).width(), 1);
		assertEquals(iMarks + 5, WhiteBoardRun.Shown().MarkList.size());

		// the eraser rubs the stamp out: it is moved off the slide
		wb.Tool(R.id.shape, R.id.eraer);
		wb.DrawMark(140, 140 * h, 150, 150 * h, 160, 160 * h, 170, 170 * h);
		JNMark Stamp = WhiteBoardRun.Shown().MarkList.get(iMarks + 2);
		assertEquals(12, Stamp.m_Shape);
		WhiteBoardRun.Until(() -> Stamp.GetMarkArea(1, 0, 0, true).right < 0);
		assertTrue(Stamp.GetMarkArea(1, 0, 0, true).right < 0);
		assertEquals(10, Last(10, 0).m_Shape);
	}
}
