package com.jalletec.indoona.core.e.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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

@RunWith(RobolectricTestRunner.class)
public class MessageExtensionsTest {

	@BeforeClass
	public static void registerProviders() {
		ProviderManager pm = ProviderManager.getInstance();
		pm.addExtensionProvider("time", "urn:xmpp:custom_time", new CustomTime.CustomTimeProvider());
		pm.addExtensionProvider("composing", "http://jabber.org/protocol/chatstates", new ComposingState.ComposingStateProvider());
		pm.addExtensionProvider("paused", "http://jabber.org/protocol/chatstates", new PausedState.PausedStateProvider());
		pm.addExtensionProvider("geoloc", "http://jabber.org/protocol/geoloc", new Geolocation.GeolocationProvider());
	}

	private static Message parse(String xml) throws Exception {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xml));
		parser.nextTag();
		return (Message) PacketParserUtils.parseMessage(parser);
	}

	@Test
	public void extensionsWrittenIntoAMessageAreReadBack() throws Exception {
		Message message = new Message();
		message.setType(Message.Type.chat);
		message.setBody("hi");
		message.addExtension(new CustomTime(1500L));
		message.addExtension(new ComposingState());
		message.addExtension(new Geolocation("45.5", "9.2", "Bar <Tom & Jerry>"));

		Message read = parse(message.toXML());

		assertEquals("hi", read.getBody());
		assertEquals(1500L, ((CustomTime) read.getExtension("time", "urn:xmpp:custom_time")).getTimestamp());
		assertTrue(read.getExtension("http://jabber.org/protocol/chatstates") instanceof ComposingState);
		Geolocation geo = (Geolocation) read.getExtension("geoloc", "http://jabber.org/protocol/geoloc");
		assertEquals("Bar <Tom & Jerry>", geo.getDescription());
		assertEquals(45.5, geo.getLocation().getLatitude(), 0.0);
		assertEquals(9.2, geo.getLocation().getLongitude(), 0.0);
	}

	@Test
	public void incompleteOrMalformedExtensionsAreDroppedOrZeroed() throws Exception {
		Message read = parse("<message xmlns=\"jabber:client\" type=\"chat\">"
				+ "<time xmlns=\"urn:xmpp:custom_time\">soon</time>"
				+ "<geoloc xmlns=\"http://jabber.org/protocol/geoloc\"><lat>1</lat></geoloc>"
				+ "<paused xmlns=\"http://jabber.org/protocol/chatstates\"/>"
				+ "<body>after</body></message>");
		assertEquals(0L, ((CustomTime) read.getExtension("time", "urn:xmpp:custom_time")).getTimestamp());
		assertNull(read.getExtension("geoloc", "http://jabber.org/protocol/geoloc"));
		assertTrue(read.getExtension("http://jabber.org/protocol/chatstates") instanceof PausedState);
		assertEquals("after", read.getBody());

		assertEquals("<time xmlns=\"urn:xmpp:custom_time\">0</time>", new CustomTime("12a").toXML());
		try {
			new Geolocation("north", "9", null).getLocation();
			fail("a coordinate that is not a number must throw");
		} catch (NumberFormatException expected) {
		}
	}
}
