/*
 * Reads messaging settings out of the account JSON from AccountApi.loadAuthResult, builds JID and
 * key strings from them, parses message stanzas from XML text, sends packets and keeps a server
 * clock offset. Domain lookups walk configuration.xmessaging and credential lookups walk
 * private.credentials.xmessaging; the JID builders join the xid with a domain and, when asked, the
 * device resource. sendPacketAndWait registers an ID-filtered listener before sending, blocks on a
 * holder object, and passes a successful reply to syncClock. syncClock updates the static offset
 * that adjustTime and currentServerTime add.
 */
package com.jalletec.indoona.core.util;

import android.text.TextUtils;

import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.core.operation.AccountApi;
import com.jalletec.indoona.core.e.extensions.CustomTime;
import com.jalletec.indoona.core.message.BaseStanza;

import java.io.StringReader;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.Connection;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Static helpers for the account's messaging JID, domains, config fields, connection keys, packet
 * send/wait and server clock offset. The isAlt flag lets AccountApi hand back an expired cached account result.
 * No method here synchronizes, so callers passing the same flag share one cached parser.
 */
public class XmppUtils
{
	/**
	 * Created on the first parser request, namespace-aware and non-validating, and shared by all
	 * four cached parsers.
	 */
	private static XmlPullParserFactory parserFactory;
	/**
	 * Each parser is built once and then reused; its getter clears the old input before returning
	 * it, so two callers of the same getter work on one parser instance.
	 */
	private static XmlPullParser messageParser;
	private static XmlPullParser altMessageParser;
	private static XmlPullParser rosterParser;
	private static XmlPullParser altRosterParser;
	/**
	 * Server time minus local time in milliseconds. It stays 0 until a reply carrying a CustomTime
	 * extension arrives, and adjustTime and currentServerTime add it.
	 */
	private static long clockOffset = 0;

	// Receives the reply packet from the listener thread
	private static class ResponseHolder 
	{
		/**
		 * The listener writes it and the sending thread reads it, both while holding the holder's
		 * monitor; null means no reply has arrived yet.
		 */
		org.jivesoftware.smack.packet.Packet response;
	}

	/**
	 * Lazy creation with no locking; the first call fixes the factory settings for every parser
	 * built later.
	 */
	private static XmlPullParserFactory getParserFactory() throws XmlPullParserException 
	{
		if (parserFactory == null)
		{
			parserFactory = XmlPullParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			parserFactory.setValidating(false);
		}
		return parserFactory;
	}

	private static XmlPullParser getMessageParser() throws XmlPullParserException
	{
		if(messageParser==null)
			messageParser = getParserFactory().newPullParser();
		// Clearing the previous input lets the parser be reused; the caller must then call
		// setInput with the new reader.
		messageParser.setInput(null);
		return messageParser;
	}

	private static XmlPullParser getAltMessageParser() throws XmlPullParserException
	{
		if(altMessageParser==null)
			altMessageParser = getParserFactory().newPullParser();
		altMessageParser.setInput(null);
		return altMessageParser;
	}

	private static XmlPullParser getRosterParser() throws XmlPullParserException
	{
		if(rosterParser==null)
			rosterParser = getParserFactory().newPullParser();
		rosterParser.setInput(null);
		return rosterParser;
	}

	private static XmlPullParser getAltRosterParser() throws XmlPullParserException
	{
		if(altRosterParser==null)
			altRosterParser = getParserFactory().newPullParser();
		altRosterParser.setInput(null);
		return altRosterParser;
	}

	/**
	 * Joins with single spaces, for example ["a","b","c"] gives "a b c". An empty list throws
	 * IndexOutOfBoundsException from list.get(0).
	 */
	public static String join(List<String> list) 
	{
		String result = list.get(0);
		for(int i=1;i<list.size();i++)
			result = result + " " + list.get(i);
		return result;
	}

