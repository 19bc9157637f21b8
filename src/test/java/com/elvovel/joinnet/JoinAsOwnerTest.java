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
		MeetingRun.Run(5.6);
		List<String> Names = MeetingRun.UserNames(a);
		assertTrue(Names.toString(), Names.contains("*Olivia Owner"));
		assertTrue(Names.toString(), Names.contains("Bob Baker") && Names.contains("Carol Chen") && Names.contains("Dan Diaz"));
		View Input = a.findViewById(R.id.TextChatInput);
		assertTrue(Input.isEnabled() && Input.isFocusable());
		TextView Time = a.findViewById(R.id.MeetingTime);
		assertEquals(View.VISIBLE, Time.getVisibility());
		assertEquals(String.format(a.getString(R.string.IDS_DURATION_STRING), 0, 0), Time.getText().toString());
	}
}
