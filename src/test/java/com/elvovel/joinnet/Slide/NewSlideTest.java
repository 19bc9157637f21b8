/*
 * Adds three slides to the meeting and checks each appears in the slide list and is then shown: a
 * titled blank page, a picture and a text file, both picked in the file explorer. The blank page's
 * list title is the typed title followed by ".blank page". The picture's upload is checked through
 * the upload progress bar, whose maximum and final progress must equal the file's size. The text
 * file must come back as readable text, and the local copy in storage must still exist afterwards.
 */
package com.elvovel.joinnet.Slide;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvovel.joinnet.JoinNet;
import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NewSlideTest
{
	@Test
	public void BlankPageAndPictureAndTextFileGoUpAndShow() throws Exception
	{
		WhiteBoardRun wb = new WhiteBoardRun("stubs/whiteboard.jnj");
		// The meeting file starts with these two slides, in this order.
		assertEquals(Arrays.asList("wb_picture.png", "wb_notes.txt"), wb.Titles());

		// a blank page with a title
		assertTrue(wb.Menu(R.id.add_blank_slide));
		((TextView) WhiteBoardRun.DialogView(R.id.edit_blank_page_title)).setText("Agenda");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Fixed waits give the meeting time to take the slide and show it; the timings are tuned
		// to the meeting run, not awaited by condition.
		WhiteBoardRun.Run(0.8);
		assertEquals(Arrays.asList("wb_picture.png", "wb_notes.txt", "Agenda.blank page"), wb.Titles());
		assertEquals("Agenda.blank page", WhiteBoardRun.ShownTitle());

		// a picture picked in the file explorer: its upload shows progress, then it shows
		File Picture = WhiteBoardRun.Storage("stubs/wb_picture.png");
		assertTrue(wb.Menu(R.id.add_slide));
		wb.Explorer(Picture.getName(), false);
		// The confirmation dialog shows the full storage path of the picked file before anything
		// is sent.
		assertEquals(Picture.getPath(), ((TextView) WhiteBoardRun.DialogView(R.id.edit_slide_path)).getText().toString());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ProgressBar Up = wb.m_JoinNet.findViewById(R.id.UpProgressBar);
		WhiteBoardRun.Run(0.15);
		// After 0.15 s the upload has started and the bar's maximum is set to the byte count.
		assertEquals(Picture.length(), Up.getMax());
		WhiteBoardRun.Run(0.6);
		assertEquals(Picture.length(), Up.getProgress());
		assertEquals("wb_picture.png", WhiteBoardRun.ShownTitle());
		// The image is shown decoded at its 64-pixel width.
		assertEquals(64, WBView.m_pImage.getWidth());

		// a text file: sent compressed, shown as text
		File Text = WhiteBoardRun.Storage("stubs/wb_notes.txt");
		assertTrue(wb.Menu(R.id.add_slide));
		wb.Explorer(Text.getName(), false);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WhiteBoardRun.Run(0.8);
		// Five titles: the two initial slides, the blank page, the picture and the text.
		assertEquals(5, wb.Titles().size());
		assertEquals("wb_notes.txt", WhiteBoardRun.ShownTitle());
		// The text itself is the message if the assertion fails.
		assertTrue(WBView.m_pFileText, WBView.m_pFileText.startsWith("Agenda\n1. Welcome"));
		assertTrue(Text.exists());
	}
}
