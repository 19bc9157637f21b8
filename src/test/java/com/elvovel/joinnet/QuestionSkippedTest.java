/*
 * Checks that a guest whose question is skipped by the holder sees the waiting dialog close and
 * the Talk toggle return to off. The meeting file is a variant written under the rule's temporary
 * folder, and every wait goes through MeetingRun.Until with a bound in seconds whose result is
 * asserted.
 */
package com.elvovel.joinnet;

import android.app.AlertDialog;
import android.widget.ToggleButton;

import com.zenvirel.joinnet.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QuestionSkippedTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The holder skips my question: the wait box closes and Talk goes off. */
	@Test
	public void SkippedQuestionClosesTheWaitBox() throws Exception
	{
		// Variant is given stubs/guest.jnj with "answer_question = allow" as the text to find and
		// "answer_question = skip" as its replacement, so the holder's answer to the question is a
		// skip.
		JoinNet a = MeetingRun.Launch(MeetingRun.Variant(tmp.getRoot(), "stubs/guest.jnj", "answer_question = allow", "answer_question = skip")).get();
		// Talk is pressed only once Gary Guest is listed, so the question goes to a meeting
		// already joined.
		assertTrue(MeetingRun.Until(() -> MeetingRun.UserNames(a).contains("Gary Guest"), 30));
		ToggleButton Talk = a.findViewById(R.id.Talk);
		Talk.performClick();
		AlertDialog Wait = MeetingRun.Alert();
		assertTrue(Wait.isShowing());
		// The box must first be shown and then close within 15 s.
		assertTrue(MeetingRun.Until(() -> !Wait.isShowing(), 15));
		// Both must be false: the toggle unchecked, and -1 not reported as a sender by
		// MultipleQuestioners.
		assertFalse(Talk.isChecked() || MultipleQuestioners.IsSender(-1));
		assertEquals("", MeetingRun.Status(a, 5));
	}
}
