/*
 * Launches a copy of stubs/owner.jnj edited so that Carol and Dan ask to talk and Eve asks to join
 * later. Questions are then handled through the allow_question button and the rows' menus.
 */
package com.elvovel.joinnet;

import android.view.View;

import com.zenvirel.joinnet.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HandleQuestionsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * I hold the token with auto allow off, and Carol and Dan ask to talk: their rows show the
	 * question and allow_question blinks. allow_question lists them and allows Carol; Dan's row
	 * menu skips him; Carol's row menu ends her question. With auto_allow_visitor on, Eve's join
	 * request is accepted without asking.
	 */
	@Test
	public void QueuedQuestionsAreAllowedSkippedAndEnded() throws Exception
	{
		// they ask, and Eve asks to join, a while after I am in: the menu items are set by then
		JoinNet a = MeetingRun.Launch(MeetingRun.Variant(tmp.getRoot(), "stubs/owner.jnj", "ask = 2 ", "ask = 2, 3 ",
				"ask_after = 3", "ask_after = 6", "join_after = 4", "join_after = 7")).get();
		// Each selection flips its option, so questions stop being allowed automatically and
		// visitors start being admitted automatically.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.auto_allow_question));
		a.onOptionsItemSelected(new RoboMenuItem(R.id.auto_allow_visitor));
		// The test waits on id 3, and id 2 must then be pending as well, so both questions are
		// queued.
		assertTrue(MeetingRun.Until(() -> MeetingRun.Status(a, 3).equals("question_pending"), 30));
		assertEquals("question_pending", MeetingRun.Status(a, 2));
		View Allow = a.findViewById(R.id.allow_question);
		// A running animation on the button is its blinking.
		assertTrue(Allow.isShown() && Allow.isEnabled() && Allow.getAnimation() != null);

		Allow.performClick();
		// The button's popup lists the pending askers by name, Carol before Dan.
		assertEquals(List.of("Carol Chen", "Dan Diaz"), MeetingRun.MenuItems());
		MeetingRun.PickMenuItem("Carol Chen");
		assertTrue(MeetingRun.Until(() -> MeetingRun.Status(a, 2).equals("sender"), 15));

		MeetingRun.Row(a, "Dan Diaz");
		MeetingRun.PickMenuItem("Skip question");
		// Skipping clears Dan's status at once, with no wait. With no one left pending, the button
		// stops blinking and is disabled.
		assertEquals("", MeetingRun.Status(a, 3));
		assertTrue(Allow.getAnimation() == null && !Allow.isEnabled());

		MeetingRun.Row(a, "Carol Chen");
		MeetingRun.PickMenuItem("End question");
		assertTrue(MeetingRun.Until(() -> MeetingRun.Status(a, 2).isEmpty(), 15));
		// Ending her question also frees her broadcaster seat.
		assertFalse(MultipleQuestioners.IsSender(2));

		assertTrue(MeetingRun.Until(() -> MeetingRun.UserNames(a).contains("Eve Evans"), 15));
		// No join box is left for Eve, because she was let in automatically.
		assertTrue(MeetingRun.Alert("Eve Evans") == null);
	}
}
