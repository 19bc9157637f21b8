/*
 * Checks that a meeting file naming a skin first downloads it with a progress dialog, and that an
 * unsigned skin is then neither kept nor used. Served sends a zip holding only a logo and stops
 * after half of it. The dialog is checked at that point, before the meeting starts, and the
 * meeting joins once m_Rest is counted down.
 */
package com.elvovel.joinnet;

import android.app.Dialog;
import android.widget.ProgressBar;

import com.elvovel.joinnet.JNUI.Skin2;
import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SkinDownloadTest
{
	@Test
	public void TheSkinDownloadShowsProgressThenTheMeetingStartsWithoutAnUnsignedSkin() throws Exception
	{
		// A skin signed by no one: its res/ has a logo.
		ByteArrayOutputStream Apk = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(Apk)) {
			zip.putNextEntry(new ZipEntry("res/drawable/logo.png"));
			// The app's own logo becomes the zip's only entry, with no signature added.
			zip.write(Files.readAllBytes(Paths.get("src/main/res/drawable/logo.png")));
		}
		Served Web = new Served("/skins/blue.apk", Apk.toByteArray());
		File Jnj = File.createTempFile("skin", ".jnj");
		// The copy of stubs/owner.jnj gains a Skin2 line right after its [general] header,
		// pointing at the server's /skins/blue.
		Files.write(Jnj.toPath(), (new String(Files.readAllBytes(Paths.get("stubs/owner.jnj"))).replace("[general]", "[general]\nSkin2 = " + Web.Url("/skins/blue"))).getBytes());
		JoinNet a = MeetingRun.Launch(Jnj.getPath()).get();
		// Waits until a dialog exists and shows some progress; Served then holds back the second
		// half, so progress stays put for the asserts below.
		MeetingRun.Until(() -> ShadowDialog.getLatestDialog() != null && ((ProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.ProgressBar)).getProgress() > 0, 30);
		Dialog Download = ShadowDialog.getLatestDialog();
		ProgressBar pb = (ProgressBar) Download.findViewById(R.id.ProgressBar);
		assertTrue(Download.isShowing());
		assertEquals(Apk.size(), pb.getMax());
		// Served splits at length / 2, so progress must be exactly that many bytes, with the
		// maximum at the full zip size.
		assertEquals(Apk.size() / 2, pb.getProgress());
		// No user is listed yet, so the meeting has not started during the download.
		assertTrue(MeetingRun.UserNames(a).isEmpty());
		Web.m_Rest.countDown();
		MeetingRun.Until(() -> MeetingRun.UserNames(a).contains("*Olivia Owner"), 30);
		assertFalse(Download.isShowing());
		assertTrue(MeetingRun.UserNames(a).contains("*Olivia Owner"));
		// No blue.apk is left in the app's files, and Skin2 finds no drawable/logo, so the
		// unsigned skin was dropped.
		assertFalse(a.getFileStreamPath("blue.apk").exists());
		assertNull(Skin2.LoadDrawable("drawable/logo"));
	}
}
