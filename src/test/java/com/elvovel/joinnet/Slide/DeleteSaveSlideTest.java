/*
 * Saves the shown picture slide to storage through the file explorer, once bare and once after a
 * line is drawn, then deletes it from the meeting's slide list. The unmarked copy must match the
 * source picture byte for byte, so saving adds nothing when there are no marks. The marked copy is
 * only checked for being non-empty. Deletion needs the confirmation dialog's positive button, and
 * the list must then hold only the text slide.
 */
package com.elvovel.joinnet.Slide;

import android.content.DialogInterface;
import android.os.Environment;

import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeleteSaveSlideTest
{
	@Test
	public void SaveTheSlideToAFileThenDeleteIt() throws Exception
	{
		WhiteBoardRun wb = new WhiteBoardRun("stubs/whiteboard.jnj");
		wb.Choose("wb_picture.png");
		// The picture arrives asynchronously from the meeting, so the save menu item is only tried
		// once the board holds the image.
		assertTrue(WhiteBoardRun.Until(() -> WBView.m_pImage != null));

		// saved without marks: the picture as it came
		assertTrue(wb.Menu(R.id.save_slide));
		// Write mode: the name is typed into the explorer and confirmed, and the file lands in the
		// device's external storage directory.
		wb.Explorer("copy.png", true);
		File Copy = new File(Environment.getExternalStorageDirectory(), "copy.png");
		assertArrayEquals(Files.readAllBytes(new File("stubs/wb_picture.png").toPath()), Files.readAllBytes(Copy.toPath()));

		// with a mark: the slide as drawn
		wb.Tool(R.id.draw, 0);
		wb.Tool(R.id.shape, R.id.line);
		// DrawMark waits until the meeting relays the line back, so the slide has a mark before
		// the second save.
		wb.DrawMark(10, 10, 50, 40);
		assertTrue(wb.Menu(R.id.save_slide));
		wb.Explorer("marked.png", true);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "marked.png").length() > 0);

		// deleted, after a yes: gone from the list
		assertTrue(wb.Menu(R.id.delete_slide));
		// Without this click the slide stays; the delete only goes through after the yes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The list started with two slides, so a size of 1 shows that exactly the picture went.
		assertTrue(WhiteBoardRun.Until(() -> com.elvovel.joinnet.JoinNet.m_WhiteBoard.m_SlideTitle.m_SlideInfoList.size() == 1));
		assertEquals(Arrays.asList("wb_notes.txt"), wb.Titles());
	}
}
