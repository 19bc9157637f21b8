/*
 * Switches the camera on the media meeting, takes a snapshot with the shutter, accepts it in the
 * preview dialog, and checks it reaches the meeting as its first slide. Facing reads a camera's
 * facing from the platform's camera info; the switch must change the facing of the last opened
 * camera. The uploaded file is read back from the path the meeting slides report: it must start
 * like a JPEG and decode to the width of the bitmap shown in the preview.
 */
package com.elvovel.joinnet;

import com.elvovel.joinnet.stubs.Start;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;

import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;


import javax.imageio.ImageIO;

import com.elvovel.joinnet.stubs.MeetingSlides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SnapshotTest
{
	static int Facing(int iCameraId)
	{
		Camera.CameraInfo Info = new Camera.CameraInfo();
		Camera.getCameraInfo(iCameraId, Info);
		return Info.facing;
	}

	@Test
	public void SwitchCameraThenShutterUploadsThePictureAsASlide() throws Exception
	{
		JoinNet a = MediaRun.Launch("stubs/media.jnj");
		View Root = a.getWindow().getDecorView();
		// The snapshot button must be both present and enabled before it is clicked, which can
		// take up to 20 s.
		assertTrue(MeetingRun.Until(() -> Start.Shown(Root, R.id.Snapshot) != null && Start.Shown(Root, R.id.Snapshot).isEnabled(), 20));
		int iBefore = ShadowCamera.getLastOpenedCameraId();
		Start.Shown(Root, R.id.SwitchCamera).performClick();
		assertNotEquals(Facing(iBefore), Facing(ShadowCamera.getLastOpenedCameraId()));

		Start.Shown(Root, R.id.Snapshot).performClick();
		assertTrue(MeetingRun.Until(() -> Start.Shown(Root, R.id.Shutter) != null, 20));
		Start.Shown(Root, R.id.Shutter).performClick();
		// The preview is recognised as the latest dialog that holds the slide image view.
		assertTrue(MeetingRun.Until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.SlideImageView) != null, 20));
		Dialog Preview = ShadowDialog.getLatestDialog();
		BitmapDrawable Shown = (BitmapDrawable) ((ImageView) Preview.findViewById(R.id.SlideImageView)).getDrawable();
		assertNotNull(Shown);
		Preview.findViewById(R.id.ok).performClick();
		MeetingSlides Slides = MeetingSlides.Get();
		String[] Path = new String[1];
		// Waits until Path for slide 0 answers 0, which fills Path[0]; slide 1 answers 1.
		assertTrue(MeetingRun.Until(() -> Slides.Path(0, Path) == 0, 20));
		assertEquals(1, Slides.Path(1, new String[1]));
		byte[] Jpeg = java.nio.file.Files.readAllBytes(new java.io.File(Path[0]).toPath());
		// The first two bytes must be 0xFF 0xD8, the start of a JPEG; the path is the failure
		// message.
		assertTrue(Path[0], (Jpeg[0] & 0xFF) == 0xFF && (Jpeg[1] & 0xFF) == 0xD8);
		// ImageIO decodes the file outside Android, so the width is checked independently of the
		// preview bitmap.
		assertEquals(Shown.getBitmap().getWidth(), ImageIO.read(new java.io.File(Path[0])).getWidth());
	}
}
