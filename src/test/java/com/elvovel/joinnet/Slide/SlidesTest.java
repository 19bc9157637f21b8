/*
 * Picks a slide from the list, then steps through slides with the next and previous buttons,
 * checking after each flip what the board shows and which slide the meeting reports as active. The
 * first pick downloads the picture and drives the download bar, whose maximum must equal the
 * file's size. Next is disabled on the last slide. Going back to the picture needs only a short
 * wait because it was already downloaded.
 */
package com.elvovel.joinnet.Slide;

import android.widget.ProgressBar;

import com.elvovel.joinnet.stubs.MeetingSlides;
import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SlidesTest
{
	@Test
	public void ChosenSlideDownloadsShowsAndFlipsEveryone() throws Exception
	{
		WhiteBoardRun wb = new WhiteBoardRun("stubs/whiteboard.jnj");

		// from the slide list: Bob's picture comes down, shows, and is everyone's slide now
		wb.Choose("wb_picture.png");
		ProgressBar Down = wb.m_JoinNet.findViewById(R.id.DownProgressBar);
		assertTrue(WhiteBoardRun.Until(() -> WBView.m_pImage != null));
		assertEquals(new File("stubs/wb_picture.png").length(), Down.getMax());
		assertEquals("wb_picture.png", WhiteBoardRun.ShownTitle());
		assertEquals(64, WBView.m_pImage.getWidth());
		// IsActive(0) confirms the flip reached the meeting as well as this board.
		assertTrue(MeetingSlides.Get().IsActive(0));

		// next: the text slide
		wb.m_JoinNet.findViewById(R.id.NextSlide).performClick();
		assertTrue(WhiteBoardRun.Until(() -> WBView.m_pFileText != null));
		assertEquals("wb_notes.txt", WhiteBoardRun.ShownTitle());
		assertTrue(MeetingSlides.Get().IsActive(1));
		// The text slide is the last of two, so there is no next slide to go to.
		assertTrue(!wb.m_JoinNet.findViewById(R.id.NextSlide).isEnabled());

		// previous: the picture again, already here
		wb.m_JoinNet.findViewById(R.id.PrevSlide).performClick();
		WhiteBoardRun.Run(0.1);
		assertEquals("wb_picture.png", WhiteBoardRun.ShownTitle());
		assertTrue(WBView.m_pImage != null);
		assertTrue(MeetingSlides.Get().IsActive(0));
	}
}
