/*
 * Drives the JNFileExplorer activity as a caller would, through an Intent and its extras, and as a
 * user would, by clicking its list rows. Storage creates empty files under external storage, Open
 * builds and starts the activity, and Row finds a row by its shown name. One test walks through
 * folders and returns the picked file along with the caller's data. The other saves in write mode
 * and must confirm before overwriting an existing file.
 */
package com.elvovel.joinnet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvovel.joinnet.JNUI.JNFileExplorer;
import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerTest
{
	/** The picker as a caller starts it, showing the storage folder. */
	static JNFileExplorer Open(Intent intent)
	{
		// The class is set here, so callers pass only the extras.
		intent.setClass(RuntimeEnvironment.getApplication(), JNFileExplorer.class);
		// setup runs the activity through create, start and resume, so its list is already filled
		// when this returns.
		return Robolectric.buildActivity(JNFileExplorer.class, intent).setup().get();
	}

	/** The row showing strName, as the user sees and taps it; null when not listed. */
	static View Row(JNFileExplorer a, String strName)
	{
		ListView List = a.getListView();
		// The shadow creates the list's child rows, which otherwise exist only after a real
		// layout; only those children are searched.
		shadowOf(List).populateItems();
		for (int i = 0; i < List.getChildCount(); i++)
			if (strName.equals(((TextView) List.getChildAt(i).findViewById(R.id.file_name)).getText().toString()))
				return List.getChildAt(i);
		return null;
	}

	static File Storage(String strPath) throws Exception
	{
		// Parent folders are made first. createNewFile leaves an existing file untouched.
		File f = new File(Environment.getExternalStorageDirectory(), strPath);
		f.getParentFile().mkdirs();
		f.createNewFile();
		return f;
	}

	@Test
	public void MovesThroughFoldersAndReturnsThePickedFile() throws Exception
	{
		File Picture = Storage("Photos/2024/me.jpg");
		Storage("Photos/2024/notes.txt");
		// Only jpg files are listed, and Caller 7 must come back in the result.
		JNFileExplorer a = Open(new Intent().putExtra("File Extention", new String[] {"jpg"}).putExtra("Caller", 7));
		// Folders show with a trailing '/', and "../" goes up one level.
		Row(a, "Photos/").performClick();
		Row(a, "2024/").performClick();
		assertEquals(Picture.getParent(), ((TextView) a.findViewById(R.id.folder_path)).getText().toString());
		// notes.txt is hidden by the extension list.
		assertNull(Row(a, "notes.txt"));
		Row(a, "../").performClick();
		Row(a, "2024/").performClick();
		// Picking a file finishes at once with RESULT_OK, the full path in "File Path", and the
		// input extras under "Input Bundle".
		Row(a, "me.jpg").performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent Result = shadowOf(a).getResultIntent();
		assertEquals(Picture.getPath(), Result.getStringExtra("File Path"));
		assertEquals(7, Result.getBundleExtra("Input Bundle").getInt("Caller"));
	}

	/** Saving a slide: the meeting runs, and its message box asks. */
	@Test
	public void WriteModeAsksBeforeOverwriting() throws Exception
	{
		File Slide = Storage("slide.jpg");
		MeetingRun.Launch("stubs/owner.jnj");
		// Write mode, with "new.jpg" as the starting name, shows the output name row.
		JNFileExplorer a = Open(new Intent().putExtra("Write", true).putExtra("File Path", "new.jpg"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.OutFileLayout).getVisibility());
		// Clicking an existing file in write mode copies its name into Filename instead of
		// returning.
		Row(a, "slide.jpg").performClick();
		assertEquals("slide.jpg", ((TextView) a.findViewById(R.id.Filename)).getText().toString());
		a.findViewById(R.id.Enter).performClick();
		// Idling the main looper lets the posted overwrite question show.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog Prompt = null; // the meeting may show boxes of its own
		// Of all the dialogs shown, the one whose message names slide.jpg is the overwrite
		// question; if several match, the last one wins.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("slide.jpg"))
				Prompt = (AlertDialog) d;
		assertTrue(Prompt.isShowing());
		// Until the question is answered, the explorer stays open.
		assertFalse(a.isFinishing());
		Prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		// Yes returns the full path of the existing file.
		assertEquals(Slide.getPath(), shadowOf(a).getResultIntent().getStringExtra("File Path"));
	}
}
