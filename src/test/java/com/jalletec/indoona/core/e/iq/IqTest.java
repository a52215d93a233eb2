/*
 * Checks two custom IQs. UnreadStatusIq is built for one jid, written out and reparsed through its
 * provider. Hand-written pushes then show that the last item's jid wins and that an empty query
 * leaves it null. PushRegisterIq is checked against the exact child XML it produces, including
 * escaping of the token and the order of its flags.
 */
package com.jalletec.indoona.core.e.iq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@RunWith(RobolectricTestRunner.class)
public class IqTest {

	private static IQ parse(String xml) throws Exception {
		// Registered inside parse so the provider is in place before any parse, whatever order the
		// tests run in.
		ProviderManager.getInstance().addIQProvider("query", "urn:xmpp:unread_status", new UnreadStatusIq.UnreadStatusProvider());
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new StringReader(xml));
		parser.nextTag();
		return PacketParserUtils.parseIQ(parser);
	}

	@Test
	public void unreadStatusIsSetForOneJidAndReadBackFromAPush() throws Exception {
		// The jid contains &, so the round trip also checks escaping in the written attribute.
		UnreadStatusIq iq = UnreadStatusIq.create("a&b@example.org");
		assertEquals(IQ.Type.SET, iq.getType());

		IQ back = parse(iq.toXML());
		assertTrue(back instanceof UnreadStatusIq);
		assertEquals(IQ.Type.SET, back.getType());
		assertEquals("a&b@example.org", ((UnreadStatusIq) back).getJid());

		// the last item wins; none leaves the jid null
		back = parse("<iq type=\"set\" id=\"1\"><query xmlns=\"urn:xmpp:unread_status\"><item jid=\"x@example.org\"/>"
				+ "<item jid=\"y@example.org\"/></query></iq>");
		assertEquals("y@example.org", ((UnreadStatusIq) back).getJid());
		back = parse("<iq type=\"set\" id=\"2\"><query xmlns=\"urn:xmpp:unread_status\"/></iq>");
		assertNull(((UnreadStatusIq) back).getJid());
	}

	@Test
	public void pushRegistrationCarriesTokenUserAndFlags() {
		PushRegisterIq iq = new PushRegisterIq("tok<1>", "u1", "39333");
		iq.setPushEnabled(true);
		// As the expected XML below shows, the three arguments become alert, sound and badge in
		// that order: false, true, false.
		iq.setPushFlags(false, true, false);

		assertEquals(IQ.Type.SET, iq.getType());
		// The token's < and > are written escaped, and the push element lists enabled before the
		// three flags.
		assertEquals("<query xmlns=\"urn:xmpp:push_register\"><token type=\"gcm\">tok&lt;1&gt;</token><user>u1</user>"
				+ "<msisdn>39333</msisdn><push enabled=\"true\" alert=\"false\" sound=\"true\" badge=\"false\"/></query>",
				iq.getChildElementXML());
	}
}
