package com.jalletec.indoona.core.e.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;
import android.util.Xml;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class MessageExtensionsTest {

	/** A parser standing on the extension's start tag, as the XMPP reader hands it over. */
	private static XmlPullParser at(String xml) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader(xml));
		parser.nextTag();
		return parser;
	}

	@Test
	public void aSharedLocationSurvivesItsXmlAndNeedsBothCoordinates() throws Exception {
		Geolocation sent = new Geolocation("45.07", "7.68", "Caf\u00e9 <Bar> & Co");
		Geolocation got = (Geolocation) new Geolocation.GeolocationProvider().parseExtension(at(sent.toXML()));
		assertEquals("45.07", got.getLatitude());
		assertEquals("7.68", got.getLongitude());
		assertEquals("Caf\u00e9 <Bar> & Co", got.getDescription());
		Location where = got.getLocation();
		assertEquals(45.07, where.getLatitude(), 1e-9);
		assertEquals(7.68, where.getLongitude(), 1e-9);

		Geolocation bare = (Geolocation) new Geolocation.GeolocationProvider()
				.parseExtension(at(new Geolocation("1", "2", null).toXML()));
		assertEquals("", bare.getDescription());
		assertNull(new Geolocation.GeolocationProvider()
				.parseExtension(at("<geoloc xmlns=\"http://jabber.org/protocol/geoloc\"><lat>1</lat></geoloc>")));
	}

	@Test
	public void aMessageTimeSurvivesItsXmlAndBadTextGivesZero() throws Exception {
		CustomTime sent = new CustomTime(1500000000123L);
		CustomTime got = (CustomTime) new CustomTime.CustomTimeProvider().parseExtension(at(sent.toXML()));
		assertEquals(1500000000123L, got.getTimestamp());
		assertEquals(0, new CustomTime("12:30").getTimestamp());
	}
}
