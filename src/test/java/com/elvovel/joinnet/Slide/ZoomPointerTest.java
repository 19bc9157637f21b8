/*
 * Zooms the text slide with the zoom buttons and with a two-finger pinch, scrolls it with one
 * finger, then uses the pointer tool and flips slides. Fingers builds a two-pointer MotionEvent so
 * the pinch goes through the view's normal touch dispatch. The zoom factor, the scroll offset and
 * the pointer are read from WBView's statics after each step. Flipping to the previous slide must
 * make the meeting hide the pointer again.
 */
package com.elvovel.joinnet.Slide;

import android.view.MotionEvent;
import android.widget.TextView;

import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZoomPointerTest
{
	/** A finger's event; a second finger (index 1) is at x1, y1. */
	static void Fingers(WBView v, int iAction, float x0, float y0, float x1, float y1)
	{
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pp[0].id = 0;
		pp[1].id = 1;
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		pc[0].x = x0;
		pc[0].y = y0;
		pc[1].x = x1;
		pc[1].y = y1;
		long lNow = android.os.SystemClock.uptimeMillis();
		// Two pointers, with meta state, button state, device, edge flags, source and flags all 0
		// and a precision of 1 in both axes.
		MotionEvent e = MotionEvent.obtain(lNow, lNow, iAction, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void ZoomAndScrollTheSlideThenPointAtIt() throws Exception
	{
		WhiteBoardRun wb = new WhiteBoardRun("stubs/whiteboard.jnj");
		wb.Choose("wb_notes.txt");
		assertTrue(WhiteBoardRun.Until(() -> WBView.m_pFileText != null));
		WBView v = wb.View();
		TextView Display = v.m_Layout.findViewById(R.id.ZoomDisplay);

		// the buttons step through the zoom steps
		v.m_Layout.findViewById(R.id.ZoomIn).performClick();
		v.m_Layout.findViewById(R.id.ZoomIn).performClick();
		// Two steps in give 2 and one step out gives 1.4, so 1.4 and 2 are neighbouring zoom
		// steps.
		assertEquals(2, WBView.m_fZoom, 0);
		v.m_Layout.findViewById(R.id.ZoomOut).performClick();
		assertEquals(1.4f, WBView.m_fZoom, 0);
		assertEquals("140%", Display.getText().toString());

		// two fingers spread to twice their distance: twice the zoom, the slide under them stays there
		WhiteBoardRun.Touch(v, MotionEvent.ACTION_DOWN, 80, 80);
		// The pointer index is shifted into the action, so this event says the second finger
		// (index 1) went down.
		Fingers(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 80, 120, 120);
		// The fingers go from (80,80)/(120,120), about 56.6 apart, to (60,60)/(140,140), about
		// 113.1 apart: twice the distance, so 1.4 becomes 2.8.
		Fingers(v, MotionEvent.ACTION_MOVE, 60, 60, 140, 140);
		Fingers(v, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 60, 140, 140);
		WhiteBoardRun.Touch(v, MotionEvent.ACTION_UP, 60, 60);
		assertEquals(2.8f, WBView.m_fZoom, 0.001);
		assertEquals("280%", Display.getText().toString());
		float fScrollY = WBView.m_ptScrl.y;
		// The pinch centre (100,100) stays under the fingers, which takes a downward scroll at the
		// larger zoom.
		assertTrue(fScrollY > 0);

		// one finger drags the slide down: it scrolls back up
		wb.Draw(100, 60, 100, 80, 100, 100);
		// A 40-px drag down must lower the scroll offset by more than 10.
		assertTrue(WBView.m_ptScrl.y < fScrollY - 10);

		// the pointer tool: a box dragged on the slide is everyone's focus pointer
		wb.Tool(R.id.draw, 0);
		wb.Tool(R.id.shape, R.id.pointer);
		wb.Draw(30, 30, 60, 50, 90, 70);
		assertNotNull(WBView.m_Pointer);
		// The drag ran from x 30 to x 90, and the pointer's two points are 60 apart in x.
		assertEquals(60, WBView.m_Pointer.m_Points.get(1).x - WBView.m_Pointer.m_Points.get(0).x, 0);
		// The pointer is not a mark, so nothing waits in the draw list for the meeting.
		assertTrue(WBView.m_MarkDrawList.isEmpty());

		// as controller I flip to another slide: the meeting hides the pointer again
		wb.m_JoinNet.findViewById(R.id.PrevSlide).performClick();
		// Flipping is asynchronous: first the picture slide arrives, then the pointer is cleared.
		assertTrue(WhiteBoardRun.Until(() -> WBView.m_pImage != null));
		assertTrue(WhiteBoardRun.Until(() -> WBView.m_Pointer == null));
	}
}
