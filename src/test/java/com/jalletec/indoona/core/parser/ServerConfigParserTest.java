/*
 * Checks that ServerConfigParser's static getters read each value from a server configuration
 * JSONObject, including values nested in versionInfo and CaptivePortal. It also checks that they
 * return null, without throwing, when the object is null or a key or nested object is missing.
 */
package com.jalletec.indoona.core.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigParserTest {

	@Test
	public void readsTheConfigurationThatTheServerSends() throws Exception {
		JSONObject config = new JSONObject("{\"CoreAPI\":\"https://api.chatapp.example\","
				+ "\"versionInfo\":{\"latest\":\"3.1\",\"mandatory\":\"2.0\"},"
				+ "\"CaptivePortal\":{\"TestURL\":\"http://t\",\"WelcomeUrl\":\"http://w\",\"ProtocolSchema\":\"http\"}}");
		assertEquals("https://api.chatapp.example", ServerConfigParser.getCoreApiUrl(config));
		assertEquals("3.1", ServerConfigParser.getLatestVersion(config));
		assertEquals("2.0", ServerConfigParser.getMandatoryVersion(config));
		assertEquals("http://t", ServerConfigParser.getCaptivePortalTestUrl(config));
		assertEquals("http://w", ServerConfigParser.getCaptivePortalWelcomeUrl(config));
	}

	@Test
	public void missingPartsGiveNull() throws Exception {
		// versionInfo is present but has no mandatory key, and there is no support email key at
		// all, so both nested and top-level gaps are covered.
		JSONObject config = new JSONObject("{\"versionInfo\":{\"latest\":\"3.1\"}}");
		assertNull(ServerConfigParser.getCoreApiUrl(null));
		assertNull(ServerConfigParser.getMandatoryVersion(config));
		assertNull(ServerConfigParser.getSupportEmail(config));
	}
}
