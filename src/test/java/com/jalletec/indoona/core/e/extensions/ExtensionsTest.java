/*
 * Round-trips custom message extensions through Smack. Each test either builds a Message, writes
 * it with toXML and reparses it, or parses hand-written XML. registerProviders runs once per
 * class, and parse depends on it, since elements are only turned into these extension types
 * through a registered provider. The tests pin the escaping of special characters and which
 * elements are left out of the parsed message: no URL, no receipt id, empty time, bad or missing
 * delay stamp, unknown conference action. They also pin how delay stamps with fractions and
 * offsets map to epoch millis, and that unknown payment children are skipped both ways.
 */
package com.jalletec.indoona.core.e.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Extensions written into a message stanza and read back through the providers registered as the
 * XMPP manager registers them.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionsTest {

	/**
	 * Runs once before all tests on the process-wide ProviderManager singleton; four providers
	 * share the element name x and are told apart only by namespace.
	 */
	@BeforeClass
	public static void registerProviders() {
		ProviderManager pm = ProviderManager.getInstance();
		pm.addExtensionProvider("time", "urn:xmpp:custom_time", new CustomTime.CustomTimeProvider());
		pm.addExtensionProvider("delay", "urn:xmpp:delay", new DelayExtension.DelayProvider());
		pm.addExtensionProvider("x", "urn:xmpp:echo", new EchoExtension.EchoProvider());
		pm.addExtensionProvider("received", "urn:xmpp:custom_receipts", new ReceiptExtension.ReceiptProvider());
		pm.addExtensionProvider("x", "indoona:x:oob", new OobExtension.OobProvider());
		pm.addExtensionProvider("x", "urn:xmpp:conf_call_event", new ConferenceExtensions.ConferenceCallProvider());
		pm.addExtensionProvider("x", "urn:xmpp:custom_payment", new PaymentExtension.PaymentProvider());
	}

	/**
	 * nextTag moves the parser onto the message start tag, where parseMessage begins reading;
	 * unlike MessageExtensionsTest, namespace awareness is not switched on here.
	 */
	private static Message parse(String xml) throws Exception {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new StringReader(xml));
		parser.nextTag();
		return (Message) PacketParserUtils.parseMessage(parser);
	}

	/** The message written out with toXML and parsed back. */
	private static Message roundTrip(Message message) throws Exception {
		return parse(message.toXML());
	}

	@Test
	public void mediaReceiptAndEchoSurviveTheWayOutAndBack() throws Exception {
		Message message = new Message();
		// The body and the URL carry < and &, so the round trip also checks that toXML escapes
		// them and parsing restores them.
		message.setBody("a<b");
		message.addExtension(new OobExtension("picture", "f&1"));
		message.addExtension(new ReceiptExtension("m1", 1500L));
		message.addExtension(new EchoExtension("peer@example.org"));

		Message back = roundTrip(message);

		// Lookup goes by element name and namespace; with four extensions named x, the namespace
		// is what selects OobExtension.
		OobExtension oob = (OobExtension) back.getExtension("x", "indoona:x:oob");
		assertEquals("picture", oob.getName());
		assertEquals("f&1", oob.getUrl());
		assertEquals("m1", ((ReceiptExtension) back.getExtension("received", "urn:xmpp:custom_receipts")).getReceiptId());
		assertEquals("peer@example.org", ((EchoExtension) back.getExtension("x", "urn:xmpp:echo")).getTarget());
		// the extensions' readers leave the parser where the body and the rest are still read
		assertEquals("a<b", back.getBody());
		// Exactly the three extensions added come back, none lost or duplicated by the round trip.
		assertEquals(3, back.getExtensions().size());
	}

	@Test
	public void mediaWithoutUrlReceiptsWithoutIdAndEmptyTimesAreDropped() throws Exception {
		// The media element has no URL, the receipt has no id and a non-numeric time, and the time
		// element is empty; each must be dropped while the body after them is still read.
		Message back = parse("<message><x xmlns=\"indoona:x:oob\"><name>picture</name></x>"
				+ "<received xmlns=\"urn:xmpp:custom_receipts\" time=\"x\"/><time xmlns=\"urn:xmpp:custom_time\"/>"
				+ "<body>hi</body></message>");
		assertNull(back.getExtension("x", "indoona:x:oob"));
		assertNull(back.getExtension("received", "urn:xmpp:custom_receipts"));
		assertNull(back.getExtension("time", "urn:xmpp:custom_time"));
		assertEquals("hi", back.getBody());
	}

	@Test
	public void delayStampsAreReadInUtcWithOrWithoutMillisAndOffsets() throws Exception {
		Message back = parse("<message><delay xmlns=\"urn:xmpp:delay\" stamp=\"2015-03-01T10:20:30.500Z\"/></message>");
		// The trailing Z reads the stamp as UTC, and the .500 fraction adds 500 ms to the epoch
		// value.
		assertEquals(1425205230500L, ((DelayExtension) back.getExtension("delay", "urn:xmpp:delay")).getTimestamp());

		back = parse("<message><delay xmlns=\"urn:xmpp:delay\" stamp=\"2015-03-01T12:20:30+02:00\"/></message>");
		// The same clock time written with a +02:00 offset and no fraction: 12:20:30 at +02:00 is
		// 10:20:30 UTC, so the result is the previous value minus 500.
		assertEquals(1425205230000L, ((DelayExtension) back.getExtension("delay", "urn:xmpp:delay")).getTimestamp());

		Message message = new Message();
		message.addExtension(new DelayExtension(1425205230500L));
		// Writing then reading keeps the 500 ms part, so the written stamp must carry the
		// fraction.
		assertEquals(1425205230500L, ((DelayExtension) roundTrip(message).getExtension("delay", "urn:xmpp:delay")).getTimestamp());

		// A stamp that is not a date and a delay with no stamp at all both yield no extension,
		// leaving the list empty.
		back = parse("<message><delay xmlns=\"urn:xmpp:delay\" stamp=\"yesterday\"/><delay xmlns=\"urn:xmpp:delay\"/></message>");
		assertTrue(back.getExtensions().isEmpty());
	}

	@Test
	public void conferenceEventsAreToldApartByTheirAction() throws Exception {
		// Action begin gives a ConferenceStateExtension, and its jid attribute is read back as the
		// conference id.
		Message back = parse("<message><x xmlns=\"urn:xmpp:conf_call_event\" action=\"begin\" jid=\"u1@example.org\"/></message>");
		ConferenceExtensions state = (ConferenceExtensions) back.getExtension("x", "urn:xmpp:conf_call_event");
		assertTrue(state instanceof ConferenceExtensions.ConferenceStateExtension);
		assertEquals("begin", state.getAction());
		assertEquals("u1@example.org", state.getConferenceId());

		Message message = new Message();
		message.addExtension(new ConferenceExtensions.ConferenceMembershipExtension("leave", "u2@example.org"));
		// A membership extension built in code must come back as the same subclass, so the
		// provider must map action leave to membership.
		ConferenceExtensions membership = (ConferenceExtensions) roundTrip(message).getExtension("x", "urn:xmpp:conf_call_event");
		assertTrue(membership instanceof ConferenceExtensions.ConferenceMembershipExtension);
		assertEquals("leave", membership.getAction());
		assertEquals("u2@example.org", membership.getConferenceId());

		// An action the provider does not know gives no extension.
		assertNull(parse("<message><x xmlns=\"urn:xmpp:conf_call_event\" action=\"ring\"/></message>")
				.getExtension("x", "urn:xmpp:conf_call_event"));
	}

	@Test
	public void paymentFieldsAreReadAndWrittenBackUnknownOnesSkipped() throws Exception {
		// The payer name carries an escaped &amp; and the unknown note element sits between known
		// ones; the provider must skip it and still read the later result.
		Message back = parse("<message><x xmlns=\"urn:xmpp:custom_payment\" type=\"payment\">"
				+ "<recipient>a@example.org</recipient><recipient_name>Anna</recipient_name>"
				+ "<payer>b@example.org</payer><payer_name>B &amp; C</payer_name><amount>1050</amount>"
				+ "<currency>EUR</currency><note>ignored</note><result>ok</result></x></message>");
		// The parsed message is written and read again, so every check below holds after both
		// directions.
		back = roundTrip(back);
		PaymentExtension payment = (PaymentExtension) back.getExtension("x", "urn:xmpp:custom_payment");
		assertEquals("payment", payment.getType());
		assertEquals("a@example.org", payment.getRecipient());
		assertEquals("Anna", payment.getRecipientName());
		assertEquals("b@example.org", payment.getPayer());
		assertEquals("B & C", payment.getPayerName());
		assertEquals("1050", payment.getAmount());
		assertEquals("EUR", payment.getCurrency());
		// note is skipped rather than taken as the description, which stays null.
		assertNull(payment.getDescription());
		assertEquals("ok", payment.getResult());
		// Skipped children are not written back out either.
		assertTrue(!payment.toXML().contains("note"));
	}
}
