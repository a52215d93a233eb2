/*
 * Checks the notification text PushTextBuilder picks from a push type, a group flag, a sender name
 * and a message text. Text pushes pass their text through, and media and call types map to fixed
 * phrases, where the sender's name appears in the group cases shown. An unknown or null type gives
 * an empty string.
 */
package com.jalletec.indoona.core.gcm;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTextBuilderTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Sender Ann and the text are fixed, so each case differs only by type and group flag.
	 */
	private String text(String type, boolean group) {
		return new PushTextBuilder(context, type, group, "Ann", "see you at 8").getText();
	}

	@Test
	public void thePushTextFollowsTheKindAndNamesTheSenderOnlyInGroups() {
		assertEquals("see you at 8", text("m_text", false));
		// Compared with the app's string resource itself rather than a literal.
		assertEquals(context.getString(com.jalletec.indoona.R.string.m_msg), text("m_msg", true));
		assertEquals("Ann sent a photo", text("m_pic", true));
		assertEquals("Photo", text("m_pic", false));
		assertEquals("Sticker", text("m_stk", false));
		assertEquals("Ann started a group call", text("cf_bgn", true));
		assertEquals("Missed call", text("misscall", false));
		// Unknown and null types both give the empty string.
		assertEquals("", text("m_unknown", false));
		assertEquals("", text(null, true));
	}
}
