package com.elvovel.joinnet.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stands in for the camera taking a picture (with MediaDevices, which feeds its preview): as a
 * camera does, takePicture stops the preview and, later on the main looper, hands the JPEG
 * callback the picture of -Dimage at the picture size of the camera's parameters.
 */
@Implements(Camera.class)
public class ShadowMediaCamera extends ShadowCamera
{
	@RealObject Camera m_Camera;

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback Shutter, Camera.PictureCallback Raw, Camera.PictureCallback Jpeg)
	{
		// No check that the preview is running: on a device, takePicture without an active preview
		// throws a RuntimeException.
		m_Camera.stopPreview();
		Camera.Size Size = m_Camera.getParameters().getPictureSize();
		new Handler(Looper.getMainLooper()).post(() -> {
			try {
				BufferedImage Picture = new BufferedImage(Size.width, Size.height, BufferedImage.TYPE_INT_RGB);
				Picture.createGraphics().drawImage(MediaDevices.g_Image, 0, 0, Size.width, Size.height, null);
				ByteArrayOutputStream Out = new ByteArrayOutputStream();
				ImageIO.write(Picture, "jpeg", Out);
				if(Shutter != null)
					Shutter.onShutter();
				if(Raw != null)
					Raw.onPictureTaken(null, m_Camera);
				if(Jpeg != null)
					Jpeg.onPictureTaken(Out.toByteArray(), m_Camera);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		});
	}
}
