/*
 * Installs the picture and WAV as device input before launching, so the meeting has them from its
 * start.
 */
package com.elvovel.joinnet;

import com.elvovel.joinnet.stubs.MediaDevices;

/**
 * Launches JoinNet with a media meeting file of stubs/ and the camera and microphone fed as the
 * start feeds them (-Dimage, -Dwav).
 */
class MediaRun
{
	static JoinNet Launch(String strFile) throws Exception
	{
		MediaDevices.Install("src/test/resources/media/camera.png", "src/test/resources/media/mic.wav");
		// Only the activity is returned, not its controller.
		return MeetingRun.Launch(strFile).get();
	}
}
