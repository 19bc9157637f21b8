/*
 * Joins stubs/owner.jnj as owner and checks that every participant is listed with Olivia starred,
 * that the chat input takes text, and that the meeting time shows in the duration format.
 */
package com.elvovel.joinnet;

import android.view.View;
import android.widget.TextView;

import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JoinAsOwnerTest
{
	@Test
	public void OwnerSeesEveryParticipantTheTokenChatAndTime() throws Exception
	{
		JoinNet a = MeetingRun.Launch("stubs/owner.jnj").get();
		MeetingRun.Until(() -> MeetingRun.UserNames(a).contains("Dan Diaz"), 30);
		TextView Time = a.findViewById(R.id.MeetingTime);
		// These waits are not asserted; the assertions below fail if the list or the time never
		// came.
		MeetingRun.Until(() -> Time.getVisibility() == View.VISIBLE, 30);
		List<String> Names = MeetingRun.UserNames(a);
		assertTrue(Names.toString(), Names.contains("*Olivia Owner"));
		assertTrue(Names.toString(), Names.contains("Bob Baker") && Names.contains("Carol Chen") && Names.contains("Dan Diaz"));
		View Input = a.findViewById(R.id.TextChatInput);
		assertTrue(Input.isEnabled() && Input.isFocusable());
		assertEquals(View.VISIBLE, Time.getVisibility());
		String strFormat = a.getString(R.string.IDS_DURATION_STRING);
		// %1$d becomes one or more digits and %2$02d exactly two, so a format "%1$d:%2$02d" would
		// become \d+:\d\d.
		assertTrue(Time.getText().toString(), Time.getText().toString().matches(strFormat.replace("%1$d", "\\d+").replace("%2$02d", "\\d\\d")));
	}
}
