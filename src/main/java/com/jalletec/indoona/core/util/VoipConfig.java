/*
 * Reads VoIP settings and credentials out of a profile JSON object, and formats phone numbers.
 * Settings sit under configuration then voip, fetched by getVoipSection, and node settings go
 * through getImsNodes and the bounds-checked getImsNode; credentials sit under private then
 * credentials then voip, fetched by getCredentials. Each JSON getter catches JSONException, prints
 * it and returns a fallback (null, false, -1 or 3600), so a missing key or section never reaches
 * the caller as an exception. The phone helpers use libphonenumber with getDefaultCountry as the
 * region.
 */
package com.jalletec.indoona.core.util;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jalletec.indoona.core.analytics.CountryManager;
import com.jalletec.indoona.core.model.PhoneNumber;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoipConfig {

	/**
	 * A missing section or key, or a value that is not a boolean, gives false.
	 */
	public static boolean isTurnEnabled(JSONObject profileData) {

		JSONObject voip = getVoipSection(profileData);
		boolean turn_enabled = false;
		if (voip != null) {
			try {
				turn_enabled = voip.getBoolean("turn_enabled");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return turn_enabled;

	}

	public static JSONArray getImsNodes(JSONObject profileData) {
		JSONObject voip = getVoipSection(profileData);
		JSONArray ims_nodes = null;
		if (voip != null) {
			try {
				ims_nodes = voip.getJSONArray("ims_nodes");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ims_nodes;
	}
	
	/**
	 * A missing nodes array or an index outside 0 to length-1 gives null without reading the
	 * array, so callers can pass any node number.
	 */
	public static JSONObject getImsNode(JSONObject profileData, int index) {

		JSONArray imsNodes = getImsNodes(profileData);
		JSONObject node = null;
		if (imsNodes != null && (index >= 0) && (index < imsNodes.length())) {
			try {
				node = imsNodes.getJSONObject(index);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return node;

	}
	
/**
 * Methods to get VoIP parameters of the IMS node at the given index.
 */
 
	public static int[] getProxyPorts(JSONObject profileData, int nodeNumber) {

		// nodeNumber is used directly as the array index, so 0 is the first node. An empty
		// proxy_ports array yields null, the same as a missing key, never a zero-length array.
		JSONObject node = getImsNode(profileData, nodeNumber);
		int proxy_ports[] = null;
		if (node != null) {

			try {
				JSONArray proxyPortsArray = node.getJSONArray("proxy_ports");
				if (proxyPortsArray != null && proxyPortsArray.length() > 0) {
					proxy_ports = new int[proxyPortsArray.length()];
					for (int i = 0; i < proxyPortsArray.length(); i++)
						proxy_ports[i] = proxyPortsArray.getInt(i);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return proxy_ports;
	}

	public static String[] getProxyServers(JSONObject profileData, int nodeNumber) {

		JSONObject node = getImsNode(profileData, nodeNumber);
		String[] proxyServers = null;
		if (node != null) {
			try {
				JSONArray proxyServersArray = node.getJSONArray("proxy_servers");
				if (proxyServersArray != null && proxyServersArray.length() > 0) {
					proxyServers = new String[proxyServersArray.length()];
					for (int i = 0; i < proxyServersArray.length(); i++)
						proxyServers[i] = proxyServersArray.getString(i);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return proxyServers;
	}

	/**
	 * -1 signals that the node or its turn_port key is missing or unreadable.
	 */
	public static int getTurnPort(JSONObject profileData, int nodeNumber) {
		JSONObject node = getImsNode(profileData, nodeNumber);
		int turn_port = -1;
		if (node != null) {
			try {
				turn_port = node.getInt("turn_port");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return turn_port;

	}

	public static String[] getTurnServers(JSONObject profileData, int nodeNumber) {

		JSONObject node = getImsNode(profileData, nodeNumber);
		String[] turnServers = null;
		if (node != null) {
			try {
				JSONArray turnServersArray = node.getJSONArray("turn_servers");
				if (turnServersArray != null && turnServersArray.length() > 0) {
					turnServers = new String[turnServersArray.length()];
					for (int i = 0; i < turnServersArray.length(); i++)
						turnServers[i] = turnServersArray.getString(i);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return turnServers;
	}

	public static String getImsNodeName(JSONObject profileData, int nodeNumber) {

		JSONObject node = getImsNode(profileData, nodeNumber);
		String name = null;
		if (node != null) {
			try {
				name = node.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return name;
	}
	

	/**
	 * Each getJSONObject call throws when its key is absent, and the catch turns that into null,
	 * so any missing level of private, credentials or voip gives null.
	 */
	public static JSONObject getCredentials(JSONObject profileData) {

		JSONObject credentials = null;

		if (profileData != null) {
			try {
				JSONObject privateSection = profileData.getJSONObject("private");
				if (privateSection != null) {
					JSONObject credentialsSection = privateSection.getJSONObject("credentials");
					if (credentialsSection != null) {
						credentials = credentialsSection.getJSONObject("voip");
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return credentials;

	}

	/**
	 * This getter and the three below it each read one string from the credentials object, each
	 * giving null when the object or key is missing.
	 */
	public static String getIndoonaImpu(JSONObject profileData) {
		JSONObject credentials = getCredentials(profileData);

		String impu = null;
		if (credentials != null) {
			try {
				impu = credentials.getString("indoona_impu");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return impu;

	}

	public static String getPstnImpu(JSONObject profileData) {
		JSONObject credentials = getCredentials(profileData);

		String impu = null;
		if (credentials != null) {
			try {
				impu = credentials.getString("pstn_impu");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return impu;

	}

	public static String getImpi(JSONObject profileData) {
		JSONObject credentials = getCredentials(profileData);

		String impi = null;
		if (credentials != null) {
			try {
				impi = credentials.getString("impi");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return impi;

	}

	public static String getPassword(JSONObject profileData) {
		JSONObject credentials = getCredentials(profileData);

		String pwd = null;
		if (credentials != null) {
			try {
				pwd = credentials.getString("password");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return pwd;

	}

	/**
	 * Every settings getter starts here; a missing configuration or voip key ends in the catch and
	 * a null section.
	 */
	public static JSONObject getVoipSection(JSONObject profileData) {

		JSONObject voipSection = null;

		if (profileData != null) {
			try {
				JSONObject configuration = profileData.getJSONObject("configuration");
				if (configuration != null) {
					voipSection = configuration.getJSONObject("voip");

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return voipSection;

	}

	public static String getDomain(JSONObject profileData) {

		JSONObject voip = getVoipSection(profileData);
		String domain = null;
		if (voip != null) {
			try {
				domain = voip.getString("domain");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return domain;

	}

	public static String getConferenceCallUri(JSONObject profileData) {

		JSONObject voip = getVoipSection(profileData);
		String uri = null;
		if (voip != null) {
			try {
				uri = voip.getString("conference_call_uri");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return uri;

	}

	/**
	 * Reads the named string array from the voip section, so the codec getters differ only by key;
	 * an empty array gives null.
	 */
	private static String[] getStringArray(JSONObject profileData,
			String sectionName) {

		JSONObject voip = getVoipSection(profileData);
		String[] audioCodecs = null;
		if (voip != null) {
			try {
				JSONArray array = voip.getJSONArray(sectionName);
				if (array != null && array.length() > 0) {
					audioCodecs = new String[array.length()];
					for (int i = 0; i < array.length(); i++)
						audioCodecs[i] = array.getString(i);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return audioCodecs;
	}

	public static String[] getAudioCodecs(JSONObject profileData) {
		return getStringArray(profileData, "audio_codecs");
	}

	public static String[] getVideoCodecs(JSONObject profileData) {

		return getStringArray(profileData, "video_codecs");
	}
	
	/**
	 * Defaults to 3600 when the section or key is missing; a stored value is returned without any
	 * unit conversion.
	 */
	public static long getRegistrationExpireTime(JSONObject profileData) {
		JSONObject voip = getVoipSection(profileData);
		long val = 3600;
		if (voip != null) {
			try {
				val = voip.getLong("registration_expire_time");

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return val;
	}
	
	/**
	 * The label of the inserted country is used as the region code; when it is null or empty, the
	 * device locale's country is used, which can itself be empty.
	 */
	public static String getDefaultCountry(){
		
		String iso = "";
		
		PhoneNumber countryPhoneNumber= CountryManager.getInsertedCountry();
		if(countryPhoneNumber!=null)
		    iso= countryPhoneNumber.getLabel();

		if (TextUtils.isEmpty(iso)){
			return  Locale.getDefault().getCountry();
		}
		return iso;
	}

	/**
	 * Formats numbers of any type, unlike parseE164 with formatAllowedType set, and returns null
	 * when parsing fails.
	 */
	public static String formatE164(String phoneNumber){
		return parseE164(phoneNumber, getDefaultCountry(), false);
    }

    /**
     * Returns null when NumberParseException is thrown. With formatAllowedType, only numbers typed MOBILE or
     * FIXED_LINE_OR_MOBILE are formatted, and every other type also yields null.
     */
    public static String parseE164(String phoneNumber, String iso, boolean formatAllowedType){
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String formattedNumber = null;
        try {
            // The region matters only for numbers written without a leading plus; a number
            // starting with + carries its own country code.
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNumber, iso);
            PhoneNumberUtil.PhoneNumberType numberType= phoneUtil.getNumberType(numberProto);
            if (formatAllowedType){
                if (PhoneNumberUtil.PhoneNumberType.MOBILE.equals(numberType) || (PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE.equals(numberType))){
                    // E164 is a plus, the country code and the national digits with no spaces, for
                    // example "+442079460000" for "020 7946 0000" parsed with region GB.
                    formattedNumber= phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
                }
            }
            else
                formattedNumber= phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        return  formattedNumber;
    }
	
	/**
	 * Returns the national significant number, digits only and without the trunk prefix, for
	 * example "2079460000" for "020 7946 0000" with region GB; a parse failure gives an empty
	 * string, not null.
	 */
	public static String formatNational(String phoneNumber){
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		
		try {
			Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNumber, getDefaultCountry());
			return phoneUtil.getNationalSignificantNumber(numberProto);
		} catch (NumberParseException e) {
			e.printStackTrace();
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
}
