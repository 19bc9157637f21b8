/*
 * Exercises two pieces of logic without a meeting. TextChat.NewChatText formats and filters
 * incoming lines into a laid-out message view. The static MultipleQuestioners tables keep
 * broadcasters in slots, each with its audio channel.
 */
package com.elvovel.joinnet;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatAndSeatRulesTest
{
	/** The private marker needs the first '>' to open it, and a ']' in the sender's name does not end it; empty and over-long messages are dropped. */
	@Test
	public void ChatLinesAreSplitAtTheFirstMarkAndLimited()
	{
		TextChat Chat = new TextChat();
		Chat.m_MessageView = new TextChatMessageView(RuntimeEnvironment.getApplication());
		// The view is sized to 400 by 300, measured and laid out before any line is added, as a
		// shown view would be.
		Chat.m_MessageView.setLayoutParams(new android.view.ViewGroup.LayoutParams(400, 300));
		Chat.m_MessageView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		Chat.m_MessageView.layout(0, 0, 400, 300);
		// Only these four lines survive, and " Only" is added inside a private marker only when
		// the marker follows the first '>'.
		Chat.NewChatText(1, 0, "Bob>[To:Olivia]hi", 65001);
		Chat.NewChatText(-1, 0, "Bob>[To:All]x", 65001);
		Chat.NewChatText(1, -1, "a>b>[To:c]d", 65001);
		Chat.NewChatText(1, 2, "e]f>[To:g]h", 65001);
		Chat.NewChatText(1, -1, "", 65001);
		// One character over MAX_LONG_TEXT_LEN, so this line must be dropped just like the empty
		// one.
		char[] Long = new char[TextChat.MAX_LONG_TEXT_LEN + 1];
		Arrays.fill(Long, 'x');
		Chat.NewChatText(1, -1, new String(Long), 65001);
		// Lines are joined with CRLF. "a>b>[To:c]d" stays as sent because its marker does not
		// follow the first '>'. The ']' inside "e]f" does not stop the marker being found.
		assertEquals("Bob>[To:Olivia Only]hi\r\nBob>[To:All]x\r\na>b>[To:c]d\r\ne]f>[To:g Only]h", Chat.m_MessageView.getText().toString());
	}

	/** Broadcasters are packed from slot 2: one leaving shifts the later ones down. */
	@Test
	public void BroadcastersStayPackedAsTheyComeAndGo()
	{
		MultipleQuestioners.NewSender(7, false, 3);
		MultipleQuestioners.NewSender(8, false, 4);
		MultipleQuestioners.NewSender(9, false, 5);
		MultipleQuestioners.NewSender(8, false, 6);
		// Three distinct senders fill slots 2, 3 and 4, and the count is one past the last filled
		// slot, 5. The repeated call for 8 changes its channel to 6 and adds no slot.
		assertEquals(5, MultipleQuestioners.GetCurNumSenders());
		// A third argument of -1 removes sender 7 from slot 2.
		MultipleQuestioners.NewSender(7, false, -1);
		// Slots 0 and 1 stay -1, 8 and 9 move down to 2 and 3, and slot 4 is freed.
		assertArrayEquals(new int[] {-1, -1, 8, 9, -1}, Arrays.copyOf(MultipleQuestioners.g_iSender, 5));
		// Each channel moves with its sender, so 8 keeps 6 and 9 keeps 5.
		assertArrayEquals(new int[] {6, 5}, Arrays.copyOfRange(MultipleQuestioners.g_iAudioChan, 2, 4));
		// With slot 4 now empty the count drops to 4.
		assertEquals(4, MultipleQuestioners.GetCurNumSenders());
		assertTrue(MultipleQuestioners.GetSenderID(2) == 8 && MultipleQuestioners.ID2AudioChannel(9) == 5);
	}
}
