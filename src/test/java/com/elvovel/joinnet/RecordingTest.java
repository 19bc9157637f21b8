/*
 * Checks that the chair can start, pause and resume recording from the options menu. Each
 * selection of the recording item goes to the kernel, and the item's icon changes only once the
 * kernel's notification comes back. Kernel status 1 goes with the checked icon, and status 2 with
 * the unchecked one after a pause.
 */
package com.elvovel.joinnet;

import android.view.Menu;
import android.view.MenuItem;

import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest
{
	static int Icon(MenuItem mi)
	{
		// Reads which drawable resource the icon was created from, through Robolectric's shadow,
		// so icons compare as resource ids.
		return shadowOf(mi.getIcon()).getCreatedFromResId();
	}

	@Test
	public void OwnerPausesAndResumesTheRecording() throws Exception
	{
		JoinNet a = MeetingRun.Launch("stubs/chair.jnj").get();
		assertTrue(MeetingRun.Until(() -> MeetingRun.UserNames(a).contains("Dan Diaz"), 5));
		Menu menu = MeetingRun.OptionsMenu(a);
		MenuItem Rec = menu.findItem(R.id.recording);
		assertTrue(Rec.isVisible() && Rec.isEnabled());
		// Before any selection the item shows the unchecked box.
		assertEquals(android.R.drawable.checkbox_off_background, Icon(Rec));
		a.onOptionsItemSelected(Rec);
		assertTrue(MeetingRun.Until(() -> Icon(Rec) == android.R.drawable.checkbox_on_background, 3));
		assertEquals(1, jnkernel.jn_info_GetRecordingStatus());
		// Pause: status 2; the item follows the kernel's notification.
		a.onOptionsItemSelected(Rec);
		assertTrue(MeetingRun.Until(() -> Icon(Rec) == android.R.drawable.checkbox_off_background, 3));
		// The icon alone cannot tell a pause from the state before recording; status 2 does.
		assertEquals(2, jnkernel.jn_info_GetRecordingStatus());
		a.onOptionsItemSelected(Rec);
		assertTrue(MeetingRun.Until(() -> Icon(Rec) == android.R.drawable.checkbox_on_background, 3));
		// A third selection resumes, and the status is back to 1.
		assertEquals(1, jnkernel.jn_info_GetRecordingStatus());
	}
}
