/*
 * Views a desktop shared by the DesktopHost stub and checks DtView. The picture must arrive pixel
 * for pixel, the drawn cursor must follow the host's, zoom and scroll buttons must change the
 * view's private state, and a colour-depth menu item must reach the sharer and change the picture.
 * The four steps run in order on one launch, sharing m_Activity and m_View, and each later step
 * relies on the view the earlier ones left. Field reads DtView's private fields by reflection, and
 * Shows compares a bitmap with the expected image.
 */
package com.elvovel.joinnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.elvovel.joinnet.dt.DtView;
import com.elvovel.joinnet.stubs.DesktopHost;
import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

/**
 * Sam, the token holder, shares his desktop (stubs/desktop.jnj); I view it in SDTFrame, brought
 * to the main frame as its IA tab does.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedDesktopTest
{
	/**
	 * The image the host stub shares, read here as the expected picture.
	 */
	static final String PICTURE = "src/test/resources/media/camera.png";

	JoinNet m_Activity;
	DtView m_View;

	/** DtView keeps its cursor, scroll and zoom to itself. */
	static Object Field(Object o, String strName) throws Exception
	{
		// Only fields declared in DtView are looked up, so o must be a DtView; RemoteControlTest
		// uses this helper too.
		Field f = DtView.class.getDeclaredField(strName);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The picture as the view holds it: rows bottom-up, as DtView draws them. */
	static boolean Shows(Bitmap Bmp, BufferedImage Image, int iTolerance)
	{
		// A missing bitmap or one of another size gives false, so Until keeps waiting.
		if (Bmp == null || Bmp.getWidth() != Image.getWidth() || Bmp.getHeight() != Image.getHeight())
			return false;
		for (int y = 0; y < Image.getHeight(); y++)
			for (int x = 0; x < Image.getWidth(); x++) {
				// Image row y is compared with bitmap row height-1-y; on a 100-row image, row 0 is
				// compared with bitmap row 99.
				int a = Image.getRGB(x, y), b = Bmp.getPixel(x, Image.getHeight() - 1 - y);
				// Shifts 0, 8 and 16 compare the blue, green and red bytes, leaving alpha out; any
				// channel off by more than the tolerance fails.
				for (int s = 0; s < 24; s += 8)
					if (Math.abs((a >> s & 0xff) - (b >> s & 0xff)) > iTolerance)
						return false;
			}
		return true;
	}

	/**
	 * One launch for the three jobs: JoinNet keeps the desktop windows and the plug-in server in
	 * statics, so a second launch in the same process does not get the sharer's channel afresh.
	 */
	@Test
	public void SharedDesktopJobs() throws Exception
	{
		ViewSamsDesktop();
		ShowsThePictureAndItsMovingCursor();
		ZoomAndScrollChangeTheView();
		ColourItemAsksTheSharerForThatDepth();
	}

	void ViewSamsDesktop() throws Exception
	{
		m_Activity = MeetingRun.Launch("stubs/desktop.jnj").get();
		m_Activity.onClick(JoinNet.m_SharedDesktop.m_Layout);
		m_View = JoinNet.m_SharedDesktop.m_View;
		BufferedImage Image = ImageIO.read(new File(PICTURE));
		// Tolerance 0 means every pixel must match exactly at full depth.
		assertTrue(MeetingRun.Until(() -> Shows(m_View.m_Bitmap, Image, 0), 30));
		assertTrue(m_Activity.IsInMainFrame(m_View));
	}

	void ShowsThePictureAndItsMovingCursor() throws Exception
	{
		DesktopHost Host = DesktopHost.Get();
		Point ptCursor = (Point) Field(m_View, "m_ptDstCursor");
		// The drawn cursor must be on screen, with x not negative, and at the host's position; the
		// same Point object is read on every poll.
		assertTrue(MeetingRun.Until(() -> ptCursor.x >= 0 && ptCursor.x == Host.m_iCursorX && ptCursor.y == Host.m_iCursorY, 5));
		int x = ptCursor.x;
		// A new x that again equals the host's shows the drawn cursor tracking the host as it
		// moves.
		assertTrue("the cursor moves", MeetingRun.Until(() -> ptCursor.x != x && ptCursor.x == Host.m_iCursorX && ptCursor.y == Host.m_iCursorY, 5));
	}

	void ZoomAndScrollChangeTheView() throws Exception
	{
		TextView Zoom = JoinNet.m_SharedDesktop.m_Layout.findViewById(R.id.ZoomDisplay);
		for (int i = 0; i < 5; i++) // 1.4, 2, 3, 4, 6
			JoinNet.m_SharedDesktop.m_Layout.findViewById(R.id.ZoomIn).performClick();
		MeetingRun.Run(0.2);
		assertEquals(6f, (float) Field(m_View, "m_fZoom"), 0.001f);
		assertEquals("600%", Zoom.getText().toString());
		PointF ptScrl = (PointF) Field(m_View, "m_ptScrl");
		JoinNet.m_SharedDesktop.m_Layout.findViewById(R.id.ScrollRight).performClick();
		JoinNet.m_SharedDesktop.m_Layout.findViewById(R.id.ScrollDown).performClick();
		// At 600%, one press right and one press down must leave both scroll amounts positive.
		assertTrue(ptScrl.toString(), ptScrl.x > 0 && ptScrl.y > 0);
		float x = ptScrl.x;
		JoinNet.m_SharedDesktop.m_Layout.findViewById(R.id.ScrollLeft).performClick();
		assertTrue(ptScrl.x < x);
		JoinNet.m_SharedDesktop.m_Layout.findViewById(R.id.ZoomOut).performClick();
		MeetingRun.Run(0.2);
		// One step out from 6 lands on 4, shown as 400%.
		assertEquals("400%", Zoom.getText().toString());
	}

	void ColourItemAsksTheSharerForThatDepth() throws Exception
	{
		ContextMenuBuilder Menu = new ContextMenuBuilder(m_Activity);
		m_Activity.onCreateContextMenu(Menu, JoinNet.m_SharedDesktop.m_Layout, null);
		// Screen colours is the checked item before any change.
		assertTrue(Menu.findItem(R.id.dt_screen_colors).isChecked());
		assertTrue(m_Activity.onContextItemSelected(Menu.findItem(R.id.dt_color_8_bits)));
		DesktopHost Host = DesktopHost.Get();
		// The host logs the request for depth 8 from user 1.
		assertTrue(MeetingRun.Until(() -> Host.Got("depth 8 asked by 1"), 10));
		// Sam sends his screen again in 8 bits (3 bits red and green, 2 blue)
		BufferedImage Image = ImageIO.read(new File(PICTURE));
		// The new picture must be within 73 of the original on every channel yet differ by more
		// than 8 somewhere, so it is the reduced depth and not the full one.
		assertTrue(MeetingRun.Until(() -> Shows(m_View.m_Bitmap, Image, 73) && !Shows(m_View.m_Bitmap, Image, 8), 10));
		Menu = new ContextMenuBuilder(m_Activity);
		m_Activity.onCreateContextMenu(Menu, JoinNet.m_SharedDesktop.m_Layout, null);
		assertTrue(Menu.findItem(R.id.dt_color_8_bits).isChecked());
		assertNotEquals(true, Menu.findItem(R.id.dt_screen_colors).isChecked());
	}
}
