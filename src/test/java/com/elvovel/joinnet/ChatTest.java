/*
 * Types into the chat input of a meeting from stubs/owner.jnj and reads the message view back. It
 * checks how a sent line is shown, that an empty line sends nothing, the input's length limit, and
 * how a line to a user picked in the UserList spinner is marked.
 */
package com.elvovel.joinnet;

import android.text.InputFilter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatTest
{
	/**
	 * owner.jnj: a line goes to everyone and comes back once, as the server echoes it; an empty line
	 * sends nothing; a line to Bob picked in UserList shows marked as private to him.
	 */
	@Test
	public void PublicAndPrivateLinesShowOnceWithMyName() throws Exception
	{
		JoinNet a = MeetingRun.Launch("stubs/owner.jnj").get();
		assertTrue(MeetingRun.Until(() -> MeetingRun.UserNames(a).contains("Dan Diaz"), 30));
		EditText Input = a.findViewById(R.id.TextChatInput);
		TextView Messages = a.findViewById(R.id.TextChatMessages);
		MeetingRun.Enter(Input, "Hello all");
		// The line shows only once it comes back from the meeting, so the test waits for it; the
		// input must be cleared by then.
		assertTrue(MeetingRun.Until(() -> Messages.getText().length() > 0, 15));
		assertEquals("Olivia Owner>Hello all", Messages.getText().toString());
		assertEquals("", Input.getText().toString());
		MeetingRun.Enter(Input, "");
		// Half a second for any send to come back, and the view must be unchanged.
		MeetingRun.Run(0.5);
		assertEquals("Olivia Owner>Hello all", Messages.getText().toString());

		// 2047 less my name (12 bytes) and the longest other (Carol Chen, 10), plus 5, at 3 bytes a character
		InputFilter.LengthFilter Limit = (InputFilter.LengthFilter) Input.getFilters()[0];
		// The length filter must be the input's first filter, or the cast fails. Worked: 2047 - 12
		// - 10 + 5 = 2030, and 2030 / 3 = 676 characters, since integer division drops the
		// remainder.
		assertEquals((2047 - 12 - 10 + 5) / 3, Limit.getMax());

		Spinner Users = a.findViewById(R.id.UserList);
		// Selecting Bob in the spinner makes the next line private to him.
		for (int i = 0; i < Users.getCount(); i++)
			if (Users.getItemAtPosition(i).toString().equals("Bob Baker"))
				Users.setSelection(i);
		MeetingRun.Enter(Input, "just you");
		assertTrue(MeetingRun.Until(() -> Messages.getText().toString().contains("just you"), 15));
		// The private marker names the picked user followed by " Only", after my own name.
		assertEquals("Olivia Owner>Hello all\r\nOlivia Owner>[To:Bob Baker Only]just you", Messages.getText().toString());
	}
}
