/*
 * Sets the user's picture through the MyPicture screen and checks where it ends up. Open copies a
 * PNG into external storage and picks it with Browse. Browse plays the file explorer round trip by
 * hand: MyPicture asks for a result, the explorer is built from that intent, a row is tapped and
 * its result is handed back. Apply shows and stores the picture, and a meeting started afterwards
 * receives it. Remove clears the view, the profile entry and the stored file.
 */
package com.elvovel.joinnet;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovel.joinnet.JNUI.JNFileExplorer;
import com.elvovel.joinnet.JNUI.JNPreference;
import com.elvovel.joinnet.MyPicture.MyPicture;
import com.elvovel.joinnet.stubs.Meeting;
import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyPictureTest
{
	/** Browse: the picker opens, the user taps the file, its path comes back. */
	static void Browse(MyPicture a, String strName)
	{
		a.findViewById(R.id.Browse).performClick();
		// Robolectric records the request instead of starting the explorer, so the explorer is
		// built here from the very intent MyPicture sent.
		ShadowActivity.IntentForResult Asked = shadowOf(a).getNextStartedActivityForResult();
		JNFileExplorer Explorer = Robolectric.buildActivity(JNFileExplorer.class, Asked.intent).setup().get();
		FileExplorerTest.Row(Explorer, strName).performClick();
		// Hands back the explorer's result code and intent, as the system would once it finished.
		shadowOf(a).receiveResult(Asked.intent, shadowOf(Explorer).getResultCode(), shadowOf(Explorer).getResultIntent());
	}

	static MyPicture Open() throws Exception
	{
		// Placed at the root of external storage, where the tap on "me.png" finds it.
		File Source = new File(Environment.getExternalStorageDirectory(), "me.png");
		Source.getParentFile().mkdirs();
		Files.copy(new File("src/test/resources/media/camera.png").toPath(), Source.toPath());
		MyPicture a = Robolectric.buildActivity(MyPicture.class).setup().get();
		Browse(a, "me.png");
		return a;
	}

	@Test
	public void TheAppliedPictureShowsAndTheMeetingSendsIt() throws Exception
	{
		MyPicture a = Open();
		a.findViewById(R.id.Apply).performClick();
		ImageView Image = a.findViewById(R.id.ImageView);
		// After Apply the shown bitmap is 80 pixels wide.
		assertEquals(80, ((BitmapDrawable) Image.getDrawable()).getBitmap().getWidth());
		assertTrue(((TextView) a.findViewById(R.id.FileName)).getText().toString().endsWith("/me.png"));
		// Apply also writes a file named Picture in the app's data directory.
		assertTrue(new File(a.getApplicationInfo().dataDir, "Picture").length() > 0);
		// The meeting starts after Apply, so it can read the stored picture.
		MeetingRun.Launch("stubs/owner.jnj");
		MeetingRun.Run(3);
		assertEquals(2, Meeting.Get().m_iPictureType); // a PNG goes as JPEG
		assertTrue(Meeting.Get().m_strPicture.length() > 0);
	}

	@Test
	public void RemoveClearsThePicture() throws Exception
	{
		MyPicture a = Open();
		a.findViewById(R.id.Apply).performClick();
		a.findViewById(R.id.Remove).performClick();
		// The view keeps a BitmapDrawable, but with no bitmap in it.
		assertNull(((BitmapDrawable) ((ImageView) a.findViewById(R.id.ImageView)).getDrawable()).getBitmap());
		// The "User_Picture" profile entry is emptied and the stored file is deleted.
		assertEquals("", JNPreference.GetProfileString("User_Picture", ""));
		assertFalse(new File(a.getApplicationInfo().dataDir, "Picture").exists());
	}
}