	/**
	 * Returns null for null or empty input, and when parsing fails or runs out of memory. isAlt
	 * picks a separate cached parser, so alt and normal callers don't reset each other's parser.
	 */
	public static org.jivesoftware.smack.packet.Message parseMessage(String s, boolean isAlt) 
	{
		org.jivesoftware.smack.packet.Message msg = null;
		if (TextUtils.isEmpty(s))
			return null;
		Logger.d("xmpp","parseMessageFromString(): " + s);
		try 
		{
			XmlPullParser parser = isAlt ? getAltMessageParser() : getMessageParser();
			parser.setInput(new StringReader(s));
			// Positions the parser on the root start tag before PacketParserUtils.parseMessage reads it.
			parser.nextTag();
			// A result that is not a Message makes this cast throw, which is caught below, so the
			// method returns null.
			msg = (org.jivesoftware.smack.packet.Message) org.jivesoftware.smack.util.PacketParserUtils.parseMessage(parser);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
		catch (OutOfMemoryError ee)
		{
			ee.printStackTrace();
		}
		return msg;
	}

	/**
	 * Same steps as parseMessage, but on the two roster parsers, so parsing a roster entry never
	 * resets a parser that a message parse is using.
	 */
	public static org.jivesoftware.smack.packet.Message parseRosterLastMessage(String s, boolean isAlt) 
	{
		org.jivesoftware.smack.packet.Message msg = null;
		if (TextUtils.isEmpty(s))
			return null;
		Logger.d("xmpp","parseRosterLastMessageFromString(): " + s);
		try 
		{
			XmlPullParser parser = isAlt ? getAltRosterParser() : getRosterParser();
			parser.setInput(new StringReader(s));
			parser.nextTag();
			msg = (org.jivesoftware.smack.packet.Message)org.jivesoftware.smack.util.PacketParserUtils.parseMessage(parser);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
		catch (OutOfMemoryError ee)
		{
			ee.printStackTrace();
		}
		return msg;
	}

	/**
	 * org.json's getJSONObject throws JSONException for a missing or non-object key. A missing
	 * "private", "credentials" or "xmessaging" level is therefore caught, and the method returns
	 * null.
	 */
	public static JSONObject getXmessagingCredentials(JSONObject account) 
	{
		if (account != null) 
		{
			try 
			{
				JSONObject privateInfo = account.getJSONObject("private");
				if (privateInfo != null) 
				{
					JSONObject credentials = privateInfo.getJSONObject("credentials");
					if (credentials != null)
						return credentials.getJSONObject("xmessaging");
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Reads configuration.xmessaging. A missing level throws JSONException, which is caught and
	 * yields null.
	 */
	public static JSONObject getXmessagingConfig(JSONObject account) 
	{
		if (account != null)
		{
			try
			{
				JSONObject configuration = account.getJSONObject("configuration");
				if (configuration != null)
					return configuration.getJSONObject("xmessaging");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns null when the "domain" key is absent, because the JSONException is caught.
	 */
	public static String getDomain(JSONObject xmessaging) 
	{
		if (xmessaging != null) 
		{
			try 
			{
				return xmessaging.getString("domain");
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	public static String getGroupDomain(JSONObject xmessaging)
	{
		if (xmessaging != null) 
		{
			try 
			{
				return xmessaging.getString("group_domain");
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Reads xmessaging.xmpp.ports, for example [5222, 443] gives {5222, 443}. An empty array gives
	 * null, and one element that getInt can't convert aborts the whole result to null.
	 */
	public static int[] getPorts(JSONObject xmessaging) 
	{
		if (xmessaging != null) 
		{
			try
			{
				JSONObject xmpp = xmessaging.getJSONObject("xmpp");
				if (xmpp != null)
				{
					JSONArray arr = xmpp.getJSONArray("ports");
					if (arr != null && arr.length() > 0) 
					{
						int[] result = new int[arr.length()];
						for (int i = 0; i < arr.length(); i++)
							result[i] = arr.getInt(i);
						return result;
					}
				}
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Reads "xid" from the credentials object that getXmessagingCredentials returns; null when
	 * absent.
	 */
	public static String getXid(JSONObject credential) 
	{
		if (credential != null) 
		{
			try 
			{
				return credential.getString("xid");
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	public static String getPassword(JSONObject credential) 
	{
		if (credential != null) 
		{
			try 
			{
				return credential.getString("password");
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Same shape as getPorts, but over xmpp.servers with getString; an empty array gives null.
	 */
	public static String[] getServers(JSONObject xmessaging) 
	{
		if (xmessaging != null)
		{
			try
			{
				JSONObject xmpp = xmessaging.getJSONObject("xmpp");
				if (xmpp != null)
				{
					JSONArray arr = xmpp.getJSONArray("servers");
					if (arr != null && arr.length() > 0) 
					{
						String[] result = new String[arr.length()];
						for (int i = 0; i < arr.length(); i++)
							result[i] = arr.getString(i);
						return result;
					}
				}
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Needs both the configured domain and the credential xid, or returns null. For xid "u1" and
	 * domain "d" it gives "u1@d", or "u1@d/android_…" when withResource is set.
	 */
	public static String getFullJid(boolean withResource, boolean isAlt) 
	{
		String domain = getConfigDomain(isAlt);
		if (domain == null)
			return null;

		JSONObject credentials = getXmessagingCredentials(AccountApi.loadAuthResult(isAlt));
		String xid = (credentials == null) ? null : getXid(credentials);
		if (xid == null)
			return null;

		return withResource && !TextUtils.isEmpty(getDeviceResource()) ? joinJidResource(xid, domain, getDeviceResource()) : joinJid(xid, domain);
	}

	/**
	 * Returns the bare xid with no domain, but only when a domain is configured, so it stays null
	 * until the account has both parts.
	 */
	public static String getLocalXid(boolean isAlt) 
	{
		String domain = getConfigDomain(isAlt);
		if (domain == null)
			return null;

		JSONObject credentials = getXmessagingCredentials(AccountApi.loadAuthResult(isAlt));
		return (credentials == null) ? null : getXid(credentials);
	}

	/**
	 * Always reads the alt account result. For a group it returns s@groupDomain/connectionKey;
	 * otherwise it ignores s and returns the account's own bare JID.
	 */
	public static String getDomainFor(String s, boolean group) 
	{
		String domain = group ? getConfigGroupDomain(true) : getConfigDomain(true);
		if (TextUtils.isEmpty(domain))
			return null;

		return group ? joinJidResource(s, domain, getConnectionKey(true)) : getBareJid(true);
	}

	/**
	 * Gives s@domain or s@groupDomain from the alt account result; null when that domain or s is
	 * empty.
	 */
	public static String buildAddress(String s, boolean group) 
	{
		String domain = group ? getConfigGroupDomain(true) : getConfigDomain(true);
		if (TextUtils.isEmpty(domain))
			return null;

		return joinJid(s, domain);
	}

	public static String getBareJid(boolean isAlt) 
	{
		return getFullJid(false, isAlt);
	}

	public static String getConfigDomain(boolean isAlt) 
	{
		JSONObject accountInfo = AccountApi.loadAuthResult(isAlt);
		if (accountInfo != null) 
		{
			JSONObject xmessaging = getXmessagingConfig(accountInfo);
			if (xmessaging != null)
				return getDomain(xmessaging);
		}
		return null;
	}

	/**
	 * Both sides are reduced to bare addresses first, so resources don't matter. Example: from
	 * "room@g/x", address "room@g", group true, with "g" as the configured group domain, gives
	 * true.
	 */
	public static boolean isMessageFrom(BaseStanza bmsg, String address, boolean group) 
	{
		if (bmsg != null && bmsg.getStanza() != null) 
		{
			org.jivesoftware.smack.packet.Message msg = bmsg.getStanza();
			if (msg != null && !TextUtils.isEmpty(address)) 
			{
				String currentAddress = org.jivesoftware.smack.util.StringUtils.parseBareAddress(address);
				String fromAddress = org.jivesoftware.smack.util.StringUtils.parseBareAddress(msg.getFrom());
				String toAddress = org.jivesoftware.smack.util.StringUtils.parseBareAddress(msg.getTo());
				// Matches when address equals either the sender or the recipient, compared through
				// StringUtils.parseBareAddress.
				boolean isMessageFromExpectedAddress = currentAddress.equals(fromAddress) || currentAddress.equals(toAddress);
				if (isMessageFromExpectedAddress) 
				{
					boolean isMsgToOrFromLocalDomain = isLocalDomain(fromAddress);
					// A match counts only when its kind agrees: group lookups need the sender on
					// the group domain, one-to-one lookups need it elsewhere.
					return (group == isMsgToOrFromLocalDomain);
				}
			}
		}
		return false;
	}

	/**
	 * True only when the server part of s equals the configured group domain of the alt account
	 * result.
	 */
	public static boolean isLocalDomain(String s) 
	{
		if (!TextUtils.isEmpty(s)) 
		{
			String domain = org.jivesoftware.smack.util.StringUtils.parseServer(s);
			if (!TextUtils.isEmpty(domain))
				return domain.equals(getConfigGroupDomain(true));
		}
		return false;
	}

	public static boolean isXPrefixed(String s) 
	{
		return s != null && s.startsWith("x");
	}

	public static String getConfigGroupDomain(boolean isAlt) 
	{
		JSONObject accountInfo = AccountApi.loadAuthResult(isAlt);
		if (accountInfo != null) 
		{
			JSONObject xmessaging = getXmessagingConfig(accountInfo);
			if (xmessaging != null)
				return getGroupDomain(xmessaging);
		}
		return null;
	}

	public static org.jivesoftware.smack.packet.XMPPError createUnspecifiedError() 
	{
		return createError("unspecified xmpp error");
	}

	/**
	 * Local errors use negative codes: -1 here, -2 time-out, -3 illegal state, -4 captive portal
	 * and -5 gcm. All are of type CANCEL, so callers tell them apart by code.
	 */
	public static org.jivesoftware.smack.packet.XMPPError createError(String message) 
	{
		return new org.jivesoftware.smack.packet.XMPPError(-1,org.jivesoftware.smack.packet.XMPPError.Type.CANCEL,"generic",message,null);
	}

	public static org.jivesoftware.smack.packet.XMPPError createCaptivePortalError() 
	{
		return new org.jivesoftware.smack.packet.XMPPError(-4,org.jivesoftware.smack.packet.XMPPError.Type.CANCEL,"generic","captive portal",null);
	}

	public static org.jivesoftware.smack.packet.XMPPError createTimeoutError() 
	{
		return new org.jivesoftware.smack.packet.XMPPError(-2,org.jivesoftware.smack.packet.XMPPError.Type.CANCEL,"generic","packet time-out",null);
	}

	public static org.jivesoftware.smack.packet.XMPPError createGcmError() 
	{
		return new org.jivesoftware.smack.packet.XMPPError(-5,org.jivesoftware.smack.packet.XMPPError.Type.CANCEL,"gcm","gcm register",null);
	}

	/**
	 * A null exception still produces a -3 error, with the text "null" as its message.
	 */
	public static org.jivesoftware.smack.packet.XMPPError createIllegalStateError(IllegalStateException e) 
	{
		if (e == null)
			return new org.jivesoftware.smack.packet.XMPPError(-3,org.jivesoftware.smack.packet.XMPPError.Type.CANCEL,"illegal state","null",null);
		return new org.jivesoftware.smack.packet.XMPPError(-3,org.jivesoftware.smack.packet.XMPPError.Type.CANCEL,"illegal state",e.getMessage(),null);
	}

	/**
	 * A missing domain reaches joinJid as null, which turns it into a null result.
	 */
	public static String buildRosterAddress(String s, boolean group) 
	{
		return group ? joinJid(s, getConfigGroupDomain(true)) : joinJid(s, getConfigDomain(true));
	}

	public static String joinJid(String s, String d) 
	{
		return joinJidResource(s, d, null);
	}

	/**
	 * Example: ("u1","d","r") gives "u1@d/r", and an empty r gives "u1@d". An empty user or domain
	 * gives null whatever r is.
	 */
	public static String joinJidResource(String s, String d, String r) 
	{
		if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(d)) 
		{
			String result = s + "@" + d;
			if (!TextUtils.isEmpty(r))
				result += "/" + r;
			return result;
		} 
		else 
		{
			return null;
		}
	}

	public static String getDeviceResource() 
	{
		// "/" and "|" are removed because "/" starts the resource in a JID and "|" separates
		// fields in connection keys.
		return "android_" + Indoona.getDeviceInstanceId().replace("/", "").replace("|", "");
	}

	/**
	 * Builds "msisdn|xid|resource". It is null when the msisdn or xid is missing, and
	 * getFirstField, getSecondField and getThirdField read the fields back.
	 */
	public static String getConnectionKey(boolean isAlt) 
	{
		JSONObject accountInfo = AccountApi.loadAuthResult(isAlt);
		String msisdn = AccountApi.parseMsisdn(accountInfo);
		if (msisdn != null) 
		{
			JSONObject xmessaging = getXmessagingCredentials(accountInfo);
			if (xmessaging != null) 
			{
				String xid = getXid(xmessaging);
				if (xid != null) 
				{
					return msisdn + "|" + xid + "|" + getDeviceResource();
				}
			}
		}
		return null;
	}

	/**
	 * Same three-field layout as getConnectionKey, but the caller supplies the first two fields.
	 */
	public static String buildKey(String xid, String instanceId) 
	{
		return xid + "|" + instanceId + "|" + getDeviceResource();
	}

	public static String getFirstField(String key) 
	{
		return splitField(key, 0);
	}

	public static String getSecondField(String key) 
	{
		return splitField(key, 1);
	}

	public static String getThirdField(String key) 
	{
		return splitField(key, 2);
	}

	/**
	 * The pipe is escaped because String.split takes a regex. Example: "123|u1|android_ab" at
	 * index 1 gives "u1". String.split drops trailing empty fields, so "a||" has one field and
	 * index 1 gives null.
	 */
	private static String splitField(String key, int index) 
	{
		if (!TextUtils.isEmpty(key)) 
		{
			String[] list = key.split("\\|");
			if (list != null && list.length >= (index + 1))
				return list[index];
		}
		return null;
	}

	/**
	 * "host:5222" gives "host". Input with no colon or several colons gives null; TextUtils.split
	 * keeps trailing empty parts, so "host:" still gives "host".
	 */
	public static String getHostPart(String s) 
	{
		if (!TextUtils.isEmpty(s)) 
		{
			String[] arr = TextUtils.split(s, ":");
			if (arr.length == 2)
				return arr[0];
		}
		return null;
	}

	public static String getPortPart(String s) 
	{
		if (!TextUtils.isEmpty(s)) 
		{
			String[] arr = TextUtils.split(s, ":");
			if (arr.length == 2)
				return arr[1];
		}
		return null;
	}

	public static String randomUuid() 
	{
		return UUID.randomUUID().toString();
	}

	public static void sendPacket(Connection connection, org.jivesoftware.smack.packet.Packet packet) throws XMPPException 
	{
		sendPacketInternal(connection, packet, false);
	}

	public static org.jivesoftware.smack.packet.Packet sendPacketAndWait(Connection connection, org.jivesoftware.smack.packet.Packet packet) throws XMPPException 
	{
		return sendPacketInternal(connection, packet, true);
	}

	/**
	 * Returns null without sending when connection or packet is null, and also when no wait is
	 * requested. A packet without an ID gets a random UUID so the ID filter has something to
	 * match.
	 */
	public static org.jivesoftware.smack.packet.Packet sendPacketInternal(Connection connection, org.jivesoftware.smack.packet.Packet packet, boolean flag) throws XMPPException 
	{
		org.jivesoftware.smack.packet.Packet response = null;
		if (connection != null && packet != null) 
		{
			if (packet.getPacketID()==null || packet.getPacketID().length() == 0)
				packet.setPacketID(UUID.randomUUID().toString());

			final ResponseHolder holder = new ResponseHolder();
			org.jivesoftware.smack.PacketListener listener = null;
			if (flag) 
			{
				final String packetId = packet.getPacketID();
				listener = new org.jivesoftware.smack.PacketListener()
				{
					@Override
					public void processPacket(org.jivesoftware.smack.packet.Packet packet) 
					{
						synchronized (holder) 
						{
							holder.response = packet;
							holder.notify();
						}
					}
				};
				if (connection != null) 
					connection.addPacketListener(listener, new org.jivesoftware.smack.filter.PacketIDFilter(packetId));
			}

			long reqTime;
			try 
			{
				// Taken just before sending, so it is the request time that syncClock uses for the
				// round trip.
				reqTime = System.currentTimeMillis();
				connection.sendPacket(packet);
			} 
			catch (IllegalStateException e)
			{
				// The listener is removed here because the throw skips the cleanup after the wait.
				if (listener != null)
					connection.removePacketListener(listener);
				throw new XMPPException(createIllegalStateError(e));
			}

			if (flag) 
			{
				synchronized (holder)
				{
					try 
					{
						// Waits at most SmackConfiguration.getPacketReplyTimeout() milliseconds, unless the reply
						// is already in. An interrupt is only logged, and the code falls through as a possible time-out.
						if (holder.response == null)
							holder.wait(SmackConfiguration.getPacketReplyTimeout());
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
					// Removed after the wait whether a reply came, the wait timed out or the
					// thread was interrupted.
					connection.removePacketListener(listener);
					response = holder.response;
				}
				// No reply becomes a -2 time-out error, and an error reply is rethrown with the
				// server's own error. Only a clean reply updates the clock.
				if (response == null) 
				{
					throw new XMPPException(createTimeoutError());
				} 
				else if (response.getError() != null) 
				{
					throw new XMPPException(response.getError());
				} 
				else 
				{
					long respTime = System.currentTimeMillis();
					syncClock(reqTime, respTime, response);
				}
			}
		}
		return response;
	}

	public static void syncClock(long requestTime, long responseTime, org.jivesoftware.smack.packet.Packet packet) 
	{
		if (packet != null) 
		{
			// Only a reply carrying a CustomTime extension named "time" in namespace
			// urn:xmpp:custom_time changes the offset.
			org.jivesoftware.smack.packet.PacketExtension extension = packet.getExtension("time", "urn:xmpp:custom_time");
			if (extension != null && extension instanceof CustomTime) 
			{
				updateClockOffset(requestTime, responseTime, ((CustomTime)extension).getTimestamp());
			}
		}
	}

	// Estimates the server clock offset assuming the round trip is split evenly
	public static void updateClockOffset(long requestTime, long responseTime, long legacyServerTime) 
	{
		// Example: request at 1000 and response at 1200 give a local midpoint of 1100, and a
		// server timestamp of 5100 then gives an offset of 4000. Math.abs keeps half the gap
		// positive if the local clock stepped back in between.
		long localCurrentTime = responseTime - (Math.abs(responseTime - requestTime) / 2);
		clockOffset = legacyServerTime - localCurrentTime;
	}

	public static long adjustTime(long time) 
	{
		// Turns a local timestamp into server time: with an offset of 4000, 2000 becomes 6000.
		return clockOffset + time;
	}

	public static long currentServerTime() 
	{
		return System.currentTimeMillis() + clockOffset;
	}

	public static void sendPresence(Connection connection, boolean isAvailable) throws XMPPException 
	{
		if (connection != null) 
		{
			// Uses the waiting variant, so this throws a time-out XMPPException when no reply with
			// the presence's ID arrives within the reply timeout.
			sendPacketAndWait(connection, new org.jivesoftware.smack.packet.Presence(isAvailable ? org.jivesoftware.smack.packet.Presence.Type.available : org.jivesoftware.smack.packet.Presence.Type.unavailable));
		}
	}

	public static boolean isOpenOrEquals(String accessType, String a1, String a2) 
	{
		// True when accessType is "open", or when a1 and a2 are both non-null and equal. A null
		// accessType is always false.
		return accessType != null && (accessType.equals("open") || equalsNonNull(a1, a2));
	}

	public static boolean equalsNonNull(String a, String b) 
	{
		// Two nulls compare as not equal here, unlike Objects.equals.
		return a != null && b != null && a.equals(b);
	}
}
